/*
 * Shows one recorded call and plays its audio, with controls to step through, delete or leave the
 * saved call history. The hosting activity adds the player fragment only on first creation. The
 * fragment reads the starting record and its index from the launching intent's extras and loads
 * the full history from DatabaseHandler. currentPos indexes listCalls, updateData copies the
 * record at that index into the views, and playMusic resets the single MediaPlayer for each new
 * path. A Handler runnable, first posted by playMusic, reposts itself every second to refresh
 * elapsed time and progress until onDestroy removes it and releases the player.
 */
package com.hk.miroro;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		// A recreated activity gets its fragment back from the fragment manager, so adding one
		// only when there is no saved state keeps a second player fragment from stacking on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * Plays the recorded calls and lets the user step through, delete or leave them.
	 */
	public static class PlaceholderFragment extends Fragment {

		MediaPlayer mediaPlayer;
		CallRecord callRecord;
		ImageView btnPlay, btnPrev, btnNext, btnDelete, btnHome, imgPhoto;
		/**
		 * Tracks whether the button shows pause; it becomes true only once the player reports it
		 * is playing, and false on pause or completion.
		 */
		boolean playing = false;
		/**
		 * Positions in milliseconds, kept as doubles so startTime / finalTime gives a fractional
		 * ratio for the percent progress.
		 */
		double startTime = 0;
	    double finalTime = 0;
	    Handler myHandler = new android.os.Handler();
	    private int forwardTime = 5000;
	    private int backwardTime = 5000;
	    SimpleDateFormat sdf;
	    TextView txtName, txtNumber, txtTime, txtTotalTime, txtCallTime, txtRecordPath;
	    SeekBar seekbar;
	    /**
	     * position keeps the index passed in, while currentPos moves with next, previous and
	     * delete and must stay within 0..total-1 for listCalls.get.
	     */
	    int position = 0;
	    int currentPos = 0;
	    int total = 0;
	    /**
	     * Static, so it is shared by every instance; it is reset to 0 before each new record so
	     * playMusic sets the seek bar maximum of 100 again.
	     */
	    public static int oneTimeOnly = 0;
	    
	    List<CallRecord> listCalls;
	    DatabaseHandler db;
	    ProgressBar progressBar;
	    
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_player,
					container, false);
			
			mediaPlayer = new MediaPlayer();
			
			sdf = new SimpleDateFormat("hh:mm a, MMM dd,yyyy");
			db = new DatabaseHandler(getActivity());
			listCalls = db.getCallHistory();
			total = listCalls.size();
			
			btnPlay = (ImageView) rootView.findViewById(R.id.btnPlay);
			txtName = (TextView) rootView.findViewById(R.id.txtName);
			txtNumber = (TextView) rootView.findViewById(R.id.txtNumber);
			txtTime = (TextView) rootView.findViewById(R.id.txtTime);
			txtTotalTime = (TextView) rootView.findViewById(R.id.txtTotalTime);
			txtCallTime = (TextView) rootView.findViewById(R.id.txtCallTime);
			txtRecordPath = (TextView) rootView.findViewById(R.id.txtRecordPath);
			btnPrev = (ImageView) rootView.findViewById(R.id.btnPrev);
			btnNext = (ImageView) rootView.findViewById(R.id.btnNext);
			btnHome = (ImageView) rootView.findViewById(R.id.btnHome);
			btnDelete = (ImageView) rootView.findViewById(R.id.btnDelete);
			imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
			
			seekbar = (SeekBar) rootView.findViewById(R.id.seekBar1);
			
			// Expects the launching intent to carry a serializable "callRecord" and an int "pos".
			Bundle bundle = getActivity().getIntent().getExtras();
			callRecord = (CallRecord) bundle.getSerializable("callRecord");
			position = currentPos = bundle.getInt("pos");
			
			txtName.setText(callRecord.getName());
			txtNumber.setText(callRecord.getNumber());
			
			// The call time is stored as a string of epoch milliseconds and formatted in the
			// device's time zone.
			long milli = Long.parseLong(callRecord.getCallTime());
			txtCallTime.setText(sdf.format(new Date(milli)));
			txtRecordPath.setText(callRecord.getRecordPath());
			
			// "NA" marks a record without a contact photo, in which case the image view is left as
			// it is.
			if(!callRecord.getPhotoUri().equals("NA")){
				imgPhoto.setImageURI(Uri.parse(callRecord.getPhotoUri()));
			}
			
			seekbar.setClickable(false);
			oneTimeOnly = 0;
			setupPlay();
			
			return rootView;
		}
		
		@SuppressLint("NewApi")
		private void setupPlay(){
			btnPlay.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// When idle, playback starts from the beginning of the file because playMusic
					// resets the player; when playing, the tap only pauses, so a later tap
					// restarts rather than resumes.
					if (!playing) {
						playMusic(callRecord.getRecordPath());
						// A record that cannot be played leaves the play icon and idle state.
						if (mediaPlayer.isPlaying()) {
							btnPlay.setImageResource(android.R.drawable.ic_media_pause);
							playing = true;
						}
					} else {
						stopMusic();
						btnPlay.setImageResource(android.R.drawable.ic_media_play);
						playing = false;
					}
										
				}
			});
			
			btnPrev.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					playPrev();
				}
			});
			
			btnNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playNext();
				}
			});
			
			btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The history is reloaded after deleting so that total and the indices match
					// the database rather than the old list.
					db.deleteCall(callRecord.getId());
					
					listCalls = db.getCallHistory();
					total = listCalls.size();
					
					// finish does not end this handler; with total 0 the later check currentPos <=
					// -1 is false, so no record is read.
					if(total == 0){
						getActivity().finish();
					}
					// After the last record is deleted, the new last one is shown.
					if(currentPos >= total && total > 0){
						currentPos = total - 1;
					}
					
					// After the clamp this holds whenever total > 0; the record now at the same
					// index, formerly the next one, is shown but not played.
					if(currentPos <= (total-1)){
						callRecord = listCalls.get(currentPos);
						updateData();
					} 
					
				}
			});
			
			btnHome.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
					
				}
			});
			
			// Fires when a file plays to its end, so the button returns to play without a tap.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					btnPlay.setImageResource(android.R.drawable.ic_media_play);
					playing = false;
					
				}
			});

		}
		
		
		@SuppressLint("NewApi")
		final void playMusic(String path){
			
			
			try {
				
				// reset puts the player back in the idle state so setDataSource is allowed whether
				// or not a file was loaded before; prepare blocks until the file is ready.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				finalTime = mediaPlayer.getDuration();
				startTime = mediaPlayer.getCurrentPosition();
				
				if (oneTimeOnly == 0) {
                    seekbar.setMax(100);
                    oneTimeOnly = 1;
                }
				
				// Formats milliseconds as mm:ss: for 125000 ms, minutes are 2 and seconds 125 -
				// 120 = 5, giving "02:05".
				txtTotalTime.setText(String.format(
						"%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes((long) finalTime), 
						TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
				txtTime.setText(String.format(
						"%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes((long) startTime), 
						TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
				// Progress is a percent of the duration, e.g. 30000 of 120000 ms gives 25.
				seekbar.setProgress((int) (startTime / finalTime * 100));
				myHandler.postDelayed(UpdateSongTime, 1000);
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// On an IllegalStateException the player is still started with whatever source it
				// holds.
				e.printStackTrace();
				mediaPlayer.start();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		final void playNext(){
			// Stops at the last record; updateData runs before playMusic so the labels match the
			// audio being played.
			if(currentPos < (total-1)){
				currentPos++;
				oneTimeOnly = 0;
				updateData();
				String path = listCalls.get(currentPos).getRecordPath();
				playMusic(path);
			}
		}
		
		final void playPrev(){
			// Stops at the first record; the upper bound keeps the decremented index inside the
			// list.
			if(currentPos > 0 && currentPos < total){
				currentPos--;
				oneTimeOnly = 0;
				String path = listCalls.get(currentPos).getRecordPath();
				updateData();
				playMusic(path);
			}
		}
		
		final void stopMusic(){
			// pause is only called on a player that is currently playing.
			if(mediaPlayer.isPlaying())
				mediaPlayer.pause();
		}
		
		final void updateData(){
			// Reads listCalls at currentPos, so callers must set a valid index first; the photo is
			// only replaced when present, so a record without one keeps the previous record's
			// image.
			callRecord = listCalls.get(currentPos);
			txtName.setText(callRecord.getName());
            txtNumber.setText(callRecord.getNumber());
            long milli = Long.parseLong(callRecord.getCallTime());
            txtCallTime.setText(sdf.format(new Date(milli)));
            txtRecordPath.setText(callRecord.getRecordPath());
            if(!callRecord.getPhotoUri().equals("NA")){
            	imgPhoto.setImageURI(Uri.parse(callRecord.getPhotoUri()));
            }
		}
				
		// Refreshes the elapsed time and the seek bar once a second.
		@SuppressLint("NewApi")
		private Runnable UpdateSongTime = new Runnable() {
			
			@Override
			public void run() {
				
				startTime = mediaPlayer.getCurrentPosition();
                txtTime.setText(String.format(
                		"%02d:%02d",
                		TimeUnit.MILLISECONDS.toMinutes((long) startTime), 
						TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int)startTime);
                seekbar.setProgress((int) (startTime / finalTime * 100));
                // Reposts itself with no stop condition; only removeCallbacks in onDestroy ends
                // the loop.
                myHandler.postDelayed(this, 1000);
				
			}
		};
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops the pending refresh so it cannot touch the player or views after the fragment
			// is gone, then frees the player and its open file.
			myHandler.removeCallbacks(UpdateSongTime);
			mediaPlayer.release();
		}
	}
	
}
