/*
 * Checks that AssetLoadTask and AudioLoadTask read title, artist, album and year and pass them to
 * a TrackTagsCallback. Each test first registers tags with ShadowMediaMetadataRetriever for a data
 * source. It then runs the task to completion with RemoteLoadTaskTest.runToEnd and reads what was
 * collected in results, where a null entry means no tags.
 */
package com.ixlerel.dev14664.app724455;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaMetadataRetriever is shadowed under Robolectric: each test gives the shadow the tags of
 * its data source.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTagsLoadTest {

	private final List<TrackTags> results = new ArrayList<>();
	private final TrackTagsCallback callback = new TrackTagsCallback() {
		@Override
		public void onTagsLoaded(TrackTags tags) {
			results.add(tags);
		}
	};

	/**
	 * Registers the title, a fixed artist and album, and "2020" under the given year key, so one
	 * helper serves both the DATE and the YEAR case.
	 */
	private static void addTags(DataSource source, String title, int yearKey) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Stand-in Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Stand-in Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, yearKey, "2020");
	}

	private static void assertTags(String title, TrackTags tags) {
		assertEquals(title, tags.title);
		assertEquals("Stand-in Artist", tags.artist);
		assertEquals("Stand-in Tones", tags.album);
		assertEquals("2020", tags.year);
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audioplayer_1588742768_122bb414c8/playlist_3/tone_a.ogg");
		// a Vorbis comment gives the year as DATE
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				"First Tone", METADATA_KEY_DATE);

		// The data source was built from the descriptor, offset and length of this same asset file
		// descriptor, which is what the task receives.
		AssetLoadTask task = new AssetLoadTask(callback);
		task.execute(afd);
		RemoteLoadTaskTest.runToEnd(task);

		assertEquals(1, results.size());
		// The year was registered under DATE yet must come back in tags.year.
		assertTags("First Tone", results.get(0));
	}

	@Test
	public void fileTagsAreReadAndUntaggedFileGivesNull() throws Exception {
		String tagged = new File("stubs/shoutcast/tone_b.ogg").getAbsolutePath();
		addTags(DataSource.toDataSource(tagged), "Second Tone", METADATA_KEY_YEAR);
		String untagged = new File("stubs/shoutcast/stream.ogg").getAbsolutePath();

		AudioLoadTask task = new AudioLoadTask(callback);
		task.execute(tagged);
		RemoteLoadTaskTest.runToEnd(task);
		// A task can be executed only once, so the untagged file gets a new task; the runs are
		// sequential, so results keep their order.
		task = new AudioLoadTask(callback);
		task.execute(untagged);
		RemoteLoadTaskTest.runToEnd(task);

		assertEquals(2, results.size());
		assertTags("Second Tone", results.get(0));
		// No tags were registered for stream.ogg, so the callback receives null.
		assertNull(results.get(1));
	}
}
