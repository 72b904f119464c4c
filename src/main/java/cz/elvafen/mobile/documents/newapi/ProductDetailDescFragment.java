/*
 * Shows a product's name, code, price, HTML description and image, taken from the "product"
 * parcelable in the fragment's arguments. onCreateView finds the views, and onActivityCreated,
 * which runs after it, fills them through updateScreen, so the view fields are set before use.
 */
package cz.elvafen.mobile.documents.newapi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.model.techdocuments.Product;

import java.io.File;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ProductDetailDescFragment extends Fragment {

	Product product;
	
	private ImageView product_image;
	TextView product_name;
	TextView product_code;
	TextView product_price;
	HtmlTextView product_text;
	
	/**
	 * Builds arguments holding only "product"; the detail activity instead passes its whole launch
	 * extras, which must carry the same key.
	 */
	public static ProductDetailDescFragment getInstance(Product product)
	{
		ProductDetailDescFragment fr = new ProductDetailDescFragment();
		Bundle args = new Bundle();
		args.putParcelable("product", product);
		fr.setArguments(args);
		return fr;
	}
	
	public ProductDetailDescFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View  v = inflater.inflate(R.layout.product_detail_desc, container, false);
		product_image = (ImageView)v.findViewById(R.id.product_image);
		product_name = (TextView)v.findViewById(R.id.product_name);
		product_code = (TextView)v.findViewById(R.id.product_code);
		product_price = (TextView)v.findViewById(R.id.product_price);
		product_text = (HtmlTextView)v.findViewById(R.id.product_text);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null){
			updateScreen(args);
		}
	}

	private void updateScreen(Bundle args) {
		product = args.getParcelable("product");
		if (product != null)
		{
			product_name.setText(product.NAME);
			// A product with no code, whether null or empty, shows neither code nor price.
			if (product.CODE == null || "".equals(product.CODE)) {
				product_code.setVisibility(View.GONE);
				product_price.setVisibility (View.GONE);
			}
			else {
				product_code.setText(String.format(getString(R.string.product_detail_code), product.CODE));
				// The price is formatted with two decimals and grouping in the default locale, so
				// 1234.5 becomes "1,234.50" under an English locale, and is then inserted into the
				// product_detail_price string.
				product_price.setText(String.format(getString(R.string.product_detail_price), String.format("%1$,.2f", product.PRICE)));
			}
			
			// If setting TEXT throws NullPointerException, DESC is tried, and if that throws too,
			// a fixed fallback text is shown.
			try{
				product_text.setHtmlFromString(product.TEXT);
			}catch (NullPointerException e) {
				try {
					product_text.setHtmlFromString(product.DESC);
				}
				catch (NullPointerException ee)
				{
					product_text.setText("Žádný popis.");
				}
			}

			// A local png stored under the product's id wins over the remote IMAGE_URL; with
			// neither, the image view is left unchanged.
			File img = ElvafenManager.getInstance()
					.api.AssetFileFromIdAndExt(product.getId(), "png");
			if (img.exists() == true) {
					Picasso.with(getActivity()).load(img).into(product_image);
			}
			else if (product.IMAGE_URL != null
					&& !product.IMAGE_URL.equals("")) {
				Picasso.with(getActivity())
						.load(product.IMAGE_URL).into(product_image);
			}

		}
	}
}
