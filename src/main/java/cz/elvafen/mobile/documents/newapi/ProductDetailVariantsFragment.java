/*
 * Lists the variants of one product as expandable rows, or shows a message when there are none.
 * onActivityCreated reads the product from the arguments and starts ProductVariantsLoader, which
 * opens a ServiceDocDbHelper and queries variants off the main thread. onPostExecute builds one
 * row per cursor row on the main thread. On each of its three exit paths it closes both the cursor
 * and the helper.
 */
package cz.elvafen.mobile.documents.newapi;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ExpandableView;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.model.techdocuments.Product;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;

public class ProductDetailVariantsFragment extends Fragment {

	private Product product;
	
	LinearLayout container;
	
	TextView noItems;
	
	public static ProductDetailVariantsFragment getInstance(Product product)
	{
		ProductDetailVariantsFragment fr = new ProductDetailVariantsFragment();
		Bundle args = new Bundle();
		args.putParcelable("product", product);
		fr.setArguments(args);
		return fr;
	}
	
	public ProductDetailVariantsFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.product_variant_layout, container, false);
		this.container = (LinearLayout) view.findViewById(R.id.listContainer);
		
		
		// noItems sits inside the same container the rows are appended to, so it is hidden once
		// rows exist rather than removed.
		noItems = (TextView) this.container.findViewById(R.id.no_items);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
		if (args != null){
			product = args.getParcelable("product");
			
			new ProductVariantsLoader().execute();
			
		}
	}

	class ProductVariantsLoader extends AsyncTask<Void, Void, Cursor> {

		/**
		 * Kept as a field so onPostExecute can close the database opened in doInBackground.
		 */
		ServiceDocDbHelper helper;

		@Override
		protected Cursor doInBackground(Void... arg0) {
			helper = new ServiceDocDbHelper(
					ElvafenManager.getInstance().getContext());
			Cursor c = helper.selectProductVariants(product.ID);
			return c;
		}

		@Override
		protected void onPostExecute(Cursor c) {
			// A page that is gone shows nothing; the cursor and its database are closed.
			if (getActivity() == null) {
				if (c != null)
					c.close();
				helper.close();
				return;
			}
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A null cursor and an empty one are treated alike: the message is shown and no rows
			// are added.
			if (c == null || c.getCount() == 0) {
				// there are no variants
				noItems.setText("Tento produkt nemá žádné varianty.");
				if (c != null)
					c.close();
				helper.close();
				return;
			}

			noItems.setVisibility(View.GONE);

			// Reads the row at the cursor's current position, then advances, until the cursor
			// passes its last row.
			while (c.isAfterLast() == false) {
				Product p = new Product(c);
				
				ExpandableView layout = (ExpandableView) inflater.inflate(
						R.layout.product_variant_row, container, false);
				((TextView) layout.findViewById(R.id.variantName))
						.setText(p.NAME);
				((TextView) layout.findViewById(R.id.product_code))
						.setText(String.format(getString(R.string.product_detail_code), p.CODE));
				((TextView) layout.findViewById(R.id.product_price))
						.setText(String.format(getString(R.string.product_detail_price),  String.format("%1$,.2f", p.PRICE)));
				((TextView) layout.findViewById(R.id.product_power))
						.setText("Výkon: "+p.POWER+" kW");
				
				// The tag carries the variant's Product, so code holding the row view can get its
				// data back.
				layout.setTag(p);
				container.addView(layout);
				
				c.moveToNext();

			} // while loop
			// The rows are built, so the cursor and its database are closed.
			c.close();
			helper.close();

		}
	}
}
