/*
 * Connects the app to two HTTP JSON services, caches their responses as files under the storage
 * directory, and loads them into SQLite tables or into in-memory maps on ListActivity and
 * DocumentSearchable. Requests share one HttpClient with persistent cookies. A successful login
 * stores a session id in preferences, and later requests send it as the X-Session header. The
 * static Settings object keeps one X-Version and timestamp per relative resource path. That
 * version goes out with requests, and the server's X-Version reply is recorded after each full
 * download. The constructor must finish, because it clears the storage directory once and loads
 * settings, before any fetch can use settings or prefs.
 */
package cz.elvafen.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.loopj.android.http.PersistentCookieStore;

import cz.elvafen.mobile.customers.Customer;
import cz.elvafen.mobile.documents.DocFile;
import cz.elvafen.mobile.documents.DocumentSearchable;
import cz.elvafen.mobile.documents.ListActivity;
import cz.elvafen.mobile.documents.ProductDetailActivity;
import cz.elvafen.mobile.items.Item;
import cz.elvafen.mobile.items.ItemsDbHelper;
import cz.elvafen.mobile.items.orders.Order;
import cz.elvafen.mobile.model.DocumentIface;
import cz.elvafen.mobile.model.documents.Document;
import cz.elvafen.mobile.model.documents.DocumentCategory;
import cz.elvafen.mobile.model.documents.DocumentDbHelper;
import cz.elvafen.mobile.model.documents.Files;
import cz.elvafen.mobile.model.techdocuments.Category;
import cz.elvafen.mobile.model.techdocuments.Items;
import cz.elvafen.mobile.model.techdocuments.Product;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;
import cz.elvafen.mobile.model.techdocuments.ServiceDocsWrapper;
import cz.elvafen.mobile.model.techdocuments.Subcategory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.zenvetra.lib.Base64Coder;
import net.zenvetra.lib.ReadText;
import net.zenvetra.lib.Setting;
import net.zenvetra.lib.Settings;
import net.zenvetra.lib.Storage;
import net.zenvetra.lib.StringOptimization;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class API {
	/**
	 * One client for almost every request, so cookies, timeouts, keep-alive and the redirect rule
	 * all apply to them; authNotify and downloadAndSaveAsset open their own connections instead.
	 */
	private DefaultHttpClient client;
	private ItemsDbHelper itemsModel;
	/**
	 * Root directory for every relative cache and asset path used in this class.
	 */
	public File storage;
	/**
	 * The loopj persistent store writes cookies to disk, so a server cookie session can outlive an
	 * app restart.
	 */
	private PersistentCookieStore myCookieStore;
	/**
	 * Maps a relative API path to its cache file under storage; fetchJSON and fetchJSONFromNewAPI
	 * use it on a 304 answer to serve the saved copy, and only these keys get that fallback.
	 */
	private HashMap<String, String> path_pairs = new HashMap<String, String>();

	/**
	 * Preference key for the session id that login saves and that most requests send back as
	 * X-Session.
	 */
	public static final String PREFS_SESSION_ID = "sessionId";
	/**
	 * Preference key under which getVersions mirrors the versions JSON array.
	 */
	public static final String PREFS_SETTING_JSON = "prefsSettingJson";

	private SharedPreferences prefs;

	/**
	 * Static, so every API instance shares it; login sets it on a 200 answer and logout clears it.
	 */
	public static boolean status_logged_in = false;
	
	/**
	 * Set by login from the response body; sendOrder and sendInstalledProduct do nothing while it
	 * is null.
	 */
	public static User loggedUser;
	
	/**
	 * Per-resource version store; loadSettings replaces it, and the fetch methods update it
	 * through addSetting after each full download.
	 */
	public static Settings settings;

	/**
	 * The order matters: SDCleanup may wipe the cache tree, so it runs before loadSettings reads
	 * the versions file, and prefs must be assigned before loadSettings because getVersions reads
	 * them.
	 */
	public API(Context context) {
		myCookieStore = new PersistentCookieStore(context);
		storage = Storage.getStorageDirectory(context);
		SDCleanup();

		// set timeout
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 40000);

		// init http client with timeouts
		client = new DefaultHttpClient(httpParameters);

		// set cookie store
		client.setCookieStore(myCookieStore);

		// Uses the server's Keep-Alive timeout when one is given; the parent returns -1 when there
		// is none, and the connection is then kept for 10 seconds.
		client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response,
					HttpContext context) {
				// Check keep alive header first
				long duration = super.getKeepAliveDuration(response, context);
				if (duration == -1) {
					// Can't find it? Assign default
					duration = 10 * 1000; // 10 seconds
				}
				return duration;
			}
		});

		// Add redirect support for POST requests
		client.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context) {
				// The parent decides first; only a 301 or 302 it refused, for example on a POST,
				// is turned into a redirect, and every other status keeps the parent's decision.
				boolean isRedirect = super.isRedirectRequested(response,
						context);
				if (!isRedirect) {
					int responseCode = response.getStatusLine()
							.getStatusCode();
					if (responseCode == 301 || responseCode == 302) {
						return true;
					}
				}
				return isRedirect;
			}
		});

		// init preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Needs prefs, which was set just above, because getVersions reads the mirrored versions
		// from preferences.
		loadSettings();

		itemsModel = new ItemsDbHelper(context);

		// Keys are paths relative to the main API base; items/list.json is cached under the parts
		// file name.
		path_pairs.put("docs/products.json", "elvafen/json/products.json");
		path_pairs.put("docs/categories.json", "elvafen/json/categories.json");
		path_pairs.put("contacts/list.json", "elvafen/json/customers.json");
		path_pairs.put("docs/files.json", "elvafen/json/files.json");
		path_pairs.put("items/list.json", "elvafen/json/parts.json");
	}

	/**
	 * Check if ther is network connection.
	 * @param ctx
	 * @return true if there is network connection.
	 */
	public static boolean isConnected(Context ctx) {
		// Counts only a Wi-Fi or mobile network in the CONNECTED state; getNetworkInfo returns
		// null on devices without that transport, which the null checks treat as not connected.
		boolean ret = true;
		ConnectivityManager connMgr = (ConnectivityManager) 
				ctx.getSystemService(Context.CONNECTIVITY_SERVICE);	

		NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ( 	(mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) ||
				(mMobile != null && mMobile.getState() == NetworkInfo.State.CONNECTED)
				) {
			Log.i("API.isConnected", "System connected");
		} else {
			Log.i("API.isConnected", "System not connected");
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Save login for offline access
	 */
	private boolean saveOfflineLogin(String username, String password, User user) {
		// "".contains(x) is true only for an empty x, so this branch needs both username and
		// password to be non-empty. It stores the username, the user's JSON and the autologin
		// flag; the password key is removed rather than kept. With an empty field nothing is
		// written and false is returned.
		boolean ret = true;
		SharedPreferences.Editor e = prefs.edit();
		if(!"".contains(password) && !"".contains(username)) {
			e.remove("password"); // not kept: the stored user ("json") serves offline
			e.putString("username", username);
			
			e.putString("json", user.getJsonObject().toString());
			
			e.putBoolean("autologin", true);
			e.commit();
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Maps the static login flag to a status constant, without any network call.
	 */
	public int loginStatus() {
		return status_logged_in ? C.LOGIN_OK : C.LOGIN_ERROR;
	}

	/**
	 * Login to service
	 * @return status code
	 */
	public int login(String username, String password) {
		try {
			
			if(status_logged_in) {
			}
			
			// Stays LOGIN_ERROR unless the server answers 401 or 200, so other status codes and
			// any exception in the inner try report an error.
			int retStatus = C.LOGIN_ERROR;
		
			// Empty fields are rejected before any request; a null username or password throws
			// here and the outer catch returns LOGIN_ERROR.
			if(username.length() < 1 || password.length() < 1) return C.LOGIN_EMPTY;

			// encode logins
			String credentials = Base64Coder.encodeString(username + ":" + password);

			try {
				// prepare request
				HttpContext localContext = new BasicHttpContext();
				HttpGet _get = new HttpGet("http://main-api.example/api/v6/auth/login");
				_get.addHeader("Authorization", "Basic " + credentials);
				Log.d("API.login", "Authorization: Basic ***");

				// init variables
				HttpResponse _response = client.execute(_get, localContext);
				StatusLine status = _response.getStatusLine();

				// 401 means the server rejected the credentials and gives LOGIN_BAD, which is
				// different from a network or parsing error.
				if (status.getStatusCode() == 401) {
					retStatus = C.LOGIN_BAD;
				} else if (status.getStatusCode() == 200) {
					String result = "";

					// Takes the first X-Session header; if the header is missing the array access
					// throws, the inner catch swallows it and the result stays LOGIN_ERROR before
					// anything is stored.
					String sessionId = _response.getHeaders("X-Session")[0].getValue();
					// The session id is saved before the body is parsed, so it stays in
					// preferences even if the User JSON that follows fails to parse.
					prefs.edit().putString(PREFS_SESSION_ID, sessionId).commit();

					HttpEntity entity = _response.getEntity();

					InputStream inputStream = entity.getContent();
					ByteArrayOutputStream content = new ByteArrayOutputStream();

					// Reads the body in 512-byte chunks until read returns -1; new String uses the
					// platform default charset, which is UTF-8 on Android.
					int readBytes = 0;
					byte[] sBuffer = new byte[512];
					while ((readBytes = inputStream.read(sBuffer)) != -1) {
						content.write(sBuffer, 0, readBytes);
					}
					result = new String(content.toByteArray());
					Log.d("API.login", "- Data: "+result);
					
					// The static user and the flag below are set only after the body parses, so a
					// malformed body leaves the app logged out.
					API.loggedUser = new User(new JSONObject(result));
					saveOfflineLogin( username, password, API.loggedUser );
					retStatus = C.LOGIN_OK;
					status_logged_in = true;
				}
			} catch(Exception ignored) {
				// network errors are reported as a failed login
			}

			return retStatus;
		} catch(Exception e) {
			Log.d("API.login", "err", e);
			return C.LOGIN_ERROR;
		}
	}

	/**
	 * Get notifications
	 */
	public void authNotify() {
		try {
			// A fresh client without the shared timeouts or cookie store; the X-Session header
			// alone identifies the session.
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://main-api.example/api/v6/auth/notify");
			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));

			HttpResponse response = client.execute(request);

			// The notification body is only logged; any non-200 code is logged as an error, and
			// exceptions never reach the caller.
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = "";
				HttpEntity entity = response.getEntity();

				InputStream inputStream = entity.getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();

				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				result = new String(content.toByteArray());
				Log.d("API.authNotufy", result);
			} else {
				Log.e("API.authNotify", "code: "+response.getStatusLine().getStatusCode());
			}
		} catch(Exception e) {
			Log.e("API", "authNotify", e);
		}
	}
	
	
	public int logout() {
		int r;
		// Cleared before the request, so the app counts as logged out even when the server cannot
		// be reached and API_ERROR is returned.
		status_logged_in = false;
		try {
			// Sent without an X-Session header; only the cookies in the shared client go with it.
			HttpGet _get = new HttpGet("http://main-api.example/api/v6/auth/logout");
			
			client.execute(_get);
			r = C.API_OK;
		} catch(Exception e) {
			e.printStackTrace(System.err);
			r = C.API_ERROR;
		}
		
		return r;
	}

	/**
	 * Check warranty for given serial number.
	 * @return response or null
	 */
	public JSONObject checkWarranty(String sn) {
		JSONObject result = null;
		try {
			// Uri.encode escapes the serial number, so characters such as '/' or spaces cannot
			// change the path.
			String url = "http://warranty-check.example/v1/SnWarranty/webresources/com.warrantyentity.warranty/" + Uri.encode(sn);
			Log.i("API.checkWarranty", "" + url);
			HttpGet request = new HttpGet(url);

			// The status code is not checked; any body that parses as JSON is returned, and a body
			// that does not parse makes the catch return null.
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream inputStream = entity.getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();

				int readBytes = 0;
				byte[] sBuffer = new byte[512];
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				String data = new String(content.toByteArray());
				Log.i("API.checkWarranty", "" + data);
				result = new JSONObject(data);
			} else {
				Log.i("API.checkWarranty", "empty response");
			}
		} catch(Exception e) {
			Log.e("API.checkWarranty", "", e);
		}
		return result;
	}

	/**
	 * Send order of logged user.
	 */
	public JSONObject sendOrder(Order order) {
		JSONObject object = null;
		try {
			if(loggedUser != null) {
				JSONObject o = order.getJSON();
				// Adds the logged user's id to the order JSON before posting it to orders/add.
				o.put("user_id", loggedUser.id);
				Log.d("API.sendOrder", "Data: " + o.toString());
				object = sendJSON("orders/add", o);
			}
		} catch (JSONException e) {
			e.printStackTrace(System.err);
		}
		return object;
	}

	/**
	 * Send installed product of customer.
	 */
	public JSONObject sendInstalledProduct(Customer.Product product) {
		JSONObject object = null;
		try {
			// Needs a logged user like sendOrder, but adds no user id; product.getJSON is sent as
			// it is.
			if(loggedUser != null) {
				JSONObject o = product.getJSON();
				Log.d("API.sendInstallProduct", "Data: " + o.toString());
				object = sendJSON("installed/add", o);
			}
		} catch (JSONException e) {
			e.printStackTrace(System.err);
		}
		return object;
	}

	/**
	 * Post JSON data to service.
	 * @return response or null
	 */
	public JSONObject sendJSON(String _url, JSONObject data) {
		// Posts the JSON as a UTF-8 body to the main API. The response body is parsed whatever the
		// status code, so an error page that is not JSON makes the catch return null.
		try {
			String url = "http://main-api.example/api/v6/" + _url;
			HttpPost req = new HttpPost(url);

			req.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));
			req.setEntity(new StringEntity(data.toString(), "UTF-8"));

			// The X-Version sent here always comes from the items/list.json setting, whatever _url
			// is being posted to.
			Setting setting = settings.getSetting("items/list.json");
			if(setting != null) {
				req.addHeader("X-Version", "" + setting.XVersion);
				Log.d("API.sendJSON", url+" X-Ver: " + setting.XVersion);
			} else {
				Log.d("API.sendJSON", url+" without version");
			}

			HttpResponse response = client.execute(req);
			StatusLine status = response.getStatusLine();

			Log.d("API.sendJSON", "- Status: " + status.getStatusCode());

			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			String ret = new String(content.toByteArray());
			Log.d("API.newFetch", "- Response: "+ret);
			return new JSONObject(ret);
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Fetch JSON from service, on 304 use the cached file if there is one.
	 * @param headers additional request headers
	 * @return response or null
	 */
	public JSONObject fetchJSON(String _url, HashMap<String, String> headers) {
		// GETs a path from the main API with the session header plus any caller headers. A 304 for
		// a path in path_pairs is served from the cached file when fromSD returns it. A 401
		// returns null at once. Any other status, and a 304 with no cache entry, falls through and
		// the body is parsed as JSON, so an empty body gives null through the catch.
		JSONObject _response;
		try {
			String url = "http://main-api.example/api/v6/" + _url;
			HttpGet request = new HttpGet(url);

			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));
			if(headers != null) {
				for(Map.Entry<String, String> entry : headers.entrySet()) {
					request.addHeader(entry.getKey(), entry.getValue());
				}
			}
			Log.d("API.fetchJSON", url);

			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();

			// For example, a 304 on docs/files.json reads the files.json cache file, but fromSD
			// returns null for a file changed less than two minutes ago.
			if (status.getStatusCode() == 304) {
				if(path_pairs.containsKey(_url)) {
					_response = fromSD(path_pairs.get(_url));
					if(_response != null) {
						return _response;
					}
					// The repeat request carries neither X-Session nor the caller's headers, and
					// its status is not checked before its body is parsed below.
					HttpGet request1 = new HttpGet(url);
					response = client.execute(request1);
				}
			} else if (status.getStatusCode() == 401) {
				System.err.println("nep\u0159ihl\u00e1\u0161en");
				return null;
			} else if (status.getStatusCode() != 200) {
				System.err.println(_url+", Wrong status code"+status.getStatusCode());
			}

			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			_response = new JSONObject(new String(content.toByteArray()));

			// Records the server's X-Version, or 0 when the header is absent, together with the
			// current time; a non-numeric header throws and the method returns null.
			long timestamp = System.currentTimeMillis();
			int xversion = 0;
			Header xvHeader = response.getLastHeader("X-Version");
			if(xvHeader != null) {
				xversion = Integer.parseInt(xvHeader.getValue(), 10);
			}
			settings.addSetting(_url, xversion, timestamp);
			return _response;
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Same as fetchJSON, but from the new API.
	 */
	public JSONObject fetchJSONFromNewAPI(String _url, HashMap<String, String> headers) {
		// Works like fetchJSON against the document service base URL. Settings are keyed by the
		// relative path only, so docs/files.json fetched here and through Files_Fetch from the
		// main API share one version entry.
		JSONObject _response;
		try {
			String url = "http://docs-api.example/cz/api/v1/" + _url;
			HttpGet request = new HttpGet(url);

			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));
			if(headers != null) {
				for(Map.Entry<String, String> entry : headers.entrySet()) {
					request.addHeader(entry.getKey(), entry.getValue());
				}
			}
			Log.d("API.fetchJSON", url);

			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();

			if (status.getStatusCode() == 304) {
				if(path_pairs.containsKey(_url)) {
					_response = fromSD(path_pairs.get(_url));
					if(_response != null) {
						return _response;
					}
					HttpGet request1 = new HttpGet(url);
					response = client.execute(request1);
				}
			} else if (status.getStatusCode() == 401) {
				System.err.println("nep\u0159ihl\u00e1\u0161en");
				return null;
			} else if (status.getStatusCode() != 200) {
				System.err.println(_url+", Wrong status code"+status.getStatusCode());
			}

			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			_response = new JSONObject(new String(content.toByteArray()));

			long timestamp = System.currentTimeMillis();
			int xversion = 0;
			Header xvHeader = response.getLastHeader("X-Version");
			if(xvHeader != null) {
				xversion = Integer.parseInt(xvHeader.getValue(), 10);
			}
			settings.addSetting(_url, xversion, timestamp);
			return _response;
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Ask service for version of given resource.
	 * @return version or -1
	 */
	public int getVersion(String relUrlPath) {
		// Sends a HEAD request with the version stored for this path and returns the server's
		// X-Version. If the header is absent, the stored version is returned instead. If no
		// version is stored either, reading the null setting throws and the catch returns -1. A
		// non-numeric header also gives -1.
		int xVersion = -1;
		try {
			HttpHead request = new HttpHead("http://main-api.example/api/v6/" + relUrlPath);
			Setting setting = settings.getSetting(relUrlPath);
			if(setting != null) {
				request.addHeader("X-Version", "" + setting.XVersion);
			}
			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));

			Header xvHeader = client.execute(request).getLastHeader("X-Version");
			if(xvHeader != null) {
				xVersion = Integer.parseInt(xvHeader.getValue(), 10);
			}
			if(xVersion == -1) {
				xVersion = setting.XVersion;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return xVersion;
	}

	/**
	 * Same as getVersion, but from the new API.
	 */
	public int getVersionFromNewAPI(String relUrlPath) {
		// Same as getVersion but against the document service; the stored version it falls back to
		// is shared with any main-API resource that has the same relative path.
		int xVersion = -1;
		try {
			HttpHead request = new HttpHead("http://docs-api.example/cz/api/v1/" + relUrlPath);
			Setting setting = settings.getSetting(relUrlPath);
			if(setting != null) {
				request.addHeader("X-Version", "" + setting.XVersion);
			}
			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));

			Header xvHeader = client.execute(request).getLastHeader("X-Version");
			if(xvHeader != null) {
				xVersion = Integer.parseInt(xvHeader.getValue(), 10);
			}
			if(xVersion == -1) {
				xVersion = setting.XVersion;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return xVersion;
	}

	public int getUpdatesCount() {
		return 0;
	}

	/**
	 * Check if logged into service.
	 */
	public boolean isLoggedIn() {
		return status_logged_in;
	}
	
	/**
	 * Parse from Assets.
	 */
	public JSONObject fromAssets(String path) {
		// Reads a JSON object bundled in the APK assets through the manager singleton's context;
		// any read or parse failure gives null.
		JSONObject rtn = null;
		try{
			InputStream input = ElvafenManager.getInstance().getContext().getAssets().open(path);
			byte[] datas = ReadText.getStreamContentAsBytes(input);
			String str = new String(datas);
			rtn = new JSONObject(str);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		
		return rtn;
	}
	
	/**
	 * Check if file exists in cache.
	 * @param sd_path path to file with file name specified by user.
	 * @return true if the file exists and is readable.
	 */
	public boolean existsInCache(String sd_path) {
		// True only for an existing, readable, regular file under storage; a directory with that
		// name counts as absent.
		File file = new File(storage, sd_path);
		return file.exists() && file.isFile() && file.canRead();
	}

	/**
	 * Fetch from URL and save it to path.
	 */
	public JSONObject fetchAndSave(String api_path, String sd_path) {
		// Downloads through fetchJSON, with no extra headers, and overwrites the cache file with
		// the JSON text. A write failure is only logged, and the downloaded data is still
		// returned. The file it writes is brand new, so fromSD ignores it for the next two minutes
		// and a second list call in that window downloads again.
		Log.d("API", "fetchAndSave");
		HashMap<String, String> headers = new HashMap<String, String>();
		JSONObject data = fetchJSON(api_path, headers);
		
		if(data == null) {
			data = null;
		} else {
			try {
				File fileInstance = new File(storage, sd_path);
				
				// Creates missing parent directories, because FileOutputStream cannot create them
				// and would throw.
				if(!fileInstance.getParentFile().exists()) {
					fileInstance.getParentFile().mkdirs();
				}
				
				if(!fileInstance.exists()){
					fileInstance.createNewFile();
				}
				
				FileOutputStream out = new FileOutputStream(fileInstance);
				byte[] datas = data.toString().getBytes();
				out.write(datas);
				out.close();
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return data;
	}
	
	/**
	 * Stores the array's JSON text under the given preference key; commit writes synchronously.
	 */
	public void putJSONObjectToPrefs(String path, JSONArray jsonObject){
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(path, jsonObject.toString());
		ed.commit();
	}
	
	/**
	 * Writes the array text to a file under storage, replacing any earlier content; it returns
	 * false, after logging, on any failure.
	 */
	public boolean putJSONObjectToFile(JSONArray data, String sd_path){
		try {
			File fileInstance = new File(storage, sd_path);

			if(!fileInstance.getParentFile().exists()) {
				fileInstance.getParentFile().mkdirs();
			}

			if(!fileInstance.exists()){
				fileInstance.createNewFile();
			}

			FileOutputStream out = new FileOutputStream(fileInstance);
			byte[] datas = data.toString().getBytes();
			out.write(datas);
			out.close();
		} catch(Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
		return true;
	}
	
	/**
	 * Try get file from SD card.
	 * @param path
	 * @return JSONObject or null
	 */
	public JSONObject fromSD(String path) {
		JSONObject object = null;
		File fileInstance = new File(storage, path);
		// Reads the cache only when it exists and was last modified at least 120000 ms (2 × 60 ×
		// 1000) ago. A file written 90 seconds ago gives null, just like a missing or unparsable
		// file, so callers then download again.
		if(fileInstance.exists() && ((System.currentTimeMillis() - fileInstance.lastModified()) >= 1000 * 2 * 60)){
			try{
				FileInputStream input = new FileInputStream(fileInstance);
				byte[] datas = ReadText.getStreamContentAsBytes(input);
				String str = new String(datas);
				object = new JSONObject(str);
			}catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		return object;
	}

	public void loadSettings()
	{
		// The boolean is passed on, but fromSD(String, boolean) does not read it.
		settings = new Settings(getVersions("elvafen/json/versions.json", false));
	}
	
	/**
	 * Reconciles the versions file with its copy in preferences. With only the file, it is copied
	 * to prefs. With only prefs, the prefs array is returned. With both, prefs stay as they are
	 * when they are newer for any of the four listed resources; otherwise they are overwritten by
	 * the file. In every case where the file is non-empty, the file's array is returned. Neither
	 * reader returns null, so length() is called directly.
	 */
	public JSONArray getVersions(String path, boolean set){
		JSONArray _file = fromSD(path, set);
		JSONArray _pref = fromPrefs(PREFS_SETTING_JSON);

		// file only
		if(_pref.length() == 0 && _file.length() != 0) {
			putJSONObjectToPrefs(PREFS_SETTING_JSON, _file);

		// no file
		} else if(_pref.length() == 0 && _file.length() == 0) {
			// nothing stored yet
		} else {
			// pref only
			if(_pref.length() != 0 && _file.length() == 0 ) {
				_file = _pref;
			// file and pref
			} else {
				Settings file_set = new Settings(_file);
				Settings pref_set = new Settings(_pref);

				if( pref_set.isNewer("items/list.json", file_set.getSetting("items/list.json").XVersion ) ||
					pref_set.isNewer("docs/categories.json", file_set.getSetting("docs/categories.json").XVersion ) ||
					pref_set.isNewer("docs/files.json", file_set.getSetting("docs/files.json").XVersion ) ||
					pref_set.isNewer("docs/products.json", file_set.getSetting("docs/products.json").XVersion ) 
				) {
					// preferences are newer, keep them
				} else {
					putJSONObjectToPrefs(PREFS_SETTING_JSON, _file);
				}

			}
		}
		return _file;
	}

	private JSONArray fromPrefs(String path){
		JSONArray array;
		// With no stored value the default "" makes the JSONArray constructor throw, so on first
		// run this logs an error and yields an empty array.
		String _json = prefs.getString(path, "");

		try {
			array = new JSONArray( _json );
		} catch (JSONException ex) {
			Log.e("API.fromPrefs", "err", ex);
			array = new JSONArray();
		}

		return array;
	}

	/**
	 * Unlike fromSD(String), this has no age check and returns an empty array, never null, when
	 * the file is missing or unreadable.
	 */
	public JSONArray fromSD(String path, boolean set){
		JSONArray array;
		File fileInstance = new File(storage, path);
		if(!fileInstance.exists()){
			array = new JSONArray();
		} else {
			try {
				FileInputStream input = new FileInputStream(fileInstance);
				byte[] datas = ReadText.getStreamContentAsBytes(input);
				String str = new String(datas);
				array = new JSONArray( str );
			} catch(Exception e){
				e.printStackTrace(System.err);
				array = new JSONArray();
			}
		}
		
		return array;
	}
	
	public JSONObject fileFromSD(){
		JSONObject object;
		// Reads the cached files list with no age check; a missing or broken file gives an empty
		// object rather than null.
		File fileInstance = new File(storage, "elvafen/json/files.json");
		if(!fileInstance.exists()){
			object = new JSONObject();
		} else {
			try {
				FileInputStream input = new FileInputStream(fileInstance);
				byte[] datas = ReadText.getStreamContentAsBytes(input);
				String str = new String(datas);
				object = new JSONObject( str );

			} catch(Exception e){
				e.printStackTrace(System.err);
				object = new JSONObject();
			}
		}
		
		return object;
	}

	public void listParts() throws JSONException {
		Log.i("API.listParts", "Requested download");
		// Downloads parts into the parts cache file only on a 200 answer; the parse below then
		// reads whatever copy is on disk, which may be an older download.
		fetchItems();
		Log.i("API.listParts", "After download");
		
		// API response to be parsed
		JSONObject parts = null;

		// DB objects
		SQLiteDatabase db = null;
		DatabaseUtils.InsertHelper insert;

		try {
			// This setting is looked up under items/list.json, while fetchItems records its
			// version under parts/items.json; its version is the one saved to prefs at the end.
			Setting setting = settings.getSetting("items/list.json");
			
			Log.i("API.listParts", "Requested parsing");
			parts = parseItemsFile();
			Log.i("API.listParts", "After parsing");
			// With no parts file on disk the method returns without touching the database.
			if( parts == null ) {
				return;
			} else {

				parts = parts.getJSONObject("items");

				db = itemsModel.getWritableDatabase();
				// remove old ones
				itemsModel.onUpgrade(db, 0, 1);
				db.beginTransaction();
				
				insert = new DatabaseUtils.InsertHelper(db, "parts");
				// Column indexes are looked up once so that each row in the loop only binds
				// values.
				final int 
					db_dbId =insert.getColumnIndex("_id"),
					db_dbName =insert.getColumnIndex("_name"),
					db_id = insert.getColumnIndex("id"),
					db_catg = insert.getColumnIndex("catalog_id"),
					db_name = insert.getColumnIndex("name"),
					db_note = insert.getColumnIndex("notes"),
					db_pric = insert.getColumnIndex("price"),
					db_pubp = insert.getColumnIndex("publicPrice"),
					db_grpp = insert.getColumnIndex("groupPrice");
				
				// Add data
				
				Log.i("API.listParts", "Inserting data into DB");
				JSONArray items = parts.getJSONArray("item");
				Item item;
				JSONObject o;
				// The loop runs to the server's count field, not to the array length; a count
				// larger than the array makes getJSONObject throw, and the whole insert is rolled
				// back.
				int c = parts.getInt("count"), i;
				for(i=0; i < c; i++) {
					o = items.getJSONObject(i);

					item = new Item(o);
					
					insert.prepareForInsert();
					insert.bindNull(db_dbId);
					insert.bind(db_dbName, 
							StringOptimization.removeAccentsAndLowercase(item.name) );
					insert.bind(db_id, item.id);
					insert.bind(db_catg, item.catalogId);
					insert.bind(db_name, item.name);
					insert.bind(db_note, item.notes);
					insert.bind(db_pric, item.price);
					insert.bind(db_pubp, item.publicPrice);
					insert.bind(db_grpp, item.priceGroup);
					
					insert.execute();
				}
				
				Log.i("API.listParts", "Done inserting");
				// Without this call, endTransaction in the finally block rolls back every row
				// inserted above.
				db.setTransactionSuccessful();
				
				prefs.edit().putInt("xversion", setting.XVersion).commit();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			throw new JSONException(ex.getMessage());
		} finally {
			// db is still null when parsing returned early, so only an opened database is ended
			// and closed.
			if ( db!= null ) {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void updateDocumentDatabase(Context context) throws Exception {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// Document categories come from the document service; a null result, whether from a
		// network error, 401 or bad JSON, is reported as an IOException.
		JSONObject documents = fetchJSONFromNewAPI("docs/files.json", headers);
		if (documents == null) {
			throw new IOException("error while downloading documents");
		}

		SQLiteOpenHelper helper = new DocumentDbHelper(context.getApplicationContext());
		SQLiteDatabase db = null;

		try {
			JSONObject filesJson = documents.getJSONObject("files");

			Gson gson = new Gson();
			// Gson maps the "files" object onto Files, and wrapper.file holds the categories, each
			// with its documents in data.
			Files wrapper = gson.fromJson(filesJson.toString(), Files.class);

			db = helper.getWritableDatabase();

			// Inserts each category row and then its documents; nothing is deleted first and no
			// transaction is used, so every call adds rows to what is already stored.
			for (DocumentCategory category : wrapper.file) {
				db.insert("docCategories", null, category.marshallForDb());
				for (Document document : category.data) {
					db.insert("documents", null, document.marshallForDb());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException(e.getMessage());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}

	public Cursor queryDocumentCategories(Context context) {
		DocumentDbHelper helper = new DocumentDbHelper(context.getApplicationContext());
		// The returned cursor stays open; the caller has to close it.
		return helper.selectCategories();
	}

	public Cursor queryDocuments(Context context, int dirId) {
		DocumentDbHelper helper = new DocumentDbHelper(context.getApplicationContext());
		return helper.selectDocuments(dirId);
	}
	
	public boolean downloadProductImages() throws Exception {
		ServiceDocDbHelper serviceDocDbHelper = ElvafenManager.getInstance().getServiceDocDbHelper();
		
		// No moveToFirst is called, so the loop starts at whatever row the returned cursor is
		// positioned on.
		Cursor productsCursor = serviceDocDbHelper.queryAllProducts(true);
		Product product;
		
		while(!productsCursor.isAfterLast()) {
			product = new Product(productsCursor);
			
			// Only products with a syntactically valid URL are downloaded, as png, through the
			// manager's shared API instance; setupAsset skips files already on disk.
			if(product.getUrl() !=null && URLUtil.isValidUrl(product.getUrl())) {
				ElvafenManager.getInstance().api.setupAsset(product, "png");
			}
			
			productsCursor.moveToNext();
		}
		
		productsCursor.close();
		// Always returns true; a failed single download only shows up in the log.
		return true;
	}

	/**
	 * Query the service doc table with the given name.
	 */
	public Cursor queryServiceDocDatabase(Context context, String table, int id) {
	
		ServiceDocDbHelper helper = new ServiceDocDbHelper(context.getApplicationContext());
		Cursor cursor;
		// Maps a table name to its query; the id is ignored for "_category" and is the parent id
		// for the other three tables.
		if(table.equals("_category")) {
			cursor = helper.queryCategories(true);
		} else if(table.equals("_subcategory")) {
			cursor = helper.querySubcategories(true, id);
		} else if(table.equals("product")) {
			cursor = helper.queryProducts(true, id);
		} else if(table.equals("file")) {
			cursor = helper.queryFiles(true, id);
		} else {
			// Any other table name is a caller error and throws instead of returning null.
			throw new UnsupportedOperationException(
					"Cannot find " + table + " table in database.");
		}
		return cursor;
	}

	/**
	 * Download technical documents and store them in database.
	 */
	public void updateTechnicalDocuments(Context context) throws Exception {
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// Service documents come from items/list.json on the document service; a null result is
		// reported as an IOException.
		JSONObject documents = fetchJSONFromNewAPI("items/list.json", headers);
		if (documents == null) {
			throw new IOException("error while downloading documents");
		}

		SQLiteOpenHelper helper = new ServiceDocDbHelper(context.getApplicationContext());
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();
			JSONObject itemsJSON = documents.getJSONObject("items");
			
			Gson gson = new Gson();
			Items items = gson.fromJson(itemsJSON.toString(), Items.class);
			
			// The top-level wrapper also becomes one row in the document database's category
			// table, through a separate helper that is opened and closed just for that insert.
			ServiceDocsWrapper wrapper = items.item;
			// register the wrapper as a document category
			final SQLiteOpenHelper catHelper = new DocumentDbHelper(context.getApplicationContext());
			SQLiteDatabase catDb = catHelper.getWritableDatabase();
			catDb.insert("docCategories", null, wrapper.marshallForDb());
			catDb.close();
			long categoriesSaved =0,subCategoriesSaved=0,productsSaved=0,filesSaved=0;
			for (Category cat : wrapper.data) {
				db.insert("_category", null, cat.marshallForDb());
				categoriesSaved++;
								
				// Rows get their parent ids from the level above: subcategory from category,
				// product from subcategory, file from product. When a category has subcategories,
				// its own products list is not read; products hang directly under the category
				// only when subcategories is null or empty.
				if(cat.subcategories != null && !cat.subcategories.isEmpty()) {
					for(Subcategory subcategory: cat.subcategories) {
						db.insert("_subcategory", null, subcategory.marshallForDb(cat.ID));
						subCategoriesSaved++;
						
						if(subcategory.products != null) {
							for(Product pr : subcategory.products) {
								db.insert("product", null, pr.marshallForDb(subcategory.ID));
								productsSaved++;
								
								if(pr.files != null) {
									// Fully qualified, because java.io.File is imported under the
									// same simple name.
									for(cz.elvafen.mobile.model.techdocuments.File file : pr.files) {
										db.insert("file", null, file.marshallForDb(pr.ID));
										filesSaved++;
									}
								}
							}
						}
					}
				} else {
					if(cat.products != null && !cat.products.isEmpty()) {
						for(Product pr : cat.products) {
							db.insert("product", null, pr.marshallForDb(cat.ID));
							productsSaved++;
							
							if(pr.files != null) {
								for(cz.elvafen.mobile.model.techdocuments.File file : pr.files) {
									db.insert("file", null, file.marshallForDb(pr.ID));
									filesSaved++;
								}
							}
						}
					}
				}
			}
			
	        // Reached only on success, as are the count logs; rows are inserted one by one without
	        // a transaction, so rows written before an error stay.
	        db.close();     
			Log.d("ELVAFEN", "Categories saved:"+categoriesSaved);
			Log.d("ELVAFEN", "SubCategories saved:"+subCategoriesSaved);
			Log.d("ELVAFEN", "Products saved:"+productsSaved);
			Log.d("ELVAFEN", "Files saved:"+filesSaved);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Elvafen", "Stahovani kolekci se nezdarilo, duvod: " + e.getMessage());
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e("Elvafen", "Stahovani kolekci se nezdarilo, duvod: " + e.getMessage());
			throw new JSONException(e.getMessage());
		}
	}

	private JSONObject parseItemsFile() {
		// Reads the parts cache file written by fetchItems through the manager's storage helper.
		return ElvafenManager.getInstance().storage.parseJSONFile("elvafen/json/parts.json");
	}
	
	/***
	 * Request for download /Fetch
	 */
	public void fetchItems() {
		newFetch("parts/items.json", "elvafen/json/parts.json");
	}
	
	/**
	 * POSTs the given object and, on a 200 answer, saves the raw body to storagePath and records
	 * the new version. It returns true only in that case. It returns false when offline, on 304,
	 * on 401, on any other status, and on any exception. The append flag is not read.
	 */
	private boolean newFetch(String relUrlPath, String storagePath, JSONObject object, boolean append) {
		
		try {

			if(!isConnected(ElvafenManager.getInstance().getContext())) {
				return false;
			}

			String url = "http://docs-api.example/cz/api/v1/" + relUrlPath;
			HttpPost post = new HttpPost(url);
			
			post.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));
			
			// StringEntity without a charset encodes the body as ISO-8859-1, unlike sendJSON,
			// which uses UTF-8.
			post.setEntity(new StringEntity(object.toString()));
			
			// Sends the stored version for this path so that the server can answer 304 when the
			// resource has not changed.
			Setting setting = settings.getSetting(relUrlPath);
			if(setting != null) {
				post.addHeader("X-Version", "" + setting.XVersion);
				Log.d("API.newFetch", url+" X-Ver: " + setting.XVersion);
			} else {
				Log.d("API.newFetch", url+" without version");
			}
			
			// init variables
			HttpResponse response = client.execute(post);
			StatusLine status = response.getStatusLine();

			Log.d("API.newFetch", "- Status: " + status.getStatusCode());

			// 304 means the saved file is still current; false tells the caller there is nothing
			// new to parse.
			if (status.getStatusCode() == 304) { 
				return false;
			} 
			
			if (status.getStatusCode() == 401) {
				System.err.println("Not logged in");
				return false;
			} else if (status.getStatusCode() == 200) {
			
			} else {
				System.err.println(url+", Wrong status code"+status.getStatusCode());
				return false;
			}
			
			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[1024];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			String data = new String(content.toByteArray());
			Log.d("API.newFetch", "- Response: "+data);
			
			// The file is saved before the version is recorded, so an exception while saving
			// leaves the old version in place and the next request asks again.
			ElvafenManager.getInstance().storage.saveFile(
					storagePath, data);
			
			// A response without X-Version is recorded as version 0.
			int xversion = 0;
			Header xvHeader = response.getLastHeader("X-Version");
			if(xvHeader != null) {
				xversion = Integer.parseInt(xvHeader.getValue(), 10);
				Log.d("API.newFetch", "- New X-Ver: "+xversion);
			}
			long timestamp = System.currentTimeMillis();
			settings.addSetting(relUrlPath, xversion, timestamp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same steps as the POST variant, but as a GET; the result is not returned and failures are
	 * only printed, so callers have to read the saved file to see any outcome.
	 */
	private void newFetch(String relUrlPath, String storagePath) {
		
		try {

			if(!isConnected(ElvafenManager.getInstance().getContext())) {
				return;
			}

			String url = "http://docs-api.example/cz/api/v1/" + relUrlPath;
			HttpGet request = new HttpGet(url);
			
			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));
			
			Setting setting = settings.getSetting(relUrlPath);
			if(setting != null) {
				request.addHeader("X-Version", "" + setting.XVersion);
				Log.d("API.newFetch", url+" X-Ver: " + setting.XVersion);
			} else {
				Log.d("API.newFetch", url+" without version");
			}
			
			// init variables
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();

			Log.d("API.newFetch", "- Status: " + status.getStatusCode());

			if (status.getStatusCode() == 304) { 
				return;
			} 
			
			if (status.getStatusCode() == 401) {
				System.err.println("Not logged in");
				return;
			} else if (status.getStatusCode() == 200) {
			
			} else {
				System.err.println(url+", Wrong status code"+status.getStatusCode());
				return;
			}
			
			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[1024];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			String data = new String(content.toByteArray());
			Log.d("API.newFetch", "- Response: "+data);
			
			ElvafenManager.getInstance().storage.saveFile(
					storagePath, data);
			
			int xversion = 0;
			Header xvHeader = response.getLastHeader("X-Version");
			if(xvHeader != null) {
				xversion = Integer.parseInt(xvHeader.getValue(), 10);
				Log.d("API.newFetch", "- New X-Ver: "+xversion);
			}
			long timestamp = System.currentTimeMillis();
			settings.addSetting(relUrlPath, xversion, timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void listOrders(int last_id) {
		ElvafenManager manager = ElvafenManager.getInstance();

		Log.i("API.listOrders", "Requested download");
		JSONObject obj = new JSONObject();
		try {
			// The id of the newest order already held, sent in the POST body.
			obj.put("last_id", last_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Resets the stored entry, so the request always carries X-Version -1 rather than the
		// version from an earlier orders fetch.
		settings.addSetting("orders/list.json", -1, 0);
		boolean newOrders = newFetch("orders/list.json", "elvafen/json/orders.json", obj, true);
		Log.i("API.listOrders", "After download");
		
		// Parsing and inserting happen only when new data was saved; otherwise the orders table is
		// left as it is.
		if ( newOrders ) {
			// API response to be parsed
			JSONObject orders = null;
			try {
				orders = parseOrdersFile();

				if( orders != null ) {
					orders = orders.getJSONObject("orders");

					JSONArray orderList = orders.getJSONArray("order");
					Order order;
					JSONObject o;
					int c, i;

					try {
						// The bulk insert needs the order prepare, insert each, done;
						// closeBulkInsert in finally runs even when an insert throws, and that
						// throw stops the loop at the first bad order.
						manager.getOrdersHelper().prepareBulkInsert();
						// Add data
						c = orders.getInt("count");
						for(i=0; i<c; i++) {
							o = orderList.getJSONObject(i);
							order = new Order(o);
							manager.getOrdersHelper().insert(order);
						}
						manager.getOrdersHelper().doneBulkInsert();
					} catch ( Exception ee ) {
						Log.d("API.listOrders", "Insert error", ee);
					} finally {
						manager.getOrdersHelper().closeBulkInsert();
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private JSONObject parseOrdersFile() {
		return ElvafenManager.getInstance().storage.parseJSONFile("elvafen/json/orders.json");
	}
	
	/**
	 * Prepopulate Category with root Category.
	 */
	public void listCategories() {
		Log.i("API", "listCategories");

		// Prefers the cache file and downloads only when fromSD returns null; if the download also
		// fails, obj stays null and the next call throws a NullPointerException, which the
		// JSONException catch does not handle.
		JSONObject obj = Categories_SD();
		if(obj == null) {
			obj = Categories_Fetch();
		}
		try {
			obj = obj.getJSONObject("categories");

			// The static map is replaced before parsing, so a JSONException partway through leaves
			// it filled in part and without the root entry.
			ListActivity.categoryCollection = new HashMap<Integer, cz.elvafen.mobile.documents.Category>();

			// setup root category
			cz.elvafen.mobile.documents.Category defcategory = new cz.elvafen.mobile.documents.Category();
			// The synthetic root is stored under Integer.MIN_VALUE, the same value as its id, and
			// its children are the top-level ids in file order.
			defcategory.id = Integer.MIN_VALUE;
			defcategory.img_asset = null;
			defcategory.name = "Dokumenty";

			JSONArray items = obj.getJSONArray("category");

			int[] defchild = new int[items.length()];
			for(int i = 0; i < items.length(); i++)
			{
				JSONObject _obj = items.getJSONObject(i);
				defchild[i] = _obj.getInt("id");
				// Each top-level object is passed with the shared map to
				// Category.createNestedHashMapFromObject.
				cz.elvafen.mobile.documents.Category.createNestedHashMapFromObject(_obj, ListActivity.categoryCollection);
			}
			defcategory.children = defchild;
			ListActivity.categoryCollection.put(Integer.MIN_VALUE, defcategory);
			
		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public void listCategories(DocumentSearchable searchable) {
		Log.i("API", "listCategories");

		JSONObject obj = Categories_SD();
		if(obj == null) {
			obj = Categories_Fetch();
		}
		try {
			obj = obj.getJSONObject("categories");

			// A local map is filled, so the searchable object receives it only after every
			// category parsed; on error it keeps its previous collection.
			HashMap<Integer, cz.elvafen.mobile.documents.Category> categoryCollection = 
					new HashMap<Integer, cz.elvafen.mobile.documents.Category>();

			// setup root category
			cz.elvafen.mobile.documents.Category defcategory = new cz.elvafen.mobile.documents.Category();
			defcategory.id = Integer.MIN_VALUE;
			defcategory.img_asset = null;
			defcategory.name = "Dokumenty";

			JSONArray items = obj.getJSONArray("category");

			int[] defchild = new int[items.length()];
			for(int i = 0; i < items.length(); i++)
			{
				JSONObject _obj = items.getJSONObject(i);
				defchild[i] = _obj.getInt("id");
				cz.elvafen.mobile.documents.Category.createNestedHashMapFromObject(_obj, categoryCollection);
			}
			defcategory.children = defchild;
			categoryCollection.put(Integer.MIN_VALUE, defcategory);

			searchable.setCategoryCollection(categoryCollection);
			
		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
    /**
     * Three sources for the categories JSON: the copy bundled in assets, a fresh download that is
     * also written to the cache, and the cache file read under fromSD's two-minute rule.
     */
    public JSONObject Categories_Asset() { return fromAssets("json/categories.json"); }
	public JSONObject Categories_Fetch() { return fetchAndSave("docs/categories.json", "elvafen/json/categories.json"); }
	public JSONObject Categories_SD() { return fromSD("elvafen/json/categories.json"); }

	/**
	 * Download and save asset if is not already downloaded.
	 * 
	 * @param doc Document object
	 * @param ext Extension of file
	 */
	public boolean setupAsset(DocumentIface doc, String ext) {
		// Returns false both when the asset already exists and when the download failed; true only
		// after a new download.
		boolean ret = true;

		if( Asset_SD(doc.getId(), ext)) {
			Log.i("API","Skipping asset download "+doc.getId()+", "+ext);
			ret = false;
		} else {
			ret = downloadAndSaveAsset(doc, ext);
		}

		return ret;
	}

	public boolean downloadAndSaveAsset(DocumentIface doc, String ext) {
		// Three attempts in total, the first included, for a connection that ends early.
		return downloadAndSaveAsset(doc, ext, 3);
	}
	/**
	 * Download and save one asset.
	 * @param doc DocumentIface
	 * @param retries number of attempts including this one
	 */
	public boolean downloadAndSaveAsset(DocumentIface doc, String ext, int retries) {
		boolean ret = false;
		// Builds the target path from the document id, the same way Asset_SD does, so the
		// existence checks agree.
		String save_path = AssetPathFromIdAndExt(doc.getId(), ext);

		File asset = new File(storage, save_path);
		// A non-empty file counts as done and returns false without a request; an empty file is
		// downloaded again.
		if(asset.exists() && asset.length() > 0) {
			// asset is already downloaded
		} else {

			FileOutputStream fileOut = null;
			InputStream in = null;
			try {
				URL u = new URL(doc.getUrl());
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();

				if (!asset.getParentFile().exists()) {
					asset.getParentFile().mkdirs();
				} 

				if (!asset.exists()) {
					asset.createNewFile();
				}

				fileOut = new FileOutputStream(asset);
				in = c.getInputStream();

				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = in.read(buffer)) > 0) {
					fileOut.write(buffer, 0, len1);
				}

				ret = true;

			} catch(EOFException eof) {
				// Each EOF deletes the partial file and tries again with one attempt less; with
				// the default 3 the attempts go 3, 2, 1, and the third failure returns false.
				if(retries > 1)
				{
					Log.w("API.downloadAndSaveAsset", "EOFException, downloading again "+doc.getId()+", "+ext, eof);
					asset.delete();
					ret = downloadAndSaveAsset(doc, ext, retries-1);
				}
				else
				{
					Log.w("API.downloadAndSaveAsset", "EOFException, SECOND TRY FAIL "+doc.getId()+", "+ext, eof);
					asset.delete();
					ret = false;
				}
			} catch (Exception e) {
				Log.e("API.downloadAndSaveAsset", "URL:"+doc.getUrl(), e);
				// Deleting the partial file keeps Asset_SD from treating a broken download as
				// present.
				asset.delete();
				ret = false;
			} finally {
				try {
					if(in != null) {
						// Closing input stream
						in.close();
					}
					if(fileOut != null) {
						// Closing output stream
						fileOut.close();
					}
				} catch (Exception ignore) {}
			}
		}
			
		return ret;
	}
	
	/**
	 * Get file for ID and extension.
	 */
	public File AssetFileFromIdAndExt(long id, String ext) {
		return new File(storage, AssetPathFromIdAndExt(id, ext));
	}
	
	/**
	 * Get path for asset with given ID and extension.
	 * 
	 * @return path
	 */
	public String AssetPathFromIdAndExt(long id, String ext) {
		// split the id into directories of three digits
		String sId = String.valueOf(id);
		// Walks the digits from right to left and puts a slash before every third digit when more
		// digits remain. For id 1234567 and ext pdf the loop builds 567, then 234/567, then
		// 1/234/567, so the file is 1/234/567.pdf in that extension's assets directory. For 999, i
		// is 0 at the third digit, so no slash is added.
		String path = "";
		int slash = 1;

		for(int i=(sId.length()-1); i>-1; i--) {
			path = sId.charAt(i) + path;
			if(slash > 1 && (slash%3) == 0 && i>0) {
				path = "/"+path;
			}
			slash++;
		}
		return "vaillantorg/assets/"+ext+"/"+path+"."+ext;
	}
	
	public int getAssetIdFromPath(String path) {
		return 0;
	}
	
	/**
	 * Check if asset is saved on SD card.
	 */
	public boolean Asset_SD(long id, String ext) {
		boolean ret;
		String path = AssetPathFromIdAndExt(id, ext);

		File asset = new File(storage, path);
		// A zero-length file counts as missing, so an interrupted download that left an empty file
		// is tried again.
		if(asset.exists() && asset.length() > 0) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Fetch asset info from service.
	 */
	public JSONObject Asset_Fetch(long id, String ext) {
		// Asks the main API for asset information by id through fetchJSON with no extra headers;
		// ext does not affect the request.
		String url = "assets/get/" + id;
		return fetchJSON(url, null);
	}

	/**
	 * Load document files grouped by category and product.
	 */
	public void listFiles() {
		Log.i("API", "listFiles");

		// Same cache-then-download source choice as listCategories, with the same null case when
		// both fail.
		JSONObject obj = Files_SD();
		if(obj == null) {
			obj = Files_Fetch();
		}
		try {
			obj = obj.getJSONObject("files");
			ListActivity.categoryFiles = new HashMap<Integer, ArrayList<DocFile>>();
			ListActivity.product_files = new HashMap<Integer, ArrayList<DocFile>>();

			DocFile df;
			JSONArray items = obj.getJSONArray("file");
			// The count field is read again on each pass; files with a category are grouped by
			// parent_id, all others by parent_product_id, keeping file order within each group.
			for(int i = 0; i < obj.getInt("count"); i++) {
				df = new DocFile(items.getJSONObject(i));
				if(df.hasCategory()) {
					if(!ListActivity.categoryFiles.containsKey(df.parent_id)) {
						ListActivity.categoryFiles.put(df.parent_id, new ArrayList<DocFile>());
					}
					ListActivity.categoryFiles.get(df.parent_id).add(df);
				} else {
					if(!ListActivity.product_files.containsKey(df.parent_product_id)) {
						ListActivity.product_files.put(df.parent_product_id, new ArrayList<DocFile>());
					}
					ListActivity.product_files.get(df.parent_product_id).add(df);
				}
			}

		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Load document files grouped by category and product.
	 */
	public void listFiles(DocumentSearchable searchable) {
		Log.i("API", "listFiles");

		JSONObject obj = Files_SD();
		if(obj == null) {
			obj = Files_Fetch();
		}
		try {
			obj = obj.getJSONObject("files");
			// Local maps are handed to searchable only after the whole list parsed, so a parse
			// error leaves its current maps unchanged.
			HashMap<Integer, ArrayList<DocFile>> categoryFiles
					= new HashMap<Integer, ArrayList<DocFile>>();
			HashMap<Integer, ArrayList<DocFile>> productFiles
					= new HashMap<Integer, ArrayList<DocFile>>();

			DocFile df;
			JSONArray items = obj.getJSONArray("file");
			for(int i = 0; i < obj.getInt("count"); i++) {
				df = new DocFile(items.getJSONObject(i));
				if(df.hasCategory()) {
					if(!categoryFiles.containsKey(df.parent_id)) {
						categoryFiles.put(df.parent_id, new ArrayList<DocFile>());
					}
					categoryFiles.get(df.parent_id).add(df);
				} else {
					if(!productFiles.containsKey(df.parent_product_id)) {
						productFiles.put(df.parent_product_id, new ArrayList<DocFile>());
					}
					productFiles.get(df.parent_product_id).add(df);
				}
			}

			searchable.setCategoryFiles(categoryFiles);
			searchable.setProduct_files(productFiles);
		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public List[] getSavedAssetsId() {
		// Scans the older asset tree; returns null when it does not exist, otherwise two parallel
		// lists in which index i of the path list matches index i of the id list.
		File rootDir = new File(storage + "/elvafen/assets/pdf");

		if(!rootDir.exists()) {
			return null;
		}

		List<String> paths = new ArrayList<String>();
		List<Long> assetIds = new ArrayList<Long>();

		listAssets(rootDir.getPath(), paths);

		for (String assetPath: paths) {
			assetIds.add(getSavedAssetIdByPath(assetPath));
		}

		return new List[] {paths, assetIds};
	}
	
	public List[] getSavedNewAssetsId() {
		// Scans the pdf folder of the asset root that AssetPathFromIdAndExt writes to, so ids are
		// read back from those downloads.
		File rootDir = new File(storage + "/vaillantorg/assets/pdf");

		if(!rootDir.exists()) {
			return null;
		}

		List<String> paths = new ArrayList<String>();
		List<Long> assetIds = new ArrayList<Long>();

		listAssets(rootDir.getPath(), paths);

		for (String assetPath: paths) {
			assetIds.add(getSavedAssetIdByPath(assetPath));
		}

		return new List[] {paths, assetIds};
	}

	/**
	 * Concatenates every digit in the whole string, so "a/1/234/567.pdf" gives 1234567; digits
	 * elsewhere in the path join the number as well, and a path with no digits makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public long getSavedAssetIdByPath(String path) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if(Character.isDigit(c)) {
				sb.append(c);
			}
		}
		String id = new String(sb);
		return Long.parseLong(id);
	}

	public void listAssets(String directoryName, List<String> output) {
		File directory = new File(directoryName);
		// listFiles returns null when the path is not a readable directory, and the loop below
		// then throws, so callers pass a directory they have checked.
		File[] fList = directory.listFiles();

		for (File file : fList) {
			if (file.isFile()) {
				output.add(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				// Recurses depth-first and adds only regular files, as absolute paths, to the
				// shared output list.
				listAssets(file.getAbsolutePath(), output);
			}
		}
	}

	public boolean deleteAsset(String path) {
		// The path is used as given, not resolved against storage, so callers pass the absolute
		// paths that listAssets produced.
		File file = new File(path);
		return file.delete();
	}

	/**
	 * Same three sources as the categories helpers, for the files list.
	 */
	public JSONObject Files_Asset() { return fromAssets("json/files.json"); }
	public JSONObject Files_Fetch() { return fetchAndSave("docs/files.json", "elvafen/json/files.json"); }
	public JSONObject Files_SD() { return fromSD("elvafen/json/files.json"); }

	public void listProducts() {
		Log.i("API", "listProducts");

		// Same source choice as listCategories; productCollectionById maps id to product, and
		// products maps each parent category to its product ids in file order.
		JSONObject obj = Products_SD();
		if(obj == null) {
			obj = Products_Fetch();
		}
		try {
			obj = obj.getJSONObject("products");
			ListActivity.productCollectionById = new HashMap<Integer, cz.elvafen.mobile.documents.Product>();
			ListActivity.products = new HashMap<Integer, ArrayList<Integer>>();

			cz.elvafen.mobile.documents.Product product;
			JSONArray items = obj.getJSONArray("product");
			for(int i = 0; i < obj.getInt("count"); i++) {
				product = new cz.elvafen.mobile.documents.Product(items.getJSONObject(i));
				ListActivity.productCollectionById.put(product.id, product);
				if(!ListActivity.products.containsKey(product.parent_category)) {
					ListActivity.products.put(product.parent_category, new ArrayList<Integer>());
				}
				ListActivity.products.get(product.parent_category).add(product.id);
			}

		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public void listProducts(DocumentSearchable searchable) {
		Log.i("API", "listProducts");

		JSONObject obj = Products_SD();
		if(obj == null) {
			obj = Products_Fetch();
		}
		try {
			obj = obj.getJSONObject("products");
			// Built locally and passed to searchable only after every product parsed.
			HashMap<Integer, cz.elvafen.mobile.documents.Product> productCollectionById = 
					new HashMap<Integer, cz.elvafen.mobile.documents.Product>();
			HashMap<Integer, ArrayList<Integer>> products = 
					new HashMap<Integer, ArrayList<Integer>>();

			cz.elvafen.mobile.documents.Product product;
			JSONArray items = obj.getJSONArray("product");
			for(int i = 0; i < obj.getInt("count"); i++) {
				product = new cz.elvafen.mobile.documents.Product(items.getJSONObject(i));
				productCollectionById.put(product.id, product);
				if(!products.containsKey(product.parent_category)) {
					products.put(product.parent_category, new ArrayList<Integer>());
				}
				products.get(product.parent_category).add(product.id);
			}
			
			searchable.setProductCollectionById(productCollectionById);
			searchable.setProducts(products);
		} catch (JSONException ex) {
			Logger.getLogger(API.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Same three sources as the categories helpers, for the products list.
	 */
	public JSONObject Products_Asset() { return fromAssets("json/products.json"); }
	public JSONObject Products_Fetch() { return fetchAndSave("docs/products.json", "elvafen/json/products.json"); }
	public JSONObject Products_SD() { return fromSD("elvafen/json/products.json"); }

	/**
	 * Downloads the picture of the product ProductDetailActivity shows, unless it is stored.
	 */
	public void setupProduct() {
		// An image id of -1 means the product has no picture; current_product must be set before
		// this call.
		if(ProductDetailActivity.current_product.asset_img_id != -1)
			setupAsset(ProductDetailActivity.current_product, "jpg");
	}

	public void getFiles() {

		try {
			String url = "http://main-api.example/api/v6/docs/files";

			HttpGet request = new HttpGet(url);

			request.addHeader("X-Session", prefs.getString(PREFS_SESSION_ID, ""));

			// init variables
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();

			Log.d("API.newFetch", "- Status: " + status.getStatusCode());

			// Returns early on 304 and on any status other than 200 and 401; on a 401 only a
			// message is printed and the body is still read, and all exceptions are swallowed.
			if (status.getStatusCode() == 304) { 
				return;
			} 

			if (status.getStatusCode() == 401) {
				System.err.println("Not logged in");
			} else if (status.getStatusCode() == 200) {

			} else {
				System.err.println(url+", Wrong status code"+status.getStatusCode());
				return;
			}

			HttpEntity entity = response.getEntity();

			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[1024];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			String data = new String(content.toByteArray());

		} catch (Exception e) {

		}
	}
	
	/**
	 * Method for returning storage directory.
	 * @param context Activity
	 * @return file
	 */
	public static File getItemsStorageDirectory(Context context) { 
		Environment.getExternalStorageState();
		File dir;
		// Uses external storage only when it is mounted read-write; otherwise the app's internal
		// files directory.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// no SD? Check internal memory
			dir = context.getFilesDir();
		} else {
			dir = Environment.getExternalStorageDirectory();
		}
		return dir;
	}

	/***
	 * Clean up SD card old files
	 */
	public void SDCleanup() {
		// The marker file makes the wipe happen once per storage root: on the first run the whole
		// cache tree is deleted and recreated, and the marker goes inside it. If creating the
		// marker fails, the wipe runs again on the next construction.
		File cleanup_done = new File(storage, "elvafen/cleanup_done_v2");
		if (!cleanup_done.exists()) {
			
			try {
				File elvafen_dir = new File(storage, "elvafen");
				if (elvafen_dir.exists()) {
					DeleteRecursive(elvafen_dir);
				}
				elvafen_dir.mkdir();
				
				cleanup_done.createNewFile();
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
			
		}
	}

	void DeleteRecursive(File fileOrDirectory) {
		// Children are deleted first, because File.delete fails on a directory that is not empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	} 
}
