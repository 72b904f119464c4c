/*
 * Lists the products recorded for one customer, whose row id arrives in the intent, and lets the
 * user add, open and delete them. ProductCollectionTask reads the customer's product rows off the
 * UI thread. It keeps only the rows that the service-document database knows, and fills two
 * parallel lists: customerProducts holds the customer's stored rows and products the matching
 * catalogue entries, so one list position names the same item in both. Additions come from a
 * product picker or a barcode scan through onActivityResult and trigger a full reload, while
 * deletions edit both lists in place. checkCount switches between the list and the empty notice
 * after each change.
 */
package cz.elvafen.mobile.customers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.documents.newapi.NewAPIListActivity;
import cz.elvafen.mobile.documents.newapi.NewAPIProductDetailActivity;
import cz.elvafen.mobile.model.techdocuments.Product;

import java.util.ArrayList;
import java.util.List;

import net.zenvetra.lib.Notifications;
import net.zenvetra.lib.QuitableActivity;

/**
 * Shows list of products for specified customer.
 */
public class ProductListActivity extends QuitableActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final int MODE_NORMAL = 1;
	private static final int MODE_DELETE = 2;

	/**
	 * onItemClick opens its action dialog only while this holds MODE_NORMAL.
	 */
	private int CURRENT_MODE = MODE_NORMAL;

	private ProductAdapter productAdapter;

	private Customer customer;
	/**
	 * Parallel to products: entry i here is the customer's stored row for the catalogue product at
	 * entry i of products, and both lists are replaced on every reload.
	 */
	private List<Customer.Product> customerProducts;
	/**
	 * The same list object the adapter is built on, so removing an entry here and notifying the
	 * adapter updates the rows shown.
	 */
	private List<Product> products;
	/**
	 * Row id of the customer taken from the intent; -1 means none was passed.
	 */
	private long customerDbId;

	private ListView productListView;
	private TextView title;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.product_list);
		title = (TextView) findViewById(R.id.title);
		productListView = (ListView) findViewById(R.id.products_list);
		productListView.setOnItemClickListener(this);
		productListView.setOnItemLongClickListener(this);
		
		// load customer
		customerDbId = this.getIntent().getLongExtra("EXTRA_CUSTOMER_ROWID", -1);
		// Without a customer id there is nothing to list, so the activity finishes before touching
		// the database.
		if (customerDbId == -1) {
			finish();
		} else {
			customer = ElvafenManager.getInstance().getCustomersHelper().getCustomer(customerDbId);
			title.setText(customer.name + " " + customer.surname + " - " + getString(R.string.customer_products));

			// The load runs in the background, and the list counts as empty until onPostExecute
			// installs the adapter.
			new ProductCollectionTask().execute(Boolean.TRUE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// On first start this runs before the load has finished, so the empty notice shows;
		// onPostExecute calls it again with the loaded adapter.
		checkCount();
	}

	private void checkCount() {
		// A null adapter, meaning no load has finished yet, is treated like an empty one: the list
		// is hidden and the no_items view shown.
		if (productAdapter == null || productAdapter.getCount() <= 0) {
				productListView.setVisibility(View.GONE);
				findViewById(R.id.no_items).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_items).setVisibility(View.GONE);
			productListView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A non-null scanResult means this result came from the barcode scanner rather than the
		// product picker.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			final String result = scanResult.getContents();

			// Null contents mean the scan was cancelled, so no confirmation dialog opens.
			if (result != null) {
				// confirm scanned code
				(new AlertDialog.Builder(this)).setTitle(getString(R.string.customer_products_dialog_barcode))
					.setMessage(getString(R.string.customer_products_dialog_barcode_msg) + " " + result)
					.setPositiveButton(getString(R.string.customer_products_dialog_barcode_positive), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {
							// a code shorter than the 16 characters read below holds no product code
							if (result.length() < 16) {
								Notifications.showToast(ProductListActivity.this, "Nenašel se žádný odpovídající produkt "+result, Toast.LENGTH_SHORT);
								return;
							}
							// parse barcode
							String code = (String)result.subSequence(6, 16);
							
							// Positions 6 to 15 are taken and up to ten leading zeros stripped,
							// e.g. a scan of "ABCDEF0000123456XY" gives "0000123456" and then
							// "123456", which is looked up as catalog_id.
							for (int i = 0; i < 10; i++) {
								if (code.charAt(0) == '0') {
									code = code.substring(1);
								} else break;
							}
							
							// find if product exists
							Cursor cursor = ElvafenManager.getInstance().getItemsHelper().getCursorByColumnContent("catalog_id", code);
							
							// With no matching catalogue row a toast shows the stripped code;
							// otherwise the row's id column becomes the product id added to the
							// customer.
							if (cursor == null || cursor.getCount()<=0) {
								Notifications.showToast(ProductListActivity.this, "Nenašel se žádný odpovídající produkt "+code, Toast.LENGTH_SHORT);
							} else {
								addProduct(cursor.getInt(cursor.getColumnIndex("id")));
							}
							// The cursor is closed in both branches, after its id has been read.
							if (cursor != null) cursor.close();
						}
			        }).setNeutralButton(getString(R.string.customer_products_dialog_barcode_neutral), new DialogInterface.OnClickListener() { 
					// Scanning again sends the new result back into this same method, which opens
					// a fresh confirmation.
					public void onClick(DialogInterface dialog, int id) {
						IntentIntegrator integrator = new IntentIntegrator(ProductListActivity.this);
	    				integrator.initiateScan();
		        	}
	    		}).setNegativeButton(getString(R.string.customer_products_dialog_barcode_negative), null).show();
			}
		}
		
		// This check runs even after a scan result was handled; only the product picker's request
		// code adds a product here.
		switch(requestCode) {
			case C.REQUEST_PRODUCT:
				// The picker returns the chosen product id as the result code itself, so any
				// positive code is added as an id and zero or negative codes add nothing.
				if (resultCode > 0) {
					addProduct(resultCode);
				}
				break;
		}
	}

	/**
	 * Adds the product of the given id (the picker's or a scanned part's) to the customer.
	 */
	private void addProduct(int productId) {
		// add product
		Customer.Product product = new Customer.Product();
		// The new record links the product id to the logged-in user and this customer, and is
		// stored as a new entry through C.PURPOSE_NEW.
		product.productId = productId;
		product.userId = API.loggedUser.id;
		product.customerId = customerDbId;
		ElvafenManager.getInstance().getCustomersHelper().setProduct(product, C.PURPOSE_NEW);
		Notifications.showToast(ProductListActivity.this, "Produkt přidán", Toast.LENGTH_SHORT);
		// reload customer products
		new ProductCollectionTask().execute(Boolean.TRUE);

		// The reload above finishes later and installs a new adapter; these two lines
		// act on the current one, which is still null before the first load finished.
		if (productAdapter != null) productAdapter.notifyDataSetChanged();
		checkCount();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		// Only MODE_NORMAL opens the action dialog; taps in any other mode do nothing.
		switch(CURRENT_MODE) {
			case MODE_NORMAL:
				// show documents
				final String[] options = this.getResources().getStringArray(R.array.customer_products_dialog_actions_options);
				(new AlertDialog.Builder(ProductListActivity.this)).setTitle(getString(R.string.customer_products_dialog_actions)).setItems(options, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							// The tap position indexes both the adapter's products and
							// customerProducts. Option 0 opens the catalogue product's documents,
							// and option 1 opens the installed record by its customer-product row
							// id.
							case 0:
								Intent intentDocuments = new Intent(ProductListActivity.this, NewAPIProductDetailActivity.class);
								intentDocuments.putExtra("product", productAdapter.getItem(position));
								startActivity(intentDocuments);
								break;
							case 1:
								// show details
								Intent intentDetail = new Intent(ProductListActivity.this, ProductInstalledActivity.class);
								intentDetail.putExtra("EXTRA_CUSTOMER_ROWID", customer.dbId);
								intentDetail.putExtra("product_intent", customerProducts.get(position).dbId);
								startActivity(intentDetail);
								break;
						}
					}
		        }).show();
				
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		// confirm delete
		(new AlertDialog.Builder(ProductListActivity.this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.customer_products_dialog_delete)).setMessage(getString(R.string.customer_products_dialog_delete_msg)).setPositiveButton(getString(R.string.customer_products_dialog_delete_yes), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
				// The stored row is deleted first. The same position is then removed from both
				// parallel lists so that later positions still line up, and notifying the adapter
				// is enough because it wraps the products list.
				ElvafenManager.getInstance().getCustomersHelper().deleteProduct(customerProducts.get(position).dbId);
				// update lists
				customerProducts.remove(position);
				products.remove(position);
				productAdapter.notifyDataSetChanged();
				checkCount();
				Notifications.showToast(ProductListActivity.this, "Produkt smazán", Toast.LENGTH_SHORT);
	        }
		}).setNegativeButton(getString(R.string.customer_products_dialog_delete_no), null).show();
		
		// everything is OK
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.product_list_menu, menu);
		 return super.onCreateOptionsMenu(menu);
	 }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		 return super.onPrepareOptionsMenu(menu);
	 }

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		// Only menu_add is handled here; other items go to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_add:
				// show add product
				final String[] options = this.getResources().getStringArray(R.array.customer_products_dialog_add_options);
				(new AlertDialog.Builder(ProductListActivity.this)).setTitle(getString(R.string.customer_products_dialog_add)).setItems(options, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								// Option 0 opens the product picker and option 1 the barcode
								// scanner; both results come back through onActivityResult.
								Intent IntentList = new Intent(ProductListActivity.this, NewAPIListActivity.class);
								IntentList.putExtra("EXTRA_REQUEST_PRODUCT_FLAG", "");
								IntentList.putExtra("id", 156); // root
								IntentList.putExtra("name", "Výběr produktu"); // title
								// Request code C.REQUEST_PRODUCT is the one onActivityResult matches to add the
								// returned product.
								ProductListActivity.this.startActivityForResult(IntentList, C.REQUEST_PRODUCT);
								break;
							case 1:
								IntentIntegrator integrator = new IntentIntegrator(ProductListActivity.this);
								integrator.initiateScan();
								break;
						}
					}
		         }).show();
				return true;
		 }
		 
		 return super.onOptionsItemSelected(item);
	 }

	 /**
	  * Adapter over the products list that shows each product's NAME in a categories_row layout.
	  */
	 private class ProductAdapter extends ArrayAdapter<Product> {
		 LayoutInflater inflater;

		 public ProductAdapter(Context context, List<Product> objects) {
			super(context, R.layout.categories_row, objects);
			inflater = LayoutInflater.from(context);
		 }
		 
		 /*
		  * (non-Javadoc)
		  * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		  */
		 public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is offered for reuse; the holder kept in its
			// tag spares a findViewById on every later reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.categories_row, null);

				ProductViewHolder holder = new ProductViewHolder();
				holder.productName = (TextView) convertView.findViewById(R.id.documents_list_name_category);

				convertView.setTag(holder);
			}

			ProductViewHolder holder = (ProductViewHolder) convertView.getTag();
			holder.productName.setText(getItem(position).NAME);

			return convertView;
		 }
	 }

	static class ProductViewHolder {
		TextView productName;
	}

	 /**
	  * Loads the customer's products in the background behind a progress dialog the user cannot
	  * cancel, then installs a new adapter when done.
	  */
	 private class ProductCollectionTask extends AsyncTask<Boolean, Boolean, List<Product>> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ProductListActivity.this, "Načítání", "Načítání dat...", true, false);
		}

		@Override
		protected List<Product> doInBackground(Boolean... params) {
			ElvafenManager manager = ElvafenManager.getInstance();
			// query DB for installed products
			Cursor c = manager.getCustomersHelper().getProductsCursor(customerDbId);
			// create a list for installed products
			customerProducts = new ArrayList<Customer.Product>(c.getCount());
			// create a list for products info
			products = new ArrayList<Product>(c.getCount());

			// Walks every customer-product row and keeps one only if queryProduct finds its
			// catalogue entry, so rows without an entry drop out of the list without an error.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// get product and get info from management system
				Customer.Product pro = new Customer.Product(c);
				Cursor c2 = manager.getServiceDocDbHelper().queryProduct(pro.productId);

				if (c2.getCount() > 0) {
					c2.moveToFirst();
					customerProducts.add(pro);
					products.add(new Product(c2));
				}
				c2.close();

				c.moveToNext();
			}
			c.close();

			// Returns the same list stored in the products field, so the adapter and the field
			// share one list.
			return products;
		}

		 @Override
		 protected void onPostExecute(List<Product> result) {
			 // Runs on the UI thread; the new adapter shows the fresh lists, and the progress
			 // dialog closes only after the empty check.
			 productAdapter = new ProductAdapter(ProductListActivity.this, result);
			 productListView.setAdapter(productAdapter);
			 checkCount();
			 progressDialog.dismiss();
		 }
	}
}
