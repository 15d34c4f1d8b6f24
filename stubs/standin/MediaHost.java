/*
 * Stand-in for the app's remote hosts, which are not reachable here: the podcast host (an RSS 2.0
 * feed of episodes and the episode files) and the live-stream server (an endless audio stream and
 * its "7.html" status line). It serves the audio files in stubs/media on localhost only.
 * Port: system property standin.port, 8000 by default.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaHost {
	private static final int HEADER = 44;

	private final HttpServer server;
	private final File[] files;
	private final String base;
	private final int maxListeners = Integer.getInteger("standin.maxListeners", 100);
	private final long started = System.currentTimeMillis();
	private final Set<String> addresses = new HashSet<String>();
	private int listeners;
	private int peak;

	private MediaHost(int port) throws IOException {
		File dir = new File(System.getProperty("standin.media", "stubs/media"));
		File[] found = dir.listFiles();
		files = found != null ? found : new File[0];
		Arrays.sort(files);
		base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static MediaHost start(int port) throws IOException {
		return new MediaHost(port);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MediaHost host = start(Integer.getInteger("standin.port", 8000));
		System.out.println("Stand-in host: " + host.base + "/feed.xml, " + host.base + "/ and " + host.base + "/7.html");
	}

	private void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/")) {
			stream(exchange);
		} else if (path.equals("/7.html")) {
			send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/feed.xml")) {
			send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
		} else {
			File file = path.startsWith("/media/") ? find(path.substring(7)) : null;
			if (file != null)
				send(exchange, 200, type(file), Files.readAllBytes(file.toPath()));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private File find(String name) {
		for (File file : files) {
			if (file.getName().equals(name))
				return file;
		}
		return null;
	}

	private static String type(File file) {
		String name = file.getName();
		return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/wav";
	}

	private static String title(File file) {
		String name = file.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String feed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>Stand-in Podcast</title><link>" + base + "/</link><description>Episodes served by the stand-in host"
				+ "</description><language>en</language><category>Music</category>\n");
		for (File file : files) {
			rss.append("<item><title>").append(xml(title(file))).append("</title><description>")
					.append(xml(file.getName() + ", " + file.length() + " bytes")).append("</description><enclosure url=\"")
					.append(base).append("/media/").append(file.getName()).append("\" length=\"").append(file.length())
					.append("\" type=\"").append(type(file)).append("\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	/** Bytes per second of a file's audio, from its WAV header. */
	private static int byteRate(byte[] wav) {
		return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
	}

	private byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** The file on air now: the station plays the files one after another from its start. */
	private int onAir() throws IOException {
		long total = 0;
		long[] ends = new long[files.length];
		for (int i = 0; i < files.length; ++i) {
			byte[] wav = read(files[i]);
			total += (wav.length - HEADER) * 1000L / byteRate(wav);
			ends[i] = total;
		}
		long now = total > 0 ? (System.currentTimeMillis() - started) % total : 0;
		for (int i = 0; i < ends.length; ++i) {
			if (now < ends[i])
				return i;
		}
		return 0;
	}

	private synchronized String status() throws IOException {
		if (files.length == 0)
			return "<html><body>" + listeners + ",0," + peak + "," + maxListeners + "," + addresses.size() + ",0,</body></html>";
		int index = onAir();
		byte[] wav = read(files[index]);
		return "<html><body>" + listeners + ",1," + peak + "," + maxListeners + "," + addresses.size() + ","
				+ byteRate(wav) * 8 / 1000 + "," + title(files[index]) + "</body></html>";
	}

	private synchronized void listen(String address, int change) {
		listeners += change;
		peak = Math.max(peak, listeners);
		addresses.add(address);
	}

	/** Sends the files on air in a loop at their own pace until the listener hangs up. */
	private void stream(HttpExchange exchange) throws IOException {
		if (files.length == 0) {
			send(exchange, 503, "text/plain", "nothing on air".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		listen(address, 1);
		try {
			int index = onAir();
			byte[] first = read(files[index]);
			byte[] header = Arrays.copyOf(first, HEADER);
			Arrays.fill(header, 40, 44, (byte) 0xff);
			out.write(header);
			while (true) {
				byte[] wav = read(files[index]);
				int chunk = Math.max(byteRate(wav) / 10, 1);
				for (int at = HEADER; at < wav.length; at += chunk) {
					out.write(wav, at, Math.min(chunk, wav.length - at));
					out.flush();
					Thread.sleep(100);
				}
				index = (index + 1) % files.length;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The listener hung up.
		} finally {
			listen(address, -1);
		}
	}
}
