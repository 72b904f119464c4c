/*
 * Holds a customer, its products and its notes. Each can be read from a database cursor row by
 * column position or created empty for a new record. The cursor constructors log and swallow read
 * errors, so a failed read leaves the remaining fields at their defaults. Product can also write
 * itself into a JSON object.
 */
package cz.elvafen.mobile.customers;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class for Customer related data. It is used to encapsulate data records
 * queried from database, store customer's basic data and organize data prior to
 * data push to synchronization server.
 */
public class Customer {

    public long dbId, userId;

    public String name = null, surname = null, email = null, address = null,
	    company = null, phone = null;

    /**
     * Reads columns by position: 0 row id, 1 owning user, 2 to 5 name, surname, email and address,
     * 6 phone and 7 company. On any exception the unread fields keep their initial values, null
     * for the strings.
     */
    public Customer(final Cursor dbCursor) {
	try {
	    this.dbId = dbCursor.getLong(0);
	    this.userId = dbCursor.getLong(1);
	    this.name = dbCursor.getString(2);
	    this.surname = dbCursor.getString(3);
	    this.email = dbCursor.getString(4);
	    this.address = dbCursor.getString(5);
	    this.company = dbCursor.getString(7);
	    this.phone = dbCursor.getString(6);

	} catch (final Exception e) {
	    Log.e("SQL", "", e);
	};
    }

    /**
     * Uses -1 to mean no database row or owner yet. Strings start empty rather than null, so
     * CustomerDetailActivity can call equals("") on a new record's fields.
     */
    public Customer() {
	this.dbId = this.userId = -1;
	this.name = this.surname = this.email = this.address = "";
	this.company = this.phone = "";
    }

    public static class Product {
	public long dbId, customerId, userId, serverId;
	public int productId;
	public java.util.Date createdAt;
	public String warrantyNumber;
	public int acc1, acc2, acc3;
	public String note;

	public Product(final Cursor dbCursor) {
	    try {
		this.dbId = dbCursor.getLong(0);
		this.customerId = dbCursor.getLong(1);
		this.userId = dbCursor.getLong(2);
		this.serverId = dbCursor.getLong(3);
		this.productId = dbCursor.getInt(4);
		// The stored value is in seconds and Date takes milliseconds. For example, 1000 becomes
		// 1,000,000 ms.
		this.createdAt = new java.util.Date(
			dbCursor.getLong(5) * 1000L);
		this.warrantyNumber = dbCursor.getString(6);
		this.acc1 = dbCursor.getInt(7);
		this.acc2 = dbCursor.getInt(8);
		this.acc3 = dbCursor.getInt(9);
		this.note = dbCursor.getString(10);
	    } catch (final Exception e) {
		Log.e("SQL", "", e);
	    };
	}

	public Product() {
	    this.dbId = this.customerId = this.userId = this.serverId = -1;
	    this.productId = -1;
	    this.createdAt = null;
	    this.warrantyNumber = null;
	    this.acc1 = this.acc2 = this.acc3 = 0;
	    this.note = null;
	}

	/**
	 * Leaves out dbId and serverId, so only the owners and the product data go into the object.
	 */
	public JSONObject getJSON() throws JSONException {
	    final JSONObject json = new JSONObject();
	    json.put("customer_id", customerId);
	    json.put("user_id", userId);
	    json.put("product_id", productId);
	    json.put("created_at", createdAt);
	    json.put("warrany_number", warrantyNumber);
	    json.put("acc1", acc1);
	    json.put("acc2", acc2);
	    json.put("acc3", acc3);
	    json.put("note", note);
	    return json;
	}
    }

    public static class Note {
	public long dbId, customerId, userId;
	public java.util.Date createdAt, modifiedAt;
	public String text;

	public Note(final Cursor dbCursor) {
	    try {
		this.dbId = dbCursor.getLong(0);
		this.customerId = dbCursor.getLong(1);
		this.userId = dbCursor.getLong(2);
		this.createdAt = new java.util.Date(
			dbCursor.getLong(3) * 1000L);
		// Uses the same seconds-to-milliseconds conversion as createdAt.
		this.modifiedAt = new java.util.Date(dbCursor.getLong(4) * 1000L);
		this.text = dbCursor.getString(5);
	    } catch (final Exception e) {
		Log.e("SQL", "", e);
	    };
	}

	public Note() {
	    this.dbId = this.customerId = this.userId = -1;
	    this.createdAt = this.modifiedAt = null;
	    this.text = "";
	}
    }
}
