/*
 * Edits two Settings values, whether the time is displayed and the font size, through a one-entry
 * checkbox group and a two-digit numeric field. SettingsMenu calls loadFromSettings before showing
 * the form, and the inherited OK command calls saveToSettings to copy the edited values back.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

public class DisplayTimeForm extends SettingsForm {

    private ChoiceGroup displayTimeChoice;
    private TextField fontSizeField;

    public DisplayTimeForm(WebcamMicroViewer midlet) {
        super(midlet, "Display time");
        displayTimeChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        displayTimeChoice.append("Display time", null);
        append(displayTimeChoice);
        append(fontSizeField = new TextField("Font size", null, 2, TextField.NUMERIC));
    }

    public void loadFromSettings() {
        displayTimeChoice.setSelectedIndex(0, viewer.getSettings().isDisplayTimeEnabled());
        fontSizeField.setString(Integer.toString(viewer.getSettings().getFontSize()));
    }

    protected void saveToSettings() {
        viewer.getSettings().setDisplayTimeEnabled(displayTimeChoice.isSelected(0));
        // An empty field makes Integer.parseInt throw NumberFormatException, which is not caught
        // here.
        viewer.getSettings().setFontSize(Integer.parseInt(fontSizeField.getString()));
    }
}
