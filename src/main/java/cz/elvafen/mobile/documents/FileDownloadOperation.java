/*
 * Downloads a document's PDF on a background thread while a progress dialog is shown. onPreExecute
 * shows the dialog. doInBackground uses only the first argument: it resolves the local file for
 * the document's id and then has the API set up the asset. onPostExecute hides the dialog and
 * passes it that file.
 */
package cz.elvafen.mobile.documents;

import android.content.Context;
import android.os.AsyncTask;

import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.model.DocumentIface;

import java.io.File;

import net.zenvetra.lib.Notifications;

public class FileDownloadOperation extends AsyncTask<DocumentIface, Integer, Boolean> {
	
	Context context;
	private File file;
	ElvafenManager manager = ElvafenManager.getInstance();
	
	public FileDownloadOperation(Context context) {
		this.context = context;
	}

	@Override
	public void onPreExecute() {
		Notifications.showFileProgressDialog(context);
	}

	@Override
	protected Boolean doInBackground(DocumentIface... args) {
		DocumentIface doc = args[0];
		file = manager.api.AssetFileFromIdAndExt(doc.getId(),	"pdf");
		manager.api.setupAsset(doc, "pdf");
		// The result is true whatever setupAsset did, so callers must check for the file
		// themselves, as ListActivity does with isDownloaded.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Notifications.hideFileProgressDialog(context, file);
	}
}
