/*
 * Runs SetRingtoneService to make the first bundled track the notification sound, with
 * MediaStoreProvider answering the "media" authority, and checks the broadcast it answers with.
 * setFirstTrackAsNotification sends the request and returns the last broadcast. The tests then
 * check the inserted row, the copied file and the system's default notification sound, or the
 * error when the store refuses the insert.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String SERVICE = "com.norlano.khotab.jomo3a.SetRingtoneService.";
	private static final String FOLDER = "Audio71344/playlist_496381_437239_71344";

	/** The device's media store: keeps inserted rows and answers their MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Inserted rows are kept by the URI handed back, so the tests can read what the service
		 * stored.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<Uri, ContentValues>();
		/**
		 * When this is set, insert returns null, as a failing store does.
		 */
		boolean refuses;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (refuses)
				return null;
			// The new row's id is the row count plus one, so the first insert gets id 1 appended
			// to the given URI.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// An unknown URI gives null; a known row gives the MIME type the service stored in it.
			ContentValues row = rows.get(uri);
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Device device = new Device();
	/**
	 * The provider is created and attached under the "media" authority, so the app's media store
	 * calls reach this instance.
	 */
	private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

	private Intent setFirstTrackAsNotification() {
		Resources res = device.app.getResources();
		// The item is built from entry 0 of the app's track arrays.
		AudioItem first = new AudioItem(res.getStringArray(R.array.Audio71344_track_files)[0],
				res.getStringArray(R.array.Audio71344_track_titles)[0], null, AudioItem.TrackType.AUDIO);
		Intent intent = new Intent(device.app, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", first);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		device.app.startService(intent);
		device.settle();
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		// The service's answer is taken to be the last broadcast sent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void firstBundledTrackBecomesTheNotificationSound() throws Exception {
		Intent answer = setFirstTrackAsNotification();

		assertEquals(SERVICE + "RINGTONE_SET", answer.getAction());
		// The default notification URI must point at the row the service inserted.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
		ContentValues row = media.rows.get(sound);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The copy sits in the public Notifications directory and must match the asset byte for
		// byte.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
		InputStream asset = device.app.getAssets().open(FOLDER + "/tone_a.wav");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = asset.read()) != -1; )
			bytes.write(b);
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void mediaStoreRefusingTheTrackIsAnError() {
		media.refuses = true;

		Intent answer = setFirstTrackAsNotification();

		assertEquals(SERVICE + "ERROR", answer.getAction());
		// The error message embeds the track's title through the app's format string.
		assertEquals(device.app.getString(R.string.ringtone_media_store_failed, "Morning Tone"),
				answer.getStringExtra(SERVICE + "ERROR_MESSAGE"));
		// A refused insert leaves no default notification sound.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
