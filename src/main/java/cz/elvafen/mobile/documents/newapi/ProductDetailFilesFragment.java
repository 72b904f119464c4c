/*
 * Lists the downloadable files of one product and opens or fetches the one tapped.
 * onActivityCreated reads the product from the arguments and starts FileLoader, whose background
 * query returns a cursor that becomes the list's adapter. A tap reads the file row from that
 * cursor. If its pdf is already stored locally, the local file is handed to Notifications;
 * otherwise a FileDownloadOperation is started for it.
 */
package cz.elvafen.mobile.documents.newapi;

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

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.documents.FileDownloadOperation;
import cz.elvafen.mobile.model.techdocuments.File;
import cz.elvafen.mobile.model.techdocuments.Product;
import cz.elvafen.mobile.utils.AnalyticsUtils;

import net.zenvetra.lib.Notifications;

public class ProductDetailFilesFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private SimpleCursorAdapter adapter;
	
	// Product (can contain files)
	private Product product;
	
	/**
	 * Builds arguments holding only "product"; the tabbed detail activity passes its launch extras
	 * instead, which must carry the same key.
	 */
	public static ProductDetailFilesFragment getInstance(Product product)
	{
		ProductDetailFilesFragment fr = new ProductDetailFilesFragment();
		Bundle args = new Bundle();
		args.putParcelable("product", product);
		fr.setArguments(args);
		return fr;
	}
	
	public ProductDetailFilesFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.product_detail_files, container, false);
		
		listView = (ListView) v.findViewById(R.id.listView); 
		listView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
		if (args != null){
			product = args.getParcelable("product");
			FileLoader fileLoader = new FileLoader();
			fileLoader.execute();
		}
	}

	class FileLoader extends AsyncTask<Void, Void, Cursor>
	{
		@Override
		protected Cursor doInBackground(Void... arg0) {
			
			// Runs in the background; the query is keyed by product.ID, so product must already be
			// set by onActivityCreated before execute.
			return ElvafenManager.getInstance().api.queryServiceDocDatabase
					(ElvafenManager.getInstance().getContext(), "file", product.ID);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			// Without a cursor, the list stays empty; a page that is gone shows nothing and closes it.
			if (c == null || getActivity() == null){
				if (c != null)
					c.close();
				return;
			}
			
			// Each row shows three columns (name, size and page count), mapped in order to the
			// three view ids below.
			String from[] = {"_name", "_size", "_pageCount"};
			int to[] = {R.id.documents_list_name_file, R.id.size_text, R.id.page_count}; 
			adapter = new DocumentCursorAdapter(getActivity(),
					R.layout.catalog_nd_row_item, c, from, to, 0, 0);
			
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long arg3) {
		
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);

		// This File is the document model; the on-disk file below is written as java.io.File to
		// avoid the name clash.
		final File docFile = new File(c);
		
		// The local copy is looked up as a pdf under the document's id.
		java.io.File file = ElvafenManager.getInstance().api
				.AssetFileFromIdAndExt(docFile.getId(), "pdf");
		if (file.exists() == true) {
			Notifications.hideFileProgressDialog(getActivity(), file);
		} else {
			FileDownloadOperation f = new FileDownloadOperation(getActivity()) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
				}
			};
			f.execute(docFile);
		}

		// The open is tracked whether the file was local or had to be downloaded.
		AnalyticsUtils.trackOpenDocument(docFile.NAME);

	}
}
