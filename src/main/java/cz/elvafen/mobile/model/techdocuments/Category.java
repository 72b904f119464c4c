/*
 * Holds one documentation category and moves it between three forms: server JSON (read here
 * through org.json, or by Gson through the @SerializedName keys), a row of the _category table
 * read from a Cursor, and ContentValues for inserting that row. Either constructor sets the scalar
 * fields once. Neither constructor touches the subcategories or products lists, so those stay null
 * unless Gson or other code assigns them.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Category {

    @Expose
    @SerializedName("id")
    public final int ID;
    @Expose
    @SerializedName("nazev")
    public final String NAME;
    @Expose
    @SerializedName("text")
    public final String TEXT;
    @Expose
    @SerializedName("typ_id")
    public final int TYPE_ID;
    @Expose
    @SerializedName("obrazek_id")
    public final int PICTURE_ID;
    @Expose
    @SerializedName("poradi")
    public final int ORDER;
    @Expose
    @SerializedName("image_url")
    public final String IMAGE_URL;

    /**
     * marshallForDb does not write these nested lists, so storing a category does not store its
     * subcategories or products.
     */
    @Expose
    @SerializedName("slozky")
    public List<Subcategory> subcategories;
    @Expose
    @SerializedName("produkty")
    public List<Product> products;


    /**
     * optInt and optString fall back to defaults instead of throwing when a key is absent, so a
     * partial object still builds a Category.
     */
    public Category(JSONObject jsonObject) {
        ID = jsonObject.optInt("id");
        NAME = jsonObject.optString("nazev");
        TEXT = jsonObject.optString("text");

        PICTURE_ID = jsonObject.optInt("obrazek_id");
        ORDER = jsonObject.optInt("poradi");
        TYPE_ID = jsonObject.optInt("typ_id");
        IMAGE_URL = jsonObject.optString("image_url");
    }

    /**
     * The cursor must already sit on a row that has all seven columns read here, as the cursor
     * from queryCategories does. A column missing from the projection makes getColumnIndex return
     * -1 and the getter fail. ID comes from _catId, not from the _id row key.
     */
    public Category(Cursor c) {
        ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Category.CAT_ID));
        NAME = c.getString(c.getColumnIndex(ServiceDocDbHelper.Category.NAME));
        TEXT = c.getString(c.getColumnIndex(ServiceDocDbHelper.Category.TEXT));
        TYPE_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Category.TYPE_ID));
        PICTURE_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Category.PICTURE_ID));
        ORDER = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Category.ORDER));
        IMAGE_URL = c.getString(c.getColumnIndex(ServiceDocDbHelper.Category.IMAGE_URL));
    }

    /**
     * _id is not put, so SQLite assigns the row key itself. Inserting category 7 twice gives two
     * rows that both have _catId 7, and the Cursor constructor reads each of them back as ID 7.
     */
    public ContentValues marshallForDb() {
        ContentValues values = new ContentValues();
        values.put(ServiceDocDbHelper.Category.CAT_ID, ID);
        values.put(ServiceDocDbHelper.Category.TYPE_ID, TYPE_ID);
        values.put(ServiceDocDbHelper.Category.NAME, NAME);
        values.put(ServiceDocDbHelper.Category.TEXT, TEXT);
        values.put(ServiceDocDbHelper.Category.PICTURE_ID, PICTURE_ID);
        values.put(ServiceDocDbHelper.Category.ORDER, ORDER);
        values.put(ServiceDocDbHelper.Category.IMAGE_URL, IMAGE_URL);
        return values;
    }
}
