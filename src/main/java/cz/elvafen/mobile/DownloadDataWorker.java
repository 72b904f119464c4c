/*
 * Downloads PDF assets for a chosen list of document types inside a retained support Fragment that
 * has no UI, so the work survives the activity being recreated, for example on rotation. A caller
 * builds the worker with getInstance. That puts the resume point (row index and byte count) into
 * the fragment arguments and keeps the UpdateDataResult and type list in fields. onCreate then
 * builds DownloadDataTask and starts it at once. For each type the task walks a documents cursor
 * and then a service-files cursor, asks the API to fetch each entry as "pdf", and publishes
 * progress as four strings. Progress and completion go to whichever activity is attached as
 * TaskCallbacks and are dropped while none is attached.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.elvafen.mobile.model.documents.Document;
import cz.elvafen.mobile.model.documents.DocumentDbHelper;
import cz.elvafen.mobile.model.techdocuments.File;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;

import java.util.List;

public class DownloadDataWorker extends Fragment {

    /**
     * Argument keys under which getInstance stores the resume point and onCreate reads it back,
     * defaulting to 0.
     */
    public static final String LAST_ID = "lastId";
    public static final String DOWNLOADED = "downloaded";
    protected UpdateDataResult updateDataResult;
    /*
     * Callback interface through which the fragment will report the
     * task's progress and results back to the Activity.
     */
    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(String... progress);

        void onPostExecute(Boolean result);
    }

    /**
     * Read by doInBackground on the worker thread. The order of this list sets the download order.
     */
    protected List<Integer> selectedTypes;
    protected DownloadDataTask mTask;
    protected TaskCallbacks mCallbacks;
    /**
     * True from start until onPostExecute or stop. start checks it so a second call does not
     * execute the task again.
     */
    public boolean isRunning = false;
    /** The result of the finished run, for an activity that takes the callbacks back afterwards. */
    public boolean succeeded = false;

    /**
     * Only the two numbers go through the arguments Bundle; the result object and type list are
     * set directly on the instance before it is added.
     */
    public static DownloadDataWorker getInstance(int lastId, long downloaded, UpdateDataResult updateDataResult, List<Integer> selectedTypes) {
        final Bundle args = new Bundle();
        args.putInt(LAST_ID, lastId);
        args.putLong(DOWNLOADED, downloaded);
        DownloadDataWorker worker = new DownloadDataWorker();
        worker.setArguments(args);
        worker.updateDataResult = updateDataResult;
        worker.selectedTypes = selectedTypes;
        return worker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Retain this fragment across configuration changes

        int lastId = getArguments().getInt(LAST_ID, 0);
        long downloaded = getArguments().getLong(DOWNLOADED, 0);
        // Because the instance is retained, onCreate runs once per worker, so the task is built
        // and started once, not on every rotation.
        mTask = new DownloadDataTask(lastId, downloaded);
        start(updateDataResult);     // Start the background task
    }

    @Override
    public void onAttach(Activity activity) { // Callbacks
        super.onAttach(activity);
        // The attaching activity must implement TaskCallbacks, because the cast happens here.
        switchCallback((TaskCallbacks) activity);
    }

    public void switchCallback(TaskCallbacks onTaskCallbacks) { // We get a new context on orientation changes.
        try {
            mCallbacks = onTaskCallbacks;
        } catch (ClassCastException e) {
            // just ignore...
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulled so the task never calls into a detached activity; every callback path checks for
        // null first.
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    public void stop() {
        if (isRunning) {
            // cancel(false) does not interrupt the worker thread. The download loops see
            // isCancelled only between items, so the current asset finishes first. Clearing mTask
            // keeps start from running anything afterwards.
            mTask.cancel(false);
            mTask = null;
            isRunning = false;
        }
    }

    public void start(UpdateDataResult result) {
        if (mTask != null && !isRunning) {
            // An AsyncTask can execute only once, so the task is built in onCreate and not reused
            // after stop.
            mTask.execute(new UpdateDataResult[] {result});
            isRunning = true;
        }
    }

    // ------------ Background task implementation ------------

    /*
     * The actual task
     */
    protected class DownloadDataTask extends AsyncTask<UpdateDataResult, String, Boolean> {

        private int lastId;
        private long averageTime;
        private long total_size;
        /**
         * downloaded carries the bytes from earlier runs passed in through getInstance, while
         * downloadedInThisTask counts only this run. For example, resuming at 5,000 bytes and then
         * fetching a 2,000-byte file gives 7,000 and 2,000.
         */
        private long downloaded;
        private long downloadedInThisTask = 0;
        private long timeStart;

        public DownloadDataTask(int lastId, long downloaded) {
            this.lastId = lastId;
            this.downloaded = downloaded;
        }

        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Boolean doInBackground(UpdateDataResult... updateResult) { // Do work
            UpdateDataResult updateDataResult = updateResult[0];
            boolean ok = true;
            try {
                total_size = updateDataResult.getTotal_size();
                long remaining_size = updateDataResult.getRemaining_size();
                // Publishes the resume state before any download so the UI shows where this run
                // starts.
                reportStatus(total_size, lastId, downloaded, downloadedInThisTask);
                timeStart = System.currentTimeMillis();
                // For each type, documents are fetched before service files, and all of one type
                // before the next.
                for (Integer type : selectedTypes) {
                    downloadDocumentFiles(type);
                    downloadServiceDocuments(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            return ok;
        }

        private void reportStatus(long total_size, int lastId, long downloaded, long downloadedInThisTask) {
            // The callback receives the fields by position: index 0 is the cumulative bytes, 1 the
            // total size, 2 the row index, and 3 this run's bytes.
            String[] msg = {
                    String.valueOf(downloaded),
                    String.valueOf(total_size),
                    String.valueOf(lastId),
                    String.valueOf(downloadedInThisTask)};
            publishProgress(msg);
        }

        private boolean downloadDocumentFiles(int type) throws Exception {
            ElvafenManager manager = ElvafenManager.getInstance();
            DocumentDbHelper dbHelper = manager.getDocumentDbHelper();
            Cursor cursorFiles = dbHelper.selectDocumentsByType(type);
            // lastId takes the row index within the current cursor, so it restarts at 0 for each
            // cursor and type. For example, after the third row it is 2.
            for (int i = 0; !cursorFiles.isAfterLast() && !isCancelled(); i++) {
                Document document = new Document(cursorFiles);
                // Sizes are added only when setupAsset reports success, so skipped or failed
                // assets do not move the byte counters.
                if (manager.api.setupAsset(document, "pdf")) {
                    averageTime += System.currentTimeMillis() - timeStart;
                    downloaded += document.getSize();
                    downloadedInThisTask += document.getSize();
                }
                cursorFiles.moveToNext();
                lastId = i;
                reportStatus(total_size, lastId, downloaded, downloadedInThisTask);
            }
            cursorFiles.close();
            dbHelper.close();
            return true;
        }

        private boolean downloadServiceDocuments(int type) throws Exception {
            ElvafenManager manager = ElvafenManager.getInstance();
            ServiceDocDbHelper dbHelper = manager.getServiceDocDbHelper();
            Cursor cursorFiles = dbHelper.queryFilesByType(type);
            for (int i = 0; !cursorFiles.isAfterLast() && !isCancelled(); i++) {
                File serviceFile = new File(cursorFiles);
                if (manager.api.setupAsset(serviceFile, "pdf")) {
                    averageTime += System.currentTimeMillis() - timeStart;
                    downloaded += serviceFile.getSize();
                    downloadedInThisTask += serviceFile.getSize();
                }
                cursorFiles.moveToNext();
                lastId = i;
                reportStatus(total_size, lastId, downloaded, downloadedInThisTask);
            }
            cursorFiles.close();
            return true;
        }

        /**
         * AsyncTask delivers this on the UI thread, so the callback can touch views.
         */
        @Override
        public void onProgressUpdate(String... params) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(params);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground; a cancelled task gets onCancelled
            // instead, so these fields are not updated then.
            isRunning = false;
            succeeded = result;
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result);
            }
        }
    }
}
