package com.dormelio.net;

import com.dormelio.gui.CPasswordField;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class implements a proxy authorization data provider,
 * used to collect user credentials from a GUI application.
 * The instance will be called from whatever thread objects
 * using it are, so construction of the instance is best
 * done from the "main" thread.
 */
public class DlgProxyAuthDataProvider implements ProxyAuthDataProvider
{
    private I18n i18n = new I18n(this);
    private Component parent = null;

    private class Request
    {
        private JDialog      dialog = null;
        private ProxyAuthData data = null;
        private boolean      aborted = false;

        public Request(ProxyAuthData data)
        {
            this.data = data;
        }

        public void abort()
        {
            aborted = true;
            if (dialog != null)
                dialog.setVisible(false);
        }

        public boolean isAborted()
        {
            return aborted;
        }

        public boolean execute()
        {
            JTextField realm = new JTextField();
            realm.setEnabled(false);
            realm.setText(data.getRealm());
            JTextField user = new JTextField();
            // Removing the Enter binding keeps the field from consuming Enter, so the key can
            // reach the dialog's own handling.
            user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            CPasswordField pass = new CPasswordField();
            pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

            Object[] message = new Object[] {i18n.getString("DlgProxyAuthDataProvider.realmPrompt"),
                                             realm,
                                             i18n.getString("DlgProxyAuthDataProvider.userPrompt"),
                                             user,
                                             i18n.getString("DlgProxyAuthDataProvider.passPrompt"),
                                             pass};
            JOptionPane pane = new JOptionPane(message,
                                               JOptionPane.QUESTION_MESSAGE,
                                               JOptionPane.OK_CANCEL_OPTION,
                                               null, null, null);
            // The dialog is created inside ModalDialog.showCustomDialog, so the only handle to it
            // comes from this hierarchy event once the pane is placed in a window. abort() uses
            // that handle to hide the dialog from another thread.
            pane.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    dialog = (JDialog) SwingUtilities.getWindowAncestor(e.getComponent());
                }
            });
            // A request aborted before its dialog is shown returns false without opening it.
            if (aborted)
                return false;

            ModalDialog.showCustomDialog(parent,
                                         pane,
                                         i18n.getString("DlgProxyAuthDataProvider.title"),
                                         user);

            int option = -1;
            Object selectedValue = pane.getValue();

            // Closing the dialog without pressing a button leaves a non-Integer value, so option
            // stays -1 and the request counts as cancelled.
            if(selectedValue instanceof Integer)
                option = ((Integer) selectedValue).intValue();

            if (option == JOptionPane.OK_OPTION) {
                String uName = user.getText();
                char[] pwChr = pass.getPassword();
                data.setAuthData(uName, new String (pwChr));
                return true;
            }

            return false;
        }
    }

    private LinkedList queue = new LinkedList();
    private Request active = null;

    /**
     * Construct a new instance. The parent component will be used as
     * the parent component for any dialogs that need to be opened.
     *
     * @param parent    the parent component.
     */
    public DlgProxyAuthDataProvider(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Modify the parent component.
     *
     * @param parent    the parent component.
     */
    public void setParent(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Abort any pending dialogs.
     */
    public void abort()
    {
        synchronized(queue)
        {
            for(Iterator i = queue.iterator(); i.hasNext(); )
            {
                Request req = (Request) i.next();
                req.abort();
            }
            if(active != null)
                active.abort();
            queue.notifyAll();
        }
    }

    /**
     * Attempts to retrieve the user authentication data needed to
     * authenticate to a proxy server.
     *
     * @param   data    (RW) Input/Output: in process dependent on implementation
     * @return  true if data was retrieved, false otherwise. The
     *          data object will have been modified if true is
     *          returned.
     */
    public boolean getProxyAuthData(ProxyAuthData data)
    {
        Request req = new Request(data);
        boolean result = false;
        // Requests are served one at a time in arrival order. A caller proceeds only when it heads
        // the queue and no request is active.
        synchronized(queue)
        {
            queue.addLast(req);

            while(true)
            {
                if(active == null && queue.getFirst() == req)
                {
                    active = (Request) queue.removeFirst();
                    break;
                }
                try
                {
                    queue.wait();
                }
                catch(InterruptedException ex)
                {
                    // Removing the request and notifying lets the next waiter re-check whether it
                    // is now at the head of the queue.
                    queue.remove(req);
                    queue.notifyAll();
                    return false;
                }
                // abort() marks queued requests and notifies, so an aborted caller wakes here and
                // leaves without ever showing a dialog.
                if(req.isAborted())
                {
                    queue.remove(req);
                    queue.notifyAll();
                    return false;
                }
            }
        }
        // The dialog runs outside the lock so abort() and newly arriving callers are not blocked
        // while the user types.
        result = active.execute();
        synchronized(queue)
        {
            // Clearing active and notifying wakes the next queued caller so it can take its turn.
            active = null;
            queue.notifyAll();
        }
        return result;
    }
}
