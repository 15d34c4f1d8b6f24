/*
 * Runs each playback job from the screen that Device.launch opens, and checks both AudioService's
 * state and what the screen shows. click() and menu() settle the device after each action, so
 * service intents are delivered and the main looper is idle before assertions; idleFor advances
 * the clock for timed updates. Device decodes every source as a 2000 ms track, which sets the
 * total time and the seek bar's maximum.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The playback jobs, each from the screen opened by its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Device device = new Device();
	private Audio71344 screen;
	private AudioService service;

	@Before
	public void open() {
		screen = device.launch();
		service = device.service(AudioService.class);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		device.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		device.settle();
	}

	private RecyclerView list() {
		return (RecyclerView) view(R.id.recycler);
	}

	private Playlist playlist() {
		// The playlist is read from the list's adapter, so it is the one the screen shows.
		return ((PlaylistAdapter) list().getAdapter()).playlist;
	}

	private String shared() {
		// The next started activity must be a share; its text is returned.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void freshStartPlaysTheFirstTrack() {
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", text(R.id.track_title));
		// 2000 ms shown as m:ss is "0:02".
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(Device.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void tappingARowPlaysItAndRedrawsTheRows() {
		list().getChildAt(1).performClick();
		device.settle();
		// Advances the main clock by 20 ms so that delayed work posted by the tap runs before the
		// rows are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

		assertEquals("Evening Tone", service.getNowPlayingText());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
	}

	@Test
	public void pausePlayStopAndSkip() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		click(R.id.pause);
		int position = service.getPosition();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// 600 ms into the pause the current time is INVISIBLE; after play it must be VISIBLE
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Resuming keeps the paused position: at least that position and less than 600 ms past it.
		assertTrue(service.getPosition() >= position && service.getPosition() < position + 600);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Tone", text(R.id.track_title));

		// 1100 ms after skipping back the time reads "0:01"; stop then resets the time and the
		// seek bar to zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(R.id.time_current));
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
		click(R.id.play);
		assertTrue(service.isPlaying());
		menu(R.id.stop);
		assertTrue(service.isStopped());

		// With a playlist built without tracks, next moves the index to 1 but playback stays
		// stopped.
		service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
		click(R.id.next);
		assertEquals(1, playlist().getCurrentIndex());
		assertTrue(service.isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Calls the bar's listener as a user drag (fromUser true) to 1500 ms, which shows as
		// "0:01".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		device.settle();

		assertEquals(1500, service.getPosition());
		assertEquals(1500, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void modesReachTheServiceAndSurviveARestart() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Each repeat tap moves to the next RepeatMode in declaration order, wrapping after three:
		// tap i gives values()[(i + 1) % 3], so the third tap (i = 2) gives values()[0], each with
		// its own toast.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < 3; ++i) {
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
		}

		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_off);
		// recreate() builds a new activity; the menu is invalidated and settled so its checked
		// items reflect the service's modes.
		device.controller.recreate();
		device.settle();
		screen = device.controller.get();
		screen.invalidateOptionsMenu();
		device.settle();

		android.view.Menu options = ((Toolbar) view(R.id.toolbar)).getMenu();
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void shareSendsWhatPlaysOrTheRow() {
		list().getChildAt(2).performClick();
		device.settle();
		assertTrue(service.isStreaming());
		menu(R.id.share);
		// Row 2 is the live stream; share sends its title and address, and still does after
		// playback stops.
		assertEquals("Listening to Live Radio http://localhost:8000/", shared());

		menu(R.id.stop);
		menu(R.id.share);
		assertEquals("Listening to Live Radio http://localhost:8000/", shared());

		// A context menu item with id 0 in group 4 shares the first row, Morning Tone, not what is
		// playing.
		RoboMenuItem row = new RoboMenuItem(0);
		row.setGroupId(4);
		screen.onContextItemSelected(row);
		assertEquals("Listening to Morning Tone", shared());
	}

	@Test
	public void restartKeepsTheTrackPlaying() {
		// The player object must be the same after recreating and restarting the screen, so the
		// track was never reopened.
		Object player = ReflectionHelpers.getField(service, "player");
		device.controller.recreate();
		device.settle();
		device.controller.pause().stop().restart().resume();
		device.settle();
		screen = device.controller.get();

		assertSame(player, ReflectionHelpers.getField(service, "player"));
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void freshLaunchLeavesAPlayingTrackAlone() {
		list().getChildAt(1).performClick();
		device.settle();
		// Destroys the screen while Evening Tone plays, then makes binding fail so that the next
		// launch gets no connection by itself.
		device.controller.pause().stop().destroy();
		ComponentName name = new ComponentName(device.app, AudioService.class);
		shadowOf(device.app).declareComponentUnbindable(name);
		screen = device.launch();
		// The connection arrives only after the playlist has loaded, as on a slower device.
		ServiceConnection connection = ReflectionHelpers.getField(screen, "audioServiceConnection");
		// Connecting by hand after the playlist has loaded must leave Evening Tone playing, not
		// start the first track.
		connection.onServiceConnected(name, service.onBind(null));
		device.settle();

		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", service.getNowPlayingText());
		assertEquals("Evening Tone", text(R.id.track_title));
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbinds() {
		// Stopping again before the service connects must leave no bound connection; the next
		// start binds one again.
		device.controller.pause().stop();
		device.controller.restart();
		device.controller.stop();

		assertEquals(0, shadowOf(device.app).getBoundServiceConnections().size());
		device.controller.start();
		device.settle();
		assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
	}

	@Test
	public void playerErrorShowsItsMessageAsTheTitle() {
		// Fires the player's error listener; the service stops and the title shows the error
		// message.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		device.settle();

		assertTrue(service.isStopped());
		assertEquals("Could not play Morning Tone", text(R.id.track_title));
	}
}
