/*
 * Runs the cloud on loopback for each test. before() starts an HTTP server on a free port and a
 * relay listener on 6379. The HTTP server answers /getServer with config JSON that points back at
 * itself, answers /media/getvideos with a list of everything in files, and answers any other path
 * with the file named by its last segment. The relay listener greets each connection with status
 * and answers pings. Tests call start or connect to build main with its preferences aimed at this
 * server, then drive it with command and waitUntil while the server threads fill requests and
 * received. after() ends the cart's relay thread, waits for port 9666 and closes both servers.
 */
package com.quareria.cart;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The vendor's cloud on loopback for the tests (config and file server on a free port, relay on
 * 6379) and the cart that connects to it. After each test the cart's relay thread ends and port
 * 9666, which the thread binds, is free again.
 */
public class CartFixture extends ExternalResource {
	/**
	 * Response bodies keyed by the last path segment. /media/getvideos also lists every entry, so
	 * a file added before connect is fetched by downloadAll. The map is concurrent because HTTP
	 * handler threads read it while the test writes to it.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Each request URI with its query string, in arrival order, so tests can assert exact queries.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Every line the cart sent on any relay connection; command counts the "OK" lines here.
	 */
	final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * Read on each /getServer request, so a test must set it before connect for it to take effect.
	 */
	volatile String version = "1.0";
	/**
	 * Sent as the first line of each new relay connection, so a change reaches the cart only after
	 * it reconnects.
	 */
	volatile String status = "status,online";
	/**
	 * The newest relay connection; it is replaced when the cart reconnects, so command always
	 * writes to the current one.
	 */
	volatile Socket cartSocket;
	volatile PrintWriter toCart;
	String base;
	ActivityController<main> controller;
	main cart;
	private HttpServer http;
	private ServerSocket relay;

	@Override
	protected void before() throws Exception {
		// The files the tests check live under /sdcard, so the directory must exist first.
		new File("/sdcard").mkdirs();
		files.put("show_logo", png());
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI().toString());
			// For example, "/files/a.mp4" looks up "a.mp4" and "/services/show_logo" looks up
			// "show_logo". The three fixed paths below replace this body.
			byte[] body = files.get(path.substring(path.lastIndexOf('/') + 1));
			if (path.equals("/getServer")) {
				body = ("{\"sockets_ip\":\"127.0.0.1\",\"merchant_server\":\"" + base + "\",\"domain\":\"demo\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/media/getvideos")) {
				StringBuilder json = new StringBuilder();
				for (String name : files.keySet()) {
					json.append(json.length() == 0 ? "[" : ",").append("{\"public_url\":\"" + base + "/files/" + name + "\",\"file_name\":\"" + name + "\"}");
				}
				body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/media/videodownloaded")) {
				body = "{}".getBytes(StandardCharsets.UTF_8);
			}
			// A null body gives 404 with length -1, which means no body is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body == null ? new byte[0] : body);
			}
		});
		http.start();
		relay = new ServerSocket();
		// Address reuse lets 6379 be bound again right after the previous test closed it.
		relay.setReuseAddress(true);
		relay.bind(new InetSocketAddress("127.0.0.1", 6379));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = relay.accept();
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					out.println(status);
					cartSocket = socket;
					toCart = out;
					new Thread(() -> {
						try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
							for (String line; (line = in.readLine()) != null; ) {
								received.add(line);
								// Only a ping is answered; other lines are just recorded.
								if (line.equals("p")) {
									out.println("p");
								}
							}
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		});
		// As a daemon thread the accept loop never keeps the JVM alive; it ends when relay.close
		// makes accept throw.
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts main as the phone does, with the device ID saved (none for null) and the settings on this cloud. */
	main start(String deviceId) {
		android.content.SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences(main.PREFS_NAME, 0).edit()
				.putString("config_server", base).putString("logo_server", base).putString("files_server", base);
		if (deviceId != null) {
			prefs.putString("device_id", deviceId);
		}
		// The preferences are committed before the activity is built, so they are already stored
		// when it is set up.
		prefs.commit();
		controller = Robolectric.buildActivity(main.class).setup();
		cart = controller.get();
		((AudioManager) cart.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		return cart;
	}

	/** Starts main with device 42 and waits until the relay has its subscription. */
	main connect() {
		start("42");
		// This subscription line shows that the cart's relay thread is running and listening.
		awaitReceived("publish MEDIA_EVENTS_42 up");
		return cart;
	}

	/** Sends a relay line, waits for the cart's OK, then runs what the cart posted to its UI. */
	void command(String line) {
		// The OKs are counted before sending, so an OK from an earlier command cannot end the
		// wait. waitUntil also idles the looper, so the UI work the command posted has run by the
		// time this returns.
		int oks = count("OK");
		toCart.println(line);
		waitUntil(() -> count("OK") > oks);
	}

	int count(String line) {
		int n = 0;
		for (String r : received) {
			n += r.equals(line) ? 1 : 0;
		}
		return n;
	}

	void awaitReceived(String line) {
		waitUntil(() -> received.contains(line));
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is idled before each check and once more after success, so work posted
			// together with the awaited event runs before the test asserts.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 15 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void after() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		// subscriber stays null when the cart never connected (for example when the dialog was
		// cancelled), and then there is no thread to stop.
		if (cart != null && cart.subscriber != null) {
			// as the relay's quit does: the thread leaves at its next line
			cart.doExit(0);
			if (toCart != null) {
				toCart.println("p");
			}
		}
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s. Failing here keeps a held port from breaking the next test's relay
		// thread.
		while (!portFree(9666)) {
			assertTrue("the relay thread still holds port 9666", System.currentTimeMillis() < end);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			// Closing the listener makes accept throw, which ends the accept thread.
			relay.close();
			if (cartSocket != null) {
				cartSocket.close();
			}
		} catch (Exception e) {
		}
		http.stop(0);
	}

	/** The Timer threads that are alive. */
	static long timers() {
		// java.util.Timer threads are named "Timer-" plus a number. Tests compare this count
		// before and after an action to see whether timers were left running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	static boolean portFree(int port) {
		// Only a BindException counts as taken; any other error is treated as free, so the wait in
		// after() cannot stall on it.
		try (ServerSocket probe = new ServerSocket(port)) {
			return true;
		} catch (BindException e) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black 8x8 PNG gives image views a decodable drawable, so tests can wait for
		// getDrawable to be non-null.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
