/*
 * Manages the screen that compares the locally stored versions of the data collections with the
 * server's versions and then downloads updates. onResume loads the local versions and hides the
 * skip button when there is nothing installed to fall back on. The first tap on accept starts
 * UpdateCheckOperation. If newer versions exist, the list switches to UpdatesAdapter; if not,
 * done() runs at once. Once a check has been started, a later tap on accept runs UpdateOperation,
 * which downloads the parts, rebuilds the document databases and fetches images. After that,
 * done() opens either UpdateSuccessActivity or UpdateDataActivity, and returning from the success
 * screen also continues to UpdateDataActivity.
 */
package cz.elvafen.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.model.documents.DocumentDbHelper;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;

import java.io.File;
import java.io.IOException;

import net.zenvetra.lib.Setting;

import org.json.JSONException;

public class UpdateCollectionsActivity extends FragmentActivity implements View.OnClickListener {
	
	private ImageButton updates_accept;
	private ImageButton updates_cancel;

	private ImageButton button_continue;

	View no_updates;
	View info_updates;

	/**
	 * These are the local versions filled by loadVersion; they stay 0 until a matching setting
	 * exists and are the baseline that server versions must exceed.
	 */
	private int itemsVersion;
	private int filesVersion;
	private int productsVersion;
	
	private ProgressDialog progressDialog;
	/**
	 * Is false until the first accept tap starts a check; from then on, accept starts the download
	 * instead.
	 */
	private boolean checked = false;
	private boolean installed = false;
	/**
	 * Set from the "force" intent extra; when true, done() always skips the success screen and
	 * goes to the data download.
	 */
	private boolean forced = false;
	
	/**
	 * Stays empty until loadAppVersion reads the package's versionName.
	 */
	String appVersion = ""; 
	
	TextView appTextView;
	TextView versionTextView;
	TextView docsTextView;

	private ListView lv;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);

		appTextView = (TextView) findViewById(R.id.app_version);
		versionTextView = (TextView) findViewById(R.id.items_version);
		docsTextView = (TextView) findViewById(R.id.docs_version);

		no_updates = findViewById(R.id.no_updates);
		info_updates = findViewById(R.id.info_updates);

		no_updates.setVisibility(View.GONE);

		updates_accept = (ImageButton) findViewById(R.id.updates_accept);
		updates_accept.setOnClickListener(this);

		
		updates_cancel = (ImageButton) findViewById(R.id.updates_cancel);
		updates_cancel.setOnClickListener(this);

		button_continue = (ImageButton) findViewById(R.id.button_continue);
		button_continue.setOnClickListener(this);

		lv = (ListView)findViewById(R.id.updates_list);
		lv.setVisibility(View.VISIBLE);
		// Shows three rows of local versions until a check finds updates and swaps in
		// UpdatesAdapter.
		lv.setAdapter(new StaticAdapter());
		forced = getIntent().getBooleanExtra("force", false);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so local versions are reread after returning from other screens.
		loadVersion();
		// Let's check whether user is installed or not
		SharedPreferences settings = getSharedPreferences("global", MODE_PRIVATE);
		installed = settings.getBoolean("installed", false);
		Log.d("UpdateActivity", "Installed: " + installed);

		// listFiles returns null when this directory does not exist; the condition below treats
		// null as "not empty", so an installed app with no directory keeps its cancel button.
		File files = new File(ElvafenManager.getInstance().storage.externalStorage, "/elvafen/json");
		File[] jsonFiles = files.listFiles();
		
		// Without an installation or stored JSON data the update cannot be skipped
		if (!installed || (jsonFiles != null && jsonFiles.length == 0)) {
			updates_cancel.setVisibility(View.GONE);
		}

	}

	private void refresh() {
		// The dialog is indeterminate and cannot be cancelled; it is dismissed in
		// UpdateCheckOperation.onPostExecute.
		progressDialog = ProgressDialog.show(this, "Aktualizace", "Vyhledávání aktualizací ...", true, false);
		new UpdateCheckOperation().execute();
	}


	private class UpdateCheckOperation extends AsyncTask<Void, Void, Boolean> {

		/**
		 * These fields shadow the activity's fields of the same names; the local baselines are
		 * reached through UpdateCollectionsActivity.this.
		 */
		private int itemsVersion;
		private int filesVersion;
		private int productsVersion;
		private int categoriesVersion;

		@Override
		protected Boolean doInBackground(Void... arg0) {

			try {

				ElvafenManager mGlobal = ElvafenManager.getInstance();

				// These are the same keys that loadVersion reads locally, so each server value is
				// compared with its own local value.
				itemsVersion = mGlobal.api.getVersionFromNewAPI("parts/items.json");
				productsVersion = mGlobal.api.getVersionFromNewAPI("items/list.json");
				filesVersion = mGlobal.api.getVersionFromNewAPI("docs/files.json");

				// A single strictly newer collection is enough; for example, local items 5 against
				// server 6 gives true, while equal or lower values in all three give false.
				return (itemsVersion > UpdateCollectionsActivity.this.itemsVersion 
						|| productsVersion > UpdateCollectionsActivity.this.productsVersion 
						|| filesVersion > UpdateCollectionsActivity.this.filesVersion);

			} catch (Exception e) {
				// Any failure, including a network error, ends as false, which onPostExecute
				// handles like "no updates" by calling done().
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean updatesAvailable) {
			super.onPostExecute(updatesAvailable);
			// Accept stays usable only when something newer was found.
			updates_accept.setEnabled(updatesAvailable);

			if (updatesAvailable) {
				no_updates.setVisibility(View.GONE);
				info_updates.setVisibility(View.VISIBLE);
				updates_accept.setVisibility(View.VISIBLE);
				updates_accept.setImageResource(R.drawable.button_update);
				

				lv.setAdapter(new UpdatesAdapter(appVersion, itemsVersion, categoriesVersion, productsVersion, filesVersion));

				appTextView.setText("Aktuální");
				
				// The comparison is repeated here because the result of doInBackground gives only
				// the combined answer, not which collection changed.
				if(itemsVersion > UpdateCollectionsActivity.this.itemsVersion) {
					versionTextView.setText("Nová: " + itemsVersion);
				} else {
					versionTextView.setText("Aktuální\u00ad");
				}
				
				if (productsVersion > UpdateCollectionsActivity.this.productsVersion || filesVersion > UpdateCollectionsActivity.this.filesVersion ) {
					// Documents combine two versions as files-products, for example "Nová: 12-7".
					docsTextView.setText("Nová: " + filesVersion + "-" + productsVersion);
				} else {
					docsTextView.setText("Aktuální");
				}
			} else {
				// With nothing to update, the flow moves on right away without waiting for a tap.
				done();
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private class StaticAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always three rows, for the app version, the items version and the documents version;
			// getItem and getItemId are not used by this screen.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as is; only its two texts are overwritten below.
				convertView = getLayoutInflater().inflate(R.layout.update_row, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView text = (TextView) convertView.findViewById(R.id.version);

			switch(position) {
			case 0:
				title.setText("Verze aplikace");
				text.setText("" + appVersion);
				break;
			case 1:
				title.setText("Verze ceníku");
				text.setText("" + itemsVersion);
				break;
			case 2:
				title.setText("Verze dokumentů");
				// Shows files first and then products, for example "12-7", matching the format in
				// the update check.
				text.setText(String.format("%d-%d", filesVersion, productsVersion));
				break;
			}

			return convertView;
		}
	}

	/**
	 * Reuses the parent's rows and labels, then overwrites the version text with the server values
	 * passed in. A row gets the " (nová)" suffix only when its server value is newer than the
	 * local baseline; otherwise it shows "Aktuální".
	 */
	private class UpdatesAdapter extends StaticAdapter {

		private String app;
		private int items;
		private int cat;
		private int prod;
		private int files;
		

		public UpdatesAdapter(String app, int items, int cat, int prod, int files) {
			this.app = app;
			this.items = items;
			this.cat = cat;
			this.prod = prod;
			this.files = files;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The parent fills the local values first, and they are replaced here; a recycled view
			// has already been refilled by super, so the suffix is not added twice.
			View v = super.getView(position, convertView, parent);

			TextView title = (TextView) v.findViewById(R.id.title);
			TextView text = (TextView) v.findViewById(R.id.version);
			
			switch (position) {
				case 0:
				text.setText(app);
				return v;
				case 1: 
				if (items > UpdateCollectionsActivity.this.itemsVersion) {
					title.setText(title.getText() + " (nová)");
					text.setText(items + "");
					return v;
				}
				// Both an unchanged items row and an unchanged documents row leave the switch and
				// get "Aktuální" below.
				break;
				case 2: 
					if (prod > UpdateCollectionsActivity.this.productsVersion || files > UpdateCollectionsActivity.this.filesVersion) {
					title.setText(title.getText() + " (nová)");
					text.setText(String.format("%d-%d", files, prod));

					return v;
				}
			}
			
			text.setText("Aktuální");

			return v;
		}
	}

	private void loadVersion() {
		loadAppVersion();

		// The parts version is stored under the name the parts are fetched by (API.fetchItems). In
		// the try below, a missing files setting also leaves productsVersion unread.
		Setting items = API.settings.getSetting("parts/items.json");
		// A missing setting leaves the earlier value in place, which is 0 on the first load.
		if (items != null) {
			itemsVersion = items.XVersion;
		}
		try {
			Setting files = API.settings.getSetting("docs/files.json");
			filesVersion = files.XVersion;

			Setting products = API.settings.getSetting("items/list.json");
			productsVersion = products.XVersion;
		} catch (NullPointerException e) {
			// a missing setting keeps the previous version
		}
	}

	private void loadAppVersion() {
		//get info about app version for update screen
		try {
			// Flags 0 requests only the basic package info, which includes versionName.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure, appVersion keeps its previous value, which is empty at first.
			e.printStackTrace();
		}


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updates_accept:
			if (checked) {
				progressDialog = ProgressDialog.show(this, "Aktualizace", "Probíhá stahování ...", true, false);
				new UpdateOperation().execute();
			} else {
				refresh();
				// The flag is set as soon as the check starts, whatever its result, so the next
				// accept tap downloads.
				checked = true;
			}
		break;
		case R.id.updates_cancel:
		case R.id.button_continue:
			// The tapped button is hidden before the next activity starts, and this one then
			// finishes.
			v.setVisibility(View.INVISIBLE);
			startDataDownloadActivity();
			finish();
		break;
		}
	}

	private class UpdateOperation extends AsyncTask<Void, Void, Integer> {

		/**
		 * These result codes are produced by doInBackground and mapped to messages in
		 * onPostExecute; anything not caught more specifically ends as TASK_ERROR_UNKNOWN.
		 */
		final int TASK_DONE = 1;
		final int TASK_ERROR_NO_NETWORK = 2;
		final int TASK_ERROR_IO = 3;
		final int TASK_ERROR_PARSING = 4;
		final int TASK_ERROR_UNKNOWN = 5;

		@Override
		protected Integer doInBackground(Void... arg0) {

			int result = TASK_ERROR_UNKNOWN;
			ElvafenManager mGlobal = ElvafenManager.getInstance();

			try {

				// Without a connection, no download or database step runs.
				if (!API.isConnected(mGlobal.getContext())) {
					result = TASK_ERROR_NO_NETWORK;
				} else {
					// The parts are listed before the databases are cleared, so a failure here
					// leaves the existing document databases untouched.
					mGlobal.api.listParts();

					clearDatabases();

					// These run only after the clear, so both document stores are refilled from
					// empty; an exception here leaves them partly filled.
					mGlobal.api.updateTechnicalDocuments(UpdateCollectionsActivity.this);
					mGlobal.api.updateDocumentDatabase(UpdateCollectionsActivity.this);
					mGlobal.api.downloadProductImages();

					((ElvafenApp) getApplication()).setPerformedUpdate(true);

					// This is reached, and the update flag on the application is set, only when
					// every step above has returned without throwing.
					result = TASK_DONE;
				}
			} catch (JSONException e) {
				result = TASK_ERROR_PARSING;
			} catch (IOException e) {
				result = TASK_ERROR_IO;
			} catch (Exception e) {
				result = TASK_ERROR_UNKNOWN;
			}

			return result;
		}

		private void clearDatabases() {
			// Pro jistotu vyprázdnime DB
			SQLiteOpenHelper dbProduct = new DocumentDbHelper(getApplicationContext());
			SQLiteDatabase db = dbProduct.getWritableDatabase();
			// Calls each helper's own onUpgrade with versions 0 and 1 on a writable database, then
			// closes that database; what gets reset is defined by those helpers.
			dbProduct.onUpgrade(db, 0, 1);
			db.close();

			SQLiteOpenHelper dbService = new ServiceDocDbHelper(getApplicationContext());
			db = dbService.getWritableDatabase();
			dbService.onUpgrade(db, 0, 1);
			db.close();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			String errorLabel = null;
			// Unboxing is possible because doInBackground always returns one of the five codes,
			// never null.
			switch (result) {
			case TASK_DONE:
				done();
				break;
			case TASK_ERROR_NO_NETWORK:
				errorLabel = "Nelze navázat internetové spojení, zkontrolujte připojení k internetu.";	
				showErrorDialog(errorLabel);
				break;
			case TASK_ERROR_IO:
				errorLabel = "Při stahování dat došlo k chybě čtení. Ověřte spojení a zkuste znovu.";
				showErrorDialog(errorLabel);
				break;
			case TASK_ERROR_PARSING:
				errorLabel = "Při zpracovní dat struktury dokumentů došlo k chybě.";
				showErrorDialog(errorLabel);
				break;
			case TASK_ERROR_UNKNOWN:
				errorLabel = "Při zpracovní došlo k nezmámé chybě.";
				showErrorDialog(errorLabel);
				break;
			}
		}
	}

	private void showErrorDialog(final String errorLabel) {
		new AlertDialog.Builder(this)
				.setTitle("Při zpracování struktury dokumentů došlo k chybě")
				.setMessage(errorLabel)
				.setPositiveButton("Pokračovat",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Continuing after an error goes through the same routing as success.
						done();
					}
				})
				.setNegativeButton("Opakovat", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Vymažeme database, JSON a zopakujeme
						// update
						Utils.DeletionHelper.deleteAllExceptOrders();
						refresh();
					}
				}).show();
	}

	/**
	 * Show the success screen for an installed app, otherwise continue with the data download.
	 */
	private void done() {
		// An installed app that was not forced gets the success screen; a first install or a
		// forced update goes straight to the data download.
		if (installed && !forced) {
			showSuccess();
		} else {
			startDataDownloadActivity();
			finish();
		}
	}

	/**
	 * Show the UpdateSuccessActivity.
	 */
	private void showSuccess() {
		Intent intent = new Intent(this, UpdateSuccessActivity.class);
		// Request code 1 is matched in onActivityResult, which then continues to the data
		// download.
		startActivityForResult(intent, 1);
	}

	private void startDataDownloadActivity() {
		startActivity(new Intent(this, UpdateDataActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// This runs for any result code from the success screen, including a back press.
				startDataDownloadActivity();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.updates_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_update) {
			// Reruns the check without changing checked, so a download started afterwards still
			// needs an accept tap.
			refresh();
			handled = true;
		}

		// Returns false for any other item and does not pass it to super.
		return handled;
	}
}
