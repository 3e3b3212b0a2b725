package com.ixlerel.dev14664.app724455;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file, as shown in the track info dialog. A tag the file lacks is null.
 */
public class TrackTags {

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Tags from a retriever whose data source is set; null when the file has none of them.
	 */
	static TrackTags read(MediaMetadataRetriever retriever) {
		TrackTags tags = new TrackTags();
		tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (tags.year == null) {
			// Vorbis comments carry the year as DATE
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}

		if (tags.title == null && tags.artist == null && tags.album == null && tags.year == null) {
			return null;
		}
		return tags;
	}
}
