/*
 * Holds one immutable document record, filled either by Gson from JSON keys or from a
 * DocumentDbHelper cursor. marshallForDb writes the same fields back under the
 * DocumentDbHelper.Document column names, so reading and writing share one set of columns. ID
 * holds the document id kept in the _docId column, which is separate from the table's own _id.
 */
package cz.elvafen.mobile.model.documents;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.model.DocumentIface;

public class Document implements Parcelable, DocumentIface {
    
    /**
     * Gson fills these final fields by reflection from the named JSON keys.
     */
    @Expose @SerializedName("id")
    public final int ID;
    
    @Expose @SerializedName("nazev")
    public final String NAME;
    
    @Expose @SerializedName("popis")
    public final String DESC;
    
    @Expose @SerializedName("velikost")
    public final long SIZE;
    
    @Expose @SerializedName("datum")
    public final String DATE;
    
    @Expose @SerializedName("typ")
    public final int TYPE;
    
    @Expose @SerializedName("pocet_stranek")
    public final int PAGE_COUNT;
    
    @Expose @SerializedName("checksum")
    public final String CHECKSUM;
    
    @Expose @SerializedName("altered_version")
    public final int ALTERED_VERSION;
    
    @Expose @SerializedName("slozka_id")
    public final int DIR_ID;
    
    @Expose @SerializedName("url")
    public final String URL;

    
    /**
     * Columns are looked up by name, so the cursor's projection must include every one of them, as
     * DocumentDbHelper.Document.projection does.
     */
    public Document(Cursor c) {
        ID = c.getInt(c.getColumnIndex(DocumentDbHelper.Document.DOC_ID));
        NAME = c.getString(c.getColumnIndex(DocumentDbHelper.Document.NAME));
        DESC = c.getString(c.getColumnIndex(DocumentDbHelper.Document.DESC));
        SIZE = c.getLong(c.getColumnIndex(DocumentDbHelper.Document.SIZE));
        DATE = c.getString(c.getColumnIndex(DocumentDbHelper.Document.DATE));
        TYPE = c.getInt(c.getColumnIndex(DocumentDbHelper.Document.TYPE));
        PAGE_COUNT = c.getInt(c.getColumnIndex(DocumentDbHelper.Document.PAGE_COUNT));
        CHECKSUM = c.getString(c.getColumnIndex(DocumentDbHelper.Document.CHECKSUM));
        ALTERED_VERSION = c.getInt(c.getColumnIndex(DocumentDbHelper.Document.ALTERED_VERSION));
        DIR_ID = c.getInt(c.getColumnIndex(DocumentDbHelper.Document.DIR_ID));
        URL = c.getString(c.getColumnIndex(DocumentDbHelper.Document.URL));
    }

    /**
     * The local _id is left out, so an insert gets a fresh row id.
     */
    public ContentValues marshallForDb() {
        ContentValues v = new ContentValues();
        v.put(DocumentDbHelper.Document.DOC_ID, ID);
        v.put(DocumentDbHelper.Document.NAME, NAME);
        v.put(DocumentDbHelper.Document.DESC, DESC);
        v.put(DocumentDbHelper.Document.SIZE, SIZE);
        v.put(DocumentDbHelper.Document.DATE, DATE);
        v.put(DocumentDbHelper.Document.TYPE, TYPE);
        v.put(DocumentDbHelper.Document.PAGE_COUNT, PAGE_COUNT);
        v.put(DocumentDbHelper.Document.CHECKSUM, CHECKSUM);
        v.put(DocumentDbHelper.Document.ALTERED_VERSION, ALTERED_VERSION);
        v.put(DocumentDbHelper.Document.DIR_ID, DIR_ID);
        v.put(DocumentDbHelper.Document.URL, URL);
        return v;
    }

    

    /**
     * The result comes from the API's Asset_SD for this document's ID and the string "pdf".
     */
    public boolean isDownloaded() {
        return ElvafenManager.getInstance().api.Asset_SD(ID, "pdf");
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {

    }

    /**
     * Required by Parcelable; newArray returns an array of the requested size.
     */
    public static final Parcelable.Creator<Document> CREATOR
            = new Parcelable.Creator<Document>() {
        public Document createFromParcel(Parcel in) {
            return null;
        }

        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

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
