/*
 * Edits the requested image width and height, each a numeric field of up to four digits, plus a
 * constrain-proportions checkbox. Values are loaded from Settings when SettingsMenu opens the form
 * and written back only when the inherited OK command calls saveToSettings.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

public class ImageSizeForm extends SettingsForm {

    private ChoiceGroup proportionsChoice;
    private TextField widthField;
    private TextField heightField;

    public ImageSizeForm(WebcamMicroViewer midlet) {
        super(midlet, "Image size");
        proportionsChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        proportionsChoice.append("Constrain proportions", null);
        append(proportionsChoice);
        append(widthField = new TextField("Width", null, 4, TextField.NUMERIC));
        append(heightField = new TextField("Height", null, 4, TextField.NUMERIC));
    }

    public void loadFromSettings() {
        proportionsChoice.setSelectedIndex(0, viewer.getSettings().isConstrainProportions());
        widthField.setString(Integer.toString(viewer.getSettings().getImageWidth()));
        heightField.setString(Integer.toString(viewer.getSettings().getImageHeight()));
    }

    protected void saveToSettings() {
        viewer.getSettings().setConstrainProportions(proportionsChoice.isSelected(0));
        // Width and height feed both the query string sent at login and estimateImageSize, which
        // sizes the frame and image buffers. An empty field makes parseInt throw
        // NumberFormatException.
        viewer.getSettings().setImageWidth(Integer.parseInt(widthField.getString()));
        viewer.getSettings().setImageHeight(Integer.parseInt(heightField.getString()));
    }
}
