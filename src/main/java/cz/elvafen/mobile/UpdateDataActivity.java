/*
 * Drives the data update screen: a tap on accept starts a check worker, and its result arrives in
 * onPostExecute(UpdateDataResult). That result either opens the success screen at once or shows a
 * list of document types; play then starts a download worker with the checked types and the
 * position and byte count saved from earlier progress updates. Both workers are fragments without
 * a view, added under a tag, and startTask first calls stopTask for the same tag. While the
 * activity is stopped, download callbacks go to a NotificationExecutor that mirrors progress in a
 * notification, and onRestart or onNewIntent take them back. A finished download leads to
 * UpdateSuccessActivity, whose return marks the data installed and opens the main tabs.
 */
package cz.elvafen.mobile;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.List;

import net.zenvetra.lib.Storage;

/**
 * Activity, kde je obsluhovaná aktualizace ze serveru
 *
 */
public class UpdateDataActivity extends ActionBarActivity implements View.OnClickListener, DownloadDataWorker.TaskCallbacks, UpdateDataWorker.TaskCallbacks, UpdateDataDownloadFragment.DownloadFragmentCallback {

    private ElvafenManager elvafenManager;
    private UpdateDataResult updateDataResult;
    private ProgressBar updateProgress;
    private ProgressBar downloadProgress;
    private ImageButton updates_cancel;
    /**
     * Bytes downloaded overall, counting earlier runs; set from the check result and from each
     * progress update, and handed to the next download worker.
     */
    private long downloaded = 0;
    /**
     * Bytes reported for the current worker run (the fourth progress value); the notification's
     * bar compares it with dataRemaining.
     */
    private long downloadedInRunningTask = 0;
    /**
     * Bytes still to download according to the check result; progress updates do not change it.
     */
    private long dataRemaining = 0;
    /**
     * Overall size from the check result; the local of the same name in onProgressUpdate shadows
     * it and does not update it.
     */
    private long total_size = 0;
    TextView tv;
    // Zamykání displeje, vypínané během stahování
    private KeyguardManager.KeyguardLock lock;
    /**
     * Read from the "global" preferences and set to true in onActivityResult after the success
     * screen returns; when true, the cancel button is shown during the check.
     */
    private boolean installed = false;
    /**
     * Tags under which the workers are added to the fragment manager, so each can be found again
     * by tag after a stop, restart or new intent.
     */
    private static final String DOWNLOAD_FRAG = "download_fragment";
    private static final String CHECK_FRAG = "check_fragment";
    ViewFlipper vs;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is made once here and used only to disable and re-enable the keyguard around a
        // download.
        lock = myKM.newKeyguardLock("keyguard");
        setContentView(R.layout.update_asset);
        getSupportActionBar().hide();
        this.elvafenManager = ElvafenManager.getInstance();
        findViewById(R.id.updates_accept).setOnClickListener(this);
        updates_cancel = (ImageButton) findViewById(R.id.updates_cancel);
        updates_cancel.setOnClickListener(this);
        findViewById(R.id.updatesPause).setOnClickListener(this);
        findViewById(R.id.updatesPlay).setOnClickListener(this);
        findViewById(R.id.updatesDownload).setOnClickListener(this);
        vs = (ViewFlipper)findViewById(R.id.updateAssetBtnFlipper);
        tv = (TextView) findViewById(R.id.txtSize);
        updateProgress = (ProgressBar) findViewById(R.id.progress);
        downloadProgress = (ProgressBar)findViewById(R.id.downloadProgress);
        SharedPreferences sp = getSharedPreferences("global", MODE_PRIVATE);
        installed = sp.getBoolean("installed", false);
        Log.d("DownloadDataActivity", "Installed: " + installed);
    }

    /**
     * Zpracování návratu z notifikace
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached from a tap on the download notification, which SINGLE_TOP delivers to this
        // instance. If the worker is still running, callbacks are taken back from the
        // notification. If it finished in the background, its result is handled here as
        // onPostExecute handles it. A return through recents or the launcher goes to onRestart.
        if (intent.hasExtra(NotificationExecutor.EXTRA_PROGRESS)) {
            Fragment fr = getSupportFragmentManager().findFragmentByTag(DOWNLOAD_FRAG);
            if (fr != null) {
                DownloadDataWorker w = (DownloadDataWorker) fr;
                if (w.isRunning) {
                    // The notification's last text reaches here because FLAG_UPDATE_CURRENT
                    // replaced the extra on each update; it fills the text until the next progress
                    // callback.
                    String message = intent.getStringExtra(NotificationExecutor.EXTRA_PROGRESS);
                    tv.setText(message);
                    w.switchCallback(this);
                } else if (w.mCallbacks instanceof NotificationExecutor) {
                    // Not yet taken back by onRestart, which may run first.
                    w.switchCallback(this);
                    onPostExecute(w.succeeded);
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        // The screen stays on and the keyguard off for the download. This is undone in
        // onPostExecute, which onNewIntent or onRestart call when the download ended in the
        // background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (lock != null) {
            lock.disableKeyguard();
        }
    }

    /**
     * Zpracování přenosu
     * @param progress The updated progress.
     */
    @Override
    public void onProgressUpdate(String... progress) {
        // progress holds four decimal strings: overall bytes downloaded, total size, last id and
        // bytes of the running task; a non-numeric entry throws NumberFormatException.
        long _downloaded = Long.valueOf(progress[0]);
        long total_size = Long.valueOf(progress[1]);
        int lastId = Integer.valueOf(progress[2]);
        downloadedInRunningTask = Long.valueOf(progress[3]);
        String progressInBytes = Storage.humanReadableFilesize(_downloaded) + " / " + Storage.humanReadableFilesize(total_size);
        // Example: 300 MB of 500 MB gives 300 * 100 / 500 = 60, formatted with no decimals as
        // "60", so the text reads the two formatted sizes, a line break, then "60%".
        String progressInPercents = String.format("%.0f", ((float) _downloaded * 100 / (float) total_size));
        String message = progressInBytes + "\n" + progressInPercents + "%";
        // lastId and downloaded are kept so the next startTask for a download can pass on where
        // this run stopped.
        this.lastId = lastId;
        this.downloaded = _downloaded;
        tv.setText(message);
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Undoes what onPreExecute set, on success and on failure alike.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lock.reenableKeyguard();
        Log.d("UPDATE", "downloaded: " + this.downloaded);
        if (result) {
            showSuccess();
        } else {
            // As after a pause, play starts the download again.
            vs.setDisplayedChild(3);
            updateProgress.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            Toast.makeText(this, "Stahování se nezdařilo. Zkuste akci opakovat.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * update results callback
     * @param updateDataResult
     */
    @Override
    public void onPostExecute(UpdateDataResult updateDataResult) {
        if (updateDataResult != null) {
            this.updateDataResult = updateDataResult;
            // Example: total 500 MB and remaining 200 MB give downloaded = 300 MB, shown as 60%.
            dataRemaining = updateDataResult.getRemaining_size();
            total_size = updateDataResult.getTotal_size();
            downloaded = total_size - dataRemaining;
            // Nothing is left to fetch, so the type list is skipped and the success screen opens
            // directly.
            if (dataRemaining == 0) {
                showSuccess();
            } else {
                findViewById(R.id.updateCheckLayout).setVisibility(View.GONE);
                vs.setDisplayedChild(1);
                // The tag "fileTypesFragment" is how onClick finds this list again to read the
                // checked types.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, UpdateDataDownloadFragment.getInstance(updateDataResult), "fileTypesFragment").commit();
                String progressInBytes = Storage.humanReadableFilesize(downloaded) + " / " + Storage.humanReadableFilesize(total_size);
                String progressInPercents = String.format("%.0f", ((float) downloaded * 100 / (float) total_size));
                String message = progressInBytes + "\n" + progressInPercents + "%";
                tv.setVisibility(View.VISIBLE);
                tv.setText(message);
            }
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText("Chyba při zpracování aktualizací. Zkuste akci opakovat.");
        }
        // hide progressBar
        updateProgress.setVisibility(View.GONE);
    }

    /**
     * Click handler
     * @param v calling element
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.updates_accept:
                startTask(CHECK_FRAG, getSupportFragmentManager(), null);
                updateProgress.setVisibility(View.VISIBLE);

                // With data already installed, the cancel button appears during the check, so the
                // user can go to the main tabs without updating.
                if(installed) {
                    View btn = findViewById(R.id.updates_cancel);
                    btn.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.updates_cancel:
            case R.id.updates_continue:
                // Stops a running download, then opens the main tabs and finishes this activity so
                // it does not stay on the back stack.
                stopTask(DOWNLOAD_FRAG, getSupportFragmentManager());
                v.setVisibility(View.INVISIBLE);
                updateProgress.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                startTabActivity();
                finish();
                break;

            case R.id.updatesPlay:
            case R.id.updatesDownload:
                UpdateDataDownloadFragment fr = (UpdateDataDownloadFragment) getSupportFragmentManager().findFragmentByTag("fileTypesFragment");
                if(fr != null) {
                    List<Integer> checkedTypes = fr.getCheckedTypes();
                    // With nothing checked, the break inside the if leaves the whole switch, so
                    // the flipper and progress bars below stay unchanged.
                    if (checkedTypes.isEmpty()) {
                        Toast.makeText(this, "Zvolte alespoň jeden typ dokmentů.", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // The new worker gets the lastId and downloaded values saved from earlier
                        // progress, so a play after pause passes on where the last run stopped.
                        startTask(DOWNLOAD_FRAG, getSupportFragmentManager(), fr.getCheckedTypes());
                        downloadProgress.setVisibility(View.VISIBLE);
                    }
                }
                updateProgress.setVisibility(View.VISIBLE);
                vs.setDisplayedChild(2);
                break;

            case R.id.updatesPause:
                // Pause removes the running worker; lastId and downloaded keep their last values
                // for the next play.
                stopTask(DOWNLOAD_FRAG, getSupportFragmentManager());
                vs.setDisplayedChild(3);
                updateProgress.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                break;

            default:
                break;
        }

    }

    /**
     * Last id reported by the download worker; 0 until the first progress update.
     */
    private int lastId = 0;

    /**
     * Request code that ties the success screen's return to onActivityResult.
     */
    private final static int REQ_CONFIRM = 1;

    /**
     * Intent to activity, which shows transfer result
     */
    private void showSuccess() {
        Intent intent = new Intent(this, UpdateSuccessActivity.class);
        startActivityForResult(intent, REQ_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CONFIRM:
                // Any result code from the success screen counts; the flag is written only if not
                // yet set, and commit() writes it before the main tabs open.
                if(!installed) {
                    SharedPreferences sp = getSharedPreferences("global", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("installed", true);
                    editor.commit();
                }
                startTabActivity();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Intent to Main Activity
     */
    public void startTabActivity() {
        Intent intent = new Intent(this, ViewPagerActivity.class);
        // CLEAR_TOP brings an existing ViewPagerActivity forward and clears the activities above
        // it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Metoda, která spustí stahující úlohu
     * Zakládá instance asynchronních tasků a posluchačů výsledků stahování
     * @param fragmentName název single fragmentu bez UI
     * @param fm Fragment manager
     */
    public void startTask(String fragmentName, FragmentManager fm, List<Integer> selectedTypes) {
        // Stopping first keeps at most one running worker per tag.
        stopTask(fragmentName, fm); // cancel active

        if(fragmentName.equals(DOWNLOAD_FRAG)) {
            DownloadDataWorker w = DownloadDataWorker.getInstance(lastId, downloaded, updateDataResult, selectedTypes);
            fm.beginTransaction().add(w, fragmentName).commit();

        } else if(fragmentName.equals(CHECK_FRAG)) {
            UpdateDataWorker w = new UpdateDataWorker();
            fm.beginTransaction().add(w, fragmentName).commit();
        }
    }

    /**
     * Metoda pro vypnutí workeru
     * @param fragmentName název single fragmentu bez UI
     * @param fm Fragment manager
     */
    public void stopTask(String fragmentName, FragmentManager fm){

        if(fragmentName.equals(DOWNLOAD_FRAG)) {
            DownloadDataWorker w = (DownloadDataWorker) fm.findFragmentByTag(fragmentName);
            // Only a running worker is stopped and removed; a finished one stays under its tag,
            // and onNewIntent and onRestart rely on that to read its succeeded flag.
            if (w != null && w.isRunning) {
                w.stop();
                fm.beginTransaction().remove(w).commit();
            }
        } else if(fragmentName.equals(CHECK_FRAG)) {
            UpdateDataWorker w = (UpdateDataWorker) fm.findFragmentByTag(fragmentName);
            if (w != null && w.isRunning) {
                w.stop();
                fm.beginTransaction().remove(w).commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back through recents or the launcher no intent arrives, so the callbacks that onStop
        // gave to the notification are taken back here, as onNewIntent takes them on a tap.
        DownloadDataWorker w = (DownloadDataWorker) getSupportFragmentManager().findFragmentByTag(DOWNLOAD_FRAG);
        if (w != null && w.mCallbacks instanceof NotificationExecutor) {
            w.switchCallback(this);
            if (!w.isRunning) {
                onPostExecute(w.succeeded);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a download still in progress is moved to the notification.
        Fragment fr = getSupportFragmentManager().findFragmentByTag(DOWNLOAD_FRAG);
        if(fr != null) {
            DownloadDataWorker w = (DownloadDataWorker) fr;
            if(w.isRunning) {
                NotificationExecutor notificationExecutor = new NotificationExecutor(this);

                String progressInBytes = Storage.humanReadableFilesize(downloaded) + " / " + Storage.humanReadableFilesize(total_size);
                String progressInPercents = String.format("%.0f", ((float) downloaded * 100 / (float) total_size));
                String message = progressInBytes + "\n" + progressInPercents + "%";
                // The bar compares this run's bytes with what the check reported as remaining,
                // while the text shows overall totals; example: 50 MB of 200 MB remaining gives
                // 25.
                int progressOfDownloading = (int)((float) downloadedInRunningTask * 100 / (float) dataRemaining);

                NotificationCompat.Builder builder = notificationExecutor.prepareDefaultNotification(message);

                // On API 14 and later the percentage moves into the progress bar and the text
                // keeps only the byte counts; older versions show both lines as text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder.setProgress(100, progressOfDownloading, false);
                    message = progressInBytes;
                }

                builder.setContentText(message);
                notificationExecutor.notify(builder.build());

                // notificationExecutor bude listener pro onPreExecute, onProgressUpdate a onPostExecute stahovacího workeru.
                w.switchCallback(notificationExecutor);
            }
        }
    }

    /**
     * Pomocná třída
     *
     */
    protected final class NotificationExecutor implements DownloadDataWorker.TaskCallbacks {

        /**
         * As an inner class it reads and updates the activity's dataRemaining and
         * downloadedInRunningTask; EXTRA_PROGRESS carries the progress text to onNewIntent and
         * also marks the intent as coming from the notification.
         */
        static final String EXTRA_PROGRESS =  "extra_progress";
        /**
         * One fixed id, so each notify call replaces the same notification instead of adding
         * another.
         */
        private final static int notificationId = 1347;
        private Context context;
        private NotificationManager notificationManager;

        protected NotificationExecutor(Context context) {
            this.context = context;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        protected NotificationCompat.Builder prepareDefaultNotification(String message) {
            Intent intent = new Intent(context, UpdateDataActivity.class);
            // With SINGLE_TOP a tap reaches the existing instance on top of its task through
            // onNewIntent instead of creating a second activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_PROGRESS, message);
            // FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent, so a tap
            // always carries the latest message.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification when it is tapped.
            builder.setContentTitle("Stahování dokumentů.")
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            return builder;
        }

        protected void notify(Notification n) {
            notificationManager.notify(notificationId, n);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(String[] progress) {
            long _downloaded = Long.valueOf(progress[0]);
            long _total_size = Long.valueOf(progress[1]);
            downloadedInRunningTask = Long.valueOf(progress[3]);
            // Same calculation as in onStop: bytes of this run against the remaining size from the
            // check.
            int progressOfDownloading = (int)((float) downloadedInRunningTask * 100 / (float) dataRemaining);
            String progressInBytes = Storage.humanReadableFilesize(_downloaded) + " / " + Storage.humanReadableFilesize(_total_size);
            String progressInPercents = String.format("%.0f", ((float) _downloaded * 100 / (float) _total_size));
            String message = progressInBytes + "\n" + progressInPercents + "%";


            NotificationCompat.Builder builder = prepareDefaultNotification(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder.setProgress(100, progressOfDownloading, false);
                message = progressInBytes;
            }

            builder.setContentText(message);
            notify(builder.build());
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The empty message only fills the intent extra; onNewIntent does not show it once the
            // worker has stopped.
            NotificationCompat.Builder builder = prepareDefaultNotification("");

            // Before API 14 the finished notification shows only its title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder.setProgress(0, 0, false);
                builder.setContentText(result ? "Stahování dokončeno." : "Stahování se nezdařilo.");
            }

            notify(builder.build());
        }
    }

}
