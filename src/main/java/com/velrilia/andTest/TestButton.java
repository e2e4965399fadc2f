/*
 * Wraps one included start-screen view so its image, texts, click listener and visibility can be
 * set by child id. The view is looked up once in the constructor, so the activity's content must
 * already be set; otherwise every later call fails on a null view.
 */
package com.velrilia.andTest;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One start-screen button: the view included with includeId, holding test_button_image,
 * test_button_text1 and test_button_text2.
 */
public class TestButton {
    private final View view;

    public TestButton(Activity activity, int includeId) {
        view = activity.findViewById(includeId);
    }

    public void setImage(int viewId, int drawable) {
        ((ImageView) view.findViewById(viewId)).setImageResource(drawable);
    }

    public void setText(int viewId, String text) {
        ((TextView) view.findViewById(viewId)).setText(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }
}
