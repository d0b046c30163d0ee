package com.norsano.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Main screen. One button toggles recording, and a background thread polls the recorder's
 * amplitude to refresh the meter, wave, duration and file size.
 */
public class MainActivity extends Activity 
							implements NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {

	AdView adView;
	/**
	 * Static, so it is set once per process. It is used both as the recordings folder name and as
	 * the prefs file name.
	 */
	public static String packageName = null;
	
	AmplitudeView amplitudeView;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	Button buttonRecord;
	TextView sizeTextView;
	/**
	 * Read by the polling thread. Setting it false ends that thread's loop.
	 */
	boolean isRecording = false;
	long startTime; //current system time
	int prevDuration = 0;
	WaveView waveView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		
		//setup record button
		buttonRecord = (Button) findViewById(R.id.recordButton);
		buttonRecord.setOnClickListener(this);
	
		//setup size textView
		sizeTextView = (TextView) findViewById(R.id.sizeTextView);

		//setup amplitude view
		amplitudeView = (AmplitudeView) findViewById(R.id.amplitudeView);

		//setup wave view
		waveView = (WaveView) findViewById(R.id.waveView);

		//setup advertise
		if (adView == null) {

			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		if (packageName == null) {
			packageName = getApplicationContext().getPackageName();
		}
		
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		
		//setup navigation drawer
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		

		
		//add shortcut
		SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The flag is stored with the shortcut, so the shortcut is added only while the key is
		// absent from these prefs.
		if (settings.contains("ShortcatInstalled") == false) {
			editor.putBoolean("ShortcatInstalled", true);
			SettingsActivity.addShortcut(getApplicationContext());
			editor.commit();
		}
		
		AppRate.appLaunched(this);
		
	}

	//display timeStr as HH:MM:SS if hours >= 1, otherwise MM:SS
	String secondsToHHMMSS(int timeInSeconds) {
		
		int hours, minutes, seconds;
		String timeStr = "";
		
		// Examples: 125 gives "02:05" and 3725 gives "01:02:05". Zero gives "00:00".
		if (timeInSeconds == 0) { //at startup
			
			timeStr = "00:00";
			
		} else {
		
			hours = timeInSeconds / 3600;
			minutes = (timeInSeconds % 3600) / 60;
			seconds = timeInSeconds % 60;
		
			if (hours > 0) {
			
				timeStr += String.format("%02d:", hours);
			}
		
			timeStr += String.format("%02d:%02d", minutes, seconds);
		}
		
		return timeStr;
	}
	
	MediaRecorder mediaRecorder = null;
	String file = null;
	
	@Override
	public void onClick(View src) {
		switch (src.getId()) {
		case R.id.recordButton:

			if (isRecording == false) { //start recording
				
				//File directory to put the new file
				String storagePath = System.getenv("EXTERNAL_STORAGE");
				// Uses SECONDARY_STORAGE only when it names an existing directory. Otherwise it
				// uses EXTERNAL_STORAGE.
				if (System.getenv("SECONDARY_STORAGE") != null) {
					File fileStorage = new File(System.getenv("SECONDARY_STORAGE"));
					if (fileStorage.isDirectory() == true) { //there is secondary SD
						storagePath = System.getenv("SECONDARY_STORAGE");
					}
				}

				File directory = new File(storagePath+ "/" + packageName + "/");
				// The return value is ignored. An existing folder is left as is.
				directory.mkdirs();

				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				long millis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
				cal.setTimeInMillis(millis);
				cal.setTimeZone(TimeZone.getDefault());
				// Gives a 14-digit local time stamp as the file name, unique only to the second.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				String date = fmt.format(cal.getTime());
				
				file = storagePath + "/" + packageName + "/" + date + ".mp4";

				// Make the sound recorder
				try {
					// MediaRecorder requires this order: source before output format, format
					// before encoder, output file before prepare.
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
					mediaRecorder.setAudioChannels(1);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mediaRecorder.setAudioEncodingBitRate(96000);
					mediaRecorder.setAudioSamplingRate(44100);

					mediaRecorder.setOutputFile(file);

					mediaRecorder.prepare();

				} catch (Exception e) {
					Log.e(this.getClass().getName(), "Recording prepare failed", e);
					mediaRecorder.release();
					mediaRecorder = null;
					return;
				}
				
				startTime = System.currentTimeMillis();
				mediaRecorder.start();
				isRecording = true;
				buttonRecord.setText("00:00");
				buttonRecord.setBackgroundResource(R.drawable.record_state_stop);
				
				// Samples about every 100 ms until isRecording goes false.
				Thread t = new Thread() {
		    		public void run() {
		    			
		    			while (isRecording) { //running while recording
		    				
		    				if (isRecording) {
		    					
				    	    	// getMaxAmplitude returns the peak since its previous call, so
				    	    	// each sample covers one poll interval. Reads 0 once stop has
				    	    	// nulled the recorder; the lock keeps stop from releasing it meanwhile.
				    	    	final int amplitude;
				    	    	synchronized (MainActivity.this) {
				    	    		amplitude = mediaRecorder == null ? 0 : mediaRecorder.getMaxAmplitude(); //value in [0 .. 32767]
				    	    	}
			                     
			                    if (amplitude > 0) {//determined voice, then refresh duration

					                MainActivity.this.runOnUiThread(new Runnable() { //running on main thread
					                	
					                    @Override
					                    public void run() {
											// Whole seconds since start. The label is rewritten
											// only when the value changes.
											int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
											if (duration != prevDuration) { //only refresh duration of recording if each seconds
												buttonRecord.setText(secondsToHHMMSS(duration));
												prevDuration = duration;
											}
					                    }
					                });
			                    }
			                    
			                    //refresh waveview and amplitude views, whatever the amplitude
			                    MainActivity.this.runOnUiThread(new Runnable() { //running on main thread
				                	
					                    @Override
					                    public void run() {
					                    	amplitudeView.setAmplitude(amplitude);
											
					                    	if (amplitude > 0.0) {
					                    		waveView.addAmplitude(amplitude);
					                    	}
											
					                    	//filesize
											File f = new File(file);
											long size = f.length();
											sizeTextView.setText(RecordingsActivity.humanReadableByteCount(size));
					                    }
				                	});
		    				}
	                    	
	                    	try {
	                    		Thread.sleep(100);
	                    	} catch (Exception e) {
	                    		Log.e(this.getClass().getName(), "amplitude error ", e);
	                    	}
		    			}
		    			
		    			// Runs after the loop ends, and resets every display on the main thread.
		    			MainActivity.this.runOnUiThread(new Runnable() {
		                	
		                    @Override
		                    public void run() {
		                    	buttonRecord.setText("REC");
		                    	prevDuration = 0;
		                    	waveView.clear();
		                    	amplitudeView.clear();
		                    	sizeTextView.setText("0 MB");
		                    	buttonRecord.setBackgroundResource(R.drawable.record_state_start);
		                    }
	                	});
		    		}
		    	};
					
		    	//run thread to capture amplitude
		    	t.start();
				
			} else { //press stop button, to stop recording
				
				// stop recording and free up resources
				synchronized (this) {
					try {
						// Stop, reset, release is the required teardown order. Nulling the recorder
						// lets the polling thread read 0 until it exits.
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
						mediaRecorder = null;
						Toast.makeText(getApplicationContext(), R.string.toast_recording_saved, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						// stop throws when no audio was recorded yet; the recorder is still released.
						Log.e(this.getClass().getName(), "Recording prepare failed", e);
						mediaRecorder.release();
						mediaRecorder = null;
					}
				}
				
				// The polling loop sees this after its current sleep, then resets the UI.
				isRecording = false;
			}
			
			break;
		}
	}
	
	@Override
	public void onPause() {

		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {

		// A recording in progress is stopped and saved, and its polling thread ends.
		if (isRecording) {
			onClick(buttonRecord);
		}

		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.exit_title);
		alert.setMessage(R.string.exit_message);
		        
		alert.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MoreApps.appExit(MainActivity.this);
			}
		});
		        
		alert.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// cancelled dialog
			}
		});
		        
		alert.show();
	}
	
	
	/** Called when the activity becomes visible. */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();
		// Section numbers are 1-based. onSectionAttached acts on 2, 3 and 4.
		fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
	}

	/**
	 * Section 1 and any other number fall through with no action.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
			//Handle view
		case 2: //recordings
			Intent intent = new Intent(this, RecordingsActivity.class);
			startActivity(intent);
			break;
		case 3: //Settings
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case 4: //Exit
			onBackPressed();
			break;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_my, container, false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// The cast requires the host activity to be MainActivity. Attaching routes the section
			// number to it.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}

}
