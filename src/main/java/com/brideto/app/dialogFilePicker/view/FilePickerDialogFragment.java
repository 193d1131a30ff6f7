/*
 * The Builder puts the config and listener straight into the fragment's fields rather than into
 * arguments. onCreateView inflates the layout, attaches the adapter and opens the initial
 * directory. openFolder reads a folder and passes the rows through showFolderContent to the
 * adapter. Each row click goes to onClicked, which either descends through openFolder again or
 * delivers the file and dismisses the dialog. The Up button re-enters openFolder with the parent,
 * and currentFolder records whichever folder was opened last.
 */
package com.brideto.app.dialogFilePicker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brideto.app.R;
import com.brideto.app.dialogFilePicker.model.DialogConfig;
import com.brideto.app.dialogFilePicker.model.SupportFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks one file: lists the folders and the files with a supported extension, starting at the
 * configured folder; a click on a folder opens it, a click on a file hands it to the
 * OnFilesSelectedListener and closes the dialog.
 */
public class FilePickerDialogFragment extends BaseNoFrameDialogFragment implements FilePickerView {

    public interface OnFilesSelectedListener {
        void onFileSelected(List<File> files);
    }

    public static class Builder {
        private DialogConfig config;
        private OnFilesSelectedListener listener;

        public Builder configs(DialogConfig config) {
            this.config = config;
            return this;
        }

        public Builder onFilesSelected(OnFilesSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public FilePickerDialogFragment build() {
            FilePickerDialogFragment fragment = new FilePickerDialogFragment();
            fragment.config = config;
            fragment.listener = listener;
            return fragment;
        }
    }

    private DialogConfig config;
    private OnFilesSelectedListener listener;
    /**
     * The folder on screen; only openFolder sets it, and the Up button reads it.
     */
    private File currentFolder;
    private TextView folderName;
    private final FilesAdapter adapter = new FilesAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_file_picker, container, false);
        folderName = view.findViewById(R.id.tv_folder_name);
        RecyclerView recycler = view.findViewById(R.id.recycler_files);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        view.findViewById(R.id.btn_up).setOnClickListener(v -> {
            // At the filesystem root getParentFile is null, so Up does nothing there.
            if (currentFolder != null && currentFolder.getParentFile() != null) openFolder(currentFolder.getParentFile());
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        // Without a config nothing is listed. With one, its initial directory must be non-null,
        // because new File(null) throws.
        if (config != null) openFolder(new File(config.getInitialDirectory()));
        return view;
    }

    @Override
    void setupDialogPosition() {
        // Sizes the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void openFolder(File folder) {
        currentFolder = folder;
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles returns null when the path is not a readable folder, and the dialog then shows
        // an empty list.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Names starting with a dot are hidden, folders as well as files; any other file
                // is kept only if some supported extension matches.
                if (child.getName().startsWith(".")) continue;
                if (child.isDirectory()) folders.add(child);
                else if (supportFile(child) != null) files.add(child);
            }
        }
        // Folders come first, then files, each group sorted by name ignoring case: [b.srt, Movies,
        // a.srt, docs] shows as docs, Movies, a.srt, b.srt.
        Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        folders.addAll(files);
        showFolderContent(folder.getAbsolutePath(), folders);
    }

    @Override
    public void showFolderContent(String name, List<File> files) {
        folderName.setText(name);
        // The adapter keeps this list object itself, and every row is redrawn.
        adapter.files = files;
        adapter.notifyDataSetChanged();
    }

    /** The support file whose extension the file's name ends with (in any letter case), or null. */
    @Nullable
    private SupportFile supportFile(File file) {
        // Lowercasing both sides lets Clip.SRT match .srt, and the first support file in config
        // order that matches decides the icon. config is non-null here, since every call follows
        // an openFolder that started only when config was set.
        String name = file.getName().toLowerCase();
        for (SupportFile supportFile : config.getSupportFiles()) {
            if (name.endsWith(supportFile.getExtension().toLowerCase())) return supportFile;
        }
        return null;
    }

    private void onClicked(File file) {
        if (file.isDirectory()) {
            openFolder(file);
            return;
        }
        // The listener gets a list of exactly one file, and dismiss runs even when no listener was
        // given.
        if (listener != null) listener.onFileSelected(Collections.singletonList(file));
        dismiss();
    }

    private class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.FileHolder> {
        List<File> files = new ArrayList<>();

        @NonNull
        @Override
        public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FileHolder holder, int position) {
            File file = files.get(position);
            holder.name.setText(file.getName());
            // Folders skip the extension check and get the folder icon; every listed file matched
            // an extension when it was listed, so it gets that extension's icon.
            SupportFile supportFile = file.isDirectory() ? null : supportFile(file);
            holder.icon.setImageResource(supportFile == null ? R.drawable.ic_folder : supportFile.getIcon());
            // The click listener is set again on every bind, so a recycled holder acts on the file
            // it now shows.
            holder.itemView.setOnClickListener(v -> onClicked(file));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class FileHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final ImageView icon;

            FileHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_file_name);
                icon = itemView.findViewById(R.id.iv_file_icon);
            }
        }
    }
}
