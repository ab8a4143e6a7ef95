/*
 * Lists the four settings forms by their titles and opens the chosen one after loading the current
 * values into it, so a form never starts from earlier unsaved edits. Default resets every setting
 * to device-derived values without saving them, and Back returns to the main menu.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SettingsMenu extends List implements CommandListener {

    private WebcamMicroViewer viewer;
    private SettingsForm[] settingsForms;
    private Command backCommand;
    private Command defaultCommand;

    public SettingsMenu(WebcamMicroViewer midlet) {
        super("User settings", List.IMPLICIT);
        this.viewer = midlet;
        // List entries are appended in this array's order, so getSelectedIndex maps directly to a
        // form.
        settingsForms = new SettingsForm[]{
            new EncodingForm(midlet),
            new ImageSizeForm(midlet),
            new DisplayTimeForm(midlet),
            new UrlForm(midlet),};
        for (int i = 0; i < settingsForms.length; i++) {
            append(settingsForms[i].getTitle(), null);
        }
        addCommand(backCommand = new Command("Back", Command.BACK, 1));
        addCommand(defaultCommand = new Command("Default", Command.SCREEN, 1));
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == this) {
            if (cmd == backCommand) {
                viewer.getDisplay().setCurrent(viewer.getMainMenu());
            } else if (cmd == defaultCommand) {
                viewer.getSettings().loadDefaults(viewer);
            } else if (cmd == List.SELECT_COMMAND) {
                settingsForms[getSelectedIndex()].loadFromSettings();
                viewer.getDisplay().setCurrent(settingsForms[getSelectedIndex()]);
            }
        }
    }
}
