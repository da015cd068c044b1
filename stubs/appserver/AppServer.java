/*
 * Stand-in for the app's server (main.xml's durl and xurl), which can't be had here.
 * A small in-process HTTP server on 127.0.0.1 that serves a folder:
 *   GET or POST <durl>NAME            the file NAME from the folder, 404 when absent;
 *   <xurl>?type=xaction&act=...       (act in the query or in the multipart form):
 *     getfile   the file "path" from the folder;
 *     analytics stored, answered with "analyticsReceived";
 *     backup    stores the field "data" under appid and udid; restore gives it back;
 *     any other stored as received, answered with the folder's file "<act>.xml" when there is one, else empty.
 * It also stands in for Google's geocoding web service (/maps/api/geocode/json, reached through
 * the JVM's proxy settings http.proxyHost and http.proxyPort), answering from the folder's file
 * places.txt, one place a line: latitude, longitude, address, locality, country (commas between,
 * the address may hold commas too):
 *   address=WORDS   the places whose address holds every word, in the order of the file;
 *   latlng=LAT,LNG  the place nearest to that point;
 *   none found: status ZERO_RESULTS.
 * Settings (system properties): appserver.port (8089), appserver.dir (src/main/server).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

	/** The dispatch path (durl) and the xAction path (xurl). */
	public static final String DISPATCH = "/d/", XACTION = "/x";
	/** The geocoding service's path. */
	public static final String GEOCODE = "/maps/api/geocode/json";

	private final HttpServer server;
	private final File folder;
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private final Map<String, String> backups = new HashMap<String, String>();

	/** Starts the server on 127.0.0.1 at the port and on the folder that the settings give. */
	public static AppServer start() throws IOException {
		return new AppServer(Integer.getInteger("appserver.port", 8089), new File(System.getProperty("appserver.dir", "src/main/server")));
	}

	public AppServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the app sent, one map of fields per xAction, oldest first. */
	public synchronized List<Map<String, String>> received(String act) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> fields : received) {
			if (act.equals(fields.get("act"))) list.add(fields);
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.startsWith(DISPATCH)) {
				send(exchange, file(URLDecoder.decode(path.substring(DISPATCH.length()), "UTF-8")));
			} else if (path.equals(XACTION)) {
				Map<String, String> fields = fields(exchange, body);
				System.out.println("appserver: " + fields);
				send(exchange, xAction(fields));
			} else if (path.equals(GEOCODE)) {
				send(exchange, geocode(fields(exchange, body)));
			} else {
				send(exchange, null);
			}
		} finally {
			exchange.close();
		}
	}

	private byte[] xAction(Map<String, String> fields) throws IOException {
		String act = String.valueOf(fields.get("act"));
		String key = fields.get("appid") + "/" + fields.get("udid");
		synchronized (this) {
			received.add(fields);
			if (act.equals("getfile")) return file(fields.get("path"));
			if (act.equals("analytics")) return "<xml><analyticsReceived/></xml>".getBytes(StandardCharsets.UTF_8);
			if (act.equals("backup")) {
				backups.put(key, fields.get("data"));
				return new byte[0];
			}
			if (act.equals("restore")) {
				String data = backups.get(key);
				return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
			}
		}
		byte[] reply = file(act + ".xml");
		return reply == null ? new byte[0] : reply;
	}

	/** The geocoding answer to the query's "address" or "latlng" from the folder's places file. */
	private byte[] geocode(Map<String, String> query) throws IOException {
		List<String[]> places = new ArrayList<String[]>(), found = new ArrayList<String[]>();
		File file = new File(folder, "places.txt");
		for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			String[] parts = line.split(",");
			if (parts.length < 5) continue;
			String address = String.join(",", Arrays.copyOfRange(parts, 2, parts.length - 2)).trim();
			places.add(new String[] {parts[0].trim(), parts[1].trim(), address, parts[parts.length - 2].trim(), parts[parts.length - 1].trim()});
		}
		String address = query.get("address"), latlng = query.get("latlng");
		if (address != null && !address.trim().isEmpty()) {
			for (String[] place : places) {
				boolean all = true;
				for (String word : address.trim().toLowerCase().split("[\\s,]+")) all &= place[2].toLowerCase().contains(word);
				if (all) found.add(place);
			}
		} else if (latlng != null) {
			String[] at = latlng.split(",");
			double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]), best = Double.MAX_VALUE;
			for (String[] place : places) {
				double dLat = Double.parseDouble(place[0]) - lat, dLng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
				if (dLat * dLat + dLng * dLng < best) {
					best = dLat * dLat + dLng * dLng;
					found.clear();
					found.add(place);
				}
			}
		}
		StringBuilder json = new StringBuilder("{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":[");
		for (String[] place : found) {
			double lat = Double.parseDouble(place[0]), lng = Double.parseDouble(place[1]);
			if (json.charAt(json.length() - 1) == '}') json.append(',');
			json.append("{\"formatted_address\":").append(quote(String.join(", ", place[2], place[3], place[4])))
					.append(",\"address_components\":[{\"long_name\":").append(quote(place[3])).append(",\"types\":[\"locality\"]},{\"long_name\":")
					.append(quote(place[4])).append(",\"types\":[\"country\"]}],\"geometry\":{\"location\":").append(point(lat, lng))
					.append(",\"bounds\":{\"northeast\":").append(point(lat + 0.005, lng + 0.005)).append(",\"southwest\":").append(point(lat - 0.005, lng - 0.005)).append("}}}");
		}
		return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String point(double lat, double lng) {
		return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private byte[] file(String name) throws IOException {
		if (name == null) return null;
		File file = new File(folder, name);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) return null;
		return Files.readAllBytes(file.toPath());
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}

	/** The query's fields and the body's: multipart parts or a url-encoded form. */
	private static Map<String, String> fields(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		form(exchange.getRequestURI().getRawQuery(), fields);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher boundary = type == null ? null : Pattern.compile("boundary=([^;\\s]+)").matcher(type);
		if (boundary != null && boundary.find()) {
			for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (split < 0 || !name.find() || name.start() > split) continue;
				String value = part.substring(split + 4);
				if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
				fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			form(text, fields);
		}
		return fields;
	}

	private static void form(String encoded, Map<String, String> fields) throws IOException {
		if (encoded == null || encoded.isEmpty()) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}
}
