/*
 * Streams events from an IPFire WebSocket API to standard output, or opens the Swing window when
 * run without arguments. main reads a token, and connect checks the wss URL and the token,
 * optionally builds a TLS context that trusts one PEM certificate, and opens the socket with a
 * Bearer header. subscribeAll then asks the server for every event. EventListener joins fragmented
 * text frames into whole messages and passes each to its consumer. Its closed future marks the end
 * of the connection: main blocks on it, and close waits on it after sending a close frame.
 */
import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class IPFireEvents {
	/**
	 * Sends the subscribe request as one final text frame. get rethrows a send failure, or a
	 * TimeoutException after five seconds, so callers abort the socket on any exception.
	 */
	static void subscribeAll(WebSocket socket) throws Exception {
		String command = "{\"id\":\"watch-all\",\"method\":\"events.subscribe\","
				+ "\"params\":{\"event\":\"*\"}}";
		socket.sendText(command, true).get(5, TimeUnit.SECONDS);
	}

	public static void main(String[] arguments) throws Exception {
		if (arguments.length == 0) {
			IPFireEventsWindow.open();
			return;
		}
		// The certificate path is the optional second argument; an empty string makes connect keep
		// the default trust store.
		if (arguments.length > 2) {
			System.err.println("Usage: java -jar ipfire-events.jar <wss-url> "
					+ "[trusted-certificate.pem]");
			System.exit(2);
		}

		EventListener listener = new EventListener(System.out::println);
		WebSocket socket = connect(arguments[0],
				arguments.length == 2 ? arguments[1] : "", readToken(),
				listener);
		// On Ctrl+C the hook tries a clean close frame; after a normal end close sees the output
		// already closed and does nothing.
		Runtime.getRuntime()
				.addShutdownHook(new Thread(() -> close(socket, listener)));
		try {
			subscribeAll(socket);
			// Blocks until the server closes, an error arrives, or onText rejects an oversized
			// message; an exceptional completion is thrown out of main.
			listener.closed.get();
		} finally {
			socket.abort();
		}
	}

	static WebSocket connect(String address, String certificatePath, String token,
			EventListener listener) throws Exception {
		URI uri = new URI(address);
		if (!"wss".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
				|| uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
			throw new URISyntaxException("WebSocket URL",
					"Expected a wss URL with a hostname");
		}

		// The token is checked before any network work, so a malformed token never reaches the
		// server.
		String authorization = "Bearer " + validateToken(token);
		HttpClient.Builder client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10));
		if (!certificatePath.isEmpty()) {
			client.sslContext(tlsWithCertificate(Path.of(certificatePath)));
		}

		// The 10 second wait on the handshake comes on top of the 10 second TCP connect timeout
		// set above.
		CompletableFuture<WebSocket> connection = client.build().newWebSocketBuilder()
				.header("Authorization", authorization).buildAsync(uri, listener);
		try {
			return connection.get(10, TimeUnit.SECONDS);
		} catch (InterruptedException | TimeoutException e) {
			// Abort a connection that completes after we stopped waiting for it
			connection.thenAccept(WebSocket::abort);
			throw e;
		}
	}

	/**
	 * Reads without echo when a console exists, otherwise one line from standard input (for
	 * example piped). It may return null at end of input, which validateToken turns into a
	 * failure.
	 */
	private static String readToken() throws Exception {
		Console console = System.console();
		char[] token = console == null ? null : console.readPassword("IPFire API token: ");
		String value;
		if (console == null) {
			value = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
		} else {
			value = token == null ? null : new String(token);
			if (token != null) {
				// Only the char array is cleared; the String returned still holds the token.
				Arrays.fill(token, '\0');
			}
		}
		return value;
	}

	private static String validateToken(String value) {
		// (?U) makes \s match Unicode whitespace, so a pasted token with a trailing newline still
		// passes. The accepted shape is an id of 1 to 64 lowercase letters, digits, '_' or '-',
		// starting with a letter or digit, then a dot and exactly 64 lowercase hex digits.
		String token = value == null ? "" : value.replaceAll("(?U)\\A\\s+|\\s+\\z", "");
		if (!token.matches("[a-z0-9][a-z0-9_-]{0,63}\\.[0-9a-f]{64}")) {
			throw new InvalidTokenException();
		}
		return token;
	}

	/**
	 * A distinct type lets the window's connectionError report a malformed token apart from other
	 * argument errors.
	 */
	static final class InvalidTokenException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		InvalidTokenException() {
			super("Expected a valid IPFire API token");
		}
	}

	/**
	 * The trust store holds only the given certificate, so it replaces the default roots rather
	 * than adding to them.
	 */
	private static SSLContext tlsWithCertificate(Path path) throws Exception {
		Certificate certificate;
		try (InputStream input = Files.newInputStream(path)) {
			certificate = CertificateFactory.getInstance("X.509")
					.generateCertificate(input);
		}
		KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initialises an empty keystore; setCertificateEntry fails on an unloaded
		// one.
		roots.load(null, null);
		roots.setCertificateEntry("ipfire", certificate);
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(roots);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	/**
	 * Waits up to two seconds for the close frame to be sent and up to two more for onClose or
	 * onError; any failure or timeout falls back to abort.
	 */
	static void close(WebSocket socket, EventListener listener) {
		if (socket.isOutputClosed()) {
			return;
		}
		try {
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "Client stopped").get(2,
					TimeUnit.SECONDS);
			listener.closed.get(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			socket.abort();
		}
	}

	/**
	 * Frames arrive one at a time because onText requests the next one only after handling the
	 * current one. message holds the fragments of the message in progress, up to
	 * MAX_MESSAGE_CHARS.
	 */
	static final class EventListener implements WebSocket.Listener {
		private static final int MAX_MESSAGE_CHARS = 1024 * 1024;

		private final StringBuilder message = new StringBuilder();
		private final Consumer<String> output;
		final CompletableFuture<Void> closed = new CompletableFuture<>();

		EventListener(Consumer<String> output) {
			this.output = output;
		}

		@Override
		public CompletionStage<?> onText(WebSocket socket, CharSequence data,
				boolean last) {
			// The limit counts fragments already buffered: 1,048,000 buffered plus a 600-character
			// fragment is 1,048,600 > 1,048,576, so the socket is aborted and no further frame is
			// requested.
			if (message.length() + data.length() > MAX_MESSAGE_CHARS) {
				socket.abort();
				closed.completeExceptionally(new IllegalStateException(
						"API message exceeds " + MAX_MESSAGE_CHARS + " characters"));
				return null;
			}
			message.append(data);
			if (last) {
				output.accept(message.toString());
				message.setLength(0);
			}
			socket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
			// Only the first completion of closed counts; a later onError after onClose leaves it
			// completed normally.
			closed.complete(null);
			return null;
		}

		@Override
		public void onError(WebSocket socket, Throwable error) {
			closed.completeExceptionally(error);
		}
	}
}
