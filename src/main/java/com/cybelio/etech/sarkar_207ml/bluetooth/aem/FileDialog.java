/*
 * Shows the files of one folder as an alert-dialog list and reports the picked file to every
 * registered listener. Listeners may be added before or after showDialog, because the list is read
 * at click time.
 */
package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list dialog of the files in a folder; picking one tells every listener.
 */
public class FileDialog {

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final File folder;
    private final List<FileSelectedListener> listeners = new ArrayList<>();

    public FileDialog(Activity activity, File folder) {
        this.activity = activity;
        this.folder = folder;
    }

    public void addFileListener(FileSelectedListener listener) {
        listeners.add(listener);
    }

    public void showDialog() {
        File[] listed = folder.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and an empty list is
        // shown then.
        final File[] files = listed == null ? new File[0] : listed;
        // Sorted by path, so the names appear in alphabetical order and the clicked index maps
        // back to the right File.
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(folder.getPath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (FileSelectedListener listener : listeners) {
                            // Listeners are called in the order they were added.
                            listener.fileSelected(files[which]);
                        }
                    }
                })
                .show();
    }
}
