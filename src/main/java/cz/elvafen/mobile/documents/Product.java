/*
 * Reads a product record from JSON into public fields. As a DocumentIface a product stands for its
 * picture: its id and JPG URL come from asset_img_id, and its page count, size and type are all 0.
 * validate accepts it only when both id and parent category were read.
 */
package cz.elvafen.mobile.documents;

import cz.elvafen.mobile.model.DocumentIface;

import org.json.JSONObject;

public class Product implements DocumentIface {
	
	public Product(JSONObject data) {
		id = -1;
		parent_category = -1;
		asset_img_id = -1;
		try {
			id = data.getInt("id");
			// Keys are read in order (id, parent_category, name); a missing one throws, and the
			// fields after it keep their defaults, with name left null.
			parent_category = data.getInt("parent_category");
			name = data.getString("name");
			// isNull is true both when the key is absent and when it is JSON null, and in either
			// case the image id stays -1.
			if(!data.isNull("asset_img_id")){
				asset_img_id = data.getInt("asset_img_id");
			}
			
		} catch(Exception ex) {
			System.err.println(data.toString());
			ex.printStackTrace(System.err);
		}
	}
	
	public int id;
	
	public int parent_category;
	
	public int asset_img_id;
	
	public String name;
	
	boolean validate() {
		boolean rtn = true;
		if(id==-1) { rtn = false; }
		if(parent_category==-1) { rtn = false; }
		return rtn;
	}

	/**
	 * As a DocumentIface a product stands for its picture: the id and URL of its image asset.
	 */
	@Override
	public int getId() {
		return asset_img_id;
	}

	@Override
	public String getUrl() {
		// The image asset is fetched with the "jpg" extension, unlike the "pdf" that DocFile uses.
		return Asset.urlOf(asset_img_id, "jpg");
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public int getType() {
		return 0;
	}
}
