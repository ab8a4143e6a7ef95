/*
 * Covers the jobs that need a webcam server by launching stubs/WebcamServer.java in a separate JVM
 * on a free port, once for the whole class. Each test starts a phone with that url, reaches a
 * streaming WebcamCanvas through viewWebcam, and then checks one of two things: the frame that
 * Save stored in the "images" record store, or the HTTP status the server gives for the canvas's
 * session cookie, which is read by reflection. The MIDlet runs in this JVM, so its open file
 * descriptors can be counted here.
 */
package com.altavel.webcam.client.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that need the webcam server, against its stand-in in stubs/, started as the README starts it. */
public class WebcamStreamTest {

    /**
     * Static so that every test shares the one server process; url is set only after the server
     * has reported that it is listening.
     */
    static Process server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        // Runs the .java file from source with the same JDK that runs the tests. The relative path
        // requires the working directory to be the project root.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/WebcamServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        // Blocks until the server prints. Because stderr is merged, a launch or compile error
        // becomes this line and shows up in the assert message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
        url = "http://localhost:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * savedFrame expects exactly one record, which holds because each Phone.start uses a fresh
     * memory store. An Alert comes back at once because Phone.command reports the screen current
     * right after Save ran.
     */
    @Test
    public void viewWebcamDrawsFramesAndSaveStoresOneAtTheAskedSize() throws Exception {
        WebcamMicroViewer viewer = Phone.start(url);
        WebcamCanvas canvas = viewWebcam(viewer);
        assertTrue(Phone.press(viewer, canvas, "Save") instanceof Alert);
        BufferedImage saved = savedFrame();
        int width = viewer.getSettings().getImageWidth();
        int height = viewer.getSettings().getImageHeight();
        // The camera's proportions are kept inside the asked size
        assertTrue(saved.getWidth() == width && saved.getHeight() <= height
                || saved.getHeight() == height && saved.getWidth() <= width);
        Phone.press(viewer, canvas, "Stop");
    }

    /**
     * The server reads the settings only at login, so they must be changed before viewWebcam opens
     * the stream.
     */
    @Test
    public void settingsChangedInTheirFormsReachTheServer() throws Exception {
        WebcamMicroViewer viewer = Phone.start(url);
        WebcamMicroViewerTest.openSettings(viewer);
        SettingsForm form = WebcamMicroViewerTest.openForm(viewer, 0);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(Settings.ENCODING_PNG_GRAY, true);
        Phone.press(viewer, form, "OK");
        form = WebcamMicroViewerTest.openForm(viewer, 1);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((TextField) form.get(1)).setString("100");
        ((TextField) form.get(2)).setString("60");
        Phone.press(viewer, form, "OK");
        Phone.press(viewer, Phone.waitFor(viewer, SettingsMenu.class), "Back");

        WebcamCanvas canvas = viewWebcam(viewer);
        Phone.press(viewer, canvas, "Save");
        BufferedImage saved = savedFrame();
        assertEquals(100, saved.getWidth());
        assertEquals(60, saved.getHeight());
        // One component means a grayscale colour model; a PNG_24 frame would have three.
        assertEquals(1, saved.getColorModel().getNumComponents());
        Phone.press(viewer, canvas, "Stop");
    }

    /**
     * A 200 while streaming shows the cookie names a live session. The 403 after Stop shows the
     * session was removed on the server.
     */
    @Test
    public void stopEndsTheStreamAndLogsOut() throws Exception {
        WebcamMicroViewer viewer = Phone.start(url);
        WebcamCanvas canvas = viewWebcam(viewer);
        String cookie = cookie(canvas);
        assertEquals(200, status("WebcamServlet", cookie));

        Phone.press(viewer, canvas, "Stop");
        Phone.waitFor(viewer, MainMenu.class);
        assertEquals(403, status("WebcamServlet", cookie));
    }

    /**
     * Needs a Unix JVM, since the cast to UnixOperatingSystemMXBean fails elsewhere. Over one
     * second of refused frames, fewer than 20 new descriptors means each failed request's
     * connection was closed.
     */
    @Test
    public void framesThatFailCloseTheirConnections() throws Exception {
        WebcamMicroViewer viewer = Phone.start(url);
        WebcamCanvas canvas = viewWebcam(viewer);
        // The session ends on the server: from now on each frame is refused
        status("LogoutServlet", cookie(canvas));
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        Phone.sleep(1000);
        assertTrue(os.getOpenFileDescriptorCount() - open < 20);
        Phone.press(viewer, canvas, "Stop");
    }

    @Test
    public void aServerThatCannotBeReachedOrGivesNoCookieIsAnError() throws Exception {
        // The first url points at a port that was just freed, where nothing listens. The second
        // reaches the server under a path where it has no handler, so no session cookie is set.
        String[] urls = {"http://localhost:" + freePort(), url + "/nothing"};
        for (int i = 0; i < urls.length; i++) {
            WebcamMicroViewer viewer = Phone.start(urls[i]);
            // MicroEmulator sets the Alert at once: it is what shows when the select has run
            Alert alert = (Alert) Phone.select(viewer, (List) viewer.getDisplay().getCurrent(), 0);
            assertEquals("Could not connect to the server", alert.getString());
        }
    }

    /**
     * Selects View webcam and waits until the canvas has drawn two frames: the canvas draws a frame before
     * it copies it for Save, and has copied it once it draws the next one.
     */
    static WebcamCanvas viewWebcam(WebcamMicroViewer viewer) {
        // The loop tries up to 500 times with 20 ms sleeps, at least 10 seconds in all. paint is
        // called directly on an offscreen image of the canvas's size.
        Phone.select(viewer, (List) Phone.waitFor(viewer, MainMenu.class), 0);
        WebcamCanvas canvas = (WebcamCanvas) Phone.waitFor(viewer, WebcamCanvas.class);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int[] first = null;
        for (int i = 0; i < 500; i++) {
            // A new array on each pass, because first keeps a reference to an earlier one.
            int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
            // Clears the previous paint so that pixels left from the last pass can't hide an empty
            // frame.
            screen.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
            // The stand-in's scene moves from frame to frame
            if (first == null && pixels[0] != pixels[pixels.length - 1]) {
                // A blank canvas has equal corners. The server's scene has sky at the top left and
                // ground at the bottom right, so differing corners mean a frame has been drawn.
                first = pixels;
            } else if (first != null && !Arrays.equals(first, pixels)) {
                return canvas;
            }
            Phone.sleep(20);
        }
        throw new AssertionError("No frames drawn");
    }

    static BufferedImage savedFrame() throws Exception {
        // Opening without create throws if Save never created the store. The store is closed
        // before decoding; ImageIO.read gives null for bytes it can't read.
        RecordStore store = RecordStore.openRecordStore("images", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return ImageIO.read(new ByteArrayInputStream(record));
    }

    static String cookie(WebcamCanvas canvas) throws Exception {
        // The value is sent unchanged as the Cookie header, so it must already hold the name=value
        // form, "JSESSIONID=" followed by the id, which the server's sessionId looks for.
        Field field = WebcamCanvas.class.getDeclaredField("cookie");
        field.setAccessible(true);
        return (String) field.get(canvas);
    }

    static int status(String servlet, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/servlet/" + servlet).openConnection();
        c.setRequestProperty("Cookie", cookie);
        // Returns 403 as a code rather than throwing, because the body is never read.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed so that the server, or nothing
        // at all, can use the port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
