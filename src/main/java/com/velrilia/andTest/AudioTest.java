/*
 * Runs an interactive audio hardware check: the user records a microphone clip and plays it back
 * on the voice-call stream, plays a bundled track on the music stream through speakers or
 * headphones, presses volume keys to have them counted, and triggers vibration, then reports pass,
 * fail or skip. Button handlers start short worker threads that drive MediaRecorder and
 * MediaPlayer and change shared flags such as playing, recording and the error fields, setting
 * uiDirty whenever they do. A Handler loop on the main thread polls every 200 ms until uiActive
 * goes false, refreshing the volume counts, showing error or timeout toasts and re-deriving button
 * states from those flags. onPause releases the media on another thread and waits for it, onResume
 * resets the flags, and the result buttons write the outcome and action count to slot 3 of the
 * shared result arrays before leaving.
 */
package com.velrilia.andTest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

public class AudioTest extends AppCompatActivity {

    /**
     * Gates the polling Runnables: each tick returns without rescheduling once this is false,
     * which ends the loop, and onResume starts a new loop only when it finds it false.
     */
    boolean uiActive = false;
    private MediaRecorder recorder = null;
    private MediaPlayer   player = null;
    private boolean playing = false;
    private boolean playbackError = false;
    /**
     * Holds elapsedRealtime while a playback start is in progress and is zeroed once start
     * succeeds or fails, so a nonzero value means prepare or start has not returned yet;
     * checkErrors times out on it.
     */
    private long playbackStartTime = 0;
    private boolean recording = false;
    /**
     * Kept false between a record request and a successful recorder.start, so updateButtons does
     * not enable the stop-recording button before the recorder is running.
     */
    private boolean stopButtonEnabled = true;
    private boolean recordError = false;
    /**
     * Same rule as playbackStartTime, for the recorder: nonzero only while prepare and start are
     * still pending.
     */
    private long recordingStartTime = 0;
    /**
     * These two flags pick which stop-playback button is enabled while audio plays; both stay
     * false for recorded-file playback, so neither stop button is enabled then.
     */
    private boolean speakerPlayback = false;
    private boolean headphonePlayback = false;
    /**
     * recordPermitted enables the record button in the idle state; permissionGranted only tells
     * the permission poll to stop.
     */
    private boolean recordPermitted = false;
    private boolean recordingCompleted = false;
    /**
     * Counts user actions; it is stored as this test's time in testTimes[3]. A record or
     * recorded-playback attempt adds 1, a started music track adds 2 and each volume key press
     * adds 1.
     */
    long   actionCount = 0;
    long   volumeUpCount = 0;
    long   volumeDownCount = 0;
    /**
     * Set by onPause before release starts and cleared by ReleaseMediaTask when it finishes;
     * onPause polls it to wait for the release.
     */
    static boolean releasing;

    TextView instructionText1 = null;
    TextView instructionText2 = null;
    TextView instructionText3 = null;
    TextView instructionText4 = null;
    TextView instructionText5 = null;
    /**
     * Raised by worker threads and handlers whenever a state flag changes; the main-thread loop
     * consumes it through updateButtons, so buttons are only touched on the UI thread.
     */
    boolean uiDirty = false;

    ImageButton stopRecordingButton = null;
    ImageButton startPlaybackButton = null;
    ImageButton startRecordingButton = null;
    ImageButton startStereoPlaybackButton = null;
    ImageButton startStereoPlaybackHeadphonesButton = null;
    ImageButton stopPlaybackButton = null;
    ImageButton stopPlaybackHeadphonesButton = null;

    boolean smallScreen = false;
    boolean permissionRequestPending = false;
    boolean permissionGranted = true;

    /**
     * Built in onCreate as audiotest.3gp in the app files directory; recordAudio writes it,
     * playRecordedFile reads it and deleteRecording removes it.
     */
    static private String filePath;
    Context appContext;
    Activity activity;
    boolean individualMode = false;
    AudioSupportCheck audioSupportCheck;


    /**
     * Returns false at once when not recording. Otherwise clears recording and marks the recording
     * completed, so the idle state enables playback, then stops and releases the recorder; true
     * means release succeeded after stop returned or threw IllegalStateException.
     */
    private boolean stopRecorder() {

        if (!recording) {
            return false;
        }

        recording = false;
        recordingCompleted = true;
        uiDirty = true;

        // stop the recording
        try {

            // An IllegalStateException from stop is swallowed so control falls through to the
            // release below; any other exception releases in its own handler and returns false.
            recorder.stop();

        }
        catch (IllegalStateException e) {

            // ignore this error and just release the recorder

        }
        catch (Exception e) {

            // A stop right after the start fails; the recorder is still released.
            recorder.release();
            recorder = null;
            return false;

        }

        // release the recorder
        try {

            recorder.release();
            recorder = null;

        }
        catch (Exception x) {

            return false;

        }

        return true;

    }

    /**
     * True runs playRecordedFile through PlaybackTask, false runs releasePlayer through
     * ReleasePlayerTask; both go on a new thread so prepare and release do not block the UI
     * thread.
     */
    private void startPlaybackThread(boolean play) {

        Runnable runnable;

        if (play) {
            runnable = new PlaybackTask();
        }
        else {
            runnable = new ReleasePlayerTask();
        }
        new Thread(runnable).start();


    }

    /**
     * Called by the main-thread loop. Each error flag is cleared before its toast so it is shown
     * once. Timeout example: recording start began at elapsed 50,000 ms and start has not returned
     * by 58,001 ms, so 8,001 > 8,000 shows the toast, and zeroing the start time stops it
     * repeating.
     */
    private void checkErrors() {

        try {

            if (recordError) {

                recordError = false;
                showRecordError();
            }
            if (playbackError) {

                playbackError = false;
                showPlaybackError();

            }
            if (recording && recordingStartTime > 0 &&
                    (SystemClock.elapsedRealtime() - recordingStartTime) > 8000L) {

                recordingStartTime = 0;
                showRecordTimeout();


            }
            if (playing && playbackStartTime > 0 &&
                    (SystemClock.elapsedRealtime() - playbackStartTime) > 8000L) {

                playbackStartTime = 0;
                showPlaybackTimeout();


            }

        }
        catch (Exception x) {

        }

    }

    /**
     * Derives every button from the flags. While busy both stereo start buttons are off and only
     * the stop button matching speakerPlayback or headphonePlayback is on; recording also enables
     * stop-recording once stopButtonEnabled is set; idle enables record only with permission and
     * recorded playback only after a completed recording. Exceptions are swallowed so the loop
     * keeps running.
     */
    private void updateButtons () {

        uiDirty = false;

        try {

            if (playing || recording) {

                setButtonEnabled(startStereoPlaybackButton, false);
                setButtonEnabled(startStereoPlaybackHeadphonesButton, false);

                if (speakerPlayback) {

                    setButtonEnabled(stopPlaybackButton, true);

                }
                else {

                    setButtonEnabled(stopPlaybackButton, false);

                }
                if (headphonePlayback) {

                    setButtonEnabled(stopPlaybackHeadphonesButton, true);

                }
                else {

                    setButtonEnabled(stopPlaybackHeadphonesButton, false);

                }
            }
            else {

                setButtonEnabled(startStereoPlaybackButton, true);
                setButtonEnabled(startStereoPlaybackHeadphonesButton, true);

                setButtonEnabled(stopPlaybackButton, false);
                setButtonEnabled(stopPlaybackHeadphonesButton, false);

            }

            if (recording) {

                setButtonEnabled(startRecordingButton, false);
                if (stopButtonEnabled) {
                    setButtonEnabled(stopRecordingButton, true);
                }
                setButtonEnabled(startPlaybackButton, false);

            }
            else if (playing) {

                setButtonEnabled(startRecordingButton, false);
                setButtonEnabled(stopRecordingButton, false);
                setButtonEnabled(startPlaybackButton, false);

            }
            else {

                if (recordPermitted) {
                    setButtonEnabled(startRecordingButton, true);
                }
                else {
                    setButtonEnabled(startRecordingButton, false);
                }
                setButtonEnabled(stopRecordingButton, false);

                if (recordingCompleted) {

                    setButtonEnabled(startPlaybackButton, true);

                }
                else {

                    setButtonEnabled(startPlaybackButton, false);

                }


            }


        }
        catch (Exception x) {

        }


    }


    /**
     * Each toast method shows text only when ScrollingActivityStart.isEnglish; otherwise
     * checkErrors has already cleared the flag and the error passes silently.
     */
    private void showRecordError() {

        if (ScrollingActivityStart.isEnglish) {
            try {

                Toast.makeText(activity, "Error: unable to start audio recording.\nPlease check the apps permissions.", Toast.LENGTH_LONG).show();

            } catch (Exception x) {

            }
        }

    }

    /**
     * Shown by checkErrors when recording start has not finished within 8000 ms.
     */
    private void showRecordTimeout() {

        if (ScrollingActivityStart.isEnglish) {
            try {

                Toast.makeText(activity, "Error: timeout starting audio recording", Toast.LENGTH_LONG).show();

            } catch (Exception x) {

            }
        }

    }

    /**
     * Raised when setDataSource, prepare or start fails in playRecordedFile.
     */
    private void showPlaybackError() {

        if (ScrollingActivityStart.isEnglish) {
            try {

                Toast.makeText(activity, "Error: unable to start audio playback", Toast.LENGTH_LONG).show();

            } catch (Exception x) {

            }
        }

    }

    /**
     * Shown by checkErrors when recorded playback start has not finished within 8000 ms.
     */
    private void showPlaybackTimeout() {

        if (ScrollingActivityStart.isEnglish) {
            try {

                Toast.makeText(activity, "Error: timeout starting audio playback", Toast.LENGTH_LONG).show();

            } catch (Exception x) {

            }
        }

    }

    /**
     * Runs on a worker thread. playing and the start time are set before the player is built so
     * the next UI tick disables buttons and the timeout clock covers prepare. Playback uses
     * STREAM_VOICE_CALL, the phone-call stream. On failure the flags return to idle, playbackError
     * is raised and the player is released.
     */
    private void playRecordedFile() {

        if (playing) return;

        try {
            playing = true;
            playbackError = false;
            playbackStartTime = SystemClock.elapsedRealtime();
            uiDirty = true;



            File file = new File(filePath);
            if (file.exists()) {

                // The false argument grants read access to every user, not only the owner.
                file.setReadable(true, false);

            }
        }
        catch (Exception x) {

        }


        player = new MediaPlayer();

        try {
            player.setDataSource(filePath);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.prepare();
            // Stops and releases only while playing is still set, then always returns the flags to
            // idle so the next tick re-enables buttons.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        if (playing) {
                            player.stop();
                            player.release();
                        }
                    }
                    catch (Exception x) {

                    }
                    playing = false;
                    playbackError = false;
                    playbackStartTime = 0;
                    uiDirty = true;
                }
            });
            player.start();
            actionCount++;

        }
        catch (Exception x) {

            playing = false;
            playbackStartTime = 0;
            playbackError = true;
            uiDirty = true;
            player.release();
            player = null;

            return;

        }

        // Zeroing the start time here keeps checkErrors from reporting a timeout during playback
        // longer than 8 seconds.
        playing = true;
        playbackError = false;
        playbackStartTime = 0;
        uiDirty = true;

    }

    /**
     * Plays the bundled andTest1.mp3 asset on STREAM_MUSIC from a worker thread. Returns false
     * when already playing or on any failure, resetting playing in every failure branch, and true
     * once playback has started.
     */
    private boolean playAssetTrack() {

        if (playing) return false;

        // currently not playing
        AssetFileDescriptor fd = null;
        try {

            playing = true;
            uiDirty = true;

            // play at STREAM_MUSIC stream
            fd = getAssets().openFd("andTest1.mp3");

            if (fd == null) {
                playing = false;
                uiDirty = true;
                return false;
            }

            player = new MediaPlayer();

            if (player == null) {
                playing = false;
                uiDirty = true;
                fd.close();
                return false;
            }

            // An AssetFileDescriptor can describe a region inside a larger file, so the start
            // offset and length are passed to read only this asset.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

            if (player == null) {
                playing = false;
                uiDirty = true;
                fd.close();
                return false;
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.prepare();
            // playing is cleared in both branches, so the UI returns to idle even if stop or
            // release throws.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        player.stop();
                        player.release();
                        playing = false;
                        uiDirty = true;
                    }
                    catch (Exception x) {
                        playing = false;
                        uiDirty = true;
                    }
                }
            });
            player.start();

            // The descriptor is closed here on success and in the catch on failure, so each path
            // closes it.
            fd.close();

            actionCount += 2;

        }
        catch (Exception e){

            // back to square one: the descriptor is closed and the player released
            playing = false;
            uiDirty = true;
            try {
                if (fd != null) fd.close();
            }
            catch (Exception x) {

            }
            if (player != null) {
                player.release();
                player = null;
            }

            return false;

        }

        return true;

    }

    /**
     * Does nothing when not playing. playing is cleared before release so the UI shows idle even
     * if release throws; the stop-playback buttons reach it through ReleasePlayerTask.
     */
    private void releasePlayer() {

        if (!playing) {

            return;

        }

        playing = false;
        uiDirty = true;
        try {
            player.release();
            player = null;
        }
        catch (Exception x) {

        }

    }


    /**
     * Recording setup runs off the UI thread; results come back only through the shared flags.
     */
    private void startRecordingThread() {

        new Thread(new RecordTask()).start();


    }

    /**
     * Refuses while playing or recording. Configures a microphone recording in AMR-NB inside a 3GP
     * container at filePath, calling source, format, output file, encoder, prepare and start in
     * the order MediaRecorder requires. Every failure branch resets the flags, raises recordError
     * and releases the recorder; returns true once recording has started.
     */
    private boolean recordAudio() {

        if (playing) {

            return false;

        }

        if (recording) {

            return false;

        }

        try {

            // Set before prepare so the next UI tick disables the other buttons and the 8000 ms
            // timeout starts counting.
            recording = true;
            stopButtonEnabled = false;
            recordError = false;
            recordingStartTime = SystemClock.elapsedRealtime();
            uiDirty = true;

            recorder = new MediaRecorder();

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // Counted once configuration is done, before prepare, so an attempt that later fails
            // still counts.
            actionCount++;


            try

            {

                recorder.prepare();

            }

            catch (IllegalStateException e) {

                recording = false;
                recordingStartTime = 0;
                recordError = true;
                uiDirty = true;
                recorder.release();
                recorder = null;

                return false;

            }

            catch (IOException e) {

                recording = false;
                recordingStartTime = 0;
                recordError = true;
                uiDirty = true;
                recorder.release();
                recorder = null;

                return false;

            }

            try {

                recorder.start();


            }

            catch (IllegalStateException e) {

                recording = false;
                recordingStartTime = 0;
                recordError = true;
                uiDirty = true;
                recorder.release();
                recorder = null;

                return false;

            }

            // Success: stopButtonEnabled lets the next tick enable stop-recording, and the zeroed
            // start time ends the timeout watch.
            recording = true;
            stopButtonEnabled = true;
            recordError = false;
            recordingStartTime = 0;
            uiDirty = true;
        }
        catch (Exception x) {

            recording = false;
            recordingStartTime = 0;
            recordError = true;
            uiDirty = true;
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            return false;

        }

        return true;

    }

    /**
     * Sets the enabled state of a button.
     * @param button the button to enable/disable.
     * @param enabled the new state of the button.
     */
    public void setButtonEnabled(ImageButton button, boolean enabled) {

        button.setEnabled(enabled);

    }

    /**
     * Releases whichever recorder or player exists, whatever the flags say; called from
     * ReleaseMediaTask in onPause. The playing and recording flags are left for onPause and
     * onResume to reset.
     */
    public void releaseMedia () {

        try {

            if (recorder != null) {
                recorder.release();
                recorder = null;
                uiDirty = true;
            }

            if (player != null) {
                player.release();
                player = null;
            }

        }

        catch (Exception x) {}

    }

    /**
     * Returns false when the vibrator service lookup or query throws; onCreate then hides the
     * vibrate group.
     */
    public boolean deviceHasVibrator () {

        boolean hasVibrator = false;

        try {

            hasVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();

        }
        catch (Exception x) {}

        return hasVibrator;

    }


    /**
     * Called by every result button, so the recording is not left in app storage after the test
     * ends.
     */
    public void deleteRecording () {

        try {

            File file = new File(filePath);
            if (file.exists()) {

                file.delete();

            }

        }

        catch (Exception x) {}

    }


    /**
     * Individual runs just finish; otherwise the menu is opened with
     * ScrollingActivityStart.createTestIntent(this, 4).
     */
    public void returnToMenu () {

        if (individualMode) {

            finish();

        }
        else {

            startActivity(ScrollingActivityStart.createTestIntent(this, 4));

        }

    }



    @Override
    public void onBackPressed () {

        // Clearing uiActive makes the polling loop stop at its next tick.
        uiActive = false;

        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_audio_test);

        }
        catch (Exception x) {

            // If the layout cannot be inflated, this test is marked disabled in slot 3 and the
            // error screen replaces it.
            ScrollingActivityStart.testEnabled[3] = false;
            setContentView(R.layout.activity_error_starting);
            startActivity(new Intent(this, ErrorStarting.class));
            finish();
            return;

        }

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        activity = this;
        individualMode = IndividualTests.isIndividualRun(this);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_audio, !individualMode);

        try {

            // instantiate the audio support check
            audioSupportCheck = new AudioSupportCheck();

            // modify layout for smaller screens
            Point size = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);

            // Example: 720x1280 keeps smallScreen false and uses 48 px icons; 480x800 meets size.y
            // <= 800, so smallScreen is set and icons are 24 px. Widths above 720 keep the layout
            // sizes. LayoutParams sizes are in pixels.
            if (size.x <= 720) {

                // resize icons to 48x48, or to 24x24 on small screens

                LinearLayout.LayoutParams params;
                if (size.x < 400 || size.y <= 800) {

                    smallScreen = true;
                    params = new LinearLayout.LayoutParams(24, 24);

                }
                else {

                    params = new LinearLayout.LayoutParams(48, 48);

                }

                ImageView image = findViewById(R.id.imageMicrophone);
                image.setLayoutParams(params);
                image = findViewById(R.id.imageCallSpeaker);
                image.setLayoutParams(params);
                image = findViewById(R.id.imageSpeaker);
                image.setLayoutParams(params);
                image = findViewById(R.id.imageHeadphones);
                image.setLayoutParams(params);
                image = findViewById(R.id.imageVolume);
                image.setLayoutParams(params);
                image = findViewById(R.id.Vibrate);
                image.setLayoutParams(params);


            }

        }
        catch (Exception x) {}


        appContext = getApplicationContext();

        instructionText1 = findViewById(R.id.audio_instructions1);
        instructionText2 = findViewById(R.id.audio_instructions2);
        instructionText3 = findViewById(R.id.audio_instructions3);
        instructionText4 = findViewById(R.id.audio_instructions4);
        instructionText5 = findViewById(R.id.audio_instructions5);

        // if language is Japanese reduce font size of the instructions
        try {

            // The lang string resource tells which translation is loaded; the Japanese one gets 13
            // sp instruction text.
            if ("ja".equals(getString(R.string.lang))) {

                instructionText1.setTextSize(13f);
                instructionText2.setTextSize(13f);
                instructionText3.setTextSize(13f);
                instructionText4.setTextSize(13f);
                instructionText5.setTextSize(13f);

            }

        }
        catch (Exception x) {}


        stopRecordingButton = findViewById(R.id.stopRecording);
        setButtonEnabled(stopRecordingButton, false);

        startPlaybackButton = findViewById(R.id.startPlayback);
        setButtonEnabled(startPlaybackButton, false);

        startRecordingButton = findViewById(R.id.startRecording);
        startStereoPlaybackButton = findViewById(R.id.startStereoPlayback);
        startStereoPlaybackHeadphonesButton = findViewById(R.id.startStereoPlaybackHeadphones);
        stopPlaybackButton = findViewById(R.id.stopPlayback);
        stopPlaybackHeadphonesButton = findViewById(R.id.stopPlaybackHeadphones);

        // Clears any note left in this test's slot before a new run.
        ScrollingActivityStart.testNotes[3] = "";

        int recordPermission = 0;

        // On API 23 and later the permission result is stored in recordPermission. Below 23 it
        // stays 0, which equals PERMISSION_GRANTED, so the granted branch runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // only check for audio recording permission on Api >= 23
            recordPermission = ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO);

        }
        else{

            // earlier versions do not need a specific permission
            recordPermitted = true;

        }

        // Without permission the record button stays disabled and the first instruction explains
        // why; both branches set the same stereo and headphone texts, in short forms on small
        // screens.
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {

            recordPermitted = false;
            uiDirty = true;
            permissionGranted = false;
            instructionText1.setText(getString(R.string.audio_instructions_record_title) +
                    getString(R.string.audio_instructions_no_record_permission));
            instructionText2.setText(R.string.audio_instructions_play_stereo);
            if (smallScreen) {
                instructionText3.setText(R.string.audio_headphone_small);
            }
            else {
                instructionText3.setText(R.string.audio_headphone);
            }


        }
        else {

            recordPermitted = true;
            uiDirty = true;


            if (smallScreen) {
                instructionText1.setText(R.string.audio_instructions_record_small);
            }
            else {
                instructionText1.setText(R.string.audio_instructions_record);
            }

            instructionText2.setText(R.string.audio_instructions_play_stereo);
            try {
                if (smallScreen) {
                    instructionText3.setText(R.string.audio_headphone_small);
                } else {
                    instructionText3.setText(R.string.audio_headphone);
                }
            }
            catch (Exception x) {
                Log.d("AudioTest", Log.getStackTraceString(x));
            }

        }

        instructionText4.setText(R.string.audio_instructions_volume_up_down);

        // remove vibrate if unsupported
        try {

            if (!deviceHasVibrator()) {

                LinearLayout group = findViewById(R.id.VibrateGroup);
                group.setVisibility(View.GONE);

            }

        }
        catch (Exception x) {}


        // Built after the views so the recorder and player always share this one path in the app's
        // private files directory.
        filePath = appContext.getFilesDir().getAbsolutePath();
        filePath += "/audiotest.3gp";
        

        final Handler handler = new Handler();

        Runnable volumeRunnable = new Runnable() {

            // Redraws only when the sum changes. Example: starts at 0; after two up presses and
            // one down press the sum is 3, so the text is rebuilt with counts 2 and 1, and later
            // ticks with sum 3 skip it.
            long lastVolumeSum = 0;

            public void run() {

                if (!uiActive) {
                    return;
                }

                if (lastVolumeSum!=volumeUpCount+volumeDownCount) {

                    instructionText4.setText(getString(R.string.audio_instructions_volume_up_down)+
                            "\n   "+
                            getString(R.string.audio_instructions_volume_up)+
                            ": "+
                            volumeUpCount +
                            ", "+
                            getString(R.string.audio_instructions_volume_down)+
                            ": "+
                            volumeDownCount);

                }
                lastVolumeSum = volumeUpCount+volumeDownCount;

                // check for errors
                checkErrors();

                // check for updateButtons due to play/record state change
                if (uiDirty) {

                    updateButtons();

                }

                // Reschedules itself every 200 ms; this is the only place the loop continues, so
                // returning early above ends it.
                handler.postDelayed(this, 200);

            }
        };

        uiActive = true;
        // The first tick runs as soon as the main looper is free, applying the initial button
        // states.
        handler.postDelayed(volumeRunnable, 0);

        // Only when permission was denied at start on API 23 or later: first check after 500 ms,
        // then every 1000 ms until granted or uiActive goes false.
        if (!permissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // periodically double-check for audio permission
            Runnable permissionRunnable = new Runnable() {

                public void run() {

                    if (!uiActive) {
                        return;
                    }

                    // stop checking if permission now granted
                    if (permissionGranted) {
                        return;
                    }

                    // On a grant the record instructions are restored and the next UI tick enables
                    // the record button.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                        if (smallScreen) {
                            instructionText1.setText(R.string.audio_instructions_record_small);
                        }
                        else {
                            instructionText1.setText(R.string.audio_instructions_record);
                        }

                        recordPermitted = true;
                        uiDirty = true;
                        permissionGranted = true;

                    }
                    else {

                        handler.postDelayed(this, 1000);

                    }
                }

            };

            new Handler().postDelayed(permissionRunnable, 500);

        }

        // start an individual run of this test, otherwise request the runtime permissions the tests need
        try {
            if (individualMode) {

                IndividualTests.startIndividualRun(this);

            }
            else {


                // Stores what AudioSupportCheck.check returns.
                permissionRequestPending = audioSupportCheck.check(this, appContext);

            }
        }
        catch (Exception x) {}


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            // The menu is inflated only when ads have not been removed and the English UI is
            // active; otherwise the default menu handling applies.
            if (!ScrollingActivityStart.removeAdsPurchased) {
                if (ScrollingActivityStart.isEnglish) {
                    getMenuInflater().inflate(R.menu.menu_scrolling_activity_start, menu);
                    return true;
                }
            }
        }
        catch (Exception x) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Counts volume keys, then passes every key to super so the system still changes the volume;
     * the polling loop shows the counts within 200 ms.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                actionCount++;
                volumeDownCount++;

            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                actionCount++;
                volumeUpCount++;

            }


        }
        catch (Exception x) {}

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            if (!ScrollingActivityStart.removeAdsPurchased) {

                // About is handled only for English UIs in the two named builds with ads still on;
                // other items go to super.
                if (ScrollingActivityStart.isEnglish &&
                        (ScrollingActivityStart.isAndTestBuild() ||
                                ScrollingActivityStart.isAppTestProBuild())) {

                    int id = item.getItemId();

                    if (id == R.id.action_about) {
                        About.open(this, 3);
                        return true;
                    }

                }
            }
        }
        catch (Exception x) {}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Waits for ReleaseMediaTask: the loop sleeps 100 ms per pass and breaks when count reaches
     * 20, so at most 21 sleeps, about 2.1 s, after which the activity pauses even if release has
     * not finished.
     */
    @Override
    public void onPause() {

        // stop specifically and wait
        releasing = true;
        new Thread(new ReleaseMediaTask()).start();

        int count = 0;
        while (releasing) {

            SystemClock.sleep(100);
            if (count >= 20) {
                break;
            }
            count++;

        }

        // reset playing
        playing = false;


        super.onPause();


    }

    @Override
    public void onResume() {

        // Every flag goes back to idle; recordingCompleted is cleared, so recorded playback stays
        // disabled until a new recording even if the file still exists.
        super.onResume();

        playing = false;
        recording = false;
        stopButtonEnabled = true;
        recordError = false;
        playbackError = false;
        recordingStartTime = 0;
        playbackStartTime = 0;
        recordingCompleted = false;
        speakerPlayback = false;
        headphonePlayback = false;
        uiDirty = true;

        // A new loop starts only when uiActive is false, after back or a result button; after a
        // plain pause the earlier loop is still running and is reused.
        if (!uiActive) {

            final Handler handler = new Handler();

            Runnable volumeRunnable = new Runnable() {

                long lastVolumeSum = 0;

                public void run() {

                    if (!uiActive) {
                        return;
                    }

                    if (lastVolumeSum!=volumeUpCount+volumeDownCount) {

                        instructionText4.setText(getString(R.string.audio_instructions_volume_up_down)+
                                "\n   "+
                                getString(R.string.audio_instructions_volume_up)+
                                ": "+
                                volumeUpCount +
                                ", "+
                                getString(R.string.audio_instructions_volume_down)+
                                ": "+
                                volumeDownCount);

                    }
                    lastVolumeSum = volumeUpCount+volumeDownCount;

                    // check for errors
                    checkErrors();

                    // check for updateButtons due to play state change
                    if (uiDirty) {

                        updateButtons();

                    }

                    handler.postDelayed(this, 200);

                }
            };

            uiActive = true;
            handler.postDelayed(volumeRunnable, 0);


        }

    }

    /**
     * Fail writes 2, OK writes 1 and Skip writes 3 to testResults[3]; each stops the loop, records
     * actionCount, deletes the recording and leaves.
     */
    public void sendMessageNOK(View view) {

        uiActive = false;
        ScrollingActivityStart.testResults[3] = 2;
        ScrollingActivityStart.testTimes[3] = actionCount;
        deleteRecording();
        returnToMenu();

    }

    public void sendMessageOK(View view) {

        uiActive = false;
        ScrollingActivityStart.testResults[3] = 1;
        ScrollingActivityStart.testTimes[3] = actionCount;
        deleteRecording();
        returnToMenu();

    }

    public void sendMessageSkip(View view) {

        uiActive = false;
        ScrollingActivityStart.testResults[3] = 3;
        ScrollingActivityStart.testTimes[3] = actionCount;
        deleteRecording();
        returnToMenu();

    }

    public void startPlaybackRecordedFile(View view) {

        // Both flags are cleared so neither stop-playback button is enabled; the recorded clip
        // plays to completion.
        speakerPlayback = false;
        headphonePlayback = false;

        startPlaybackThread(true);
        uiDirty = true;

    }

    public void startRecording(View view) {

        startRecordingThread();
        uiDirty = true;

    }


    /**
     * Callers set speakerPlayback or headphonePlayback first; this only starts StereoPlaybackTask.
     */
    public void startStereoPlayback(View view) {

        uiDirty = true;

        new Thread(new StereoPlaybackTask()).start();

    }

    public void startStereoPlaybackHeadphones(View view) {

        speakerPlayback = false;
        headphonePlayback = true;

        // Same bundled track either way; only the flag differs, choosing which stop button
        // updateButtons enables.
        startStereoPlayback(view);
        uiDirty = true;

    }

    public void startStereoPlaybackSpeakers(View view) {

        speakerPlayback = true;
        headphonePlayback = false;

        startStereoPlayback(view);
        uiDirty = true;

    }

    /**
     * Vibrates for 500 ms, using VibrationEffect from API 28 and the older millisecond call below
     * that; failures are ignored.
     */
    public void startVibrate(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));

            }
            else {

                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

            }
        }
        catch (Exception x) {}
    }

    /**
     * Stops through releasePlayer on a worker thread, which does nothing if playback has already
     * completed.
     */
    public void stopPlayback(View view) {

        startPlaybackThread(false);

    }

    public void stopPlaybackHeadphones(View view) {

        speakerPlayback = false;
        headphonePlayback = false;

        stopPlayback(view);

        uiDirty = true;

    }

    public void stopPlaybackSpeakers(View view) {

        speakerPlayback = false;
        headphonePlayback = false;

        stopPlayback(view);

        uiDirty = true;

    }

    /**
     * Runs on the UI thread directly; stopRecorder returns false when no recording is active.
     */
    public void stopRecording(View view) {

        stopRecorder();
        uiDirty = true;

    }


/**
 * Worker-thread wrapper; results reach the UI only through the flags and uiDirty.
 */
public class PlaybackTask implements Runnable {

    public void run () {

        playRecordedFile();

    }

}


    public class ReleasePlayerTask implements Runnable {

        public void run () {

            // Runs releasePlayer, so this task stops playback. stopPlayback
            // starts it with startPlaybackThread(false).
            releasePlayer();

        }

    }

    /**
     * Worker-thread wrapper for the bundled track; its boolean result is dropped, so failures show
     * only as playing returning to false.
     */
    public class StereoPlaybackTask implements Runnable {

        public void run () {

            playAssetTrack();

        }

    }

    /**
     * Clears the static releasing flag after release so onPause can stop waiting.
     */
    public class ReleaseMediaTask implements Runnable {

        public void run () {

            releaseMedia();
            releasing = false;

        }

    }

    /**
     * Worker-thread wrapper for recordAudio; failures surface through recordError and the next
     * checkErrors tick.
     */
    public class RecordTask implements Runnable {

        public void run () {

            recordAudio();

        }

    }

}
