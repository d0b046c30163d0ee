/*
 * Drives the app from tests under Robolectric: main runs MainActivity through create, start and
 * resume; pick clicks a drawer row; open replays the intent that click started to build the target
 * screen. Clicks, dialog presses and waits each drain the main looper so posted work finishes
 * before the test checks.
 */
package com.norsano.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as its launcher does and reaches the other screens through the
 * navigation drawer.
 */
class Start {

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a drawer section and returns the intent of the activity that it started, if any. */
    static Intent pick(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // The position doubles as the row id.
        drawer.performItemClick(null, position, position);
        idle();
        // Null when the click started no activity; each call consumes one recorded intent.
        return shadowOf(main).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen and lets its handler run. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Starts the app and opens Recordings (1) or Settings (2) from its drawer. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, int position) {
        Intent intent = pick(main(), position);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Lets background threads post to the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 250 times with 20 ms sleeps, about five seconds, idling so posted results
        // run; the assert then fails on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
