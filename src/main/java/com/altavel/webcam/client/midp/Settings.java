/*
 * Holds the user's viewing options, persists them as a single record in the "settings" record
 * store and renders them as the login query string. load reads the first record field by field and
 * reports whether it got none, so the caller can apply loadDefaults. save writes the same fields
 * in the same order, overwriting the first record or adding one if the store is empty.
 */
package com.altavel.webcam.client.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {

    public static final int ENCODING_JPEG = 0;
    public static final int ENCODING_PNG_24 = 1;
    public static final int ENCODING_PNG_8 = 2;
    public static final int ENCODING_PNG_GRAY = 3;
    private int imageEncoding;
    private int imageWidth;
    private int imageHeight;
    private boolean displayTimeEnabled;
    private int fontSize;
    private boolean constrainProportions;
    private String url;
    /**
     * Reopened at the start of each save and load and closed at the end of each.
     */
    private RecordStore store;

    public boolean isDisplayTimeEnabled() {
        return displayTimeEnabled;
    }

    public void setDisplayTimeEnabled(boolean displayTimeEnabled) {
        this.displayTimeEnabled = displayTimeEnabled;
    }

    public boolean isConstrainProportions() {
        return constrainProportions;
    }

    public void setConstrainProportions(boolean constrainProportions) {
        this.constrainProportions = constrainProportions;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getImageEncoding() {
        return imageEncoding;
    }

    public void setImageEncoding(int imageEncoding) {
        this.imageEncoding = imageEncoding;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Rough byte count used to pre-size receive buffers: the raw width*height*3 colour bytes
     * divided by a per-encoding factor. For a 176x208 image, JPEG gives 15689, PNG 24 gives 27456,
     * and PNG 8 or any other value, including ENCODING_PNG_GRAY, gives 9152.
     */
    public int estimateImageSize() {
        switch (imageEncoding) {
            case ENCODING_JPEG:
                return imageWidth * imageHeight * 3 / 7;
            case ENCODING_PNG_24:
                return imageWidth * imageHeight * 3 / 4;
            case ENCODING_PNG_8:
            default:
                return imageWidth * imageHeight / 4;
        }
    }

    /**
     * Booleans render as true or false, for example
     * imageEncoding=1&imageWidth=176&imageHeight=208&displayTime=true&fontSize=8&constrainProportions=true.
     * The URL is not included.
     */
    public String toQueryString() {
        return new StringBuffer().
                append("imageEncoding=").append(getImageEncoding()).
                append("&imageWidth=").append(getImageWidth()).
                append("&imageHeight=").append(getImageHeight()).
                append("&displayTime=").append(isDisplayTimeEnabled()).
                append("&fontSize=").append(getFontSize()).
                append("&constrainProportions=").append(isConstrainProportions()).toString();
    }

    public void save() {
        try {
            // Opens without creating the store; load, which startApp calls, opens the same name
            // with create set.
            store = RecordStore.openRecordStore("settings", false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The field order here must match the reads in load exactly, because the record
            // carries no field tags.
            dos.writeInt(getImageEncoding());
            dos.writeBoolean(isConstrainProportions());
            dos.writeInt(getImageWidth());
            dos.writeInt(getImageHeight());
            dos.writeBoolean(isDisplayTimeEnabled());
            dos.writeInt(getFontSize());
            dos.writeUTF(getUrl());
            byte[] record = bos.toByteArray();
            // Only the first record returned by the enumeration is ever written or read, which
            // keeps a single settings record.
            if (store.getNumRecords() > 0) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                store.setRecord(re.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        }
    }

    public boolean load() {
        boolean firstRun = true;
        try {
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                // A record that is too short throws EOFException, an IOException caught below.
                // Values read before the failure stay set, but firstRun stays true, so startApp
                // applies the defaults over them.
                ByteArrayInputStream bis = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bis);
                setImageEncoding(dis.readInt());
                setConstrainProportions(dis.readBoolean());
                setImageWidth(dis.readInt());
                setImageHeight(dis.readInt());
                setDisplayTimeEnabled(dis.readBoolean());
                setFontSize(dis.readInt());
                setUrl(dis.readUTF());
                firstRun = false;
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        }
        // True when the store had no record or reading failed.
        return firstRun;
    }

    public void loadDefaults(WebcamMicroViewer midlet) {
        // Colour displays with more than 256 colours get PNG 24, other colour displays get PNG 8,
        // and monochrome displays get PNG gray.
        setImageEncoding(midlet.getDisplay().isColor()
                ? (midlet.getDisplay().numColors() > 256 ? ENCODING_PNG_24 : ENCODING_PNG_8)
                : ENCODING_PNG_GRAY);
        setConstrainProportions(true);
        // On first run the canvas is created here while width and height are still 0, so its
        // buffers start at zero length and grow as frames arrive.
        setImageWidth(midlet.getWebcamCanvas().getWidth());
        setImageHeight(midlet.getWebcamCanvas().getHeight());
        setDisplayTimeEnabled(true);
        setFontSize(8);
        // Taken from the MIDlet's url application property.
        setUrl(midlet.getAppProperty("url"));
    }
}
