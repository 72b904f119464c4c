/*
 * Shows one product's name, category, picture and document list. onCreate takes the product id
 * from the intent, reads the product and its documents from static fields of ListActivity, fills
 * the labels, shows a blocking progress dialog and starts ProductOperation. That task runs the
 * API's setupProduct in the background. Back on the UI thread it attaches the adapter, switches
 * between the list and the empty view, decodes the product JPEG into the image view and closes the
 * dialog. Tapping a row starts FileDownloadOperation for that row's DocFile, and tapping the
 * picture, name or category opens the JPEG in an outside viewer.
 */
package cz.elvafen.mobile.documents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.zenvetra.lib.QuitableActivity;
import net.zenvetra.lib.Storage;

public class ProductDetailActivity extends QuitableActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView lv;
    private ImageView product_detail_image;
    private TextView product_detail_info;
    private TextView product_detail_name;
    private ProductAdapter pa;
    /**
     * -1 is the default for a missing "product_intent" extra, and onCreate closes the activity on
     * it.
     */
    private int current_product_id = -1;
    /**
     * Copied from ListActivity.current_product in onCreate and read later by onClick and
     * ProductOperation.
     */
    public static Product current_product;
    /**
     * Documents of this product, fetched from ListActivity.product_files by current_product_id;
     * the adapter treats null as an empty list.
     */
    private ArrayList<DocFile> current_documents;
    private ProgressDialog progress_dialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.product);

        // Wire up instance
        current_product_id = getIntent().getIntExtra("product_intent", -1);

        // A missing extra makes the activity close.
        if (current_product_id == -1) {
            finish();
        }

        // Wire up GUI
        product_detail_image = (ImageView) findViewById(R.id.product_detail_image);
        product_detail_info = (TextView) findViewById(R.id.product_detail_info1);
        product_detail_name = (TextView) findViewById(R.id.product_detail_name);

        lv = (ListView) findViewById(R.id.product_detail_list);

        // The adapter reads current_documents directly, so nothing is passed to it; it is attached
        // to the list only in ProductOperation.onPostExecute.
        pa = new ProductAdapter();

        // Set listeners
        product_detail_image.setOnClickListener(this);
        product_detail_name.setOnClickListener(this);
        product_detail_info.setOnClickListener(this);

        // These static fields must be filled by ListActivity before this screen starts, because
        // the lines below dereference current_product right away.
        current_product = ListActivity.current_product;
        current_documents = ListActivity.product_files.get(current_product_id);

        lv.setOnItemClickListener(this);

        // The category label is the name of the product's parent_category, looked up in
        // ListActivity.categoryCollection.
        product_detail_info.setText(ListActivity.categoryCollection.get(
                                    current_product.parent_category).name);
        product_detail_name.setText(current_product.name);

        // The dialog is indeterminate (true) and cannot be cancelled (false), so the screen stays
        // covered until onPostExecute dismisses it.
        progress_dialog = ProgressDialog.show(
                this,
                getString(R.string.documents_loading),
                getString(R.string.data_loading),
                true, false);

        new ProductOperation().execute(true);
    }

    /**
     * The list is shown only when the adapter has at least one row; for example a null
     * current_documents gives a count of 0 and shows the no_items view instead.
     */
    private void checkCount() {
        if (pa != null && pa.getCount() > 0) {
            findViewById(R.id.no_items).setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
        else {
            lv.setVisibility(View.GONE);
            findViewById(R.id.no_items).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the clicked position, the same index the adapter's getItem uses, so the
        // downloaded DocFile is the one shown in that row.
        new FileDownloadOperation(this).execute(current_documents.get(arg2));
    }

    /**
     * onPostExecute runs the same UI steps whether the background result is true or false.
     */
    private class ProductOperation extends AsyncTask<Boolean, Boolean, Boolean> {

        ElvafenManager manager;

        ProductOperation() {
            manager = ElvafenManager.getInstance();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean b = true;

            try {
                // With no API object, setup is skipped and the result stays true.
                if (manager.api != null)
                    manager.api.setupProduct();
            }
            catch (Exception e) {
                // Any exception from setup is printed and turns the result into false.
                e.printStackTrace(System.err);
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The adapter is attached only after setup, so rows appear once loading is done.
            lv.setAdapter(pa);
            checkCount();
            // An asset_img_id of -1 means the product has no picture.
            if (current_product.asset_img_id != -1) {
                File image_path = manager.api.AssetFileFromIdAndExt(
                        current_product.asset_img_id, "jpg");
                Log.d("ProcutDetailActivity image", image_path.getAbsolutePath());
                FileInputStream fis;
                try {
                    fis = new FileInputStream(image_path);
                    // The whole file is decoded into a bitmap before the stream is closed; if
                    // opening or reading fails, the IOException is logged and the image view keeps
                    // its layout default.
                    product_detail_image.setImageBitmap(BitmapFactory.decodeStream(fis));
                    fis.close();
                } catch (IOException e) {
                    Logger.getLogger(ProductDetailActivity.class
                            .getName()).log(Level.SEVERE, null, e);
                }
            }
            else {
                // Only the picture's listener is removed; the name and category listeners stay,
                // and onClick ignores them because it checks asset_img_id too.
                product_detail_image.setOnClickListener(null);
            }
            // Dismissed last, so the dialog also covers the image decoding.
            progress_dialog.dismiss();
        }

    }

    @Override
    public void onClick(View v) {
        // Open product picture in default viewer app
        if ((current_product.asset_img_id != -1) &&
                (v.getId() == R.id.product_detail_image || 
                    v.getId() == R.id.product_detail_name || 
                    v.getId() == R.id.product_detail_info1)) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = ElvafenManager.getInstance().api.AssetFileFromIdAndExt(
                    current_product.asset_img_id, "jpg");

            intent.setDataAndType(Uri.fromFile(file), "image/*");
            startActivity(intent);
        }
    }

    /**
     * The observer methods do nothing, so the ListView is never told of data changes; rows show
     * current_documents as it stands whenever they are rebuilt.
     */
    private class ProductAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return (current_documents == null) ? 0 : current_documents.size();
        }

        @Override
        public Object getItem(int position) {
            return current_documents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which is why hasStableIds can report true for a
            // list that never changes order.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View rtn = getLayoutInflater().inflate(R.layout.product_row, parent, false);

            DocFile current = (DocFile) getItem(position);

            TextView file_name, file_type, file_size, itemPages;
            file_name = (TextView) rtn.findViewById(R.id.documents_list_name_file);
            file_type = (TextView) rtn.findViewById(R.id.documents_list_file_type);
            file_size = (TextView) rtn.findViewById(R.id.documents_list_file_size);
            itemPages = (TextView) rtn.findViewById(R.id.documents_list_file_pages);

            file_name.setText(current.name);
            // The size goes through Storage.humanReadableFilesize, and the page count through the
            // documents_pages_no format string.
            file_type.setText(Storage.humanReadableFilesize(current.size));
            file_size.setText(getString(R.string.documents_pages_no, current.pages));
            itemPages.setText(current.type);

            return rtn;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.product_row;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return current_documents == null || current_documents.isEmpty();
        }

    }
}
