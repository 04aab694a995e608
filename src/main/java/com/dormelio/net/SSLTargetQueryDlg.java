package com.dormelio.net;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.net.InetAddress;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * SSLTargetQueryDlg implements a query to the SSL client regarding
 * the validity of an SSL connection to a particular target machine.
 *
 */
public class SSLTargetQueryDlg
	implements SSLTargetQuery
{
	/** Internationalization object for the SSLTargetQueryDlg class */
	private static I18n i18n = new I18n(SSLTargetQueryDlg.class);
	
	private Component parent;
	private HashSet history;

	/**
	 * Create a new SSLTargetQueryDlg with no parent component.
	 */
	public SSLTargetQueryDlg() {
		this(null);
	}

	/**
	 * Create a new SSLTargetQueryDlg instance, with a parent.
	 * 
	 * @param   parent			The Component that runs the confirmation dialog
	 */
	public SSLTargetQueryDlg(Component parent) {
		history = new HashSet();
		this.parent = parent;
	}

	/**
	 * Ask the user to verify that an SSLSocket connection to a 
	 * particular target host is acceptable, in the presence of several
	 * potential problems.
	 */
	public boolean allowConnection(String targetName, InetAddress targetAddr,
			String certName, CertPrincipals[] certChain)
	{
		History h = new History(targetName, targetAddr, certName, certChain);
		int result = JOptionPane.CANCEL_OPTION;
		String query = null;
		
		// Accepted combinations are remembered for the life of this instance, and a repeat
		// connection skips the dialog. Declined ones are not remembered, so the user is asked
		// again.
		if (history.contains(h)) {
			return true;
		}
		// certName must be non-null; an empty name selects the no-name message. certChain must
		// have at least one element.
		if (certName.equals("")) {
			query = i18n.getString("SSLTargetQueryDlg.noCertName", 
					targetName, certChain[0].subject.getName(),
					certChain[0].issuer.getName());
		} else {
			query = i18n.getString("SSLTargetQueryDlg.targetMismatch", 
				targetName, certName, certChain[0].subject.getName(),
				certChain[0].issuer.getName());
		}
		result = ModalDialog.showConfirmDialog(parent, query, 
				i18n.getString("SSLTargetQueryDlg.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// Only an answer of OK accepts the connection
		if (result != JOptionPane.OK_OPTION) {
			// Cancel, closing the dialog, or any answer other than OK refuses the connection.
			return false;
		}
		history.add(h);
		return true;
	}

	/**
	 * Key for the accepted-connection history. All fields must be non-null, because equals and
	 * hashCode dereference them.
	 */
	class History {
		String target;
		InetAddress addr;
		String name;
		CertPrincipals[] chain;
		
		public History(String t, InetAddress a, String n, 
				CertPrincipals[] c)
		{
			target = t;
			addr = a;
			name = n;
			chain = c;
		}

		public boolean equals(Object o) {
			int i;
			History other;
			
			if (!(o instanceof History)) return false;
			other = (History) o;
			if (!target.equals(other.target)) return false;
			if (!addr.equals(other.addr)) return false;
			if (!name.equals(other.name)) return false;
			if (chain.length != other.chain.length) return false;
			for (i = 0; i < chain.length; i++) 
				if (!chain[i].equals(other.chain[i]))
					return false;
			return true;
		}
		
		public int hashCode() {
			// XOR over the same fields that equals compares keeps hashCode consistent with equals.
			// Reordering the chain gives the same hash, but equals still tells the orders apart.
			int i, code = target.hashCode();
			code ^= addr.hashCode();
			code ^= name.hashCode();
			for (i = 0; i < chain.length; i++)
				code ^= chain[i].hashCode();
			return code;
		}
	}
}
