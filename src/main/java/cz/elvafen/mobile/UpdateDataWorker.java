/*
 * Headless fragment that runs a background pass over the stored documents and service-document
 * files. It adds up their sizes, notes which ones lack a non-empty PDF on disk, and hands the
 * totals to the host activity. The fragment retains itself and starts its task in onCreate; the
 * host must implement TaskCallbacks, which is reattached in onAttach and cleared in onDetach, so
 * results that arrive while no host is attached are dropped. stop cancels the task when the
 * fragment is destroyed.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.elvafen.mobile.model.documents.Document;
import cz.elvafen.mobile.model.documents.DocumentDbHelper;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;

import java.io.File;

public class UpdateDataWorker extends Fragment {
    /**
     * Implemented by the host activity; the task calls both methods on the UI thread.
     */
    public interface TaskCallbacks {
        void onPreExecute();

        void onPostExecute(UpdateDataResult result);
    }

    /**
     * True from execute until stop. After stop, mTask is null, so start does nothing, since an
     * AsyncTask runs only once.
     */
    public boolean isRunning = false;

    protected TaskCallbacks mCallbacks;
    protected UpdateDataTask mTask;
    public static final String INSTALLED = "installed";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment is not recreated with its activity, so the task and its result
        // object survive a configuration change and onCreate starts the task only once.
        setRetainInstance(true);
        mTask = new UpdateDataTask();
        start();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast happens here, so an activity that does not implement TaskCallbacks throws
        // ClassCastException during onAttach.
        switchCallback((TaskCallbacks) activity);
    }

    public void switchCallback(TaskCallbacks newCallback) {
        try {
            mCallbacks = newCallback;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    public void stop() {
        if (isRunning) {
            // cancel(false) does not interrupt the worker; the loops check isCancelled before each
            // row and stop early, and onPostExecute is then not called.
            mTask.cancel(false);
            mTask = null;
            isRunning = false;
        }
    }

    public void start() {
        if (mTask != null && !isRunning) {
            mTask.execute();
            isRunning = true;
        }
    }

    private class UpdateDataTask extends AsyncTask<Void, Void, UpdateDataResult> {
        /**
         * Byte sums: totalBytes over every row read, bytesNeededToDownload only over rows whose
         * PDF is missing or empty.
         */
        long totalBytes = 0;
        long bytesNeededToDownload = 0;
        UpdateDataResult updateDataResult = new UpdateDataResult();

        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected UpdateDataResult doInBackground(Void... params) {
            // Any exception leaves ret null, so the callback receives null instead of partial
            // totals.
            UpdateDataResult ret = null;
            try {
                // The SD cleanup runs before any file is checked, so the existence tests see the
                // cleaned state.
                ElvafenManager.getInstance().api.SDCleanup();
                updateDocuments();
                updateServiceDocuments();
                updateDataResult.setTotal_size(totalBytes);
                updateDataResult.setRemaining_size(bytesNeededToDownload);
                ret = updateDataResult;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        private void updateDocuments() throws Exception {
            DocumentDbHelper documentDbHelper = ElvafenManager.getInstance()
                    .getDocumentDbHelper();
            Cursor docCursor = documentDbHelper.selectAll();

            // The loop has no moveToFirst, so it relies on selectAll returning a cursor already on
            // its first row.
            while (!docCursor.isAfterLast() && !isCancelled()) {
                Document doc = new Document(docCursor);

                totalBytes += doc.getSize();
                updateDataResult.addTotalSize(doc.getType(),doc.getSize());

                File file = ElvafenManager.getInstance().api
                        .AssetFileFromIdAndExt(doc.getId(), "pdf");
                // A file counts as missing when it does not exist or is zero bytes long. Example:
                // documents of 100 and 300 bytes with only the second absent give totalBytes 400
                // and bytesNeededToDownload 300.
                if (!file.exists() || file.length() == 0) {
                    bytesNeededToDownload = bytesNeededToDownload + doc.getSize();
                    updateDataResult.addRemainingDocFile(doc.getType(),doc);
                }

                docCursor.moveToNext();
            }
            docCursor.close();
        }

        private void updateServiceDocuments() throws Exception {
            ServiceDocDbHelper serviceDocDbHelper = ElvafenManager
                    .getInstance().getServiceDocDbHelper();
            Cursor serviceDocCursor = serviceDocDbHelper.selectAllFiles();

            while (!serviceDocCursor.isAfterLast() && !isCancelled()) {
                // Service-document files are looked up by id with the same pdf extension and added
                // into the same totals as the documents.
                cz.elvafen.mobile.model.techdocuments.File docFile = new cz.elvafen.mobile.model.techdocuments.File(serviceDocCursor);

                totalBytes += docFile.getSize();
                updateDataResult.addTotalSize(docFile.getType(),docFile.getSize());

                File file = ElvafenManager.getInstance().api
                        .AssetFileFromIdAndExt(docFile.getId(), "pdf");
                if (!file.exists() || file.length() == 0) {
                    bytesNeededToDownload = bytesNeededToDownload + docFile.getSize();
                    updateDataResult.addRemainingDocFile(docFile.getType(),docFile);
                }

                serviceDocCursor.moveToNext();
            }
            serviceDocCursor.close();
        }

        @Override
        protected void onPostExecute(UpdateDataResult result) {
            // Null while no activity is attached, in which case the result is not delivered.
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result);
            }
        }
    }
}
