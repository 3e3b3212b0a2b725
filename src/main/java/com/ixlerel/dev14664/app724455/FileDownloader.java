/*
 * Runs file downloads on the IntentService worker thread and reports each stage as a local
 * broadcast (downloading, progress, downloaded, cancelled or error), each carrying the request's
 * extras plus the source URI. onHandleIntent reads the request, and downloadFile resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to FileFetcher with a ProgressListener.
 * Cancel requests are caught in onStartCommand on the main thread, so they can act while a
 * download runs. The volatile cancelled flags on the service and on the listener are the state the
 * two threads share.
 */
package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel or by onDestroy, and read on the worker thread once the fetch
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Identify the download being handled; written in onHandleIntent and read in onStartCommand to
	 * match cancel requests.
	 */
	private volatile long timestamp;
	private volatile String sourceUri;
	/**
	 * Listener of the running download; a cancel flips its flag, and reportProgress hands that
	 * flag back to FileFetcher.
	 */
	ProgressListener progressListener;

	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method depends on this being set here.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.ixlerel.dev14664.app724455.FileDownloader.action.CANCEL")) {

				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.ixlerel.dev14664.app724455.extra.TIMESTAMP", 0L);

				// a cancel request older than the current download is ignored
				boolean timeIsRecent = (this.timestamp == 0L || timestamp == 0L || !(timestamp < this.timestamp));
				// A cancel with no FROM_URI cancels whatever is running. Otherwise the URI must
				// equal the current sourceUri and the request must not be older: current 200 and
				// cancel 150 is ignored, and 0 on either side skips the time check.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timeIsRecent)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					sendCancelledBroadcast(sourceUri, intent);
					stopSelf();
				}
			}
		}

		// The super call also queues cancel intents, which onHandleIntent then drops.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// a cancel was handled in onStartCommand
		if ("com.ixlerel.dev14664.app724455.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		// Stored in fields before downloading so that a later cancel can be matched against this
		// download.
		sourceUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ixlerel.dev14664.app724455.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev14664.app724455.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.OVERWRITE", true);

		// A missing URI or path reports an ERROR broadcast and fetches nothing.
		if (sourceUri == null || toPath == null) {
			sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancel is checked first, so a cancelled download reports CANCELLED even when a file came
		// back.
		if (cancelled) {
			sendCancelledBroadcast(sourceUri, intent);
			return;
		}
		// A null file means downloadFile has already sent an ERROR broadcast.
		if (file != null) {
			String fromUri = sourceUri;
			String absolutePath = file.getAbsolutePath();
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				resultIntent.putExtras(intent.getExtras());
			}
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
			// Overrides the copied TO_PATH with the resolved path, which may be a file inside the
			// requested directory.
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", absolutePath);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);

		// For a directory target the file name is guessed from the URI, for example ".../song.mp3"
		// gives dl/song.mp3; a null name throws IllegalArgumentException to the caller.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// With overwrite off, an existing file counts as success without fetching, so DOWNLOADED
		// follows with no DOWNLOADING or progress broadcasts.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager.WifiLock wifiLock = null;

		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees it; a failed
				// acquire is only logged and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String path = file.getAbsolutePath();
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADING");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				resultIntent.putExtras(intent.getExtras());
			}
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
			resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", path);
			broadcastManager.sendBroadcast(resultIntent);

			// The listener gets its own copy of the request intent for its progress broadcasts.
			progressListener = new ProgressListener(fromUri, new Intent(intent));
			// a cancel that came before the listener is kept
			progressListener.cancelled = cancelled;

			// An IOException from the fetch becomes an ERROR broadcast and a null result.
			FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Runs on every exit path, including the IllegalArgumentException thrown above.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void sendCancelledBroadcast(String fromUri, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.CANCELLED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			resultIntent.putExtras(intent.getExtras());
		}
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			resultIntent.putExtras(intent.getExtras());
		}
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Implements FileFetcher's callbacks: it stores the total size, sets how many bytes pass
	 * between reports, and sends PROGRESS broadcasts until cancelled.
	 */
	final class ProgressListener implements FileFetcher.FetchListener {

		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent intent;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getUpdateThreshold() {
			// 5% of the total, but never under 2 MiB: a total of 100,000,000 gives 5,000,000,
			// while 10,000,000 or an unknown 0 gives 2,097,152.
			return Math.max((int)(totalBytes * 0.05), 1024*1024*2);
		}
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		@Override
		public final boolean reportProgress(long progressBytes) {
			// After a cancel no more PROGRESS is sent, and the returned true tells the fetcher.
			if (!cancelled) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.PROGRESS");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					resultIntent.putExtras(intent.getExtras());
				}
				resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
				resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.PROGRESS_BYTES", progressBytes);
				resultIntent.putExtra("com.ixlerel.dev14664.app724455.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(resultIntent);
			}
			return cancelled;
		}
	}
}
