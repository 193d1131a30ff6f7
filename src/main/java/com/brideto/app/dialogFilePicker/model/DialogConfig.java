/*
 * The Builder writes straight into the one DialogConfig it creates up front, and build returns
 * that same object, so builder calls made after build still change it. supportFiles appends to the
 * list, so repeated calls add up. initialDirectory stays null unless it is set.
 */
package com.brideto.app.dialogFilePicker.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the file picker shows: the folder it opens at and the extensions it lists.
 */
public class DialogConfig {

    private String initialDirectory;
    private final List<SupportFile> supportFiles = new ArrayList<>();

    public String getInitialDirectory() {
        return initialDirectory;
    }

    public List<SupportFile> getSupportFiles() {
        return supportFiles;
    }

    public static class Builder {
        private final DialogConfig config = new DialogConfig();

        public Builder initialDirectory(String path) {
            config.initialDirectory = path;
            return this;
        }

        public Builder supportFiles(SupportFile... files) {
            config.supportFiles.addAll(Arrays.asList(files));
            return this;
        }

        public DialogConfig build() {
            return config;
        }
    }
}
