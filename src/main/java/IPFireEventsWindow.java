/*
 * Swing front end for the same event stream: the user enters a wss URL, an optional PEM
 * certificate and a token. Connect creates a Session and runs IPFireEvents.connect on a
 * SwingWorker. The server is always subscribed to every event, and the selected topic radio button
 * filters messages on the client before they are timestamped and appended to a capped log pane.
 * After a session has connected once, dropped connections and transient failures reconnect with a
 * doubling delay through a one-shot timer. All fields are touched on the event thread, and
 * comparing against the current Session discards results from superseded attempts.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.FileSystemException;
import java.nio.file.InvalidPathException;
import java.security.cert.CertificateException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.LabelView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

final class IPFireEventsWindow extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Cap in document characters; append drops the oldest whole entries to stay under it.
	 */
	private static final int OUTPUT_LIMIT = 100_000;
	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter
			.ofPattern("HH:mm:ss", Locale.ROOT);
	/**
	 * Two non-breaking spaces keep the timestamp and message from being split by wrapping and give
	 * a fixed prefix whose width sets the hanging indent.
	 */
	private static final String COLUMN_GAP = "\u00a0\u00a0";
	/**
	 * Matches either a whole quoted string, consuming escaped characters and possessive so it
	 * cannot backtrack, or one structural character. Numbers, literals and whitespace are skipped,
	 * and brackets inside strings are swallowed with the string, so they never change the nesting
	 * depth.
	 */
	private static final Pattern JSON_TOKEN = Pattern
			.compile("\"(?:[^\"\\\\]|\\\\.)*+\"|[{}\\[\\]:,]");

	private final JTextField address = new JTextField("wss://", 32);
	private final JTextField certificate = new JTextField(32);
	private final JPasswordField token = new JPasswordField(32);
	private final JButton browse = new JButton("Ausw\u00e4hlen \u2026");
	private final JButton toggle = new JButton("Verbinden");
	private final JLabel status = new JLabel("Getrennt");
	private final JTextPane output = new JTextPane();
	/**
	 * logParagraph indents every line of an entry by the prefix width. logFirstParagraph adds a
	 * negative first-line indent, so the timestamp starts at the margin and wrapped lines align
	 * under the message text.
	 */
	private final SimpleAttributeSet logParagraph = new SimpleAttributeSet();
	private final SimpleAttributeSet logFirstParagraph = new SimpleAttributeSet();
	/**
	 * Length of each entry still in the document, oldest first, counting its newline, so trimming
	 * removes whole entries.
	 */
	private final Deque<Integer> logEntryLengths = new ArrayDeque<>();
	private final JRadioButton allTopics = new JRadioButton("Alle verf\u00fcgbaren", true);
	private final JRadioButton systemTopic = new JRadioButton("System");
	private final JRadioButton redTopic = new JRadioButton("RED-Status");
	private final JRadioButton trafficTopic = new JRadioButton("Verkehr");
	private final JRadioButton networkTopic = new JRadioButton("Netzwerk");
	private final JRadioButton dhcpTopic = new JRadioButton("DHCP");
	private final JRadioButton servicesTopic = new JRadioButton("Dienste");
	private final JRadioButton addonsTopic = new JRadioButton("Add-ons");
	private final JRadioButton updatesTopic = new JRadioButton("Updates");
	private final JRadioButton diagnosticsTopic = new JRadioButton("Zertifikate, Backups");

	/**
	 * Set only once a connection for the current session is established; cleared when it ends or
	 * the user disconnects.
	 */
	private transient WebSocket socket;
	private transient IPFireEvents.EventListener connectedListener;
	/**
	 * Non-null from Connect until disconnect or showDisconnected; the toggle button uses it to
	 * pick connect or disconnect.
	 */
	private transient Session session;
	/**
	 * The timer reads session when it fires, so a session cleared in the meantime arrives as null
	 * and openConnection ignores it.
	 */
	private final Timer retryTimer = new Timer(0, event -> openConnection(session));

	// Lets long messages wrap anywhere instead of widening the text pane
	private static final class WrappingEditorKit extends StyledEditorKit {
		private static final long serialVersionUID = 1L;

		@Override
		public ViewFactory getViewFactory() {
			ViewFactory factory = super.getViewFactory();
			return element -> {
				if (!AbstractDocument.ContentElementName.equals(element.getName())) {
					return factory.create(element);
				}
				return new LabelView(element) {
					@Override
					public float getMinimumSpan(int axis) {
						return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
					}
				};
			};
		}
	}

	/**
	 * One chain of attempts for a URL and certificate. cancelled is volatile because the worker
	 * thread reads it. connectedBefore enables retries only after a first success, and
	 * retrySeconds holds the next backoff delay.
	 */
	private static final class Session {
		final String url;
		final String certificatePath;
		volatile boolean cancelled;
		boolean connectedBefore;
		int retrySeconds = 1;

		Session(String url, String certificatePath) {
			this.url = url;
			this.certificatePath = certificatePath;
		}
	}

	static void open() {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("IPFire API v2");
			// Closing the frame ends the JVM, so an open socket is not closed with a close frame
			// here.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setContentPane(new IPFireEventsWindow());
			frame.pack();
			frame.setLocationByPlatform(true);
			frame.setVisible(true);
		});
	}

	IPFireEventsWindow() {
		super(new BorderLayout(0, 12));
		setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		// One-shot: scheduleRetry sets a fresh delay before each restart.
		retryTimer.setRepeats(false);

		JPanel connection = new JPanel(new GridBagLayout());
		addField(connection, 0, "WebSocket-URL", address);
		addField(connection, 1, "Zertifikat (optional)", certificate);
		addField(connection, 2, "API-Token", token);

		GridBagConstraints browseConstraint = new GridBagConstraints();
		browseConstraint.gridx = 2;
		browseConstraint.gridy = 1;
		connection.add(browse, browseConstraint);
		browse.addActionListener(event -> selectCertificate());
		add(connection, BorderLayout.NORTH);

		output.setEditorKit(new WrappingEditorKit());
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, output.getFont().getSize()));
		FontMetrics metrics = output.getFontMetrics(output.getFont());
		// The formatter prints HH:mm:ss, so in a monospaced font "00:00:00" plus the gap has the
		// same width as every real prefix.
		int prefixWidth = metrics.stringWidth("00:00:00" + COLUMN_GAP);
		StyleConstants.setLeftIndent(logParagraph, prefixWidth);
		StyleConstants.setLeftIndent(logFirstParagraph, prefixWidth);
		StyleConstants.setFirstLineIndent(logFirstParagraph, -prefixWidth);
		// The log is sized to 64 digit widths by 16 lines; the topic row uses the same width.
		int outputWidth = metrics.charWidth('0') * 64;
		JScrollPane scrollPane = new JScrollPane(output);
		scrollPane.setPreferredSize(new Dimension(outputWidth, metrics.getHeight() * 16));
		scrollPane.setBorder(BorderFactory.createTitledBorder("API-Nachrichten"));
		JPanel messages = new JPanel(new BorderLayout(0, 6));
		messages.add(createTopicSelector(outputWidth), BorderLayout.NORTH);
		messages.add(scrollPane, BorderLayout.CENTER);
		add(messages, BorderLayout.CENTER);

		JPanel footer = new JPanel(new BorderLayout(12, 0));
		footer.add(status, BorderLayout.CENTER);
		footer.add(toggle, BorderLayout.EAST);
		add(footer, BorderLayout.SOUTH);

		toggle.addActionListener(event -> {
			if (session == null) {
				connect();
			} else {
				disconnect();
			}
		});
		// Enter in the token field connects only when idle; the toggle is disabled while a
		// disconnect is in progress.
		token.addActionListener(event -> {
			if (session == null && toggle.isEnabled()) {
				connect();
			}
		});
	}

	/**
	 * Scrolls only horizontally. The preferred height includes the scrollbar's height, so the bar
	 * does not cover the buttons when it appears.
	 */
	private JScrollPane createTopicSelector(int outputWidth) {
		JPanel selector = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		selector.add(new JLabel("Abonnieren:"));
		ButtonGroup topics = new ButtonGroup();
		for (JRadioButton radioButton : new JRadioButton[] { allTopics, systemTopic,
				redTopic, trafficTopic, networkTopic, dhcpTopic, servicesTopic,
				addonsTopic, updatesTopic, diagnosticsTopic }) {
			topics.add(radioButton);
			selector.add(radioButton);
		}
		// Each tooltip lists the event names that button matches in showsMessage.
		systemTopic.setToolTipText("system.info");
		redTopic.setToolTipText("red.status");
		trafficTopic.setToolTipText("network.traffic, red.traffic");
		networkTopic.setToolTipText("network.interfaces, network.dns, network.hosts, "
				+ "network.vlans, network.neighbors, network.routes");
		dhcpTopic.setToolTipText("dhcp.leases");
		servicesTopic.setToolTipText("services.status");
		addonsTopic.setToolTipText("addons.status");
		updatesTopic.setToolTipText("updates.status");
		diagnosticsTopic.setToolTipText("certificates.status, backups.list");

		JScrollPane scroll = new JScrollPane(selector,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		int barHeight = scroll.getHorizontalScrollBar().getPreferredSize().height;
		int height = selector.getPreferredSize().height + barHeight;
		scroll.setPreferredSize(new Dimension(outputWidth, height));
		return scroll;
	}

	private static void addField(JPanel panel, int row, String label, JTextField field) {
		GridBagConstraints labelConstraint = new GridBagConstraints();
		labelConstraint.gridx = 0;
		labelConstraint.gridy = row;
		labelConstraint.anchor = GridBagConstraints.LINE_START;
		labelConstraint.insets = new Insets(4, 0, 4, 10);
		JLabel fieldLabel = new JLabel(label);
		fieldLabel.setLabelFor(field);
		panel.add(fieldLabel, labelConstraint);

		GridBagConstraints fieldConstraint = new GridBagConstraints();
		fieldConstraint.gridx = 1;
		fieldConstraint.gridy = row;
		fieldConstraint.anchor = GridBagConstraints.LINE_START;
		fieldConstraint.insets = new Insets(4, 0, 4, 10);
		fieldConstraint.weightx = 1;
		fieldConstraint.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, fieldConstraint);
	}

	private void selectCertificate() {
		JFileChooser chooser = certificateChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			certificate.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	static JFileChooser certificateChooser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("\u00d6ffentliche Zertifikatsdatei ausw\u00e4hlen");
		chooser.setFileFilter(new FileNameExtensionFilter("PEM-Zertifikate (*.pem)", "pem"));
		return chooser;
	}

	private void connect() {
		// Session fixes the URL and certificate path, but openConnection reads the token field
		// anew on every attempt, retries included.
		session = new Session(address.getText().trim(), certificate.getText().trim());
		setFieldsEnabled(false);
		toggle.setText("Trennen");
		openConnection(session);
	}

	/**
	 * Messages without a top-level string "event", such as replies to the subscribe request, are
	 * always shown. For example, {"event":"dhcp.leases",...} is shown only with "DHCP" or "Alle
	 * verfügbaren" selected.
	 */
	private boolean showsMessage(String message) {
		if (allTopics.isSelected()) {
			return true;
		}
		String event = eventName(message);
		return event == null
				|| systemTopic.isSelected() && event.equals("system.info")
				|| redTopic.isSelected() && event.equals("red.status")
				|| trafficTopic.isSelected() && (event.equals("network.traffic")
						|| event.equals("red.traffic"))
				|| networkTopic.isSelected() && (event.equals("network.interfaces")
						|| event.equals("network.dns") || event.equals("network.hosts")
						|| event.equals("network.vlans")
						|| event.equals("network.neighbors")
						|| event.equals("network.routes"))
				|| dhcpTopic.isSelected() && event.equals("dhcp.leases")
				|| servicesTopic.isSelected() && event.equals("services.status")
				|| addonsTopic.isSelected() && event.equals("addons.status")
				|| updatesTopic.isSelected() && event.equals("updates.status")
				|| diagnosticsTopic.isSelected()
						&& (event.equals("certificates.status")
								|| event.equals("backups.list"));
	}

	// Returns the string value of the top-level "event" member, or null
	static String eventName(String message) {
		// depth counts open objects and arrays, so only members of the outermost object are
		// checked: in {"data":{"event":"x"},"event":"red.status"} the inner one at depth 2 is
		// skipped and red.status is returned. The name keeps escape sequences undecoded. A
		// non-string value, such as a number that the pattern skips, is followed by "," or "}", so
		// null is returned.
		Matcher token = JSON_TOKEN.matcher(message);
		int depth = 0;
		while (token.find()) {
			String value = token.group();
			if (value.equals("{") || value.equals("[")) {
				depth++;
			} else if (value.equals("}") || value.equals("]")) {
				depth--;
			} else if (depth == 1 && value.equals("\"event\"") && token.find()
					&& token.group().equals(":")) {
				if (token.find() && token.group().startsWith("\"")) {
					String name = token.group();
					return name.substring(1, name.length() - 1);
				}
				return null;
			}
		}
		return null;
	}

	private void openConnection(Session current) {
		if (current == null || current.cancelled) {
			return;
		}
		// The password is copied on the event thread, and the worker clears this copy once connect
		// has used it.
		char[] apiToken = token.getPassword();
		IPFireEvents.EventListener listener = new IPFireEvents.EventListener(
				message -> {
					// The callback runs on a WebSocket thread. The time is taken on arrival, and
					// the message is handed to the event thread, where it is dropped if a newer or
					// no session is active.
					LocalTime received = LocalTime.now();
					SwingUtilities.invokeLater(() -> {
					if (session == current && showsMessage(message)) {
						append(received, message);
					}
				});
				});
		status.setText("Verbindung wird aufgebaut \u2026");
		new SwingWorker<WebSocket, Void>() {
			@Override
			protected WebSocket doInBackground() throws Exception {
				WebSocket connected;
				try {
					connected = IPFireEvents.connect(current.url,
							current.certificatePath, new String(apiToken), listener);
				} finally {
					Arrays.fill(apiToken, '\0');
				}
				try {
					// The user may have disconnected while the handshake ran; the socket is then
					// aborted without subscribing, and done discards it.
					if (current.cancelled) {
						connected.abort();
					} else {
						IPFireEvents.subscribeAll(connected);
					}
					return connected;
				} catch (Exception e) {
					connected.abort();
					throw e;
				}
			}

			@Override
			protected void done() {
				WebSocket connected;
				try {
					// done runs on the event thread, so the fields below need no locking.
					connected = get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					if (session == current) {
						showDisconnected("Getrennt");
					}
					return;
				} catch (ExecutionException e) {
					if (session == current) {
						// A failure on the first attempt is shown as an error. Retrying needs an
						// earlier success and a transient cause.
						if (current.connectedBefore && canRetry(e)) {
							scheduleRetry(current);
						} else {
							showDisconnected(connectionError(e));
						}
					}
					return;
				}
				// The session was replaced or cleared while connecting, so this socket belongs to
				// no one.
				if (session != current) {
					connected.abort();
					return;
				}
				socket = connected;
				connectedListener = listener;
				current.connectedBefore = true;
				current.retrySeconds = 1;
				status.setText("Verbunden");
				// The connection may end for any reason. A retry is scheduled only if this is
				// still the active session and socket, and disconnect clears session first, so a
				// user-initiated close does not reconnect.
				listener.closed.whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> {
					if (session == current && socket == connected) {
						socket = null;
						connectedListener = null;
						scheduleRetry(current);
					}
				}));
			}
		}.execute();
	}

	/**
	 * Backoff runs 1, 2, 4, 8, 16, 30, 30 … seconds; a successful connect resets it to 1.
	 */
	private void scheduleRetry(Session current) {
		int delay = current.retrySeconds;
		status.setText("Verbindung unterbrochen. Neuer Versuch in " + delay + " s \u2026");
		retryTimer.setInitialDelay(delay * 1_000);
		retryTimer.restart();
		current.retrySeconds = Math.min(delay * 2, 30);
	}

	/**
	 * Setting cancelled makes a worker still connecting abort its socket. The close handshake can
	 * wait about four seconds, so it runs off the event thread with the toggle disabled until it
	 * finishes.
	 */
	private void disconnect() {
		WebSocket active = socket;
		IPFireEvents.EventListener listener = connectedListener;
		session.cancelled = true;
		session = null;
		retryTimer.stop();
		if (active == null) {
			showDisconnected("Getrennt");
			return;
		}
		toggle.setEnabled(false);
		status.setText("Verbindung wird getrennt \u2026");
		CompletableFuture.runAsync(() -> IPFireEvents.close(active, listener))
				.whenComplete((ignored, error) -> SwingUtilities.invokeLater(() -> showDisconnected("Getrennt")));
	}

	private void showDisconnected(String message) {
		session = null;
		retryTimer.stop();
		socket = null;
		connectedListener = null;
		setFieldsEnabled(true);
		toggle.setText("Verbinden");
		toggle.setEnabled(true);
		status.setText(message);
	}

	/**
	 * Walks the cause chain. TLS and file errors stop retrying at once. A rejected handshake is
	 * retried only for 429 or 5xx, so 401 is final. Otherwise any IOException or TimeoutException
	 * in the chain allows a retry, while URL or token errors do not.
	 */
	private static boolean canRetry(Throwable error) {
		boolean retryable = false;
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (cause instanceof SSLException || cause instanceof FileSystemException) {
				return false;
			}
			if (cause instanceof WebSocketHandshakeException rejected) {
				int statusCode = rejected.getResponse().statusCode();
				return statusCode == 429 || statusCode >= 500;
			}
			if (cause instanceof IOException || cause instanceof TimeoutException) {
				retryable = true;
			}
		}
		return retryable;
	}

	private void setFieldsEnabled(boolean enabled) {
		address.setEnabled(enabled);
		certificate.setEnabled(enabled);
		token.setEnabled(enabled);
		browse.setEnabled(enabled);
	}

	private void append(LocalTime timestamp, String message) {
		StyledDocument document = output.getStyledDocument();
		String entry = LOG_TIME.format(timestamp) + COLUMN_GAP + message;
		try {
			int start = document.getLength();
			document.insertString(start, entry + "\n", null);
			// A message containing newlines spans several paragraphs: all get the plain indent,
			// and only the first gets the hanging timestamp indent.
			document.setParagraphAttributes(start, entry.length(), logParagraph, true);
			document.setParagraphAttributes(start, 0, logFirstParagraph, true);
			logEntryLengths.addLast(entry.length() + 1);
			int removed = 0;
			// Always keeps the newest entry. For example, with a 100,050-character document and an
			// 80-character oldest entry, one entry is removed, leaving 99,970.
			while (document.getLength() - removed > OUTPUT_LIMIT && logEntryLengths.size() > 1) {
				removed += logEntryLengths.removeFirst();
			}
			if (removed > 0) {
				document.remove(0, removed);
			}
			// Moving the caret to the end scrolls the pane to the newest entry.
			output.setCaretPosition(document.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException("Could not append API message", e);
		}
	}

	/**
	 * Maps the first recognised cause in the chain to a status message: a 401 handshake rejection
	 * is reported as a rejected token, other statuses with their code, and anything unrecognised
	 * as a generic failure.
	 */
	private static String connectionError(Throwable error) {
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (cause instanceof SSLException) {
				return "TLS-Pr\u00fcfung fehlgeschlagen. Hostnamen und Zertifikat pr\u00fcfen.";
			}
			if (cause instanceof WebSocketHandshakeException rejected) {
				int statusCode = rejected.getResponse().statusCode();
				return statusCode == 401 ? "API-Token wurde abgelehnt."
						: "WebSocket-Anfrage abgelehnt (HTTP " + statusCode + ").";
			}
			if (cause instanceof IPFireEvents.InvalidTokenException) {
				return "API-Token unvollst\u00e4ndig oder ung\u00fcltig."
						+ " Vollst\u00e4ndigen Token einf\u00fcgen.";
			}
			if (cause instanceof URISyntaxException) {
				return "Ung\u00fcltige WebSocket-URL. Erwartet wird wss://Hostname:8444/.";
			}
			if (cause instanceof InvalidPathException || cause instanceof FileSystemException
					|| cause instanceof CertificateException) {
				return "Zertifikatsdatei konnte nicht gelesen werden.";
			}
		}
		return "Verbindung fehlgeschlagen. Adresse und API-Dienst pr\u00fcfen.";
	}
}
