/*
 * Owns one SQLite table, "parts", in a database of the same name, and provides the cursor queries
 * that feed the item list. Returned cursors are already moved to their first row and belong to the
 * caller; the list adapter closes them through changeCursor, while fetchItemById closes its own.
 * Raising VERSION makes onUpgrade drop and recreate the table, which discards every stored item.
 */
package cz.elvafen.mobile.items;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvetra.lib.StringOptimization;
import cz.elvafen.mobile.C;

public class ItemsDbHelper extends SQLiteOpenHelper {


    /**
     * The projection used by every query. It includes "_id" because CursorAdapter requires that
     * column, and "_name" is the column the text search runs against.
     */
    private static final String[] ITEM_COLUMNS = new String[]{"_id", "_name", "id", "catalog_id", "name", "notes", "price", "publicPrice", "groupPrice"};
    public static final String TABLE_NAME = "parts";
    public static final int VERSION = 6;

    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + "'_id' INTEGER PRIMARY KEY, "
            + "'_name' TEXT, "
            + "'id' INT, 'catalog_id' INT, 'name' TEXT, 'notes' TEXT, "
            + "'price' INT, "
            + "'publicPrice' INT, "
            + "'groupPrice' TEXT"
            + ");";

    public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private static final String LIKE_CLAUSE = "%s LIKE '%%%s%%'";

    public ItemsDbHelper(Context ctx) {
        // Any increase of VERSION over the installed value triggers onUpgrade.
        super(ctx, TABLE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop and onCreate
        db.execSQL(TABLE_DROP);
        onCreate(db);
    }

    /**
     * Builds the ORDER BY clause from the sort code and direction; for example,
     * (C.PARTS_SORT_PRICE, false) gives "price DESC".
     */
    public Cursor getCursor(int orderType, boolean asc) {
        String order = asc ? "ASC" : "DESC";
        // any other sort code orders by name
        switch (orderType) {
            case C.PARTS_SORT_CATALOG_ID:
                order = "catalog_id " + order;
                break;
            case C.PARTS_SORT_PRICE:
                order = "price " + order;
                break;
            default:
                order = "name " + order;
                break;
        }

        Cursor c;
        // The first getReadableDatabase call is a probe: if opening the database throws, the
        // method returns null instead of a cursor.
        try {
            getReadableDatabase();
        }catch(Exception e) {
            return null;
        }
        c = getReadableDatabase().query(TABLE_NAME, ITEM_COLUMNS, null, null, null, null,  order);
        c.moveToFirst();
        return c;
    }

    public Cursor getItemByKey(int dbId) {
        // The int is concatenated with "" to produce the string selection argument.
        Cursor c = getReadableDatabase().query(TABLE_NAME, ITEM_COLUMNS, "_id = ?", new String[] {"" + dbId}, null, null, null);
        c.moveToFirst();
        System.err.println("Item fetch by key: "  + c.getCount());
        return c;
    }

    public Item fetchItemById(int id) {
        Cursor c = getReadableDatabase().query(TABLE_NAME, ITEM_COLUMNS, "id = ?", new String[] {"" + id}, null, null, null);
        c.moveToFirst();
        System.err.println("Item fetch by ID: "  + c.getCount());
        // The Item is built from the first row, and the cursor is closed immediately after.
        Item item = new Item(c);
        c.close();
        return item;
    }

    public Cursor getCursorByColumnContent(String column, String contained) {
        return getCursorByColumnContent(column, contained, null);
    }

    /**
     * A null search becomes "", giving the pattern "%%". When the column contains "name", the text
     * first passes through removeAccentsAndLowercase. orderBy is used verbatim, and null leaves
     * the row order to SQLite.
     */
    public Cursor getCursorByColumnContent(String column, String contained, String orderBy) {
        Cursor c;
        if(contained == null) contained = "";
        if(column.contains("name")) {
            column.replace("name", "_name");
            contained = StringOptimization.removeAccentsAndLowercase(contained);
        }

        // The pattern is bound through "?" arguments rather than concatenated into the SQL, and
        // matching any one of the three columns is enough.
        String where = "_name LIKE ? OR notes LIKE ? OR catalog_id LIKE ?";
        String pattern = "%" + contained + "%";

        c = getReadableDatabase().query(TABLE_NAME, ITEM_COLUMNS, where, new String[] {pattern, pattern, pattern}, null, null, orderBy);
        c.moveToFirst();
        return c;
    }
}
