/*
 * Stand-in for the campaign server and the market API, which can't be had here: a small HTTP
 * server on the JDK's com.sun.net.httpserver serving files from a data folder.
 *
 *   games/<game>/init.json             GET /v1/init2/<game>
 *   games/<game>/<theme>/<unit path>   GET /v1/delivery/image/<game>/<theme>/<unit>/<random>
 *                                      and /v1/delivery/path/<game>/<theme>/<random>/<unit path>
 *   games/<game>/ads/<unit>.json       the same image URL with fad=1: the float ad, its creative
 *                                      and url (file names in ads/, served under /v1/ads/<game>/),
 *                                      x, y, width and height; the creative's MD5 is added
 *   market/<package>.json              GET /api/market?app=<package>
 *
 * POST /v1/events and POST /v1/apps/sync are answered 200. Every request, with its body, is kept
 * in getReceived().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class StandInServer {

	private final HttpServer server;
	private final File folder;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, new byte[0]);
			}
		});
		server.start();
	}

	/** Starts serving the folder on the port, 0 for a free one. */
	public static StandInServer start(int port, File folder) throws IOException {
		return new StandInServer(port, folder);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Stand-in server on " + s.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
		System.out.println("stand-in server: " + line);
		received.add(line);

		String[] p = path.split("/");
		if (path.equals("/v1/events") || path.equals("/v1/apps/sync")) {
			send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/v1/init2/") && p.length == 4) {
			sendFile(exchange, new File(folder, "games/" + p[3] + "/init.json"));
		} else if (path.startsWith("/v1/delivery/image/") && p.length == 8) {
			if (query != null && query.contains("fad=1")) {
				sendAd(exchange, p[4], p[6]);
			} else {
				sendFile(exchange, new File(folder, "games/" + p[4] + "/" + p[5] + "/" + p[6]));
			}
		} else if (path.startsWith("/v1/delivery/path/") && p.length > 7) {
			String unit = String.join("/", Arrays.copyOfRange(p, 7, p.length));
			sendFile(exchange, new File(folder, "games/" + p[4] + "/" + p[5] + "/" + unit));
		} else if (path.startsWith("/v1/ads/") && p.length == 5) {
			sendFile(exchange, new File(folder, "games/" + p[3] + "/ads/" + p[4]));
		} else if (path.equals("/api/market") && query != null && query.startsWith("app=")) {
			sendFile(exchange, new File(folder, "market/" + query.substring(4) + ".json"));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private void sendAd(HttpExchange exchange, String game, String unit) throws Exception {
		File ad = new File(folder, "games/" + game + "/ads/" + unit + ".json");
		if (!ad.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		JSONObject json = new JSONObject(new String(Files.readAllBytes(ad.toPath()), StandardCharsets.UTF_8));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/ads/" + game + "/";
		byte[] creative = Files.readAllBytes(new File(ad.getParentFile(), json.getString("creative")).toPath());
		json.put("checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(creative))));
		json.put("creative", base + json.getString("creative"));
		json.put("url", base + json.getString("url"));
		send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
