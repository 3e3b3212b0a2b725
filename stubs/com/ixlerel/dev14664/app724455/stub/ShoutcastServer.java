package com.ixlerel.dev14664.app724455.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast (v1) server, for trying the app without one. It listens on localhost
 * only, by default on port 8765, and serves:
 * <ul>
 * <li>/7.html: the status page, "current,status,peak,max,unique,bitrate,song title", with the
 * listener counts taken from its own open stream connections (unique by client address)</li>
 * <li>/&lt;name&gt;: the file of that name in its folder (stubs/shoutcast/: playlist.pls and the
 * audio files it lists)</li>
 * <li>any other path, e.g. /stream: the live stream, the folder's stream.ogg sent over and over
 * at the bitrate until the listener hangs up</li>
 * </ul>
 * Run from the project folder: java stubs/com/ixlerel/dev14664/app724455/stub/ShoutcastServer.java [port [song title]]
 */
public class ShoutcastServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_FOLDER = "stubs/shoutcast";
	public static final String STREAM_FILE = "stream.ogg";
	public static final int MAX_LISTENERS = 32;
	/** kbit/s; also the pace of the stream */
	public static final int BITRATE = 16;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<InetAddress, Integer> listeners = new HashMap<>();
	private final String songTitle;
	private volatile boolean running = true;
	private int currentListeners;
	private int peakListeners;

	public ShoutcastServer(int port, File folder, String songTitle) throws IOException {
		this.folder = folder;
		this.songTitle = songTitle;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String title = args.length > 1 ? args[1] : "Stand-in Station - Test Tone";
		ShoutcastServer server = new ShoutcastServer(port, new File(DEFAULT_FOLDER), title);
		System.out.println("Stand-in SHOUTcast server on http://localhost:" + server.getPort()
				+ "/ (stream: /stream, status: /7.html), serving " + server.folder.getAbsolutePath());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File(folder, name);
			if (name.equals("7.html")) {
				sendStatus(exchange);
			} else if (name.length() > 0 && name.indexOf('/') < 0 && file.isFile()) {
				sendFile(exchange, file);
			} else {
				sendStream(exchange);
			}
		} finally {
			exchange.close();
		}
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String body;
		synchronized (listeners) {
			body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS
					+ "," + listeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".pls") ? "audio/x-scpls"
				: name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		copy(file, exchange.getResponseBody(), 0);
	}

	private void sendStream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (listeners) {
			Integer count = listeners.get(address);
			listeners.put(address, count == null ? 1 : count + 1);
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (running) {
				copy(new File(folder, STREAM_FILE), out, BITRATE * 1000 / 8);
			}
		} catch (IOException e) {
			// the listener hung up
		} finally {
			synchronized (listeners) {
				int count = listeners.get(address);
				if (count > 1) {
					listeners.put(address, count - 1);
				} else {
					listeners.remove(address);
				}
				currentListeners--;
			}
		}
	}

	/**
	 * Copies a file; with bytesPerSecond above 0, paced to that rate.
	 */
	private void copy(File file, OutputStream out, int bytesPerSecond) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[bytesPerSecond > 0 ? bytesPerSecond / 10 : 8192];
			int count;
			while ((count = in.read(buffer)) != -1 && running) {
				out.write(buffer, 0, count);
				if (bytesPerSecond > 0) {
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			throw new IOException("stopped");
		} finally {
			in.close();
		}
	}
}
