/*
 * Runs a background service that keeps one active audio cache map, starts file downloads into it,
 * and reports every outcome as a local AudioCache broadcast. Requests arrive as start commands or
 * bound calls, and work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four inner receivers pick up the replies from those components.
 * activeDownloadCount and pendingDownloads decide when the service leaves the foreground and
 * saves. savingFileName and loadingFileName drop repeated requests for a file already in flight.
 * The static sharedCaches map holds cache maps by file name across requests. onCreate must
 * register the receivers before any request arrives, and onDestroy unregisters them and then
 * saves.
 */
package com.ixlerel.dev14664.app724455;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi through the public final methods further down, which bound clients
 * reach through the ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

	/**
	 * Static, so entries outlive any one service instance. It is null until the first
	 * putSharedCache call, and it is a ConcurrentHashMap once created.
	 */
	private static Map<String, AudioCacheMap> sharedCaches;

	/**
	 * Acts on FileDownloader broadcasts only when they name the current cache file, or when the
	 * current map already has an entry for the URI. A broadcast for another cache file with an
	 * unknown URI is ignored here, except for the forwarding step on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheFilename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.AUDIO_CACHE_FILENAME");

			// true when the download belongs to the currently active cache file
			boolean isCurrentCacheFile = cacheFilename != null && cacheFilename.equals(currentFileName);

			// Recording the URI as pending lets the later DOWNLOADED, CANCELLED or ERROR broadcast
			// for it decrement activeDownloadCount.
			if ("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cache.hasEntry(fromUri)) {
						String filePath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, filePath);
					}
				}
			}

			if ("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cache.hasEntry(fromUri)) {
						String filePath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH");
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// The autoplay PendingIntent rides along in the FileDownloader broadcast.
						// A PendingIntent that has already been cancelled is skipped silently.
						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// nop
								}
							}
						}

						// This must be read before the URI is removed from pendingDownloads, or
						// isPendingDownload would always be false. Example: with two URIs pending
						// and a count of 2, the first DOWNLOADED leaves the count at 1. The second
						// brings it to 0, which saves the cache and leaves the foreground.
						boolean update = isCurrentCacheFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// The set is reset to null when it empties, so a null set means
							// nothing is pending.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);

						if (update) {
							--activeDownloadCount;
							// The count is clamped at zero, so an extra terminal broadcast cannot
							// push it below zero. stopForeground(true) also removes the download
							// notification.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file is passed to
					// AudioCacheUpdater, together with all the original extras plus the file name,
					// key and path. This runs even when the current map also had an entry and was
					// updated above. AudioCacheUpdaterReceiver handles the reply.
					if (!isCurrentCacheFile) {
						String filePath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& filePath != null && !filePath.isEmpty()) {
							Intent updaterIntent = new Intent("com.ixlerel.dev14664.app724455.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.ixlerel.dev14664.app724455.extra.KEY", fromUri);
							updaterIntent.putExtra("com.ixlerel.dev14664.app724455.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cache.hasEntry(fromUri)) {
						long progressBytes = intent.getLongExtra("com.ixlerel.dev14664.app724455.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev14664.app724455.extra.TOTAL_BYTES", 0L);

						String fullpath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH");
						// Keeps only the part after the last '/' or, failing that, after the last
						// '\\'. For example, "/music/a/b.mp3" gives "b.mp3", a path with no
						// separator is used whole, and a null path shows "".
						String filename = "";
						if (fullpath != null) {
							int sepIndex = fullpath.lastIndexOf('/');
							if (sepIndex < 0) sepIndex = fullpath.lastIndexOf('\\');
							if (sepIndex >= 0) {
								filename = fullpath.substring(sepIndex + 1);
							} else {
								filename = fullpath;
							}
						}
						Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
						// Uses the same id as startForeground, so this replaces the ongoing
						// foreground notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// Uses the same pending-count bookkeeping as DOWNLOADED, but without pinning, autoplay
			// or a downloaded broadcast.
			if ("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cache.hasEntry(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

						boolean update = isCurrentCacheFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						if (update) {
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCacheFile || cache.hasEntry(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE");
						// When the downloader sends a message, it goes out in the FILE extra.
						// Otherwise broadcastError sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}

						boolean update = isCurrentCacheFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if (update) {
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Reacts only to the file name held in savingFileName. Clearing that name lets saveCacheFile
	 * accept the next save of the same file, which it would otherwise drop as a duplicate.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime forward. After a cancelled or
					// failed save, hasPendingChanges stays true and the next saveCurrentCache
					// tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					// If pendingLoadFileName holds a name, the load for it starts only after the
					// save has ended, then the name is cleared.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;
	private long lastSaveTime;

	/**
	 * Handles AudioCacheLoader replies. The MERGE_AND_DELETE extra separates merges requested by
	 * mergeAndDeleteCache from ordinary loads started by loadCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", false);
					// Merge path: the map loaded for the other file takes the current map's
					// entries, becomes the current map and is registered under currentFileName.
					// The other file is then deleted in the background and marked not found, and
					// its sharedCaches entry is dropped. If no map was registered under that name,
					// nothing happens and no LOADED goes out.
					if (mergeAndDelete) {
						boolean successMerge = false;
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFileName)) {
								AudioCacheMap tempCache = getSharedCache(filename);
								if (tempCache != null) {
									if (tempCache != null) {
										tempCache.deleteListener = deleteListener;
										tempCache.statusListener = cacheStatusListener;
										if (tempCache != cache && cache != null) {
											tempCache.merge(cache);
										}
										cache = tempCache;
										putSharedCache(currentFileName, cache);
										successMerge = true;
									}

									File tempFile = getFileStreamPath(filename);
									String path = tempFile.getAbsolutePath();
									if (tempFile.exists()) {
										new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onResult(boolean succeeded) {
												// NOP
											}
										}).execute(path);
									}

									// The not-found mark makes mergeAndDeleteCache skip this file
									// from now on, so it is never requested again.
									markNotFound(AudioCacheService.this, filename);

									if (filename != null && filename.length() > 0
											&& sharedCaches != null) {
										sharedCaches.remove(filename);
									}

								}
							}
						}
						if (successMerge) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A LOADED for a file other than currentFileName is ignored, since the
						// user has switched away. switchCache with merge keeps entries that were
						// added in memory while the load ran. If no map is registered, switchCache
						// calls loadCache again, but that call returns at once because
						// loadingFileName still holds this name.
						if (filename.equals(currentFileName)) {
							switchCache(filename, true);
							if (filename.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}

			// On a merge request, a missing file is only recorded as not found and no error is
			// broadcast. An ordinary load reports an error only if it is the one in flight.
			if ("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", false);
				// Errors from merge requests are dropped without marking the file, so a later
				// mergeAndDeleteCache tries it again.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFileName;

	/**
	 * Handles AudioCacheUpdater replies for downloads that belonged to a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String filePath = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// nop
							}
						}
					}

					// A URI still pending here is one whose DOWNLOADED broadcast skipped the
					// count, for example because the current map had no entry for it. The count is
					// settled here instead. Otherwise the count was already handled, and only the
					// downloaded broadcast is repeated.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, filePath);
					}
				}

				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean update = isPendingDownload(fromUri);
					if (update) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean update = isPendingDownload(fromUri);
					if (update) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Bumped on each status change and on each completed load. It is compared with lastSaveTime in
	 * hasPendingChanges.
	 */
	private long lastActivityTime;

	/**
	 * An empty string means no cache file has been chosen yet. Save and load requests without a
	 * file name fall back to this value.
	 */
	private String currentFileName = "";
	private String pendingLoadFileName = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Attached to every map this service creates or adopts. On failure it turns the result into a
	 * localized error message broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleted(String fromUri, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, filePath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * deleteListener is declared above this line because Java runs field initializers in text
	 * order. The status listener is only attached in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Passed as the first constructor argument to every new AudioCacheMap built by this service.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	private CacheServiceApi.StatusListener externalListener;
	/**
	 * Each status change counts as activity, so the next saveCurrentCache writes the file. The
	 * change is then broadcast locally and forwarded to externalListener when that is set.
	 */
	private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {

		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(fromUri, status);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.init(this);
		AudioCacheMap.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8.0 and later need the "audio_cache" channel to exist before
		// getNotificationBuilder's notifications can be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a null map or the AudioCacheMap.EMPTY map with a fresh one before the status
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		cache.statusListener = cacheStatusListener;

		// Each receiver is registered only once, and only for its own actions. Resetting
		// savingFileName and loadingFileName at registration means no stale request blocks a new
		// one.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixlerel.dev14664.app724455.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixlerel.dev14664.app724455.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed. Unknown
	 * actions fall through to that return.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.START")) {
		// Service started
		} else if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
			// A missing or empty name falls back to currentFileName. If that is also empty,
			// saveCacheFile ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED true, lastActivityTime 5000 and lastSaveTime 5000,
			// nothing is saved. At 5001 the save runs.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.ixlerel.dev14664.app724455.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private int activeDownloadCount;

	/**
	 * One increment per started download. The matching decrements are in the receivers, and the
	 * last decrement leaves the foreground.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: lastActivityTime 5000 against lastSaveTime 4000 returns true, and equal times
	 * return false.
	 */
	private boolean hasPendingChanges() {
		return lastActivityTime > lastSaveTime;
	}

	private void saveCurrentCache() {
		if (hasPendingChanges()) {
			saveCacheFile(currentFileName, cache);
		}
	}

	private void saveCache(String filename) {
		saveCacheFile(filename, cache);
	}

	/**
	 * The saver intent carries only the file name. The map itself is published in sharedCaches
	 * under that name first. A second request for a file already being saved returns without doing
	 * anything.
	 */
	private void saveCacheFile(String filename, AudioCacheMap localCache) {
		if (filename != null && filename.length() > 0 && localCache != null) {
			if (filename.equals(savingFileName)) return;
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putSharedCache(filename, localCache);
			saverIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Ignores empty names and names already loading. Unlike saves, the loader is started with
	 * startService rather than as a foreground service.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFileName)) return;
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loaderIntent);
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * A null map removes the entry for the name. A null or empty name is ignored. The map is
	 * created lazily on the first valid call.
	 */
	public static void putSharedCache(String filename, AudioCacheMap localCache) {
		if (filename != null && filename.length() > 0) {
			if (sharedCaches == null) {
				sharedCaches = new ConcurrentHashMap<>();
			}
			if (sharedCaches != null) {
				if (localCache != null) {
					sharedCaches.put(filename, localCache);
				} else {
					sharedCaches.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getSharedCache(String filename) {
		if (filename != null && filename.length() > 0 && sharedCaches != null) {
			return sharedCaches.get(filename);
		}
		return null;
	}

	/**
	 * Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences. apply
	 * writes the flag asynchronously.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips files already marked not found and the current file. The result comes back as a LOADED
	 * with MERGE_AND_DELETE, and the merge path of the loader receiver handles it.
	 */
	public final void mergeAndDeleteCache(String filename) {
		if (filename.length() > 0) {
			boolean isNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!isNotFound && !filename.equals(currentFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
				loaderIntent.putExtra("com.ixlerel.dev14664.app724455.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * With no registered map for the name, the service starts on a fresh empty map, registers it
	 * and requests a load. Entries in the previous map are not carried over in that case. With a
	 * registered map, the service adopts it, reattaches its listeners and, when merge is set,
	 * folds the previous map into it. currentFileName changes last.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap tempCache = getSharedCache(filename);
		if (tempCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			putSharedCache(filename, cache);
			loadCache(filename);
		} else {
			tempCache.deleteListener = deleteListener;
			tempCache.statusListener = cacheStatusListener;
			if (merge && cache != null) {
				if (tempCache != cache) {
					tempCache.merge(cache);
				}
			}
			cache = tempCache;
		}
		currentFileName = filename;
	}

	/**
	 * Cases: the same name does nothing. With no current name, the switch merges, so entries
	 * collected before any file was chosen are kept. Otherwise the old map is registered and saved
	 * under the old name, and then the switch happens without a merge. Example: going from "a" to
	 * "b" saves "a" first, then loads or adopts "b".
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				putSharedCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * The URIs whose start was seen by this service and whose outcome is still awaited. It is
	 * created lazily and set back to null when it empties.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null && pendingDownloads.contains(fromUri));
	}

	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * One builder is reused for every notification. Progress updates therefore change the same
	 * builder, and its content text and progress carry over into later builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or just started. It returns
	 * false for a null or empty URI, a missing cache, or no network. The service enters the
	 * foreground before the downloader starts, and the URI is marked pending after, ready for the
	 * receivers' decrement.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				// A cached entry whose file has gone from disk is downloaded again instead of
				// being reported as already in cache.
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}

			if (NetworkChecker.isAvailable()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				String tempPath = cache.generateTempPath(fromUri);
				cache.setTempPath(fromUri, tempPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.ixlerel.dev14664.app724455.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.ixlerel.dev14664.app724455.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startDownloadForeground(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				addPendingDownload(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The outcome returns as a CANCELLED
	 * broadcast, where the pending count is settled.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev14664.app724455.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev14664.app724455.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev14664.app724455.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached entry, even though deleting the file happens asynchronously and
	 * may still fail. If the file is already missing, the entry is unpinned and reset to READY
	 * without a deleted broadcast.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
				if (cache.isCached(fromUri)) {
					final String filePath = cache.getFilePath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						if (new File(filePath).exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean succeeded) {
									if (succeeded) {
										cache.setPinned(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
										broadcastDeleted(fromUri, filePath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							}).execute(filePath);
						} else {
							cache.setPinned(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
		}

		return false;
	}

	/**
	 * This accessor and the ones after it return neutral values once onDestroy has set cache to
	 * null.
	 */
	public final String getCachePath() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String fromUri) {
		if (cache != null) {
			return cache.hasEntry(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	public final void setPinned(String fromUri, boolean pinned) {
		if (cache != null) cache.setPinned(fromUri, pinned);
	}

	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		if (cache != null) cache.setProgressAndStatus(fromUri, progress, status);
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		}
		return "";
	}

	public final String getTempPath(String fromUri) {
		if (cache != null) {
			return cache.getTempPath(fromUri);
		}
		return "";
	}

	/**
	 * Receivers come off first, so no late broadcast reaches a null cache. Clearing savingFileName
	 * lets the final save through. The listeners are detached because the map can stay in the
	 * static sharedCaches after this instance is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each bind gets a new binder wrapping this service. Returning true from onUnbind asks Android
	 * to call onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Each broadcast goes through the local manager with CATEGORY_DEFAULT, which matches the
	 * category that listeners in this app filter on.
	 */
	final void broadcastDownloading(String fromUri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(String fromUri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status travels as the enum constant's name, and the URI travels in the FILE extra.
	 */
	final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.STATUS", status.name());
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String filePath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Shares the ERROR action with broadcastError, but puts the text in ERROR_MESSAGE and the URI
	 * in FILE.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev14664.app724455.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.ixlerel.dev14664.app724455.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
