/*
 * Lists the contents of one root category, whose id and name come from the intent extras. Root
 * category 156 loads service-doc categories with pictures; any other id loads documents shown
 * through DocumentCursorAdapter. In the 156 case a tap opens a product list or a subcategory list,
 * depending on the category id, and passes on product-selection mode. Positive results then climb
 * back through onActivityResult, closing each screen. In the document case a tap hands a stored
 * PDF to Notifications or starts its download. The list's cursor is closed in onDestroy.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ViewPagerActivity;
import cz.elvafen.mobile.documents.FileDownloadOperation;
import cz.elvafen.mobile.model.documents.Document;
import cz.elvafen.mobile.model.techdocuments.Category;
import cz.elvafen.mobile.utils.AnalyticsUtils;

import java.io.File;

import net.zenvetra.lib.Notifications;

public class NewAPIListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    ListView techInfoListView;
    int rootCategoryId;
    String rootCategoryName;
    /**
     * True when the "EXTRA_REQUEST_PRODUCT_FLAG" extra is present with any value, the empty string
     * included.
     */
    boolean in_product_selection_mode;
    TextView noItems;
    SimpleCursorAdapter adapter;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.categories);
        // With no extras the id stays 0 and the name null, so the DocumentLoader branch runs with
        // category 0.
        final Bundle args = getIntent().getExtras();
        if (args != null) {
        	rootCategoryId = args.getInt("id");
        	rootCategoryName = args.getString("name");
        	in_product_selection_mode = args.getString("EXTRA_REQUEST_PRODUCT_FLAG") != null;
        }
        
        // Action bar initialization
        ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);  
        ab.setTitle(rootCategoryName);
        
        techInfoListView = (ListView) findViewById(R.id.categories_list);
        techInfoListView.setOnItemClickListener(this);
        noItems = (TextView) findViewById(R.id.no_items);
        // onItemClick makes the same check on 156, so taps are read against the cursor shape that
        // was loaded.
        if(rootCategoryId == 156) {
	        ServiceDocLoader loader = new ServiceDocLoader();
	    	loader.execute();
		} else {
	        DocumentLoader loader = new DocumentLoader();
		    loader.execute();
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent home = new Intent(this, ViewPagerActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back the existing ViewPagerActivity and closes the
            // screens above it, rather than stacking a new one.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            break;
        default:
            break;
        }

        // Returns false even after handling home.
        return false;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case C.REQUEST_PRODUCT: // result from selecting product
			if (resultCode > 0) {
				// Passing the code up makes each list activity in the chain finish in turn.
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's cursor is closed with the screen.
		if (adapter != null)
			adapter.getCursor().close();
	}



 	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(rootCategoryId == 156) { // servicedoc
		 Cursor c = adapter.getCursor();
		 c.moveToPosition(position);
		 Category cat = new Category(c);
         AnalyticsUtils.trackSubCategoryClick(cat.NAME);

        
		 // The four listed ids open a product list; any other id opens its subcategories.
		 switch(cat.ID) {
         case 200506:
         case 84:
         case 62:
         case 200505: // product list
	         Intent service_doc = new Intent(this, NewAPIProductListActivity.class);
	         service_doc.putExtra("id", cat.ID);
	         service_doc.putExtra("name", cat.NAME);
	         if (in_product_selection_mode)
	             service_doc.putExtra("EXTRA_REQUEST_PRODUCT_FLAG", "");
	         // Outside selection mode the request code is -1, and a negative code delivers no
	         // result, so this acts like startActivity.
	         startActivityForResult(service_doc, in_product_selection_mode ? C.REQUEST_PRODUCT : -1);
	         
	        break;
	    default: // subcategory list
	         Intent subcategory = new Intent(this, NewAPISubcategoryListActivity.class);
	         subcategory.putExtra("id", cat.ID);
	         subcategory.putExtra("name", cat.NAME);
	         
	         // In selection mode the subcategory list is started for result C.REQUEST_PRODUCT, so the choice
	         // comes back through onActivityResult.
	         if (in_product_selection_mode) {
	        	 subcategory.putExtra("EXTRA_REQUEST_PRODUCT_FLAG", "");
	        	 startActivityForResult(subcategory, C.REQUEST_PRODUCT);
	         } else {
	        	 startActivity(subcategory);
	         }
		}
	} else { // techdoc
		 Cursor c = adapter.getCursor();
		 c.moveToPosition(position);
		 Document document = new Document(c);
		 
		 // The PDF path comes from the document id: an existing file goes to
		 // Notifications.hideFileProgressDialog, and a missing one starts a download.
		 File file = ElvafenManager.getInstance().api.AssetFileFromIdAndExt(document.ID, "pdf");
         if(file.exists()) {
        	 Notifications.hideFileProgressDialog(this, file);
         } else {
		 	FileDownloadOperation f = new FileDownloadOperation(this) {
     			 protected void onPostExecute(Boolean result) {
     				
     				 super.onPostExecute(result);
     			 };
     		 };
     		 f.execute(document);
         }
		 
		 // Tracked for both the stored and the download path.
		 AnalyticsUtils.trackOpenDocument(document.NAME);
	}
		
	}
	
	
	
	final class ServiceDocLoader extends AsyncTask<Void, Void, Cursor> {
		@Override
        protected Cursor doInBackground(
            Void... unused) {
			return ElvafenManager.getInstance().api.queryServiceDocDatabase(getApplicationContext(), "_category", 0);
        }

		@Override
        protected void onPostExecute(final Cursor c) {
			 // A null cursor leaves the list without an adapter.
			 if(c != null) {
				 String[] from = new String[] { "_name", "_imageUrl" };	 
	             adapter = new SimpleCursorAdapter(NewAPIListActivity.this, R.layout.servicedoc_cat_row_item, c, from,  
	            		 new int[] { R.id.documents_list_name_category, R.id.documents_list_image }, 0) {
	            	 @Override
	            	public void setViewImage(ImageView v, String value) {
	            		 if(value != null && !"".equals(value)) 
	            			 Picasso.with(
	            					 NewAPIListActivity.this).load(value).resize(100,100).centerInside().into(v);
	            	}
	             };
	             noItems.setVisibility(View.GONE); 
	             techInfoListView.setAdapter(adapter);
	             
	             adapter.notifyDataSetChanged();
			 }
        }
	}
	
	final class DocumentLoader extends AsyncTask<Void, Void, Cursor> {
		@Override
        protected Cursor doInBackground(
            Void... unused) {
			// Documents are filtered by the root category id from the intent.
			return ElvafenManager.getInstance().api.queryDocuments(getApplicationContext(), rootCategoryId);
        }
		
		@Override
        protected void onPostExecute(final Cursor c) {
			 if(c != null) {
				 // The order must match the indexes DocumentCursorAdapter reads: name, size, page
				 // count, date, description.
				 String[] from = new String[] { "_name", "_size", "_page_count", "_date", "_desc" };	 
	             int[] to = new int[] { R.id.documents_list_name_file, R.id.size_text, R.id.page_count, R.id.file_date, R.id.file_desc };  

	             // rootCategoryId lets the adapter show date and description only for category
	             // 157.
	             adapter = new DocumentCursorAdapter(NewAPIListActivity.this, R.layout.catalog_nd_row_item, c, from, to, 0, rootCategoryId);
	             
	             noItems.setVisibility(View.GONE); 
	             techInfoListView.setAdapter(adapter);
	             adapter.notifyDataSetChanged();
			 }
        }
	}
}
