/*
 * Base for the program's menu actions: the key passed in is looked up in the text bundle, and the
 * result becomes the action's name.
 */
package org.zendedex.core.ui;

import javax.swing.AbstractAction;

import org.zendedex.core.util.TextUtils;

/**
 * A Swing action named by the program's text for its key.
 */
public abstract class AZendeDexAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected AZendeDexAction(String key) {
        super(TextUtils.getText(key));
    }
}
