/*
 * Holds the app's shared constants: paths to cached JSON files on external storage and in the
 * bundled assets, integer request and result codes, intent extra keys, server base URLs and
 * endpoint path fragments, JSON field names and database column names. Nothing here computes
 * anything. Callers build URLs and file paths by joining these strings, and they match status
 * codes against them; LoginActivity.loginStatus, for example, switches on the LOGIN_ values.
 * Changing a value therefore changes every caller that joins or compares on it, with no compile
 * error to flag it.
 */
package cz.elvafen.mobile;

public final class C
{
	public static final String DS = "/";
	
	/**
	 * The SD_ paths are the ASSET_ paths below with one extra leading directory, so the same file
	 * name appears in both places. SD_ORDERS has no asset counterpart.
	 */
	public static final String SD_CATEGORIES = "elvafen/json/categories.json";
	public static final String SD_SETTINGS   = "elvafen/json/versions.json";
	public static final String SD_PRODUCTS   = "elvafen/json/products.json";
	public static final String SD_CUSTOMERS  = "elvafen/json/customers.json";
	public static final String SD_FILES      = "elvafen/json/files.json";
	public static final String SD_ORDERS     = "elvafen/json/orders.json";
	public static final String SD_PARTS      = "elvafen/json/parts.json";
	
	public static final String ASSET_CATEGORIES = "json/categories.json";
	public static final String ASSET_SETTINGS   = "json/versions.json";
	public static final String ASSET_PRODUCTS   = "json/products.json";
	public static final String ASSET_CUSTOMERS  = "json/customers.json";
	public static final String ASSET_FILES      = "json/files.json";
	public static final String ASSET_PARTS      = "json/parts.json";

	/**
	 * Most request codes count down from Integer.MAX_VALUE. For example, REQUEST_LOGIN is
	 * 2147483646 and REQUEST_LOADER is 2147483643, while REQUEST_UPDATES and REQUEST_PRODUCT are
	 * small literals far below that range.
	 */
	public static final int REQUEST_LOGIN =       Integer.MAX_VALUE - 1;
	public static final int REQUEST_LOADER =      Integer.MAX_VALUE - 4;
	public static final int REQUEST_EXIT =        Integer.MAX_VALUE - 5;
	public static final int REQUEST_UPDATES =     21554;
	public static final int REQUEST_PRODUCT =     1110;

	public static final int REQUEST_PART_DETAIL = Integer.MAX_VALUE - 9;

	public static final int CATEGORY_TI_ID     =  90001;

	public static final int CATEGORY_SERVIS_ID =  90002;

	public static final int CATEGORY_PRICES_ID =  90003;
	
	public static final String INTENT_CATEGORY_ID = "category_intent";
	public static final String INTENT_PRODUCT_ID  = "product_intent";
	public static final String REQUEST_PRODUCT_FLAG = "EXTRA_REQUEST_PRODUCT_FLAG";

	public static final int SHOW_TABS = Integer.MAX_VALUE - 3;
	
	/**
	 * Update outcome codes run from MAX_VALUE - 21 to MAX_VALUE - 25, i.e. 2147483626 down to
	 * 2147483622. They are declared out of numeric order, so compare them by name, never by
	 * ordering.
	 */
	public static final int UPDATES_CANCEL =      Integer.MAX_VALUE - 24;
	public static final int UPDATES_ERROR =       Integer.MAX_VALUE - 23;
	public static final int UPDATES_ASSET =       Integer.MAX_VALUE - 25;
	public static final int UPDATES_BAD =         Integer.MAX_VALUE - 22;
	public static final int UPDATES_OK =          Integer.MAX_VALUE - 21;
	
	/**
	 * Each base URL ends with a slash and the endpoint fragments further down have none at the
	 * start, so joining them by plain concatenation gives exactly one separator.
	 */
	public static final String API_URL = "http://service-api.example/api/";
	public static final String API_ELVAFEN_URL = "http://club-api.example/v1/";
	/* Elvafen Group API */
	public static final String ELVAFEN_ORG_API_URL = "http://group-api.example/cz/api/v1/";

	public static final String API_VERSION = "v6/";
	
	public static final String API_X_VERSION = "X-Version";
	/**
	 * API_OK and API_ERROR sit at MAX_VALUE - 41 and MAX_VALUE - 42, apart from the LOGIN_ block
	 * at -31 to -35.
	 */
	public static final int API_OK =    Integer.MAX_VALUE - 41;
	public static final int API_ERROR = Integer.MAX_VALUE - 42;

	/**
	 * LoginActivity.loginStatus switches on the LOGIN_ codes. Any value returned by the login call
	 * that matches none of them falls to its default branch, which finishes the activity.
	 */
	public static final int LOGIN_BAD = Integer.MAX_VALUE - 32;

	public static final int LOGIN_OK =  Integer.MAX_VALUE - 31;
	
	public static final int LOGIN_EMPTY = Integer.MAX_VALUE - 33;
	public static final int LOGIN_ERROR = Integer.MAX_VALUE - 34;

	public static final int LOGIN_NO_SD = Integer.MAX_VALUE - 35;
	public static final String LOGIN_AUTOLOGIN = "EXTRA_AUTOLOGIN";
	
	public static final String LOCAL_DOCUMENTS_NAME = "documents";
	/**
	 * Each *_PATH is its *_NAME plus a trailing slash, so it can be put directly before a file
	 * name. For example, "documents" becomes "documents/".
	 */
	public static final String LOCAL_DOCUMENTS_PATH = LOCAL_DOCUMENTS_NAME + "/";
	
	public static final String LOCAL_PARTS_NAME = "parts";
	public static final String LOCAL_PARTS_PATH = LOCAL_PARTS_NAME + "/";
	
	public static final String LOCAL_FILES_NAME = "files";
	public static final String LOCAL_FILES_PATH = LOCAL_FILES_NAME + "/";
	
	public static final String LOCAL_CATEGORIES_FILE = "categories";
	public static final String LOCAL_CATEGORIES_PATH = LOCAL_CATEGORIES_FILE + "/";
	
	public static final String reader_adobe = "com.adobe.reader";
	public static final String reader_docs  = "com.google.android.apps.docs";
	public static final String reader_apv   = "cx.hell.android.pdfview";
	
	/**
	 * The file and product key sets share the same "name", "asset_id" and "category_id" strings,
	 * so one JSON reader can take either kind of record.
	 */
	public static final String FILE_NAME = "name";
	public static final String FILE_TYPE = "type";
	public static final String FILE_ASSET_ID = "asset_id";
	public static final String FILE_PARENT_CATEGORY = "category_id";
	
	public static final String PRODUCT_NAME = "name";
	public static final String PRODUCT_TAGS = "tags";
	public static final String PRODUCT_ASSET_ID = "asset_id";
	public static final String PRODUCT_PARENT_CATEGORY = "category_id";
	
	public static final String CATEGORIES = "categories";
	public static final String CATEGORIES_NAME = "name";
	public static final String CATEGORIES_ID = "id";
	public static final String CATEGORIES_PARENT = "parent";
	
	/**
	 * LoginActivity writes the remember flag and the username under these keys and removes the
	 * password key. It also uses literal "json" and "lastLogin" keys that are not defined here.
	 */
	public static final String LOGIN_PREFERENCES_NAME = "login_credentials";
	public static final String LOGIN_PREFERENCES_KEY_REMEMBER = "autologin";
	public static final String LOGIN_PREFERENCES_KEY_USERNAME = "username";
	public static final String LOGIN_PREFERENCES_KEY_PASSWORD = "password";
	
	public static final String CLEANUP_PREFERENCES_KEY = "cleanup";
	
	/* ACCOUNT strings */
	public static final String ORDERS = "orders";
	/**
	 * ORDER_ITEMS and PARTS further down are both "items", and CATEGORY equals CATEGORIES.
	 */
	public static final String ORDER_CODE = "code";
	public static final String ORDER_ID = "id";
	public static final String CATEGORY = "categories";
	public static final String ORDER_ITEMS = "items";
	public static final String PRODUCTS = "product";
	
	/* Elvafen Group API CONST */
	public static final String ELVAFEN_ORG_API_VERSION = "v1/";
	/**
	 * These fragments are relative to the group API base URL declared above.
	 */
	public static final String ELVAFEN_ORG_PARTS = "parts/items.json";
	public static final String ELVAFEN_ORG_DOCUMENTS = "docs/files.json";
	public static final String ELVAFEN_ORG_TECH_DOC_ITEMS = "items/list.json";
	
	/* API CONST */
	public static final String API_ELVAFEN_VERSION = "v1/";
	/**
	 * Endpoint paths relative to a base URL. The warranty path ends with a slash, so a value can
	 * be appended right after it.
	 */
	public static final String API_AUTH_LOGIN = "auth/login";
	public static final String API_AUTH_LOGOUT = "auth/logout";
	public static final String API_AUTH_NOTIFY = "auth/notify";
	public static final String API_WARRANTY_CHECK = "SnWarranty/webresources/com.warrantyentity.warranty/";
	public static final String API_ADD_ORDERS = "orders/add";
	public static final String API_GET_ORDERS = "orders/list.json";
	public static final String API_GET_CATEGORIES = "docs/categories.json";
	public static final String API_GET_PARTS = "items/list.json";
	public static final String API_GET_PRODUCTS = "docs/products.json";
	public static final String API_GET_FILES = "docs/files.json";
	public static final String API_GET_CUSTOMERS = "contacts/list.json";
	public static final String API_ADD_INSTALLED_PRODUCTS = "installed/add";
	public static final String API_GET_ASSET = "assets/get";

	// intenty
	public static final String CUSTOMER_EDIT_ROWID = "EXTRA_EDIT_ROWID";
	/**
	 * Keys for intent extras passed between screens. Sender and receiver must use the same
	 * constant for a value to arrive.
	 */
	public static final String CUSTOMER_EDIT_PURPOSE = "CUSTOMER_EDIT_PURPOSE";
	public static final String CUSTOMER_DETAIL_ROWID = "EXTRA_CUSTOMER_ROWID";
	public static final String NOTE_DETAIL_ROWID = "EXTRA_NOTE_ROWID";
	public static final String NOTE_DETAIL_CUSTOMER_ROWID = "EXTRA_NOTE_CUSTOMER_ROWID";
	public static final String NOTE_DETAIL_PURPOSE = "EXTRA_NOTE_PURPOSE";
	public static final String PART_DETAIL_ID = "EXTRA_PART_ID";
	public static final String PART_DETAIL_ROWID = "EXTRA_PART_ROWID";
	public static final String PART_DETAIL_PURPOSE = "EXTRA_PART_PURPOSE";
	public static final String PART_DETAIL_COUNT = "EXTRA_PART_COUNT";
	public static final String ORDER_DETAIL_ID = "EXTRA_ORDER_ID";
	
	public static final String PARTS = "items";
	
	/* global constants */
	public static final int PURPOSE_NEW = 1111;
	/**
	 * PURPOSE_NEW, PURPOSE_EDIT and PURPOSE_SET_SERVER_ID are 1111, 1112 and 1113. Only the first
	 * is a literal; the others follow from it.
	 */
	public static final int PURPOSE_EDIT = PURPOSE_NEW + 1;
	public static final int PURPOSE_SET_SERVER_ID = PURPOSE_NEW + 2;
	/**
	 * These purposes take the top range, from MAX_VALUE - 8 to MAX_VALUE - 5.
	 */
	public static final int PURPOSE_CUSTOMERS =Integer.MAX_VALUE - 8;
	public static final int PURPOSE_ORDER = Integer.MAX_VALUE - 7;
	public static final int PURPOSE_ITEMS = Integer.MAX_VALUE - 6;
	public static final int PURPOSE_READONLY = Integer.MAX_VALUE - 5;
	
	// parts and their fileds
	public static final int PARTS_SORT_CATALOG_ID = Integer.MAX_VALUE - 62;
	/**
	 * The sort codes are MAX_VALUE - 61, -62 and -64; no sort code uses -63.
	 */
	public static final int PARTS_SORT_ALPHABET = Integer.MAX_VALUE - 61;
	public static final int PARTS_SORT_PRICE = Integer.MAX_VALUE - 64;
	
	/**
	 * Each DB_PART_* / PART_* pair names one field under two spellings. Most pairs are equal
	 * strings, but price group ("groupPrice" / "price_group") and public price ("publicPrice" /
	 * "public_price") differ, so the two sets are not interchangeable.
	 */
	public static final String DB_PARTS = "parts";
	public static final String DB_PART_NAME = "name";
	public static final String PART_NAME = "name";
	
	public static final String DB_PART_DB_NAME = "_name";
	public static final String DB_PART_DB_ID = "_id";

	
	public static final String DB_PART_ID = "id";
	public static final String DB_PART_PRICE = "price";
	public static final String PART_PRICE = "price";
	
	public static final String DB_PART_PRICE_GROUP = "groupPrice";
	public static final String PART_PRICE_GROUP = "price_group";
	
	public static final String DB_PART_PRICE_PUBLIC = "publicPrice";
	public static final String PART_PUBLIC_PRICE = "public_price";
	
	public static final String DB_PART_NOTES = "notes";
	public static final String PART_NOTES = "notes";
	
	public static final String PART_PARENT_CATALOG = "catalog_id";
	public static final String DB_PART_CATALOG_ID = "catalog_id";

	/**
	 * These two codes tell the two JSON container kinds apart, at MAX_VALUE - 51 and MAX_VALUE -
	 * 52.
	 */
	public static final int JSON_ARRAY = Integer.MAX_VALUE - 51;
	public static final int JSON_OBJECT = Integer.MAX_VALUE - 52;

	/**
	 * Integer.MIN_VALUE is the lowest int, so it cannot equal a non-negative id or any of the
	 * MAX_VALUE-based codes in this class.
	 */
	public static final int DEFAULT_COLLECTION = Integer.MIN_VALUE;
}
