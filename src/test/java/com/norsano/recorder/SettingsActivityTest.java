/*
 * Tests the settings rows (version, rating, shortcut, more apps, contact) and the rules for when
 * the rating prompt appears. Screens open through Start.open or Start.main; title and started read
 * the latest dialog and the next started activity. The rating prompt is driven by calling
 * AppRate.appLaunched directly and by moving the stored first-launch time in the RateApp
 * preferences.
 */
package com.norsano.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static String title() {
        return shadowOf(Start.dialog()).getTitle().toString();
    }

    static Intent started() {
        // Reads from the application, so it also sees activities started from dialogs; each call
        // takes one intent off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsShowVersionRateAndShortcut() {
        SettingsActivity settings = Start.open(SettingsActivity.class, 2).get();
        assertEquals(": 1.0", ((TextView) settings.findViewById(R.id.versionTextView)).getText().toString());

        settings.findViewById(R.id.linearLayoutRate).performClick();
        assertEquals("Rate this app", title());

        // Counting broadcasts first lets the check pick the shortcut sent by this click, even if
        // launching already sent one.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        settings.findViewById(R.id.linearLayoutCreateShortcut).performClick();
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(sent);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        // The shortcut must open MainActivity.
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void moreAppsListsTheFileAndOpensTheStoreWithoutExit() {
        SettingsActivity settings = Start.open(SettingsActivity.class, 2).get();
        settings.findViewById(R.id.linearLayoutMoreApps).performClick();
        assertEquals("More apps", title());
        ListView list = Start.dialog().getListView();
        // The bundled more apps file yields one android entry.
        assertEquals(1, list.getCount());
        assertEquals("Voice Recorder", list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        Start.idle();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norsano.recorder", store.getDataString());

        settings.findViewById(R.id.linearLayoutMoreApps).performClick();
        // Closing with the positive button must leave settings open, since this path uses
        // showDialog without exit.
        Start.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void contactUsSendsTheMessageByMail() {
        SettingsActivity settings = Start.open(SettingsActivity.class, 2).get();
        settings.findViewById(R.id.linearLayoutContactUs).performClick();
        Intent contact = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), contact.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, contact).setup().get();
        feedback.findViewById(R.id.sendButton).performClick();
        // An empty send shows a toast, starts nothing and keeps the screen open.
        assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.messageEditText)).setText("It works");
        feedback.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@norsano.com", mail.getDataString());
        // The subject is the app name and versionName joined by one space.
        assertEquals("Voice Recorder 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It works", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    /** Counts n more launches of the started app and tells whether the last one asked for a rating. */
    static boolean launchesAsk(MainActivity main, int n) {
        for (int i = 0; i < n; i++) {
            // Reset before every launch, so only the last launch in the loop decides the result.
            ShadowDialog.reset();
            AppRate.appLaunched(main);
        }
        return ShadowDialog.getLatestDialog() != null;
    }

    static void firstLaunchDaysAgo(MainActivity main, int days) {
        // days * 24 * 3600 is computed in int and only the final * 1000L makes it long; 5 days
        // gives 5 * 86400000 = 432000000 ms.
        main.getSharedPreferences("RateApp", 0).edit()
                .putLong("startTimestamp", System.currentTimeMillis() - days * 24 * 3600 * 1000L).commit();
    }

    @Test
    public void ratePromptWaitsForTenLaunchesAndFiveDays() {
        MainActivity main = Start.main();
        // Start.main counted launch 1, so 7 more make 8. At launch 9 with 6 days it does not ask,
        // nor at launch 10 with only 4 days; launch 11 with 5 days asks.
        assertFalse(launchesAsk(main, 7));
        firstLaunchDaysAgo(main, 6);
        assertFalse(launchesAsk(main, 1));
        firstLaunchDaysAgo(main, 4);
        assertFalse(launchesAsk(main, 1));
        firstLaunchDaysAgo(main, 5);
        assertTrue(launchesAsk(main, 1));
        assertEquals("Rate this app", title());

        // After the neutral button the count starts over: 9 launches do not ask, and the tenth,
        // with 5 days set, does.
        Start.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(launchesAsk(main, 9));
        firstLaunchDaysAgo(main, 5);
        assertTrue(launchesAsk(main, 1));

        Start.press(DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, the next launch does not ask.
        assertFalse(launchesAsk(main, 1));
    }

    @Test
    public void rateOpensTheStoreAndStopsAsking() {
        MainActivity main = Start.main();
        firstLaunchDaysAgo(main, 5);
        // Start.main's launch plus 9 more makes 10 with 5 days, enough to ask.
        assertTrue(launchesAsk(main, 9));
        Start.press(DialogInterface.BUTTON_POSITIVE);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norsano.recorder", store.getDataString());
        // After rating, a further launch does not ask again.
        assertFalse(launchesAsk(main, 1));
    }
}
