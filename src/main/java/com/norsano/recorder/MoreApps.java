/*
 * Reads a JSON array of app entries from a raw resource, keeps only those whose "os" is "android",
 * and fills MoreApp objects by reflection from keys named like their public String fields.
 * showDialog lists the entries' names and opens an entry's install_google_play link with
 * ACTION_VIEW when tapped. appExit is the variant whose dismissal also finishes the activity.
 */
package com.norsano.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The maker's other apps, read from res/raw/more_apps.json, whose keys are MoreApp's field names.
 */
public class MoreApps {

    /**
     * Shows the more apps dialog; closing it closes the activity.
     */
    public static void appExit(Activity activity) {
        showDialog(activity, true);
    }

    /**
     * Lists the android apps by name; tapping one opens its Google Play link. When exit is true,
     * closing the dialog finishes the activity.
     */
    public static void showDialog(final Activity activity, boolean exit) {
        // apps is final because the item listener reads it later; names[i] and apps.get(i) stay
        // aligned, so the tapped position picks the matching entry.
        final List<MoreApp> apps = loadApps(activity);
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.more_apps_title);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(which).install_google_play)));
            }
        });
        // A null listener means the button only dismisses; with exit true, the dismiss listener
        // still finishes the activity, because it reacts to any dismissal, including a cancel.
        builder.setPositiveButton(R.string.more_apps_close, null);
        AlertDialog dialog = builder.create();
        if (exit) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        dialog.show();
    }

    static List<MoreApp> loadApps(Activity activity) {
        List<MoreApp> apps = new ArrayList<MoreApp>();
        try {
            InputStream in = activity.getResources().openRawResource(R.raw.more_apps);
            // The \A delimiter makes Scanner return the whole stream as one token, so the file is
            // parsed in one go. An empty file makes next() throw, which lands in the catch and
            // yields an empty list.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (!"android".equals(json.optString("os"))) {
                    continue;
                }
                MoreApp app = new MoreApp();
                // id is the index in the whole array, so skipped entries leave gaps: android
                // entries at 0 and 2 get ids 0 and 2.
                app.id = i;
                for (Field field : MoreApp.class.getFields()) {
                    // Only String fields whose name appears as a key are set; every other field
                    // keeps its default.
                    if (field.getType() == String.class && json.has(field.getName())) {
                        field.set(app, json.getString(field.getName()));
                    }
                }
                apps.add(app);
            }
        } catch (Exception e) {
            // Any failure stops reading, but the entries already added are still returned.
            Log.e(MoreApps.class.getName(), "more apps", e);
        }
        return apps;
    }
}
