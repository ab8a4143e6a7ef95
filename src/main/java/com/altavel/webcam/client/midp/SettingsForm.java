/*
 * Base for the individual settings screens: each subclass fills its fields in loadFromSettings and
 * copies them back in saveToSettings. OK saves and Cancel discards, and both return to the
 * settings menu. Edits reach the record store only when destroyApp calls Settings.save.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class SettingsForm extends Form implements CommandListener {

    private Command cancelCommand;
    private Command okCommand;
    protected WebcamMicroViewer viewer;

    public SettingsForm(WebcamMicroViewer midlet, String title) {
        super(title);
        this.viewer = midlet;
        addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 1));
        addCommand(okCommand = new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == this) {
            if (cmd == cancelCommand) {
                viewer.getDisplay().setCurrent(viewer.getSettingsMenu());
            } else if (cmd == okCommand) {
                // Runs before the screen switch, so an exception from a subclass, such as a number
                // parse failure, leaves this form showing.
                saveToSettings();
                viewer.getDisplay().setCurrent(viewer.getSettingsMenu());
            }
        }
    }

    protected abstract void saveToSettings();

    public abstract void loadFromSettings();
}
