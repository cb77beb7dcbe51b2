/*
 * Shows a modal message box with no parent window and no title, using the given JOptionPane
 * message type.
 */
package org.zendedex.core.ui.components;

import javax.swing.JOptionPane;

public final class UITools {
    private UITools() {
    }

    public static void showMessage(String text, int messageType) {
        JOptionPane.showMessageDialog(null, text, null, messageType);
    }
}
