/*
 * Shows one locally stored order: its items in a cursor-backed list with a footer of totals with
 * and without VAT, plus buttons to send, delete or edit its notes. The order row id arrives as an
 * intent extra; onCreate loads the order and its item cursor, and onResume rebuilds the footer and
 * re-queries the items each time the screen returns. Sending runs on a background task that posts
 * the order to the API and, on an accepted reply, hands the server id and code to the orders
 * helper's checkout. The ViewFlipper shows its first child for a cart and its second for any other
 * status.
 */
package cz.elvafen.mobile.items.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.API;
import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.items.Item;
import cz.elvafen.mobile.items.ItemDetailActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.zenvetra.lib.QuitableActivity;

import org.json.JSONObject;

public class OrderDetailActivity extends QuitableActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Turns a net total into one with 20% VAT added, e.g. 1000 becomes 1200.
	 */
	private static BigDecimal vatMultiplier = new BigDecimal("1.2");

	static DecimalFormat formatter = new DecimalFormat("###,###.##");

	private View footerTotalRow;
	private ListView itemListView;

	private Order order;
	private OrderDetailAdapter orderItemsAdapter;

	private long currentOrderDbId = -1; 
	
	ProgressDialog progressDialog;
	ViewFlipper viewFlipper;
	
	TextView title;
	
	static {
		// Spaces become the grouping separator, with at most two decimals, e.g. 1234567.891 prints
		// as 1 234 567 followed by the locale's decimal separator and 89.
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);

		currentOrderDbId = getIntent().getIntExtra("EXTRA_ORDER_ID", -1);

		
		if (currentOrderDbId == -1)
			finish();

		order = ElvafenManager.getInstance().getOrdersHelper().fetchOrderByKey(currentOrderDbId);

		// The adapter starts on the order's item rows; onResume swaps in a fresh cursor through
		// refresh.
		orderItemsAdapter = new OrderDetailAdapter(this,
				ElvafenManager.getInstance().getOrdersHelper().getOrderItemsCursor(order.dbId));

		itemListView = (ListView) findViewById(R.id.order_detail_list);

		// This first footer is added before setAdapter; updateTotalRow later replaces it with a
		// freshly filled one.
		footerTotalRow = LayoutInflater.from(this).inflate(R.layout.order_detail_row_total, null);
		itemListView.addFooterView(footerTotalRow);

		itemListView.setAdapter(orderItemsAdapter);
		itemListView.setOnItemClickListener(this);
		
		if ( API.loggedUser != null ) {
			TextView userNameTextView = (TextView) findViewById(R.id.user_name);
			TextView userCompanyTextView = (TextView) findViewById(R.id.user_company);
			
			userNameTextView.setText(API.loggedUser.firstName + " " + API.loggedUser.surname);
			userCompanyTextView.setText(API.loggedUser.company);
		}

		Button sendButton = (Button) findViewById(R.id.order_detail_button);
		sendButton.setOnClickListener(this);

		Button deleteButton = (Button) findViewById(R.id.order_delete);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.order_notes).setOnClickListener(this);
		
		
		viewFlipper = (ViewFlipper) findViewById(R.id.order_detail_flipper);
		title = (TextView) findViewById(R.id.order_detail_code);
		
		// A cart stays on the first flipper child with a generic title; other statuses jump to the
		// second child without animation and show the order code.
		if ( order.status == Order.Status.Cart.ordinal() ) {
			title.setText(getString(R.string.order_detail_title_cart));
		} else {
			title.setText(getString(R.string.order_detail_title, order.code));
			
			viewFlipper.setAnimateFirstView(false);
			viewFlipper.showNext();
		}
	}

	@Override
	public void onResume() {
		// The footer is recomputed before the refresh, because refresh may delete the order and
		// finish the activity when no items are left.
		updateTotalRow();
		
		if ( orderItemsAdapter != null )
			orderItemsAdapter.refresh();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Changing the cursor to null closes the adapter's current cursor.
		if ( orderItemsAdapter != null )
			orderItemsAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_delete:
			deleteOrderAndLeave();
			break;
		case R.id.order_notes:
			// Request code 1; a result code of 1 from the note screen makes onActivityResult
			// reload the order so its notes are current.
			startActivityForResult(new Intent(this, OrderNoteDetailActivity.class).putExtra("EXTRA_NOTE_ROWID", currentOrderDbId), 1);
			break;

		case R.id.order_detail_button:
			
			// send only when online
			if ( !API.isConnected(getApplicationContext()) ) {
				Toast.makeText(this, "Telefon je offline. Připojte se k síti.", Toast.LENGTH_SHORT).show();
			} else {
				// Indeterminate and not cancelable; onPostExecute dismisses it whatever the
				// outcome.
				progressDialog = ProgressDialog.show(this, "Odesílání", "Probíhá odesílání", true, false);
				new SendOperation().execute();				
			}
			
			break;
		default:
			// Any other clicked view moves the flipper to its next child.
			viewFlipper.showNext();
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The totals footer carries no holder tag, so clicks on it are ignored.
		OrderItemViewHolder holder = (OrderItemViewHolder)view.getTag();
		if ( holder != null ) {
			Intent intent = new Intent(this, ItemDetailActivity.class);
			intent.putExtra("EXTRA_PART_ID", holder.item.id);
			// Only a cart opens the item screen for editing; every other status opens it
			// read-only.
			if ( order.status == Order.Status.Cart.ordinal() )
				intent.putExtra("EXTRA_PART_PURPOSE", C.PURPOSE_ORDER);
			else 
				intent.putExtra("EXTRA_PART_PURPOSE", C.PURPOSE_READONLY);
			
			intent.putExtra("EXTRA_PART_COUNT", holder.item.count);
			startActivity(intent);
		}
	}

	private class OrderDetailAdapter extends CursorAdapter {
		LayoutInflater inflater;

		public OrderDetailAdapter(Context context, Cursor c) {
			super(context, c);

			inflater = LayoutInflater.from(context);
		}

		/**
		 * An order with no item rows left, for example after its last item was removed on the item
		 * screen, is deleted and the screen closed; otherwise the new cursor replaces and closes
		 * the old one.
		 */
		public void refresh() {
			Cursor c = ElvafenManager.getInstance().getOrdersHelper().getOrderItemsCursor(order.dbId);
			if ( c.getCount() < 1) {
				c.close();
				deleteOrderAndLeave();
			} else
				changeCursor(c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View innerView = inflater.inflate(R.layout.order_detail_list, null);
			OrderItemViewHolder holder = new OrderItemViewHolder();

			holder.item_name = (TextView) innerView.findViewById(R.id.order_detail_name);
			holder.item_count = (TextView) innerView.findViewById(R.id.order_detail_list_item_count);
			holder.item_price = (TextView) innerView.findViewById(R.id.order_detail_price);
			holder.item_description = (TextView) innerView.findViewById(R.id.order_detail_description);

			innerView.setTag(holder);

			return innerView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Only the id and count come from the row; name, catalog id and unit price are looked
			// up in the local catalog for each bound row.
			Order.Item item = new Order.Item(cursor);
			OrderItemViewHolder holder = (OrderItemViewHolder) view.getTag();
			holder.item = item;
			holder.item_count.setText("Počet: " + item.count);
			
			Item i = ElvafenManager.getInstance().getItemsHelper().fetchItemById(item.id); 
			
			holder.item_price.setText(i.price + " " + getString(R.string.currency) + " / Ks");
			holder.item_name.setText(i.name);
			holder.item_description.setText(i.catalogId);

		}
	}

	private static class OrderItemViewHolder {
		TextView item_name, item_count, item_price, item_description;
		Order.Item item;
	};

	private void updateTotalRow() {

		if (footerTotalRow != null && order != null) {
			// The footer is removed and inflated again so the new totals replace the old row and
			// it stays last in the list.
			boolean removed = itemListView.removeFooterView(footerTotalRow);
			Log.i("updateTotalRow", "Removed: " + removed);

			footerTotalRow = LayoutInflater.from(this).inflate(R.layout.order_detail_row_total, null);

			BigDecimal totalPrice = order.getTotalPrice();

			((TextView) footerTotalRow.findViewById(R.id.total_price))
					.setText(formatter.format(totalPrice) + " " + getString(R.string.currency));
			((TextView) footerTotalRow.findViewById(R.id.total_price_vat))
					.setText(formatter.format(totalPrice.multiply(vatMultiplier)) + " " + getString(R.string.currency));

			itemListView.addFooterView(footerTotalRow);

			orderItemsAdapter.notifyDataSetChanged();
		}
	}

	private void deleteOrderAndLeave() {
		ElvafenManager.getInstance().getOrdersHelper().delete(order.dbId);
		
		Intent data = new Intent();
		// The row id goes back under DELETE with result code 1, which makes the order list
		// re-query its cursor.
		data.putExtra("DELETE", order.dbId);
		
		setResult(1, data);
		finish();
	}
	
	private class SendOperation extends AsyncTask<Void, Boolean, Boolean> {
		private JSONObject result;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			boolean success = false;
			try {
				if (ElvafenManager.getInstance().api != null) {
					result = ElvafenManager.getInstance().api.sendOrder(order);

					// Both ok and update count as accepted; a reply without a status counts as
					// fail.
					String status = result.optString("status", "fail");
					if ( result != null && (status.equalsIgnoreCase("ok") 
							|| status.equalsIgnoreCase("update")) ) {
						// Passes the server id and code to checkout, falling back to -1 and XXX
						// when the reply lacks them.
						ElvafenManager.getInstance().getOrdersHelper()
								.checkout(result.optInt("id", -1), result.optString("code","XXX"));

						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if ( result ) {
				// On success the flipper shows the sent view and the title shows the code returned
				// by the server.
				viewFlipper.showNext();
				title.setText(getString(R.string.order_detail_title, this.result.optString("code","XXX")));
			} else {
				Toast.makeText(OrderDetailActivity.this, "Při odesílání nastala chyba.", Toast.LENGTH_SHORT)
				.show();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a reload; any other result keeps the order already loaded.
		switch (resultCode) {
		case 1:
			order = ElvafenManager.getInstance().getOrdersHelper().fetchOrderByKey(currentOrderDbId);
			break;
		}
    }

}
