/*
 * Holds one order, built from a local database row or from a server JSON object, and turns it back
 * into JSON for sending. Items and the total are read from the local order-items table keyed by
 * dbId through the ElvafenManager helpers, while the JSON constructor fills both from the server's
 * item map. Status is kept as a Status ordinal so it fits an integer column.
 */
package cz.elvafen.mobile.items.orders;

import android.database.Cursor;
import android.util.Log;

import cz.elvafen.mobile.ElvafenManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	/**
	 * Local row id, -1 until read from a cursor; it keys the item and price queries in getItems
	 * and getTotalPrice.
	 */
	public int dbId = -1;
	public int id = -1;
	public String code = "";
	public String notes = "";
	public boolean sent = false;
	public int itemsVersion = 0;
	public int status = Status.Cart.ordinal();
	public Date date;

	private ArrayList<Item> items;
	private BigDecimal totalPrice;

	/**
	 * Saved by ordinal, so reordering these constants changes the meaning of stored status values.
	 */
	public static enum Status {
		Cart, Unsent, Sent
	}

	public Order(Cursor c) {
		try {
			dbId = c.getInt(OrdersDbHelper.COLUMN_ROWID);
			id = c.getInt(OrdersDbHelper.COLUMN_ID); // from server

			code = c.getString(OrdersDbHelper.COLUMN_CODE);
			notes = c.getString(OrdersDbHelper.COLUMN_NOTES);
			itemsVersion = c.getInt(OrdersDbHelper.COLUMN_ITEMS_VERSION);

			// The created_at column holds seconds, while Date expects milliseconds.
			date = new Date(c.getLong(OrdersDbHelper.COLUMN_CREATED_AT) * 1000);

			status = c.getInt(OrdersDbHelper.COLUMN_STATUS);
		} catch (Exception e) {
			Log.e(null, "Creating Order from cursor failed");
			e.printStackTrace(System.err);
		}
	}

	// construct from JSONObject returned by API (server)
	public Order(JSONObject object) {

		try {
			this.id = object.getInt("id");
			code = object.getString("code");
			sent = object.getBoolean("sent");
			notes = object.getString("notes");
			JSONArray arr = object.getJSONArray("date");
			// The server sends [year, month, day] with a one-based month; this Date constructor
			// wants the year minus 1900 and a zero-based month.
			date = new Date(arr.getInt(0) - 1900, arr.getInt(1) - 1,
					arr.getInt(2));

			JSONObject obj = object.getJSONObject("items");
			int c = obj.names().length();
			items = new ArrayList<Item>(c);

			totalPrice = new BigDecimal(0);

			for (int i = 0; i < c; i++) {
				String sId = obj.names().get(i).toString();

				int id = Integer.parseInt(sId);
				int count = obj.getInt(sId);

				BigDecimal itemPrice;
				// Unit prices come from the local catalog, not from the server reply; each item
				// adds price times count, e.g. price 12.5 and count 3 add 37.5.
				itemPrice = new BigDecimal(ElvafenManager.getInstance()
						.getItemsHelper().fetchItemById(id).price);

				items.add(new Item(id, count, itemPrice));

				totalPrice = totalPrice.add(itemPrice.multiply(new BigDecimal(
						count)));
			}
		} catch (JSONException e) {
			System.err.println(object.toString());
			e.printStackTrace(System.err);
		}

		// An order the server marks as sent becomes Unsent, any other becomes Cart.
		status = sent ? Status.Unsent.ordinal() : Status.Cart.ordinal();
	}

	/**
	 * Sends notes, the date as [full year, one-based month, day] and an id-to-count items map, but
	 * no id or code; getItems loads the items from the database when they are not set yet.
	 */
	public JSONObject getJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("notes", notes);

		JSONArray arr = new JSONArray();
		arr.put(date.getYear() + 1900);
		arr.put(date.getMonth() + 1);
		arr.put(date.getDate());
		o.put("date", arr);

		JSONObject obj = new JSONObject();

		for (Item item : getItems())
			obj.put("" + item.id, item.count);

		o.put("items", obj);

		return o;
	}

	public ArrayList<Item> getItems() {

		// Loaded once and then cached; the loop reads before any move, so it expects
		// getOrderItemsCursor to return a cursor already on its first row.
		if (items == null) {
			Cursor c = ElvafenManager.getInstance().getOrdersHelper()
					.getOrderItemsCursor(dbId);
			items = new ArrayList<Order.Item>(c.getCount());
			while (!c.isAfterLast()) {
				items.add(new Item(c));
				c.moveToNext();
			}
			c.close();
		}
		return items;
	}

	/**
	 * Recomputed from the database on every call using current catalog prices, not Item.price, and
	 * overwrites the stored total.
	 */
	public BigDecimal getTotalPrice() {
		totalPrice = new BigDecimal(0);

		Cursor c = ElvafenManager.getInstance().getOrdersHelper()
				.getOrderItemsCursor(dbId);
		while (!c.isAfterLast()) {
			int id = c.getInt(OrdersDbHelper.ITEMS_COLUMN_ITEM_ID);
			int count = c.getInt(OrdersDbHelper.ITEMS_COLUMN_COUNT);

			cz.elvafen.mobile.items.Item item = ElvafenManager.getInstance()
					.getItemsHelper().fetchItemById(id);

			totalPrice = totalPrice.add(new BigDecimal(item.price)
					.multiply(new BigDecimal(count)));

			c.moveToNext();
		}
		c.close();

		return totalPrice;
	}

	/**
	 * Loads the items first when they are not loaded yet.
	 */
	public int getItemCount() {
		return getItems().size();
	}

	public void addItem() {

	}

	/**
	 * An item id and count; the price stays zero when built from a cursor.
	 */
	public static class Item {
		public BigDecimal price = new BigDecimal(0);
		public int id, count;

		public Item(int id, int count, BigDecimal price) {
			this.id = id;
			this.count = count;
			this.price = price;
		}

		public Item(Cursor c) {
			try {
				id = c.getInt(c.getColumnIndex("item_id"));
				count = c.getInt(c.getColumnIndex("count"));
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

}
