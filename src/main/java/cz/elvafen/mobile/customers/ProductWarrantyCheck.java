/*
 * Looks up a product's warranty by serial number, typed by hand or read with the barcode scanner.
 * Both paths end in a CheckWarranty task, which calls the API off the UI thread and passes the
 * JSON reply to handleResult. handleResult fills the serial and warranty-date fields and shows
 * either the in-warranty or the out-of-warranty marker. A null reply or any parsing failure
 * becomes an error or offline message instead. The manual-entry dialog keeps its submit button
 * disabled until Utils.serialCheck accepts the text.
 */
package cz.elvafen.mobile.customers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.Utils;
import cz.elvafen.mobile.ElvafenManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvetra.lib.QuitableActivity;

import org.json.JSONObject;

/**
 * Checks product warranty by serial number.
 */
public class ProductWarrantyCheck extends QuitableActivity implements View.OnClickListener {
	private TextView snData;
	private TextView warrantyData;
	private Button check;
	
	private API api;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.product_warranty_check);
		api = ElvafenManager.getInstance().api;
		snData = (TextView) findViewById(R.id.snData);
		warrantyData = (TextView) findViewById(R.id.warrantyData);
		check = (Button) findViewById(R.id.check);	
		check.setOnClickListener(this);
	}

	/**
	 * Shows the details panel and hides the prompt on every call, whether or not data arrived.
	 */
	private void handleResult(JSONObject data) {
		findViewById(R.id.details).setVisibility(View.VISIBLE);
		findViewById(R.id.clickToCheck).setVisibility(View.GONE);
		
		View warrantyInView = findViewById(R.id.warrantyIn);
		View warrantyOutView = findViewById(R.id.warrantyOut);
		
		// data is null when the request failed or when parsing below threw; that case picks the
		// offline or the error message from the current connection state.
		if (data != null) {
			// Only a "registered" value of 1 counts as registered; a missing or different value
			// falls to the not-registered branch, which shows the no-serial text and a dash.
			try {
				// data obtained from server
				if (data.has("registered") && data.optInt("registered", 0) == 1) {
					// registered
					if (data.has("sn")) {
						// serial number obtained
						snData.setText(data.getString("sn"));
					} else {
						// serial number not found
						snData.setText(getString(R.string.product_warranty_check_no_sn));
					}
					
					// Without a warranty field the no-warranty text shows and both markers stay
					// hidden.
					if (data.has("warranty")) {
						// Z expects an RFC 822 offset such as +0100. A string that does not match
						// throws ParseException, which is logged and shown as an error below.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						Date warranty = formatter.parse(data.getString("warranty"));
						DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						warrantyData.setText(dateFormat.format(warranty));
						
						// The date is compared with the current time: a date still ahead shows the
						// in-warranty marker, and a date already past shows the out-of-warranty
						// one.
						if (warranty.after(new Date())) {
							// in warranty
							warrantyOutView.setVisibility(View.GONE);
							warrantyInView.setVisibility(View.VISIBLE);
						} else {
							// out
							warrantyInView.setVisibility(View.GONE);
							warrantyOutView.setVisibility(View.VISIBLE);
						}
					} else {
						// no warranty
						warrantyData.setText(getString(R.string.product_warranty_check_no_warranty));
						warrantyInView.setVisibility(View.GONE);
						warrantyOutView.setVisibility(View.GONE);
					}
				} else {
					// not registered
					snData.setText(getString(R.string.product_warranty_check_no_sn));
					warrantyData.setText("–");
					warrantyInView.setVisibility(View.GONE);
					warrantyOutView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Any exception, such as a missing field or a date that does not parse, is logged
				// and handled as if no data had arrived; that call takes the null branch, which
				// does not recurse.
				Log.e("ProductWarrantyCheck", "", ex);
				handleResult(null);
			}
		} else {
			// error while getting data from server
			if (API.isConnected(getApplicationContext()))
				snData.setText(getString(R.string.product_warranty_check_error));
			else
				snData.setText(getString(R.string.product_warranty_check_offline));
			
			warrantyData.setText("–");
			warrantyInView.setVisibility(View.GONE);
			warrantyOutView.setVisibility(View.GONE);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A non-null scanResult means the scanner produced this result; null contents, from a
		// cancelled scan, open no dialog.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			final String result = scanResult.getContents();

			if (result != null) {
				// confirm scanned code
				(new AlertDialog.Builder(this)).setTitle(getString(R.string.customer_products_dialog_barcode))
					.setMessage(getString(R.string.customer_products_dialog_barcode_msg) + " " + result)
					.setPositiveButton(getString(R.string.customer_products_dialog_barcode_positive), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {
							// The confirmed scan text goes to the check unchanged, unlike manual
							// entry, which is upper-cased.
							if (result != null && !result.equals(""))
								new CheckWarranty().execute(result);
						}
			        }).setNeutralButton(getString(R.string.customer_products_dialog_barcode_neutral), new DialogInterface.OnClickListener() { 
					// Scanning again brings the new result back to this method and opens a new
					// confirmation.
					public void onClick(DialogInterface dialog, int id) {
						IntentIntegrator integrator = new IntentIntegrator(ProductWarrantyCheck.this);
	    				integrator.initiateScan();
		        	}
	    		}).setNegativeButton(getString(R.string.customer_products_dialog_barcode_negative), null).show();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cancel:
				finish();
				break;
			case R.id.check:
				// enter serial number or scan barcode
				String[] options = getResources().getStringArray(R.array.product_warranty_check_dialog_options);
				
				// Without a camera the option list is cut to its first entry, so only index 0,
				// manual entry, can be chosen and case 1 is never reached.
				if (!hasCamera(getPackageManager())) {
					options = new String[]{ options[0] };
				}
				
				(new AlertDialog.Builder(ProductWarrantyCheck.this)).setTitle(getString(R.string.customer_products_dialog_actions)).setItems(options, new DialogInterface.OnClickListener() { 
				
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								manualSetDialog();
								break;
							case 1:
								IntentIntegrator integrator = new IntentIntegrator(ProductWarrantyCheck.this);
	            				integrator.initiateScan();
								break;
						}
					}
		        }).show();
				break;
		}
	}
	
	/**
	 * Do we have camera?
	 * 
	 * @param pm
	 * @return true if we have camera hardware
	 */
	private boolean hasCamera(PackageManager pm){
		// Asks PackageManager whether the device declares the camera feature.
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			return true;
		} else {
			return false;
		}
	}
	
	private void manualSetDialog() {
		// manual dialog
		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_manual_scan, null);
	    final EditText sn = (EditText) dialogLayout.findViewById(R.id.snData);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    	.setTitle(getString(R.string.product_warranty_check_dialog))
	    	.setView(dialogLayout)
	    	.setPositiveButton(getString(R.string.customer_products_dialog_barcode_manual_positive), new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int id) {
		            String result = sn.getText().toString();
		            // The text is upper-cased before it is sent, while the watcher below judges
		            // the raw text as typed.
		            result = result.toUpperCase();
		            if (result != null && !result.equals(""))
						new CheckWarranty().execute(result);
		        }
	    	}).setNegativeButton(getString(R.string.customer_products_dialog_barcode_negative), null);
		
		final AlertDialog dialog = builder.create();
    	// Each edit runs Utils.serialCheck again and enables the submit button only while that
    	// check accepts the text.
    	sn.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable editable) {
				if (Utils.serialCheck(sn.getText().toString()))
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
    		
    	});
    	
    	dialog.show();
    	// The button is disabled only after show() because AlertDialog creates its buttons when it
    	// is shown, and getButton returns null before that.
    	dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	private final class CheckWarranty extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... result) {
			// Runs off the UI thread; the API's reply, null included, goes straight to
			// handleResult through onPostExecute on the UI thread.
			return api.checkWarranty(result[0]);
		}

		@Override
		public void onPostExecute(JSONObject obj) {
			handleResult(obj);
		}
	}
}
