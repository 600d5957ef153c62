/*
 * Stand-in for the IPFire WebSocket API, which runs on a firewall appliance that is not at hand.
 * It serves wss on localhost with Jetty, using a self-signed certificate that the JDK's keytool
 * makes on the first start (target/stand-in-tls, reused later). The upgrade is accepted only with
 * the header "Authorization: Bearer <token>"; events.subscribe is answered and subscribes the
 * connection to params.event ("*" for every event). Each line of standard input is one event,
 * sent whole to every connection subscribed to its top-level "event". At the end of its input it
 * closes every connection normally and exits. Tests start it in their own JVM with port 0.
 *
 * Usage: IPFireApiStub <port> <token>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class IPFireApiStub {
	static final Path KEY_STORE = Path.of("target", "stand-in-tls", "localhost.p12");
	static final Path CERTIFICATE = KEY_STORE.resolveSibling("localhost.pem");
	private static final String KEY_STORE_PASSWORD = "stand-in";
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Server server = new Server();
	private final ServerConnector connector;
	private final ServerWebSocketContainer container;
	private final String token;
	/**
	 * The event name that each open connection subscribed to; a connection that has not
	 * subscribed has no entry.
	 */
	private final Map<Session, String> subscriptions = new ConcurrentHashMap<>();

	public static void main(String[] arguments) throws Exception {
		if (arguments.length != 2) {
			System.err.println("Usage: IPFireApiStub <port> <token>");
			System.exit(2);
		}
		IPFireApiStub stub = new IPFireApiStub(Integer.parseInt(arguments[0]), arguments[1]);
		System.err.println("Stand-in IPFire API on wss://localhost:" + stub.port()
				+ "/, certificate " + CERTIFICATE.toAbsolutePath());
		BufferedReader input = new BufferedReader(
				new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			stub.publish(line);
		}
		stub.closeAll();
		stub.stop();
	}

	IPFireApiStub(int port, String token) throws Exception {
		this.token = token;
		makeCertificate();
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStorePath(KEY_STORE.toString());
		tls.setKeyStorePassword(KEY_STORE_PASSWORD);
		connector = new ServerConnector(server, tls);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		WebSocketUpgradeHandler upgrades = WebSocketUpgradeHandler.from(server, webSockets -> {
			// Connections stay open while no event comes, as the client expects
			webSockets.setIdleTimeout(Duration.ZERO);
			webSockets.addMapping("/", (request, response, callback) -> {
				if (!("Bearer " + token).equals(request.getHeaders().get(HttpHeader.AUTHORIZATION))) {
					Response.writeError(request, response, callback, HttpStatus.UNAUTHORIZED_401);
					return null;
				}
				return new Connection();
			});
		});
		container = upgrades.getServerWebSocketContainer();
		server.setHandler(upgrades);
		server.start();
	}

	int port() {
		return connector.getLocalPort();
	}

	/**
	 * Sends the line as it is to every connection whose subscription matches its top-level
	 * "event"; a line that is not JSON is skipped.
	 */
	void publish(String line) {
		String event;
		try {
			event = JSON.readTree(line).path("event").textValue();
		} catch (JsonProcessingException e) {
			System.err.println("Skipped, not JSON: " + e.getOriginalMessage());
			return;
		}
		subscriptions.forEach((session, subscribed) -> {
			if (subscribed.equals("*") || subscribed.equals(event)) {
				session.sendText(line, Callback.NOOP);
			}
		});
	}

	/**
	 * Closes every open connection with a normal close and waits up to five seconds for the close
	 * frames to be sent; a connection that the client ends first counts as closed.
	 */
	void closeAll() throws Exception {
		List<CompletableFuture<Void>> closing = new ArrayList<>();
		for (Session session : container.getOpenSessions()) {
			Callback.Completable closed = new Callback.Completable();
			session.close(1000, "Stand-in stopped", closed);
			closing.add(closed.exceptionally(error -> null));
		}
		CompletableFuture.allOf(closing.toArray(CompletableFuture[]::new)).get(5, TimeUnit.SECONDS);
	}

	void stop() throws Exception {
		server.stop();
	}

	private static void makeCertificate() throws Exception {
		if (Files.exists(KEY_STORE) && Files.exists(CERTIFICATE)) {
			return;
		}
		Files.createDirectories(KEY_STORE.getParent());
		Files.deleteIfExists(KEY_STORE);
		keytool("-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650");
		keytool("-exportcert", "-rfc", "-alias", "localhost", "-file", CERTIFICATE.toString());
	}

	private static void keytool(String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-keystore", KEY_STORE.toString(), "-storetype", "PKCS12",
				"-storepass", KEY_STORE_PASSWORD));
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	// Public, since Jetty calls the listener's methods through method handles
	public final class Connection implements Session.Listener.AutoDemanding {
		private Session session;

		@Override
		public void onWebSocketOpen(Session opened) {
			session = opened;
			System.err.println("Connection opened from " + opened.getRemoteSocketAddress());
		}

		@Override
		public void onWebSocketText(String message) {
			try {
				JsonNode request = JSON.readTree(message);
				ObjectNode reply = JSON.createObjectNode().set("id", request.get("id"));
				if ("events.subscribe".equals(request.path("method").textValue())) {
					String event = request.path("params").path("event").asText();
					reply.putObject("result").put("subscribed", event);
					subscriptions.put(session, event);
				} else {
					reply.putObject("error").put("message",
							"Unknown method: " + request.path("method"));
				}
				session.sendText(reply.toString(), Callback.NOOP);
			} catch (JsonProcessingException e) {
				session.close(1007, "Not JSON", Callback.NOOP);
			}
		}

		@Override
		public void onWebSocketClose(int code, String reason, Callback callback) {
			subscriptions.remove(session);
			System.err.println("Connection closed: " + code + " " + reason);
			callback.succeed();
		}
	}
}
