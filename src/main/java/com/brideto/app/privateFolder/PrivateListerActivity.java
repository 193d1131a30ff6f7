/*
 * Lists the files of one private media type (videos, images or audio) and moves media into and out
 * of that private store. The int extra read in onCreate becomes filesType, which picks the private
 * folder, title, add-bar label and icon, picker MIME type, request code, extension and public
 * folder used by every action. refreshFiles starts a PrivateFilesLoader with this activity as
 * listener, and onPrivateFilesLoaded puts the result in a new adapter whose tap, menu and
 * long-press callbacks drive the actions. The add bar is shared: a long press turns it into a
 * "Move Out" button for the pressed file, and setTvAndIvIcon with setUpLayoutAddListener turn it
 * back. Picks made from the add bar return through onActivityResult, which strips the original's
 * extension in place, copies it into the private folder and deletes the original.
 */
package com.brideto.app.privateFolder;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brideto.app.core.CONTRACT;
import com.brideto.app.core.MediaBaseActivity;
import com.brideto.app.core.VionUtils;
import com.brideto.app.privateFolder.viewer.AudioViewer;
import com.brideto.app.privateFolder.viewer.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * Receives loaded file lists as PrivateLoaderListener and item taps and menu presses as the
 * adapter's PrivateListListener.
 */
public class PrivateListerActivity extends MediaBaseActivity implements PrivateLoaderListener , PrivateFolderAdapter.PrivateListListener{

    public static final String TAG = "PrivateFolderActivity";
    Toolbar toolbar;
    RecyclerView recyclerView;

    // 70 = videos, 80 = images, 90 = audio
    int filesType = CONTRACT.PRIVATE_TYPE_VIDS;

    /**
     * Label of the add bar; it shows "Add Video", "Add Image" or "Add Audio" normally and "Move
     * Out" while a long-pressed file is selected.
     */
    TextView tvAddName;
    ImageView ivIcon;
    /**
     * Its click listener is swapped: pickers from setUpLayoutAddListener normally, the move-out
     * action for one file after a long press.
     */
    LinearLayout layoutAdd;
    /**
     * Shown only while a long-pressed file is selected; a tap on it deletes that file, and a tap
     * on any list item hides it again.
     */
    LinearLayout layoutDelete;
    /**
     * One request code per picker so onActivityResult knows which private folder to fill; the
     * literal 555 marks the request for SD card tree access.
     */
    private static final int CODE_VIDEO_PICK = 11;
    private static final int CODE_IMAGE_PICK = 12;
    private static final int CODE_AUDIO_PICK = 13;



    /**
     * Broadcasts a media scan for the given uri; used after a document is deleted through a
     * persisted tree grant.
     */
    void scanDeletion(Uri uri){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    /** Where the extension of the path's last name starts, or the path's length if it has none. */
    static int extIndex(String path) {
        // A dot counts only if it comes after the last separator, so "/data/v.1/clip" returns 14,
        // its length, while "/sdcard/DCIM/a.b.jpg" returns 16, the last dot. A path with no dot
        // returns its length too.
        int dot = path.lastIndexOf(".");
        return dot > path.lastIndexOf(File.separator) ? dot : path.length();
    }

    /** name + ext in folder, or "name (1)" + ext and so on when that file is taken. */
    static File freeFile(File folder, String name, String ext) {
        File file = new File(folder, name + ext);
        // Tries "clip.mp4", then "clip (1).mp4", "clip (2).mp4" and so on until a name is not
        // taken. Only existence is checked; the file is created later by the caller's copy. With
        // an empty ext, as the pickers pass, the numbered names are "a.b (1)" and so on.
        for (int n = 1; file.exists(); n++) file = new File(folder, name + " (" + n + ")" + ext);
        return file;
    }

    /**
     * The toolbar is set as the action bar before refreshFiles so the title that refreshFiles sets
     * shows on it, and the layout manager is in place before any adapter arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.brideto.app.R.layout.activity_private_lister);

        toolbar = findViewById(com.brideto.app.R.id.toolbar);
        tvAddName = findViewById(com.brideto.app.R.id.tvAddName);
        ivIcon = findViewById(com.brideto.app.R.id.ivIcon);
        layoutAdd = findViewById(com.brideto.app.R.id.layoutAdd);
        // Hidden until a long press selects a file.
        layoutDelete = findViewById(com.brideto.app.R.id.layoutDelete); layoutDelete.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        recyclerView = findViewById(com.brideto.app.R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The extra selects the type: 70, 80 or 90. Without it filesType is -1 and no switch case
        // matches. Nothing loads, no title or icon is set, and tapping the add bar does nothing.
        filesType = getIntent().getIntExtra(CONTRACT.PRIVATE_TYPE_KEY , -1);

        // Loads the list for filesType, then sets the add bar's label, icon and picker listener
        // for the same type.
        refreshFiles();

        setTvAndIvIcon();

        setUpLayoutAddListener();
    }

    /**
     * Installs the picker listener on the add bar. It is called again whenever a selection ends,
     * because a long press replaces this listener with the move-out action. ACTION_OPEN_DOCUMENT
     * needs API 19, so older devices only get a toast. A filesType outside the three cases leaves
     * the click doing nothing.
     */
    private void setUpLayoutAddListener() {
        layoutAdd.setOnClickListener(v->{
            switch (filesType){
                case CONTRACT.PRIVATE_TYPE_VIDS:if (android.os.Build.VERSION.SDK_INT >= 19) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, CODE_VIDEO_PICK);
                } else {
                    Toast.makeText(this, "your device is not supported for this operation", Toast.LENGTH_SHORT).show();

                }break;
                case CONTRACT.PRIVATE_TYPE_IMGS: if (android.os.Build.VERSION.SDK_INT >= 19) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, CODE_IMAGE_PICK);
                } else {
                    Toast.makeText(this, "your device is not supported for this operation", Toast.LENGTH_SHORT).show();

                }break;
                case CONTRACT.PRIVATE_TYPE_AUDS: if (android.os.Build.VERSION.SDK_INT >= 19) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("audio/*");
                    startActivityForResult(intent, CODE_AUDIO_PICK);
                } else {
                    Toast.makeText(this, "your device is not supported for this operation", Toast.LENGTH_SHORT).show();

                }break;
            }
        });
    }

    /**
     * Also restores the add bar after the "Move Out" label; with no matching case the label and
     * icon are left as they are.
     */
    private void setTvAndIvIcon() {
        switch (filesType){
            case CONTRACT.PRIVATE_TYPE_VIDS:
                ivIcon.setImageResource(com.brideto.app.R.drawable.ic_video);
                tvAddName.setText("Add Video");
                break;
            case CONTRACT.PRIVATE_TYPE_IMGS:
                ivIcon.setImageResource(com.brideto.app.R.drawable.ic_image);
                tvAddName.setText("Add Image");
                break;
            case CONTRACT.PRIVATE_TYPE_AUDS:
                ivIcon.setImageResource(com.brideto.app.R.drawable.ic_music);
                tvAddName.setText("Add Audio");
                break;
        }
    }

    /**
     * A new adapter replaces the old one on every load, so selection state held by the old adapter
     * is dropped. Each long press rebinds both the delete bar and the add bar to the pressed file,
     * so the most recent press decides which file they act on.
     */
    @Override
    public void onPrivateFilesLoaded(ArrayList<File> privateFiles) {
        PrivateFolderAdapter adapter = new PrivateFolderAdapter(this,privateFiles ,this, filesType );
        recyclerView.setAdapter(adapter);
        adapter.setOnLongClickListener(new Callback() {
            @Override
            public void onLongClick(File f) {
                layoutDelete.setVisibility(View.VISIBLE);
                tvAddName.setText("Move Out");
                ivIcon.setImageResource(com.brideto.app.R.drawable.ic_move_out);
                layoutDelete.setOnClickListener(v2->{
                    layoutDelete.setVisibility(View.GONE);
                    // On success the bar returns to add mode and the list reloads; on failure only
                    // a toast is shown, and the add bar keeps its Move Out label and listener for
                    // f.
                    if(f.delete()){
                        Toast.makeText(PrivateListerActivity.this, "deleted", Toast.LENGTH_SHORT).show();

                        setTvAndIvIcon();
                        setUpLayoutAddListener();
                        refreshFiles();
                    }else{
                        Toast.makeText(PrivateListerActivity.this, "deletion failed", Toast.LENGTH_SHORT).show();
                    }
                });

                layoutAdd.setOnClickListener(v2->{
                    // Private files are kept without an extension. Moving a file out first renames
                    // it in place with an extension chosen by filesType, so "clip" becomes
                    // "clip.mp4", and only then copies it to the public folder.
                    String newFolder = f.getParentFile().getAbsolutePath();
                    // The .mp4 default stands when filesType matches none of the cases.
                    String newName = f.getName()+".mp4";
                    switch (filesType){
                        case CONTRACT.PRIVATE_TYPE_VIDS:newName = f.getName()+".mp4"; break;
                        case CONTRACT.PRIVATE_TYPE_IMGS:newName = f.getName()+".png"; break;
                        case CONTRACT.PRIVATE_TYPE_AUDS:newName = f.getName()+".mp3"; break;
                    }
                    File newFile = new File(newFolder, newName);

                    // If the in-place rename fails, nothing is copied and no message is shown, but
                    // the list is still reloaded and the add bar reset below.
                    if (f.renameTo(newFile)) {
                        // save to public folders
                        String folderPath = getExternalFilesDir(null).getAbsolutePath();
                        // rootPath is the external files path cut before its first "Android", so a
                        // path such as /storage/emulated/0/Android/data/... gives
                        // /storage/emulated/0/, under which the public folder is made.
                        String rootPath =
                                folderPath.substring(0, folderPath.indexOf("Android"));
                        // Public Videos, Public Images or Public Audios by type, with Public
                        // Videos when no case matches.
                        File fNewFolder = new File(rootPath,"Public Videos");
                        switch (filesType){
                            case CONTRACT.PRIVATE_TYPE_VIDS:fNewFolder = new File(rootPath, "Public Videos"); break;
                            case CONTRACT.PRIVATE_TYPE_IMGS:fNewFolder = new File(rootPath, "Public Images"); break;
                            case CONTRACT.PRIVATE_TYPE_AUDS:fNewFolder = new File(rootPath, "Public Audios"); break;
                        }


                        if (!fNewFolder.exists())
                            fNewFolder.mkdirs();

                        // The extension is the part of newName past the private name, so
                        // "clip.mp4" minus "clip" gives ".mp4", and freeFile then yields
                        // "clip.mp4" or "clip (1).mp4" in the public folder.
                        File publicMovedTo = freeFile(fNewFolder, f.getName(), newName.substring(f.getName().length()));

                        try {
                            // The file is copied and then deleted rather than moved. If the copy
                            // throws, the file takes back its private name and the user is told.
                            FileUtils.copyFile(newFile, publicMovedTo);
                            newFile.delete();
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri fileUri = Uri.fromFile(publicMovedTo);
                            intent.setData(fileUri);
                            sendBroadcast(intent);
                            Toast.makeText(PrivateListerActivity.this, "Moved to\n\n" + publicMovedTo.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            newFile.renameTo(f);
                            Toast.makeText(PrivateListerActivity.this, "Move out failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Whatever the outcome, the list reloads, the add bar goes back to picking for
                    // filesType and the delete bar is hidden, which ends the selection.
                    refreshFiles();
                    setTvAndIvIcon();
                    setUpLayoutAddListener();
                    layoutDelete.setVisibility(View.GONE);
                });
            }

            @Override
            public void onMultipleSelectChange(File[] files) {

            }
        });

    }

    /**
     * getExternalFilesDir returns the app's own external folder for the given type name, creating
     * it when needed. Each add, move or delete calls this again to rebuild the list, and
     * onActivityResult calls it one second after a result. A filesType outside the cases loads
     * nothing and leaves the title unset.
     */
    void refreshFiles(){
        switch (filesType){
            case CONTRACT.PRIVATE_TYPE_VIDS:
                new PrivateFilesLoader(getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS) , PrivateListerActivity.this).execute();
                setTitle("Private Videos");
                break;
            case CONTRACT.PRIVATE_TYPE_IMGS:
                new PrivateFilesLoader(getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_IMAGE) , PrivateListerActivity.this).execute();
                setTitle("Private Images");
                break;
            case CONTRACT.PRIVATE_TYPE_AUDS:
                new PrivateFilesLoader(getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_AUDIO) , PrivateListerActivity.this).execute();
                setTitle("Private Audios");
                break;
        }
    }

    /**
     * While a long-press selection is active, a tap only cancels the selection and restores the
     * add bar; nothing is opened.
     */
    @Override
    public void onItemClicked(View view, File mFile, int position) {
        if (layoutDelete.getVisibility()==View.VISIBLE){
            layoutDelete.setVisibility(View.GONE);
                setTvAndIvIcon();
                setUpLayoutAddListener();
        }else {
            switch (filesType){
                case CONTRACT.PRIVATE_TYPE_VIDS:
                    // Each viewer is named explicitly and given the path as a scheme-less Uri; the
                    // MIME type travels with it because private files are kept with no extension.
                    Intent videoIntent = new Intent(this , com.brideto.app.privateFolder.viewer.VideoView.class);
                    videoIntent.setAction(Intent.ACTION_VIEW);
                    videoIntent.setDataAndType(Uri.parse(mFile.getAbsolutePath()) , "video/*");
                    startActivity(videoIntent);
                    break;
                case CONTRACT.PRIVATE_TYPE_IMGS:
                    Intent imageIntent = new Intent(this , ImageViewer.class);
                    imageIntent.setAction(Intent.ACTION_VIEW);
                    imageIntent.setDataAndType(Uri.parse(mFile.getAbsolutePath()) , "image/*");
                    startActivity(imageIntent);
                    break;
                case CONTRACT.PRIVATE_TYPE_AUDS:
                    Intent audioIntent = new Intent(this , AudioViewer.class);
                    audioIntent.setAction(Intent.ACTION_VIEW);
                    audioIntent.setDataAndType(Uri.parse(mFile.getAbsolutePath()) , "audio/*");
                    startActivity(audioIntent);
                    break;
            }
        }
    }

    /**
     * Shows a popup with move-out and delete actions for the file whose more button was pressed.
     */
    @Override
    public void onMoreClicked(View view, File mFile, int position) {

        PopupMenu popupMenu = new PopupMenu(this , view);
        popupMenu.inflate(com.brideto.app.R.menu.private_folder_popup_menu);
        popupMenu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()){
                case com.brideto.app.R.id.item_private_move_out:
                    // The same move-out steps as the long-press path: rename in place with a type
                    // extension, copy under a free name into the public folder, delete the renamed
                    // private file and scan the copy. The extra toast here shows the renamed name.
                    String newFolder = mFile.getParentFile().getAbsolutePath();
                    String newName = mFile.getName()+".mp4";
                    switch (filesType){
                        case CONTRACT.PRIVATE_TYPE_VIDS:newName = mFile.getName()+".mp4"; break;
                        case CONTRACT.PRIVATE_TYPE_IMGS:newName = mFile.getName()+".png"; break;
                        case CONTRACT.PRIVATE_TYPE_AUDS:newName = mFile.getName()+".mp3"; break;
                    }

                    File newFile = new File(newFolder, newName);

                    // A failed rename skips the move without a message.
                    if (mFile.renameTo(newFile)) {
                        Toast.makeText(this, "renamed "+newFile.getName(), Toast.LENGTH_SHORT).show();

                        // save to public folders
                        String folderPath = getExternalFilesDir(null).getAbsolutePath();
                        String rootPath =
                                folderPath.substring(0, folderPath.indexOf("Android"));
                        File fNewFolder = new File(rootPath,"Public Videos");
                        switch (filesType){
                            case CONTRACT.PRIVATE_TYPE_VIDS:fNewFolder = new File(rootPath, "Public Videos"); break;
                            case CONTRACT.PRIVATE_TYPE_IMGS:fNewFolder = new File(rootPath, "Public Images"); break;
                            case CONTRACT.PRIVATE_TYPE_AUDS:fNewFolder = new File(rootPath, "Public Audios"); break;
                        }


                        if (!fNewFolder.exists())
                            fNewFolder.mkdirs();

                        // For "clip" as a video this gives "clip.mp4", or "clip (1).mp4" if that
                        // name is taken in Public Videos.
                        File publicMovedTo = freeFile(fNewFolder, mFile.getName(), newName.substring(mFile.getName().length()));

                        try {
                            FileUtils.copyFile(newFile, publicMovedTo);
                            newFile.delete();
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri fileUri = Uri.fromFile(publicMovedTo);
                            intent.setData(fileUri);
                            sendBroadcast(intent);
                            Toast.makeText(this, "Moved to\n\n" + publicMovedTo.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the copy throws, the private file takes back its extensionless
                            // name and the user sees the error.
                            newFile.renameTo(mFile);
                            Toast.makeText(this, "Move out failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case com.brideto.app.R.id.item_private_delete:
                    // A failed delete shows no message; the list is still reloaded.
                    if(mFile.delete()){
                        Toast.makeText(this, "deleted", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Runs for every menu item, whether or not the action succeeded.
            refreshFiles();
            return true;
        });
        popupMenu.show();
    }

    /**
     * Handles the three pickers and the SD card grant. Every branch needs RESULT_OK and a data
     * uri; otherwise nothing happens, not even a reload. The three pick branches differ only in
     * the private folder they fill.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Uri uri = data.getData();
            if (requestCode == CODE_IMAGE_PICK){
                // The picked content uri is turned into a file path by VionUtils.getPath; with no
                // path there is no file to rename, so the move stops here and the delayed reload
                // below is skipped.
                String pathOriginal = VionUtils.getPath(this, uri);
                if (pathOriginal == null) {
                    Toast.makeText(this, "This file cannot be moved", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The substring starts at the last separator, so the name keeps a leading slash
                // and drops only the last extension. For example, "/sdcard/DCIM/a.b.jpg" gives
                // "/a.b". A File child built from it still lands inside the parent folder. A name
                // with no dot is kept whole.
                String fileNameWithoutExt = pathOriginal.substring(pathOriginal.lastIndexOf(File.separator),extIndex(pathOriginal));

                // getPath runs again for the File; requireNonNull throws NullPointerException if
                // this second call returns null.
                String result = VionUtils.getPath(this, uri);
                Objects.requireNonNull(result);
                File originalFile = new File(result);

                //we make a copy in private folder then delete the original
                final DocumentFile file = DocumentFile.fromFile(originalFile);
                // The parent directory of the original, so "/sdcard/DCIM/a.b.jpg" gives
                // "/sdcard/DCIM".
                int fileNameEndsIndex = originalFile.getAbsolutePath().lastIndexOf(File.separator);
                String oldFilePath = originalFile.getAbsolutePath().substring(0,fileNameEndsIndex);

                // rename main file and copy it to different directory then delete the actual main one
                File tempPrivate = new File(oldFilePath, fileNameWithoutExt);
                // The original is first renamed in its own folder to the extensionless name,
                // "/sdcard/DCIM/a.b" in the example above. If that rename fails while the file is
                // writable, or the device is below API 19, nothing is moved and no message is
                // shown.
                if (originalFile.renameTo(tempPrivate)) {
                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_IMAGE);
                    // The private copy is named without extension, "a.b", or "a.b (1)" when that
                    // is taken.
                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                    try {
                        FileUtils.copyFile(tempPrivate, privateFile);
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                        // delete from system then you get actual delete

                        if (tempPrivate.delete()) {
                            // Only when the renamed local file is deleted is the picked document
                            // also deleted through its content uri; a false result there is only
                            // not logged.
                            if (DocumentFile.fromSingleUri(this, uri).delete()) {
                                Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The original takes back its name and extension.
                        tempPrivate.renameTo(originalFile);
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // file could not be renamed, e.g. it's on the SD card
                    if (!file.canWrite() && Build.VERSION.SDK_INT >= 19) {
                        // For each persisted tree grant the file path is split on "/" and walked
                        // with findFile. A part not found in the current document is skipped
                        // without descending, so "/storage/1234-5678/DCIM/a.jpg" passes over "",
                        // "storage" and "1234-5678" when the tree root is the card, then finds
                        // DCIM and a.jpg. The part equal to the file's name is the file itself.
                        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
                        if (uriPermissions.size() > 0) {
                            for (UriPermission permission : uriPermissions) {
                                DocumentFile document = DocumentFile.fromTreeUri(this, permission.getUri());
                                String parts[] = originalFile.getPath().split("\\/");
                                for (int i = 0; i < parts.length; i++) {
                                    if(document!=null){
                                        DocumentFile nextDocument = document.findFile(parts[i]);
                                        if(nextDocument!=null){
                                            if (originalFile.getName().equals(nextDocument.getName())){
                                                // The rename goes through the document provider,
                                                // which holds write access that the plain File
                                                // lacks.
                                                if (nextDocument.renameTo(fileNameWithoutExt)){

                                                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_IMAGE);
                                                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                                                    // The renamed document is mapped back to a file path
                                                    // so FileUtils can copy it into the private folder
                                                    // under a free extensionless name.
                                                    String renamedPath = VionUtils.getPath(this , nextDocument.getUri());
                                                    File renamedFile = new File(renamedPath);
                                                    try {
                                                        FileUtils.copyFile(renamedFile, privateFile);
                                                        // delete from system then you get actual delete
                                                        if (nextDocument.delete()) {
                                                            scanDeletion(nextDocument.getUri());
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        e.printStackTrace();
                                                    }

                                                }else{
                                                    // The rename was refused, so the user is asked again
                                                    // to grant access to a tree; the answer comes back
                                                    // under 555.
                                                    Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, 555);
                                                    Toast.makeText(this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            document = nextDocument;
                                        }
                                    }

                                }
                            }
                        } else {
                            // No tree has been granted yet, so the user is sent to pick the card's
                            // root; the move itself is not retried after the grant.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 555);
                            Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }else if (requestCode == CODE_AUDIO_PICK){
                // Same steps as the image branch, filling the private audio folder.
                String pathOriginal = VionUtils.getPath(this, uri);
                if (pathOriginal == null) {
                    Toast.makeText(this, "This file cannot be moved", Toast.LENGTH_SHORT).show();
                    return;
                }
                String fileNameWithoutExt = pathOriginal.substring(pathOriginal.lastIndexOf(File.separator),extIndex(pathOriginal));

                String result = VionUtils.getPath(this, uri);
                Objects.requireNonNull(result);
                File originalFile = new File(result);

                //we make a copy in private folder then delete the original
                final DocumentFile file = DocumentFile.fromFile(originalFile);
                int fileNameEndsIndex = originalFile.getAbsolutePath().lastIndexOf(File.separator);
                String oldFilePath = originalFile.getAbsolutePath().substring(0,fileNameEndsIndex);

                // rename main file and copy it to different directory then delete the actual main one
                File tempPrivate = new File(oldFilePath, fileNameWithoutExt);
                // A failed rename on a writable file, or below API 19, moves nothing and shows no
                // message.
                if (originalFile.renameTo(tempPrivate)) {
                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_AUDIO);
                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                    try {
                        FileUtils.copyFile(tempPrivate, privateFile);
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                        // delete from system then you get actual delete

                        if (tempPrivate.delete()) {
                            if (DocumentFile.fromSingleUri(this, uri).delete()) {
                                Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        tempPrivate.renameTo(originalFile);
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // file could not be renamed, e.g. it's on the SD card
                    if (!file.canWrite() && Build.VERSION.SDK_INT >= 19) {
                        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
                        if (uriPermissions.size() > 0) {
                            for (UriPermission permission : uriPermissions) {
                                DocumentFile document = DocumentFile.fromTreeUri(this, permission.getUri());
                                String parts[] = originalFile.getPath().split("\\/");
                                for (int i = 0; i < parts.length; i++) {
                                    if(document!=null){
                                        DocumentFile nextDocument = document.findFile(parts[i]);
                                        if(nextDocument!=null){
                                            if (originalFile.getName().equals(nextDocument.getName())){
                                                if (nextDocument.renameTo(fileNameWithoutExt)){

                                                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_AUDIO);
                                                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                                                    String renamedPath = VionUtils.getPath(this , nextDocument.getUri());
                                                    File renamedFile = new File(renamedPath);
                                                    try {
                                                        FileUtils.copyFile(renamedFile, privateFile);
                                                        // delete from system then you get actual delete
                                                        if (nextDocument.delete()) {
                                                            scanDeletion(nextDocument.getUri());
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        e.printStackTrace();
                                                    }

                                                }else{
                                                    Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, 555);
                                                    Toast.makeText(this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            document = nextDocument;
                                        }
                                    }

                                }
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 555);
                            Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }else if (requestCode == CODE_VIDEO_PICK){
                // Same steps as the image branch, filling the private videos folder.
                String pathOriginal = VionUtils.getPath(this, uri);
                if (pathOriginal == null) {
                    Toast.makeText(this, "This file cannot be moved", Toast.LENGTH_SHORT).show();
                    return;
                }
                String fileNameWithoutExt = pathOriginal.substring(pathOriginal.lastIndexOf(File.separator),extIndex(pathOriginal));

                String result = VionUtils.getPath(this, uri);
                Objects.requireNonNull(result);
                File originalFile = new File(result);

                //we make a copy in private folder then delete the original
                final DocumentFile file = DocumentFile.fromFile(originalFile);
                int fileNameEndsIndex = originalFile.getAbsolutePath().lastIndexOf(File.separator);
                String oldFilePath = originalFile.getAbsolutePath().substring(0,fileNameEndsIndex);

                // rename main file and copy it to different directory then delete the actual main one
                File tempPrivate = new File(oldFilePath, fileNameWithoutExt);
                // A failed rename on a writable file, or below API 19, moves nothing and shows no
                // message.
                if (originalFile.renameTo(tempPrivate)) {
                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS);
                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                    try {
                        FileUtils.copyFile(tempPrivate, privateFile);
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                        // delete from system then you get actual delete

                        if (tempPrivate.delete()) {
                            if (DocumentFile.fromSingleUri(this, uri).delete()) {
                                Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        tempPrivate.renameTo(originalFile);
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // file could not be renamed, e.g. it's on the SD card
                    if (!file.canWrite() && Build.VERSION.SDK_INT >= 19) {
                        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
                        if (uriPermissions.size() > 0) {
                            for (UriPermission permission : uriPermissions) {
                                // Same tree walk as the image branch; the renamed document is
                                // copied into the private videos folder.
                                DocumentFile document = DocumentFile.fromTreeUri(this, permission.getUri());
                                String parts[] = originalFile.getPath().split("\\/");
                                for (int i = 0; i < parts.length; i++) {
                                    if(document!=null){
                                        DocumentFile nextDocument = document.findFile(parts[i]);
                                        if(nextDocument!=null){
                                            if (originalFile.getName().equals(nextDocument.getName())){
                                                if (nextDocument.renameTo(fileNameWithoutExt)){

                                                    File privateFolder = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS);
                                                    File privateFile = freeFile(privateFolder, fileNameWithoutExt, "");
                                                    String renamedPath = VionUtils.getPath(this , nextDocument.getUri());
                                                    File renamedFile = new File(renamedPath);
                                                    try {
                                                        FileUtils.copyFile(renamedFile, privateFile);
                                                        // delete from system then you get actual delete
                                                        if (nextDocument.delete()) {
                                                            scanDeletion(nextDocument.getUri());
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                        e.printStackTrace();
                                                    }

                                                }else{
                                                    Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, 555);
                                                    Toast.makeText(this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            document = nextDocument;
                                        }
                                    }

                                }
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 555);
                            Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }else if (requestCode == 555 && data!=null){
                // Taking a persistable read and write grant keeps the chosen tree in
                // getPersistedUriPermissions, where the SD card branches look for it on later
                // picks.
                Uri treeUri = data.getData();
                if (Build.VERSION.SDK_INT >= 21) {
                    if (treeUri != null) {
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    }
                }

            }
            // After any OK result, including a tree grant, the list is reloaded one second later
            // on this thread's looper.
            new Handler().postDelayed(this::refreshFiles,1000);
        }
    }

    /**
     * Passed to the adapter. onLongClick receives the pressed file; onMultipleSelectChange is left
     * empty here.
     */
    public interface Callback {
        /**
         * Implemented in onPrivateFilesLoaded, where it shows the delete bar and binds both bars
         * to the given file.
         */
        void onLongClick(File file);

        void onMultipleSelectChange(File[] files);
    }
}
