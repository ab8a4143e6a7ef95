/*
 * Shows a live webcam feed by logging in over HTTP, then fetching one encoded frame at a time on a
 * background thread and painting the latest decoded image. connect sends the settings to the login
 * servlet, keeps the returned session cookie and starts the thread. run loops while the running
 * flag is set, opening a new connection to the frame servlet on each pass. The fetch thread and
 * the command handler share the running flag and the last-frame copy in saveBuffer, both guarded
 * by this object's lock. Stop logs out, and Save stores the last frame as a new record.
 */
package com.altavel.webcam.client.midp;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class WebcamCanvas extends Canvas implements Runnable, CommandListener {

    private WebcamMicroViewer viewer;
    private Image currentImage;
    private String cookie;
    /**
     * Receive buffer for one frame; it starts at the settings' size estimate, grows as needed and
     * never shrinks.
     */
    private byte[] frameBuffer;
    /**
     * Copy of the last complete frame for Save, written by the fetch thread and read by the
     * command handler only while holding this object's lock; saveLength gives its valid byte
     * count.
     */
    private byte[] saveBuffer;
    private int saveLength;
    private HttpConnection streamConnection;
    private Command stopCommand;
    private Command saveCommand;
    private RecordStore imageStore;
    private boolean running;

    public WebcamCanvas(WebcamMicroViewer midlet) {
        this.viewer = midlet;
        frameBuffer = new byte[midlet.getSettings().estimateImageSize()];
        saveBuffer = new byte[midlet.getSettings().estimateImageSize()];
        addCommand(stopCommand = new Command("Stop", Command.STOP, 1));
        addCommand(saveCommand = new Command("Save", Command.SCREEN, 1));
        setCommandListener(this);
    }

    public void connect() throws IOException {
        // Set before the login request, so the flag is already true when the thread's loop first
        // checks it.
        setRunning(true);
        HttpConnection loginConnection = (HttpConnection) Connector.open(new StringBuffer().
                append(viewer.getSettings().getUrl()).
                append("/servlet/LoginServlet?").
                append(viewer.getSettings().toQueryString()).toString());
        // The header value is sent back unchanged as the Cookie request property on frame and
        // logout requests. Without it the login counts as failed and the thread is not started.
        cookie = loginConnection.getHeaderField("Set-cookie");
        loginConnection.close();
        if (cookie == null) {
            throw new IOException();
        }
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (currentImage != null) {
            g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void run() {
        String url = new StringBuffer().append(viewer.getSettings().getUrl()).append("/servlet/WebcamServlet").toString();
        while (isRunning()) {
            InputStream is = null;
            try {
                streamConnection = (HttpConnection) Connector.open(url);
                streamConnection.setRequestProperty("Cookie", cookie);
                // getLength returns -1 when the server sends no content length; in that case the
                // loop reads until the stream ends.
                long size = streamConnection.getLength();
                int off = 0;
                is = streamConnection.openInputStream();
                int bytesRead;
                // Example: a 10000-byte frame read into a 4096-byte buffer fills it at 4096, grows
                // it to 8193 and then to 16387, and stops once off reaches 10000.
                while (size < 0 || off < size) {
                    // Grows only when full; the +1 in grow turns a zero-length buffer into a
                    // 1-byte one instead of leaving it empty.
                    if (off == frameBuffer.length) {
                        frameBuffer = grow(frameBuffer, off);
                    }
                    int len = frameBuffer.length - off;
                    // With a known length, the read never asks for more than the bytes still due,
                    // so reading stops exactly at the end of the frame.
                    if (size >= 0 && len > size - off) {
                        len = (int) (size - off);
                    }
                    bytesRead = is.read(frameBuffer, off, len);
                    // A read returning 0 or -1 ends the frame early, and whatever was received is
                    // still passed to createImage.
                    if (bytesRead <= 0) {
                        break;
                    }
                    off += bytesRead;
                }
                currentImage = Image.createImage(frameBuffer, 0, off);
                is.close();
                streamConnection.close();
                Thread.yield();
                synchronized (this) {
                    // Reallocates to the frame buffer's full capacity rather than just off, so
                    // later frames up to that size fit without another allocation.
                    if (off > saveBuffer.length) {
                        saveBuffer = new byte[frameBuffer.length];
                    }
                    System.arraycopy(frameBuffer, 0, saveBuffer, 0, off);
                    saveLength = off;
                }
                repaint();
            } catch (Exception e) {
                System.out.println(e);
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (streamConnection != null) {
                        streamConnection.close();
                    }
                } catch (IOException ioe) {
                    System.out.println(ioe);
                }
            }
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == this) {
            if (cmd == stopCommand) {
                setRunning(false);
                try {
                    streamConnection.close();
                    // Logout reuses the session cookie from connect. The main menu is shown only
                    // if every step succeeds; otherwise the error is logged and the canvas stays
                    // on screen.
                    HttpConnection logoutConnection = (HttpConnection) Connector.open(new StringBuffer().
                            append(viewer.getSettings().getUrl()).
                            append("/servlet/LogoutServlet").toString());
                    logoutConnection.setRequestProperty("Cookie", cookie);
                    logoutConnection.getResponseCode();
                    logoutConnection.close();
                    viewer.getDisplay().setCurrent(viewer.getMainMenu());
                } catch (IOException e) {
                    System.out.println(new StringBuffer().append("Error").append(e).toString());
                }
            } else if (cmd == saveCommand) {
                try {
                    // Opened with create on each Save, and closed afterwards even when adding the
                    // record failed.
                    imageStore = RecordStore.openRecordStore("images", true);
                    synchronized (this) {
                        // Holding the lock stops the fetch thread from replacing saveBuffer or
                        // saveLength in the middle of the copy. Before the first frame arrives,
                        // saveLength is 0, so an empty record is added.
                        imageStore.addRecord(saveBuffer, 0, saveLength);
                    }
                    Alert a = new Alert("OK");
                    a.setString("Image saved");
                    a.setType(AlertType.INFO);
                    a.setTimeout(1000);
                    viewer.getDisplay().setCurrent(a, this);
                } catch (RecordStoreException e) {
                    System.out.println(e);
                }
                try {
                    imageStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Returns an array twice the old length plus one, with the first length bytes copied; for
     * example, 0 grows to 1 and 4096 grows to 8193.
     */
    private static byte[] grow(byte[] buffer, int length) {
        byte[] larger = new byte[buffer.length * 2 + 1];
        System.arraycopy(buffer, 0, larger, 0, length);
        return larger;
    }

    /**
     * Synchronized so that the fetch thread sees the value set by the command handler on the UI
     * thread.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }
}
