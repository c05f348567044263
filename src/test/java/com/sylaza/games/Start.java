package com.sylaza.games;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the phone. It opens MainActivity and prints the texts the
 * screen shows, in view-tree order. Run alone by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
