package com.brideto.app.dialogFilePicker.model;

import androidx.annotation.DrawableRes;

/**
 * A file extension (with its dot, e.g. ".srt") that the file picker lists, and the icon its rows show.
 */
public class SupportFile {

    private final String extension;
    @DrawableRes
    private final int icon;

    public SupportFile(String extension, @DrawableRes int icon) {
        this.extension = extension;
        this.icon = icon;
    }

    public String getExtension() {
        return extension;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }
}
