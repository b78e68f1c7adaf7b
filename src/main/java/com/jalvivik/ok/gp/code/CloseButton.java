/*
 * A TextView styled as a flat button, dark grey at rest and black while pressed. Its
 * setOnCloseListener turns a tap into ActivityCallback.close.
 */
package com.jalvivik.ok.gp.code;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** A solid button with the word "Close"; a tap closes the screen. */
public class CloseButton extends TextView {
    public CloseButton(Context context) {
        super(context);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so the pressed entry must be added first or it would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLACK));
        background.addState(new int[0], new ColorDrawable(Color.DKGRAY));
        setBackground(background);
        setTextColor(Color.WHITE);
        // Ten scaled pixels, since setTextSize with no unit uses sp.
        setTextSize(10);
        setGravity(Gravity.CENTER);
        setText("Close");
    }

    public void setOnCloseListener(ActivityCallback listener) {
        // The lambda keeps a strong reference to the listener for as long as the button lives;
        // calling this again replaces the earlier click listener.
        setOnClickListener(v -> listener.close());
    }
}
