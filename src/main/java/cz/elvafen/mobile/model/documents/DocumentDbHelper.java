/*
 * Defines the SQLite schema for documents and categories in one database, and the column-name
 * constants that the Document and DocumentCategory models use to read and write rows. Each select
 * method returns a cursor already on its first row, or null if anything throws. Any version
 * upgrade drops both tables and creates them again.
 */
package cz.elvafen.mobile.model.documents;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DocumentDbHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "db_documents.db";

    public static class Document {
        public static final String TABLE_NAME = "documents";

        /**
         * ID is the local row id, while DOC_ID holds the document's own id from Document.ID.
         */
        public static final String ID = "_id";
        public static final String DOC_ID = "_docId";
        /**
         * The column that selectDocuments filters on.
         */
        public static final String DIR_ID = "_dir";
        public static final String NAME = "_name";
        public static final String DESC = "_desc";
        public static final String SIZE = "_size";
        public static final String DATE = "_date";
        public static final String TYPE = "_type";
        public static final String PAGE_COUNT = "_page_count";
        public static final String CHECKSUM = "_checksum";
        public static final String ALTERED_VERSION = "_altered_version";
        public static final String URL = "_url";

        private static final String CREATE_TABLE =
                "create table " + TABLE_NAME + " (" +
                        ID + " integer primary key, " +
                        DOC_ID + " integer, " +
                        NAME + " text, " +
                        DESC + " text, " +
                        SIZE + " integer, " +
                        DATE + " text, " +
                        TYPE + " integer, " +
                        PAGE_COUNT + " integer, " +
                        CHECKSUM + " text, " +
                        ALTERED_VERSION + " integer, " +
                        DIR_ID + " integer, " +
                        URL + " integer);";

        /**
         * Document(Cursor) reads columns by name, so the order of this array does not matter to
         * it.
         */
        public static final String[] projection = {
                ID, DOC_ID, DIR_ID, NAME, DESC, SIZE, DATE, TYPE, PAGE_COUNT, CHECKSUM, ALTERED_VERSION, DIR_ID, URL
        };
    }

    public static class DocumentCategory {
        public static final String TABLE_NAME = "docCategories";

        public static final String ID = "_id";
        /**
         * Holds DocumentCategory.id; ID is only the local row id.
         */
        public static final String CAT_ID = "_catId";
        public static final String NAME = "_name";

        protected static final String CREATE_TABLE =
                "create table " + TABLE_NAME + " (" +
                        ID + " integer primary key, " +
                        CAT_ID + " integer, " +
                        NAME + " text);";

        public static final String[] projection = {
                ID, CAT_ID, NAME
        };
    }


    public DocumentDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DocumentCategory.CREATE_TABLE);
        sqLiteDatabase.execSQL(Document.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // All stored documents and categories are lost on upgrade.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Document.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DocumentCategory.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns null on any failure instead of throwing. Otherwise the cursor is on the first row,
     * or past the end when empty. The database stays open under the cursor until the helper is
     * closed.
     */
    public Cursor selectCategories() {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(DocumentCategory.TABLE_NAME, DocumentCategory.projection, null, null, null, null, null);
            c.moveToFirst();
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    /**
     * Returns documents whose DIR_ID equals the given value, with the same first-row and
     * null-on-failure behaviour as selectCategories.
     */
    public Cursor selectDocuments(int docCategoryId) {
        Cursor c = null;
        String selection = String.valueOf(docCategoryId);
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(Document.TABLE_NAME, Document.projection, Document.DIR_ID + " = ?", new String[]{selection}, null, null, null);
            c.moveToFirst();
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    /**
     * Returns every stored document, unfiltered.
     */
    public Cursor selectAll() {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(Document.TABLE_NAME, Document.projection, null, null, null, null, null);
            c.moveToFirst();
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    /**
     * Filters on the TYPE column; returns null on failure.
     */
    public Cursor selectDocumentsByType(int type) {

        Cursor c = null;
        String selection = String.valueOf(type);
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.query(Document.TABLE_NAME, Document.projection, Document.TYPE + " = ?", new String[]{selection}, null, null, null);
            c.moveToFirst();
        } catch (Exception e) {
            c = null;
        }
        return c;
    }
}
