/*
 * Lists the products of one sub-category and either opens a product's detail screen or, in
 * selection mode, returns the chosen product to the caller. onCreate reads the category id, name
 * and selection flag from the extras, then starts ProductLoader. ProductLoader queries the
 * database off the main thread and, back on it, binds the returned cursor to the list through
 * adapter. Item clicks read the product from that same cursor, and onDestroy closes it.
 */
package cz.elvafen.mobile.documents.newapi;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.model.techdocuments.Product;
import cz.elvafen.mobile.utils.AnalyticsUtils;

public class NewAPIProductListActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	ListView techInfoListView; // list view that displays products

	SimpleCursorAdapter adapter; // the adapter for the list view

	TextView noItems; // text view with message informing user, that items are
						// not loaded yet

	boolean in_product_selection_mode; // true when user is choosing a product

	/**
	 * Stays "Elvafen" only when the activity is started without extras.
	 */
	String subCategoryName = "Elvafen"; // name of category displayed in the
											// ActionBar
	int subCategoryId; // id of selected category

	/**
	 * Override of Activity Life Cycle method.
	 * Obtain the name and ID from extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.categories);

		AnalyticsUtils.trackScreen("Seznam produkt\u016f");

		Bundle args = getIntent().getExtras();

		if (args != null) {
			subCategoryId = args.getInt("id");
			subCategoryName = args.getString("name");
			// Only the key's presence counts: the sub-category screen puts an empty string, which
			// still turns selection mode on.
			in_product_selection_mode = args
					.getString("EXTRA_REQUEST_PRODUCT_FLAG") != null;

		}

		final ActionBar ab = getSupportActionBar();

		ab.setDisplayShowTitleEnabled(true);

		ab.setDisplayHomeAsUpEnabled(true);

		ab.setTitle(subCategoryName);

		techInfoListView = (ListView) findViewById(R.id.categories_list);
		techInfoListView.setOnItemClickListener(this);

		noItems = (TextView) findViewById(R.id.no_items);

		ProductLoader loader = new ProductLoader();
		loader.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// The row is read from the adapter's cursor at the clicked position, so clicks rely on the
		// loader having set adapter; the list has no rows before then.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);

		Product product = new Product(c);
		if (in_product_selection_mode == false) {
			Intent productDetail = new Intent(
					NewAPIProductListActivity.this,
					NewAPIProductDetailActivity.class);
			// The detail screen passes these extras to its pages as arguments; without a "variant"
			// extra it opens in tabbed mode.
			productDetail.putExtra("product", product);
			productDetail.putExtra("name", subCategoryName);
			startActivity(productDetail);
		}
		else {
			// The product ID travels as the result code. The sub-category screen forwards only
			// codes above zero; 0 coincides with RESULT_CANCELED and -1 with RESULT_OK.
			setResult(product.ID);
			finish();
		}
		
		AnalyticsUtils.trackProductClick(product.NAME);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent home = new Intent(this, ViewPagerActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(home);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's cursor is closed with the screen.
		if (adapter != null)
			adapter.getCursor().close();
	}

	/**
	 * Async task which loads the products of the selected category.
	 */
	class ProductLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... arg0) {

			// Runs on a background thread and passes "product" and the sub-category id to the
			// shared API.
			return ElvafenManager
					.getInstance().api.queryServiceDocDatabase(
									getApplicationContext(), "product",
									subCategoryId);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			
			// A null cursor leaves the "not loaded" message visible and adapter null, so onDestroy
			// has nothing to close.
			if (c == null) {
				return;
			}
			// The "_name" column of each row fills the documents_list_name_category text view in
			// categories_row.
			String from[] = { "_name" };
			int to[] = { R.id.documents_list_name_category };

			adapter = new SimpleCursorAdapter(NewAPIProductListActivity.this,
					R.layout.categories_row, c, from, to, 0);

			noItems.setVisibility(View.GONE);

			techInfoListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
}
