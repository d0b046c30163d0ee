/*
 * Checks the main recorder screen under Robolectric: its state at start-up, one full record cycle
 * with a faked microphone, failing recorders, the time format, the drawer sections and the exit
 * flow. The nested shadow classes replace single MediaRecorder methods in the tests that name them
 * in @Config. lit measures the meters by rendering a view to a bitmap and counting lit columns.
 */
package com.norsano.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The microphone: each poll gives the chosen amplitude and writes 1 KB to the output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() throws Exception {
            // Appending to the recorder's output path grows the file by 1024 bytes on each poll,
            // which is what lets the size label reach KB.
            try (FileOutputStream out = new FileOutputStream(getOutputPath(), true)) {
                out.write(new byte[1024]);
            }
            // 16000 is roughly half of 32767, the top value the meter test uses, so only part of
            // the meter lights.
            return 16000;
        }
    }

    /** A microphone that cannot be opened: prepare fails. */
    @Implements(MediaRecorder.class)
    public static class Unavailable extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // A failing prepare lets the test check that a failed start leaves no recorder and
            // keeps the button at REC.
            throw new IllegalStateException("no microphone");
        }
    }

    /** Stopped before any audio came, stop fails as it does on a device. */
    @Implements(MediaRecorder.class)
    public static class NoAudio extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    static List<Intent> shortcutBroadcasts() {
        // Returns every broadcast the application has sent so far in this test, whatever its
        // action.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void startShowsTheRecorderAndSendsTheShortcutOnce() {
        MainActivity main = Start.main();
        assertEquals("REC", main.buttonRecord.getText().toString());
        assertTrue(main.amplitudeView.isShown());
        assertTrue(main.waveView.getHeight() > 10);
        assertEquals("0 MB", main.sizeTextView.getText().toString());
        assertNotNull(main.findViewById(R.id.adView));
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.navigation_drawer));
        // One broadcast after the first launch. The second Start.main must add no other, while the
        // launch count in the RateApp preferences reaches 2.
        assertEquals(1, shortcutBroadcasts().size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcutBroadcasts().get(0).getAction());

        Start.main();
        assertEquals(1, shortcutBroadcasts().size());
        assertEquals(2, main.getSharedPreferences("RateApp", 0).getLong("Launches", 0));
    }

    /** How many columns the view draws bright green or yellow on the row a little above its middle. */
    static int lit(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int columns = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // The row sampled is 5 pixels above the middle, and a column counts when its green
            // channel is above 0x80, 128 of 255, whatever its red and blue.
            if (Color.green(bitmap.getPixel(x, view.getHeight() / 2 - 5)) > 0x80) {
                columns++;
            }
        }
        return columns;
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordStartsFollowsAndStops() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = app.get();
        main.buttonRecord.performClick();
        // The name must be 14 digits plus .mp4, inside the app folder on external storage.
        assertTrue(main.file, main.file.matches(System.getenv("EXTERNAL_STORAGE") + "/com.norsano.recorder/\\d{14}\\.mp4"));
        assertEquals("00:00", main.buttonRecord.getText().toString());

        // Polls until at least 1 KB has been written and both meters show light; each Microphone
        // poll adds 1 KB.
        Start.waitFor(() -> main.sizeTextView.getText().toString().endsWith("KB") && lit(main.amplitudeView) > 0 && lit(main.waveView) > 0);
        // While recording, the button is a clock, so reaching 00:01 shows the timer advanced.
        Start.waitFor(() -> main.buttonRecord.getText().toString().equals("00:01"));

        main.buttonRecord.performClick();
        // Stopping must release the recorder at once, before the button is back at REC.
        assertNull(main.mediaRecorder);
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        Start.waitFor(() -> main.buttonRecord.getText().toString().equals("REC"));
        assertEquals("0 MB", main.sizeTextView.getText().toString());
        assertEquals(0, lit(main.amplitudeView));
        assertEquals(0, lit(main.waveView));

        // Starts a second recording and tears the activity down mid-recording; that alone must
        // release the recorder and clear isRecording.
        main.buttonRecord.performClick();
        app.pause().stop().destroy();
        assertNull(main.mediaRecorder);
        assertFalse(main.isRecording);
    }

    @Test
    public void meterFollowsASampleThatReturnsToTheOneBefore() {
        AmplitudeView meter = Start.main().amplitudeView;
        // The meter is compared with itself: 32767 lights more columns than 16000, and going back
        // to 16000 must give exactly the earlier count, so the higher reading is not kept.
        meter.setAmplitude(16000);
        int half = lit(meter);
        meter.setAmplitude(32767);
        assertTrue(lit(meter) > half);
        meter.setAmplitude(16000);
        assertEquals(half, lit(meter));
    }

    @Test
    @Config(shadows = Unavailable.class)
    public void recordWithoutAMicrophoneStaysAtRec() {
        MainActivity main = Start.main();
        main.buttonRecord.performClick();
        assertFalse(main.isRecording);
        assertNull(main.mediaRecorder);
        assertEquals("REC", main.buttonRecord.getText().toString());
    }

    @Test
    @Config(shadows = NoAudio.class)
    public void stopBeforeAnyAudioReleasesTheRecorderAndSaysNothingSaved() throws Exception {
        final MainActivity main = Start.main();
        main.buttonRecord.performClick();
        // The second click stops at once. NoAudio makes stop throw, yet the recorder must be
        // dropped and no "saved" toast shown.
        main.buttonRecord.performClick();
        assertNull(main.mediaRecorder);
        assertNull(ShadowToast.getLatestToast());
        Start.waitFor(() -> main.buttonRecord.getText().toString().equals("REC"));
    }

    @Test
    public void secondsToHHMMSSShowsHoursOnlyWhenThereAreAny() {
        MainActivity main = Start.main();
        assertEquals("00:00", main.secondsToHHMMSS(0));
        // 125 s is 2 min 5 s, shown as 02:05; 3725 s is 1 h 2 min 5 s, which adds the hours field.
        assertEquals("02:05", main.secondsToHHMMSS(125));
        assertEquals("01:02:05", main.secondsToHHMMSS(3725));
    }

    @Test
    public void drawerOpensEachSection() {
        MainActivity main = Start.main();
        // Start.pick gives null for sections 0 and 3 and an intent for the activity of sections 1
        // and 2; only section 3 shows a dialog.
        assertNull(Start.pick(main, 0));
        assertEquals(RecordingsActivity.class.getName(), Start.pick(main, 1).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), Start.pick(main, 2).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Start.pick(main, 3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitAsksAndClosesAfterMoreApps() {
        MainActivity main = Start.main();
        main.onBackPressed();
        // Declining the exit question keeps the activity open. Confirming opens the more apps
        // dialog, and the activity finishes only once that dialog is cancelled.
        Start.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Start.press(DialogInterface.BUTTON_POSITIVE);
        Dialog moreApps = ShadowDialog.getLatestDialog();
        assertEquals("More apps", shadowOf(moreApps).getTitle().toString());
        assertFalse(main.isFinishing());
        moreApps.cancel();
        // Runs the queued dismiss callback; until it runs, isFinishing is still false.
        Start.idle();
        assertTrue(main.isFinishing());
    }
}
