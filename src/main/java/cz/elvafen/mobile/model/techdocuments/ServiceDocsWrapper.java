/*
 * Gson target for one group of categories from the server. marshallForDb stores its id and name,
 * but not the category list or the size, into the _catId and _name columns of the _category table,
 * the same table that Category rows use.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a category group.
 */
public class ServiceDocsWrapper {

    @Expose
    public List<Category> data;
    @Expose
    public int id;
    @Expose
    @SerializedName("nazev")
    public String name;
    @Expose
    @SerializedName("velikost")
    public String size;

    public ContentValues marshallForDb() {
        ContentValues v = new ContentValues();
        v.put(ServiceDocDbHelper.Category.CAT_ID, id);
        v.put(ServiceDocDbHelper.Category.NAME, name);
        return v;
    }
}
