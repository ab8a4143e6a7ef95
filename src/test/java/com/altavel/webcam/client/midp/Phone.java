package com.altavel.webcam.client.midp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless mode, in-process, and works its screens as a user does. */
class Phone {

    /** Starts the MIDlet with a descriptor whose property url is the one given, on a new phone (empty memory RMS). */
    static WebcamMicroViewer start(String url) throws IOException {
        // Headless reads the MIDlet's properties from a file path, so the descriptor is written to
        // a temporary file that is removed when the JVM exits.
        File jad = File.createTempFile("WebcamMicroViewer", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: WebcamMicroViewer, , com.altavel.webcam.client.midp.WebcamMicroViewer\n"
                + "MIDlet-Name: WebcamMicroViewer\nMIDlet-Vendor: Altavel\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "url: " + url + "\n");
        w.close();
        // Memory RMS keeps record stores only in this JVM, so every start begins with none. The
        // system class loader makes the MIDlet's classes the test's own classes; without it, the
        // casts to WebcamMicroViewer would throw ClassCastException.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), WebcamMicroViewer.class.getName()});
        return started();
    }

    /** Starts the MIDlet again on the same phone, which keeps its record stores. */
    static WebcamMicroViewer restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    /**
     * Callers get the viewer only once its main menu shows, or an AssertionError after 10 s.
     */
    private static WebcamMicroViewer started() {
        WebcamMicroViewer viewer = (WebcamMicroViewer) MIDletBridge.getCurrentMIDlet();
        waitFor(viewer, MainMenu.class);
        return viewer;
    }

    /** Waits until the screen shown is of the class given, and returns it. */
    static Displayable waitFor(WebcamMicroViewer viewer, Class screen) {
        // This polls every 20 ms for up to 10 s. The error names both the wanted class and the
        // screen actually shown.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable current = viewer.getDisplay().getCurrent();
            if (screen.isInstance(current)) {
                return current;
            }
            sleep(20);
        }
        throw new AssertionError("Not shown: " + screen.getName() + ", shown: " + viewer.getDisplay().getCurrent());
    }

    /** Selects item i of a list, as the select key does. */
    static Displayable select(WebcamMicroViewer viewer, List list, int i) {
        // The selection is set first, so the SELECT_COMMAND handler sees item i as the chosen one.
        list.setSelectedIndex(i, true);
        return command(viewer, list, List.SELECT_COMMAND);
    }

    /** Presses the screen's command with the label given. */
    static Displayable press(WebcamMicroViewer viewer, Displayable screen, String label) {
        try {
            // MIDP has no public way to list a screen's commands, so MicroEmulator's non-public
            // getCommands is called by reflection. The first command whose label matches exactly
            // is pressed.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(screen);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.getLabel().equals(label)) {
                    return command(viewer, screen, c);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("No command " + label + " on " + screen);
    }

    /**
     * Runs the screen's commandAction on the phone's event thread, as a key press does, and returns the screen
     * that was shown right when it ended (an Alert is set at once, another screen only when the thread is free).
     */
    static Displayable command(final WebcamMicroViewer viewer, final Displayable screen, final Command c) {
        // One-element arrays let the runnable hand its results back, since an anonymous class can
        // capture only final locals.
        final Displayable[] shown = new Displayable[1];
        final Throwable[] thrown = new Throwable[1];
        final Display display = viewer.getDisplay();
        // The lock is held before queueing, so the event thread's notifyAll can only run once this
        // thread waits. The loop re-checks shown[0] against spurious wakeups.
        synchronized (shown) {
            display.callSerially(new Runnable() {
                public void run() {
                    try {
                        ((CommandListener) screen).commandAction(c, screen);
                    } catch (Throwable t) {
                        // The throwable is kept so it fails the test on this thread; shown is
                        // still set so the wait ends at once.
                        thrown[0] = t;
                    }
                    synchronized (shown) {
                        shown[0] = display.getCurrent();
                        shown.notifyAll();
                    }
                }
            });
            // If the runnable has not run within 10 s, null is returned rather than an error.
            long end = System.currentTimeMillis() + 10000;
            while (shown[0] == null && System.currentTimeMillis() < end) {
                try {
                    shown.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        return shown[0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
