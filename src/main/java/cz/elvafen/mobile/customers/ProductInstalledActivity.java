/*
 * Edits the warranty number, three accessory flags and a note for one installed product, then
 * either saves them locally or saves and uploads them. onCreate loads the product by row id and
 * fills the form. Every options menu selection first copies the form back into the product object.
 * The update item stores it and closes. The send item asks for confirmation, stores it, shows a
 * progress dialog and runs SendOperation, whose onPostExecute records the server id or reports an
 * error.
 */
package cz.elvafen.mobile.customers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import net.zenvetra.lib.Notifications;
import net.zenvetra.lib.QuitableActivity;

import org.json.JSONObject;

public class ProductInstalledActivity extends QuitableActivity {

	private CheckBox acc1, acc2, acc3;
	private EditText warrantyNumber, note;
	private long customerDbId;
	private long productDbId;
	private Customer.Product product;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.installed_product_detail);

		warrantyNumber = (EditText) findViewById(R.id.warrantyNumber);
		acc1 = (CheckBox) findViewById(R.id.accessories1);
		acc2 = (CheckBox) findViewById(R.id.accessories2);
		acc3 = (CheckBox) findViewById(R.id.accessories3);
		note = (EditText) findViewById(R.id.note);

		customerDbId = getIntent().getLongExtra("EXTRA_CUSTOMER_ROWID", -1);

		if (customerDbId == -1) {
			finish();
		} else {

			// Both the customer and the product extras must be present; the customer id is only
			// checked and is not otherwise read in this class.
			productDbId = getIntent().getLongExtra("product_intent", -1);

			if (productDbId == -1) {
				finish();
			} else {

				product = ElvafenManager.getInstance().getCustomersHelper().getProduct(productDbId);
				if (product.warrantyNumber != null) {
					warrantyNumber.setText(product.warrantyNumber);
				}
				// Accessory flags are stored as ints; only the value 1 ticks a box, and any other
				// value leaves it unchecked.
				if (product.acc1 == 1) {
					acc1.setChecked(true);
				}
				if (product.acc2 == 1) {
					acc2.setChecked(true);
				}
				if (product.acc3 == 1) {
					acc3.setChecked(true);
				}
				if (product.note != null) {
					note.setText(product.note);
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.product_installed_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The form is copied into the product before the item is known, so even items passed to
		// the superclass update the in-memory product, though only update and send store it.
		product.warrantyNumber = warrantyNumber.getText().toString();

		if (acc1.isChecked()) {
			product.acc1 = 1;
		} else {
			product.acc1 = 0;
		}
		if (acc2.isChecked()) {
			product.acc2 = 1;
		} else {
			product.acc2 = 0;
		}
		if (acc3.isChecked()) {
			product.acc3 = 1;
		} else {
			product.acc3 = 0;
		}

		product.note = note.getText().toString();

		switch (item.getItemId()) {
		case R.id.menu_update:
			ElvafenManager.getInstance().getCustomersHelper().setProduct(product, C.PURPOSE_EDIT);
			Notifications.showToast(this, "Aktualizované", Toast.LENGTH_SHORT);
			finish();
			break;
		case R.id.menu_send:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.customer_installed_dialog_send))
					.setMessage(getString(R.string.customer_installed_dialog_send_msg))
					.setPositiveButton(getString(R.string.customer_installed_dialog_send_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							ElvafenManager.getInstance().getCustomersHelper().setProduct(product, C.PURPOSE_EDIT);
							// Being offline only produces a warning: the product is already saved
							// locally and the upload is still attempted.
							if (!API.isConnected(getApplicationContext())) {
								Notifications.showToast(ProductInstalledActivity.this, "Telefon je offline. Připojte se k síti.", Toast.LENGTH_SHORT);
							}

							// The dialog is indeterminate and cannot be cancelled; SendOperation
							// dismisses it when done.
							progressDialog = ProgressDialog.show(ProductInstalledActivity.this,
									getString(R.string.customer_installed_progress_dialog), getString(R.string.customer_installed_progress_dialog_msg),
									true, false);
							new SendOperation().execute();
						}
					}).setNegativeButton(getString(R.string.customer_installed_dialog_send_no), null).show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private class SendOperation extends AsyncTask<Void, Boolean, Boolean> {

		private JSONObject result;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			// Stays false when there is no API object or product; any exception during the upload
			// also counts as failure.
			Boolean success = false;

			ElvafenManager manager = ElvafenManager.getInstance();

			try {
				if (manager.api != null && product != null) {
					result = manager.api.sendInstalledProduct(product);
					// A non-null JSON response counts as success and is kept in the field for
					// onPostExecute.
					success = result != null;
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// A response without server_id yields -1, which is still stored with
				// PURPOSE_SET_SERVER_ID.
				product.serverId = this.result.optLong("server_id", -1);
				ElvafenManager.getInstance().getCustomersHelper().setProduct(product, C.PURPOSE_SET_SERVER_ID);
				Notifications.showToast(ProductInstalledActivity.this, "Odeslané", Toast.LENGTH_SHORT);
			} else {
				Notifications.showToast(ProductInstalledActivity.this, "Při odesílání nastala chyba", Toast.LENGTH_SHORT);
			}
			// The dialog is dismissed and the activity closed together, on success and failure
			// alike, as long as the dialog is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				finish();
			}
		}

	}
}
