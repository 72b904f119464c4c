/*
 * Browses the document tree one category at a time. A screen lists the category's child
 * categories, then its products, then its files, all held in a map keyed by list position that the
 * adapter reads. The tree lives in static maps shared by every instance; CategoriesOperation
 * reuses them unless an update is pending, and otherwise calls the API to reload them. Tapping a
 * category opens a new ListActivity for it. Tapping a product opens its detail screen, or in
 * product selection mode returns its id as the result code, which each parent passes up in
 * onActivityResult. Tapping a file starts its download.
 */
package cz.elvafen.mobile.documents;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenApp;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenModuleActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.zenvetra.lib.Notifications;
import net.zenvetra.lib.Storage;

public class ListActivity extends ElvafenModuleActivity implements AdapterView.OnItemClickListener {

	private ListView categoryListView;

	private CategoryAdapter categoryAdapter;

	/**
	 * Integer.MIN_VALUE means the intent named no category; in product selection mode it is
	 * replaced by the service category.
	 */
	private int currentCollectionId = Integer.MIN_VALUE;

	/**
	 * Keys are the positions 0..n-1 in insertion order, so the adapter and onItemClick can look
	 * entries up directly by list position.
	 */
	private HashMap<Integer, Object> displayedCollection;

	private boolean in_product_selection_mode = false;
	
	/**
	 * Static maps are shared by every ListActivity in the back stack. This class only reads them,
	 * after the API list calls in CategoriesOperation.
	 */
	public static HashMap<Integer, Category> categoryCollection;
	public static HashMap<Integer, ArrayList<DocFile>> categoryFiles;	
	public static HashMap<Integer, Product> productCollectionById;
	public static HashMap<Integer, ArrayList<DocFile>> product_files;
	public static HashMap<Integer, ArrayList<Integer>> products;
	
	/**
	 * Set just before ProductDetailActivity is started, to hand over the chosen product.
	 */
	public static Product current_product;
	
    	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.categories);

		currentCollectionId = getIntent().getIntExtra(
				"category_intent", Integer.MIN_VALUE);

		// Only the presence of the extra counts; its value is set to "" when passed on.
		if (getIntent().hasExtra("EXTRA_REQUEST_PRODUCT_FLAG")) {
			in_product_selection_mode = true;
			if (currentCollectionId == Integer.MIN_VALUE) {
				currentCollectionId = C.CATEGORY_SERVIS_ID;
			}
		}
		categoryListView = (ListView) findViewById(R.id.categories_list);

		displayedCollection = new HashMap<Integer, Object>();

		// The adapter is attached only when loading has finished, so the list stays empty until
		// then.
		categoryAdapter = new CategoryAdapter();
		categoryListView.setOnItemClickListener(this);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
		}
		// Loading starts at once; the Boolean argument is not read.
		new CategoriesOperation()
				.execute(true);
	}

	protected void onResume() {
		super.onResume();
	};

	/**
	 * Zobrazi hlasku o prazdnych kolekcich, pokud jsou kolekce prazdne,
	 * jinak zobrazi kolekci kategorii
	 */
	private void checkCount() {
		// Swaps between the list and the no_items view depending on whether any entry was built.
		if (displayedCollection != null && displayedCollection.size() > 0) {
			findViewById(R.id.no_items).setVisibility(View.GONE);
			categoryListView.setVisibility(View.VISIBLE);
		} else {
			categoryListView.setVisibility(View.GONE);
			findViewById(R.id.no_items).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Used to handle search button clicked from the app
	 */
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls see the search intent; the query is only shown as
		// a toast.
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Toast.makeText(this, query, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Handle search requests from this Activity
	 */
	public boolean onSearchRequested() {
		//Search is supported only when you are in technical information category
		if(currentCollectionId==C.CATEGORY_TI_ID){
			// Returning false outside the technical information category means no search is
			// started there.
			return super.onSearchRequested();
		}else return false;
		
	}

	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// The clicked position is used directly as a key of displayedCollection.
		Object selected_item = displayedCollection.get(index);
		if (selected_item instanceof Category) {
			Category cat = (Category) selected_item;
			// Categories that fail validate, such as those with no children array, ignore the tap.
			if (cat.validate()) {
				Intent intent = new Intent(this, ListActivity.class);
				intent.putExtra("category_intent", cat.id);
				if (!in_product_selection_mode) {
					startActivity(intent);
				} else {
					// Passing the flag down keeps the child screen in selection mode as well.
					intent.putExtra("EXTRA_REQUEST_PRODUCT_FLAG", "");
					// Request C.REQUEST_PRODUCT lets a product picked deeper in the tree be passed back up
					// through every level.
					startActivityForResult(intent, C.REQUEST_PRODUCT);
				}
			}
		} else if (selected_item instanceof Product) {
			Product prod = (Product) selected_item;

			if (in_product_selection_mode) {
				// The product id becomes the result code, and parents pass on only codes above
				// zero, so only a product with a positive id reaches the first screen.
				setResult(prod.id);
				finish();
			} else {
				// validate is needed only for the detail screen; in selection mode the id is
				// returned without it.
				if (prod.validate()) {
					Intent showProduct = new Intent(this, ProductDetailActivity.class);
					showProduct.putExtra("product_intent", prod.id);
					current_product = prod;
					startActivity(showProduct);
				}
			}
		} else if (selected_item instanceof DocFile) {
			if (in_product_selection_mode) {
				// In selection mode files cannot be opened, so a toast is shown and nothing is
				// downloaded.
				Notifications.showToast(this, "Nyní nemůžete otevírat žádné soubory", 2000);
			} else {
				final DocFile df = (DocFile) selected_item;
				if (df.validate()) {
					Log.i("CategoriesActivity", "Downloading file "+df.name);
					// super hides the progress dialog first; if the file now counts as stored,
					// setting the adapter again redraws the rows so the "not downloaded" suffix
					// disappears.
					new FileDownloadOperation(this) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (df.isDownloaded())
								categoryListView.setAdapter(categoryAdapter);
						}
					}.execute(df);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case C.REQUEST_PRODUCT:
			// Back navigation gives RESULT_CANCELED, which is 0, so nothing is passed up. A child
			// that finishes with product 57 makes this screen call setResult(57) and finish, and
			// each level above does the same.
			if (resultCode > 0) {
				setResult(resultCode);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Thread jenz se pripoji k API a stahne data potrebna pro zobrazeni vnitro
	 * kategorie
	 */
	private class CategoriesOperation extends AsyncTask<Boolean, Boolean, Boolean> {
		/**
		 * The dialog is shown as indeterminate and not cancelable, so the user waits until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ListActivity.this,
							getString(R.string.documents_loading),
							getString(R.string.data_loading), true, false);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean rtn = false;
			
			// The cached maps are reused only when no update is pending and they already hold
			// data; otherwise the tree is reloaded from the API.
			if (!((ElvafenApp)getApplication()).isPerformedUpdate()
					&& categoryCollection != null
					&& categoryFiles != null
					&& !categoryCollection.isEmpty()
					&& !categoryFiles.isEmpty()					
					&& !product_files.isEmpty()
					&& !products.isEmpty()					
					&& !productCollectionById.isEmpty()) {
				rtn = true;
			} else {
				try {
					ElvafenManager manager = ElvafenManager.getInstance();
					if (manager.api != null) {
						// The update flag is cleared only after all three list calls succeed, so a
						// failure leaves it set and the next screen retries; rtn stays false when
						// there is no API or a call throws.
						manager.api.listCategories();
						manager.api.listProducts();
						manager.api.listFiles();
						
						((ElvafenApp)getApplication()).setPerformedUpdate(false);
						rtn = true;
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			return rtn;
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Entries are added as child categories, then products, then files, with one
				// running index: 2 children, 1 product and 3 files fill positions 0–1, 2 and 3–5.
				Category currentCategory = categoryCollection.get(currentCollectionId);
				int insert_index = 0;
				int[] children = currentCategory.children;
				for (int class_id : children) {
					// A child id that is missing from the map adds a null entry, which getView
					// shows as "Error item".
					displayedCollection.put(insert_index++, categoryCollection.get(class_id));
				}
				
				if(products.containsKey(currentCollectionId)){
					ArrayList<Integer> prod = products.get(currentCollectionId);
					for(Integer product : prod){
						displayedCollection.put(insert_index++, productCollectionById.get(product));													
					}
				}
				
				if(categoryFiles.containsKey(currentCollectionId)){
					ArrayList<DocFile> files = categoryFiles.get(currentCollectionId);
					for(DocFile doc : files){
						displayedCollection.put(insert_index++, doc);						
					}
				}
				
				categoryListView.setAdapter(categoryAdapter);				
				checkCount();
			}
			// The dialog is dismissed on failure too, but then the adapter is never attached and
			// checkCount is not run.
			progressDialog.dismiss();
		}
	}

	/**
	 * Data set observers are ignored, so changes to displayedCollection show up only when the
	 * adapter is set on the list again.
	 */
	private class CategoryAdapter implements ListAdapter {

		TextView category_name;
		TextView itemPages;
		TextView itemDescription;
		TextView itemDate;
		
		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			// not used
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			// not used
		}			

		public int getCount() {
			return displayedCollection.size();
		}

		public Object getItem(int position) {
			return displayedCollection.get(position);
		}

		/**
		 * The position doubles as the item id because entries are keyed by position.
		 */
		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * A new row is inflated on every call and convertView is not used. Category rows show the
		 * name; product rows also hide the arrow; file rows show the name, the type, and for
		 * technical information and price lists the description and a line with date, size and
		 * page count.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rtn = null;
			Object current = getItem(position);
			if (current instanceof Category) {
				Category ctg = (Category) current;

					rtn = getLayoutInflater().inflate(R.layout.categories_row,
							parent, false);
					category_name = (TextView) rtn
							.findViewById(R.id.documents_list_name_category);				
					category_name.setText(ctg.name);
		
			} else if (current instanceof Product) {

					rtn = getLayoutInflater().inflate(R.layout.categories_row,
							parent, false);

					category_name = (TextView) rtn
							.findViewById(R.id.documents_list_name_category);

					ImageView arrow = (ImageView)rtn.findViewById(R.id.documents_list_arrow);

					arrow.setVisibility(View.INVISIBLE);


					Product pdt = (Product) current;

					category_name.setText(pdt.name);

			} else if (current instanceof DocFile) {
	
				rtn = getLayoutInflater().inflate(R.layout.product_row, parent,
							false);
				category_name = (TextView) rtn.findViewById(R.id.documents_list_name_file);				
				DocFile df = (DocFile) current;
				category_name.setText(df.name);
	
				// Each file row asks the API whether the file is stored, and adds "(nestaženo)" to
				// the name when it is not.
				if (!df.isDownloaded()) {
					category_name.setText(category_name.getText() + " (nestaženo)");
				}
				
				if ((df.type != "" && df.type != "NULL")) {					
					itemPages = (TextView) rtn
							.findViewById(R.id.documents_list_file_pages);
					itemPages.setText(df.type);
				}
				
				if (df.isTi() || df.isPriceList()) {
					itemDescription = (TextView) rtn.findViewById(R.id.documents_list_file_size);
					itemDescription.setText(df.description);
					
					itemDate = (TextView) rtn.findViewById(R.id.documents_list_file_type);
					
					// The date, size and page count line is shown only when all three are known,
					// because unset values are null or -1; otherwise the field is cleared.
					if((df.date != null) && (df.size > 0) && (df.pages > 0)){
						itemDate.setText(
								DateFormat.format("d.M.y", df.date)
								+ " | "
								+ Storage.humanReadableFilesize(df.size)
								+ " | "
								+ getString(R.string.documents_pages_no, df.pages)
						);
					}
					else {
						itemDate.setText("");
					}
				}
			} else {
				// Entries that are not a Category, Product or DocFile, such as nulls, get a
				// placeholder row.
				rtn = getLayoutInflater().inflate(R.layout.categories_row,
						parent, false);
				category_name = (TextView) rtn
						.findViewById(R.id.documents_list_name_category);
				category_name.setText("Error item");
			}

			return rtn;
		}

		public int getItemViewType(int position) {
			return R.layout.categories_row;
		}

		public int getViewTypeCount() {
			return 1; // we only use one thing
		}

		public boolean isEmpty() {
			return displayedCollection.isEmpty();
		}
	}
}
