/*
 * Accepts the lookup maps a document browser needs: categories and products by id, file lists per
 * category and per product, and product id lists per category.
 */
package cz.elvafen.mobile.documents;

import java.util.ArrayList;
import java.util.HashMap;

public interface DocumentSearchable {
	
	void setCategoryCollection(HashMap<Integer, Category> collection);
	void setCategoryFiles(HashMap<Integer, ArrayList<DocFile>> cat_files);
	void setProductCollectionById(HashMap<Integer, Product> collection);
	void setProduct_files(HashMap<Integer, ArrayList<DocFile>> prod_files);
	void setProducts(HashMap<Integer, ArrayList<Integer>> prods);
}
