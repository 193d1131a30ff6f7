/*
 * Callback a file picker screen implements to show one folder's name and its files.
 */
package com.brideto.app.dialogFilePicker.view;

import java.io.File;
import java.util.List;

public interface FilePickerView {

    void showFolderContent(String folderName, List<File> files);

}
