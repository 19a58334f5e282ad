package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests that need it and runs code on its thread.
 */
final class Fx {

    private Fx() {
    }

    static synchronized void start() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    static <T> T call(Callable<T> code) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** A declared field of owner's class, private ones included. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Polls condition on the FX thread every 100 ms until it holds; fails after seconds. */
    static void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!call(condition)) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Starts a BTS as BtsApp does for chip ES, board Rev B (its main window comes up later). */
    static BTS startBts() throws Exception {
        BtsApp app = new BtsApp();
        app.chip = "ES";
        app.board = "Rev B";
        app.quartus = "22.4.0.94";
        return call(() -> {
            BTS b = new BTS(app);
            b.initialize();
            return b;
        });
    }

    /** Closes a BTS's connections, if it still has them, and hides its main window. */
    static void stopBts(BTS b) throws Exception {
        if (b == null) {
            return;
        }
        call(() -> {
            if (b.clientApp != null && b.clientApp.isConnected()) {
                b.closeConnections();
            }
            if (b.sceneMain != null) {
                b.sceneMain.getWindow().hide();
            }
            return null;
        });
    }
}
