/*
 * Builds Category objects from JSON and flattens a nested category tree into one map keyed by
 * category id, where each category keeps only the ids of its direct children. createNestedHashMap
 * walks the top-level array and hands each object to createNestedHashMapFromObject, which stores
 * the category and then recurses into the object's "categories" → "category" array. validate
 * accepts a category only when it has an id other than -1 and a children array.
 */
package cz.elvafen.mobile.documents;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {
	public Category() {
	}

	public int id = -1;

	public String name = "";

	public int[] children;

	public String img_asset;

	public Category(JSONObject data) {
		try {
			// optInt yields 0, not -1, when "id" is absent, so a category built from JSON without
			// an id still passes the id check in validate.
			id = data.optInt("id");
			if (data.has("name")) {
				name = data.optString("name");
			}
		} catch(Exception ex) {
			System.err.println(data.toString());
			ex.printStackTrace(System.err);
		}
	}

	/***
	 * Main method. Fills the reference hashmap with categories from the jsonarray, including nested ones
	 * @param assets
	 * @param reference
	 */
	public static void createNestedHashMap(JSONArray assets, HashMap<Integer,Category> reference) {
		try {
			for(int i = 0 ; i < assets.length() ; i++) {
				JSONObject parentCategory = assets.getJSONObject(i);
				createNestedHashMapFromObject(parentCategory, reference);
			}

		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/***
	 * Generates a category and also checks if it has subcategories
	 * @param object
	 */
	public static void createNestedHashMapFromObject(JSONObject object, HashMap<Integer,Category> reference) {
		try {
			Category ctg = new Category(object);
			// The category is stored before its children are visited; a later object with the same
			// id replaces this entry.
			reference.put(ctg.id, ctg);
			if(object.has("categories")) {
				JSONObject categories = object.getJSONObject("categories");
				JSONArray array = categories.getJSONArray("category");
				// The array is sized from "count" rather than from the array length: with a count
				// of 3 and two listed children the last slot stays 0, and with a count smaller
				// than the list the write past the end throws, is caught below, and the remaining
				// children are skipped.
				ctg.children = new int[categories.getInt("count")];
				for(int i = 0 ; i < array.length() ; i++) {
					JSONObject obj = array.getJSONObject(i);
					ctg.children[i] = obj.getInt("id");
					createNestedHashMapFromObject(obj, reference);
				}
			} else {
				// Leaf categories get an empty array so that validate passes and callers can loop
				// over children without a null check.
				ctg.children = new int[0];
			}

		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	boolean validate() {
		boolean rtn = true;
		if(id==-1) {
			rtn = false;
		}
		if(children==null) { 
			rtn = false; 
		}
		return rtn;
	}
}
