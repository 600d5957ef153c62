/*
 * Runs the IPFireEvents command-line client against one IPFireApiStub on localhost, which starts
 * on a free port before the first test and stops after the last. The tests run main on a worker
 * thread with standard output and input redirected, check that connect rejects bad arguments, and
 * check that a listener gets messages up to a size limit. Any event the stub publishes goes to
 * every connection subscribed at that moment.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IPFireEventsTest {
	/**
	 * Must equal the token the stub is started with, since the stub refuses the upgrade unless the
	 * Authorization header is exactly "Bearer " plus this value.
	 */
	static final String TOKEN = "demo.0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	static final String PEM = IPFireApiStub.CERTIFICATE.toString();
	private static IPFireApiStub stub;
	private static String url;

	@BeforeAll
	static void startStub() throws Exception {
		// Port 0 lets the server pick a free port, and port() reads the bound one afterwards, so
		// the URL is built after the constructor has started the server.
		stub = new IPFireApiStub(0, TOKEN);
		url = "wss://localhost:" + stub.port() + "/";
	}

	@AfterAll
	static void stopStub() throws Exception {
		stub.stop();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// A condition that never holds fails with "timed out" after about ten seconds of 20 ms
		// polls instead of hanging the build.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, "timed out");
			Thread.sleep(20);
		}
	}

	@Test
	void mainPrintsEveryMessageUntilTheServerCloses() throws Exception {
		PrintStream standardOutput = System.out;
		InputStream standardInput = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		// The token arrives on standard input, ended by a newline, while main gets only the URL
		// and certificate path as arguments.
		System.setIn(new ByteArrayInputStream((TOKEN + "\n").getBytes(StandardCharsets.UTF_8)));
		try {
			Future<?> run = Executors.newSingleThreadExecutor().submit(() -> {
				IPFireEvents.main(new String[] { url, PEM });
				return null;
			});
			// The stub sends the watch-all reply only after it has stored the subscription, so
			// events published after this point cannot be missed.
			waitUntil(() -> printed.toString(StandardCharsets.UTF_8).contains("watch-all"));
			stub.publish("{\"event\":\"dhcp.leases\",\"data\":{\"leases\":2}}");
			stub.publish("{\"event\":\"red.status\",\"data\":{\"up\":true}}");
			waitUntil(() -> printed.toString(StandardCharsets.UTF_8).contains("red.status"));
			// A normal close from the server should make main return; get fails the test if main
			// threw or has not returned within ten seconds.
			stub.closeAll();
			run.get(10, TimeUnit.SECONDS);
		} finally {
			System.setOut(standardOutput);
			System.setIn(standardInput);
		}
		List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();
		// Exactly three lines are expected: the subscribe reply first, then both events whole and
		// in publish order.
		assertEquals(3, lines.size(), lines::toString);
		assertTrue(lines.get(0).startsWith("{\"id\":\"watch-all\""), lines.get(0));
		assertEquals("{\"event\":\"dhcp.leases\",\"data\":{\"leases\":2}}", lines.get(1));
		assertEquals("{\"event\":\"red.status\",\"data\":{\"up\":true}}", lines.get(2));
	}

	@Test
	void connectChecksTheUrlAndTokenBeforeTheNetwork() throws Exception {
		IPFireEvents.EventListener listener = new IPFireEvents.EventListener(message -> {
		});
		// Each address breaks one rule: ws instead of wss, no host, user info, or a fragment.
		for (String address : new String[] { url.replace("wss:", "ws:"), "wss:///",
				url.replace("//", "//user@"), url + "#events" }) {
			assertThrows(URISyntaxException.class,
					() -> IPFireEvents.connect(address, PEM, TOKEN, listener), address);
		}
		// The stand-in would answer 401; the shape check comes first.
		assertThrows(IPFireEvents.InvalidTokenException.class,
				() -> IPFireEvents.connect(url, PEM, TOKEN.toUpperCase(), listener));
		// The stand-in accepts only the exact token, so the surrounding white space is gone.
		IPFireEvents.connect(url, PEM, "\u2003 " + TOKEN + "\r\n", listener).abort();
	}

	@Test
	void longMessagesAreJoinedWholeUpToTheLimit() throws Exception {
		AtomicReference<String> received = new AtomicReference<>("");
		IPFireEvents.EventListener listener = new IPFireEvents.EventListener(received::set);
		WebSocket socket = IPFireEvents.connect(url, PEM, TOKEN, listener);
		IPFireEvents.subscribeAll(socket);
		waitUntil(() -> received.get().contains("watch-all"));
		String largest = event(1024 * 1024);
		stub.publish(largest);
		// The earlier watch-all reply is far shorter, so equal length means the whole
		// 1,048,576-character event has been joined and delivered.
		waitUntil(() -> received.get().length() == largest.length());
		assertEquals(largest, received.get());

		// One character over the limit, the listener's closed future should fail with
		// IllegalStateException and the socket's input should be closed.
		stub.publish(event(1024 * 1024 + 1));
		ExecutionException refused = assertThrows(ExecutionException.class,
				() -> listener.closed.get(10, TimeUnit.SECONDS));
		assertInstanceOf(IllegalStateException.class, refused.getCause());
		assertTrue(socket.isInputClosed());
	}

	/** A system.info event of exactly the given length in characters. */
	static String event(int length) {
		String start = "{\"event\":\"system.info\",\"data\":\"";
		// The prefix is 31 characters and the closing quote and brace are 2, so event(40) holds 7
		// x's; any length below 33 makes repeat throw IllegalArgumentException.
		return start + "x".repeat(length - start.length() - 2) + "\"}";
	}
}
