/*
 * Runs the physical-condition step of the device test flow. onCreate shrinks an image on narrow
 * displays, sets the five checkboxes from the damage flags in ScrollingActivityStart, and fills
 * the condition spinner, which starts at position 2. Checkbox clicks write back to those shared
 * flags at once. Each of the three result handlers stores the spinner choice, writes a result code
 * to testResults[7] and starts the next test screen.
 */
package com.velrilia.andTest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ScrollingActivityPhysicalCheck extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by saveCondition; if it is still null there, the exception is
     * caught and the default of 2 is stored.
     */
    Spinner conditionSpinner;
    /**
     * Set to true in onCreate when the display is narrower than 400 pixels.
     */
    boolean smallScreen = false;
    private Context appContext;

    /**
     * Copies the selected position into the shared physicalCondition. Any position outside 0 to 4,
     * such as -1 (Spinner.INVALID_POSITION when nothing is selected), falls back to 2. Any
     * exception also falls back to 2.
     */
    public void saveCondition() {
        try {
            ScrollingActivityStart.physicalCondition = conditionSpinner.getSelectedItemPosition();
            if ((ScrollingActivityStart.physicalCondition<0) || (ScrollingActivityStart.physicalCondition>4)) {
                ScrollingActivityStart.physicalCondition = 2;
            }
        } catch (Exception ex) {
            ScrollingActivityStart.physicalCondition = 2;
        }
    }

    public void openNext() {
        // Starts the intent that createTestIntent builds for 8. Results for this screen go to slot
        // 7, and this activity is not finished here.
        startActivity(ScrollingActivityStart.createTestIntent(this, 8));
    }

    /**
     * Each checkbox asks whether a kind of damage is absent, so the stored flag is the inverse:
     * checking "screen not cracked" sets screenCracked to false. Ids not listed in the switch
     * change nothing.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        int id = view.getId();
        switch(id) {
            case R.id.checkbox_screen_not_scratched:
                ScrollingActivityStart.screenScratched = !checked;
                break;
            case R.id.checkbox_screen_not_cracked:
                ScrollingActivityStart.screenCracked = !checked;
                break;
            case R.id.checkbox_body_not_dented:
                ScrollingActivityStart.bodyDented = !checked;
                break;
            case R.id.checkbox_body_not_scratched:
                ScrollingActivityStart.bodyScratched = !checked;
                break;
            case R.id.checkbox_body_not_seperated:
                ScrollingActivityStart.bodySeparated = !checked;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_activity_physical_check);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ScrollingActivityStart.testState.setupActionBar(this, R.string.title_physical, true);
        appContext = getApplicationContext();
        try {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // Display width is in pixels. At 720 or less the image is resized: below 400 it
            // becomes 24x24, and from 400 to 720 (for example 480) it becomes 48x48. Above 720 the
            // layout's own size is kept.
            if (size.x<=720) {
                ImageView im = findViewById(R.id.imageCrackedPhone);
                if (size.x<400) {
                    smallScreen = true;
                    im.setLayoutParams(new LinearLayout.LayoutParams(24,24));
                } else {
                    im.setLayoutParams(new LinearLayout.LayoutParams(48,48));
                }
            }
        } catch (Exception ex) {
            // Ignore
        }

        TextView tv = findViewById(R.id.phys_check);
        tv.setTextColor(Color.WHITE);

		CheckBox checkbox_screen_not_cracked = (CheckBox) findViewById(R.id.checkbox_screen_not_cracked);
        CheckBox checkbox_screen_not_scratched = (CheckBox) findViewById(R.id.checkbox_screen_not_scratched);
        CheckBox checkbox_body_not_dented = (CheckBox) findViewById(R.id.checkbox_body_not_dented);
        CheckBox checkbox_body_not_scratched = (CheckBox) findViewById(R.id.checkbox_body_not_scratched);
        CheckBox checkbox_body_not_seperated = (CheckBox) findViewById(R.id.checkbox_body_not_seperated);
        checkbox_screen_not_cracked.setTextColor(Color.WHITE);
        checkbox_screen_not_scratched.setTextColor(Color.WHITE);
        checkbox_body_not_dented.setTextColor(Color.WHITE);
        checkbox_body_not_scratched.setTextColor(Color.WHITE);
        checkbox_body_not_seperated.setTextColor(Color.WHITE);
        // Uses the same inversion as onCheckboxClicked, so earlier answers show again when the
        // screen is reopened.
        checkbox_screen_not_cracked.setChecked(!ScrollingActivityStart.screenCracked);
		checkbox_screen_not_scratched.setChecked(!ScrollingActivityStart.screenScratched);
		checkbox_body_not_dented.setChecked(!ScrollingActivityStart.bodyDented);
		checkbox_body_not_scratched.setChecked(!ScrollingActivityStart.bodyScratched);
		checkbox_body_not_seperated.setChecked(!ScrollingActivityStart.bodySeparated);

        conditionSpinner = (Spinner) findViewById(R.id.phys_condition_spinner);
        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this,R.array.phys_cond_array,  android.R.layout.simple_spinner_item);
        // API 14 and above use the platform dropdown row; older versions use the app's own row
        // layout.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((ArrayAdapter)adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            ((ArrayAdapter)adapter).setDropDownViewResource(R.layout.dropdown_item_ir);
        }

        conditionSpinner.setAdapter(adapter);
        // Preselects 2, the same value saveCondition uses as its fallback.
        conditionSpinner.setSelection(2);

        new AudioSupportCheck().check(this, appContext);
    }
    /**
     * Condition is saved before each outcome, so the spinner value is kept whether the result is
     * OK (1), not OK (2, in sendMessageNOK) or skipped (3, in sendMessageSkip).
     */
    public void sendMessageOK(View view) {
        saveCondition();
        ScrollingActivityStart.testResults[7] = 1;
        openNext();
    }
    public void sendMessageNOK(View view) {
        saveCondition();
        ScrollingActivityStart.testResults[7] = 2;
        openNext();
    }
    public void sendMessageSkip(View view) {
        saveCondition();
        ScrollingActivityStart.testResults[7] = 3;
        openNext();
    }
}
