/*
 * Top-level menu with three entries. Entry 0 starts the live webcam view, entry 1 opens the
 * stored-image list and entry 2 opens the settings menu. Exit saves the settings through
 * destroyApp before telling the platform that the MIDlet has finished.
 */
package com.altavel.webcam.client.midp;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {

    private WebcamMicroViewer viewer;
    private Command exitCommand;

    public MainMenu(WebcamMicroViewer midlet) {
        super("WebcamMicroViewer", List.IMPLICIT, new String[]{"View webcam", "View images", "User settings"}, null);
        this.viewer = midlet;
        addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (d == this) {
            if (cmd == exitCommand) {
                viewer.destroyApp(true);
                viewer.notifyDestroyed();
            } else if (cmd == List.SELECT_COMMAND) {
                // The cases follow the order of the entries passed to the constructor, so
                // reordering that array changes what each index opens.
                switch (getSelectedIndex()) {
                    case 0:
                        // The canvas is shown before connecting. On a failed login, the error
                        // alert appears and then returns to this menu instead of the canvas.
                        viewer.getDisplay().setCurrent(viewer.getWebcamCanvas());
                        try {
                            viewer.getWebcamCanvas().connect();
                        } catch (IOException e) {
                            Alert a = new Alert("Error");
                            a.setString("Could not connect to the server");
                            a.setType(AlertType.ERROR);
                            a.setTimeout(Alert.FOREVER);
                            viewer.getDisplay().setCurrent(a, this);
                        }
                        break;
                    case 1:
                        // A new list is built each time, so it reflects records saved or deleted
                        // since it was last shown.
                        viewer.getDisplay().setCurrent(new ImageListForm(viewer));
                        break;
                    case 2:
                        viewer.getDisplay().setCurrent(viewer.getSettingsMenu());
                        break;
                }
            }
        }
    }
}
