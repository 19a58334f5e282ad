package com.quabelia.bts;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

/**
 * Modal message dialogs. Every method may be called from any thread: the dialog runs on the
 * JavaFX thread and the caller waits until it is closed.
 */
public class MsgBox {

    public static void warnDialog(String title, String text) {
        show(AlertType.WARNING, title, null, text, null);
    }

    public static void warnDialog(String title, String header, String text, String details) {
        show(AlertType.WARNING, title, header, text, details);
    }

    public static void errDialog(String title, String text) {
        show(AlertType.ERROR, title, null, text, null);
    }

    public static void errDialog(String title, String header, String text, String details) {
        show(AlertType.ERROR, title, header, text, details);
    }

    public static void infoDialog(String title, String text) {
        show(AlertType.INFORMATION, title, null, text, null);
    }

    public static void infoDialog(String title, String header, String text, String details) {
        show(AlertType.INFORMATION, title, header, text, details);
    }

    /**
     * Shows the exception text under the message and its stack trace in the expandable area.
     */
    public static void exceptDialog(String title, String header, String text, Exception ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        show(AlertType.ERROR, title, header, text + "\n" + ex, trace.toString());
    }

    /**
     * @return true when the user pressed OK
     */
    public static boolean confirmDialog(String title, String text) {
        return Boolean.TRUE.equals(onFxThread(() -> createAlert(AlertType.CONFIRMATION, title, null, text, null)
                .showAndWait().filter(b -> b == ButtonType.OK).isPresent()));
    }

    /**
     * Returns the alert without showing it; the caller shows and closes it.
     */
    public static Alert alertBox(AlertType type, String title, String header, String text) {
        return onFxThread(() -> createAlert(type, title, header, text, null));
    }

    private static void show(AlertType type, String title, String header, String text, String details) {
        onFxThread(() -> createAlert(type, title, header, text, details).showAndWait());
    }

    private static Alert createAlert(AlertType type, String title, String header, String text, String details) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        if (null != details) {
            TextArea textArea = new TextArea(details);
            textArea.setEditable(false);
            textArea.setWrapText(true);
            alert.getDialogPane().setExpandableContent(textArea);
        }
        return alert;
    }

    /**
     * Runs job on the JavaFX thread and returns its result. Off that thread the caller waits for
     * the job, which for a dialog lasts until the user closes it.
     */
    static <T> T onFxThread(Supplier<T> job) {
        if (Platform.isFxApplicationThread()) {
            return job.get();
        }
        FutureTask<T> task = new FutureTask<>(job::get);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            task.cancel(false);
            return null;
        } catch (ExecutionException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }
}
