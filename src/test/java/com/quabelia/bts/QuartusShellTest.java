/*
 * Drives a ClientApp against a system-console server that its constructor spawns, and checks start
 * and connect, command replies and errors, programming through CommandShell and the Programmer
 * dialog, and shutdown. startShell finds the new server by comparing this JVM's child processes
 * whose command line contains system-console before and after construction, and it stores the app
 * in clientApp so tearDown can close it after the test. closeEndsServer closes the app itself and
 * then clears the field. Each test that programs device 2 saves state/device_2.txt and restores or
 * deletes it afterwards.
 */
package com.quabelia.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Quartus Shell jobs C1-C4: start and connect, a typed command, programming a device, close.
 */
class QuartusShellTest {

    /**
     * Set by startShell; it stays null in tests that never start a shell.
     */
    private ClientApp clientApp;

    @AfterEach
    void tearDown() throws Exception {
        // This check covers tests that never call startShell and also closeEndsServer, which
        // clears the field after closing the app itself.
        if (null != clientApp) {
            clientApp.tearDown();
        }
    }

    /**
     * Only direct children of this JVM are matched, and a process whose command line cannot be
     * read never matches because of the empty default.
     */
    private static Set<ProcessHandle> servers() {
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("system-console"))
                .collect(Collectors.toSet());
    }

    /** Starts a server the way QUARTUS.initConnection does and returns its process. */
    private ProcessHandle startShell() throws IOException {
        // The set is taken before construction so that servers still alive from earlier tests drop
        // out through removeAll.
        Set<ProcessHandle> before = servers();
        clientApp = new ClientApp();
        Set<ProcessHandle> started = servers();
        started.removeAll(before);
        // Exactly one new matching child must appear: zero means no server was started, and two
        // would make the returned handle ambiguous.
        assertEquals(1, started.size(), "one system-console server started");
        return started.iterator().next();
    }

    @Test
    void startAndConnect() throws Exception {
        ProcessHandle server = startShell();
        assertTrue(server.isAlive());
        // The constructor starts the server but does not connect, so runCmd must fail with the
        // not-connected message until connect is called.
        assertFalse(clientApp.isConnected());
        IOException notConnected = assertThrows(IOException.class, () -> clientApp.runCmd("expr 1"));
        assertEquals("[CMD ERROR]: clientLib is null or not connected!", notConnected.getMessage());

        clientApp.connect();
        assertTrue(clientApp.isConnected());
        assertEquals("3", clientApp.runCmd("expr 1+2"));
    }

    @Test
    void typedCommandReplies() throws Exception {
        startShell();
        clientApp.connect();
        assertEquals("42", clientApp.runCmd("expr 6*7"));
        // The reply is a Tcl list, which splitTclList breaks into words in order.
        assertEquals(List.of("/devices/VTMAX@1#1-3", "/devices/AGM039@2#1-3"),
                TclUtilities.splitTclList(clientApp.runCmd("get_service_paths device")));
        IOException unknown = assertThrows(IOException.class, () -> clientApp.runCmd("no_such_command 1"));
        // The error message repeats the failing command after the prefix.
        assertEquals("[CMD ERROR]: no_such_command 1", unknown.getMessage());
        // Replies stay in step after an error, and newlines and backslashes survive the line protocol.
        assertEquals("a\\b\nc", clientApp.runCmd("format %s%c%s {a\\b} 10 c"));
    }

    @Test
    void programDevice() throws Exception {
        startShell();
        clientApp.connect();
        // retrieveBoardsInfo fills the board info that JtagSelector reads to pick the main cable,
        // and setJtagCableName must come before getCableIndex.
        new JtagInfo(clientApp).retrieveBoardsInfo();
        String cable = new JtagSelector(clientApp).getMainJtagCableName();
        assertEquals("USB-JTAG on localhost (1-3)", cable);
        clientApp.setJtagCableName(cable);
        int cableIndex = clientApp.getCableIndex();
        assertEquals(1, cableIndex);
        assertEquals(List.of("VTMAX@1#1-3", "AGM039@2#1-3"), clientApp.getDeviceNameList());

        CommandShell shell = new CommandShell();
        // A run leaves the canonical image path in this file, so its old bytes are kept and the
        // finally block can restore them or delete a file the run created.
        Path state = Path.of("state", "device_2.txt");
        byte[] saved = Files.exists(state) ? Files.readAllBytes(state) : null;
        try {
            shell.runProgram(cableIndex, 2, "image/ES/bts_config.sof");
            // trim drops surrounding whitespace such as a trailing line break, so only the path is
            // compared.
            assertEquals(new File("image/ES/bts_config.sof").getCanonicalPath(), Files.readString(state).trim());
        } finally {
            if (null == saved) {
                Files.deleteIfExists(state);
            } else {
                Files.write(state, saved);
            }
        }

        // A .tcl path is expected to be rejected as not a programming file, and a missing .sof
        // with the missing-image message.
        IOException notImage = assertThrows(IOException.class, () -> shell.runProgram(cableIndex, 2, "board.tcl"));
        assertTrue(notImage.getMessage().contains("is not a programming file"), notImage.getMessage());
        IOException missing = assertThrows(IOException.class,
                () -> shell.runProgram(cableIndex, 2, "image/ES/missing.sof"));
        assertTrue(missing.getMessage().startsWith("The image file does not exist!"));
    }

    @Test
    void programToolEndingSilentlyFails() throws Exception {
        CommandShell shell = new CommandShell();
        String message = "";
        // The tool is ended as soon as it starts; a run that still got to print its line is repeated.
        for (int i = 0; i < 20 && !message.startsWith("The programming tool printed nothing!"); i++) {
            // The process held before each run is compared by reference in the helper thread, so
            // the helper can spot the tool that runProgram has just launched.
            Process last = Fx.field(shell, "proc");
            Thread end = new Thread(() -> {
                try {
                    Process tool;
                    // This loop spins until the value differs from the one captured before the
                    // run, and then destroys that new process.
                    while (last == (tool = Fx.field(shell, "proc"))) {
                        Thread.onSpinWait();
                    }
                    tool.toHandle().destroy();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            end.start();
            message = assertThrows(IOException.class, () -> shell.runProgram(1, 2, "board.tcl")).getMessage();
            // The join makes sure the helper has finished before the next attempt captures the
            // process again.
            end.join();
        }
        assertTrue(message.startsWith("The programming tool printed nothing!"), message);
    }

    @Test
    void programmerDialogMovesItsBarOnTheFxThread() throws Exception {
        Path state = Path.of("state", "device_2.txt");
        byte[] saved = Files.exists(state) ? Files.readAllBytes(state) : null;
        // The value becomes true if any progress change runs off the JavaFX thread;
        // compareAndSet(false, ...) keeps the first true, so later on-thread updates cannot reset
        // it.
        AtomicBoolean offFx = new AtomicBoolean();
        Fx.start();
        // The Programmer is built inside a FutureTask run through Platform.runLater; runLater
        // tasks run in order, so the window scan below runs after the constructor.
        FutureTask<Programmer> dialog = new FutureTask<>(() -> new Programmer(1, 2, "image/ES/bts_config.sof", null, 1, false));
        Platform.runLater(dialog);
        Platform.runLater(() -> {
            for (Window w : Window.getWindows()) {
                // The scan finds the window holding the progress bar, attaches the listener, and
                // then fires the configure button.
                if (null != w.getScene().lookup("#progressBarConfigure")) {
                    ((ProgressBar) w.getScene().lookup("#progressBarConfigure")).progressProperty()
                            .addListener((o, was, now) -> offFx.compareAndSet(false, !Platform.isFxApplicationThread()));
                    ((Button) w.getScene().lookup("#buttonConfigure")).fire();
                }
            }
        });
        try {
            // Waits at most 60 seconds for the constructor to yield the Programmer; a timeout
            // fails the test.
            Programmer programmer = dialog.get(60, TimeUnit.SECONDS);
            assertTrue(programmer.getProgramResult());
            assertFalse(offFx.get(), "progress set off the FX thread");
        } finally {
            if (null == saved) {
                Files.deleteIfExists(state);
            } else {
                Files.write(state, saved);
            }
        }
    }

    @Test
    void closeEndsServer() throws Exception {
        ProcessHandle server = startShell();
        clientApp.connect();
        // Closing here rather than in tearDown lets the test check that the server exits within 10
        // seconds and that later commands fail.
        clientApp.tearDown();
        assertFalse(clientApp.isConnected());
        server.onExit().get(10, TimeUnit.SECONDS);
        assertFalse(server.isAlive());
        assertThrows(IOException.class, () -> clientApp.runCmd("expr 1"));
        // The field is cleared so that tearDown does not close the app a second time.
        clientApp = null;
    }
}
