/*
 * Edits the server base URL in a single URL-constrained text field of up to 64 characters, loaded
 * from and saved to Settings like the other forms.
 */
package com.altavel.webcam.client.midp;

import javax.microedition.lcdui.TextField;

public class UrlForm extends SettingsForm {

    private TextField urlField;

    public UrlForm(WebcamMicroViewer midlet) {
        super(midlet, "URL");
        append(urlField = new TextField("URL", null, 64, TextField.URL));
    }

    public void loadFromSettings() {
        urlField.setString(viewer.getSettings().getUrl());
    }

    protected void saveToSettings() {
        viewer.getSettings().setUrl(urlField.getString());
    }
}
