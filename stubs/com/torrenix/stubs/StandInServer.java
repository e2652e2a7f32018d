/*
 * Stand-in for the Torrenix ad server and the CPI tracker, which can't be reached here: a plain
 * local HTTP server for the tests and the example, not a rebuilt ad service. It listens on the ports
 * of the settings torrenix.adServer and torrenix.cpiServer and answers
 * - /tagcontainer/s2s-sdk-android.php: ad markup that names the request's publisherId and siteId
 *   (a Celtra rich-media ad for a siteId that starts with "celtra");
 * - /tagcontainer/close_white.png: stubs/close_white.png;
 * - /md.cpi.php: 201 for a hit with an appId above 0 (an install, or with tracking=cpi_conversion a
 *   conversion, which needs its name), which it registers; 400 for any other.
 */
package com.torrenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

	/** Query parameters of each ad request received */
	public static final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<>();
	/** Query parameters of each tracker hit received, registered or not */
	public static final List<Map<String, String>> trackerHits = new CopyOnWriteArrayList<>();
	/** Query parameters of each tracker hit registered (answered 201) */
	public static final List<Map<String, String>> registered = new CopyOnWriteArrayList<>();

	protected static final Map<Integer, HttpServer> servers = new HashMap<>();

	/** Starts the stand-in, once, on each port that the settings name */
	public static synchronized void start() throws IOException {
		for (String setting : new String[] {"torrenix.adServer", "torrenix.cpiServer"}) {
			int port = URI.create(System.getProperty(setting)).getPort();
			if (!servers.containsKey(port)) {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				server.createContext("/tagcontainer/s2s-sdk-android.php", StandInServer::answerAd);
				server.createContext("/tagcontainer/close_white.png", StandInServer::answerButton);
				server.createContext("/md.cpi.php", StandInServer::answerTracker);
				server.start();
				servers.put(port, server);
			}
		}
	}

	public static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static void answerAd(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		adRequests.add(params);
		String name = "publisher " + params.get("publisherId") + ", site " + params.get("siteId");
		String markup;
		if (String.valueOf(params.get("siteId")).startsWith("celtra")) {
			markup = "<div class='celtra-ad'>" + name
					+ " <a href='admarveljavascript:maximize'>maximize</a>"
					+ " <a href='admarveljavascript:expandTo'>expand</a>"
					+ " <a href='admarveljavascript:collapse'>collapse</a></div>";
		} else {
			markup = "<div class='ad'>Ad for " + name + "</div>";
		}
		answer(exchange, 200, "text/html", markup.getBytes(StandardCharsets.UTF_8));
	}

	static void answerButton(HttpExchange exchange) throws IOException {
		answer(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs", "close_white.png")));
	}

	static void answerTracker(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		trackerHits.add(params);
		int appId;
		try {
			appId = Integer.parseInt(params.get("appId"));
		} catch (NumberFormatException e) {
			appId = 0;
		}
		boolean isConversion = "cpi_conversion".equals(params.get("tracking"));
		int code = 400;
		if (appId > 0 && (!isConversion || !params.getOrDefault("conversion", "").isEmpty())) {
			registered.add(params);
			code = 201;
		}
		answer(exchange, code, "text/plain", (code == 201 ? "Created" : "Bad Request").getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		String shown = type.startsWith("text") ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes of " + type;
		System.out.println("Stand-in: " + exchange.getRequestURI() + " -> " + code + " " + shown);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
