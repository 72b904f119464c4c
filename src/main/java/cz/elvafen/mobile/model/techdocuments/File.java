/*
 * Represents one document file of a product, filled by Gson from server JSON or rebuilt from a row
 * of the file table, and written back to that table through marshallForDb. Its getters implement
 * DocumentIface, so code that handles documents generically reads the id, URL, size, page count
 * and type through them. The owning product id is not part of the JSON mapping: it is supplied
 * when the row is written and read back from the row.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.elvafen.mobile.model.DocumentIface;

@SuppressWarnings("UnusedDeclaration")
public class File implements DocumentIface {

    @Expose
    @SerializedName("id")
    public int ID;
    @Expose
    @SerializedName("soubor")
    public String FILE_NAME;
    @Expose
    @SerializedName("nazev")
    public String NAME;
    @Expose
    @SerializedName("slozka_id")
    public int DIR_ID;
    @Expose
    @SerializedName("checksum")
    public String CHECKSUM;
    @Expose
    @SerializedName("velikost")
    public long SIZE;
    @Expose
    @SerializedName("pocet_stranek")
    public int PAGE_COUNT;
    @Expose
    @SerializedName("altered_version")
    public String ALTERED_VERSION;
    @Expose
    @SerializedName("poradi")
    public String ORDER;
    @Expose
    @SerializedName("soubor_ikonka")
    public String FILE_ICON;
    @Expose
    @SerializedName("url")
    public String URL;
    @Expose
    @SerializedName("typ")
    public int TYPE;
    public int PRODUCT_ID;

    /**
     * Reads seven columns. Every other field, such as PAGE_COUNT, CHECKSUM or ORDER, keeps its
     * Java default of 0 or null, so getPageCount returns 0 for a File built from a row. The cursor
     * must carry these columns, as the file queries in ServiceDocDbHelper do.
     */
    public File(Cursor c) {

        ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.File.ID));
        PRODUCT_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.File.PRODUCT_ID));
        FILE_NAME = c.getString(c.getColumnIndex(ServiceDocDbHelper.File.FILE_NAME));
        NAME = c.getString(c.getColumnIndex(ServiceDocDbHelper.File.NAME));
        SIZE = c.getLong(c.getColumnIndex(ServiceDocDbHelper.File.SIZE));
        URL = c.getString(c.getColumnIndex(ServiceDocDbHelper.File.URL));
        TYPE = c.getInt(c.getColumnIndex(ServiceDocDbHelper.File.TYPE));

    }

    /**
     * Writes the productId argument, not the PRODUCT_ID field. File 40 stored with productId 12
     * becomes _fileId 40 and _productId 12, and queryFiles with 12 then finds it. _id is left for
     * SQLite to assign.
     */
    public ContentValues marshallForDb(int productId) {
        ContentValues v = new ContentValues();
        v.put(ServiceDocDbHelper.File.ID, getId());
        v.put(ServiceDocDbHelper.File.PRODUCT_ID, productId);
        v.put(ServiceDocDbHelper.File.FILE_NAME, FILE_NAME);
        v.put(ServiceDocDbHelper.File.NAME, NAME);
        v.put(ServiceDocDbHelper.File.DIR_ID, DIR_ID);
        v.put(ServiceDocDbHelper.File.CHECKSUM, CHECKSUM);
        v.put(ServiceDocDbHelper.File.SIZE, getSize());
        v.put(ServiceDocDbHelper.File.PAGE_COUNT, PAGE_COUNT);
        v.put(ServiceDocDbHelper.File.ALTERED_VERSION, ALTERED_VERSION);
        v.put(ServiceDocDbHelper.File.ORDER, ORDER);
        v.put(ServiceDocDbHelper.File.FILE_ICON, FILE_ICON);
        v.put(ServiceDocDbHelper.File.URL, URL);
        v.put(ServiceDocDbHelper.File.TYPE, TYPE);
        return v;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public String getUrl() {
        return URL;
    }

    @Override
    public int getPageCount() {
        return PAGE_COUNT;
    }

    @Override
    public long getSize() {
        return SIZE;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
