/*
 * Gson target for a document listing: a count and the category list under "file".
 */
package cz.elvafen.mobile.model.documents;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Files {
    @Expose
    public int count;

    @Expose
    public List<DocumentCategory> file;
}
