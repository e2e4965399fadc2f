package com.velrilia.andTest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Automated performance testing.
 */

public class AutoTests extends AppCompatActivity {
    
    Activity activity;
    private Context appContext;
    private Context statusContext;
    TextView headingView;
    TextView resultsView;
    TextView summaryView;
    ImageView iconView;
    ProgressBar progressBar;
    /**
     * Hex literals are int, so 0xAAAAAAAA and 0xFFFFFFFF are negative and widen to long with sign
     * extension: 0xFFFFFFFFAAAAAAAA and -1. The comparisons in nextPattern and patternName still
     * match because they widen the same literals in the same way.
     */
    long pattern = 0x55555555;
    int testDuration = 60; // Stage length in seconds
    float storageThreshold = 1.00f;
    int elapsedSeconds = 0;
    int cpuCount = 1;
    int testStates[] = new int[32]; // 0=int, 1=float, 2=memory, 3=storage, 4=battery, 6=done
    int lastStage = -99999, currentStage = -1, shownStage = -99999;
    boolean integerErrors[] = new boolean[32];
    boolean integerDone[] = new boolean[32];
    boolean floatErrors[] = new boolean[32];
    boolean floatDone[] = new boolean[32];
    boolean memoryError = false;
    boolean memoryDone = false;
    boolean storageError = false;
    boolean storageDone = false;
    boolean storageLow = false;
    boolean batteryTested = false;  
    boolean batteryPending = false;
    boolean batteryProblem = false;  
    boolean stageSkipped[] = new boolean[32];
    int activeWorkers = 0;
    long memorySize = 0;
    boolean useInternalStorage = true;
    boolean noFilesCreated = true;
    long integerOps[] = new long[32];
    long floatOps[] = new long[32];
    long memoryWritten = 0;
    long memoryRead = 0;
    long storageWritten = 0;
    long storageRead = 0;
    long sampleCount = 0;
    boolean running = false;
    int progressPercent = 0;
    int lastProgress = -99999;
    float storageStartFree = 0.0f;
    boolean deletingFiles = false;
    boolean lowStorageAtStart = false;
    double [] storageStats = { 0.0, 0.0 };
    double [] cachedStorageStats = { 0.0, 0.0 };
    long startTime = 0;
    long elapsedMillis = 0;
    int tickCounter = 0;
    String statusMessage = "";
    boolean hasStatusMessage = false;
    boolean statusRunning = true;
    boolean refreshStorage = false;
    boolean individualRun = false;
    boolean firstBattery = true;
    boolean startedOnBattery = true;
    boolean messageRefreshRequested = false;
    boolean smallScreen = false;
    boolean cleaning = false;
    Handler handler;
    
    public AutoTests() {
    }
    
    /**
     * Returns null on any failure. Internal storage requires a bare file name without separators,
     * which testFilePath provides.
     */
    private FileOutputStream openOutput( String filename ) {
        FileOutputStream outputStream = null;

        try {
            if( useInternalStorage ) {
                outputStream = appContext.openFileOutput( filename,Context.MODE_PRIVATE );
            } else {
                outputStream = new FileOutputStream( filename );
            } // End of if-else
        } catch( Exception exc ) {
            
        } // End of try-catch
        
        return outputStream;
    }
    
    private void markPassed( int rowId, int imageId ) {
        try {
            LinearLayout layout = (LinearLayout) findViewById( rowId );
            ImageView image = (ImageView) findViewById( imageId );
            layout.setVisibility( View.VISIBLE );
            image.setImageResource( R.drawable.ic_tick );
        } catch( Exception exc ) {
            
        } // End of try-catch
    } // End of markPassed
    
    /**
     * Test files go to internal storage only when DeviceUtils.sharedStorageStats()[1] is smaller than
     * the internal storageStats()[1]. Otherwise they go to the external files directory.
     */
    private void updateStorageSource( Context context ) {
        double internalStats[] = DeviceUtils.storageStats( appContext );        
        double sharedStats[] = DeviceUtils.sharedStorageStats();
        
        useInternalStorage = sharedStats[ 1 ] < internalStats[ 1 ];
    } // End of udpateStorageSource
    
    /**
     * Returns null on any failure, with the same naming rule as openOutput.
     */
    private FileInputStream openInput( String filename ) {
        FileInputStream inputStream = null;

        try {
            if( useInternalStorage ) {
                inputStream = appContext.openFileInput( filename );
            } else {
                inputStream = new FileInputStream( filename );
            } // End of if-else
        } catch( Exception exc ) {
            
        } // End of try-catch
        
        return inputStream;
    }
    
    private String patternName( long pattern ) {
        String name = "";
        
        if( pattern == 0x55555555 ) {
            name = getString( R.string.auto_test_pattern_zeros_and_ones );
        } else if( pattern == 0xAAAAAAAA ) {
            name = getString( R.string.auto_test_pattern_ones_and_zeros );
        } else if( pattern == 0x00000000 ) {
            name = getString( R.string.auto_test_pattern_zeros );
        } else if( pattern == 0xFFFFFFFF ) {
            name = getString( R.string.auto_test_pattern_ones );
        } // End of if-else
        
        return name;
    } // End of patternName    
    
    private void markFailed( int rowId, int imageId ) {
        try {
            LinearLayout layout = (LinearLayout) findViewById( rowId );
            ImageView image = (ImageView) findViewById( imageId );
            layout.setVisibility( View.VISIBLE );
            image.setImageResource( R.drawable.ic_cross );
        } catch( Exception exc ) {
            
        } // End of try-catch
    } // End of markFailed
    
    /**
     * Must use the same source as updateStorageSource chose, because storageThreshold is computed
     * from it.
     */
    private double[] getStorageStats( Context context )  {
        double storage[];
        
        if( useInternalStorage ) {
            storage = DeviceUtils.storageStats( appContext );
        } else {
            storage = DeviceUtils.sharedStorageStats();
        } // End of if-else
        
        return storage;
    }
    
    /**
     * Get the cached result from the storage sampling thread for optimum performance.
     * Especially during memory testing.
     * When a new value is available, jsut copy it and update the cache.
     * 
     * @param context The context.
     * @return The cached result.
     */
    private double[] getCachedStorageStats( Context context )  {
        // Returns a fresh array, so callers cannot alter storageStats or the cache. Until the
        // sampler has published once, the cache holds zeros.
        double storage[] = { 0.0, 0.0 };
        
        try {
            if( refreshStorage ) {
                storage[ 0 ] = storageStats[ 0 ];
                storage[ 1 ] = storageStats[ 1 ];
                refreshStorage = false;
                
                cachedStorageStats[ 0 ] = storage[ 0 ];
                cachedStorageStats[ 1 ] = storage[ 1 ];
            } else {
                storage[ 0 ] = cachedStorageStats[ 0 ];
                storage[ 1 ] = cachedStorageStats[ 1 ];
            } // End of if-else
        } catch( Exception exc ) {
        } // End of try-catch
        
        return storage;
    }
    
    /**
     * A CPU stage is done only when every worker has either failed verification or reached its
     * time limit. Memory and storage are done on error or completion. Any stage without a check,
     * including 4, counts as done.
     */
    private boolean isStageDone( int stage ) {
        boolean done = true;
        
        if( stage == 0 ) {
            done = true;
            for( int i=0; i < cpuCount; i++ ) {
                done = done && ( integerErrors[ i ] || integerDone[ i ] );
            } // End of for
        } else if( stage == 1 ) {
            done = true;
            for( int i=0; i < cpuCount; i++ ) {
                done = done && ( floatErrors[ i ] || floatDone[ i ] );
            } // End of for
        } else if( stage == 2 ) {
            return memoryError || memoryDone;
        } else if( stage == 3 ) {
            done = storageError || storageDone;
        } else if( stage == 5 ) {
            done = batteryTested || batteryPending;
        } // End of if-else
        
        return done;
    }
    
    /**
     * markPassed and markFailed take rowId before imageId. Memory and
     * storage rows stay hidden until they either fail or finish.
     */
    private void updateStageView( int stage ) {
        try {
            int imageId, rowId;
            
            if( stage == 0 ) {
                imageId = R.id.auto_cpu_integer_image;
                rowId = R.id.auto_cpu_integer;
                if( hasIntegerError() ) {
                    markFailed( rowId,imageId );
                    return;
                } // End of if
            } else if( stage == 1 ) {
                imageId = R.id.auto_cpu_floating_point_image;
                rowId = R.id.auto_cpu_floating_point;
                if( hasFloatError() ) {
                    markFailed( rowId,imageId );
                    return;
                } // End of if
            } else if( stage == 2 ) {
                imageId = R.id.auto_memory_image;
                rowId = R.id.auto_memory;
                if( memoryError ) {
                    markFailed( rowId,imageId );
                    return;
                } else if( ! memoryDone ) {
                    return;
                } // End of if-else
            } else if( stage == 3 ) {
                imageId = R.id.auto_storage_image;
                rowId = R.id.auto_storage;
                if( storageError ) {
                    markFailed( rowId,imageId );
                    return;
                } else if( ! storageDone ) {
                    return;
                } // End of if
            } else {
                // No view for other stages.
                return;
            } // End of if-else
  
            markPassed( rowId,imageId );
        } catch( Exception exc ) {
        
        } // End of try-catch       
    } // End of updateStageView
    
    private void hideStageView( int id ) {
        try {
            LinearLayout layout = (LinearLayout) findViewById( id );
            layout.setVisibility( View.GONE );
        } catch( Exception exc ) {
            
        } // End of try-catch
    } // End of hideStageView   
    
    /**
     * Internal names are bare because openFileOutput does not accept path separators. If the
     * external files directory is unavailable, the path is left empty.
     */
    private String testFilePath( int number ) {
        String path = "";
        
        if( useInternalStorage ) {
            path = "andTest_tdf_" + number;
        } else {           
            try {
                path = getExternalFilesDir( null ).getAbsolutePath() + "/andTestTemporary/andTest_tdf_" + number;
            } catch( Exception exc ) {                
            } // End of try-catch
        } // End of if-else
        
        return path;
    } // End of testFilePath
    
    /**
     * Start asynchronous file cleaning.
     * 
     * @param maximum The maximum number of possible test files.
     */
    private void startFileCleanup( int maximum ) {
        new Thread( new FileCleaner( maximum ) ).start();
    }    
    
    /**
     * Delete test files.
     * This is normally called asynchronously to avoid waiting for file access.
     * 
     * @param maximum The maximum number of possible test files.
     * @return The number of files deleted.
     */
    private int deleteTestFiles( int maximum ) {
        // Files are numbered from 1 to maximum. The return value counts only files actually
        // deleted, and any exception reports 0.
        int fails = 0, count = 0;
        
        try {
            for( int i=1; i <= maximum; i++ ) {
                boolean ok = false; 
                
                if( useInternalStorage ) {                
                    String filename = testFilePath( i );
                    if( appContext == null ) {
                        ok = true; // Normally we should never get here
                    } else {
                        ok = appContext.deleteFile( filename );
                        if( ok ) {
                            ++ count;
                        } // End of if
                    } // End of if-else
                } else {
                    // The leading slash is joined onto the parent, so this names the same file as
                    // testFilePath.
                    String filename = "/andTestTemporary/andTest_tdf_" + i;
                    File file = new File( getExternalFilesDir( null ),filename );
                    ok = file.delete();
                    if( ok ) {
                        ++ count;
                    } // End of if           
                } // End of if-else
                
                // When deleting the maximum number of test files, stop after
                // 100 failures beyond the first 100 files.
                if( maximum == 8000 ) {
                    // Failures after the first 100 are counted in total, not consecutively.
                    // Smaller maximums always scan every number.
                    if( i > 100 && ! ok ) {
                        ++ fails;
                        if( fails >= 100 ) {
                            break;
                        } // End of if
                    } // End of if
                } // End of if        
            } // End of for
                      
            // Removing the directory only succeeds once it is empty.
            if( ! useInternalStorage ) {
                File file = new File( getExternalFilesDir( null ),"/andTestTemporary" );
                file.delete();
            } // End of if
        } catch( Exception exc ) {
            return 0;
        } // End of try-catch
                
        return count;
    } // End of deleteTestFiles
    
    /**
     * Test to see if any operations were successfully completed.
     * Write a note if not.
     * 
     * @param test The test ID.
     * @return true if there are operations.
     */
    private boolean reportNoOperations( int test ) {
        // A zero count for the test means nothing was completed, and a note says so.
        boolean ok = ScrollingActivityStart.testTimes[ test ] != 0;
        
        if( ! ok ) {
            ScrollingActivityStart.testNotes[test] = getString( R.string.no_operations );
        } // End of if
        
        return ok;
    } // End of reportNoOperations
    
    private boolean hasIntegerError() {
        boolean error = false;
        
        for( int i=0; i < cpuCount; i++ ) {
            error = error || integerErrors[ i ];
        } // End of for
        
        return error;
    }
    
    private boolean hasFloatError() {
        boolean error = false;
        
        for( int i=0; i < cpuCount; i++ ) {
            error = error || floatErrors[ i ];
        } // End of for
        
        return error;
    }
    
    /**
     * Rotates 0x55555555 -> 0xAAAAAAAA -> 0 -> 0xFFFFFFFF -> 0x55555555. A value outside these
     * four stays unchanged, and patternName then returns an empty string for it.
     */
    private long nextPattern() {
        if( pattern == 0x55555555 ) {
            pattern = 0xAAAAAAAA;
        } else if( pattern == 0xAAAAAAAA ) {
            pattern = 0x00000000;
        } else if( pattern == 0x00000000 ) {
            pattern = 0xFFFFFFFF;
        } else if( pattern == 0xFFFFFFFF ) {
            pattern = 0x55555555;
        } // End of if-else
        
        return pattern;
    } // End of nextPattern
    
    /**
     * Prepare the test directory, if necessary.
     * Ideally done once when the tests start.
     */
    private boolean makeTempDir() {
        boolean ok = false;
        
        if( ! useInternalStorage ) {
            try {
                File dir = getExternalFilesDir( null );
                File fullPath = new File( dir, "/andTestTemporary" );
                // mkdirs also returns false when the directory already exists.
                ok = fullPath.mkdirs();
            } catch( Exception exc ) {                
            } // End of try-catch
        } // End of if
        
        return ok;
    } // End of makeTempDir

    private void copyStats() {
        // Slots 12 and 13 hold the operation counts of all workers together.
        ScrollingActivityStart.testTimes[ 12 ] = 0;
        ScrollingActivityStart.testTimes[ 13 ] = 0;
        for( int i=0; i < cpuCount; i++ ) {
            ScrollingActivityStart.testTimes[ 12 ] += integerOps[ i ];
            ScrollingActivityStart.testTimes[ 13 ] += floatOps[ i ];
        } // End of for

        // Slots 14 and 15 hold bytes written plus bytes read. Slot 16 holds the number of battery
        // samples.
        ScrollingActivityStart.testTimes[ 14 ] = memoryWritten + memoryRead;
        ScrollingActivityStart.testTimes[ 15 ] = storageWritten + storageRead;
        ScrollingActivityStart.testTimes[ 16 ] = sampleCount;
    }
    
    /**
     * Result 1 requires every worker to have reached the time limit without error and a non-zero
     * operation count. Otherwise the result is 2.
     */
    private void setCpuResult() {
        boolean passed = integerDone[0];
        
        for( int i=1; i < cpuCount; i++ ) {
            passed = passed && integerDone[ i ];
        } // End of for
        
        passed = passed && reportNoOperations( 12 );
        if( passed )  {
            ScrollingActivityStart.testResults[ 12 ] = 1;
        } else {
            ScrollingActivityStart.testResults[ 12 ] = 2;
        } // End of if-else
    }
    
    private void setFloatResult() {
        boolean passed = floatDone[0];
        
        for( int i=1; i < cpuCount; i++ ) {
            passed = passed && floatDone[ i ];
        } // End of for
        
        passed = passed && reportNoOperations( 13 );
        if( passed )  {
            ScrollingActivityStart.testResults[ 13 ] = 1;
        } else {
            ScrollingActivityStart.testResults[ 13 ] = 2;
        } // End of if-else
    }    
    
    private void setMemoryResult() {
        // Result 1 requires completion and a non-zero byte count. Otherwise the result is 2.
        boolean passed = memoryDone && reportNoOperations( 14 );
        
        if( passed ) {
            ScrollingActivityStart.testResults[ 14 ] = 1;
        } else {
            ScrollingActivityStart.testResults[ 14 ] = 2;
        } // End of if-else
    }
    
    private void setStorageResult() {
        boolean passed = storageDone && reportNoOperations( 15 );
        
        if( passed ) {
            ScrollingActivityStart.testResults[ 15 ] = 1;
        } else {
            ScrollingActivityStart.testResults[ 15 ] = 2;
        } // End of if-else
    }
    
    /**
     * A battery problem forces 2. An existing 3 is kept.
     */
    private void setBatteryResult() {
        boolean otherTestFailed = false;
        
        if( batteryProblem ) {
            ScrollingActivityStart.testResults[ 16 ] = 2;
        } else if( ScrollingActivityStart.testResults[ 16 ] != 3 ) {
            // Without a battery note, the result is unknown when another test failed.
            otherTestFailed = ScrollingActivityStart.testNotes[ 16 ].length() == 0 && (
                     ScrollingActivityStart.testResults[ 12 ] == 2 ||
                     ScrollingActivityStart.testResults[ 13 ] == 2 ||
                     ScrollingActivityStart.testResults[ 14 ] == 2 ||
                     ScrollingActivityStart.testResults[ 15 ] == 2 );
            if( otherTestFailed ) {
                ScrollingActivityStart.testResults[ 16 ] = 3;
            } else {
                ScrollingActivityStart.testResults[ 16 ] = 1;
            } // End of if-else             
        } // End of if-else
    }    
    
    /**
     * Level 0 gives the short period, level 2 about 40 minutes, and every other level about 5
     * minutes. The battery-check note is added only when startedOnBattery is true; when it is
     * false and batteryPowered is false, the run-on-battery note is added instead.
     */
    String buildStatusMessage( int level, boolean startedOnBattery, boolean batteryPowered ) {
        String message;
        String duration = " ";

        if( level == 0 ) {
            duration += getString( R.string.auto_a_short_period );
        } else if( level == 2 ) {
            duration += getString( R.string.auto_about_40_minutes );
        } else {
            duration += getString( R.string.auto_about_5_minutes );
        } // End of if-else 
        
        if( ! startedOnBattery ) {
            if( batteryPowered ) {
                message = getString( R.string.auto_automated_testing_start_message ) +
                      duration + ".";  
            } else {            
                message = getString( R.string.auto_automated_testing_start_message ) +
                      duration + ". " + getString( R.string.run_on_battery_to_test );
            } // End of if-else
        } else {
            message = getString( R.string.auto_automated_testing_start_message ) +
                  duration + ". " + getString( R.string.auto_battery_levels_will_be_checked );
        } // End of if-else
        
        return message;
    } // End of buildStatusMessage 

    /**
     * Format a large count for readable display.
     * 
     * @param count The count.
     * @return The count, in millions or billions.
     */
    public String formatCount( long count ) {
        String message;
        double countDouble = count;
        
        // Example: 2500000 shows as "2.5" followed by the million unit; 999999 shows in full.
        if( count < 1000000 ) {
            message = String.format( "%d", count );
        } else if( count < 1000000000 ) {
            message = String.format( "%.1f %s", countDouble / 1000000.0, getString( R.string.unit_million ) );
        } else {
            message = String.format( "%.1f %s", countDouble / 1000000000.0, getString( R.string.unit_billion ) );
        } // End of if-else
            
        return message;
    } // End of formatCount    
    
    /**
     * Waits up to 400 ms in total for workers to notice running is false. Workers still running
     * may update counts after copyStats.
     */
    public void finishTests( boolean completed ) {
        running = false;
        SystemClock.sleep( 100 );
        
        if( activeWorkers > 0 ) {
            SystemClock.sleep( 100 );
        } // End of if
        if( activeWorkers > 0 ) {
            SystemClock.sleep( 100 );
        } // End of if
        if( activeWorkers > 0 ) {
            SystemClock.sleep( 100 );
        } // End of if
        
        // Clean up test files left by an aborted run.
        if( ! noFilesCreated ) {
            startFileCleanup( 8000 );
        } // End of if

        copyStats();
        // testStates[0] shows how far worker 0 got. Stages it started are judged, and the ones
        // after are marked 3.
        if( testStates[0] >= 4 ) {
            setCpuResult();
            setFloatResult();
            setMemoryResult();
            setStorageResult();
        } else if( testStates[0] == 3 ) {
            setCpuResult();
            setFloatResult();
            setMemoryResult();
            ScrollingActivityStart.testResults[ 15 ] = 3;
        } else if( testStates[0] == 2 ) {
            setCpuResult();
            setFloatResult();
            ScrollingActivityStart.testResults[ 14 ] = 3;
            ScrollingActivityStart.testResults[ 15 ] = 3;
        } else if( testStates[0] == 1 ) {
            setCpuResult();
            ScrollingActivityStart.testResults[ 13 ] = 3;
            ScrollingActivityStart.testResults[ 14 ] = 3;
            ScrollingActivityStart.testResults[ 15 ] = 3;
        } else if( testStates[0] == 0 ) {
            ScrollingActivityStart.testResults[ 12 ] = 3;
            ScrollingActivityStart.testResults[ 13 ] = 3;
            ScrollingActivityStart.testResults[ 14 ] = 3;
            ScrollingActivityStart.testResults[ 15 ] = 3;
        } // End of if
        // The battery result is 3 unless the timer already set 2 for a battery stop.
        if( ScrollingActivityStart.testResults[ 16 ] != 2 ) {
            ScrollingActivityStart.testResults[ 16 ] = 3;
        } // End of if
        
        if( individualRun ) {
            if( completed ) {
                finish();
            } else {
                showSummary();
            } // End of if-else
        } else {
            Intent intent = new Intent( this,ScrollingActivityResults.class );
            startActivity( intent );
        } // End of if-else
    } // End of finishTests

    /**
     * Cleaning thread.
     */
    public class FileCleaner implements Runnable {
        /**
         * Only one cleaner runs at a time. A second one returns at once and its maximum is
         * dropped.
         */
        int maxFiles = 0;
        
        public FileCleaner( int maximum ) {
            maxFiles = maximum;
        } // End of FileCleaner constructor
        
        @Override
        public void run() {
            // Avoid multiple cleaner threads
            if( cleaning ) {
                return;
            } // End of if
            cleaning = true;
            
            deleteTestFiles( maxFiles );
            
            cleaning = false;
        } // End of run
    }    
    
    /**
     * CPU worker.
     */
    public class CpuTestWorker implements Runnable {
        int index = 0;
        /**
         * lowPowerMode is true exactly when removeAdsPurchased is false.
         */
        boolean lowPowerMode = ! ScrollingActivityStart.removeAdsPurchased;
        boolean legacySdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
        
        public CpuTestWorker( int threadIndex ) {
            index = threadIndex;
        } // End of CpuTestWorker contructor
        
        @Override
        public void run() {
            // finishTests polls this count to wait for workers to stop.
            ++ activeWorkers;
            
            try {
                if( index < 0 || index >= 32 ) {
                    index = 0;
                }

                // Use progress bar on first CPU worker
                if( index == 0 ) {
                    progressPercent = 0;
                } // End of if

                // Pause before the tests, staggered for each CPU.
                if( running ) {
                    // Workers start one second in, then stagger by 100 ms per index. Worker 0
                    // waits 1.1 s and worker 3 waits 1.4 s.
                    sleepWhileRunning( 1000 );
                }
                if( running ) {
                    sleepWhileRunning( ( index + 1 ) * 100 );
                }
                
                // CPU integer.
                testStates[ index ] = 0;
                int counter = 0;
                
                // All stages share the same clock from the timer. The integer stage ends at
                // testDuration seconds after start, whatever time the worker began.
                while( elapsedSeconds < testDuration && ! integerErrors[ index ] && running ) {
                    // Progress is shown by the first worker only.
                    if( index == 0 ) {
                        // Example: testDuration 60 and elapsedSeconds 30 give 50.
                        progressPercent = (int)( (float) elapsedSeconds / (float) testDuration * 100.0f );
                    } // End of if
                    
                    int a = 0;
                    int b = 0;

                    // a and b get identical arithmetic. Java int overflow wraps deterministically,
                    // so any difference means a computation fault, not an overflow.
                    for( int i=0; i < 100000 && running; i++ ) {

                        // 20 operations per iteration.
                        a += i + i + ( i * i ) - ( i / 2 );
                        b += i + i + ( i * i ) - ( i / 2 );
                        // Counts 20 operations per inner iteration, as stated above. A stop
                        // mid-loop still counts the iterations done.
                        integerOps[ index ] += 20L;
                    } // End of for

                    if( a != b ) {
                        integerErrors[ index ] = true;
                        ScrollingActivityStart.testNotes[ 12 ] = getString( R.string.auto_error_data_verification_error );
                    } // End of if
                    
                    // An occasional short pause.
                    ++ counter;
                    
                    if( running ) {
                        if( legacySdk ) {
                            // The pause rate depends on mode. Legacy and low-power runs pause when
                            // the count is a multiple of 7 or of 10; other runs pause only on
                            // multiples of 7.
                            if( (counter % 7) == 0 || (counter % 10) == 0 ) {
                                SystemClock.sleep( 15 );
                            } // End of if
                        } else if( lowPowerMode ) {
                            if( (counter % 7) == 0 || (counter % 10) == 0 ) {
                                SystemClock.sleep( 10 );
                            } // End of if                            
                        } else {
                            if( (counter % 7) == 0 ) {
                                SystemClock.sleep( 10 );
                            } // End of if
                        } // End of if-else
                    } // End of if
                    
                } // End of while

                // integerDone[index] marks a worker that ran the stage to its time limit without
                // a verification error. It stays false if the run was stopped first.
                if( running && ! integerErrors[ index ] ) {
                    integerDone[ index ] = true;
                } // End of if
                
                // CPU Floating Point.
                if( running ) {
                    testStates[ index ] = 1;
                } // End of if
                counter = 0;

                // Floating point runs until twice testDuration on the shared clock. A worker that
                // reaches it late gets a shorter stage.
                while( elapsedSeconds < testDuration * 2 && ! floatErrors[ index ] && running ) {
                    if( index == 0 ) {
                        // Example: testDuration 60 and elapsedSeconds 90 give (90 - 60) / 60 * 100
                        // = 50.
                        progressPercent = (int)( (float) (elapsedSeconds - testDuration) / (float) testDuration * 100.0f );
                    } // End of if
                    
                    float a = 0.0f;
                    float b = 0.0f;
                    
                    for( int i=0; i < 50000 && running; i++ ) {
                        float value = (float) i;
                        float thirdsAndFifths = value / 3.0f + value / 5.0f;
                        float squared = i * i * 1.23f;
                        float half = value / 2.0f;
                        a = a + thirdsAndFifths + squared - half;
                        b = b + thirdsAndFifths + squared - half;
                        
                        floatOps[ index ] += 20L;
                    } // End of for   
                    
                    if( a != b ) {
                        floatErrors[ index ] = true;
                        ScrollingActivityStart.testNotes[ 13 ] = getString( R.string.auto_error_data_verification_error );
                    } // End of if
                    
                    ++ counter;
                    
                    if( legacySdk ) {
                        if( (counter % 4) == 0 || (counter % 5) == 0 ) {
                            SystemClock.sleep( 15 );
                        } // End of if
                    } else if( lowPowerMode){
                        if( (counter % 4) == 0 || (counter % 5) == 0 ) {
                            SystemClock.sleep( 10 );
                        } // End of if
                    } else {
                        if( (counter % 4) == 0 ) {
                            SystemClock.sleep( 10 );
                        } // End of if
                    } // End of if-else
                } // End of while
                
                if( running && ! floatErrors[ index ] ) {
                    floatDone[ index ] = true;
                } // End of if
                
                // Memory. Performed by primary CPU thread only.
                if( index != 0 || ! running ) {
                    // Only worker 0 runs memory, storage and battery. The other workers finish
                    // after the floating-point stage.
                    if( running ) {
                        testStates[ index ] = 6;
                    } // End of if
                } else {
                    testStates[ index ] = 2;
                    
                    if( index == 0 ) {
                        progressPercent = 0;
                    } // End of if

                    Runtime runtime = Runtime.getRuntime();
                    long freeMemory = runtime.maxMemory() - runtime.totalMemory();
                    if( freeMemory < 0 ) {
                        freeMemory = 0;
                    } // End of if
                        
                    // Use a part of half the free heap, depending on the Android version.
                    int max;
                    if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                        // Example: maxMemory 256 MiB minus totalMemory 56 MiB gives 200 MiB free.
                        // On SDK 22 or later, max becomes 200 / 2 * 0.60 = 60 MiB. The value must
                        // stay within int range because it is narrowed here.
                        max = (int)( ( ((float) freeMemory / 2.0f ) * 0.35f ) );
                    } else if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ) {
                        max = (int)( ( ((float) freeMemory / 2.0f ) * 0.35f ) ); 
                    } else if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ) {
                        max = (int)( ( ((float) freeMemory / 2.0f ) * 0.55f ) );                    
                    } else {
                        max = (int)( ( ((float) freeMemory / 2.0f ) * 0.60f ) );                    
                    } // End of if-else

                    try {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        ActivityManager activityManager = 
                            (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
                        activityManager.getMemoryInfo( mi );
                        long memory;
                        if( ScrollingActivityStart.removeAdsPurchased ) {
                            // The system-wide figure can only lower max. Example: availMem minus
                            // threshold of 500 MiB, less the 50 MiB reserve, gives 450 MiB, whose
                            // half (225 MiB) leaves a 60 MiB max unchanged. If MemoryInfo throws,
                            // the heap-based max is kept.
                            memory = mi.availMem - mi.threshold;
                            // Leave at least 50MB free.
                            memory -= 1024 * 1024 * 50;
                        } else {
                            memory = mi.availMem - mi.threshold;
                            // Leave at least 100MB free.
                            memory -= ( 1024 * 1024 * 100 );
                        } // End of if-else
                        
                        double half = (double) memory / 2.0; // Don't use more than half
                        // At least 1MB.
                        if( half <= 1024 * 1024 ) {  
                            half = 1024 * 1024;
                        } // End of if
                        if( half < max ) {                                
                            max = (int) half;
                        } // End of if
                    } catch( Exception exc ) {                    
                    } // End of try-catch       
                    
                    // Use less memory when "remove ads" is not owned.
                    if( ! ScrollingActivityStart.removeAdsPurchased ) {
                        if( ScrollingActivityStart.isStressBuild() ) {
                            if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) {
                                // A compound assignment to an int with a float operand casts the
                                // result back to int, dropping the fraction. Each scaling step can
                                // lose up to one byte.
                                max *= 0.85f;
                            } // End of if
                        } else {
                            max *= ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.N ) ? 0.75f : 0.9f;
                            max *= 0.90f;
                        } // End of if-else
                    } // End of if
                    
                    // Leave some free space in low memory situations.
                    if( DeviceUtils.isMemoryLow( activity, 300 ) ) {
                        max *= 0.5f;
                    } // End of if
                    
                    // Anything under 40 MiB collapses to a token 1 MiB. Example: 60 MiB scaled by
                    // 0.9 twice is about 48.6 MiB and is kept, but halving it for low memory gives
                    // about 24 MiB, which drops to 1 MiB.
                    if( max < 40 * 1024 * 1024 ) {
                        max = 1024 * 1024;
                    } // End of if
                    
                    // max * 2 is the total size of both arrays. The same byte count is passed as
                    // the storage requirement.
                    if( DeviceUtils.isStorageLow( activity, max * 2 ) ) {
                        max = 1024 * 1024;
                    } // End of if

                    long m1[] = null;
                    long m2[] = null;

                    // Each array holds max / 8 longs, so the two arrays together take about max *
                    // 2 bytes. That is the value stored in memorySize.
                    int memCount = max / 8;
                    while( ( m1 == null || m2 == null ) && max >= 1024 * 1024L &&
                             running && freeMemory > 0 ) {
                        // Both arrays are allocated together. On OutOfMemoryError both are dropped
                        // and the next attempt uses three quarters of the size. When freeMemory is
                        // zero, or the size has fallen below 1 MiB, no attempt is made, and the
                        // stage records insufficient memory.
                        try {
                            m1 = new long[ memCount ];
                            m2 = new long[ memCount ];
                        } catch( OutOfMemoryError exc ) {
                            // Try again with less memory.
                            max *= 0.75f;
                            memCount = max / 8;
                            m1 = null;
                            m2 = null;
                        } // End of try-catch
                    } // End of while

                    if( m1 == null || m2 == null ) {
                        memoryError = true;
                        ScrollingActivityStart.testNotes[ 14 ] = getString( R.string.auto_error_insufficient_memory );
                    } else {
                        memorySize = max * 2;

                        // Run memory test for a little longer
                        int limit = (int)( (float) testDuration * 2.5f );
                        
                        // The memory stage ends at 2.5 times the stage length on the shared clock.
                        // With testDuration 60 it runs from about 120 s to 150 s.
                        while( elapsedSeconds < limit && ! memoryError && running ) {
                            if( index == 0 ) {
                                // Progress runs across the half-stage window. Example:
                                // testDuration 60 and elapsedSeconds 135 give (135 - 120) / 30 *
                                // 100 = 50.
                                progressPercent = (int)( (float)( elapsedSeconds - testDuration*2 ) / ( testDuration*0.5f ) * 100.0f );
                            } // End of if
                            
                            Arrays.fill( m1,pattern );
                            memoryWritten += m1.length * 8;
                            if( index == 0 ) {
                                progressPercent = (int)( (float)( elapsedSeconds - testDuration*2 ) / ( testDuration*0.5f ) * 100.0f );
                            } // End of if
                            // Checking between the fill, copy and compare steps lets a stop take
                            // effect without another full pass over both arrays.
                            if( elapsedSeconds >= limit || memoryError || ! running ) {
                                break;
                            } // End of if - Allow the memory to be freed when stopping.
                            System.arraycopy( m1,0,m2,0,m1.length );
                            memoryWritten += m2.length * 8;
                            if( index == 0 ) {
                                progressPercent = (int)( (float)( elapsedSeconds - testDuration*2 ) / ( testDuration*0.5f ) * 100.0f );
                            } // End of if
                            if( elapsedSeconds >= limit || memoryError || ! running ) {
                                break;
                            } // End of if                            
                            
                            if( ! Arrays.equals( m1, m2 ) ) {
                                memoryError = true;
                                ScrollingActivityStart.testNotes[ 14 ] = getString( R.string.auto_error_data_verification_error );
                            } else {
                                // Arrays.equals reads both arrays, so each verified pass counts
                                // twice the array size.
                                memoryRead += m1.length * 8 * 2;
                            } // End of if   
                            
                            // Now select a different pattern to use when running further tests.
                            nextPattern();
                            
                            if( legacySdk ) {
                                SystemClock.sleep( 40 );
                            } else if( lowPowerMode ) {
                                SystemClock.sleep( 30 );
                            } else {
                                SystemClock.sleep( 10 );
                            } // End of if-else
                        } // End of while  
                        
                        if( running && ! memoryError ) {
                            memoryDone = true;
                        } // End of if       
                    } // End of if-else                    
                } // End of if - memory
                
                // When free space was already below the threshold at start, storage is failed
                // without writing anything. The one-second pause gives the timer a chance to show
                // stage 3 before the battery stage.
                if( index == 0 && running && lowStorageAtStart ) {
                    testStates[ index ] = 3;
                    
                    if( index == 0 ) {
                        progressPercent = 0;
                    } // End of if
                   
                    storageError = true;
                    ScrollingActivityStart.testNotes[ 15 ] = getString( R.string.auto_error_insufficient_available_storage );
                    sleepWhileRunning( 1000 );
                } else if( index == 0 && running ) {
                    testStates[ index ] = 3;
                    
                    progressPercent = 0;
                    
                    // Clears files left by an earlier run, so numbering restarts at 1 and
                    // deleteTestFiles(fileNumber) later covers every file this run created.
                    deleteTestFiles( 8000 );
             
                    // Storage

                    // The buffers that we'll create files from.
                    int bufferSize = 65536;
                    byte[] writeBuffer;
                    byte[] readBuffer;
                    
                    try {
                        writeBuffer = new byte[ bufferSize ];
                        readBuffer = new byte[ bufferSize ];
                    } catch( OutOfMemoryError exc ) {
                        storageError = true;
                        ScrollingActivityStart.testNotes[ 15 ] = getString( R.string.auto_error_insufficient_memory );
                        writeBuffer = readBuffer = null;
                    } // End of try-catch
                    
                    // noFilesCreated is cleared before the first file is written. A stop part-way
                    // through then still triggers cleanup in onPause, finishTests and completeRun.
                    if( ! storageError ) {
                        noFilesCreated = false;
                        
                        makeTempDir();
                        
                        for( int i=0; i < bufferSize; i++ ) {
                            // Incrementing bytes 0..255 repeated. Only byte 0 changes per block.
                            writeBuffer[ i ] = (byte) ( i % 256 );
                        } // End of for
                        
                        int limit = (int)( (float) testDuration * 2.5f );
                        // Writing stops on error, when the timer flags low storage, or on a time
                        // limit measured from limit (2.5 times the stage length). Level 0 stops
                        // after limit + 60 s once one file exists, level 1 after limit + 90 s, and
                        // every level after limit + 1800 s. Example: level 1 with testDuration 60
                        // stops after 240 s.
                        int fileNumber = 0;

                        // Many small files are written and read back.
                        while( ! storageError && ! storageLow && running &&
                               ( ScrollingActivityStart.testLevel != 0 || fileNumber <= 0 || elapsedSeconds <= limit + 60 ) &&
                               ( ScrollingActivityStart.testLevel != 1 || elapsedSeconds <= limit + 90 ) &&
                               elapsedSeconds <= limit + 1800 ) {

                            ++ fileNumber;
                            FileOutputStream outputStream = null;
                            FileInputStream inputStream = null;
                            try {
                                String filename = testFilePath( fileNumber );
                                // openOutput and openInput return null on failure. The write or
                                // read then throws NullPointerException, which the generic catch
                                // records as a file access error.
                                outputStream = openOutput( filename );             

                                // Each file is 256 blocks of 65536 bytes, which is 16 MiB.
                                // Stopping mid-file leaves a shorter file, which is still deleted
                                // by number.
                                for( int i=0; i < 256 && running; i++ ) {
                                    // Block i carries i in its first byte, so a block read back in
                                    // the wrong order fails the comparison.
                                    writeBuffer[ 0 ] = (byte)( i % 256 );
                                    outputStream.write( writeBuffer,0,bufferSize );
                                    storageWritten += writeBuffer.length;
                                } // End of for
                                outputStream.flush();
                                outputStream.close();

                                inputStream = openInput( filename );                                    
                                for( int i=0; i < 256 && running; i++ ) {
                                    if( ( i % 8 ) == 0 ) {    
                                        // This repeats the outer time limits every 8 blocks, so a
                                        // long read-back can end mid-file. Blocks not reached are
                                        // counted neither as read nor as errors.
                                        if( ( ScrollingActivityStart.testLevel == 0 && fileNumber > 1 && elapsedSeconds > limit + 60 ) || 
                                            ( ScrollingActivityStart.testLevel == 1 && elapsedSeconds > limit + 90 ) ||
                                            elapsedSeconds > limit + 1800 ) {
                                            break;
                                        } // End of if
                                        
                                        if( lowPowerMode ) {
                                            if( ( lowPowerMode && ( i % 32 ) == 0 ) ||
                                                  ( i % 128 ) == 0 ) {
                                                SystemClock.sleep( 12 );
                                            } // End of if
                                        } else {
                                            if( ( i % 64 ) == 0 ) {
                                                SystemClock.sleep( 10 );
                                            } // End of if
                                        } // End of if-else
                                    } // End of if 

                                    // Buffer must be initialized each time
                                    Arrays.fill( readBuffer,(byte) 0 );
                                    
                                    if( ! running ) {
                                        break;
                                    } // End of if
                                    inputStream.read( readBuffer,0,bufferSize );
                                    if( ! running ) {
                                        break;
                                    } // End of if
                                    // writeBuffer is rewritten with the block's first byte because
                                    // the write loop left it holding the last block's value.
                                    writeBuffer[ 0 ] = (byte)( i % 256 );
                                    if( ! Arrays.equals( writeBuffer,readBuffer ) ) {
                                        for( int j=0; j < bufferSize - 1; j++ ) {
                                            if( writeBuffer[ j ] != readBuffer[ j ] ) {
                                                storageError = true;
                                            } // End of if
                                        } // End of for
                                        if( ! storageError ) {
                                            // Mark the error even when no differing byte was found above.
                                            storageError = true;
                                        } // End of if                            
                                        ScrollingActivityStart.testNotes[ 15 ] = getString( R.string.auto_error_data_verification_error );
                                    } else {
                                        storageRead += readBuffer.length;
                                    } // End of if
                                } // End of for

                                inputStream.close();

                            } catch( FileNotFoundException exc ) {
                                storageError = true;
                                ScrollingActivityStart.testNotes[ 15 ] = getString( R.string.auto_error_storage_test_file_not_found );
                            } catch( Exception exc ) {
                                storageError = true;
                                ScrollingActivityStart.testNotes[ 15 ] = getString( R.string.auto_error_storage_test_file_access_error );
                            } finally {
                                // A write or read that threw left its stream open. Closing a
                                // closed stream again does nothing.
                                try {
                                    if( outputStream != null ) {
                                        outputStream.close();
                                    } // End of if
                                    if( inputStream != null ) {
                                        inputStream.close();
                                    } // End of if
                                } catch( Exception exc ) {
                                } // End of try-catch
                            } // End of try-catch-finally

                            // Pause between each file.
                            if( lowPowerMode ) {
                                SystemClock.sleep( 50 );
                            } else {
                                SystemClock.sleep( 24 );
                            } // End of if-else
                            
                        } // End of while
                        
                        deletingFiles = true;
                        // deleteTestFiles returns the number actually deleted. noFilesCreated
                        // becomes true only when every file from 1 to fileNumber was removed.
                        noFilesCreated = fileNumber == deleteTestFiles( fileNumber );  

                        if( running && ! storageError ) {
                            storageDone = true;
                        } // End of if                        
                    } // End of if                    
                    // deletingFiles suppresses storage progress and free-space display in the
                    // timer while the deletion runs.
                    deletingFiles = false;
                } // End of if

                if( index == 0 && running ) {
                    testStates[ index ] = 4;
                    progressPercent = 0;

                    // Clear out any remaining results from previous run
                    DeviceUtils.usageWarning = false;
                    DeviceUtils.usageHigh = false;

                    String report = DeviceUtils.batteryReport( activity, appContext, false, false );
                    ++ sampleCount;
                    
                    // Bad battery health
                    if( DeviceUtils.isBatteryHealthBad(DeviceUtils.batteryHealth )) {
                        batteryProblem = true;
                        ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.battery_health ) + ": " +
                            DeviceUtils.getBatteryHealthText( appContext,DeviceUtils.batteryHealth );
                        if( DeviceUtils.batteryHealth == BatteryManager.BATTERY_HEALTH_DEAD ) {        
                            ScrollingActivityStart.testNotes[ 16 ] += " (" +
                                getString( R.string.auto_try_charging_the_battery_fully_and_retrying ) + ")";
                        } // End of if
                    } else if( DeviceUtils.endTemp >= 39.0f ) {
                        batteryProblem = true;
                        
                        if( ScrollingActivityStart.useCelsius ) {
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_temperature_high ) + ": " +
                                DeviceUtils.endTemp + getString( R.string.temperature_celsius_suffix );
                        } else {
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_temperature_high ) + ": " +
                                DeviceUtils.toFahrenheit( DeviceUtils.endTemp ) + getString( R.string.temperature_fahrenheit_suffix );                            
                        } // End of if-else                         
                    } else if( DeviceUtils.endTemp >= 39.0f ) {
                        if( ScrollingActivityStart.useCelsius ) {
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_temperature_high ) + ": " +
                                DeviceUtils.endTemp + getString( R.string.temperature_celsius_suffix );
                        } else {
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_temperature_high ) + ": " +
                                DeviceUtils.toFahrenheit( DeviceUtils.endTemp ) + getString( R.string.temperature_fahrenheit_suffix );                            
                        } // End of if-else                         
                    } // End of if-else                 

                    // Check battery usage
                    if( ! batteryProblem ) {    
                        // -99999 marks a level that was never read. Usage is only judged when both
                        // readings exist.
                        if( DeviceUtils.startLevel != DeviceUtils.UNKNOWN && DeviceUtils.endLevel != DeviceUtils.UNKNOWN ) {
                            // A positive usage means the level fell during the run. Limits are
                            // above 3 for level 0, above 6 for level 1 (above 4 is only a
                            // warning), and above 20 for level 2. Other levels are not judged.
                            int usage = DeviceUtils.startLevel - DeviceUtils.endLevel;
                            if( ScrollingActivityStart.testLevel == 0 && usage > 3 ) {
                                DeviceUtils.usageHigh = true;
                                batteryProblem = true;
                                ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_usage ) + usage + "%";
                            } else if( ScrollingActivityStart.testLevel == 1 && usage > 6 ) {
                                DeviceUtils.usageHigh = true;
                                batteryProblem = true;
                                ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_usage ) + usage + "%";
                            } else if( ScrollingActivityStart.testLevel == 1 && usage > 4 ) {
                                DeviceUtils.usageWarning = true;
                                if( ScrollingActivityStart.isEnglish ) {
                                    ScrollingActivityStart.testNotes[ 16 ] = "Battery usage warning: " + getString( R.string.auto_battery_usage_warning ) + " (" + usage + "%)";                               
                                } else {
                                    ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_usage ) + getString( R.string.auto_battery_usage_warning ) + " (" + usage + "%)";
                                } // End of if-else
                            } else if( ScrollingActivityStart.testLevel == 2 && usage > 20 ) {
                                DeviceUtils.usageHigh = true;
                                batteryProblem = true;
                                ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.auto_battery_usage ) + usage + "%";
                            } // End of if-else
                        } // End of if
                    } // End of if

                    // Without a battery note and not on battery power, the result is set to 3 and
                    // the battery report becomes the note. setBatteryResult then leaves that
                    // result unchanged.
                    if( ScrollingActivityStart.testNotes[ 16 ].length() == 0 && ! DeviceUtils.batteryPowered ) {
                        // The test is neither passed or failed, so add a note explaining the situation.
                        ScrollingActivityStart.testResults[ 16 ] = 3;
                        ScrollingActivityStart.testNotes[ 16 ] = report;
                        if( ScrollingActivityStart.isEnglish ) {
                            ScrollingActivityStart.testNotes[ 16 ] +=  ". Battery discharge not tested.";
                        } else if( "ru".equals( getString( R.string.lang ) ) ) {
                            ScrollingActivityStart.testNotes[ 16 ] +=  ". Разряд аккумулятора не тестировался.";                            
                        } // End of if
                    } // End of if

                    // The short wait only applies when the battery was judged, giving the timer
                    // time to show the battery heading.
                    if( ScrollingActivityStart.testResults[ 16 ] != 3 ) {
                        // Wait up to 2 seconds.
                        for( int i=0; i < 8 && running; i++ ) {
                            SystemClock.sleep( 250 );  
                        } // End of for
                    } // End of if

                } // End of if - battery
                
                if( running ) {
                    // State 6 is the only value the timer treats as completion. A worker stopped
                    // by running becoming false keeps its last state.
                    testStates[ index ] = 6; // Done - allow results
                } // End of if
                
                -- activeWorkers;
            } catch( Exception exc ) {
                
            } // End of try-catch
        } // End of run
    }    
    
    /**
     * Thread that fetches tip messages shown below the test results.
     */
    private class StatusTextUpdater implements Runnable {
        boolean first = true;
        int sleptMs = 0;
        
        public StatusTextUpdater() {
            super();
        } // End of StatusTextUpdater constructor
               
        @Override
        public void run() {
            try {
                while( running && statusRunning ) {
                    sleptMs = 0;
                    // Waits until the timer has shown and cleared the previous tip, so each tip is
                    // displayed once.
                    while( hasStatusMessage && running ) {
                        SystemClock.sleep( 100 );
                        sleptMs += 100;
                    } // End of while
                    if( running ) {
                        hasStatusMessage = false;
                        // Show "more tips" one time in 5.
                        boolean lessTips = tickCounter % 5 != 0;
                        statusMessage = DeviceUtils.getTipMessage( statusContext,lessTips );
                        if( statusMessage.length() > 0 ) {
                            hasStatusMessage = true;
                        } else {
                            sleepWhileRunning( 1000 );
                            sleptMs += 1000;
                        } // End of if-else
                    } else if( first ) {
                        // If running is already false on the first pass, statusRunning is cleared.
                        statusRunning = false;
                    } // End of if-else
                    ++ tickCounter;
                    first = false;
                    // Ensures at least about 200 ms between fetches when no other sleep happened
                    // in the loop.
                    if( running && sleptMs <= 200 ) {
                        sleepWhileRunning( 200 );
                        sleptMs += 200;
                    } // End of if
                } // End of while               
            } catch( Exception exception ) {                
            } // End of try-catch
        } // End of run
    }
    
    /**
     * Thread that samples storage statistics in the background,
     * so that the timer can read cached values.
     */
    public class StorageSampler implements Runnable {
        int sleptMs = 0;
        
        public StorageSampler() {
            super();
        } // End of StorageSampler constructor
               
        @Override
        public void run() {
            try {
                while( running ) {
                    sleptMs = 0;
                    // refreshStorage is a handshake. The sampler publishes a new array and sets it
                    // true; getCachedStorageStats takes the values and clears it. The sampler
                    // waits while a published result has not been taken.
                    while( refreshStorage && running ) {
                        SystemClock.sleep( 100 );
                        sleptMs += 100;
                    } // End of while
                    if( running ) {
                        // Get a new set of results.
                        refreshStorage = false;
                        // Uses the same source as getStorageStats, so the values are comparable
                        // with storageThreshold.
                        if( useInternalStorage ) {
                            storageStats = DeviceUtils.storageStats( appContext );
                        } else {
                            storageStats = DeviceUtils.sharedStorageStats();
                        } // End of if-else
                        refreshStorage = true;
                    } // End of if
                    if( running && sleptMs <= 200 ) {
                        sleepWhileRunning( 200 );
                        sleptMs += 200;
                    } // End of if
                } // End of while               
            } catch( Exception exception ) {                
            } // End of try-catch
        } // End of run
    }    

    void sleepWhileRunning( int ms ) {
        // Sleeps in 100 ms steps, so the time rounds up to a multiple of 100 (250 becomes 300). It
        // returns within about 100 ms once running is cleared. Zero or negative values return at
        // once.
        while( running && ms > 0 ) {
            SystemClock.sleep( 100 );
            ms -= 100;
        } // End of while
    } // End of sleepWhileRunning

    void resetState() {
        // Clearing running first lets any loop still running from an earlier pass end before the
        // counters are reset.
        running = false;
        
        firstBattery = true;
        startedOnBattery = true;
        messageRefreshRequested = false;
        DeviceUtils.rawBatteryTemp = DeviceUtils.UNKNOWN;
        // Clears the battery result because the timer and battery stage only ever raise it to 2 or
        // 3.
        ScrollingActivityStart.testResults[ 16 ] = 0;

        for( int i=0; i < 32; i++ ) {
            testStates[ i ] = 0;
            integerErrors[ i ] = false;
            integerDone[ i ] = false;
            floatErrors[ i ] = false;
            floatDone[ i ] = false;
            stageSkipped[ i ] = false;
            integerOps[ i ] = 0L;
            floatOps[ i ] = 0L;
        } // End of for
        memoryError = false;
        memoryDone = false;
        storageError = false;
        storageDone = false;
        batteryTested = false; 
        batteryPending = false;
        batteryProblem = false;

        memoryWritten = 0;
        memoryRead = 0;
        storageWritten = 0;
        storageRead = 0;
        storageLow = false;
        refreshStorage = false;
        sampleCount = 0;
        
        deletingFiles = false;
        lowStorageAtStart = false;

        activeWorkers = 0;
        useInternalStorage = true;
        
        ScrollingActivityStart.testNotes[12] = "";
        ScrollingActivityStart.testNotes[13] = "";
        ScrollingActivityStart.testNotes[14] = "";
        ScrollingActivityStart.testNotes[15] = "";
        ScrollingActivityStart.testNotes[16] = "";
        
        elapsedSeconds = 0;
        startTime = System.currentTimeMillis();
        elapsedMillis = 0;

        // -99999 is the "not read" value that the battery checks skip.
        if( ScrollingActivityStart.isStressBuild() || ScrollingActivityStart.isAppTestProBuild() || ScrollingActivityStart.isAndTestBuild() ) {
            DeviceUtils.startLevel = DeviceUtils.UNKNOWN;
            DeviceUtils.endLevel = DeviceUtils.UNKNOWN;
            DeviceUtils.lastTemp = DeviceUtils.UNKNOWN;
            DeviceUtils.endTemp = DeviceUtils.UNKNOWN;
            DeviceUtils.batteryHealth = DeviceUtils.UNKNOWN;
        } // End of if
    }
    
    /**
     * Lists only tests that have a note. Without any note the summary view is hidden. Errors while
     * touching views are ignored.
     */
    public void showSummary() {
        if( individualRun ) {            
            try {
                String text = "";
                
                if( ScrollingActivityStart.testNotes[12].length() > 0 ) {
                    text += ScrollingActivityStart.testNames[12] + ": " + ScrollingActivityStart.testNotes[12] + "\n";
                } // End of if
                if( ScrollingActivityStart.testNotes[13].length() > 0 ) {
                    text += ScrollingActivityStart.testNames[13] + ": " + ScrollingActivityStart.testNotes[13] + "\n";
                } // End of if                
                if( ScrollingActivityStart.testNotes[14].length() > 0 ) {
                    text += ScrollingActivityStart.testNames[14] + ": " + ScrollingActivityStart.testNotes[14] + "\n";
                } // End of if                
                if( ScrollingActivityStart.testNotes[15].length() > 0 ) {
                    text += ScrollingActivityStart.testNames[15] + ": " + ScrollingActivityStart.testNotes[15] + "\n";
                } // End of if                
                if( ScrollingActivityStart.testNotes[16].length() > 0 ) {
                    text += ScrollingActivityStart.testNames[16] + ": " + ScrollingActivityStart.testNotes[16] + "\n";
                } // End of if  
                
                if( text.length() > 0 ) {
                    summaryView.setText( text );
                } else {
                    summaryView.setVisibility( View.GONE );
                } // End of if-else
                headingView.setVisibility( View.GONE );
                iconView.setVisibility( View.GONE );
                progressBar.setVisibility( View.GONE );
                resultsView.setText( "" );
            } catch( OutOfMemoryError | Exception exc ) {
            } // End of try-catch
        } // End of if
    } // End of showSummary         
    
    /**
     * copyStats must run before the set*Result calls because reportNoOperations reads the counts
     * it writes.
     */
    public void completeRun() {
        running = false;
         
        // Clean up test files.
        if( ! noFilesCreated ) {
            startFileCleanup( 8000 );
        } // End of if

        copyStats();
        setCpuResult();
        setFloatResult();
        setMemoryResult();
        setStorageResult();
        // setBatteryResult reads results 12 to 15, so it must come after the other four.
        setBatteryResult();    
        
        if( individualRun ) {
            showSummary();
        } else {
            Intent intent = new Intent( this,ScrollingActivityResults.class );
            startActivity( intent );
        } // End of if-else
    } // End of completeRun  
    
    /**
     * Called instead of completeRun when the timer saw an error in the final stage. It performs
     * the same steps.
     */
    public void completeRunAlt() {
        running = false;
                
        // Clean up test files.
        if( ! noFilesCreated ) {
            startFileCleanup( 8000 );
        } // End of if

        copyStats();
        setCpuResult();
        setFloatResult();
        setMemoryResult();
        setStorageResult();
        setBatteryResult();    
        
        if( individualRun ) {
            showSummary();
        } else {
            Intent intent = new Intent( this,ScrollingActivityResults.class );
            startActivity( intent );
        } // End of if-else
    }     
    
    /**
     * When the user hits the back button,
     * stop the tests, clean up, and return to the previous screen.
     */
    @Override
    public void onBackPressed() {
        // The 100 ms sleep gives workers a chance to see running as false before cleanup and exit.
        running = false;
        
        SystemClock.sleep( 100 );

        // Cleans up unconditionally, unlike onPause. If a cleaner is already running this one
        // returns without deleting.
        startFileCleanup( 8000 ); 
        
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_auto_tests );
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);
     
        // When individualRun is set, the skip button becomes a back button and completion
        // finishes the activity.
        individualRun = IndividualTests.isIndividualRun( this );
        ScrollingActivityStart.testState.setupActionBar( this,R.string.title_auto_tests,! individualRun );
        
        iconView = (ImageView) findViewById( R.id.imageCPU );
        // On a small screen, the CPU icon is given a smaller size.
        try {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize( size );           
            // LayoutParams sizes are in pixels, so the icon size does not scale with screen
            // density.
            if( size.x < 400 ) {
                smallScreen = true;
                iconView.setLayoutParams( new LinearLayout.LayoutParams( 24, 24 ) );
            } else if( size.x < 750 ) {
                iconView.setLayoutParams( new LinearLayout.LayoutParams( 48, 48 ) );                
            } // End of if-else            
            // smallScreen shortens the storage text by dropping the pattern line and blank line.
            if( size.y <= 800 ) {
                smallScreen = true;
            } // End of if                  
        } catch( Exception exc) {
            
        } // End of try-catch
        
        appContext = getApplicationContext();        
        activity = this;

        Button button;
        // Skip test button.
        button = (Button) findViewById( R.id.skipautotests );
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                try {
                    // When individualRun is set, a skip finishes the activity. Otherwise the
                    // results screen opens with the stages not reached marked 3.
                    finishTests( individualRun );
                } catch( Exception exc ) {        
                } // End of try-catch
            } // End of onClick
        });         
        
        summaryView = (TextView) findViewById( R.id.test_results_summary );
        headingView = (TextView) findViewById( R.id.test_heading );
        resultsView = (TextView) findViewById( R.id.test_results );
        
        summaryView.setTextColor( Color.WHITE );
        headingView.setTextColor( Color.WHITE );
        resultsView.setTextColor( Color.WHITE );
    
        if( DeviceUtils.isLargeText( activity ) ) {
            headingView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
            summaryView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13 );
            resultsView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13 );
        } // End of if
        
        progressBar = (ProgressBar) findViewById( R.id.progressBar1 );
        progressBar.setMax( 100 );
        progressBar.setProgress( 0 );
        progressBar.getProgressDrawable().setColorFilter( Color.RED, PorterDuff.Mode.MULTIPLY );
        progressBar.setVisibility( View.VISIBLE );
        
        // Keep the screen on while the tests run.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // The keyguard flag lets the run be seen without unlocking.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
        
        if( individualRun ) {
            button.setText( R.string.back );
            button.setCompoundDrawablesWithIntrinsicBounds( 0,0,R.drawable.ic_button_back_arrow,0 );
        } // End of if
    } // End of onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // Stopping here means returning to the activity starts a fresh run from onResume, not a
        // continuation. The pending timer tick is dropped so it cannot run on into that new run.
        running = false;
        handler.removeCallbacksAndMessages( null );

        SystemClock.sleep( 100 );
        
        if( ! noFilesCreated ) {
            startFileCleanup( 8000 );
        } // End of if
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Everything should be reset in case of return to activity.
        resetState();
        
        // Stage rows stay hidden until updateStageView shows them with a tick or cross.
        hideStageView( R.id.auto_cpu_integer );
        hideStageView( R.id.auto_cpu_floating_point );
        hideStageView( R.id.auto_memory );
        hideStageView( R.id.auto_storage );
        
        if( individualRun ) {
            summaryView.setVisibility( View.VISIBLE );
            headingView.setVisibility( View.VISIBLE );
            iconView.setVisibility( View.VISIBLE );
            progressBar.setVisibility( View.VISIBLE );
        } // End of if
        
        // One worker is started per CPU. The per-CPU arrays have 32 slots, so cpuCount must stay
        // at 32 or below.
        cpuCount = DeviceUtils.getCpuCount();
                
        updateStorageSource( appContext );
        double storage[] = getStorageStats ( appContext );
          
        // Stage length and storage threshold by test level.
        if( ScrollingActivityStart.testLevel == 0 ) { // Quick
            testDuration = 20;
            // The threshold is the free space to keep, in the units of storageStats (shown as GB).
            // Example: level 0 with 10 GB free keeps 8 GB, so about 2 GB, or around 128 files of
            // 16 MiB, can be written before storageLow stops the stage.
            storageThreshold = (float)( 0.80f * storage[ 1 ] );
        } else if( ScrollingActivityStart.testLevel == 2 ) { // Stress test, 40 minutes
            testDuration = 180;
            storageThreshold = (float)( 0.10f * storage[ 1 ] );
        } else if( ScrollingActivityStart.testLevel == 20 ) {
            testDuration = 20;
            storageThreshold = (float)( 0.97f * storage[ 1 ] );
        } else { 
            testDuration = 60;
            storageThreshold = (float)( 0.10f * storage[ 1 ] );
            if( ! ScrollingActivityStart.removeAdsPurchased ) {                
                storageThreshold = (float)( 0.20f * storage[ 1 ] );
            } // End of if
        } // End of if-else

        // Minimum storage claim, by total storage size.
        if( ! ScrollingActivityStart.removeAdsPurchased ) {
            // Floors on the reserve depend on total storage: above 4 GB at least 0.6 (0.5 with
            // removeAdsPurchased), otherwise at least 0.3 (0.2).
            if( storage[ 0 ] > 4.0 && storageThreshold < 0.6f ) {
                storageThreshold = 0.6f;
            } else if( storage[ 0 ] <= 4.0 && storageThreshold < 0.3f ) {
                storageThreshold = 0.3f;
            } // End of if-else          
        } else {                    
            if( storage[ 0 ] > 4.0 && storageThreshold < 0.5f ) {
                storageThreshold = 0.5f;
            } else if( storage[ 0 ] <= 4.0 && storageThreshold < 0.2f ) {
                storageThreshold = 0.2f;
            } // End of if-else   
        } // End of if-else
            
        // When free space is already under the reserve, the storage stage fails at once. Only the
        // first 10 leftover test files are removed.
        if( storage[ 1 ] < storageThreshold ) {
            lowStorageAtStart = true;
            startFileCleanup( 10 );
        } else {
            lowStorageAtStart = false;
        } // End of if-else

        // Calculate best guess for how much space we'll need.
        storageStartFree = (float) storage[ 1 ] - storageThreshold;

        // running must be set before the timer and threads start, since each of their loops exits
        // as soon as it reads false.
        running = true;
        startTime = System.currentTimeMillis();
        elapsedMillis = 0;
        // -99999 sentinels make the first timer pass treat the stage and progress as changed and
        // redraw them.
        shownStage = -99999;
        currentStage = -1;
        lastStage = -99999;
        progressPercent = 0;
        lastProgress = -99999;

        summaryView.setText( R.string.auto_tests_running_dot_dot_dot );
        headingView.setText( R.string.auto_cpu_integer_tests_running );
        resultsView.setText( "" );
        
        handler = new Handler();
        
        // Timer.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                boolean errorFound = false;
                      
                try {
                    if( ! running ) {
                        return;
                    } // End of if  
    
                    // Elapsed time comes from the wall clock, so every stage limit in the workers
                    // follows this value, not their own start times.
                    elapsedMillis = System.currentTimeMillis() - startTime;
                    elapsedSeconds = (int)( (float)( elapsedMillis ) / 1000.0f );
    
                    // Check for stages being completed earlier.
                    if( isStageDone( 0 ) ) {
                        // currentStage advances only after the integer stage is done. The highest
                        // finished stage among 1 to 3 wins.
                        currentStage = 0;
                        if( isStageDone( 1 ) ) {
                            currentStage = 1;
                        } // End of if
                        if( isStageDone( 2 ) ) {
                            currentStage = 2;
                        } // End of if
                        if( isStageDone( 3 ) ) {
                            currentStage = 3;
                        } // End of if
                    } // End of if

                    // messageRefreshRequested forces the start message to be rebuilt after the
                    // power source changes.
                    if( currentStage != lastStage || messageRefreshRequested ) {
                        messageRefreshRequested = false;
                        String message = "";

                        if( isStageDone( 0 ) ) {
                            updateStageView( 0 );
                            if( isStageDone( 1 ) ) {
                                updateStageView( 1 );
                            } // End of if
                            if( isStageDone( 2 ) ) {
                                updateStageView( 2 );
                            } // End of if
                            if( isStageDone( 3 ) ) {
                                updateStageView( 3 );
                            } // End of if                        
                        } else {
                            if( ScrollingActivityStart.isStressBuild() ) {
                                if( ScrollingActivityStart.testLevel == 2 ) {
                                    message += String.format( getString( R.string.auto_automated_testing_start_message_stresstest ),40 ) + " " + getString( R.string.auto_battery_levels_will_be_checked );
                                } else {
                                    message += String.format( getString( R.string.auto_automated_testing_start_message_stresstest ),5 ) + " " + getString( R.string.auto_battery_levels_will_be_checked );
                                } // End of if-else                        
                            } else {          
                                // Battery status is read once per run, and the result chooses the
                                // start message.
                                if( firstBattery ) {
                                    firstBattery = false;
                                    startedOnBattery = DeviceUtils.isOnBattery( activity );
                                } // End of if 
                                message += buildStatusMessage( ScrollingActivityStart.testLevel, startedOnBattery, DeviceUtils.batteryPowered );
                            } // End of if-else
                        } // End of if-else
                            
                        summaryView.setText( message );
                        lastStage = currentStage;
                    } // End of if                                
                    
                    // Show a little progress once the first stage has started.
                    if( testStates[0] == 0 && progressPercent < 2 &&
                        elapsedMillis > 0 ) {
                        // Shows a small bar during the integer stage so the run does not look
                        // stalled at zero.
                        progressPercent = 2;
                    } // End of if
                            
                    // Show percentage complete.
                    if( lastProgress != progressPercent || currentStage != lastStage ) {
                        // The bar is only updated on change. The storage stage sets it directly as
                        // well.
                        progressBar.setProgress( progressPercent );
                        lastProgress = progressPercent;
                    } // End of if                    
                                      
                    // Show the state of the first worker thread.
                    if( testStates[0] == 0 ) {
                        // Heading and icon are reset only on a stage change, while the operation
                        // counts are redrawn every tick.
                        if( testStates[0] != shownStage || currentStage != lastStage ) {
                            try {
                                iconView.setImageResource( R.drawable.ic_cpu );
                            } catch( OutOfMemoryError | Exception exc ) {              
                            } // End of try-catch
                            headingView.setText( R.string.auto_cpu_integer_tests_running );
                        } // End of if
                        if( ScrollingActivityStart.showTestDetails ) {
                            resultsView.setText( getString( R.string.auto_integer_test_operations ) + ":\n" );
                            errorFound = false;
                            for( int i=0; i < cpuCount; i++ ) {
                                resultsView.append( String.format( "  %s %d: %s\n",getString( R.string.hardware_cpu ),i,formatCount( integerOps[ i ] ) ) );
                                if( integerErrors[ i ] ) {
                                    errorFound = true;
                                } // End of if
                            } // End of for
                        } else {
                            resultsView.setText( "" );
                            errorFound = false;
                            for( int i=0; i < cpuCount; i++ ) {
                                if( integerErrors[ i ] ) {
                                    errorFound = true;
                                } // End of if
                            } // End of for
                        } // End of if-else
                    } else if( testStates[0] == 1 ) {
                        try {
                            iconView.setImageResource( R.drawable.ic_cpu );
                        } catch( OutOfMemoryError | Exception exc ) {              
                        } // End of try-catch                        
                        headingView.setText( R.string.auto_cpu_floating_point_tests_running );
                        if( ScrollingActivityStart.showTestDetails ) {
                            resultsView.setText( getString( R.string.auto_floating_point_operations ) + ":\n" );
                            errorFound = false;
                            for( int i=0; i < cpuCount; i++ ) {
                                resultsView.append( String.format( "  %s %d: %s\n",getString( R.string.hardware_cpu ),i,formatCount( floatOps[ i ] ) ) );
                                if( floatErrors[ i ] ) {
                                    errorFound = true;
                                } // End of if
                            } // End of for
                        } else {
                            resultsView.setText( "" );
                            errorFound = false;
                            for( int i=0; i < cpuCount; i++ ) {
                                if( floatErrors[ i ] ) {
                                    errorFound = true;
                                } // End of if
                            } // End of for
                        } // End of if-else
                    } else if( testStates[0] == 2 ) {
                        try {
                            iconView.setImageResource( R.drawable.ic_memory );
                        } catch( OutOfMemoryError | Exception exc ) {              
                        } // End of try-catch                        
                        headingView.setText( R.string.auto_memory_tests_running );
                        if( ScrollingActivityStart.showTestDetails ) {
                            resultsView.setText( String.format( "%s: %.1f %s\n%s: %s\n\n%s: %.1f %s\n%s: %.1f %s\n",
                                    getString( R.string.auto_test_memory_size ),
                                    (double) memorySize / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes ),
                                    getString( R.string.auto_test_pattern ),
                                    patternName( pattern ),
                                    getString( R.string.auto_written ),
                                    (double) memoryWritten / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes ),
                                    getString( R.string.auto_read_and_verified ),
                                    (double) memoryRead / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes ) ) );
                        } else {
                            resultsView.setText( "" );
                        } // End of if-else    
                        errorFound = memoryError;
                    } else if( testStates[0] == 3 ) {
                        try {
                            iconView.setImageResource( R.drawable.ic_storage );
                        } catch( OutOfMemoryError | Exception exc ) {              
                        } // End of try-catch                        
                        headingView.setText( R.string.auto_storage_tests_running );
                        String text;
                        
                        // Flag low storage, otherwise show the progress from the storage used.
                        double stats[] = getCachedStorageStats( appContext );

                        // Falling below the reserve sets storageLow, which ends the worker's write
                        // loop after the current file.
                        if( stats[ 1 ] < storageThreshold ) {
                            storageLow = true;
                            progressPercent = 100;
                        } else if( ! deletingFiles && storageStartFree != 0.0f ) {
                            // Example: 8 GB could be used at start (storageStartFree) and free
                            // space is now 2 GB above the reserve. remaining is 2, so progress is
                            // 100 - 25 = 75, clamped to 0..100.
                            float remaining = (float)( stats[ 1 ] - storageThreshold );
                            progressPercent = 100 - (int)( remaining / storageStartFree * 100.0f );

                            if( progressPercent < 0 ) {
                                progressPercent = 0;
                            } else if( progressPercent > 100 ) {
                                progressPercent = 100;
                            } // End of if-else
                        } // End of if-else

                        progressBar.setProgress( progressPercent );

                        if( ! ScrollingActivityStart.showTestDetails ) {
                            text = "";
                        } else {
                            if( useInternalStorage ) {                      
                                text = getString( R.string.auto_total_internal_storage )
                                    + String.format( ": %.1f %s\n",
                                    stats[ 0 ],
                                    getString( R.string.unit_gigabytes )
                                    );
                            } else {
                                text = getString( R.string.auto_total_primary_shared_storage )
                                    + String.format( ": %.1f %s\n",
                                    stats[ 0 ],
                                    getString( R.string.unit_gigabytes )
                                    );
                            } // End of if

                            if( deletingFiles ) {
                                text += getString( R.string.auto_deleting_test_files ) + "\n";
                            } else {
                                if( smallScreen ) {
                                    text += String.format( "%s: %.1f %s\n",
                                            getString( R.string.auto_available ),
                                            stats[ 1 ],
                                            getString( R.string.unit_gigabytes )
                                            );
                                } else {
                                    text += String.format( "%s: %.1f %s\n%s: %s\n",
                                            getString( R.string.auto_available ),
                                            stats[ 1 ],
                                            getString( R.string.unit_gigabytes ),
                                            getString( R.string.auto_test_pattern ),
                                            getString( R.string.auto_test_pattern_incrementing )
                                            );
                                } // End of if-else
                            } // End of if-else
                            if( smallScreen ) {
                                text += String.format( "%s: %.1f %s\n%s: %.1f %s\n",
                                    getString( R.string.auto_written ),
                                    (double) storageWritten / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes ),
                                    getString( R.string.auto_read_and_verified ),
                                    (double) storageRead / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes )
                                    );
                            } else {
                                text += String.format( "\n%s: %.1f %s\n%s: %.1f %s\n",
                                    getString( R.string.auto_written ),
                                    (double) storageWritten / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes ),
                                    getString( R.string.auto_read_and_verified ),
                                    (double) storageRead / DeviceUtils.MB,
                                    getString( R.string.unit_megabytes )
                                    );
                            } // End of if-else
                        } // End of if-else
                        
                        resultsView.setText( text );                             
                        
                        errorFound = storageError;
                    } else if( testStates[0] == 4 || testStates[0] == 6 ) {
                        try {
                            iconView.setImageResource( R.drawable.ic_battery_unknown );
                        } catch( OutOfMemoryError | Exception exc ) {              
                        } // End of try-catch                        
                        headingView.setText( R.string.auto_checking_battery_usage );
                        resultsView.setText( "" );
                        errorFound = false;
                    } else {
                        resultsView.setText( "" );
                        errorFound = false;
                    } // End of if-else
                
                    // Tips and battery checks run only during stages 0 to 3. The battery stage in
                    // the worker does its own checks.
                    if( testStates[0] == 0 || testStates[0] == 1 || testStates[0] == 2 || testStates[0] == 3 ) {
                        // Clearing hasStatusMessage lets StatusTextUpdater fetch the next tip.
                        if( hasStatusMessage ) {
                            resultsView.append( "\n" + statusMessage );
                            hasStatusMessage = false;
                        } else {
                            resultsView.append( "\n" );
                        } // End of if-else      

                        String text = "\n" + DeviceUtils.batteryReport( activity, appContext, false, true );
                        // -99999 means no temperature has been read, so no warning is added.
                        if( DeviceUtils.rawBatteryTemp != DeviceUtils.UNKNOWN && DeviceUtils.rawBatteryTemp >= 39.0f ) {
                            text += " (" + getString( R.string.auto_battery_temperature_high ) + ")";
                        } // End of if
                        resultsView.append( text );
                        ++ sampleCount;  

                        // Request a refresh of the status message.
                        if( ! startedOnBattery && DeviceUtils.batteryPowered ) {
                            // The power source changed to battery after the first check, so the
                            // start message is rebuilt on the next tick.
                            messageRefreshRequested = true;
                        } // End of if
         
                        // Stop the tests when the battery level is low.
                        if( DeviceUtils.batteryLevel >= 0.0f && DeviceUtils.batteryLevel <= 5.0f ) {
                            // A level from 0 to 5 stops the run. A negative level means unknown
                            // and is ignored.
                            ScrollingActivityStart.testResults[ 16 ] = 2;
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.battery_level_low_so_the_tests_are_being_skipped );
                            finishTests( false );
                            return;
                        } // End of if

                        // Stop the tests when the battery temperature is high.
                        if( DeviceUtils.rawBatteryTemp != DeviceUtils.UNKNOWN &&
                            DeviceUtils.rawBatteryTemp >= 39.0f ) {
                            ScrollingActivityStart.testResults[ 16 ] = 2;
                            if( ScrollingActivityStart.isEnglish ) {
                                if( ScrollingActivityStart.useCelsius ) {
                                    ScrollingActivityStart.testNotes[ 16 ] = "Battery temperature high (" + DeviceUtils.rawBatteryTemp + getString( R.string.temperature_celsius_suffix ) + "). Tests skipped.";
                                } else {
                                    ScrollingActivityStart.testNotes[ 16 ] = "Battery temperature high (" + DeviceUtils.toFahrenheit( DeviceUtils.rawBatteryTemp ) + getString( R.string.temperature_fahrenheit_suffix ) + "). Tests skipped.";                                                                                                                                                                             
                                } // End of if-else
                            } else {
                                ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.battery_temperature_is_high_so_skipping_the_tests );
                            } // End of if-else
                            finishTests( false );
                            return;                                
                        } else if( DeviceUtils.rawBatteryTemp != DeviceUtils.UNKNOWN &&
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && DeviceUtils.rawBatteryTemp >= 38.0f ) {
                            // On SDK 27 and below the temperature limit is 38 degrees, one degree
                            // lower.
                            ScrollingActivityStart.testResults[ 16 ] = 2;
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.battery_temperature_is_high_so_skipping_the_tests );
                            finishTests( false );
                            return;                                
                        } else if( DeviceUtils.batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT ) {
                            // Health value 3 stops the run immediately.
                            ScrollingActivityStart.testResults[ 16 ] = 2;
                            ScrollingActivityStart.testNotes[ 16 ] = getString( R.string.battery_health ) + ": " + DeviceUtils.getBatteryHealthText( appContext,DeviceUtils.batteryHealth );
                            finishTests( false );
                            return;                                
                        } // End of if-else            
                    } // End of if-else
            
                    // Remembers the state drawn this tick so the next tick can skip redrawing the
                    // heading.
                    shownStage = testStates[0];
                    
                    // The timer stops rescheduling itself once worker 0 reaches state 6 or running
                    // is cleared. Completion is reported only from here.
                    if( testStates[0] == 6 && running ) {
                        if( errorFound ) {
                            completeRunAlt();
                        } else {
                            completeRun();
                        } // End of if-else
                    } else if( running ) {
                        // The tick is 1 s, or 2 s before KitKat.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                            handler.postDelayed( this,1000 );
                        } else {
                            handler.postDelayed( this,2000 );
                        } // End of if-else                    
                    } // End of if-else
                } catch( OutOfMemoryError exc ) {
                } catch( Exception exception ) {
                } // End of try-catch       
            } // End of run
        }, 0 );
        
        // Initialize battery status.
        ScrollingActivityStart.batteryStartLevel = DeviceUtils.initBatteryStatus( this,appContext,true );
        
        // statusContext must be set before StatusTextUpdater starts, because its first fetch uses
        // it.
        statusContext = appContext;        
        new Thread( new StatusTextUpdater() ).start();
        new Thread( new StorageSampler() ).start();        
        
        // Workers start after running is set and the timer is posted. The timer's first run
        // happens on the main thread after onResume returns.
        for( int i=0; i < cpuCount; i++ ) {
            new Thread( new CpuTestWorker( i ) ).start();
        } // End of for  
    } // End of onResume
 
}
