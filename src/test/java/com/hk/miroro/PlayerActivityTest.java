/*
 * Robolectric tests that drive PlayerActivity the way a user would. Each test seeds three call
 * rows, opens the player on one row's list position, clicks its buttons, then reads back the
 * views, the fragment's media player and the database. The activity gets its CallRecord and
 * position as Intent extras. The tests check that navigation, deletion and playback stay in step
 * with the rows returned by getCallHistory. ShadowMediaPlayer fakes the audio, and idling the main
 * looper fakes the passing of time.
 */
package com.hk.miroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private static final String[] NAMES = { "Ann", "Ben", "Cid" };
	/**
	 * GregorianCalendar counts months from zero. The value is stored as epoch milliseconds, the
	 * form CallRecord holds, and opensTheRecordItWasGiven checks how it is rendered in local time.
	 */
	private static final String CALL_TIME = String.valueOf(new GregorianCalendar(2023, 10, 14, 22, 13).getTimeInMillis());

	private DatabaseHandler db;
	private ActivityController<PlayerActivity> controller;
	private PlayerActivity activity;

	@Before
	public void recordCalls() {
		// Rows as the part of the app that records calls writes them; Robolectric plays the device.
		db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		for (String name : NAMES) {
			String path = "/sdcard/calls/" + name + ".3gp";
			// Raw SQL is used because DatabaseHandler offers no insert for calls. Only Ben gets a
			// drawable URI and the others get "NA", so the photo check must open position 1.
			db.getWritableDatabase().execSQL("INSERT INTO call_history (name, number, call_time, record_path, photo_uri) "
					+ "VALUES (?, ?, ?, ?, ?)", new Object[] { name, "555-" + name, CALL_TIME, path,
					name.equals("Ben") ? "android.resource://com.hk.miroro/" + android.R.drawable.ic_menu_camera : "NA" });
			// Registers each path with the shadow player as a 125000 ms clip with no preparation
			// delay, so the player can prepare it and report a total of 02:05.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
		}
	}

	private void open(int pos) {
		// Ids grow in insert order and getCallHistory sorts by id, so positions 0, 1 and 2 are
		// Ann, Ben and Cid.
		List<CallRecord> calls = db.getCallHistory();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("callRecord", calls.get(pos)).putExtra("pos", pos);
		controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private MediaPlayer player() {
		// Reads the fragment's mediaPlayer field directly, so the test sees the same instance the
		// buttons drive.
		return ((PlayerActivity.PlaceholderFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.container)).mediaPlayer;
	}

	private DataSource playing() {
		// Null means nothing is playing; the tests use this to say that a button started no
		// playback.
		return player().isPlaying() ? shadowOf(player()).getDataSource() : null;
	}

	private int playIcon() {
		return shadowOf(((ImageView) activity.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
	}

	private void waitFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void opensTheRecordItWasGiven() {
		open(1);
		assertEquals("Ben", text(R.id.txtName));
		assertEquals("555-Ben", text(R.id.txtNumber));
		assertEquals("10:13 PM, Nov 14,2023", text(R.id.txtCallTime));
		assertEquals("/sdcard/calls/Ben.3gp", text(R.id.txtRecordPath));
		ImageView photo = activity.findViewById(R.id.imgPhoto);
		assertEquals(android.R.drawable.ic_menu_camera, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playShowsTimesAndPausesAndEnds() {
		open(0);
		click(R.id.btnPlay);
		assertEquals(DataSource.toDataSource("/sdcard/calls/Ann.3gp"), playing());
		assertEquals("02:05", text(R.id.txtTotalTime));
		assertEquals("00:00", text(R.id.txtTime));
		assertEquals(android.R.drawable.ic_media_pause, playIcon());

		waitFor(25);
		assertEquals("00:25", text(R.id.txtTime));
		// 25 s of a 125 s clip is 20%, so the seek bar tracks progress as a percentage.
		assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress());

		click(R.id.btnPlay);
		assertFalse(player().isPlaying());
		assertEquals(android.R.drawable.ic_media_play, playIcon());

		click(R.id.btnPlay);
		// Playback resumes at 00:25 with 100 s left, so 126 s carries it past the end. Completion
		// must then stop playback and bring back the play icon.
		waitFor(126);
		assertFalse(player().isPlaying());
		assertEquals(android.R.drawable.ic_media_play, playIcon());
	}

	@Test
	public void nextAndPreviousStepThroughTheHistoryAndPlay() {
		open(0);
		click(R.id.btnNext);
		assertEquals("Ben", text(R.id.txtName));
		assertEquals(DataSource.toDataSource("/sdcard/calls/Ben.3gp"), playing());
		click(R.id.btnNext);
		click(R.id.btnPrev);
		assertEquals("Ben", text(R.id.txtName));
		assertEquals("555-Ben", text(R.id.txtNumber));
		assertEquals(DataSource.toDataSource("/sdcard/calls/Ben.3gp"), playing());
	}

	@Test
	public void nextAndPreviousDoNothingAtTheEnds() {
		open(0);
		click(R.id.btnPrev);
		assertEquals("Ann", text(R.id.txtName));
		assertEquals(null, playing());

		open(2);
		click(R.id.btnNext);
		assertEquals("Cid", text(R.id.txtName));
		assertEquals(null, playing());
	}

	@Test
	public void deleteShowsTheFollowingOrNewLastRecordAndClosesAfterTheLast() {
		open(0);
		click(R.id.btnDelete);
		assertEquals("Ben", text(R.id.txtName));
		assertEquals(2, db.getCallHistory().size());
		assertEquals("Ben", db.getCallHistory().get(0).getName());

		// The table now holds Ben and Cid. Next moves to Cid, the last row. Deleting it falls back
		// to the new last row, Ben, and deleting Ben empties the table and finishes the activity.
		click(R.id.btnNext);
		click(R.id.btnDelete);
		assertEquals("Ben", text(R.id.txtName));
		assertFalse(activity.isFinishing());
		click(R.id.btnDelete);
		assertTrue(activity.isFinishing());
		assertEquals(0, db.getCallHistory().size());
	}

	@Test
	public void homeClosesTheScreenAndFreesThePlayer() {
		open(0);
		MediaPlayer player = player();
		click(R.id.btnHome);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// END is the state a released player reaches, so destroying the activity must release the
		// player it created.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
