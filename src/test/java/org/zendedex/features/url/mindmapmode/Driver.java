/*
 * Lets tests trigger actions and get past their modal dialogs without a user. run selects the node
 * and invokes the action on the event thread. A daemon thread started when the class loads polls
 * every 50 ms and, on the event thread, answers any open option dialog from the queue filled by
 * answer, logging its message in messages. Answers are used first in, first out, one array per
 * input dialog, so they must be queued before the run that shows the dialog.
 */
package org.zendedex.features.url.mindmapmode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.zendedex.features.map.NodeModel;
import org.zendedex.features.mode.Controller;

/**
 * Runs the program's actions on the event thread as the menu does, and answers their option
 * dialogs: each message is recorded, text fields get the next queued answers and OK is pressed;
 * with no answer queued, the dialog is closed with Cancel.
 */
public final class Driver {
    /**
     * Shared by all tests and never cleared here; MapTest clears it before each test. It is a
     * copy-on-write list because the watcher appends on the event thread while tests read on their
     * own thread.
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final Deque<String[]> answers = new ArrayDeque<>();

    static {
        Thread watcher = new Thread(() -> {
            // Any exception, including an interrupted sleep or one thrown by answerDialogs and
            // rethrown by invokeAndWait, ends the loop for good, after which dialogs are no longer
            // answered.
            while (true) {
                try {
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(Driver::answerDialogs);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so the endless poll doesn't keep the JVM alive after the tests finish.
        watcher.setDaemon(true);
        watcher.start();
    }

    private Driver() {
    }

    /** Queues the texts that the next dialog with input gets. */
    public static void answer(String... texts) {
        answers.add(texts);
    }

    public static void run(Action action, NodeModel node) throws Exception {
        // Selection comes before the action runs so the action sees node as selected.
        Controller.getCurrentController().getSelection().select(node);
        // invokeAndWait returns only when the action is done; while an action waits in a modal
        // dialog, the event thread keeps processing other events, so the watcher's answer gets
        // through and the action can finish.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, "")));
    }

    private static void answerDialogs() {
        for (Window window : Window.getWindows()) {
            // Only showing dialogs whose first content component is an option pane still holding
            // its uninitialized value qualify; once a value is set the pane no longer matches, so
            // a dialog that is still closing isn't answered or logged twice.
            if (window instanceof JDialog dialog && dialog.isShowing()
                    && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
                    && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                Object message = pane.getMessage();
                // The message is logged even when the dialog is cancelled, so tests can check
                // warnings that need no answer.
                messages.add(String.valueOf(message));
                if (answers.isEmpty()) {
                    // Setting the value closes a dialog made by JOptionPane, here as Cancel.
                    pane.setValue(JOptionPane.CANCEL_OPTION);
                    continue;
                }
                // A panel message is a form whose text fields are filled from one queued array; a
                // plain input dialog takes only the first text; a message dialog takes none, so
                // its queued answer stays for the next dialog.
                if (message instanceof Container panel) {
                    fill(panel, answers.poll(), 0);
                } else if (pane.getWantsInput()) {
                    pane.setInputValue(answers.poll()[0]);
                }
                pane.setValue(JOptionPane.OK_OPTION);
            }
        }
    }

    /**
     * Walks components depth-first, giving each text component the next text and returning the
     * index after the last one used; answer("Q1", "A1:B4") puts Q1 in the first field and A1:B4 in
     * the second. The array needs at least as many texts as there are fields, or indexing past its
     * end throws.
     */
    private static int fill(Container container, String[] texts, int next) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextComponent field) {
                field.setText(texts[next++]);
            } else if (component instanceof Container inner) {
                next = fill(inner, texts, next);
            }
        }
        return next;
    }
}
