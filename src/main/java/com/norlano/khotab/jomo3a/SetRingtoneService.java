/*
 * Handles each intent on the IntentService worker thread, one at a time, to make a track the
 * device's default sound of a type. It opens the track as a bundled asset or as its cached
 * download and copies it into the public folder for the type. It then replaces any media store row
 * for that path with a new one flagged for the type, sets that row as the default and broadcasts
 * RINGTONE_SET. Each failure broadcasts ERROR with a message and stops.
 */
package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the device's public folder for a sound type, adds it to the media store
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.norlano.khotab.jomo3a.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		InputStream in;
		String fileName;

		try {
			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.uri);
				fileName = item.uri;
			} else {
				// Only a track already in the download cache can be used; nothing is downloaded
				// here.
				File cached = new File(new AudioCacheMap().createTempPath(item.uri));

				if (!cached.isFile()) {
					sendError(getString(R.string.ringtone_track_not_downloaded, item.title));
					return;
				}
				in = new FileInputStream(cached);
				// The copy takes the URI's last path segment as its name, so ".../ep/12.mp3" gives
				// "12.mp3", or the cache file's name when the URI has none.
				fileName = Uri.parse(item.uri).getLastPathSegment();
				if (fileName == null || fileName.length() == 0)
					fileName = cached.getName();
			}
		} catch (IOException e) {
			sendError(getString(R.string.ringtone_track_not_readable, item.title));
			return;
		}

		File dir = Environment.getExternalStoragePublicDirectory(publicDirectory(type));
		File file = new File(dir, fileName);

		try {
			// The result is ignored; a folder that can't be made shows up as the copy's
			// IOException and its error broadcast.
			dir.mkdirs();
			// A file of the same name in that folder is overwritten.
			copy(in, file);
		} catch (IOException e) {
			sendError(getString(R.string.ringtone_copy_failed, file.getPath()));
			return;
		}

		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
		// Exactly one of the three flags is true for the ringtone, notification and alarm types;
		// another type sets none, while its file goes to the ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A row left from an earlier copy of the same file is replaced.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(contentUri, values);

		if (uri == null) {
			sendError(getString(R.string.ringtone_media_store_failed, item.title));
			return;
		}

		// The new row's URI becomes the system default for the chosen type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		Intent set = new Intent(PREFIX + "RINGTONE_SET");
		set.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(set);
	}

	private static String publicDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String mimeType(String fileName) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());

		return mime != null ? mime : "audio/*";
	}

	/**
	 * Closes both streams on success and on failure, the output first, so the caller never closes
	 * the input.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);

			try {
				byte[] buffer = new byte[8192];
				int n;

				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void sendError(String message) {
		Intent error = new Intent(PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(PREFIX + "ERROR_MESSAGE", message);
		sendBroadcast(error);
	}
}
