/*
 * Callback through which the private file loader hands back found files.
 */
package com.brideto.app.privateFolder;

import java.io.File;
import java.util.ArrayList;

public interface PrivateLoaderListener {
    void onPrivateFilesLoaded(ArrayList<File> privateFiles);
}
