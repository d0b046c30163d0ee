/*
 * Lists the recordings saved in the app's folder on external storage, plays the selected one, and
 * lets the user rename or delete it. onStart starts a background thread that calls reloadList and
 * then durationList. reloadList rebuilds the shared items list and posts one table row per
 * recording to the UI thread, and durationList then reads each file's length into its row. A row's
 * view id is its index in items, and selectedRecord holds that index, so Play, the menu and the
 * dialogs find the recording through it. Play, Pause and Stop share one MediaPlayer, which a 100
 * ms handler poll mirrors onto the seek bar and position label.
 */
package com.norsano.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordingsActivity extends Activity {

    /**
     * The single player, null when nothing is loaded. Play creates it for selectedRecord, Pause
     * keeps it so Play resumes where it stopped, and Stop releases it.
     */
    MediaPlayer mPlayer;
    AdView adView;
    SeekBar seekBar;
    TableLayout tableLayout;
    TextView posTimeView;
    TextView lenTimeView;
    ProgressBar progressBar;
    
    /**
     * Recordings in display order, newest first. The list is filled on a background thread and
     * read from the UI thread, so every access locks on the list itself.
     */
    final List<Recording> items = new ArrayList<Recording>();
    /**
     * Index into items of the selected row, equal to that row's view id; -1 means no selection. It
     * decides which menu items show.
     */
    int selectedRecord = -1;
    
    /**
     * One file in the recordings folder. size is in bytes; duration is in milliseconds and stays 0
     * until durationList reads it from the file.
     */
    public class Recording {
        public Recording(String uid) {
            this.uid = uid;            
        }
        
        String uid;
        String name;
        String filename;
        Date   datetime;
        long   size = 0;
        int    duration = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);

        setTitle(R.string.title_activity_recordings);
        
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        // Rows ignore taps until reloadList has added them all and enables the table.
        tableLayout.setEnabled(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar progress is in milliseconds, because Play sets its max to the player
                // duration. Only user drags seek; the poll's own setProgress calls arrive with
                // fromUser false and so do not seek the player back.
                if ((mPlayer != null) && (fromUser == true)) {
                    mPlayer.seekTo(progress);
                }
            }
        });
        // Enabled once a row is tapped.
        seekBar.setEnabled(false);
        
        posTimeView = (TextView) findViewById(R.id.posTimeView);
        lenTimeView = (TextView) findViewById(R.id.lenTimeView);

        // Lifts all StrictMode thread checks for the UI thread, so the file access and the
        // blocking prepare() done in Play from taps and menu items are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // Starts the position poll described at UpdatePosTime.
        mHandler.postDelayed(UpdatePosTime, 100);
    }

    /**
     * Plays the selected recording, and does nothing when no row is selected. With no player it
     * builds one: it chooses the storage root, takes the recording under the items lock, prepares
     * it synchronously and starts from zero. With an existing player it only resumes it.
     */
    void Play() {
        if (selectedRecord != -1) {
            if (mPlayer == null) {
                // Prefer secondary (SD) storage when it is present
                String storagePath = System.getenv("EXTERNAL_STORAGE");
                if (System.getenv("SECONDARY_STORAGE") != null) {
                    File storage = new File(System.getenv("SECONDARY_STORAGE"));
                    if (storage.isDirectory()) {
                        storagePath = System.getenv("SECONDARY_STORAGE");
                    }
                }
                
                Recording rec;
                // Locked because reloadList may be rebuilding the list on another thread.
                // A rebuild may have emptied the list since the row was tapped.
                synchronized (items)
                {
                   if (selectedRecord < 0 || selectedRecord >= items.size()) return;
                   rec = items.get(selectedRecord);
                }
                
                // Storage root, the folder named by MainActivity.packageName and the file name:
                // the same folder reloadList lists.
                String url = storagePath+"/"+MainActivity.packageName+"/"+rec.filename;
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // On natural end the player is released so the next Play starts over, and the menu
                // is redrawn so Play shows instead of Stop.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Stop();
                        invalidateOptionsMenu();
                    }
                });

                try {
                    mPlayer.setDataSource(url);
                    mPlayer.prepare();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "2) "+e.toString());
                    // A file that cannot be played leaves no player behind.
                    mPlayer.release();
                    mPlayer = null;
                    return;
                }
                mPlayer.start();
                // The bar's max is the duration in milliseconds, matching the poll, which sets
                // progress from getCurrentPosition; the length label is in whole seconds.
                seekBar.setProgress(0);
                seekBar.setMax(mPlayer.getDuration());
                lenTimeView.setText(secondsToHHMMSS(mPlayer.getDuration()/1000));
            }
            else {
                mPlayer.start();
            }
        }
    }

    /**
     * Pauses only a playing player and keeps it, so Play resumes from the same position.
     */
    void Pause() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    /**
     * Resets the bar and position label, then stops and releases the player; nulling it makes the
     * next Play create a fresh one. Does nothing when there is no player.
     */
    void Stop() {
        if (mPlayer != null) {
            seekBar.setProgress(0);
            posTimeView.setText(secondsToHHMMSS(0));
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Created with the activity on the UI thread and bound to it; the poll and its removal in
     * onDestroy both go through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs on the thread that created mHandler, the UI thread. It keeps rescheduling itself every
     * 100 ms even while no player exists, until onDestroy removes it.
     */
    private Runnable UpdatePosTime = new Runnable() {
        public void run() {
            // Progress is set in milliseconds and the label in whole seconds, both read from the
            // player on each tick.
            if (mPlayer != null && seekBar != null) {
                seekBar.setProgress(mPlayer.getCurrentPosition());
                posTimeView.setText(secondsToHHMMSS(mPlayer.getCurrentPosition() / 1000));
            }
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Formats seconds as MM:SS, adding an HH: prefix only from one hour on. For 3725: h = 1, m =
     * (3725 % 3600) / 60 = 2, s = 5, giving "01:02:05"; 65 gives "01:05"; 0 gives "00:00".
     */
    String secondsToHHMMSS(int seconds)
    {
        String text = "";
        if (seconds == 0) {
            text = "00:00";
        }
        else {
            int h = seconds / 3600;
            int m = (seconds % 3600) / 60;
            int s = seconds % 60;
            if (h > 0) {
                text += String.format("%02d:", h);
            }
            text += String.format("%02d:%02d", m, s);
        }
        return text;
    }
    
    /**
     * Formats a byte count with a binary prefix and one decimal. The exponent is the integer part
     * of the log base 1024: 1536 gives exp 1, prefix K and 1.5, so "1.5 KB"; 5000000 gives exp 2,
     * prefix M and 4.77, so "4.8 MB". Counts under 1024 print plainly, e.g. "512 B". The comma
     * replacement turns a locale decimal comma into a dot.
     */
    public static String humanReadableByteCount(long bytes) {
        String result;
        if (bytes < 1024) {
            result = ""+bytes+" B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("" + "KMGTPE".charAt(exp - 1));
            result = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre).replace(",", ".");
        }
        return result;
    }

    /**
     * The ad is requested only on the first start, since adView is kept afterwards. The list is
     * rebuilt on a new thread at every start, and durationList runs only after reloadList returns,
     * so it reads the finished list.
     */
    public void onStart()
    {
        super.onStart();
        if (adView == null)
        {
            adView = (AdView)this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest); 
        }
        (new Thread(){
            public void run() {
                reloadList();
                durationList();
            }
        }).start();
    }
    
    /**
     * Rebuilds items and the table from the recordings folder and must be called off the UI
     * thread. It clears the list and the selection under the lock, posts a UI reset, scans and
     * sorts the files, then posts one runnable per row and a last one that enables the table.
     * runOnUiThread from another thread queues runnables in order, so the table is enabled only
     * after every row is added.
     */
    void reloadList()
    {
        synchronized (items)
        {
            selectedRecord = -1;
            items.clear();
        }
        
        runOnUiThread(new Runnable() {
            public void run() {
              seekBar.setEnabled(false);
              // Releasing the player here keeps it from playing a recording whose index no longer
              // matches the rebuilt list.
              Stop();
              progressBar.setVisibility(View.VISIBLE);
              tableLayout.setEnabled(false);
              tableLayout.removeAllViews();
              lenTimeView.setText(secondsToHHMMSS(0));
            }
        });
        
        // Prefer secondary (SD) storage when it is present
        String storagePath = System.getenv("EXTERNAL_STORAGE");
        if (System.getenv("SECONDARY_STORAGE") != null) {
            File storage = new File(System.getenv("SECONDARY_STORAGE"));
            if (storage.isDirectory()) {
                storagePath = System.getenv("SECONDARY_STORAGE");
            }
        }
        
        File outputPath = new File(storagePath+"/"+MainActivity.packageName+"/");
        // Creates the folder when it is absent, before it is listed.
        outputPath.mkdirs();
        File[] fList = outputPath.listFiles();
        // null when the folder cannot be read; the list is then shown empty.
        if (fList == null) fList = new File[0];
        // Sorts oldest first by modification time; the loop below inserts each file at the front,
        // which reverses this order. Files modified at 100, 300 and 200 sort to 100, 200, 300 and
        // end up in items as 300, 200, 100.
        Arrays.sort(fList, new Comparator<File>() {
          public int compare(final File object1, final File object2) {
              final double delta = object1.lastModified() - object2.lastModified();
              return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
          }
        });
        
        for (File outFile : fList)
        {
           // Subfolders are skipped.
           if (outFile.isFile())
           {   
                  // The uid is the name with each listed extension text removed, so "talk.mp3"
                  // gives "talk".
                  String file_uid = outFile.getName().replace(".mp3", "").replace(".aac", "").replace(".flv", "").replace(".ogg", "").replace(".mms", "");

                  Recording rec = new Recording(file_uid);
                  rec.filename = outFile.getName();
                  rec.datetime = new Date(outFile.lastModified());
                  rec.size = outFile.length();
                  
                  // Newest first
                  synchronized (items)
                  {
                      items.add(0,rec);
                  }
           }
        }        
        
        // i counts rows in items order, so each row's id k equals its recording's index;
        // selectedRecord and durationList rely on this.
        int i = 0;
        synchronized (items) {
            for (final Recording recording : items)
            {
                // Each runnable captures its own index, because i keeps changing after the
                // runnable is posted.
                final int k = i;
    
                runOnUiThread(new Runnable() {
                  public void run() {
                      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                      LinearLayout objLayout = (LinearLayout) inflater.inflate(R.layout.row_recording, null);
                      objLayout.setClickable(true);
                      objLayout.setFocusable(true);
                      objLayout.setId(k);
    
                      TextView radioNameView = (TextView) objLayout.findViewById(R.id.radioName);
                      // The shown name drops the last four characters, the dot and a three-letter
                      // extension: "talk.mp3" shows "talk".
                      radioNameView.setText(recording.filename.substring(0, recording.filename.length()-4));
    
                      TextView radioDatetimeView= (TextView) objLayout.findViewById(R.id.radioDatetime);
                      radioDatetimeView.setText(new SimpleDateFormat("HH:mm, dd MMMM yyyy").format(recording.datetime));
    
                      TextView radioSizeView = (TextView) objLayout.findViewById(R.id.radioSize);
                      String fileSize = humanReadableByteCount(recording.size);
                      radioSizeView.setText(fileSize);
    
                      TextView radioDurationView = (TextView) objLayout.findViewById(R.id.radioDuration);
                      // Duration is still 0 here, so the row shows "00:00" until durationList
                      // updates it.
                      String fileDuration = secondsToHHMMSS(recording.duration/1000);
                      radioDurationView.setText(fileDuration);
    
                      // Tap selects the row; tapping the playing row again toggles pause/play
                      objLayout.setOnTouchListener(new View.OnTouchListener() {
                          public boolean onTouch(View v, MotionEvent event) {
                              switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                  case MotionEvent.ACTION_UP:
                                  case MotionEvent.ACTION_OUTSIDE: {
                                      // Taps are ignored while the table is disabled, that is
                                      // while reloadList is rebuilding it.
                                      if(tableLayout.isEnabled())
                                      {                            
                                          for (int i = 0; i < tableLayout.getChildCount(); i++) {
                                              LinearLayout cell = (LinearLayout) tableLayout.getChildAt(i);
                                              if (cell.equals(v) == false) {
                                                  cell.setBackgroundColor(Color.BLACK);
                                              }
                                          }
                                          // All other rows are reset to black, so only the tapped
                                          // row stays highlighted.
                                          v.setBackgroundColor(0xFF1F6D89);
                                          
                                          seekBar.setEnabled(true);                            
                                          // Tapping the selected row again while a player exists
                                          // toggles playback. Otherwise the new row is selected
                                          // and started from the beginning.
                                          if (selectedRecord == v.getId() && selectedRecord != -1 && mPlayer != null) {
                                              if (mPlayer != null) {
                                                  if (mPlayer.isPlaying()) {
                                                      Pause();
                                                  } else {
                                                      Play();
                                                  }
                                              }
                                          } else {
                                              // selectedRecord is set before Play, which reads it
                                              // to pick the file.
                                              selectedRecord = v.getId();
                                              Stop();
                                              Play();
                                          }
                                          selectedRecord = v.getId();
                                          // Redraws the menu so Remove, Edit, Play and Stop match
                                          // the new selection and player state.
                                          invalidateOptionsMenu();
                                      }
                                  } break;
                              }
                              // Returning false leaves the event unconsumed, so the row's normal
                              // click handling still runs.
                              return false;
                          }
                      });
                      objLayout.setBackgroundColor(Color.BLACK);
    
                      tableLayout.addView(objLayout);
                  }
                });
    
                i++;
            }
        }
        // Runs after all row runnables, since it is queued last.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                tableLayout.setEnabled(true);
                invalidateOptionsMenu();
            }
        });
    }
    
    /**
     * Reads each duration from the file, off the UI thread, and shows it in the recording's row.
     */
    void durationList()
    {
        // Reads a copy, so the UI thread can lock items while files are read and the waits run.
        List<Recording> recordings;
        synchronized (items) {
            recordings = new ArrayList<Recording>(items);
        }
        int i = 0;
        for (final Recording recording : recordings)
        {
           final int k = i;
           try {
                   // Waits 50 ms before each file, spacing out the metadata reads and the UI
                   // posts.
                   Thread.sleep(50);
           } catch (Exception e) {
                  Log.e(getClass().getName(), "Exception", e);
          }
          try {        
                   // Uses the same storage choice as reloadList, so the path points at the listed
                   // file.
                   String storagePath = System.getenv("EXTERNAL_STORAGE");
                   if (System.getenv("SECONDARY_STORAGE") != null) {
                       File storage = new File(System.getenv("SECONDARY_STORAGE"));
                       if (storage.isDirectory()) {
                           storagePath = System.getenv("SECONDARY_STORAGE");
                       }
                   }
                           
                   MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                   metaRetriever.setDataSource(storagePath+"/"+MainActivity.packageName+"/"+recording.filename);
                   // METADATA_KEY_DURATION gives milliseconds as a string. A missing value or any
                   // other failure ends in the catch, which leaves duration 0 and the row
                   // unchanged.
                   String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                   metaRetriever.release();
                   recording.duration = Integer.parseInt(duration);
           } catch (Exception e) {
                Log.e(getClass().getName(), "11) " + e.toString());
                recording.duration = 0;
           }
           if (recording.duration > 0)
           {
               runOnUiThread(new Runnable() {
                 public void run() {

                   // k is the child index that reloadList gave this recording's row; a rebuild
                   // since then leaves the row to the new list.
                   synchronized (items) {
                       if (items.indexOf(recording) != k) return;
                   }
                   LinearLayout objLayout = (LinearLayout) tableLayout.getChildAt(k);
                   TextView radioDurationView = (TextView) objLayout.findViewById(R.id.radioDuration);
                   String fileDuration = secondsToHHMMSS(recording.duration/1000);
                   radioDurationView.setText(fileDuration);
                 }
               });
           }
           i++;
        }
    }
    
    
    @Override
    public void onPause() {
        // The ad view is paused and resumed together with the activity.
        if (adView != null) adView.pause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        // Ends the position poll and releases the player, so nothing plays or polls after leaving.
        mHandler.removeCallbacks(UpdatePosTime);
        Stop();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Stop runs after super.onBackPressed finishes the activity, so leaving with Back also
        // ends playback.
        Stop();
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recordings, menu);
        final MenuItem itemRemove = menu.findItem(R.id.action_recordings_remove);
        final MenuItem itemEdit = menu.findItem(R.id.action_recordings_edit);
        if (selectedRecord >= 0)
        {
            itemRemove.setVisible(true);
            itemEdit.setVisible(true);
        }
        else {
            itemRemove.setVisible(false);
            itemEdit.setVisible(false);
        }
        
        MenuItem itemPlay = menu.findItem(R.id.action_play);
        MenuItem itemStop = menu.findItem(R.id.action_stop);
        if (selectedRecord == -1)
        {
            itemPlay.setVisible(false);
            itemStop.setVisible(false);
        } else
        {
            if (mPlayer != null && mPlayer.isPlaying()) {
                 itemPlay.setVisible(false);
                 itemStop.setVisible(true);
            } else {
                itemPlay.setVisible(true);
                itemStop.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_stop:
                // The Stop item only pauses, keeping the player so Play resumes at the same
                // position.
                Pause();
                invalidateOptionsMenu();
                return true;
                
            case R.id.action_play:
                Play();
                invalidateOptionsMenu();
                return true;
                
            // Asks before deleting the selected file. The recording is read under the lock when
            // the dialog opens. On confirm a plain file at that path is deleted and the list is
            // rebuilt on a new thread, which also clears the selection.
            case R.id.action_recordings_remove:
                if (selectedRecord != -1)
                {
                    Recording recInfo;
                    synchronized (items)
                    {
                      if (selectedRecord < 0 || selectedRecord >= items.size()) return true;
                      recInfo = items.get(selectedRecord);
                    }  
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    
                    alert.setTitle(R.string.delete_title);
                    // The delete message's "%@" placeholder is replaced by the file name.
                    alert.setMessage(getResources().getString(R.string.delete_message).replace("%@", recInfo.filename));
    
                    alert.setPositiveButton(R.string.delete_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String storagePath = System.getenv("EXTERNAL_STORAGE");
                        if (System.getenv("SECONDARY_STORAGE") != null) {
                            File storage = new File(System.getenv("SECONDARY_STORAGE"));
                            if (storage.isDirectory()) {
                                storagePath = System.getenv("SECONDARY_STORAGE");
                            }
                        }
                        // Deletes the recording that the dialog named, even if the list was
                        // rebuilt while it was open.
                        try {
                            File file = new File(storagePath+"/"+MainActivity.packageName+"/"+recInfo.filename);
                            if (file.exists())
                            {
                                if (file.isDirectory() == false)
                                {
                                  file.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.toString());
                        }
                        
                        (new Thread(){
                            public void run() {
                                reloadList();
                                durationList();
                            }
                        }).start();
                        
                    } });
    
                    alert.setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    } });
    
                    alert.show();  
                    return true;
                }
                break;
            // Offers a rename, prefilled with the name without its last four characters. The old
            // extension is kept: "talk.mp3" renamed to "meeting" becomes "meeting.mp3". Empty
            // input does nothing, and the list is rebuilt only if renameTo reports success.
            case R.id.action_recordings_edit:
                if(selectedRecord != -1)
                {
                    if (selectedRecord < 0) return true;
                    Recording rec;
                    synchronized (items)
                    {
                      if (selectedRecord < 0 || selectedRecord >= items.size()) return true;
                      rec = items.get(selectedRecord);
                    }
                    if (rec == null) return true;
                    
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    
                    alert.setTitle(R.string.rename_title);
    
                    // Set an EditText view to get user input 
                    final EditText input = new EditText(this);
    
                    // Prefill with the name without extension
                    input.setText(rec.filename.substring(0, rec.filename.length()-4));
                    alert.setView(input);
    
                    alert.setPositiveButton(R.string.rename_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        if (value.length() > 0)
                        {
                            String storagePath = System.getenv("EXTERNAL_STORAGE");
                            if (System.getenv("SECONDARY_STORAGE") != null) {
                                File storage = new File(System.getenv("SECONDARY_STORAGE"));
                                if (storage.isDirectory()) {
                                    storagePath = System.getenv("SECONDARY_STORAGE");
                                }
                            }
                            // Renames the recording that the dialog showed, even if the list
                            // was rebuilt while it was open.
                            File fileSrc = new File(storagePath+"/"+MainActivity.packageName+"/"+rec.filename);
                            File fileDst = new File(storagePath+"/"+MainActivity.packageName+"/"+value+rec.filename.substring(rec.filename.length()-4, rec.filename.length()));
    
                            boolean success = false;
                            try {
                                success = fileSrc.renameTo(fileDst);
                            } catch (Exception e) {
                                Log.e(getClass().getName(), e.toString());
                            }
                            if (success)
                            {
                                (new Thread() {
                                    public void run() {
                                        reloadList();
                                        durationList();
                                    }
                                }).start();
                            }
                        }
                    } });
    
                    alert.setNegativeButton(R.string.rename_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    } });
                    alert.show();  
                    return true;
                }
                break;
            // Sets the back transition, then runs onBackPressed, which also stops playback, and
            // finish.
            case android.R.id.home:
                overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
