/*
 * Reads the track, its playlist folder and the sound type from the intent extras, then passes them
 * to saveSound. saveSound picks the storage folder and the MediaStore flags for that type and
 * opens the source stream. It then stores the bytes and inserts the MediaStore row, in an order
 * that depends on the Android version. The returned content uri becomes the system default for
 * that type, and the outcome is always sent as a local broadcast.
 */
package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it, an asset under
 * the playlist folder, a remote file or a file, to the matching folder of external storage as
 * that kind of sound in MediaStore and sets it as the default. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Keys of the extras that onHandleIntent reads; the last two are the actions of the result
	 * broadcast.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app724455.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, which also selects the Ringtones folder in
		// saveSound.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so a missing item, a missing uri or any exception all end in an ERROR
		// broadcast.
		String result = BROADCAST_ERROR;
		if (item != null && item.uri != null) {
			try {
				Uri uri = saveSound(item, folder, type);
				// Reached only with a non-null uri, because saveSound throws instead of returning
				// null.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT to match this intent.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Copies the track into the external folder of its kind of sound and adds it to MediaStore.
	 * From Android 10 on MediaStore places the file itself and the copy is written through it.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		// Ringtones is used for TYPE_RINGTONE and for any type value other than notification or
		// alarm.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		String name = new File(item.uri).getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For any type other than the three known ones, all three flags are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		InputStream in;
		// An asset path is prefixed with a non-empty folder: folder "pl" and uri "bell.mp3" open
		// "pl/bell.mp3".
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.isRemote()) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		Uri uri;
		// On Q and later the row is inserted first and the bytes are written through its uri.
		// Earlier versions write the file first and then insert a row pointing to it through DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				copy(in, resolver.openOutputStream(uri));
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				in.close();
				throw new IOException("Unable to create " + dir);
			}
			File file = new File(dir, name);
			// FileOutputStream truncates, so an earlier file with the same name in that folder is
			// replaced.
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		// A null uri from either insert becomes an IOException, so onHandleIntent broadcasts
		// ERROR.
		if (uri == null) {
			throw new IOException("Unable to add " + name + " to the media store");
		}
		return uri;
	}

	/**
	 * Copies and closes both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
