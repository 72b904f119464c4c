/*
 * Reads a document file record from JSON into public fields, using -1 and empty strings for absent
 * values. It then answers questions about the file: whether it hangs under a category or a
 * product, whether it is technical information or a price list, and whether it is valid and
 * already stored. As a DocumentIface it reports its own id, page count and size, gives its parent
 * category as its type, and resolves its URL through Asset. Two files are equal when both id and
 * checksum match.
 */
package cz.elvafen.mobile.documents;

import cz.elvafen.mobile.C;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.model.DocumentIface;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocFile implements DocumentIface {
	public DocFile(JSONObject data) {
		// Defaults are set before the try block, so a field whose read throws keeps -1 or "" while
		// the fields read before the failure keep their values.
		id = -1;
		parent_id = -1;
		parent_product_id = -1;
		asset_id = -1;
		pages = -1;
		size = -1;
		type = "";
		description = "";
		checksum = "";
		try {
			// id is the only required key; if it is missing, getInt throws and every other field
			// keeps its default.
			id = data.getInt("id");
			if (data.has("parent_category")) {
				parent_id = data.getInt("parent_category");
			}
			if (data.has("parent_product")) {
				parent_product_id = data.getInt("parent_product");
			}
			if (data.has("asset_id")) {
				asset_id = data.getLong("asset_id");
			}
			if (data.has("pages")) {
				// optInt with -1 turns a "pages" value that is not a number into -1 instead of
				// aborting the whole parse.
				pages = data.optInt("pages", -1);
			}
			if (data.has("size")) {
				size = data.optLong("size", -1);
			}
			if (data.has("name")) {
				name = data.getString("name");
			}
			if (data.has("type")) {
				// Lower-casing first lets the single comparison below map both "null" and "NULL"
				// text to an empty type.
				type = data.getString("type").toLowerCase();
				if (type.equals("null"))
					type = "";
			}
			if (data.has("description")) {
				description = data.getString("description");
			}
			if (data.has("date")) {
				JSONArray dt = data.getJSONArray("date");
				// The date array is read as [year, month, day] with a four-digit year and a 1-based
				// month, shifted to the years since 1900 and the 0-based month the constructor
				// expects: [2012, 3, d] gives year 112 and month 2.
				date = new Date(dt.getInt(0) - 1900, dt.getInt(1) - 1, dt.getInt(2));
			}
		} catch (Exception ex) {
			System.err.println(data.toString());
			ex.printStackTrace(System.err);
		}
	}

	public int id;

	public int parent_id;

	public int parent_product_id;

	public long asset_id;

	public int pages;

	public long size;

	public String type;

	public String name;

	public String description;

	/**
	 * The constructor leaves the checksum empty, so equals compares ids and this empty value
	 * unless something else sets it.
	 */
	public String checksum;

	public Date date;

	public boolean hasCategory() {
		return parent_id != -1;
	}

	public boolean hasProduct() {
		return parent_product_id != -1;
	}

	public boolean isTi(){
		return parent_id == C.CATEGORY_TI_ID;
	}

	public boolean isPriceList(){
		return parent_id == C.CATEGORY_PRICES_ID;
	}

	boolean validate() {
		boolean rtn = true;
		if (id == -1) {
			rtn = false;
		}
		// A file is valid when it has an id, at least one parent (category or product), and an
		// asset id.
		if (parent_product_id == -1 && parent_id == -1) {
			rtn = false;
		}
		if (asset_id == -1)
			rtn = false;
		return rtn;
	}

	boolean isDownloaded() {
		// validate runs first, so an invalid file always counts as not downloaded; the storage
		// check is made with the file's own id and the "pdf" extension, not with asset_id.
		return validate() && ElvafenManager.getInstance().api.Asset_SD(id, "pdf");
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * The URL of the file's asset, asked of the main API, so call it off the UI thread.
	 */
	@Override
	public String getUrl() {
		return Asset.urlOf(asset_id, "pdf");
	}

	@Override
	public int getPageCount() {
		return pages;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public int getType() {
		// The type reported to DocumentIface is the parent category id, which is -1 for files that
		// hang only under a product.
		return parent_id;
	}

	@Override
	public boolean equals(Object other) {
		boolean rtn = false;
		if (other instanceof DocFile) {
			DocFile anotherFile = (DocFile) other;
			rtn = (this.id == anotherFile.id && this.checksum.equals(anotherFile.checksum)) ? true : false;
		}
		return rtn;
	}
}
