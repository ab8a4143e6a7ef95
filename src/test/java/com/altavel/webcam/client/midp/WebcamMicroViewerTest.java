/*
 * Drives the MIDlet through Phone, in-process under MicroEmulator, and checks its settings and
 * image screens without any server. Each test calls Phone.start, which passes "--rms memory" and
 * puts URL into the descriptor, and returns once the main menu shows. The helpers walk the menus:
 * main menu entry 2 opens the settings menu, and settings menu entry i opens a SettingsForm. Each
 * helper waits for the expected screen before it selects, because a new screen becomes current
 * only after the command has run on the event thread. WebcamStreamTest reuses openSettings and
 * openForm.
 */
package com.altavel.webcam.client.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs that need no server: start, user settings, default, exit, view and delete images. */
public class WebcamMicroViewerTest {

    /**
     * Becomes the descriptor's url property, so assertDefaults expects it back from getUrl.
     * Nothing here connects to it.
     */
    static final String URL = "http://localhost:8080";

    @Test
    public void firstStartTakesTheDefaultsAndShowsTheMainMenu() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        assertDefaults(viewer);
        // The cast holds because Phone.start waits until a MainMenu is current before it returns.
        List menu = (List) viewer.getDisplay().getCurrent();
        assertEquals("View webcam", menu.getString(0));
        assertEquals("View images", menu.getString(1));
        assertEquals("User settings", menu.getString(2));
    }

    /**
     * Forms by index: 0 is the encoding, 1 is proportions, width and height, 2 is display time and
     * font size, and 3 is the URL. Each OK must write its values into the same Settings object the
     * test holds.
     */
    @Test
    public void settingsFormsKeepWhatOkConfirms() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        Settings settings = viewer.getSettings();
        openSettings(viewer);

        // The encoding group's indexes match the Settings.ENCODING_* constants, so the test
        // selects by constant and reads the index back as one at the end.
        SettingsForm form = openForm(viewer, 0);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(Settings.ENCODING_PNG_GRAY, true);
        // press returns only after commandAction has finished on the event thread, so the settings
        // are already updated when the next line reads them.
        Phone.press(viewer, form, "OK");
        assertEquals(Settings.ENCODING_PNG_GRAY, settings.getImageEncoding());

        form = openForm(viewer, 1);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((TextField) form.get(1)).setString("120");
        ((TextField) form.get(2)).setString("90");
        Phone.press(viewer, form, "OK");
        assertFalse(settings.isConstrainProportions());
        assertEquals(120, settings.getImageWidth());
        assertEquals(90, settings.getImageHeight());

        form = openForm(viewer, 2);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((TextField) form.get(1)).setString("12");
        Phone.press(viewer, form, "OK");
        assertFalse(settings.isDisplayTimeEnabled());
        assertEquals(12, settings.getFontSize());

        form = openForm(viewer, 3);
        ((TextField) form.get(0)).setString("http://localhost:9090");
        Phone.press(viewer, form, "OK");
        assertEquals("http://localhost:9090", settings.getUrl());
        Phone.waitFor(viewer, SettingsMenu.class);

        // A form opened again shows the settings as they are now
        form = openForm(viewer, 0);
        // A stale form would still show the default PNG_24 here, so this proves each open builds
        // the form from the current settings.
        assertEquals(Settings.ENCODING_PNG_GRAY, ((ChoiceGroup) form.get(0)).getSelectedIndex());
    }

    @Test
    public void settingsFormsDropWhatCancelDrops() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        openSettings(viewer);
        SettingsForm form = openForm(viewer, 0);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(Settings.ENCODING_JPEG, true);
        Phone.press(viewer, form, "Cancel");
        form = openForm(viewer, 1);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((TextField) form.get(1)).setString("120");
        Phone.press(viewer, form, "Cancel");
        form = openForm(viewer, 2);
        ((TextField) form.get(1)).setString("12");
        Phone.press(viewer, form, "Cancel");
        form = openForm(viewer, 3);
        ((TextField) form.get(0)).setString("http://localhost:9090");
        Phone.press(viewer, form, "Cancel");
        Phone.waitFor(viewer, SettingsMenu.class);
        assertDefaults(viewer);
    }

    /**
     * The assert on width 50 shows the edit took effect before Default is pressed. Default must
     * then bring back both the canvas-sized dimensions and the descriptor's URL.
     */
    @Test
    public void defaultPutsTheSettingsBackToTheDefaults() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        openSettings(viewer);
        typeAndOk(viewer, 1, 1, "50");
        typeAndOk(viewer, 3, 0, "http://localhost:9090");
        assertEquals(50, viewer.getSettings().getImageWidth());

        Phone.press(viewer, Phone.waitFor(viewer, SettingsMenu.class), "Default");
        assertDefaults(viewer);
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartLoadsThem() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        openSettings(viewer);
        typeAndOk(viewer, 2, 1, "12");
        typeAndOk(viewer, 3, 0, "http://localhost:9090");
        Phone.press(viewer, Phone.waitFor(viewer, SettingsMenu.class), "Back");
        // toQueryString works as a snapshot of every setting, so the next start can be compared in
        // one assert.
        String saved = viewer.getSettings().toQueryString();

        Phone.press(viewer, Phone.waitFor(viewer, MainMenu.class), "Exit");
        // restart starts the MIDlet again on the same emulator, so the record stores written on
        // Exit are still there. The identity check makes sure the settings come from a new
        // instance that loaded them.
        WebcamMicroViewer next = Phone.restart();
        assertTrue(next != viewer);
        assertEquals(saved, next.getSettings().toQueryString());
        assertEquals("http://localhost:9090", next.getSettings().getUrl());
    }

    @Test
    public void viewImagesPreviewsTheSelectedOneAndDeleteLeavesTheOther() throws Exception {
        WebcamMicroViewer viewer = Phone.start(URL);
        // The records must be written and the store closed before View images is selected, so that
        // the list includes both. The list labels are "image" plus the id that addRecord returned.
        RecordStore store = RecordStore.openRecordStore("images", true);
        byte[] first = png(40, 30);
        byte[] second = png(20, 10);
        int firstId = store.addRecord(first, 0, first.length);
        int secondId = store.addRecord(second, 0, second.length);
        store.closeRecordStore();

        // Main menu entry 1 is View images.
        Phone.select(viewer, (List) viewer.getDisplay().getCurrent(), 1);
        List images = (List) Phone.waitFor(viewer, ImageListForm.class);
        assertEquals(2, images.size());
        // The record is found by its label, because the test makes no assumption about the list's
        // order.
        Phone.select(viewer, images, indexOf(images, "image" + firstId));
        ImageListForm.ImagePreviewForm preview =
                (ImageListForm.ImagePreviewForm) Phone.waitFor(viewer, ImageListForm.ImagePreviewForm.class);
        // A 40 by 30 image shows that the preview holds the selected record's bytes, not the other
        // one's.
        assertEquals(40, ((ImageItem) preview.get(0)).getImage().getWidth());
        assertEquals(30, ((ImageItem) preview.get(0)).getImage().getHeight());

        Phone.press(viewer, preview, "Delete");
        List left = (List) Phone.waitFor(viewer, ImageListForm.class);
        assertEquals(1, left.size());
        assertEquals("image" + secondId, left.getString(0));
        // Opening the remaining entry shows 20 pixels wide, which proves Delete removed the record
        // that was previewed and not the other one.
        Phone.select(viewer, left, 0);
        preview = (ImageListForm.ImagePreviewForm) Phone.waitFor(viewer, ImageListForm.ImagePreviewForm.class);
        assertEquals(20, ((ImageItem) preview.get(0)).getImage().getWidth());
    }

    /**
     * The expected defaults are a size equal to the WebcamCanvas, with proportions kept, time
     * shown, font 8, and the descriptor's URL.
     */
    static void assertDefaults(WebcamMicroViewer viewer) {
        Settings settings = viewer.getSettings();
        // MicroEmulator's default device shows 65536 colours
        assertEquals(Settings.ENCODING_PNG_24, settings.getImageEncoding());
        assertEquals(viewer.getWebcamCanvas().getWidth(), settings.getImageWidth());
        assertEquals(viewer.getWebcamCanvas().getHeight(), settings.getImageHeight());
        // Guards against a canvas that has not been laid out yet, which would pass the equality
        // checks with 0 equal to 0.
        assertTrue(settings.getImageWidth() > 0);
        assertTrue(settings.isConstrainProportions());
        assertTrue(settings.isDisplayTimeEnabled());
        assertEquals(8, settings.getFontSize());
        assertEquals(URL, settings.getUrl());
    }

    static void openSettings(WebcamMicroViewer viewer) {
        Phone.select(viewer, (List) Phone.waitFor(viewer, MainMenu.class), 2);
        Phone.waitFor(viewer, SettingsMenu.class);
    }

    static SettingsForm openForm(WebcamMicroViewer viewer, int i) {
        Phone.select(viewer, (List) Phone.waitFor(viewer, SettingsMenu.class), i);
        return (SettingsForm) Phone.waitFor(viewer, SettingsForm.class);
    }

    /** Types the text into a field of a settings form and presses OK. */
    static void typeAndOk(WebcamMicroViewer viewer, int form, int field, String text) {
        // Only for items that are TextFields; field is the item's index in the form.
        SettingsForm settingsForm = openForm(viewer, form);
        ((TextField) settingsForm.get(field)).setString(text);
        Phone.press(viewer, settingsForm, "OK");
    }

    static int indexOf(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                return i;
            }
        }
        // A missing label ends the test with "No " and the text, such as "No image3".
        throw new AssertionError("No " + text);
    }

    /**
     * The pixels are all black; only the size matters, since the preview asserts check only width
     * and height.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }
}
