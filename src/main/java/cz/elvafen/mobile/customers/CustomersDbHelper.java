/*
 * Keeps each user's customers, with their notes and installed products, in three SQLite tables
 * linked by customer_id, and offers a cursor query plus get, set and delete methods for each
 * table. List methods return open cursors placed on the first row for adapters to use. Single-row
 * getters copy one row into a Customer, Note or Product and close their cursor. The set methods
 * take a purpose constant that picks between inserting a new row, which writes the generated id
 * back into the object, and updating the row the object already names.
 */
package cz.elvafen.mobile.customers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.C;

/**
 * SQLite store for the users' customers, their notes and installed products. Times are stored in
 * seconds.
 */
public class CustomersDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "customers";
    /**
     * onUpgrade drops and recreates all tables.
     */
    public static final int VERSION = 1;

    /**
     * Column order must match the positions read by Customer(Cursor).
     */
    public static final String TABLE_NAME = "customers";
    /**
     * _id is the INTEGER PRIMARY KEY, so SQLite assigns it on insert; it is the value insert
     * returns and the id the list adapter passes to item clicks.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
        + "'_id' INTEGER PRIMARY KEY, "
        + "'user_id' INT, "
        + "'name' TEXT, "
        + "'surname' TEXT, "
        + "'email' TEXT, "
        + "'address' TEXT, "
        + "'phone' TEXT, "
        + "'company' TEXT"
    + ");";
    /**
     * Same order as the CREATE statement, so cursor positions 0 to 7 line up with what
     * Customer(Cursor) reads.
     */
    private static final String[] CUSTOMER_COLUMNS = new String[]{"_id", "user_id", "name", "surname", "email", "address", "phone", "company"};

    /**
     * Column order must match the positions read by Customer.Note(Cursor).
     */
    public static final String NOTES_TABLE_NAME = "customer_notes";
    /**
     * Notes hold customer_id, which deleteCustomer uses to remove them along with their customer;
     * created_at and modified_at are in seconds.
     */
    public static final String NOTES_TABLE_CREATE = "CREATE TABLE " + NOTES_TABLE_NAME + " ("
        + "'_id' INTEGER PRIMARY KEY, "
        + "'customer_id' INT, "
        + "'user_id' INT, "
        + "'created_at' INT, "
        + "'modified_at' INT, "
        + "'text' TEXT"
    + ");";
    private static final String[] NOTE_COLUMNS = new String[]{"_id", "customer_id", "user_id", "created_at", "modified_at", "text"};

    /**
     * Column order must match the positions read by Customer.Product(Cursor).
     */
    public static final String PRODUCTS_TABLE_NAME = "customer_products";
    public static final String PRODUCTS_TABLE_CREATE = "CREATE TABLE " + PRODUCTS_TABLE_NAME + " ("
        + "'_id' INTEGER PRIMARY KEY, "
        + "'customer_id' INT, "
        + "'user_id' INT, "
        + "'server_id' INT, "
        + "'product_id' INT, "
        + "'created_at' INT, "
        + "'warranty_number' TEXT, "
        + "'acc1' INT, "
        + "'acc2' INT, "
        + "'acc3' INT, "
        + "'note' TEXT"
    + ");";
    /**
     * Same order as the CREATE statement, positions 0 to 10, as read by Customer.Product(Cursor).
     */
    private static final String[] PRODUCT_COLUMNS = new String[]{"_id", "customer_id", "user_id", "server_id", "product_id", "created_at", "warranty_number", "acc1", "acc2", "acc3", "note"};

    public CustomersDbHelper(Context context) {
        // With no cursor factory the default is used; VERSION decides whether onUpgrade runs when
        // the database file already exists.
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and builds all three tables.
        db.execSQL(TABLE_CREATE);
        db.execSQL(NOTES_TABLE_CREATE);
        db.execSQL(PRODUCTS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each upgrade discards all stored customers, notes and products; IF EXISTS lets the drops
        // succeed even when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PRODUCTS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Customers of the logged-in user, by surname and name.
     */
    public Cursor getCustomersCursor() {
        // Requires a logged-in user, since API.loggedUser.id is read here, and returns only rows
        // whose user_id matches it. The caller owns the open cursor; CustomerListFragment passes
        // it to changeCursor, which closes the previous cursor.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, CUSTOMER_COLUMNS, "user_id = ?",
            new String[]{ API.loggedUser.id+"" }, null, null, "surname, name");
        // Leaves the cursor on the first row, or past the end when the user has no customers.
        cursor.moveToFirst();
        return cursor;
    }

    public Customer getCustomer(long dbId) {
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, CUSTOMER_COLUMNS, "_id = ?",
            new String[]{ dbId+"" }, null, null, null);
        // Expects a row with this id; Customer(cursor) reads its fields by position from the
        // current row.
        cursor.moveToFirst();
        Customer customer = new Customer(cursor);
        // Closed once the row has been copied into the object, so the caller gets no open cursor.
        cursor.close();
        return customer;
    }

    /**
     * purpose C.PURPOSE_NEW inserts a new row and sets customer.dbId, C.PURPOSE_EDIT updates the row customer.dbId.
     */
    public void setCustomer(Customer customer, int purpose) {
        ContentValues values = new ContentValues();
        values.put("name", customer.name);
        values.put("surname", customer.surname);
        values.put("email", customer.email);
        values.put("address", customer.address);
        values.put("phone", customer.phone);
        values.put("company", customer.company);

        SQLiteDatabase db = getWritableDatabase();
        switch (purpose) {
        case C.PURPOSE_NEW:
            // user_id is written only on insert, so an edit never moves a customer to another
            // user.
            values.put("user_id", customer.userId);
            // insert returns the new _id, or -1 when it fails, and that value becomes
            // customer.dbId.
            customer.dbId = db.insert(TABLE_NAME, null, values);
            break;
        case C.PURPOSE_EDIT:
            // The id is bound as text, e.g. dbId 42 becomes "42"; a purpose other than these two
            // leaves the database untouched.
            db.update(TABLE_NAME, values, "_id = ?", new String[]{ customer.dbId+"" });
            break;
        }
    }

    /**
     * Deletes the customer with its notes and products.
     */
    public void deleteCustomer(long dbId) {
        SQLiteDatabase db = getWritableDatabase();
        // Notes and products are matched on customer_id with the same dbId, so none are left
        // behind pointing at the removed customer.
        db.delete(TABLE_NAME, "_id = ?", new String[]{ dbId+"" });
        db.delete(NOTES_TABLE_NAME, "customer_id = ?", new String[]{ dbId+"" });
        db.delete(PRODUCTS_TABLE_NAME, "customer_id = ?", new String[]{ dbId+"" });
    }

    /**
     * Notes of one customer, last modified first.
     */
    public Cursor getNotesCursor(long customerDbId) {
        Cursor cursor = getReadableDatabase().query(NOTES_TABLE_NAME, NOTE_COLUMNS, "customer_id = ?",
            new String[]{ customerDbId+"" }, null, null, "modified_at DESC, _id DESC");
        cursor.moveToFirst();
        return cursor;
    }

    public Customer.Note getNote(long dbId) {
        Cursor cursor = getReadableDatabase().query(NOTES_TABLE_NAME, NOTE_COLUMNS, "_id = ?",
            new String[]{ dbId+"" }, null, null, null);
        cursor.moveToFirst();
        Customer.Note note = new Customer.Note(cursor);
        cursor.close();
        return note;
    }

    /**
     * purpose C.PURPOSE_NEW inserts a new note created now, C.PURPOSE_EDIT updates the text of note.dbId. Both set
     * the modification time to now.
     */
    public void setNote(Customer.Note note, int purpose) {
        // Seconds since the epoch by integer division; e.g. 5999 ms gives 5.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("text", note.text);
        // Written for both purposes, so an edit moves the note to the top of getNotesCursor's
        // order.
        values.put("modified_at", now);

        SQLiteDatabase db = getWritableDatabase();
        switch (purpose) {
        case C.PURPOSE_NEW:
            values.put("customer_id", note.customerId);
            values.put("user_id", note.userId);
            // created_at is written only on insert, so an edit keeps the original creation time.
            values.put("created_at", now);
            note.dbId = db.insert(NOTES_TABLE_NAME, null, values);
            break;
        case C.PURPOSE_EDIT:
            db.update(NOTES_TABLE_NAME, values, "_id = ?", new String[]{ note.dbId+"" });
            break;
        }
    }

    public void deleteNote(long dbId) {
        getWritableDatabase().delete(NOTES_TABLE_NAME, "_id = ?", new String[]{ dbId+"" });
    }

    /**
     * Installed products of one customer, in the order they were added.
     */
    public Cursor getProductsCursor(long customerDbId) {
        Cursor cursor = getReadableDatabase().query(PRODUCTS_TABLE_NAME, PRODUCT_COLUMNS, "customer_id = ?",
            new String[]{ customerDbId+"" }, null, null, "_id");
        cursor.moveToFirst();
        return cursor;
    }

    public Customer.Product getProduct(long dbId) {
        Cursor cursor = getReadableDatabase().query(PRODUCTS_TABLE_NAME, PRODUCT_COLUMNS, "_id = ?",
            new String[]{ dbId+"" }, null, null, null);
        cursor.moveToFirst();
        Customer.Product product = new Customer.Product(cursor);
        cursor.close();
        return product;
    }

    /**
     * purpose C.PURPOSE_NEW inserts a new product (created now unless createdAt is set) and sets
     * product.dbId, C.PURPOSE_EDIT updates warranty number, accessories and note, C.PURPOSE_SET_SERVER_ID updates the server
     * id; C.PURPOSE_EDIT and C.PURPOSE_SET_SERVER_ID act on the row product.dbId.
     */
    public void setProduct(Customer.Product product, int purpose) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        switch (purpose) {
        case C.PURPOSE_NEW:
            values.put("customer_id", product.customerId);
            values.put("user_id", product.userId);
            // server_id is taken from the object on insert and can later be changed on its own
            // with C.PURPOSE_SET_SERVER_ID.
            values.put("server_id", product.serverId);
            values.put("product_id", product.productId);
            // A set createdAt keeps its own time, otherwise the current time is used; either is
            // turned from milliseconds to seconds, e.g. 90500 ms is stored as 90.
            values.put("created_at", (product.createdAt != null
                    ? product.createdAt.getTime() : System.currentTimeMillis()) / 1000);
            values.put("warranty_number", product.warrantyNumber);
            values.put("acc1", product.acc1);
            values.put("acc2", product.acc2);
            values.put("acc3", product.acc3);
            values.put("note", product.note);
            product.dbId = db.insert(PRODUCTS_TABLE_NAME, null, values);
            break;
        // customer_id, user_id, server_id, product_id and created_at keep their inserted values.
        case C.PURPOSE_EDIT:
            values.put("warranty_number", product.warrantyNumber);
            values.put("acc1", product.acc1);
            values.put("acc2", product.acc2);
            values.put("acc3", product.acc3);
            values.put("note", product.note);
            db.update(PRODUCTS_TABLE_NAME, values, "_id = ?", new String[]{ product.dbId+"" });
            break;
        case C.PURPOSE_SET_SERVER_ID:
            // Only server_id is written; the rest of the row stays as it was.
            values.put("server_id", product.serverId);
            db.update(PRODUCTS_TABLE_NAME, values, "_id = ?", new String[]{ product.dbId+"" });
            break;
        }
    }

    public void deleteProduct(long dbId) {
        // Removes only this product; its customer and that customer's notes remain.
        getWritableDatabase().delete(PRODUCTS_TABLE_NAME, "_id = ?", new String[]{ dbId+"" });
    }
}
