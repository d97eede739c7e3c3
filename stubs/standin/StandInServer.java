// Stand-in for the app's sync server (www.sampleapp.example) and its media host
// (www.media-host.example): both names resolve to 127.0.0.1 through stubs/hosts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, over https on 443 and http on 80:
 * GET /api/Notification/40/&lt;version&gt; the notifications of stubs/notifications.json newer than
 * version (200, or 204 when none, 400 when version is not an integer);
 * GET /img/&lt;path&gt; the file stubs/img/&lt;path&gt; (404 when missing).
 */
public final class StandInServer {

	private static final String STARTED = "standin.server.started";
	private static final String API = "/api/Notification/40/";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private StandInServer() {
	}

	/**
	 * Starts both servers once per JVM; Robolectric may load this class once per sandbox, so the
	 * guard is a system property.
	 */
	public static void ensureStarted() {
		synchronized (System.class) {
			if (System.getProperty(STARTED) != null) {
				return;
			}
			try {
				File base = new File(System.getProperty("standin.dir", "stubs"));
				HttpHandler handler = exchange -> handle(base, exchange);

				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(new File(base, "server.p12"))) {
					keyStore.load(in, PASSWORD);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, PASSWORD);
				// The first provider's TLS: inside Robolectric that is Conscrypt, as the JDK's own
				// fails its handshakes once Conscrypt leads the provider list.
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);

				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", handler);
				https.start();
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", handler);
				http.start();
			} catch (Exception e) {
				throw new IllegalStateException("Stand-in server did not start", e);
			}
			System.setProperty(STARTED, "true");
		}
	}

	private static void handle(File base, HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(API)) {
				int version;
				try {
					version = Integer.parseInt(path.substring(API.length()));
				} catch (NumberFormatException e) {
					send(exchange, 400, null, null);
					return;
				}
				JsonArray newer = new JsonArray();
				try (Reader in = new InputStreamReader(new FileInputStream(new File(base, "notifications.json")),
						StandardCharsets.UTF_8)) {
					for (JsonElement notification : JsonParser.parseReader(in).getAsJsonArray()) {
						if (notification.getAsJsonObject().get("versionCode").getAsInt() > version) {
							newer.add(notification);
						}
					}
				}
				if (newer.size() == 0) {
					send(exchange, 204, null, null);
				} else {
					JsonObject answer = new JsonObject();
					answer.add("notifications", newer);
					send(exchange, 200, "application/json; charset=utf-8",
							answer.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/img/") && new File(base, path.substring(1)).isFile()) {
				send(exchange, 200, "image/png", Files.readAllBytes(new File(base, path.substring(1)).toPath()));
			} else {
				send(exchange, 404, null, null);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
