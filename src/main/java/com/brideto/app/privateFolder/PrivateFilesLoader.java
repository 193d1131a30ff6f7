/*
 * Lists the entries of one folder on a background thread and passes them to a listener on the main
 * thread. doInBackground returns null when listFiles fails, and onPostExecute swaps that for an
 * empty list, so the listener always gets a non-null list.
 */
package com.brideto.app.privateFolder;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PrivateFilesLoader extends AsyncTask<Void, Void, ArrayList<File>> {

    File privateFolder;
    PrivateLoaderListener privateLoaderListener;


    public PrivateFilesLoader(File privateFolder, PrivateLoaderListener privateLoaderListener){
        this.privateFolder=privateFolder;
        this.privateLoaderListener= privateLoaderListener;

    }
    @Override
    protected void onPostExecute(ArrayList<File> files) {
        super.onPostExecute(files);
        if (files== null){
            privateLoaderListener.onPrivateFilesLoaded(new ArrayList<>());
        }else{
            privateLoaderListener.onPrivateFilesLoaded(files);
        }
    }

    @Override
    protected ArrayList<File> doInBackground(Void... voids) {
        ArrayList<File> privateFiles;
        File[] files = privateFolder.listFiles();
        if(files != null) {
            // A new ArrayList is built because Arrays.asList gives a fixed-size view. listFiles
            // gives no guaranteed order.
            privateFiles = new ArrayList<>(Arrays.asList(files));
        }
        else {
            privateFiles = null;
        }
        return privateFiles;
    }

}
