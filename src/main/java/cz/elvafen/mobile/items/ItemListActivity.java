/*
 * Lists all parts in a cursor-backed ListView. From there the user can add a part to the cart with
 * its row button, open its detail screen, or change the sort order. Each onResume starts a new
 * ItemsOperation, whose onPostExecute runs on the UI thread, builds a fresh ItemAdapter over an
 * alphabetically sorted cursor and switches between the list and the empty view. The static
 * partsOperation and itemsOperationRunning outlive one instance and gate onCreate and the sort
 * dialog. Each row view carries an ItemViewHolder tag with its views and its bound Item, and both
 * click paths read it.
 */
package cz.elvafen.mobile.items;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.UpdateDataActivity;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.ElvafenModuleActivity;

import net.zenvetra.lib.PriceHelper;

public class ItemListActivity extends ElvafenModuleActivity implements AdapterView.OnItemClickListener {

	public static Item current_part;

	/**
	 * Static, so a recreated instance still sees the last task started; onResume replaces it each
	 * time.
	 */
	private static ItemsOperation partsOperation;
	private ListView itemListView;
	/**
	 * True from onPreExecute until onPostExecute ends; while it is true the sort dialog does not
	 * open.
	 */
	private static boolean itemsOperationRunning = false;
	private ItemAdapter itemAdapter;
	private ProgressDialog progressDialog;
	Toast toastAdded;

	/**
	 * Index of the sort choice picked last, pre-checked when the sort dialog opens again; 0 is
	 * name.
	 */
	private int lastOrderItem = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.items);
        itemListView = (ListView) this.findViewById(R.id.item_list);

        itemListView.setOnItemClickListener(this);
        toastAdded = Toast.makeText(this, "Položka přidána", Toast.LENGTH_SHORT);
        // If the previous task is still running, onCreate returns early; a task that is still
        // pending is cancelled.
        if (partsOperation != null) {
            if (partsOperation.getStatus() == AsyncTask.Status.RUNNING || itemsOperationRunning) {
                return;
            }
            if (partsOperation.getStatus() == AsyncTask.Status.PENDING) {
                partsOperation.cancel(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An AsyncTask instance can be executed only once, so each resume creates a new one, and
        // the list is rebuilt every time the screen comes back to the front.
        partsOperation = new ItemsOperation();
        partsOperation.execute(true);

    }

    /**
     * Shows the list only when the adapter exists and has at least one row; a null adapter or zero
     * rows show the no_items view instead.
     */
    private void checkCount() {
        if (itemAdapter != null && itemAdapter.getCount() > 0) {
            this.findViewById(R.id.no_items).setVisibility(View.GONE);
            itemListView.setVisibility(View.VISIBLE);
        } else {
            itemListView.setVisibility(View.GONE);
            this.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Passing null to changeCursor closes the adapter's current cursor, so the query does not
        // outlive the activity.
        if (itemAdapter != null) itemAdapter.changeCursor(null);
        super.onDestroy();
    }

    private class ItemsOperation extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            itemsOperationRunning = true;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // No query runs here; the cursor is fetched in onPostExecute on the UI thread.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ElvafenManager.getInstance().getItemsHelper().getCursor(C.PARTS_SORT_ALPHABET, true);
                if (itemAdapter != null) itemAdapter.changeCursor(null); // closes the replaced list's cursor
                // The adapter is replaced rather than updated, so the new adapter's filter and
                // sort order start again from the name defaults.
                itemAdapter = new ItemAdapter(ItemListActivity.this, ElvafenManager.getInstance().getItemsHelper()
                        .getCursor(C.PARTS_SORT_ALPHABET, true));
                itemListView.setAdapter(itemAdapter);
                checkCount();
            }
            itemsOperationRunning = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Created once per row view by newView and reused by bindView; item is replaced on every bind,
     * so clicks act on the part the row currently shows.
     */
    static class ItemViewHolder {
        Item item;
        ImageButton item_button;
        TextView item_name;
        TextView item_notes;
        TextView item_catalog_id;
        TextView item_true_price;
        TextView item_display_price;
    }

    private class ItemAdapter extends CursorAdapter implements View.OnClickListener {
        /**
         * filterBy and orderBy are column names passed to the items helper; both default to name,
         * and currentFilter starts empty.
         */
        private String filterBy = "name";
        private String orderBy = "name";
        private String currentFilter = "";
        LayoutInflater inflater;
        Item item;

        public ItemAdapter(Context context, Cursor c) {
            super(context, c);
            inflater = LayoutInflater.from(context);
        }

        public void filterBy(String filterBy) {
            this.filterBy = filterBy;
        }

        public void orderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public void deleteFilter() {
            this.filter(null);
        }

        public void filter(String filter) {
            Log.d("ItemAdapter", "filter: " + filter + " order: " + this.orderBy);
            // A non-null filter queries through getCursorByColumnContent with filterBy and
            // orderBy; null, as from deleteFilter, falls back to the full alphabetical cursor.
            // changeCursor closes the previous cursor either way.
            if (filter != "" && filter != null) {
                this.changeCursor(ElvafenManager.getInstance().getItemsHelper()
                        .getCursorByColumnContent(this.filterBy, filter, this.orderBy));
            } else {
                this.changeCursor(ElvafenManager.getInstance().getItemsHelper()
                        .getCursor(C.PARTS_SORT_ALPHABET, true));
            }
            currentFilter = filter;
        }

        /**
         * Reruns the column query with the stored filter and the current orderBy after the sort
         * choice changes; unlike filter, it never takes the full-list branch, even with the
         * default empty filter.
         */
        public void refilter() {
            Log.d("ItemAdapter", "refilter: " + currentFilter + " order: " + this.orderBy);
            this.changeCursor(ElvafenManager.getInstance().getItemsHelper()
                    .getCursorByColumnContent(this.filterBy, currentFilter, this.orderBy));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.items_row, null);

            ItemViewHolder holder = new ItemViewHolder();

            holder.item_name = (TextView) v.findViewById(R.id.item_name);
            holder.item_notes = (TextView) v.findViewById(R.id.item_notes);
            holder.item_catalog_id = (TextView) v.findViewById(R.id.item_catalog_id);
            holder.item_true_price = (TextView) v.findViewById(R.id.item_true_price);
            holder.item_display_price = (TextView) v.findViewById(R.id.item_display_price);
            holder.item_button = (ImageButton) v.findViewById(R.id.item_button);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Builds a new Item from the cursor's current row on every bind; the adapter field is
            // overwritten each time, so only holder.item reliably belongs to this row.
            item = new Item(cursor);

            ItemViewHolder holder = (ItemViewHolder)view.getTag();
            holder.item = item;
            holder.item_name.setText(item.name);
            holder.item_notes.setText(item.notes);
            holder.item_catalog_id.setText(item.catalogId);
            
            // Price group 99 shows Na dotaz and +4% instead of prices, group 00 shows dashes, and
            // any other group shows both formatted prices with the currency string.
            if (Item.PRICE_GROUP_ASK_PRICE.equals(item.priceGroup)) {
                holder.item_true_price.setText("Na dotaz");
                holder.item_display_price.setText("+4%");
            } else if (Item.PRICE_GROUP_NO_PRICE.equals(item.priceGroup)) {
                holder.item_true_price.setText("-");
                holder.item_display_price.setText("-");
            } else {
                holder.item_true_price.setText(PriceHelper.formatPrice(item.price) + getString(R.string.currency));
                holder.item_display_price.setText(PriceHelper.formatPrice(item.publicPrice) + getString(R.string.currency));
            }
            
            // Every row's button shares this adapter as its listener, and onClick finds the row by
            // walking up from the button.
            holder.item_button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row view holding the tag is two levels above the button
            v = (View)v.getParent().getParent();
            ItemViewHolder holder = (ItemViewHolder)v.getTag();
            // Uses the addCartItem overload without a count, unlike the detail screen, which
            // passes one.
            ElvafenManager.getInstance().getOrdersHelper().addCartItem(holder.item.id);
            toastAdded.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag set in newView holds the Item bound by bindView; its dbId is sent as
        // EXTRA_PART_ROWID so the detail screen loads the part by row key.
        ItemViewHolder holder = (ItemViewHolder)view.getTag();
        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("EXTRA_PART_ROWID", holder.item.dbId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.items_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void onOrderDialog() {
        // Does nothing while ItemsOperation runs, when itemAdapter may still be null or about to
        // be replaced.
        if (!itemsOperationRunning) {
            final CharSequence[] items = { "Jméno", "Kódu", "Ceny" };
            // Parallel to items: the label at index i sorts by the column at index i, e.g. Ceny at
            // 2 sorts by price.
            final String[] orderBy = { "name", "catalog_id", "price" };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Řadit dle");
            builder.setSingleChoiceItems(items, lastOrderItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Bounds the index into orderBy; on a valid pick it stores the column,
                    // remembers the index for the next dialog and requeries.
                    if (item >= 0 && item <= 2) {
                        itemAdapter.orderBy(orderBy[item]);
                        lastOrderItem = item;
                        itemAdapter.refilter();
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result C.UPDATES_ASSET for request C.REQUEST_UPDATES reopens UpdateDataActivity with the same request
            // code. This repeats until it returns any other result.
            case C.REQUEST_UPDATES:
                switch (resultCode) {
                    case C.UPDATES_ASSET:
                        this.startActivityForResult(new Intent(this, UpdateDataActivity.class),
                                C.REQUEST_UPDATES);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
