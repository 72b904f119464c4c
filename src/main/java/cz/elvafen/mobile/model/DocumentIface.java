/*
 * Read-only view of a document's id, URL, page count, size and type.
 */
package cz.elvafen.mobile.model;

public interface DocumentIface {
    public int getId();
    public String getUrl();
    public int getPageCount();
    public long getSize();
    public int getType();
}
