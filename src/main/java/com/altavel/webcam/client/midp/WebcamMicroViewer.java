/*
 * MIDlet entry point that owns the shared Settings and creates the main menu, canvas and settings
 * menu on first request, so every screen that reaches them through these getters works on the same
 * instances. startApp loads the saved settings or applies defaults when none were read, and
 * destroyApp writes them back.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebcamMicroViewer extends MIDlet {

    private Settings settings;
    private MainMenu mainMenu;
    private WebcamCanvas webcamCanvas;
    private SettingsMenu settingsMenu;

    public void startApp() {
        // Runs on every start, including a resume after a pause, so stored values replace any
        // unsaved in-memory edits each time.
        if (getSettings().load()) {
            getSettings().loadDefaults(this);
        }
        getDisplay().setCurrent(getMainMenu());
    }

    public void pauseApp() {
        // Ignore
    }

    public void destroyApp(boolean unconditional) {
        getSettings().save();
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public MainMenu getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MainMenu(this);
        }
        return mainMenu;
    }

    public WebcamCanvas getWebcamCanvas() {
        if (webcamCanvas == null) {
            webcamCanvas = new WebcamCanvas(this);
        }
        return webcamCanvas;
    }

    public SettingsMenu getSettingsMenu() {
        if (settingsMenu == null) {
            settingsMenu = new SettingsMenu(this);
        }
        return settingsMenu;
    }

    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }
}
