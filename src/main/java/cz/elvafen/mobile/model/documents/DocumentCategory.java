/*
 * A document category read from JSON with its id, name and document list; marshallForDb stores
 * only the id and name, never the list.
 */
package cz.elvafen.mobile.model.documents;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DocumentCategory {

    /**
     * With no SerializedName, the JSON keys are the field names "id" and "data".
     */
    @Expose
    public int id;

    @Expose @SerializedName("nazev")
    public String name;

    @Expose
    public List<Document> data;

    public ContentValues marshallForDb() {
        ContentValues v = new ContentValues();
        v.put(DocumentDbHelper.DocumentCategory.CAT_ID, id);
        v.put(DocumentDbHelper.DocumentCategory.NAME, name);
        return v;
    }
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
}
