// Stand-in for the vendor's cloud: its config server, media, logo and file servers (HTTP on
// 127.0.0.1:8080) and its relay (127.0.0.1:6379), which sends the lines typed on standard input to
// the connected carts. Run: java stubs/CloudStandIn.java DIR [VERSION]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStandIn {
	static final String HOST = "127.0.0.1";
	static final List<PrintWriter> carts = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		String version = args.length > 1 ? args[1] : "1.0";
		String base = "http://" + HOST + ":8080";
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			System.out.println("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (path.equals("/getServer")) {
				send(exchange, 200, ("{\"sockets_ip\":\"" + HOST + "\",\"merchant_server\":\"" + base
						+ "\",\"domain\":\"demo\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/media/getvideos")) {
				StringBuilder json = new StringBuilder("[");
				File[] files = dir.listFiles(File::isFile);
				for (int i = 0; files != null && i < files.length; i++) {
					json.append(i > 0 ? "," : "").append("{\"public_url\":\"").append(base).append("/files/")
							.append(files[i].getName().replace(" ", "%20")).append("\",\"file_name\":\"").append(files[i].getName()).append("\"}");
				}
				send(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/media/videodownloaded")) {
				send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		http.start();

		ServerSocket relay = new ServerSocket();
		relay.bind(new InetSocketAddress(HOST, 6379));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = relay.accept();
					new Thread(() -> serveCart(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.out.println("Cloud stand-in: HTTP on " + base + ", relay on " + HOST + ":6379, files from " + dir);

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null; ) {
			System.out.println("relay > " + line + " (" + carts.size() + " cart(s))");
			for (PrintWriter cart : carts) {
				cart.println(line);
			}
		}
		http.stop(0);
		relay.close();
		System.exit(0);
	}

	static void serveCart(Socket socket) {
		System.out.println("relay: cart connected from " + socket.getRemoteSocketAddress());
		PrintWriter out = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println("status,online");
			carts.add(out);
			for (String line; (line = in.readLine()) != null; ) {
				System.out.println("relay < " + line);
				if (line.equals("p")) {
					out.println("p");
				}
			}
		} catch (IOException e) {
			System.out.println("relay: " + e.getMessage());
		} finally {
			carts.remove(out);
			System.out.println("relay: cart disconnected");
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
