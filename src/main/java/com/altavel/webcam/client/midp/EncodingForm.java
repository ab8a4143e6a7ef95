/*
 * Lets the user pick one of four image encodings from an exclusive choice group. The entry
 * positions match the Settings ENCODING_ constants, so the stored encoding is used directly as the
 * list index and the selected index is stored back unchanged.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public class EncodingForm extends SettingsForm {

    private ChoiceGroup encodingChoice;
    private boolean[] encodingFlags;

    public EncodingForm(WebcamMicroViewer midlet) {
        super(midlet, "Image encoding");
        encodingChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE);
        encodingChoice.append("JPEG", null);
        encodingChoice.append("PNG 24", null);
        encodingChoice.append("PNG 8", null);
        encodingChoice.append("PNG Gray", null);
        encodingFlags = new boolean[4];
        append(encodingChoice);
    }

    public void loadFromSettings() {
        // Clear the previous selection so only the current encoding is flagged
        for (int i = 0; i < encodingFlags.length; i++) {
            encodingFlags[i] = false;
        }
        // The stored encoding must lie in 0 to 3; any other value indexes past the four-element
        // flag array and throws ArrayIndexOutOfBoundsException.
        encodingFlags[viewer.getSettings().getImageEncoding()] = true;
        encodingChoice.setSelectedFlags(encodingFlags);
    }

    protected void saveToSettings() {
        viewer.getSettings().setImageEncoding(encodingChoice.getSelectedIndex());
    }
}
