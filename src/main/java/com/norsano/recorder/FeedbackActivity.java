/*
 * Collects a free-text message and hands it to a mail app. onCreate binds the text field and makes
 * the activity the send button's listener; onClick checks the text, builds the subject, starts a
 * mailto intent and closes the screen.
 */
package com.norsano.recorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Contact us: the user's message goes by mail to the maker, with the app's name and version as
 * subject.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

    EditText messageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        messageEditText = (EditText) findViewById(R.id.messageEditText);
        findViewById(R.id.sendButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View src) {
        String message = messageEditText.getText().toString().trim();
        // The check runs after trim, so whitespace-only input counts as empty: it shows a toast
        // and returns without starting anything or finishing.
        if (message.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String subject = getString(R.string.app_name);
        try {
            // If the package lookup fails, the error is only logged and the subject stays the bare
            // app name without a version.
            subject += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getName(), "onClick e " + e);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        // finish runs straight after the mail intent is started, so the screen closes and the
        // typed text is not kept here.
        finish();
    }
}
