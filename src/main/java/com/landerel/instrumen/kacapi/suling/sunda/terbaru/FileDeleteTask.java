package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already missing counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onDeleteResult(ok);
        }
    }
}
