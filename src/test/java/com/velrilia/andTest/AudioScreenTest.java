/*
 * Robolectric tests that drive the AudioTest screen through its button handlers and check the
 * recorder, player, vibrator, permission and result state it leaves behind. Each test opens the
 * screen through open, which builds and sets up the activity and drains the main looper. Recording
 * and playback start on worker threads, so steps use await to poll until a shadow reports the
 * expected state and then advance the looper. The shadow player is captured through a create
 * listener set in setUp, and static ScrollingActivityStart state is reset before each test so that
 * nothing carries over between tests.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Issue 7: the audio test (series slot 3) through its own handlers; playback and recording run on its worker threads. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The Robolectric application, used for permissions, file paths, strings and system services.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the shadow of the most recently created MediaPlayer; it is atomic because creation can
     * happen on a worker thread.
     */
    final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
    ActivityController<AudioTest> controller;
    AudioTest audio;

    @Before
    public void setUp() {
        // Static ScrollingActivityStart state is reset so the purchase flag, run state and enabled
        // tests from another test don't carry over.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart.resetTestState();
        Arrays.fill(ScrollingActivityStart.testEnabled, false);
        // Every new MediaPlayer replaces the captured shadow, so tests that start several players
        // clear it first.
        ShadowMediaPlayer.setCreateListener((p, s) -> player.set(s));
    }

    /**
     * Closes a screen that is still open so its media objects are released before the next test;
     * this is skipped when a test has already destroyed it.
     */
    @After
    public void tearDown() {
        // onPause releases recorder and player on its ReleaseMediaTask thread
        if (controller != null && !audio.isDestroyed()) controller.pause().stop().destroy();
    }

    // waits for a worker thread of the screen, then runs one 200 ms UI tick
    static void await(BooleanSupplier c) throws InterruptedException {
        // Polls up to 1000 times at 5 ms intervals, about five seconds, before the assert fails.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) Thread.sleep(5);
        assertTrue(c.getAsBoolean());
        // The 200 ms tick lets UI updates posted by the worker run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search for the first TextView whose text equals text; it serves the buttons the
     * tests reach by label rather than by id.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void open(Intent intent) {
        // setup runs create, start and resume; idling afterwards runs whatever the screen posted
        // during those calls.
        controller = Robolectric.buildActivity(AudioTest.class, intent).setup();
        audio = controller.get();
        ShadowLooper.idleMainLooper();
    }

    void openGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(new Intent(app, AudioTest.class));
    }

    void click(int id) { audio.findViewById(id).performClick(); }

    /**
     * Throws a NullPointerException when no view shows that string.
     */
    void clickText(int textRes) { byText(audio.getWindow().getDecorView(), audio.getString(textRes)).performClick(); }

    String text(int id) { return ((TextView) audio.findViewById(id)).getText().toString(); }

    // enabled state of record, stop recording, play, stereo speakers, stop speakers, stereo headphones, stop headphones
    boolean[] buttons() {
        int[] ids = {R.id.startRecording, R.id.stopRecording, R.id.startPlayback, R.id.startStereoPlayback,
                R.id.stopPlayback, R.id.startStereoPlaybackHeadphones, R.id.stopPlaybackHeadphones};
        boolean[] b = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) b[i] = audio.findViewById(ids[i]).isEnabled();
        return b;
    }

    ShadowMediaRecorder recorder() {
        // Reads the screen's private recorder field, which is null once the screen has released
        // it.
        MediaRecorder r = ReflectionHelpers.getField(audio, "recorder");
        return r == null ? null : shadowOf(r);
    }

    String recordAndStop() throws InterruptedException {
        click(R.id.startRecording);
        await(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        click(R.id.stopRecording);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Returns the path where the tests expect the screen's recording.
        return app.getFilesDir().getAbsolutePath() + "/audiotest.3gp";
    }

    @Test
    public void recordStopAndPlayBackOnTheVoiceCallStream() throws Exception {
        openGranted();
        assertEquals(app.getString(R.string.audio_instructions_record_small), text(R.id.audio_instructions1));
        // Before any recording, Play and both stop buttons are off, while record and both stereo
        // starts are on.
        assertArrayEquals(new boolean[]{true, false, false, true, false, true, false}, buttons());

        click(R.id.startRecording);
        await(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        // The shadow is kept so its state can still be checked after the field is cleared.
        ShadowMediaRecorder rec = recorder();
        String path = app.getFilesDir().getAbsolutePath() + "/audiotest.3gp";
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, rec.getOutputFormat());
        assertEquals(path, rec.getOutputPath());
        // While recording, only Stop recording is on.
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, false}, buttons());

        click(R.id.stopRecording);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Stop releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertArrayEquals(new boolean[]{true, false, true, true, false, true, false}, buttons());

        // Registers a 1000 ms clip for the file path so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
        click(R.id.startPlayback);
        await(() -> player.get() != null && player.get().isReallyPlaying());
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.get().getTheAudioStreamType());
        assertEquals(DataSource.toDataSource(path), player.get().getDataSource());
        // recorded playback has no stop button: everything is off until it completes
        assertArrayEquals(new boolean[7], buttons());
        // Moving the clock past the 1000 ms clip completes playback; the player ends and the
        // buttons return to their after-recording state.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(State.END, player.get().getState());
        assertArrayEquals(new boolean[]{true, false, true, true, false, true, false}, buttons());

        // a resume forgets the recording: Play is off until a new one is made
        controller.pause().resume();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertArrayEquals(new boolean[]{true, false, false, true, false, true, false}, buttons());
    }

    @Test
    public void aStopThatFailsRightAfterTheStartStillReleasesTheRecorder() throws Exception {
        openGranted();
        click(R.id.startRecording);
        await(() -> recorder() != null && recorder().getState() == ShadowMediaRecorder.STATE_RECORDING);
        // what a device's recorder does when stopped before any audio arrived
        MediaRecorder failing = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        // Swapping in a recorder whose stop throws checks that release still happens on that error
        // path and that the field is cleared.
        ReflectionHelpers.setField(audio, "recorder", failing);
        click(R.id.stopRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failing).getState());
        assertNull(recorder());
    }

    @Test
    public void playbackThatCannotStartShowsAnErrorAndFreesTheButtons() throws Exception {
        openGranted();
        recordAndStop(); // no media: the recorder wrote nothing the player can open
        click(R.id.startPlayback);
        // Playback fails on a worker thread, so each poll advances the looper to let the toast it
        // posts appear.
        await(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("Error: unable to start audio playback", ShadowToast.getTextOfLatestToast());
        // After the failure the buttons are back in their after-recording state, with Play still
        // on.
        assertArrayEquals(new boolean[]{true, false, true, true, false, true, false}, buttons());
    }

    @Test
    public void stereoOnSpeakersAndHeadphonesPlaysTheAssetAndStops() throws Exception {
        openGranted();
        AssetFileDescriptor fd = app.getAssets().openFd("andTest1.mp3");
        // The transform gives the asset's descriptor a fixed string key, so the data source built
        // here equals the one the screen builds from the same asset.
        DataSource.setFileDescriptorTransform((f, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        // A 60 s clip keeps stereo playback running until its stop button is pressed.
        ShadowMediaPlayer.addMediaInfo(asset, new MediaInfo(60000, 0));

        // Row 0 is the speaker pair and row 1 the headphone pair; in whilePlaying only that pair's
        // stop button is on.
        int[][] startStop = {{R.id.startStereoPlayback, R.id.stopPlayback}, {R.id.startStereoPlaybackHeadphones, R.id.stopPlaybackHeadphones}};
        boolean[][] whilePlaying = {{false, false, false, false, true, false, false}, {false, false, false, false, false, false, true}};
        for (int i = 0; i < 2; i++) {
            // Cleared so that await waits for this round's player, not the one from the previous
            // pass.
            player.set(null);
            click(startStop[i][0]);
            await(() -> player.get() != null && player.get().isReallyPlaying());
            ShadowMediaPlayer p = player.get();
            assertEquals(asset, p.getDataSource());
            // Stereo output uses the music stream, unlike the voice-call stream used for recorded
            // playback.
            assertEquals(AudioManager.STREAM_MUSIC, p.getTheAudioStreamType());
            assertArrayEquals(whilePlaying[i], buttons());
            click(startStop[i][1]);
            await(() -> p.getState() == State.END);
            // Play stays off because no recording was made in this test.
            assertArrayEquals(new boolean[]{true, false, false, true, false, true, false}, buttons());
        }
    }

    @Test
    public void vibrateAndVolumeKeys() throws Exception {
        openGranted();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        clickText(R.string.layout_vibrate);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibrate button runs the vibrator for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // Two presses up and one down; the screen counts each key and shows the totals under the
        // volume instructions.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})
            audio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.audio_instructions_volume_up_down) + "\n   Volume up: 2, Volume down: 1", text(R.id.audio_instructions4));

        controller.pause().stop().destroy();
        // When reopened on a device without a vibrator, the screen hides the vibrate group.
        shadowOf(vibrator).setHasVibrator(false);
        open(new Intent(app, AudioTest.class));
        assertEquals(View.GONE, audio.findViewById(R.id.VibrateGroup).getVisibility());
    }

    @Test
    public void withoutRecordPermissionRecordIsOffUntilGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open(new Intent(app, AudioTest.class));
        assertEquals(app.getString(R.string.audio_instructions_record_title) + app.getString(R.string.audio_instructions_no_record_permission),
                text(R.id.audio_instructions1));
        assertFalse(audio.findViewById(R.id.startRecording).isEnabled());
        // On opening, the screen requests RECORD_AUDIO with request code 12.
        assertEquals(12, shadowOf(audio).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(audio).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // Time passing alone does not enable record while the permission is denied.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(audio.findViewById(R.id.startRecording).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the screen picks it up on a later tick without any
        // request result being delivered, and enables record.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.audio_instructions_record_small), text(R.id.audio_instructions1));
        assertTrue(audio.findViewById(R.id.startRecording).isEnabled());
    }

    @Test
    public void okNokSkipStoreSlot3AndGoOnOrFinish() throws Exception {
        // series: the configuration's start opens the audio test, OK stores 1 and opens the display test
        ScrollingActivityStart.testEnabled[3] = ScrollingActivityStart.testEnabled[4] = true;
        // Slots 3 and 4 are already enabled, so the configuration keeps that selection instead of
        // choosing the full series.
        ScrollingActivityConfiguration config = Robolectric.buildActivity(ScrollingActivityConfiguration.class).setup().get();
        byText(config.getWindow().getDecorView(), config.getString(R.string.button_start_tests)).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The intent issued by the start button opens the audio screen as the first test of the
        // series.
        open(shadowOf(config).getNextStartedActivity());
        String recording = recordAndStop();
        // Creating the file lets the check below confirm that OK deletes the recording.
        assertTrue(new File(recording).createNewFile()); // what the recorder would have written
        audio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        clickText(R.string.ok);
        assertEquals(1, ScrollingActivityStart.testResults[3]);
        // The series run expects 2 in testTimes[3], while the individual run below expects 0.
        assertEquals(2, ScrollingActivityStart.testTimes[3]);
        assertFalse(new File(recording).exists());
        // With slot 4 enabled, the next screen started is the LCD test.
        assertEquals(FullscreenActivityLCD.class.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());

        // Skip on the same screen stores 3 and again starts the LCD test.
        clickText(R.string.layout_skip);
        assertEquals(3, ScrollingActivityStart.testResults[3]);
        assertEquals(FullscreenActivityLCD.class.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // individual run from the list: NOK stores 2 and only finishes
        IndividualTests list = Robolectric.buildActivity(IndividualTests.class).setup().get();
        ((ViewGroup) list.findViewById(R.id.individual_list)).getChildAt(3).performClick();
        // Row 3 of the individual list opens the audio screen as an individual run.
        open(shadowOf(list).getNextStartedActivity());
        shadowOf(audio).clearNextStartedActivities(); // the permission request
        clickText(R.string.nok);
        assertEquals(2, ScrollingActivityStart.testResults[3]);
        assertEquals(0, ScrollingActivityStart.testTimes[3]);
        // In an individual run, NOK only finishes the screen and starts nothing else.
        assertTrue(audio.isFinishing());
        assertNull(shadowOf(audio).getNextStartedActivity());
    }
}
