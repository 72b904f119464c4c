/*
 * Shows the locally stored item list and lets the user search and re-sort it, add items to the
 * cart, and open orders, updates, settings or logout. Each onResume starts an ItemsOperation task.
 * Its onPostExecute builds a fresh ItemAdapter over a name-ordered cursor from the items helper,
 * attaches it to the ListView and switches between the list and the empty view. Search and sort
 * actions then swap the adapter's cursor through filter or refilter, which query the helper with
 * the adapter's filterBy, orderBy and currentFilter fields. Row taps reach the host activity
 * through ItemListFragmentListener, and the static running flag and task reference are shared by
 * every instance of the fragment.
 */
package cz.elvafen.mobile.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.LoginActivity;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.SettingsActivity;
import cz.elvafen.mobile.UpdateCollectionsActivity;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.items.orders.OrderListActivity;
import cz.elvafen.mobile.utils.AnalyticsUtils;

import net.zenvetra.lib.PriceHelper;

public class ItemListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static Item current_part;

    /**
     * Set in onPreExecute and cleared in onPostExecute. It is static so a recreated fragment still
     * sees a load in progress, and onOrderDialog refuses to open while it is true.
     */
    private static boolean itemsOperationRunning = false;
    private ItemAdapter itemAdapter;
    private boolean inSearch = false;

    /**
     * Holds the latest load task and is replaced on every onResume; onActivityCreated inspects it
     * to leave a running task alone and to cancel one that is still pending.
     */
    private static ItemsOperation partsOperation;

    private ProgressDialog progressDialog;
    Toast toastAdded;

    ItemListFragmentListener listener;

    /**
     * Index of the last sort choice made in onOrderDialog, used as the preselected option the next
     * time the dialog opens.
     */
    private int lastOrderItem = 0;
    private ListView itemListView;


    /**
     * Casting here fails fast with UnsupportedOperationException when the host does not implement
     * ItemListFragmentListener, instead of failing at the first row tap.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ItemListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("Activity must implement interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.items, container, false);
        itemListView = (ListView) v.findViewById(R.id.item_list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        itemListView.setOnItemClickListener(this);
        setHasOptionsMenu(true);

        // A running task, or a set running flag, means a load is already under way, so nothing is
        // touched. A task still PENDING is cancelled, because onResume starts a new one anyway.
        if (partsOperation != null) {
            if (partsOperation.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
            if (itemsOperationRunning) {
                return;
            }
            if (partsOperation.getStatus() == AsyncTask.Status.PENDING) {
                partsOperation.cancel(true);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.items_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view calls filter(null), which reloads every item ordered
                // by name whatever orderBy holds, and sets currentFilter to null; a later refilter
                // treats that null as an empty search.
                itemAdapter.deleteFilter();
                return true;
            }
        });
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView, since filtering
                    // already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Non-empty text goes through filter and keeps the chosen sort. Empty text
                    // instead refilters with currentFilter "", so the pattern becomes "%%" and
                    // orderBy is kept, whereas filter with empty text would fall back to name
                    // order.
                    if (newText.length() > 0) {
                        itemAdapter.filter(newText);
                    } else {
                        itemAdapter.currentFilter = newText;
                        itemAdapter.refilter();
                    }
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        Intent i;
        switch (item.getItemId()) {
            case R.id.menu_order:
                onOrderRequested();
                break;
            case R.id.menu_order_name:
                // Each sort option stores a column name, then refilter reruns the current search.
                // The name goes into ORDER BY as is, so SQLite sorts ascending.
                itemAdapter.orderBy("name");
                itemAdapter.refilter();
                break;
            case R.id.menu_order_code:
                itemAdapter.orderBy("catalog_id");
                itemAdapter.refilter();
                break;
            case R.id.menu_order_price:
                itemAdapter.orderBy("price");
                itemAdapter.refilter();
                break;
            case R.id.menu_search:
                break;

            case R.id.menu_orders:
                i = new Intent(getActivity() , OrderListActivity.class);
                startActivity(i);
                AnalyticsUtils.trackOpenCart();
                break;

            case R.id.menu_updates:
                i = new Intent(getActivity(), UpdateCollectionsActivity.class);
                i.putExtra("force", true);
                startActivityForResult(i, C.REQUEST_UPDATES);
                break;

            case R.id.menu_dev:
                i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.menu_logout:
                logOff();
                break;

            default:
                val = super.onOptionsItemSelected(item);

        }
        return val;
    }

    private void onOrderRequested() {
    }

    /**
     * Turns off autologin, reports the stored username to analytics, deletes the stored
     * credentials and cached json, then returns to the login screen and finishes the hosting
     * activity.
     */
    private void logOff() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autologin", false);
        String login = prefs.getString("username", "");
        AnalyticsUtils.trackLogout(login);

        editor.remove("password");
        editor.remove("username");
        editor.remove("json");

        // commit writes synchronously, so the cleared values are already stored when LoginActivity
        // starts.
        editor.commit();

        Intent i = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TOP drops activities above an existing LoginActivity in the task, and SINGLE_TOP
        // reuses that instance rather than creating another.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("HOME", true);

        startActivity(i);
        getActivity().finish();

    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is needed on each resume because an AsyncTask can execute only once, so the
        // list is rebuilt every time the fragment returns to the foreground.
        partsOperation = new ItemsOperation();
        partsOperation.execute(true);
    }

    /**
     * Called only after a load. It shows the list when an adapter exists and has at least one row;
     * otherwise, including when no adapter exists yet, it shows the no_items view.
     */
    private void checkCount() {
        if (itemAdapter != null && itemAdapter.getCount() > 0) {
            getView().findViewById(R.id.no_items).setVisibility(View.GONE);
            itemListView.setVisibility(View.VISIBLE);
        } else {
            itemListView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_items).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Passing null to changeCursor closes the adapter's current cursor, so no database cursor
        // stays open after the fragment is destroyed.
        if (itemAdapter != null) itemAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Together, filterBy, orderBy and currentFilter describe the active query. Each filter or
     * refilter swaps in a new cursor through changeCursor, which also closes the old one.
     */
    private class ItemAdapter extends CursorAdapter {

        /**
         * The helper's WHERE clause is fixed, so this column only decides whether the search text
         * goes through removeAccentsAndLowercase, which happens when the column contains "name".
         */
        private String filterBy = "name";
        private String orderBy = "name";
        private String currentFilter = "";

        Item item;
        LayoutInflater inflater;

        public ItemAdapter(Context context, Cursor c) {
            super(context, c);

            inflater = LayoutInflater.from(context);
        }

        public void filterBy(String column) {
            this.filterBy = column;
        }

        public void orderBy(String column) {
            this.orderBy = column;
        }

        public void deleteFilter() {
            filter(null);
        }

        public void filter(String text) {
            Log.d("ItemAdapter", "filter: " + text + " order: " + orderBy);
            // Null or empty text loads all rows ordered by name ascending and ignores orderBy;
            // other text searches with the current filterBy and orderBy.
            if (text != null && !"".equals(text)) {
                changeCursor(ElvafenManager.getInstance().getItemsHelper().getCursorByColumnContent(filterBy, text, orderBy));
            } else {
                // sort code without a dedicated case, so the helper orders by name
                changeCursor(ElvafenManager.getInstance().getItemsHelper().getCursor(C.PARTS_SORT_ALPHABET, true));
            }
            // Stored even when null, so refilter repeats exactly this search.
            currentFilter = text;
        }

        /**
         * Reruns the last search, usually after orderBy changed. A null or empty currentFilter
         * becomes the pattern "%%", which matches any non-null value.
         */
        public void refilter() {
            Log.d("ItemAdapter", "refilter: " + currentFilter + " order: " + orderBy);
            changeCursor(ElvafenManager.getInstance().getItemsHelper().getCursorByColumnContent(filterBy, currentFilter, orderBy));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Child views are looked up once per inflated row and cached in the tag, so bindView,
            // which runs again whenever a row is recycled, skips findViewById.
            View innerView = inflater.inflate(R.layout.items_row, null);
            final ItemViewHolder holder = new ItemViewHolder();

            holder.item_name = (TextView) innerView.findViewById(R.id.item_name);
            holder.item_notes = (TextView) innerView.findViewById(R.id.item_notes);
            holder.item_catalog_id = (TextView) innerView.findViewById(R.id.item_catalog_id);
            holder.item_true_price = (TextView) innerView.findViewById(R.id.item_true_price);
            holder.item_display_price = (TextView) innerView.findViewById(R.id.item_display_price);
            holder.item_button = (ImageButton) innerView.findViewById(R.id.item_button);
            innerView.setTag(holder);
            return innerView;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // The row's Item is stored in its holder, so the cart button and onItemClick act on
            // that row's own item rather than on the adapter's item field, which each bind
            // overwrites.
            item = new Item(cursor);

            final ItemViewHolder holder = (ItemViewHolder) view.getTag();

            holder.item = item;

            holder.item_name.setText(item.name);
            holder.item_notes.setText(item.notes);
            holder.item_catalog_id.setText(item.catalogId);

            // The price group picks the display: ask-price rows show fixed text with "+4%",
            // no-price rows show dashes, and all others show formatted price and publicPrice with
            // the currency string appended.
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


            // The listener is set again on every bind because views are recycled. It reads
            // holder.item at click time and adds that item to the cart by its id, not its dbId.
            holder.item_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ElvafenManager.getInstance().getOrdersHelper().addCartItem(holder.item.id);

                    AnalyticsUtils.trackAddToCart(holder.item.name);
                    Toast.makeText(getActivity(), "Položka přidána", Toast.LENGTH_SHORT).show();
                }
            });

        }

    }


    static class ItemViewHolder {
        TextView item_name;
        TextView item_notes;
        TextView item_catalog_id;
        TextView item_true_price;
        TextView item_display_price;
        ImageButton item_button;

        Item item;
    }

    /**
     * The Item is taken from the tapped row's holder, and its dbId goes to the host activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        listener.onItemClick(holder.item.dbId);
    }

    /**
     * Marks a load as running. If the background step returns true, it replaces the adapter on the
     * UI thread with one over the full name-ordered list, then clears the flag and dismisses any
     * showing progress dialog.
     */
    private class ItemsOperation extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            itemsOperationRunning = true;
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            // Returns true unless an exception is caught; a false result leaves the current list
            // untouched.
            boolean val = true;
            try {
            } catch (Exception e) {
                e.printStackTrace();
                val = false;
            }
            return val;
        }

        @Override
        protected void onPostExecute(Boolean val) {
            super.onPostExecute(val);

            if (val) {
                if (itemAdapter != null) itemAdapter.changeCursor(null); // closes the replaced list's cursor
                // sort code without a dedicated case, so the helper orders by name
                itemAdapter = new ItemAdapter(getActivity(), ElvafenManager.getInstance().getItemsHelper().getCursor(C.PARTS_SORT_ALPHABET, true));
                // The new adapter replaces the previous one, and checkCount then picks the list or
                // the empty view from the new row count.
                itemListView.setAdapter(itemAdapter);

                checkCount();
            }
            // Cleared whatever the result, so onOrderDialog is not blocked after a failed load.
            itemsOperationRunning = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Implemented by the host activity, which receives the dbId of the tapped row.
     */
    public interface ItemListFragmentListener {
        void onItemClick(int dbId);
    }

    /**
     * Shows a single-choice dialog whose positions map onto the orderBy array: choosing "Ceny"
     * (index 2), for example, sorts by "price", remembers 2 as the preselection, refilters and
     * closes the dialog. It does nothing while a load runs, since the adapter is about to be
     * replaced.
     */
    private void onOrderDialog()
    {
        if(itemsOperationRunning) return;

        final CharSequence[] items = {"Jména", "Kódu", "Ceny"};
        final String[] orderBy = {"name", "catalog_id", "price"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Řadit dle");
        builder.setSingleChoiceItems(items, lastOrderItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Keeps the index within the three-entry arrays.
                if(item >= 0 && item <= 2) {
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
