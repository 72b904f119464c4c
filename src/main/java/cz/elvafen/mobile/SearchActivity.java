/*
 * Provides a list screen for search. If it was launched with the search action, it reads the query
 * from the intent and passes it to doMySearch; on any other launch it replaces the shared static
 * collection with a new empty list. Either way, it then installs a SearchAdapter as the list
 * adapter. Every method of that adapter throws UnsupportedOperationException, so any call the list
 * makes into it raises that exception.
 */
package cz.elvafen.mobile;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class SearchActivity extends ListActivity {
	
	/**
	 * Static, so one list is shared by all instances of this activity and by any other code that
	 * reaches it; this class assigns it only on a non-search launch.
	 */
	public static ArrayList<Object> collection;
    private SearchAdapter sa;
    
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // Calling equals on the constant handles an intent whose action is null; that case goes to
        // the else branch.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // This is null if the launching intent carries no query extra.
            String query = intent.getStringExtra(SearchManager.QUERY);
            
            doMySearch(query);
        }
        else
            collection = new ArrayList<Object>();

        // A fresh adapter is created on every onCreate, whichever branch ran above.
        sa = new SearchAdapter();
		setListAdapter(sa);
	}
    
    private void doMySearch(String query) {
    }
    
    //helper
    private class SearchAdapter implements ListAdapter{

		@Override
		public boolean areAllItemsEnabled() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public boolean isEnabled(int arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public int getCount() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public Object getItem(int arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public long getItemId(int arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public boolean hasStableIds() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public int getItemViewType(int arg0) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public int getViewTypeCount() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public boolean isEmpty() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
    	
    }
}
