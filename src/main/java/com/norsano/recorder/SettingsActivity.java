/*
 * Settings screen whose rows open a rating dialog, a list of other apps, the feedback screen, or
 * add a home-screen shortcut. onCreate makes the activity the click listener of all four rows, and
 * onClick dispatches on the tapped view's id. It also shows the installed version name. Up and
 * Back both leave with the slide-back animation.
 */
package com.norsano.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class SettingsActivity extends Activity implements View.OnClickListener {
    
    TableLayout   tableLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.settings_activity);
    
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        LinearLayout linearLayoutRate = (LinearLayout)findViewById(R.id.linearLayoutRate);
        linearLayoutRate.setOnClickListener(this);
        
        LinearLayout linearLayoutMoreApps = (LinearLayout)findViewById(R.id.linearLayoutMoreApps);
        linearLayoutMoreApps.setOnClickListener(this);
        
        LinearLayout linearLayoutCreateShortcut = (LinearLayout)findViewById(R.id.linearLayoutCreateShortcut);
        linearLayoutCreateShortcut.setOnClickListener(this);
        
        LinearLayout linearLayoutContactUs = (LinearLayout)findViewById(R.id.linearLayoutContactUs);
        linearLayoutContactUs.setOnClickListener(this);
        
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            TextView versionTextView = (TextView)findViewById(R.id.versionTextView);
            // The version comes from the package manager for this package; if the lookup fails the
            // error is only logged and the label keeps its layout text.
            versionTextView.setText(": " + pInfo.versionName);
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getName(), "onCreate e "+e);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
                // Leaves the same way as the Back key, with finish after it.
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onClick(View src) {
        // Each case matches one of the four rows registered in onCreate; other ids are ignored.
        switch (src.getId()) {
            case R.id.linearLayoutRate:
                {
                    AppRate.showRateDialog(this);
                }
                break;
            
            case R.id.linearLayoutMoreApps:
                {
                    MoreApps.showDialog(SettingsActivity.this, false);
                }
                break;
                
            case R.id.linearLayoutCreateShortcut:
                {
                     addShortcut(getApplicationContext());
                }
                break;
                
            case R.id.linearLayoutContactUs:
                {
                    Intent intent = new Intent(this, FeedbackActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
    
    /**
     * Asks the launcher to add a home-screen icon that starts MainActivity. The launch intent is
     * wrapped in an INSTALL_SHORTCUT broadcast together with the app's label and launcher icon,
     * and the "duplicate" extra is set to false. sendBroadcast reports no result back.
     */
    public static void addShortcut(Context context)
    {
        Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
    
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        addIntent.putExtra("duplicate", false);
    
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);
    }
}
