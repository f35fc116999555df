package com.rentalix.yhagency;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the server stand-in on a free port, Api pointed at it, and the launcher
 * activity opened under Robolectric as the device would; prints what the first screen holds.
 * Not one of the tests: Surefire runs it only when named with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppTestBase {

    @Test
    public void start() {
        UserAuthStartActivity start = Robolectric.buildActivity(UserAuthStartActivity.class).setup().get();
        System.out.println("Server stand-in: " + server.url());
        System.out.println("First screen: " + start.getClass().getSimpleName());
        print(start.getWindow().getDecorView());
        System.out.println("Agent ids the stand-in knows: agent01, comm01, staff01");
    }

    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
