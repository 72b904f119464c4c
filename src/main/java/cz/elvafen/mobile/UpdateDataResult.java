package cz.elvafen.mobile;

import cz.elvafen.mobile.model.DocumentIface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Výsledek aktualizace - datové sady
 * 
 *
 */
public final class UpdateDataResult {
	
	private long total_size;
	private long remaining_size;
	private final List<Long> deletedIDs = new ArrayList<Long>();
	/**
	 * The LinkedHashMap keeps types in the order they first appear, which fixes the row order in
	 * the type list.
	 */
	private final HashMap<Integer, List<DocumentIface>> remainingDocFiles = new LinkedHashMap<Integer, List<DocumentIface>>();
	private final HashMap<Integer, Long> totalSizes = new LinkedHashMap<Integer, Long>();
	
	/**
	 * constructor
	 */
	public UpdateDataResult() {

	}

	/**
	 * @return list of deleted IDs
	 */
	public List<Long> getDeletedIDs() {
		return deletedIDs;
	}

	/**
	 * @return a list of remaining docfiles grouped by docfile type
	 */
	public HashMap<Integer, List<DocumentIface>> getRemainingDocFiles() {
		return remainingDocFiles;
	}

	/**
	 * @return total sizes grouped by docfile type
	 */
	public HashMap<Integer, Long> getTotalSizes() {
		return totalSizes;
	}
	
	/**
	 * Add one deletedIDs
	 * @param id
	 */
	public void addDeletedID(long id) {
		deletedIDs.add(id);
	}

	/**
	 * remaining Docfile
	 */
	public void addRemainingDocFile(int key, DocumentIface docfile) {

		// Grouping uses the document's own type. A list is created the first time a type appears.
		if (!remainingDocFiles.keySet().contains(docfile.getType())) {
			remainingDocFiles.put(docfile.getType(), new ArrayList<DocumentIface>());
		}

		remainingDocFiles.get(docfile.getType()).add(docfile);

	}
	
	public void addTotalSize(int key, Long totalSize) {
		// Sizes accumulate per key: adding 10 and then 5 under key 3 stores 15.
		if (!totalSizes.keySet().contains(key)) {
			totalSizes.put(key, 0L);
		}
		
		Long allSize = totalSizes.get(key);
		totalSizes.put(key, (allSize != null ? allSize : 0) + totalSize);
	}
	
	/**
	 * Velikost souboru na daném indexu
	 * @param key
	 * @param position
	 * @return
	 */
	public long getDocFileSize(int key, int position) {
		// position indexes the file list stored under key.
		return remainingDocFiles.get(key).get(position).getSize();
	}

	/**
	 * Celková velikost souborů ke stažení
	 * @param total_size
	 */
	public void setTotal_size(long total_size) {
		this.total_size = total_size;
	}

	/**
	 * Celková velikost souborů ke stažení
	 * @return
	 */
	public long getTotal_size() {
		return total_size;
	}

	/**
	 * Velikost souborů zbývajících ke stažení
	 * @param remaining_size
	 */
	public void setRemaining_size(long remaining_size) {
		this.remaining_size = remaining_size;
	}

	/**
	 * Velikost souborů zbývajících ke stažení
	 * @return
	 */
	public long getRemaining_size() {
		return remaining_size;
	}
	
	/**
	 * Velikost zbývající zčásti stažených dokumentů pro daný typ
	 * @param docType
	 * @return
	 */
	public long getRemainingDocFilesSize(int docType) {
		long finalSize = 0;
		// docType must be a key of remainingDocFiles. The result is the sum of the sizes of all
		// remaining files of that type.
		for(int i = 0; i < remainingDocFiles.get(docType).size(); i++) {
			finalSize += getDocFileSize(docType, i);
		}
		return finalSize;
	}
}
