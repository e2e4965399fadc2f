/*
 * Base class for simple series steps. A subclass passes its slot, the slot after it and two string
 * resources, and may override details to add text. onCreate decides once whether this is an
 * individual run. The OK, NOK and Skip handlers all go through endStep, which stores 1, 2 or 3 and
 * then either finishes or opens the next test.
 */
package com.velrilia.andTest;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One step of the test series in its plainest form: what to check, then OK / NOK / Skip.
 * The result goes in testResults[slot]; the series goes on with the test after it, while an
 * individual run just closes.
 */
public abstract class SeriesStepActivity extends AppCompatActivity {
    final int slot, next, titleRes, textRes;
    boolean individualRun;

    SeriesStepActivity(int slot, int next, int titleRes, int textRes) {
        this.slot = slot;
        this.next = next;
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    // Device data shown under the instruction, "" for none.
    String details() {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_step);
        individualRun = IndividualTests.isIndividualRun(this);
        // Only a series run shows the progress counter in the title.
        ScrollingActivityStart.testState.setupActionBar(this, titleRes, !individualRun);
        String text = getString(textRes);
        try {
            // An exception from details is swallowed so the instruction still shows on its own.
            String more = details();
            if (StringUtils.hasText(more))
                text += "\n\n" + more;
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.step_text)).setText(text);
    }

    void endStep(int result) {
        ScrollingActivityStart.testResults[slot] = result;
        if (individualRun)
            finish();
        else
            startActivity(ScrollingActivityStart.createTestIntent(this, next));
    }

    public void onOK(View view) {
        endStep(1);
    }

    public void onNOK(View view) {
        endStep(2);
    }

    public void onSkip(View view) {
        endStep(3);
    }
}
