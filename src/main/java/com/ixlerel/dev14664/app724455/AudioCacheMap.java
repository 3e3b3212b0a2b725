package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, one CacheItem per source URI, in least recently used order. Adding an
 * entry beyond the maximum size drops the oldest one and deletes its file. AudioCacheService and
 * its worker services share maps across threads, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fromUri, String filePath, boolean success);
	}

	/**
	 * Holds nothing: with a size of 0 every new entry is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static volatile String directory = "";

	public DeleteListener deleteListener;
	public CacheServiceApi.StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				String cacheFileUri = eldest.getValue().cacheFileUri;
				if (cacheFileUri != null) {
					File file = new File(getDirectory(), cacheFileUri);
					if (file.exists()) {
						boolean success = file.delete();
						DeleteListener listener = AudioCacheMap.this.deleteListener;
						if (listener != null) {
							listener.onDeleted(eldest.getKey(), file.getPath(), success);
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * The cache directory is "audio_cache" in the app's files directory.
	 */
	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio_cache").getPath();
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean hasEntry(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * The entry is pinned and has a file name, so getFilePath gives its downloaded copy.
	 */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.pinned && item.cacheFileUri != null;
	}

	/**
	 * A copy of the entry, or an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Creates the entry if there is none, as do the other setters.
	 */
	public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		synchronized (this) {
			edit(fromUri).status = status;
		}
		notifyStatus(fromUri, status);
	}

	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = edit(fromUri);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(fromUri, status);
	}

	public synchronized void setProgress(String fromUri, int progress) {
		edit(fromUri).progress = progress;
	}

	public synchronized void setPinned(String fromUri, boolean pinned) {
		edit(fromUri).pinned = pinned;
	}

	/**
	 * Sets the path the download of the URI goes to; the file keeps that path once downloaded.
	 */
	public synchronized void setTempPath(String fromUri, String tempPath) {
		CacheItem item = edit(fromUri);
		item.tempPath = tempPath;
		item.cacheFileUri = new File(tempPath).getName();
	}

	public synchronized String getTempPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.tempPath != null ? item.tempPath : "";
	}

	/**
	 * The path of the entry's file. A value that is not a key is taken as a CacheItem's
	 * cacheFileUri. Empty when there is no file name.
	 */
	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		String cacheFileUri = item != null ? item.cacheFileUri : fromUri;
		if (cacheFileUri == null || cacheFileUri.length() == 0) {
			return "";
		}
		return new File(getDirectory(), cacheFileUri).getPath();
	}

	/**
	 * A path in the cache directory named after the URI: the hex MD5 of the URI plus the URI's file
	 * extension. Example: "http://host/a.mp3" gives "<directory>/<32 hex digits>.mp3".
	 */
	public String generateTempPath(String fromUri) {
		StringBuilder name = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		if (extension != null && extension.length() > 0) {
			name.append('.').append(extension);
		}
		return new File(getDirectory(), name.toString()).getPath();
	}

	/**
	 * Adds the entries of other, which win over entries of this map with the same URI.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries = other.copyItems();
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/**
	 * Writes the entries, oldest first: their count, then URI, file name ("" for none), status name
	 * and pinned flag of each. The file is replaced only when the whole map is written.
	 */
	void write(File file) throws IOException {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream stream = atomicFile.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(stream);
			synchronized (this) {
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.cacheFileUri != null ? item.cacheFileUri : "");
					out.writeUTF(item.status.name());
					out.writeBoolean(item.pinned);
				}
			}
			out.flush();
			atomicFile.finishWrite(stream);
		} catch (IOException e) {
			atomicFile.failWrite(stream);
			throw e;
		}
	}

	/**
	 * Reads a map that write stored. A missing file is a FileNotFoundException.
	 */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new AtomicFile(file).openRead());
		try {
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String fromUri = in.readUTF();
				String cacheFileUri = in.readUTF();
				item.cacheFileUri = cacheFileUri.length() > 0 ? cacheFileUri : null;
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				cache.items.put(fromUri, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return cache;
	}

	private Map<String, CacheItem> copyItems() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				copy.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
		return copy;
	}

	private CacheItem edit(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
		CacheServiceApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}
}
