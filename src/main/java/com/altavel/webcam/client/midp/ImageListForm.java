/*
 * Lists the images stored in the "images" record store and shows a chosen one full-screen, with
 * the option to delete it. The constructor opens the store, records each record ID in recordIds in
 * enumeration order so that a list position maps to an ID, and sizes a reusable read buffer from
 * the settings' size estimate. Selecting an entry reads that record into the buffer, decodes it
 * and hands the image to the nested preview form. The preview form reaches back into the outer
 * list's store, selected ID and viewer, and after a delete it shows a newly built list.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ImageListForm extends List implements CommandListener {

    private WebcamMicroViewer viewer;
    private ImagePreviewForm previewForm;
    private RecordStore imageStore;
    /**
     * Record IDs in the order the list entries were appended, so list index i maps to
     * recordIds[i].
     */
    private int[] recordIds;
    /**
     * Reused across selections and only ever replaced by a larger array, so it may be longer than
     * the current record; selectedRecordSize gives the number of valid bytes.
     */
    private byte[] imageBuffer;
    private Command backCommand;
    /**
     * Set on each selection and read by ImagePreviewForm when deleting.
     */
    private int selectedRecordId;
    private int selectedRecordSize;

    public ImageListForm(WebcamMicroViewer midlet) {
        super("Images", List.IMPLICIT);
        this.viewer = midlet;
        previewForm = new ImagePreviewForm(this);
        try {
            imageStore = RecordStore.openRecordStore("images", true);
            // Sized from getNumRecords before enumerating; the unfiltered enumeration covers the
            // same records the count reported.
            recordIds = new int[imageStore.getNumRecords()];
            RecordEnumeration re = imageStore.enumerateRecords(null, null, false);
            int i = 0;
            while (re.hasNextElement()) {
                recordIds[i] = re.nextRecordId();
                // Labels are "image" followed by the record ID; for example, record 7 shows as
                // image7.
                append(new StringBuffer().append("image").append(recordIds[i++]).toString(), null);
            }
            // This is only an initial capacity, and selection grows it when a record is larger.
            // With JPEG at 176x208 the estimate is 176*208*3/7 = 15689 bytes.
            imageBuffer = new byte[midlet.getSettings().estimateImageSize()];
            re.destroy();
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
        addCommand(backCommand = new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    public RecordStore getImageStore() {
        return imageStore;
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == this) {
            if (cmd == backCommand) {
                try {
                    // Closes the handle opened in the constructor before returning to the main
                    // menu.
                    imageStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    System.out.println(e);
                }
                viewer.getDisplay().setCurrent(viewer.getMainMenu());
            } else if (cmd == List.SELECT_COMMAND) {
                try {
                    selectedRecordId = recordIds[getSelectedIndex()];
                    selectedRecordSize = imageStore.getRecordSize(selectedRecordId);
                    // The buffer only grows. A smaller record reuses the existing array, and
                    // createImage below reads just selectedRecordSize bytes.
                    if (selectedRecordSize > imageBuffer.length) {
                        imageBuffer = new byte[selectedRecordSize];
                    }
                    imageStore.getRecord(selectedRecordId, imageBuffer, 0);
                    previewForm.setImage(Image.createImage(imageBuffer, 0, selectedRecordSize));
                    viewer.getDisplay().setCurrent(previewForm);
                } catch (RecordStoreException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Full-screen preview for one record, holding its owning list so it can reach the viewer, the
     * store and the selected record ID.
     */
    public static class ImagePreviewForm extends Form implements CommandListener {

        private ImageItem imageItem;
        private Command backCommand;
        private Command deleteCommand;
        private final ImageListForm imageListForm;

        public ImagePreviewForm(ImageListForm imageListForm) {
            super(null);
            this.imageListForm = imageListForm;
            append(imageItem = new ImageItem(null, null, 0, null));
            addCommand(backCommand = new Command("Back", Command.BACK, 1));
            addCommand(deleteCommand = new Command("Delete", Command.SCREEN, 1));
            setCommandListener(this);
        }

        public void setImage(Image image) {
            imageItem.setImage(image);
        }

        public void commandAction(Command cmd, Displayable d) {
            if (d == this) {
                if (cmd == backCommand) {
                    imageListForm.viewer.getDisplay().setCurrent(imageListForm);
                } else if (cmd == deleteCommand) {
                    Alert a;
                    try {
                        // Deletes the record chosen last in the owning list, then closes that
                        // list's store handle.
                        imageListForm.imageStore.deleteRecord(imageListForm.selectedRecordId);
                        imageListForm.imageStore.closeRecordStore();
                        a = new Alert("OK");
                        a.setString("Image deleted");
                        a.setType(AlertType.INFO);
                        a.setTimeout(1000);
                        imageListForm.viewer.getDisplay().setCurrent(a, this);
                    } catch (RecordStoreException e) {
                        a = new Alert("Error");
                        a.setString(new StringBuffer().append("Image not deleted\r\n").append(e).toString());
                        a.setType(AlertType.ERROR);
                        a.setTimeout(Alert.FOREVER);
                        imageListForm.viewer.getDisplay().setCurrent(a, this);
                    }
                    // Builds a new list that reopens the store and enumerates it again, so the
                    // deleted record no longer appears among the entries.
                    imageListForm.viewer.getDisplay().setCurrent(new ImageListForm(imageListForm.viewer));
                }
            }
        }
    }
}
