package cz.elvafen.mobile.items;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part model filled from JSON, from a DB cursor, or from a name alone. Any field that is not set
 * keeps its default: -1 for ids, empty strings, and 0 for prices.
 */
public final class Item {
	/**
	 * bindView in the list matches these price group codes and shows fixed text instead of prices.
	 */
	public static final String PRICE_GROUP_ASK_PRICE = "99";
	public static final String PRICE_GROUP_NO_PRICE = "00";
	/** Nazev dilu */
	public String name = "";
	/** Doplnujici poznamka dilu */
	public String notes = "";
	/** ID dilu v databazi */
	public int dbId = -1;
	/** ID dilu */
	public int id = -1;
	/** Katalogove ID dilu */
	public String catalogId = "";
	/** Zakladni cena */
	public int price = 0;
	/** Doporucena cena */
	public int publicPrice = 0;
	/** ID cenove skupiny */
	public String priceGroup = "";
	/** Pocet dilu v objednavce */
	public int order_count = 0;
	/**
	 * Naplni model daty z JSON objektu
	 * 
	 * @param jsonObject
	 */
	public Item(JSONObject jsonObject) {
		// A missing or mistyped key stops parsing at that key. Fields read before it keep their
		// values, later ones keep defaults, and the object is still built.
		try {
			this.id = jsonObject.getInt("id");
			this.name = jsonObject.getString("nazev");
			this.catalogId = jsonObject.getString("katalog_cislo");
			this.priceGroup = jsonObject.getString("cenove_skupiny");
			this.price = jsonObject.getInt("zakladni_cena");
			this.publicPrice = jsonObject.getInt("doporucena_cena");
			this.notes = jsonObject.getString("poznamka");
		} catch (JSONException e) {
			System.err.println(jsonObject.toString());
			e.printStackTrace(System.err);
		}

	}

	/**
	 * Zalozi dil s danym Nazvem
	 * 
	 * @param name
	 */
	public Item(String name) {
		this.name = name;
	}

	/**
	 * Naplni model daty z DB.
	 * 
	 * @param cursor
	 */
	public Item(Cursor cursor) {
		try {
			// Column 0 is read as the row id, so every query used here must select that key first.
			this.dbId = cursor.getInt(0);

			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.catalogId = cursor.getString(cursor.getColumnIndex("catalog_id"));
			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.notes = cursor.getString(cursor.getColumnIndex("notes"));
			this.price = cursor.getInt(cursor.getColumnIndex("price"));
			this.publicPrice = cursor.getInt(cursor.getColumnIndex("publicPrice"));
			this.priceGroup = cursor.getString(cursor.getColumnIndex("groupPrice"));
		} catch (Exception e) {
			Log.e("SQL", "", e);
		}
	}
}
