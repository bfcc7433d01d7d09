package com.ralnofen.QoriIdrisAlHasyimi;

import android.os.AsyncTask;

import java.io.File;

///Deletes a file off the main thread, then reports on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    ///told on the main thread whether the file went
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
