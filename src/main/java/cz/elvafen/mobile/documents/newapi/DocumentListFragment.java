/*
 * Fragment that lists the top-level document categories. onAttach requires the host activity to
 * implement DocumentListFragmentListener. onActivityCreated starts DocumentCategoryLoader, which
 * queries the categories in the background and binds the resulting cursor's "_name" column to the
 * rows. A tap reads "_catId" and "_name" from the tapped row, opens NewAPIListActivity with them
 * and tracks the click. The cursor is closed when the fragment is destroyed.
 */
package cz.elvafen.mobile.documents.newapi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.utils.AnalyticsUtils;

public class DocumentListFragment extends Fragment
	implements AdapterView.OnItemClickListener {
	
	private ListView categoryListView;
	/**
	 * The interface has no methods, so this only checks the host's type.
	 */
	DocumentListFragmentListener listener;
	private static boolean itemsOperationRunning = false;
	private SimpleCursorAdapter adapter;
	private TextView noItems;
	
	
	public interface DocumentListFragmentListener {
	}
	
	 @Override
     public void onAttach(Activity activity) {
             super.onAttach(activity);

             try {
                     listener = (DocumentListFragmentListener) activity;
             } catch (ClassCastException e) {
                     // The ClassCastException is replaced by UnsupportedOperationException, so
                     // attaching to a wrong host fails at once.
                     throw new UnsupportedOperationException(           "Activity must implement interface");
             }
     }
	
	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.categories, container, false);
        this.categoryListView =  (ListView)v.findViewById(R.id.categories_list);
        this.noItems = (TextView)v.findViewById(R.id.no_items);
        // Hidden here; no code in this class shows it again.
        this.noItems.setVisibility(View.GONE);
        return v;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Looked up again from getView(), which returns the view built in onCreateView, and
            // the click listener is attached to it.
            categoryListView =  (ListView)getView().findViewById(R.id.categories_list);
            categoryListView.setOnItemClickListener(this);
            DocumentCategoryLoader categoryLoader = new DocumentCategoryLoader();
            categoryLoader.execute();
    }
	
	 @Override    
	 public void onResume() {
	    super.onResume();	// always call the superclass method first
	 }

	 @Override
	 public void onDestroy() {
		super.onDestroy();
		// The category cursor is closed with the fragment.
		if (adapter != null)
			adapter.getCursor().close();
	 }
	 
	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cursor is moved to the tapped row first, so the id and the name come from the same
		// category.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);
        Intent intent = new Intent(getActivity(), NewAPIListActivity.class);
        
        int catId = c.getInt(c.getColumnIndex("_catId"));
        String catName = c.getString(c.getColumnIndex("_name"));
        
        // "id" and "name" are the extras NewAPIListActivity reads in onCreate.
        intent.putExtra("id", catId);
        intent.putExtra("name", catName);
        
        startActivity(intent);
        
        AnalyticsUtils.trackCategoryClick(catName);
	 }
	 
	 class DocumentCategoryLoader extends AsyncTask<Void, Void, Cursor> {
 		@Override
         protected Cursor doInBackground(
             Void... unused) {
 			// Runs off the UI thread and uses the manager's context, not the fragment's, so it
 			// does not depend on the fragment being attached.
 			return ElvafenManager.getInstance().api.queryDocumentCategories(ElvafenManager.getInstance().getContext());
         }
 		
 		@Override
         protected void onPostExecute(final Cursor c) {
			 // A null cursor, or a fragment no longer attached, leaves the list without an adapter.
			 if(c != null && getActivity() != null) {
				 String[] from = new String[] { "_name" };	 
	             int[] to = new int[] { R.id.documents_list_name_category };  
	             // Flags 0: the adapter registers no content observer, so the list changes only
	             // when a new adapter is set.
	             adapter = new SimpleCursorAdapter(getActivity(), R.layout.categories_row, c, from, to, 0);
	             noItems.setVisibility(View.GONE); 
	             categoryListView.setAdapter(adapter);
	             adapter.notifyDataSetChanged();
			 }
         }
	 }
	 
	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch(requestCode) {
			// A positive result is passed to the host activity, which then closes. Request code
			// C.REQUEST_PRODUCT matches the one NewAPIListActivity uses.
			case C.REQUEST_PRODUCT: // result from selecting product
				// resultCode > 0 leaves out RESULT_CANCELED (0) and RESULT_OK (-1), so only custom
				// positive codes are passed on.
				if (resultCode > 0) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
			}
		}
}
