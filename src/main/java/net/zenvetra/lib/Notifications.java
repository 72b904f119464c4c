/*
 * Static UI helpers for feedback around opening downloaded files: a single replaceable toast, a
 * blocking progress dialog and a lazily fetched notification manager. The expected order is
 * showFileProgressDialog while a file is being fetched, then hideFileProgressDialog, which tries
 * to open the file as a PDF or explains why it can't, and then closes the dialog.
 */
package net.zenvetra.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;

import java.io.File;

public final class Notifications {
    private static Toast notDownloaded;
    public static Toast toast_instance;
    public static ProgressDialog progress_dialog;
    public static NotificationManager notify_manager;

    private Notifications(Context ctx){}

    /**
     * Cancels the previous toast first, so a new message replaces it instead of queuing behind it.
     */
    public static void showToast(Context ctx, String message, int duration){
        if(toast_instance!=null) toast_instance.cancel();
        toast_instance = Toast.makeText(ctx,message,duration);
        toast_instance.show();
    }


    public static void showTextNotification(Context ctx, String message, Intent caller){
        if(notify_manager==null) notify_manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = new Notification(R.drawable.icon, message, System.currentTimeMillis());
    }

    public static void showProgressNotification(Context ctx, String message, int progress){
        if(notify_manager==null) notify_manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public static void showFileProgressDialog(Context ctx){
        // Indeterminate and not cancelable, so the user can't dismiss it; hideFileProgressDialog
        // has to close it.
        progress_dialog = ProgressDialog.show(ctx, "Načítání souboru", ctx.getString(R.string.data_loading), true, false);
    }

    /**
     * A missing file shows the not-downloaded message when online and an offline hint otherwise;
     * having no PDF viewer gives a toast instead.
     */
    public static void hideFileProgressDialog(Context ctx, File fpath){
        if(fpath.exists()){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(fpath), "application/pdf");
                ctx.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                Log.d("Docs", "No PDF viewer available");
                showToast(ctx, "Nemáte PDF prohlížeč", 2000);
            }
        } else {
            // One toast is reused for these messages: an existing one is cancelled and its text
            // replaced, while the first call creates it empty.
            if (notDownloaded != null) notDownloaded.cancel();
            else notDownloaded = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
            if(API.isConnected(ctx))    notDownloaded.setText("Soubor není stažený");
            else notDownloaded.setText("Telefon je offline. Připojte se k síti.");
            notDownloaded.show();
        }
        if(progress_dialog!=null) if(progress_dialog.isShowing()) progress_dialog.dismiss();
    }

}
