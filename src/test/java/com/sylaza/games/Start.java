package com.sylaza.games;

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
        for (String text : Phone.texts(a.getWindow().getDecorView()))
            if (!text.isEmpty()) System.out.println(text);
    }
}
