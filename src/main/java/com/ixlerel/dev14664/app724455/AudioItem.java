package com.ixlerel.dev14664.app724455;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is kept in the screens' saved state and sent to other services, so
 * every field travels through the Parcel.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track. The lower-case constant name is the word used in the track types arrays:
	 * asset, remote, stream or playlist.
	 */
	public enum Type {
		/** a file bundled in the app's assets, under the playlist's folder */
		ASSET,
		/** an audio file at a URL */
		REMOTE,
		/** a live stream at a URL */
		STREAM,
		/** an .m3u or .pls file at a URL, replaced by its tracks when the playlist is expanded */
		PLAYLIST;

		/**
		 * The type named by a word of the track types arrays.
		 */
		public static Type fromWord(String word) {
			return valueOf(word.trim().toUpperCase(Locale.US));
		}

		public String word() {
			return name().toLowerCase(Locale.US);
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String title;
	/** asset path relative to the playlist folder, or the URL of a remote track */
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		uri = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * The "no item" value: it matches no item, itself included.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.STREAM;
	}

	/**
	 * True when the uri is a web link that may be appended to share text.
	 */
	public boolean hasShareableUri() {
		return isRemote() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Whether this is the same track as the given item; false for null and for empty().
	 */
	public boolean matches(AudioItem item) {
		return this != EMPTY && item != EMPTY && areEqual(this, item);
	}

	/**
	 * Same track: same uri, title and type. Either argument may be null.
	 */
	public static boolean areEqual(AudioItem item1, AudioItem item2) {
		if (item1 == item2) return true;
		if (item1 == null || item2 == null) return false;
		return TextUtils.equals(item1.uri, item2.uri) && TextUtils.equals(item1.title, item2.title)
				&& item1.type == item2.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
