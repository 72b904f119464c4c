/*
 * Holds one technical-document subcategory, filled either by Gson from JSON using the serialized
 * names on its exposed fields, or from a database cursor row, and turned back into ContentValues
 * for storing. The cursor constructor and marshallForDb use the same column names, so a row
 * written by one reads back through the other. The product list travels only through JSON.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Subcategory {
	@Expose
	@SerializedName("id")
	public final int ID;
	
	@Expose
	@SerializedName("nazev")
	public final String NAME;
	
	@Expose
	@SerializedName("slozka_id")
	public final int CAT_ID;
	
	@Expose
	@SerializedName("obrazek_id")
	public final int PICTURE_ID;
	
	@Expose
	@SerializedName("poradi")
	public final int ORDER;
	
	@Expose
	@SerializedName("image_url")
	public final String IMAGE_URL;
	
	@Expose
	@SerializedName("produkty")
	public List<Product> products;
	
	/**
	 * Reads the cursor's current row; products is not set here and stays null.
	 */
	public Subcategory(Cursor c){
		this.ID = c.getInt(c.getColumnIndex("_subCatId"));
		this.NAME = c.getString(c.getColumnIndex("_name"));
		this.CAT_ID = c.getInt(c.getColumnIndex("_catId"));
		this.PICTURE_ID = c.getInt(c.getColumnIndex("_pictureId"));
		this.ORDER = c.getInt(c.getColumnIndex("_order"));
		this.IMAGE_URL = c.getString(c.getColumnIndex("_imageUrl"));
	}
	
	/**
	 * The parent id comes from catId rather than CAT_ID, so the caller decides which category the
	 * stored row belongs to.
	 */
	public ContentValues marshallForDb(int catId){
		ContentValues values = new ContentValues();
		
		values.put("_subCatId", this.ID);
		values.put("_catId", catId);
		values.put("_name", this.NAME);
		values.put("_pictureId", this.PICTURE_ID);
		values.put("_order", this.ORDER);
		values.put("_imageUrl", this.IMAGE_URL);
		return values;
	}

}
