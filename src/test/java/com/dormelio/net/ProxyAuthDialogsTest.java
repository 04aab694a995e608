package com.dormelio.net;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/**
 * The proxy password dialog and the certificate name question,
 * called from worker threads and answered through their Swing dialogs.
 */
public class ProxyAuthDialogsTest {
	/**
	 * The expected texts come from the same bundle as the dialogs, so the tests hold in any
	 * locale.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.dormelio.net.Messages");

	@Test(timeout = 20000)
	public void proxyAuthOkReturnsTypedData() throws Exception {
		final ProxyAuthData data = new ProxyAuthData("Basic", "tunnelrealm");
		FutureTask<Boolean> call = start(new Callable<Boolean>() {
			public Boolean call() {
				return new DlgProxyAuthDataProvider(null).getProxyAuthData(data);
			}
		});
		final JDialog dlg = waitDialog();
		assertEquals(BUNDLE.getString("DlgProxyAuthDataProvider.title"), dlg.getTitle());
		// The prompts appear in this order: realm, user, password.
		assertEquals(BUNDLE.getString("DlgProxyAuthDataProvider.realmPrompt") + "\n"
				+ BUNDLE.getString("DlgProxyAuthDataProvider.userPrompt") + "\n"
				+ BUNDLE.getString("DlgProxyAuthDataProvider.passPrompt"), labels(dlg));
		// Swing components are read and set only on the event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<JTextField> fields = new ArrayList<JTextField>();
				for (Component c : components(dlg)) {
					if (c instanceof JTextField) {
						fields.add((JTextField) c);
					}
				}
				// In component order: the realm (prefilled and disabled), the user, then the
				// password field.
				assertEquals(3, fields.size());
				assertEquals("tunnelrealm", fields.get(0).getText());
				assertFalse(fields.get(0).isEnabled());
				assertTrue(fields.get(2) instanceof JPasswordField);
				fields.get(1).setText("alice");
				fields.get(2).setText("s3cret");
			}
		});
		click(dlg, "OptionPane.okButtonText");
		assertTrue(call.get(5, TimeUnit.SECONDS));
		assertEquals("alice", data.getUser());
		assertEquals("s3cret", data.getPass());
	}

	@Test(timeout = 20000)
	public void proxyAuthCancelLeavesDataEmpty() throws Exception {
		final ProxyAuthData data = new ProxyAuthData("Basic", "tunnelrealm");
		FutureTask<Boolean> call = start(new Callable<Boolean>() {
			public Boolean call() {
				return new DlgProxyAuthDataProvider(null).getProxyAuthData(data);
			}
		});
		click(waitDialog(), "OptionPane.cancelButtonText");
		assertFalse(call.get(5, TimeUnit.SECONDS));
		// Cancel leaves user and password null, not empty.
		assertNull(data.getUser());
		assertNull(data.getPass());
	}

	/** A second request waits while a dialog is open; abort() closes it and ends both. */
	@Test(timeout = 20000)
	public void secondRequestWaitsAndAbortEndsBoth() throws Exception {
		final DlgProxyAuthDataProvider provider = new DlgProxyAuthDataProvider(null);
		Callable<Boolean> ask = new Callable<Boolean>() {
			public Boolean call() {
				return provider.getProxyAuthData(new ProxyAuthData("Basic", "tunnelrealm"));
			}
		};
		FutureTask<Boolean> first = start(ask);
		waitDialog();
		FutureTask<Boolean> second = start(ask);
		// This gives the second request 500 ms to open a dialog if it were going to.
		Thread.sleep(500);
		int showing = 0;
		for (Window w : Window.getWindows()) {
			showing += w.isShowing() ? 1 : 0;
		}
		assertEquals(1, showing);
		// The open dialog closes, and the waiting request returns false without ever showing one.
		provider.abort();
		assertFalse(first.get(5, TimeUnit.SECONDS));
		assertFalse(second.get(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void mismatchOkIsRememberedCancelRefuses() throws Exception {
		final SSLTargetQueryDlg query = new SSLTargetQueryDlg();
		final InetAddress addr = InetAddress.getByName("127.0.0.1");
		// The subject's name differs from the target "host.example", which is what makes this a
		// mismatch.
		X500Principal subject = new X500Principal("CN=other.example, O=Test");
		X500Principal issuer = new X500Principal("CN=Test CA, O=Test");
		final CertPrincipals[] chain = new CertPrincipals[] {new CertPrincipals(subject, issuer)};
		Callable<Boolean> ask = new Callable<Boolean>() {
			public Boolean call() {
				return query.allowConnection("host.example", addr, "other.example", chain);
			}
		};
		FutureTask<Boolean> call = start(ask);
		JDialog dlg = waitDialog();
		assertEquals(BUNDLE.getString("SSLTargetQueryDlg.title"), dlg.getTitle());
		String text = labels(dlg);
		assertEquals(MessageFormat.format(BUNDLE.getString("SSLTargetQueryDlg.targetMismatch"),
				"host.example", "other.example", subject.getName(), issuer.getName()), text);
		assertTrue(text.contains("host.example") && text.contains("other.example"));
		click(dlg, "OptionPane.okButtonText");
		assertTrue(call.get(5, TimeUnit.SECONDS));
		// the same target and chain again: answered from the history, no dialog
		assertTrue(start(ask).get(5, TimeUnit.SECONDS));

		call = start(new Callable<Boolean>() {
			public Boolean call() {
				// A new target with the same chain is not covered by the remembered answer, so a
				// dialog opens.
				return query.allowConnection("third.example", addr, "other.example", chain);
			}
		});
		click(waitDialog(), "OptionPane.cancelButtonText");
		assertFalse(call.get(5, TimeUnit.SECONDS));
	}

	/** Close a dialog a failed test left open, so its worker ends. */
	@After
	public void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}

	private static FutureTask<Boolean> start(Callable<Boolean> c) {
		FutureTask<Boolean> task = new FutureTask<Boolean>(c);
		Thread t = new Thread(task, "worker");
		// Daemon, so a worker blocked in a dialog cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return task;
	}

	/**
	 * Polls every 50 ms with no limit of its own; the test's timeout ends a wait that never
	 * succeeds.
	 */
	private static JDialog waitDialog() throws InterruptedException {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth first, each parent before its children, so the order follows the dialog's layout.
	 */
	private static List<Component> components(Container c) {
		List<Component> all = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof Container) {
				all.addAll(components((Container) k));
			}
		}
		return all;
	}

	/** The non-empty label texts of the dialog, one a line. */
	private static String labels(final JDialog dlg) throws Exception {
		final StringBuilder sb = new StringBuilder();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Component c : components(dlg)) {
					// Only JLabels count, and empty ones are skipped so spacer labels add no
					// lines.
					String s = c instanceof JLabel ? ((JLabel) c).getText() : null;
					if (s != null && s.length() > 0) {
						sb.append(sb.length() > 0 ? "\n" : "").append(s);
					}
				}
			}
		});
		return sb.toString();
	}

	private static void click(final JDialog dlg, String uiKey) throws Exception {
		// This is the text the option pane gives its OK or Cancel button in the dialog's locale.
		// If several buttons match, the last one wins.
		String text = UIManager.getString(uiKey, dlg.getLocale());
		JButton button = null;
		for (Component c : components(dlg)) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				button = (JButton) c;
			}
		}
		assertNotNull(text, button);
		// invokeAndWait returns only after the click was handled on the event thread.
		SwingUtilities.invokeAndWait(button::doClick);
	}
}
