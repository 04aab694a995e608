package com.dormelio.gui;

import javax.swing.JPasswordField;

/**
 * A password field.
 */
public class CPasswordField extends JPasswordField {
	/** Create an empty password field. */
	public CPasswordField() {
		super();
	}
}
