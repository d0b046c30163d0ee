/*
 * Tests the recordings list against real files in the app's external storage folder. Each file is
 * registered with the shadow media player and metadata retriever, so durations and playback work.
 * Every test starts from old.mp4 and new.mp4, opens the screen through Start.open, and waits until
 * the table has the expected row count and is enabled. The helpers read row text, tap rows, pick
 * menu items and read menu visibility, so playback, deletion, renaming, closing and size
 * formatting are checked from outside.
 */
package com.norsano.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    /**
     * The same folder MainActivityTest expects recordings in, built from the EXTERNAL_STORAGE
     * variable.
     */
    static final File FOLDER = new File(System.getenv("EXTERNAL_STORAGE"), "com.norsano.recorder");

    ActivityController<RecordingsActivity> controller;
    RecordingsActivity screen;

    /** Two recordings, old.mp4 (2 s, 1500 bytes) and new.mp4 (65 s, 100 bytes), known to the decoder. */
    @Before
    public void openWithTwoRecordings() throws Exception {
        FOLDER.mkdirs();
        // Deletes files left by an earlier test, so each test starts with exactly the two
        // recordings.
        for (File file : FOLDER.listFiles()) {
            file.delete();
        }
        // 1500 bytes shows as 1.5 KB and 2000 ms as 00:02. The later modified time makes new.mp4
        // sort first.
        record("old.mp4", 1500, 2000, 1000000000000L);
        record("new.mp4", 100, 65000, 1100000000000L);
        open(2);
    }

    void open(int rows) throws Exception {
        controller = Start.open(RecordingsActivity.class, 1);
        screen = controller.get();
        // Waits for both the row count and an enabled table, not the row count alone.
        Start.waitFor(() -> screen.tableLayout.getChildCount() == rows && screen.tableLayout.isEnabled());
    }

    static void record(String name, int bytes, int millis, long modified) throws Exception {
        File file = new File(FOLDER, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // Set after writing, because writing resets the modified time to now. The time decides
        // list order and the date column.
        file.setLastModified(modified);
        // The length is registered with both shadows, so playback and the duration column agree. A
        // file never registered, like broken.mp4 later, cannot be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
    }

    String text(int row, int id) {
        return ((TextView) screen.tableLayout.getChildAt(row).findViewById(id)).getText().toString();
    }

    void tap(int row) {
        // A single ACTION_UP at the origin stands in for the tap; Start.idle then runs whatever
        // the tap queued.
        screen.tableLayout.getChildAt(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Start.idle();
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Start.idle();
    }

    boolean shown(int id) {
        // A fresh menu is built on each call, so the visibility read matches the screen's current
        // state as onCreateOptionsMenu sets it.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void listShowsNewestFirstWithDetailsAndDurations() throws Exception {
        assertEquals("new", text(0, R.id.radioName));
        assertEquals("old", text(1, R.id.radioName));
        // 100 bytes stays in bytes, while 1500 bytes becomes 1.5 KB, the same scaling
        // humanReadableByteCount is tested for below.
        assertEquals("100 B", text(0, R.id.radioSize));
        assertEquals("1.5 KB", text(1, R.id.radioSize));
        // The expected date is formatted with the test machine's default locale and time zone, so
        // it follows wherever the test runs.
        assertEquals(new java.text.SimpleDateFormat("HH:mm, dd MMMM yyyy").format(new java.util.Date(1100000000000L)),
                text(0, R.id.radioDatetime));
        // Durations are filled in after the other columns, so they are polled: 65000 ms shows as
        // 01:05.
        Start.waitFor(() -> text(0, R.id.radioDuration).equals("01:05") && text(1, R.id.radioDuration).equals("00:02"));
    }

    @Test
    public void anUnreadableFolderShowsAnEmptyList() throws Exception {
        for (File file : FOLDER.listFiles()) {
            file.delete();
        }
        FOLDER.delete();
        try {
            // A file where the folder should be cannot be listed.
            FOLDER.createNewFile();
            // Expects no rows and an enabled table: a folder that cannot be listed gives an empty
            // list.
            open(0);
        } finally {
            // Removes the plain file again, so later tests can recreate the folder with mkdirs.
            FOLDER.delete();
        }
    }

    @Test
    public void tapPlaysWhileDurationsAreStillBeingRead() throws Exception {
        // Forty one-byte takes, all older than the two seeded files, make 42 rows; take0 is the
        // oldest and lands last, at row 41.
        for (int i = 0; i < 40; i++) {
            record("take" + i + ".mp4", 1, 1000, 900000000000L + i * 1000);
        }
        open(42);
        tap(0);
        assertTrue(screen.mPlayer.isPlaying());
        // Row 41 still shows 00:00 just after playback starts, so the tap was served before
        // durations finished. It later turns to 00:01, from 1000 ms.
        assertEquals("00:00", text(41, R.id.radioDuration));
        Start.waitFor(() -> text(41, R.id.radioDuration).equals("00:01"));
    }

    @Test
    public void tapOnARecordingThatCannotBePlayedLeavesNoPlayer() throws Exception {
        File broken = new File(FOLDER, "broken.mp4");
        // An empty file with no registered media info sorts first by its later date and cannot be
        // played.
        broken.createNewFile();
        broken.setLastModified(1200000000000L);
        open(3);
        tap(0);
        // A failed play leaves no player and shows the play item again.
        assertNull(screen.mPlayer);
        assertTrue(shown(R.id.action_play));
    }

    @Test
    public void tapPlaysPausesResumesSeeksAndResetsAtTheEnd() throws Exception {
        tap(0);
        assertTrue(screen.mPlayer.isPlaying());
        // The length label shows new.mp4's 65000 ms as 01:05.
        assertEquals("01:05", screen.lenTimeView.getText().toString());
        assertTrue(shown(R.id.action_stop));
        assertFalse(shown(R.id.action_play));

        // Tapping the playing row pauses it and the next tap resumes; the stop and play menu items
        // do the same.
        tap(0);
        assertFalse(screen.mPlayer.isPlaying());
        assertTrue(shown(R.id.action_play));
        tap(0);
        assertTrue(screen.mPlayer.isPlaying());
        menu(R.id.action_stop);
        assertFalse(screen.mPlayer.isPlaying());
        menu(R.id.action_play);
        assertTrue(screen.mPlayer.isPlaying());

        // Calls the listener as if the user dragged the bar to 30000 ms. After 100 ms of idling,
        // the label reads 00:30 and progress lies between 30000 and 30999.
        shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 30000, true);
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:30", screen.posTimeView.getText().toString());
        assertTrue(screen.seekBar.getProgress() >= 30000 && screen.seekBar.getProgress() < 31000);

        // 40 more seconds run past the 65 s end from the 30 s mark, so completion clears the
        // player, the bar and the position label.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(null, screen.mPlayer);
        assertEquals(0, screen.seekBar.getProgress());
        assertEquals("00:00", screen.posTimeView.getText().toString());
        assertTrue(shown(R.id.action_play));
    }

    @Test
    public void removeAsksAndDeletes() throws Exception {
        tap(0);
        menu(R.id.action_recordings_remove);
        // Removal targets the row tapped last, here new.mp4.
        assertEquals("Delete new.mp4?", shadowOf(Start.dialog()).getMessage().toString());
        Start.press(DialogInterface.BUTTON_POSITIVE);
        Start.waitFor(() -> screen.tableLayout.getChildCount() == 1 && screen.tableLayout.isEnabled());
        assertArrayEquals(new String[] {"old.mp4"}, FOLDER.list());
        assertEquals("old", text(0, R.id.radioName));
    }

    @Test
    public void removeConfirmedAfterTheListReloadedDeletesTheNamedFile() throws Exception {
        tap(0);
        menu(R.id.action_recordings_remove);
        View row = screen.tableLayout.getChildAt(0);
        // Stopping and restarting reloads the table with new row views while the question stays
        // open.
        controller.pause().stop().restart().start().resume();
        Start.waitFor(() -> screen.tableLayout.getChildAt(0) != row && screen.tableLayout.isEnabled());
        // Confirming after the reload must still delete new.mp4: the answer acts on the file named
        // when the question was asked, not on the current row view.
        Start.press(DialogInterface.BUTTON_POSITIVE);
        Start.waitFor(() -> screen.tableLayout.getChildCount() == 1 && screen.tableLayout.isEnabled());
        assertArrayEquals(new String[] {"old.mp4"}, FOLDER.list());
    }

    @Test
    public void editRenamesKeepingTheExtensionAndIgnoresAnEmptyName() throws Exception {
        tap(1);
        menu(R.id.action_recordings_edit);
        // The dialog's view is the text field, prefilled with the name without .mp4.
        EditText input = (EditText) shadowOf(Start.dialog()).getView();
        assertEquals("old", input.getText().toString());
        // An empty name is confirmed but renames nothing; both files remain.
        input.setText("");
        Start.press(DialogInterface.BUTTON_POSITIVE);
        String[] names = FOLDER.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"new.mp4", "old.mp4"}, names);

        menu(R.id.action_recordings_edit);
        ((EditText) shadowOf(Start.dialog()).getView()).setText("interview");
        // "interview" becomes interview.mp4, keeping the extension, and stays at row 1 because its
        // date is unchanged.
        Start.press(DialogInterface.BUTTON_POSITIVE);
        Start.waitFor(() -> screen.tableLayout.getChildCount() == 2 && screen.tableLayout.isEnabled()
                && text(1, R.id.radioName).equals("interview"));
        assertTrue(new File(FOLDER, "interview.mp4").exists());
        assertFalse(new File(FOLDER, "old.mp4").exists());
    }

    @Test
    public void backAndUpStopPlaybackAndClose() throws Exception {
        tap(0);
        screen.onBackPressed();
        assertEquals(null, screen.mPlayer);
        assertTrue(screen.isFinishing());
        // Back and the home item both close with slide_back_2 as the exit transition.
        assertEquals(R.anim.slide_back_2, shadowOf(screen).getPendingTransitionExitAnimationResourceId());

        open(2);
        tap(0);
        // android.R.id.home is the action bar's up item; it must stop playback and close the
        // screen just as back does.
        menu(android.R.id.home);
        assertEquals(null, screen.mPlayer);
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_back_2, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void closingTheScreenStopsPlaybackAndThePositionPoll() throws Exception {
        tap(0);
        MediaPlayer player = screen.mPlayer;
        controller.pause().stop().destroy();
        assertNull(screen.mPlayer);
        // END is the state after release, so destroy released the player rather than only dropping
        // the reference.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // A zero next-task time means nothing is left queued on the main looper, so the position
        // poll ended with the screen.
        Start.waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void humanReadableByteCountScalesFromOneKilobyte() {
        // 1023 is the largest value kept in bytes. 1536 / 1024 gives 1.5 KB and 1048576 = 1024 *
        // 1024 gives 1.0 MB, with one decimal above bytes.
        assertEquals("1023 B", RecordingsActivity.humanReadableByteCount(1023));
        assertEquals("1.5 KB", RecordingsActivity.humanReadableByteCount(1536));
        assertEquals("1.0 MB", RecordingsActivity.humanReadableByteCount(1048576));
    }
}
