/*
 * Lists all locally stored orders with their date, total and code, marking carts with an icon. On
 * creation a background task calls the API's listOrders with the id of the latest local order, and
 * only on success builds the cursor adapter over the local orders table. Tapping a row opens the
 * order detail for a result, and a returned DELETE extra re-queries the list; onResume also
 * re-queries once the adapter exists.
 */
package cz.elvafen.mobile.items.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.zenvetra.lib.QuitableActivity;

public class OrderListActivity extends QuitableActivity implements AdapterView.OnItemClickListener {

	private OrderAdapter orderAdapter;

	private ProgressDialog progressDialog;

	private ListView orderListView;

	/**
	 * Groups thousands with spaces and keeps at most two decimals, the same as the detail screen's
	 * totals.
	 */
	static DecimalFormat formatter = new DecimalFormat("###,###.##");
	static {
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
		setContentView(R.layout.orders);

		orderListView = (ListView) findViewById(R.id.list_orders);
		orderListView.setOnItemClickListener(this);

		// The id of the most recent local order is the task's only parameter.
		new OrderListOperation().execute(ElvafenManager.getInstance().getOrdersHelper().getLastOrder().id);
	}

	@Override
	public void onResume() {
		// The adapter is null until the first load succeeds, so nothing is re-queried before that.
		if (orderAdapter != null) {
			orderAdapter.refresh();
		}

		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrderViewHolder holder = (OrderViewHolder) view.getTag();

		Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);

		// The detail screen reads this row id with getIntExtra, where -1 means none was given.
		intent.putExtra("EXTRA_ORDER_ID", holder.order.dbId);
		startActivityForResult(intent, 1);
	}

	private class OrderListOperation extends AsyncTask<Integer, Boolean, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog
					.show(OrderListActivity.this, "Načítání objednávek", getString(R.string.data_loading), true, false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean success = true;

			try {
				// Any exception from the request marks the load as failed.
				ElvafenManager.getInstance().api.listOrders(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On failure no adapter is set, so the list stays empty and onResume will not refresh
			// it.
			if (result) {
				orderAdapter = new OrderAdapter(OrderListActivity.this, ElvafenManager.getInstance().getOrdersHelper().getCursor());
				orderListView.setAdapter(orderAdapter);
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private class OrderAdapter extends CursorAdapter {
		LayoutInflater inflater;

		DateFormat format;

		public OrderAdapter(Context context, Cursor c) {
			super(context, c);

			inflater = LayoutInflater.from(context);

			format = android.text.format.DateFormat.getDateFormat(context);

		}

		public void refresh() {
			changeCursor(ElvafenManager.getInstance().getOrdersHelper().getCursor());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View innerView = inflater.inflate(R.layout.orders_row, null);
			OrderViewHolder holder = new OrderViewHolder();

			holder.order_code = (TextView) innerView.findViewById(R.id.order_code);
			holder.order_time = (TextView) innerView.findViewById(R.id.order_time);
			holder.order_price = (TextView) innerView.findViewById(R.id.order_price);

			holder.order_cart = (ImageView) innerView.findViewById(R.id.orders_unsent_icon);

			innerView.setTag(holder);

			return innerView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Each bound row builds an Order and its total, which runs a query over that order's
			// items and one catalog lookup per item.
			Order order = new Order(cursor);

			OrderViewHolder holder = (OrderViewHolder) view.getTag();
			holder.order = order;

			holder.order_time.setText(format.format(order.date));
			holder.order_price.setText(formatter.format(order.getTotalPrice()) + " " + getString(R.string.currency));

			// Carts show a fixed label and the cart icon; other orders show their code, with the
			// icon invisible but still taking its space.
			if (order.status == Order.Status.Cart.ordinal()) {
				holder.order_code.setText("Nová objednávka");
				holder.order_cart.setVisibility(View.VISIBLE);
			} else {
				holder.order_code.setText(order.code);
				holder.order_cart.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static class OrderViewHolder {
		TextView order_code;
		TextView order_time;
		TextView order_price;
		ImageView order_cart;
		Order order;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 1:
			// Only a result from the detail screen that carries DELETE with a row id other than -1
			// re-queries the list.
			if (resultCode == 1 && data.hasExtra("DELETE")) {
				int id = data.getIntExtra("DELETE", -1);
				if (id != -1) {
					orderAdapter.changeCursor(ElvafenManager.getInstance().getOrdersHelper().getCursor());
				}
			}
			break;
		}
	}
}
