/*
 * Shows the error layout and, when the intent carries non-empty "parm1" text, adds it to the
 * message.
 */
package com.velrilia.andTest;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Shown when a screen could not be started; String extra "parm1" names it.
public class ErrorStarting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_starting);
        String parm = getIntent().getStringExtra("parm1");
        if (StringUtils.hasText(parm)) {
            TextView tv = findViewById(R.id.error_message);
            // Appends rather than replaces, so the layout's own message stays first and the name
            // follows on a new line.
            tv.setText(tv.getText() + "\n" + parm);
        }
    }
}
