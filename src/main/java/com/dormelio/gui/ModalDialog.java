package com.dormelio.gui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal dialogs that may be shown from any thread: off the event thread
 * the call waits until the dialog is closed.
 */
public class ModalDialog {
	private ModalDialog() {
	}

	/**
	 * Show an option pane in a modal dialog and wait until it is closed.
	 * The choice is read from <code>pane.getValue()</code>.
	 * 
	 * @param	parent		Parent component, or null.
	 * @param	pane		The option pane to show.
	 * @param	title		Title of the dialog.
	 * @param	focus		Component that gets the focus, or null.
	 */
	public static void showCustomDialog(final Component parent, final JOptionPane pane,
			final String title, final Component focus) {
		Runnable show = new Runnable() {
			public void run() {
				JDialog dialog = pane.createDialog(parent, title);

				if (focus != null) {
					dialog.addWindowListener(new WindowAdapter() {
						public void windowOpened(WindowEvent e) {
							// The focus request is queued after the open event, so it runs once
							// the dialog is showing.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									focus.requestFocusInWindow();
								}
							});
						}
					});
				}
				// For a modal dialog, setVisible returns only once it is closed, so dispose runs
				// after the user answers.
				dialog.setVisible(true);
				dialog.dispose();
			}
		};

		// On the event thread the dialog is shown directly, because invokeAndWait throws an Error
		// when called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(show);
		} catch (InterruptedException ix) {
			// The interrupt flag is restored; the pane's value may then be unset.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException itx) {
			Throwable t = itx.getCause();

			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			// run throws no checked exceptions, so the cause is a RuntimeException or an Error.
			throw (Error) t;
		}
	}

	/**
	 * Show a confirmation dialog and wait for the answer.
	 * 
	 * @param	parent		Parent component, or null.
	 * @param	message		The question.
	 * @param	title		Title of the dialog.
	 * @param	optionType	A JOptionPane option type, e.g. OK_CANCEL_OPTION.
	 * @param	messageType	A JOptionPane message type, e.g. WARNING_MESSAGE.
	 * @return	The option chosen, or <code>JOptionPane.CLOSED_OPTION</code>.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title,
			int optionType, int messageType) {
		JOptionPane pane = new JOptionPane(message, messageType, optionType);

		showCustomDialog(parent, pane, title, null);
		Object value = pane.getValue();

		// A chosen option is an Integer; anything else, such as a closed window, counts as
		// CLOSED_OPTION.
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return JOptionPane.CLOSED_OPTION;
	}
}
