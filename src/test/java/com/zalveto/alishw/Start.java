/*
 * Launches Audio465193 through Host with AudioCacheService bindable, then prints the window title
 * and walks the decor view tree depth-first, printing the text of each shown TextView indented two
 * spaces per nesting level.
 */
package com.zalveto.alishw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): launches the app in its host and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void screen() {
        Activity activity = Host.launch(Audio465193.class, AudioCacheService.class).get();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Every child is visited, even when its parent is hidden; such children print nothing because
     * isShown is false for them as well.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
