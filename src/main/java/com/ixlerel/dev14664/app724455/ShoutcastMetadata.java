package com.ixlerel.dev14664.app724455;

/**
 * What a SHOUTcast v1 server tells on its status page (7.html):
 * current listeners, stream status, peak, max, unique listeners, bitrate and song title. The one
 * instance returned by empty() means "no metadata" and is compared by identity.
 */
public class ShoutcastMetadata {

	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int serverStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private ShoutcastMetadata(int currentListeners, int serverStatus, int peakListeners,
			int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html page, e.g. "<html><body>3,1,5,32,2,128,Artist - Song</body></html>". The
	 * tags are dropped; six numbers come first and the song title is the rest, commas and all.
	 * Null, "" or any other text gives empty().
	 */
	public static ShoutcastMetadata parse(String text) {
		if (text == null) {
			return EMPTY;
		}

		String[] values = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return EMPTY;
		}

		try {
			return new ShoutcastMetadata(Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	/**
	 * The song now playing; "" when the server names none, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
