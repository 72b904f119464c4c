/*
 * Keeps orders and their item lines in two SQLite tables of one database, and drops and rebuilds
 * both on any version upgrade. Most reads and every cart operation are scoped to
 * API.loggedUser.id, and the returned cursors start on the first row and are left for the caller
 * to close. Bulk loading needs a fixed call order: prepareBulkInsert opens a writable database,
 * starts a transaction and builds the InsertHelpers, then insert() and insertItem() use them,
 * doneBulkInsert marks success, and closeBulkInsert commits or rolls back and closes.
 * fetchCartOrder finds or creates the user's status 0 row and caches it, the cart methods edit
 * item lines under its row id, and checkout promotes that row to a placed order.
 */
package cz.elvafen.mobile.items.orders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cz.elvafen.mobile.API;
import cz.elvafen.mobile.ElvafenManager;

/**
 * SQLite store for orders and their items. An order row with status 0 is the logged-in user's
 * cart, and cartOrder caches that row between calls for the user in cartUserId.
 */
public class OrdersDbHelper extends SQLiteOpenHelper {
    
    public static final String DATABASE_NAME = "orders";
    /**
     * Any version change runs onUpgrade, which drops both tables, so every stored order and cart
     * is lost.
     */
    public static final int VERSION = 7;
    
    public static final String TABLE_NAME = "orders";
    /**
     * '_id' is the local row id that order_items._order_id points to, while 'id' holds order.id,
     * which is -1 for a cart until checkout; created_at is stored in seconds.
     */
    public static final String TABLE_CREATE = "CREATE TABLE "+TABLE_NAME+" ("
        + "'_id' INTEGER PRIMARY KEY, "
        + "'id' INT, "
        + "'user_id' INT, "
        + "'code' TEXT, "
        + "'notes' TEXT, "
        + "'items_version' INT, "
        + "'created_at' INT, "
        + "'received_at' INT, "
        + "'status' INT"
    + ");";
    public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    
    public static final String ITEMS_TABLE_NAME = "order_items";
    /**
     * The UNIQUE pair allows one row per item per order, and addItem relies on it to turn a
     * repeated add into a count increase.
     */
    public static final String ITEMS_TABLE_CREATE = "CREATE TABLE "+ITEMS_TABLE_NAME+" ("
        + "'_id' INTEGER PRIMARY KEY, "
        + "'_order_id' INT, "
        + "'item_id' INT, "
        + "'count' INT, "
        + "CONSTRAINT 'order_item' UNIQUE ('_order_id', 'item_id')"
    + ");";
    public static final String ITEMS_TABLE_DROP = "DROP TABLE IF EXISTS " + ITEMS_TABLE_NAME;
    
    
    /**
     * These positions follow ORDER_COLUMNS, so they are valid only for cursors queried with that
     * projection.
     */
    public static final int COLUMN_ROWID         = 0;
    public static final int COLUMN_ID            = 1;
    public static final int COLUMN_USER_ID       = 2;
    public static final int COLUMN_CODE          = 3;
    public static final int COLUMN_NOTES         = 4;
    public static final int COLUMN_ITEMS_VERSION = 5;
    public static final int COLUMN_CREATED_AT    = 6;
    public static final int COLUMN_RECEIVED_AT   = 7;
    public static final int COLUMN_STATUS        = 8;
    private static final String[] ORDER_COLUMNS  = new String[]{"_id", "id", "user_id", "code", "notes", "items_version", "created_at", "received_at", "status"};
    
    /**
     * A cart is status 0, which has no constant here; checkout writes 1 (STATUS_NEW) as a literal.
     */
    public static final int STATUS_NEW           = 1;
    public static final int STATUS_OFFLINE       = 2;
    public static final int STATUS_ONLINE        = 3;
    
    
    /**
     * Positions within ITEM_COLUMNS.
     */
    public static final int ITEMS_COLUMN_ROWID     = 0;
    public static final int ITEMS_COLUMN_ORDER_ROWID = 1;
    public static final int ITEMS_COLUMN_ITEM_ID  = 2;
    public static final int ITEMS_COLUMN_COUNT     = 3;
    
    public static final String[] ITEM_COLUMNS = new String[]{"_id", "_order_id", "item_id", "count"};
    
    
    /**
     * Null until prepareBulkInsert runs, and shared by insert() and insertItem().
     */
    private DatabaseUtils.InsertHelper insert;
    private DatabaseUtils.InsertHelper itemsInsert;
    /**
     * The database holding the open bulk transaction, which doneBulkInsert and closeBulkInsert
     * finish.
     */
    private SQLiteDatabase insertDb;
    
    private Order cartOrder;
    /**
     * Stores the user the cached cart belongs to, so a user change forces a reload.
     */
    private long cartUserId;
    
    public OrdersDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL(ITEMS_TABLE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TABLE_DROP);
        db.execSQL(ITEMS_TABLE_DROP);
        onCreate(db);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.i("SQL", "onOpen Orders");
    }
    
    /**
     * The cart is included and comes first because status sorts ascending, with statuses 1, 2 and
     * 3 after it and the newest created_at first within each status.
     */
    public Cursor getCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ORDER_COLUMNS, "user_id = ?", 
            new String[]{ API.loggedUser.id+"" },  null, null, "status, created_at DESC, code DESC");
        Log.i("SQL", "Query count:" + cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }
    
    /**
     * Takes the first non-cart row in the same order as getCursor, so the lowest status wins
     * before the date: an older status 1 order comes before a newer status 3 order.
     */
    public Order getLastOrder() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ORDER_COLUMNS, "user_id = ? AND status != 0", 
            new String[]{ API.loggedUser.id+"" },  null, null, "status, created_at DESC, code DESC");
        Log.i("SQL", "Query count:" + cursor.getCount());
        cursor.moveToFirst();
        Order order = new Order(cursor);
        cursor.close();
        return order;
    }
    
    /**
     * Matches item rows by the order's local '_id', not by its 'id' column.
     */
    public Cursor getOrderItemsCursor(int orderRowId) {
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor cursor = db.query(ITEMS_TABLE_NAME, ITEM_COLUMNS, "_order_id = ?", 
            new String[]{ orderRowId+"" },  null, null, null);
        cursor.moveToFirst();
        return cursor;
    }
    
    /**
     * Looks the order up by its local row id.
     */
    public Order fetchOrderByKey(long _id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ORDER_COLUMNS, "_id = ?", 
            new String[]{ _id+"" },  null, null, null);
        cursor.moveToFirst();
        Order order = new Order(cursor);
        cursor.close();
        return order;
    }
    
    
    //Prepare bulk insert
    private void prepareInsert(SQLiteDatabase db) {
        insert = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
        itemsInsert = new DatabaseUtils.InsertHelper(db, ITEMS_TABLE_NAME);
    }
    
    /**
     * Must be paired with closeBulkInsert, which ends this transaction and closes the database.
     */
    public void prepareBulkInsert() {
        insertDb = this.getWritableDatabase();
        insertDb.beginTransaction();
        prepareInsert(insertDb);
    }
    
    /**
     * Only marks the transaction as successful; without this call, closeBulkInsert rolls back
     * every row inserted since prepareBulkInsert.
     */
    public void doneBulkInsert() {
        if(insertDb != null) {
            insertDb.setTransactionSuccessful();
        }
    }
    
    /**
     * Assumes prepareBulkInsert has run, because both helpers are used without a null check;
     * endTransaction commits only if doneBulkInsert ran.
     */
    public void closeBulkInsert() {
        insert.close();
        itemsInsert.close();
        if(insertDb != null) {
            insertDb.endTransaction();
            insertDb.close();
        }
    }
    
    // Requires prepareBulkInsert() to have been called first.
    public long insert(Order order) {
        // Stays -1 when no bulk insert is prepared or the order is null.
        long rowId = -1; 
        
        if(insert != null && order != null) {
            // InsertHelper bind indexes are 1-based
            insert.prepareForInsert();
            // Binding null to '_id' lets SQLite assign the row id.
            insert.bindNull(1);
            insert.bind(2, order.id);
            // user_id is taken from the logged user, not from the order object.
            insert.bind(3, API.loggedUser.id);
            insert.bind(4, order.code);
            insert.bind(5, order.notes);
            insert.bind(6, order.itemsVersion);
            Log.i("DB_insert_seconds", ""+order.date.getTime()/1000);
            // Milliseconds become whole seconds, so 90500 ms is stored as 90.
            insert.bind(7, order.date.getTime()/1000);
            // received_at is always inserted as null.
            insert.bindNull(8);
            insert.bind(9, order.status);
            rowId = insert.execute();
            
            Log.d("SQL", "Inserted order: " + rowId);
            // Item lines are linked to the order through the row id that execute() just returned.
            for (Order.Item item : order.getItems()) {
                insertItem(item, rowId);
            }
        }
        
        return rowId;
    }
    
    /* (non-javadoc)
    *  Cart and Order are essentially the same - Order with status=0 is
    *  current user's Cart.
    */
    public long createCart() {
        // A cart row uses -1 for id and items_version, leaves code, notes and received_at null,
        // and stamps created_at in seconds; db.insert returns the new row id, or -1 on failure.
        ContentValues dummyOrder = new ContentValues();
        dummyOrder.put("id", -1);
        dummyOrder.put("user_id", API.loggedUser.id);
        dummyOrder.put("items_version", -1);
        dummyOrder.put("created_at", System.currentTimeMillis()/1000);
        dummyOrder.put("status", 0);
        
        SQLiteDatabase db = this.getWritableDatabase();
        long rowId = db.insert(TABLE_NAME, null, dummyOrder);
        
        return rowId;
    }
    
    /**
     * SQLite errors are logged and swallowed, and an id with no row updates nothing.
     */
    public void updateNote(long orderId, String desc) {
        SQLiteDatabase db = null;
        
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("notes", desc);
            db.update(TABLE_NAME, values, "_id = ?", new String[]{""+orderId});
            
        } catch (SQLiteException e) {
            Log.d("SQL", "", e);
        }
    }
    
    /**
     * Deletes the order row and its item lines by local row id, and drops the cached cart if it
     * was that row, so the next fetchCartOrder reloads it or creates a new one.
     */
    public void delete(int orderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "_id = ?", new String[]{""+orderId});
        db.delete(ITEMS_TABLE_NAME, "_order_id = ?", new String[]{""+orderId});
        
        if(cartOrder != null && cartOrder.dbId == orderId) {
            cartOrder = null;
        }
    }
    
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only carts (status 0) and their items are kept. Since there is no user filter, every
        // user's other orders go.
        db.delete(TABLE_NAME, "status!=0", null);
        // Removes every item line whose order row is gone, including lines orphaned by earlier
        // deletes.
        db.delete(ITEMS_TABLE_NAME, "_order_id NOT IN (SELECT _id FROM " + TABLE_NAME + ")", null);
    }
    
    /**
     * Uses the bulk InsertHelper, so prepareBulkInsert must have run, and the row joins that
     * transaction.
     */
    public long insertItem(Order.Item item, long rowId) {
        // InsertHelper bind indexes are 1-based
        itemsInsert.prepareForInsert();
        itemsInsert.bindNull(1);
        itemsInsert.bind(2, rowId);
        itemsInsert.bind(3, item.id);
        itemsInsert.bind(4, item.count);
        
        long itemRowId = itemsInsert.execute();
        Log.d("SQL", "Inserted order item: " + itemRowId);
        
        return itemRowId;
    }
    
    /**
     * Tries a plain insert first; if the order already has the item, the UNIQUE constraint throws
     * and the catch adds to the existing count instead. For example, with item 5 at count 2,
     * addItem(5, cart, 3) leaves count 5. Other SQLite errors are ignored.
     */
    public void addItem(long itemId, long orderRowId, int count) {
        SQLiteDatabase db = null;
        
        try {
            db = this.getWritableDatabase();
            db.execSQL("INSERT INTO "+ITEMS_TABLE_NAME+" ('_order_id', 'item_id', 'count') VALUES ("+orderRowId+", "+itemId+", "+count+")");
        } catch (SQLiteConstraintException e) {
            db.execSQL("UPDATE order_items SET count = count + "+count+" WHERE _order_id = ? AND item_id = ?", 
                new String[]{""+orderRowId, ""+itemId});
        } catch (SQLiteException e) {
        }
    }
    
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private Cursor getCartOrder() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, ORDER_COLUMNS, "status = 0 AND user_id = ?", 
            new String[]{ API.loggedUser.id+"" },  null, null, null);
        cursor.moveToFirst();
        Log.d("SQL", "Querying cart order: " + cursor.getCount());
        return cursor;
    }
    
    public Order fetchCartOrder() {
        
        // The cart is looked up once per logged-in user and then cached. delete() and checkout()
        // clear it.
        if(cartOrder == null || cartUserId != API.loggedUser.id) {
            cartUserId = API.loggedUser.id;
            Cursor c = getCartOrder();
            // With no cart row, one is created, then requery reruns the same query so the cursor
            // sees the new row before moveToFirst.
            if(c.getCount() <= 0) {
                createCart();
                c.requery();
                c.moveToFirst();
            }
            // If several cart rows exist, the first one returned is used.
            cartOrder = new Order(c);
            c.close();
        }
        
        return cartOrder;
    }
    
    /**
     * Adds a single unit.
     */
    public void addCartItem(long itemId) {
        addCartItem(itemId, 1);
    }
    
    /**
     * The insert goes through ElvafenManager's orders helper, and adding an item already in the
     * cart raises its count.
     */
    public void addCartItem(long itemId, int count) {
        Log.d("SQL", "Adding an item into cart");
        
        fetchCartOrder();
        
        // Skips the write when the cart row has no valid row id.
        if(cartOrder != null && cartOrder.dbId != -1) {
            ElvafenManager.getInstance().getOrdersHelper().addItem(itemId, cartOrder.dbId, count);
        }
    }
    
    /**
     * Deletes the whole item line, whatever its count.
     */
    public void removeCartItem(long itemId) {
        fetchCartOrder();
        
        if(cartOrder != null && cartOrder.dbId != -1) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(ITEMS_TABLE_NAME, "_order_id = ? AND item_id = ?", 
                new String[]{""+cartOrder.dbId, ""+itemId});
        }
    }
    
    /**
     * Sets an absolute count rather than adding to it; if the item is not in the cart, nothing
     * changes.
     */
    public void changeCountCartItem(long itemId, int count) {
        fetchCartOrder();
        
        if(cartOrder != null && cartOrder.dbId != -1) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("count", count);
            db.update(ITEMS_TABLE_NAME, values, "_order_id = ? AND item_id = ?",  
                new String[]{""+cartOrder.dbId, ""+itemId});
        }
    }
    
    /**
     * Turns the cart into a placed order: status 0 becomes 1 (STATUS_NEW) with the given id and
     * code. Only the logged-in user's cart is matched, and the next fetchCartOrder creates a fresh
     * cart.
     */
    public void checkout(int orderId, String code) {
        SQLiteDatabase db = null;
        
        try {
            db = this.getWritableDatabase();
            // The cart's item lines stay keyed by its unchanged '_id', so they become the placed
            // order's items.
            db.execSQL("UPDATE orders SET id = ?, code = ?, status = 1 WHERE status = 0 AND user_id = ?",
                new Object[]{orderId, code, API.loggedUser.id});
            // The cache is cleared only after the update succeeds; if it throws, the cached cart
            // is kept.
            cartOrder = null;
        } catch (SQLiteException e) {
        } finally {
            // The database is closed whether or not the update succeeded.
            if(db != null)
                db.close();
        }
    }
    
}
