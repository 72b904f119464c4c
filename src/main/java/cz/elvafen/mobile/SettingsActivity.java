/*
 * Shows a diagnostics and settings screen. Each delete button calls one Utils.DeletionHelper
 * method and then shows a short toast naming what was removed. The screen also shows the date and
 * time at which it was created, plus the stored version of each synchronized collection, read from
 * API.settings. A collection with no stored setting keeps whatever text the layout gives its view.
 * Everything is wired once in onCreate, so the timestamp and versions are not refreshed while the
 * screen stays open.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.zenvetra.lib.Setting;

public class SettingsActivity extends Activity {
	
	public static String MAIL;
	String newMail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		
		// The same local variable is reused for each button; every listener captures only the
		// static helper call and this activity's showToast.
		Button btn =  (Button) findViewById(R.id.settings_ultimate_delete);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteAll();
				showToast("VŠECHNO SMAZÁNO");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_wipeout);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deletePrefs();
				showToast("Preferences deleted");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_files);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteFiles();
				showToast("Files.json deleted");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_products);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteProducts();
				showToast("Products.json deleted");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_categories);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteCategories();
				showToast("Categories.json deleted");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_orders);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteOrders();
				showToast("Orders.json deleted");
			}
		});

		btn = (Button) findViewById(R.id.settings_delete_versions);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteVersions();
				// Per its toast, this deletion also removes settings, which likely affects the
				// version rows below the next time this screen is created.
				showToast("Versions.json deleted (incl. settings)");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_orders_db);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteOrdersDb();
				showToast("Order data deleted");
			}
		});
		
		btn = (Button) findViewById(R.id.settings_delete_items_db);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.DeletionHelper.deleteItemsDb();
				showToast("Item data deleted");
			}
		});
		
		//DEBUG
		
		Button b = (Button) findViewById(R.id.testAcra);
		// This sits under the DEBUG marker and passes null for both the log tag and the message.
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(null, null);
			}
			
		});
		
		//show timestamp when creating screen 
		TextView dTextView = (TextView)findViewById(R.id.settings_date);
		Date d;
		// The time is captured once here, so the label shows when the screen was built, not the
		// current time.
		final long date = System.currentTimeMillis();
		d = new Date(date);
		// Both formats come from the device's locale settings; the date and time are joined by a
		// newline so they appear on two lines.
		dTextView.setText(DateFormat.getDateFormat(getApplicationContext()).format(d)+"\n"+DateFormat.getTimeFormat(getApplicationContext()).format(d));
		
		
		Setting s;
		// Each lookup below fills its view only when the setting exists; XVersion is appended as
		// plain text, for example "Items version: 12".
		s = API.settings.getSetting("items/list.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.items_version);
			dtext.setText("Items version: " + s.XVersion);
		}
		s = API.settings.getSetting("orders/list.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.orders_version);
			dtext.setText("Orders version: " + s.XVersion);
		}
		s = API.settings.getSetting("docs/categories.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.categories_version);
			dtext.setText("Categories version: " + s.XVersion);
		}
		
		s = API.settings.getSetting("docs/files.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.files_version);
			dtext.setText("Files version: " + s.XVersion);
		}
		
		s = API.settings.getSetting("docs/products.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.products_version);
			dtext.setText("Products version: " + s.XVersion);
		}
		
		s = API.settings.getSetting("contacts/list.json");
		if(s!=null){
			TextView dtext = (TextView)findViewById(R.id.customers_version);
			dtext.setText("Customers version: " + s.XVersion);
		}
		
		
		
	}	
	
	 /**
	  * Uses this activity as the context and the short duration; each delete button calls it right
	  * after its deletion returns.
	  */
	 protected void showToast(String text) {
		 Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	 }
}
