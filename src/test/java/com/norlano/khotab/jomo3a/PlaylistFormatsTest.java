/*
 * Checks the playlist's two outside formats. A playlist written by PlaylistLoader.write and read
 * back through load and the Playlist(loader, context) constructor must keep its items, shuffle
 * order, modes, player state and current index. PlaylistExpander.expand must turn a podcast feed
 * into one audio item for each feed item that has an enclosure. The feeds come from a JDK
 * HttpServer on a free port, which is stopped before the assertions run.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The playlist file's JSON and the podcast feed's RSS. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFormatsTest {
	/**
	 * Its private files directory is where openFileOutput writes and where load reads, so the file
	 * read back is the one just written.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void jsonRoundTripKeepsThePlaylist() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio71344/list", "Tones");
		// Each setting gets a value so that it has to survive the JSON, and the second title
		// carries non-ASCII characters to test the text encoding.
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		expander.className = "com.norlano.khotab.jomo3a.Audio71344";
		expander.language = "ar";
		Playlist saved = expander.setTracks(new String[] { "tone_a.wav", "http://localhost:8000/" },
				new String[] { "Morning", "Radio \u00e9\u0639" }, new String[] { null, "Live" },
				new String[] { "audio", "stream" }).build();
		saved.items.get(0).album = "Tones";
		saved.setCurrentIndex(1);
		saved.playerState = AudioService.State.Paused;
		// The write happens after this reading, so the loaded timestamp must lie between it and
		// the assertion's own clock reading.
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", 0))) {
			new Playlist.PlaylistLoader(saved).write(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "list.json");
		Playlist loaded = new Playlist(loader, app);

		assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		// The fields are compared as one list so that a failure shows every value at once; the
		// trailing 1 is the index set before saving.
		assertEquals(Arrays.asList(saved.id, saved.title, saved.identifier, saved.folder, saved.ownerClassName,
				saved.language, saved.repeatMode, saved.shuffleMode, saved.playerState, 1),
				Arrays.asList(loaded.id, loaded.title, loaded.identifier, loaded.folder, loaded.ownerClassName,
				loaded.language, loaded.repeatMode, loaded.shuffleMode, loaded.playerState, loaded.getCurrentIndex()));
	}

	@Test
	public void feedItemsReplaceTheFeedEntryLeavingOutBadXmlAndItemsWithoutEnclosure() throws Exception {
		HttpServer feeds = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The title tag is never closed, so this feed is not valid XML, and its entry must drop
		// out without adding items.
		serve(feeds, "/bad.xml", "<rss version=\"2.0\"><channel><language>de</language><item><title>Cut</channel></rss>");
		serve(feeds, "/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<language>fr</language><category>News</category>"
				+ "<item><title>No file</title><description>Text only</description></item>"
				+ "<item><title>One</title><description><![CDATA[The <b>first</b>]]></description>"
				+ "<enclosure url=\"http://localhost:8000/media/one.mp3\" length=\"9\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		feeds.start();
		String base = "http://localhost:" + feeds.getAddress().getPort();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Tones");
		expander.language = "en";
		try {
			expander.expand(new String[] { "tone_a.wav", base + "/bad.xml", base + "/feed.xml" },
					new String[] { "Morning", "Bad", "Good" }, new String[3],
					new String[] { "audio", "podcast", "podcast" });
		} finally {
			feeds.stop(0);
		}
		Playlist playlist = expander.build();

		assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, expander.state);
		// The audio entry stays, the bad feed gives nothing and the good feed gives only its item
		// with an enclosure, whose CDATA description keeps its markup as plain text.
		assertEquals(Arrays.asList(new AudioItem("tone_a.wav", "Morning", null, AudioItem.TrackType.AUDIO),
				new AudioItem("http://localhost:8000/media/one.mp3", "One", "The <b>first</b>", AudioItem.TrackType.AUDIO)),
				playlist.items);
		// The expander's language wins over the feeds' fr and de, while the channel's category
		// becomes the playlist's default category.
		assertEquals("en", playlist.language);
		assertEquals("News", playlist.defaultCategory);
	}

	/**
	 * Answers every request on path with status 200, the body's exact UTF-8 byte length and then
	 * the body.
	 */
	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
}
