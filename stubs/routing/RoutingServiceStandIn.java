// Stand-in for the outside driving-directions web service that the map screen asks for a route
// between two points (not available here), on 127.0.0.1 (port: -Drouting.port, default 8083, where
// R.string.directions_service_url points). GET /directions?origin=lat,lng&destination=lat,lng is
// answered with {"routes":[{"distance":meters,"points":[[lat,lng],...]}]}: the straight line between
// the two points split into a few points, with the great-circle distance; points that are not on
// the earth get no route. Every request is recorded (target/routing-service.log).
package routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RoutingServiceStandIn {

	private static final int SEGMENTS = 4;
	private static final double EARTH_RADIUS_METERS = 6371000.0;

	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	public static synchronized void start(int port) throws IOException {
		requests.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/directions", RoutingServiceStandIn::handle);
		server.start();
	}

	/** The requests received since the start (path and query), oldest first. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.getInteger("routing.port", 8083));
	}

	private static void handle(HttpExchange ex) throws IOException {
		String request = ex.getRequestURI().toString();
		requests.add(request);
		File log = new File("target/routing-service.log");
		log.getParentFile().mkdirs();
		try (Writer w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
			w.write(request + "\n");
		}
		int status = 200;
		String answer;
		try {
			double[] from = point(ex.getRequestURI().getQuery(), "origin");
			double[] to = point(ex.getRequestURI().getQuery(), "destination");
			answer = "{\"routes\":[" + route(from, to) + "]}";
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The "lat,lng" parameter of the query, in degrees. */
	private static double[] point(String query, String name) {
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith(name + "=")) {
				String[] latLng = param.substring(name.length() + 1).split(",");
				if (latLng.length == 2) {
					return new double[] { Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]) };
				}
			}
		}
		throw new IllegalArgumentException("no " + name);
	}

	/** The route from one point to the other as JSON, or "" when the points are not on the earth. */
	private static String route(double[] from, double[] to) {
		if (!isValid(from) || !isValid(to)) {
			return "";
		}
		StringBuilder points = new StringBuilder();
		for (int i = 0; i <= SEGMENTS; i++) {
			double f = (double) i / SEGMENTS;
			points.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "[%.7f,%.7f]",
					from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f));
		}
		return String.format(Locale.ROOT, "{\"distance\":%.1f,\"points\":[%s]}", greatCircleMeters(from, to), points);
	}

	private static boolean isValid(double[] p) {
		return p[0] >= -90 && p[0] <= 90 && p[1] >= -180 && p[1] <= 180;
	}

	// Haversine formula.
	private static double greatCircleMeters(double[] from, double[] to) {
		double dLat = Math.toRadians(to[0] - from[0]);
		double dLng = Math.toRadians(to[1] - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
