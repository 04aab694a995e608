package com.dormelio.gui;

import javax.swing.JPasswordField;

/**
 * A password field.
 */
public class CPasswordField extends JPasswordField {
}
