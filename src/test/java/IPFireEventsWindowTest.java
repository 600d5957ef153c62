/*
 * Drives the IPFireEventsWindow Swing form against one IPFireApiStub on localhost. Fields are
 * found through their label's labelFor link and buttons through their caption, and every read and
 * click runs on the event dispatch thread. Each test opens a new window, fills the URL,
 * certificate and token fields, and presses the connect toggle. It then reads the status from the
 * JLabel beside that toggle and the log from a JTextPane. After each test a window still showing
 * Trennen is disconnected, so its connection cannot receive events that a later test publishes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IPFireEventsWindowTest {
	/**
	 * Captions of the three text fields; open fills them in this order with address, certificate
	 * and token.
	 */
	private static final String[] FIELDS = { "WebSocket-URL", "Zertifikat (optional)", "API-Token" };
	private static IPFireApiStub stub;
	private static String url;
	private IPFireEventsWindow window;

	@BeforeAll
	static void startStub() throws Exception {
		stub = new IPFireApiStub(0, IPFireEventsTest.TOKEN);
		url = "wss://localhost:" + stub.port() + "/";
	}

	@AfterAll
	static void stopStub() throws Exception {
		stub.stop();
	}

	@AfterEach
	void disconnect() throws Exception {
		// Only a window whose toggle reads Trennen is disconnected, and waiting for Getrennt keeps
		// the next test from starting while that close is still under way.
		if (window != null && onEventThread(() -> button("Trennen") != null)) {
			click("Trennen");
			waitForStatus("Getrennt");
		}
	}

	@Test
	void connectShowsEachMessageWithItsTime() throws Exception {
		open(url, IPFireEventsTest.PEM, IPFireEventsTest.TOKEN);
		connect();
		for (String label : FIELDS) {
			assertFalse(onEventThread(() -> field(label).isEnabled()), label);
		}
		String event = "{\"event\":\"dhcp.leases\",\"data\":{\"leases\":2}}";
		stub.publish(event);
		waitForLog(event);
		// With (?m), ^ and $ match at each log line, so the event must fill a whole line after an
		// hh:mm:ss time and two no-break spaces.
		assertTrue(Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d\u00a0\u00a0" + Pattern.quote(event) + "$")
				.matcher(log()).find(), log());
	}

	@Test
	void topicFilterShowsOnlyItsEventsAndReplies() throws Exception {
		open(url, IPFireEventsTest.PEM, IPFireEventsTest.TOKEN);
		// The topic is chosen before connecting. Both events travel on one connection in publish
		// order, so once dhcp.leases shows, red.status would already be in the log if it had been
		// kept.
		click("DHCP");
		connect();
		stub.publish("{\"event\":\"red.status\",\"data\":{}}");
		stub.publish("{\"event\":\"dhcp.leases\",\"data\":{}}");
		waitForLog("dhcp.leases");
		assertFalse(log().contains("red.status"), log());
	}

	@Test
	void disconnectSendsANormalClose() throws Exception {
		open(url, IPFireEventsTest.PEM, IPFireEventsTest.TOKEN);
		connect();
		PrintStream standardError = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stub prints each close code and reason to System.err, so capturing it shows that the
		// window closed with code 1000 and the reason "Client stopped".
		System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			click("Trennen");
			waitForStatus("Getrennt");
			IPFireEventsTest.waitUntil(() -> printed.toString(StandardCharsets.UTF_8)
					.contains("Connection closed: 1000 Client stopped"));
		} finally {
			System.setErr(standardError);
		}
		// Once disconnected, all three fields must be editable again;
		// connectShowsEachMessageWithItsTime checks that they are locked while connected.
		for (String label : FIELDS) {
			assertTrue(onEventThread(() -> field(label).isEnabled()), label);
		}
	}

	@Test
	void droppedConnectionIsRetried() throws Exception {
		open(url, IPFireEventsTest.PEM, IPFireEventsTest.TOKEN);
		connect();
		// After a server-side close, the window should show the one-second retry notice and then
		// reach Verbunden again on the same stub.
		stub.closeAll();
		waitForStatus("Verbindung unterbrochen. Neuer Versuch in 1 s \u2026");
		waitForStatus("Verbunden");
	}

	@Test
	void failedFirstAttemptShowsItsCauseWithoutRetry() throws Exception {
		// Only the prefix changes, so the token keeps its form but the stub refuses it with 401.
		String other = IPFireEventsTest.TOKEN.replace("demo", "other");
		assertFirstAttemptFails(url, IPFireEventsTest.PEM, "demo.123",
				"API-Token unvollst\u00e4ndig oder ung\u00fcltig. Vollst\u00e4ndigen Token einf\u00fcgen.");
		assertFirstAttemptFails(url.replace("wss:", "https:"), IPFireEventsTest.PEM,
				IPFireEventsTest.TOKEN,
				"Ung\u00fcltige WebSocket-URL. Erwartet wird wss://Hostname:8444/.");
		assertFirstAttemptFails(url, IPFireEventsTest.PEM, other, "API-Token wurde abgelehnt.");
		assertFirstAttemptFails(url, "target/missing.pem", IPFireEventsTest.TOKEN,
				"Zertifikatsdatei konnte nicht gelesen werden.");
		// With the certificate field empty, the stub's self-signed certificate must fail the TLS
		// check.
		assertFirstAttemptFails(url, "", IPFireEventsTest.TOKEN,
				"TLS-Pr\u00fcfung fehlgeschlagen. Hostnamen und Zertifikat pr\u00fcfen.");
	}

	@Test
	void eventNameReadsOnlyTheTopLevelString() {
		// The cases show that a nested event inside data is ignored even when it comes first, that
		// one inside an array is skipped, that a numeric event gives null, and that brackets and
		// an escaped quote inside a string value do not confuse the scan.
		assertEquals("red.status",
				IPFireEventsWindow.eventName("{\"data\":{\"event\":\"x\"},\"event\":\"red.status\"}"));
		assertNull(IPFireEventsWindow.eventName("{\"data\":[{\"event\":\"x\"}]}"));
		assertNull(IPFireEventsWindow.eventName("{\"event\":1,\"data\":\"event\"}"));
		assertEquals("dhcp.leases",
				IPFireEventsWindow.eventName("{\"note\":\"}]{\\\"\",\"event\":\"dhcp.leases\"}"));
	}

	@Test
	void logDropsTheOldestWholeEntriesButKeepsTheNewest() throws Exception {
		open(url, IPFireEventsTest.PEM, IPFireEventsTest.TOKEN);
		connect();
		String first = IPFireEventsTest.event(60_000);
		stub.publish(first);
		waitForLog(first);
		// One 60,000-character entry stays under the limit, so the earlier watch-all reply must
		// still be there.
		assertTrue(log().contains("watch-all"), "dropped below the limit");
		String second = IPFireEventsTest.event(120_000);
		stub.publish(second);
		waitForLog(second);
		// Pattern.matches covers the whole log, so the 120,000-character entry must be the only
		// one left, complete with its time prefix and final newline.
		assertTrue(Pattern.matches("\\d\\d:\\d\\d:\\d\\d\u00a0\u00a0" + Pattern.quote(second) + "\n",
				log()), "the newest entry alone should be left");
	}

	private void assertFirstAttemptFails(String address, String certificate, String apiToken,
			String expected) throws Exception {
		// Each call stores a new window in the field, so every later lookup searches only the
		// newest one.
		open(address, certificate, apiToken);
		click("Verbinden");
		// A retry would keep the toggle at "Trennen".
		IPFireEventsTest.waitUntil(() -> onEventThread(() -> button("Verbinden") != null));
		// The status is read only after the toggle is back at Verbinden, so it shows the final
		// cause and not a passing message.
		assertEquals(expected, status());
	}

	/** Clicks Verbinden and waits for the subscribe reply. */
	private void connect() throws Exception {
		click("Verbinden");
		waitForStatus("Verbunden");
		// Waiting for the watch-all reply, not just Verbunden, makes sure the stub holds the
		// subscription before the test publishes.
		waitForLog("watch-all");
	}

	private void open(String address, String certificate, String apiToken) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window = new IPFireEventsWindow();
			field(FIELDS[0]).setText(address);
			field(FIELDS[1]).setText(certificate);
			field(FIELDS[2]).setText(apiToken);
		});
	}

	private void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(text).doClick());
	}

	private void waitForStatus(String expected) throws Exception {
		IPFireEventsTest.waitUntil(() -> expected.equals(status()));
	}

	private void waitForLog(String text) throws Exception {
		IPFireEventsTest.waitUntil(() -> log().contains(text));
	}

	private String status() {
		return onEventThread(() -> {
			// The status label is found as the first JLabel among the siblings of whichever toggle
			// caption is showing; null means there is none.
			for (Component component : button("Trennen", "Verbinden").getParent().getComponents()) {
				if (component instanceof JLabel label) {
					return label.getText();
				}
			}
			return null;
		});
	}

	private String log() {
		return onEventThread(() -> {
			Document document = components(JTextPane.class).get(0).getDocument();
			try {
				return document.getText(0, document.getLength());
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private JTextField field(String label) {
		for (JLabel fieldLabel : components(JLabel.class)) {
			if (label.equals(fieldLabel.getText())) {
				// The caption is tied to its field through labelFor, not through position, and an
				// unknown caption fails with an AssertionError naming it.
				return (JTextField) fieldLabel.getLabelFor();
			}
		}
		throw new AssertionError(label);
	}

	private AbstractButton button(String... texts) {
		for (AbstractButton button : components(AbstractButton.class)) {
			// Returns the first button showing any of the given captions, or null; callers use
			// null to tell which toggle state is shown.
			if (List.of(texts).contains(button.getText())) {
				return button;
			}
		}
		return null;
	}

	private <T> List<T> components(Class<T> type) {
		List<T> found = new ArrayList<>();
		// Walks the tree depth first from the window, using the list as a stack: children are
		// pushed in order and popped from the end, so the last child is visited first.
		List<Component> pending = new ArrayList<>(List.of(window));
		while (!pending.isEmpty()) {
			Component component = pending.remove(pending.size() - 1);
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container container) {
				pending.addAll(List.of(container.getComponents()));
			}
		}
		return found;
	}

	private static <T> T onEventThread(Callable<T> read) {
		// The FutureTask brings a value or exception from the event thread back to the caller; any
		// failure, including one thrown by read, is rethrown as IllegalStateException.
		FutureTask<T> task = new FutureTask<>(read);
		try {
			SwingUtilities.invokeAndWait(task);
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
