/*
 * Owns the local SQLite database for technical documentation, with four tables for categories,
 * subcategories, products and files. The nested classes hold each table's column names and CREATE
 * statement. The model classes use those names both to build ContentValues for inserts and to read
 * rows back from a Cursor. The query methods open the database for reading, each one filtering a
 * single table by one id or type column, and return a cursor already moved to its first row, or
 * null on any exception. Products link to subcategories through _subCatId and to a parent product
 * through _productId, and files link to products through _productId.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema creation and version handling come from SQLiteOpenHelper. The file is created and
 * onCreate runs on the first getReadableDatabase or getWritableDatabase call, not in the
 * constructor.
 */
public class ServiceDocDbHelper extends SQLiteOpenHelper {

    /**
     * Renaming the file makes the helper create a fresh, empty database and run onCreate again.
     */
    private static final String DB_NAME = "db_tech_documentation.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
     * wipes every table.
     */
    private static final int DB_VERSION = 1;

    public ServiceDocDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the four schemas declares a foreign key, so the order of creation does not
        // matter to SQLite.
        db.execSQL(Category.CREATE_TABLE);
        db.execSQL(Subcategory.CREATE_TABLE);
        db.execSQL(Product.CREATE_TABLE);
        db.execSQL(File.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Discards all rows in all four tables, whatever the old and new version numbers are, then
        // rebuilds the empty schema through onCreate. IF EXISTS keeps the upgrade from throwing
        // when a table is absent.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Category.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Subcategory.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Product.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + File.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns all category rows with the cursor on the first row, or null if opening or querying
     * the database throws. An empty table still gives a non-null cursor with no rows, so callers
     * check getCount as well as null, and they close the cursor. The database stays open under
     * the cursor until the helper is closed. The other query methods follow the same contract.
     */
    public Cursor queryCategories(boolean serviceContract) {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The Category(Cursor) constructor reads CAT_ID, NAME, TEXT, TYPE_ID, PICTURE_ID,
            // ORDER and IMAGE_URL, so each of these must stay in this projection.
            String[] columns = {Category.ID, Category.CAT_ID, Category.NAME, Category.TEXT,
                    Category.TYPE_ID, Category.PICTURE_ID, Category.ORDER, Category.DIR_ID,
                    Category.IMAGE_URL};
            // There is no selection and no ORDER BY, so rows come back in SQLite's own order, not
            // sorted by the _order column.
            c = db.query(Category.TABLE_NAME, columns, null, null, null, null, null);
            c.moveToFirst();
        } catch (Exception ignored) {
            c = null;
        }
        return c;
    }

    /**
     * Returns subcategory rows whose _catId equals categoryId; the serviceContract argument does
     * not affect the query.
     */
    public Cursor querySubcategories(boolean serviceContract, int categoryId) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {Subcategory.ID, Subcategory.CAT_ID, Subcategory.SUBCAT_ID,
                    Subcategory.NAME, Subcategory.PICTURE_ID, Subcategory.ORDER,
                    Subcategory.IMAGE_URL};
            String where = Subcategory.CAT_ID + " = ?";
            // Selection arguments are bound as text. Because _catId has integer affinity, SQLite
            // converts "5" to 5 before comparing, so categoryId 5 matches rows stored with the
            // integer 5.
            String[] whereParams = {String.valueOf(categoryId)};
            cursor = db.query(Subcategory.TABLE_NAME, columns, where, whereParams, null, null,
                    null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns every product row, including rows whose _productId is not 0, which queryProducts
     * leaves out.
     */
    public Cursor queryAllProducts(boolean serviceContract) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            // The same sixteen-column projection is repeated in each product query. It must keep
            // every column that Product(Cursor) reads, so change the lists together.
            String[] columns = {Product.ROW_ID, Product.ID,
                    Product.SUBCATEGORY_ID,Product.PRODUCT_ID, Product.CODE, Product.NAME, Product.DESC,
                    Product.TEXT, Product.PRICE, Product.VAT, Product.PICTURE_ID, Product.ORDER,
                    Product.DIR_ID, Product.VARIANTS, Product.IMAGE_URL, Product.POWER};
            cursor = db.query(Product.TABLE_NAME, columns, null, null, null, null,
                    null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns only rows in the given subcategory whose _productId is 0. For subcategory 3, a row
     * with _subCatId 3 and _productId 0 is returned; a row with _subCatId 3 and _productId 12 is
     * not, and selectProductVariants(12) returns it instead.
     */
    public Cursor queryProducts(boolean serviceContract, int subcategoryID) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {Product.ROW_ID, Product.ID,
                    Product.SUBCATEGORY_ID,Product.PRODUCT_ID, Product.CODE, Product.NAME, Product.DESC,
                    Product.TEXT, Product.PRICE, Product.VAT, Product.PICTURE_ID, Product.ORDER,
                    Product.DIR_ID, Product.VARIANTS, Product.IMAGE_URL, Product.POWER};
            String where = Product.SUBCATEGORY_ID + " = ? AND " + Product.PRODUCT_ID
                    + " = ?";
            // The second placeholder is bound to the fixed "0" for the _productId condition.
            String[] whereParams = {String.valueOf(subcategoryID), "0"};
            cursor = db.query(Product.TABLE_NAME, columns, where, whereParams, null, null,
                    null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Matches on _itemId, the id that Product.marshallForDb writes, not on the _id row key. The
     * column has no unique constraint, so a product inserted twice yields two rows, and the cursor
     * starts at the first.
     */
    public Cursor queryProduct(int id) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {Product.ROW_ID, Product.ID,
                    Product.SUBCATEGORY_ID, Product.PRODUCT_ID, Product.CODE, Product.NAME, Product.DESC,
                    Product.TEXT, Product.PRICE, Product.VAT, Product.PICTURE_ID, Product.ORDER,
                    Product.DIR_ID, Product.VARIANTS, Product.IMAGE_URL, Product.POWER};
            String where = Product.ID + " = ?";
            String[] whereParams = {String.valueOf(id)};
            cursor = db.query(Product.TABLE_NAME, columns, where, whereParams, null, null,
                    null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns rows whose _productId equals productId, which is the same column that queryProducts
     * requires to be 0.
     */
    public Cursor selectProductVariants(int productId) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {Product.ROW_ID, Product.ID, Product.SUBCATEGORY_ID, Product.PRODUCT_ID,
                    Product.CODE, Product.NAME, Product.DESC, Product.TEXT, Product.PRICE,
                    Product.VAT, Product.PICTURE_ID, Product.ORDER, Product.DIR_ID,
                    Product.VARIANTS,Product.IMAGE_URL,Product.POWER};
            String where = Product.PRODUCT_ID + " = ?";
            String[] whereParams = {String.valueOf(productId)};

            cursor = db.query(Product.TABLE_NAME, columns, where, whereParams, null, null, null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * _productId holds the productId that was passed to File.marshallForDb when the row was
     * written, not a value taken from the file's JSON.
     */
    public Cursor queryFiles(boolean serviceContract, int productID) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {File.ROW_ID, File.ID, File.PRODUCT_ID, File.FILE_NAME, File.NAME,
                    File.SIZE, File.PAGE_COUNT, File.URL, File.TYPE};
            String where = File.PRODUCT_ID + " = ?";
            String[] whereParams = {String.valueOf(productID)};
            cursor = db.query(File.TABLE_NAME, columns, where, whereParams, null, null, null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Filters on the _type column, which is written from File.TYPE. The argument is bound as text
     * and compared through integer affinity, as in the other queries.
     */
    public Cursor queryFilesByType(int type) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {File.ROW_ID, File.ID, File.PRODUCT_ID, File.FILE_NAME, File.NAME,
                    File.SIZE, File.PAGE_COUNT, File.URL, File.TYPE};
            String where = File.TYPE + " = ?";
            String[] whereParams = {String.valueOf(type)};
            cursor = db.query(File.TABLE_NAME, columns, where, whereParams, null, null, null);
            cursor.moveToFirst();
        } catch (Exception ignored) {
            cursor = null;
        }

        return cursor;
    }
    /**
     * Returns every file row with no filter, under the same cursor-or-null contract as the other
     * queries.
     */
    public Cursor selectAllFiles() {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {File.ROW_ID, File.ID, File.PRODUCT_ID, File.FILE_NAME, File.NAME,
                    File.SIZE, File.PAGE_COUNT, File.URL, File.TYPE};

            c = db.query(File.TABLE_NAME, columns, null, null, null, null, null);
            c.moveToFirst();
        } catch (Exception e) {
            e.getStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * Column names and schema of the _category table. _catId holds the category's own id and _id
     * is the SQLite row key. Both Category.marshallForDb and ServiceDocsWrapper.marshallForDb
     * write into this table.
     */
    public static final class Category {

        public static final String TABLE_NAME = "_category";

        public static final String ID = "_id";
        public static final String  TYPE_ID= "_typeId";
        public static final String  CAT_ID= "_catId";
        public static final String NAME = "_name";
        public static final String TEXT = "_text";
        public static final String DESC = "_description";
        public static final String PICTURE_ID = "_pictureId";
        public static final String ORDER = "_order";
        public static final String DIR_ID = "_dirId";
        public static final String IMAGE_URL = "_imageUrl";
        public static final String SHOW = "_show";
        public static final String CREATED = "_created";
        public static final String ISVAILLANT = "_isElvafen";
          /**
           * The marshal methods write only part of these columns. DESC, SHOW, CREATED and the last
           * integer column are never put by the model classes, so inserts leave them NULL.
           */
          private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
                + ID + " integer primary key, "
                + CAT_ID + " integer, "
                + NAME + " text, "
                + TEXT + " text, "
                + DESC + " text, "
                + PICTURE_ID + " integer, "
                + ORDER + " integer, "
                + TYPE_ID + " integer, "
                + DIR_ID + " integer, "
                + SHOW + " integer, "
                + CREATED + " text, "
                + IMAGE_URL + " text, "
                + ISVAILLANT + " integer"
                + ");";

    }

    /**
     * Column names and schema of the _subcategory table. querySubcategories selects rows through
     * the CAT_ID column.
     */
    public static final class Subcategory {

        public static final String TABLE_NAME = "_subcategory";

        public static final String ID= "_id";
        public static final String SUBCAT_ID = "_subCatId";
        public static final String CAT_ID = "_catId";
        public static final String NAME = "_name";
        public static final String PICTURE_ID = "_pictureId";
        public static final String ORDER = "_order";
        public static final String IMAGE_URL = "_imageUrl";

        private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
                + ID + " integer primary key, "
                + SUBCAT_ID + " integer, "
                + CAT_ID + " integer, "
                + NAME + " text, "
                + PICTURE_ID + " integer, "
                + ORDER + " integer, "
                + IMAGE_URL + " text);";

    }

    /**
     * Column names and schema of the product table. ROW_ID is the SQLite row key, ID holds the
     * product's id, and PRODUCT_ID points at another product's ID, or is 0 on the rows that
     * queryProducts lists.
     */
    public static final class Product {

        public static final String TABLE_NAME = "product";

        public static final String ROW_ID = "_id";
        public static final String ID = "_itemId";
        public static final String SUBCATEGORY_ID = "_subCatId";
        public static final String PRODUCT_ID = "_productId";
        public static final String CODE = "_code";
        public static final String NAME = "_name";
        public static final String DESC = "_desc";
        public static final String TEXT = "_text";
        public static final String PRICE = "_price";
        public static final String VAT = "_vat";
        public static final String PICTURE_ID = "_pictureId";
        public static final String ORDER = "_order";
        public static final String DIR_ID = "_dirId";
        public static final String VARIANTS = "_variants";

        public static final String IMAGE_URL = "_imageUrl";
        public static final String POWER = "_power";


        /**
         * PRICE and VAT are declared integer but receive doubles. Under SQLite integer affinity,
         * 21.5 stays a real value and 21.0 is stored as 21, and Cursor.getDouble reads back 21.5
         * and 21.0 respectively.
         */
        private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key, "
                + ID + " integer, "
                + SUBCATEGORY_ID + " integer, "
                + CODE + " text, "
                + NAME + " text, "
                + DESC + " text, "
                + TEXT + " text, "
                + PRICE + " integer, "
                + VAT + " integer, "
                + PICTURE_ID + " integer, "
                + ORDER + " integer, "
                + DIR_ID + " integer, "
                + VARIANTS + " integer, "
                + PRODUCT_ID + " integer, "
                + POWER + " text, "
                + IMAGE_URL + " text);";

    }

    /**
     * Column names and schema of the file table. ROW_ID is the row key, ID holds the file's id,
     * and PRODUCT_ID ties each file to the product id passed to File.marshallForDb.
     */
    public static final class File {

        public static final String TABLE_NAME = "file";

        public static final String ROW_ID = "_id";
        public static final String ID = "_fileId";
        public static final String PRODUCT_ID = "_productId";
        public static final String FILE_NAME = "_fileName";
        public static final String NAME = "_name";
        public static final String DIR_ID = "_dirId";
        public static final String COMPANY_ID = "_companyId";
        public static final String TECHNICIAN_ID = "_technicianId";
        public static final String SELLER_ID = "_sellerId";
        public static final String SERVICE_COMPANY_ID = "_serviceCompId";
        public static final String ADMIN_ID = "_adminId";
        public static final String DESC = "_desc";
        public static final String TYPE = "_type";
        public static final String APPLICATION = "_application";
        public static final String CHECKSUM = "_checksum";
        public static final String SIZE = "_size";
        public static final String PAGE_COUNT = "_pageCount";
        public static final String ALTERED_VERSION = "_alteredVersion";
        public static final String ORDER = "_order";
        public static final String DATE = "_date";
        public static final String ASSIGNED_ID = "_assignedId";
        public static final String FILE_ICON = "_fileIcon";
        public static final String FILE_EXTENSION = "_fileExt";
        public static final String CREATED_DATE = "_created";
        public static final String URL = "_url";
        public static final String LOCAL_URI = "_localUri";

        /**
         * Of these columns, File.marshallForDb fills only thirteen, including ROW_ID left for
         * SQLite to assign. The company, technician, seller, date, extension and local URI columns
         * stay NULL on insert.
         */
        private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key, "
                + ID + " integer, "
                + PRODUCT_ID + " integer, "
                + FILE_NAME + " text, "
                + NAME + " text, "
                + DIR_ID + " integer, "
                + COMPANY_ID + " integer, "
                + TECHNICIAN_ID + " integer, "
                + SELLER_ID + " integer, "
                + SERVICE_COMPANY_ID + " integer, "
                + ADMIN_ID + " integer, "
                + DESC + " text, "
                + TYPE + " integer, "
                + APPLICATION + " text, "
                + CHECKSUM + " text, "
                + SIZE + " integer, "
                + PAGE_COUNT + " integer, "
                + ALTERED_VERSION + " integer, "
                + ORDER + " integer, "
                + DATE + " integer, "
                + ASSIGNED_ID + " integer, "
                + FILE_ICON + " text, "
                + FILE_EXTENSION + " text, "
                + CREATED_DATE + " text, "
                + URL + " text, "
                + LOCAL_URI + " text);";

    }
}
