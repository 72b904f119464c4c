/*
 * Gson holder that pairs a count with one ServiceDocsWrapper item.
 */
package cz.elvafen.mobile.model.techdocuments;

import com.google.gson.annotations.Expose;

public class Items {
    @Expose
    public int count;
    @Expose
    public ServiceDocsWrapper item;
}
