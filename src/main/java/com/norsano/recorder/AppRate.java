/*
 * Decides when to ask the user to rate the app. It keeps a launch counter, a first-launch time and
 * a rated flag in private preferences. appLaunched runs on each start and opens showRateDialog
 * once both thresholds are met. The dialog's buttons either stop prompting for good or reset the
 * counters so the wait starts over.
 */
package com.norsano.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    private static final int DAYS_UNTIL_PROMPT = 5;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final String PREF_KEY = "RateApp";

    private static final String KEY_START_TIMESTAMP = "startTimestamp";
    private static final String KEY_LAUNCHES = "Launches";
    private static final String KEY_IS_RATED = "isRated";

    public static void appLaunched(Context context) {

        // Every method opens the same preference file under PREF_KEY, so the keys are shared with
        // the dialog's button handlers.
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        // Don't show if app is already rated
        if (prefs.getBoolean(KEY_IS_RATED, false)) {
            // A set rated flag stops everything, including the launch count.
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        editor.putLong(KEY_LAUNCHES, launches);

        // Get date of first launch (if there is any)
        long start_timestamp = prefs.getLong(KEY_START_TIMESTAMP, 0);

        // If it's first launch -> save timestamp
        if (start_timestamp == 0) {
            // Zero means no start is stored, so the first counted launch, or the first after a
            // reset, stamps the current time.
            start_timestamp = System.currentTimeMillis();
            editor.putLong(KEY_START_TIMESTAMP, start_timestamp);
        }
            // commit writes synchronously, so the new count is stored before any dialog appears.
            editor.commit();

            // Check if need to show dialog
            if (launches >= LAUNCHES_UNTIL_PROMPT) {
                // The delay is 5 * 86,400,000 = 432,000,000 ms, and both conditions must hold. Ten
                // launches on the first day still wait until five days have passed. Once both are
                // met, the dialog reappears on every later launch until a button changes the
                // stored state.
                if (System.currentTimeMillis() >= start_timestamp + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                    showRateDialog(context);
                }
            }
    }

    public static void showRateDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + context.getPackageName())));

                SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // With the flag set, appLaunched returns early on every later launch.
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });
        builder.setNeutralButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Removing all three keys restarts counting from zero, so prompting resumes only
                // after ten more launches and five more days.
                editor.remove(KEY_IS_RATED);
                editor.remove(KEY_START_TIMESTAMP);
                editor.remove(KEY_LAUNCHES);
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }

        });
        // Dismissing without a button leaves the preferences untouched, so the dialog returns on
        // the next launch.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.create().show();
    }

}
