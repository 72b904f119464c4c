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

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.model.techdocuments.Subcategory;
import cz.elvafen.mobile.utils.AnalyticsUtils;

/**
 * Activity that needs to obtain ID and Name of the selected category.
 * It queries the service documentation database and displays child (sub-category)
 * categories of the selected category in a list. 
 *
 */
public class NewAPISubcategoryListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	
	
	ListView techInfoListView; // list view that display sub-categories
	
	SimpleCursorAdapter adapter; // the adapter for the list view
	
	boolean in_product_selection_mode; // true when user choosing subcategory for product
	
	TextView noItems; // text view with message informing user, that items are not loaded yet
	
	String categoryName = "Elvafen";  // name of category displayed in the ActionBar
	int categoryId; // id of selected category
	/**
	 * Override of Activity Life Cycle method.
	 * Obtain the name and ID from extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView (R.layout.categories);
		
		AnalyticsUtils.trackScreen("Seznam servisn\u00edch dokument\u016f");
		
		Bundle args = getIntent().getExtras();
		if (args != null){
			
			categoryId = args.getInt("id");
			categoryName = args.getString("name");
			
			// When set, the flag is passed on to the product list so the chosen product can travel
			// back up through this activity.
			in_product_selection_mode = args.getString("EXTRA_REQUEST_PRODUCT_FLAG") != null;
			
		}
		
		final ActionBar ab = getSupportActionBar();
		
		ab.setDisplayShowTitleEnabled(true);
		
		ab.setDisplayHomeAsUpEnabled(true);
		
		ab.setTitle(categoryName);
		
		techInfoListView = (ListView) findViewById(R.id.categories_list);
		techInfoListView.setOnItemClickListener(this);
		
		noItems = (TextView) findViewById(R.id.no_items);
		
		SubcategoryLoader loader = new SubcategoryLoader();
		loader.execute();
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// adapter exists only after the loader delivers rows. Until then the list is empty and
		// cannot be clicked.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);

		Subcategory subcategory = new Subcategory(c);

		Intent products = new Intent (NewAPISubcategoryListActivity.this, NewAPIProductListActivity.class);
		products.putExtra("id", subcategory.ID);
		products.putExtra("name", subcategory.NAME);
		if (in_product_selection_mode)
		{
			// The product list checks only that this key is present.
			products.putExtra("EXTRA_REQUEST_PRODUCT_FLAG", "");
			// C.REQUEST_PRODUCT marks this request so onActivityResult can recognise its answer.
			startActivityForResult(products, C.REQUEST_PRODUCT);
		}
		else 
		{
			startActivity(products);
		}
		
		
		AnalyticsUtils.trackProductGroupClick(subcategory.NAME);
	}

	@Override
	public void onActivityResult (int req, int code, Intent intent) {
		// Result codes here are product IDs. RESULT_CANCELED is 0 and RESULT_OK is -1, so
		// requiring code > 0 ignores a back press and forwards only a real selection to this
		// activity's own caller.
		if ( req == C.REQUEST_PRODUCT &&
			 code > 0 )
		{
			setResult (code);
			finish();
		}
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
	 * Async task which loads the subcategories of the selected category.
	 */
	class SubcategoryLoader extends AsyncTask<Void, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Void... arg0) {
			
			// Same query as the product list, but with "_subcategory" instead of "product".
			return ElvafenManager.getInstance().api.queryServiceDocDatabase(getApplicationContext(), "_subcategory", categoryId);

		}

		@Override
		protected void onPostExecute(Cursor c){
			// Without a cursor, the "no items" message stays visible.
			if (c == null){
				return;
			}
			String from [] = {"_name"};
			int to[] = {R.id.documents_list_name_category};
			
			adapter = new SimpleCursorAdapter(NewAPISubcategoryListActivity.this, R.layout.categories_row, c, from, to, 0);

			noItems.setVisibility(View.GONE);

			techInfoListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}

	}
}
