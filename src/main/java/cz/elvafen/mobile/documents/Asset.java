package cz.elvafen.mobile.documents;

import android.util.Log;

import cz.elvafen.mobile.ElvafenManager;

import org.json.JSONObject;

/**
 * Class to encapsulate single asset. Asset is a physical file stored somewhere on server.
 */
public class Asset {
	
	public long id;
	public String name;
	public String url;
	/**
	 * Every field is optional, and any parse failure leaves the remaining fields at 0 or null.
	 * Only spaces in the URL are escaped, so "a b.pdf" becomes "a%20b.pdf".
	 */
	public Asset(JSONObject data) {
		Log.d("new asset", data.toString());
		try{
			if(data.has("id")) id = data.getLong("id");
			if(data.has("name")) name = data.getString("name");
			if(data.has("url")){
				url = data.getString("url").replace(" ", "%20");				
				Log.d("url", url);
			}
		}catch(Exception ex){
			System.err.println(data.toString());
			ex.printStackTrace(System.err);
		}		
	}

	/**
	 * URL of the asset with the given id (assets/get/{id} of the main API), or null when the API
	 * gives no answer.
	 */
	public static String urlOf(long id, String ext) {
		JSONObject data = ElvafenManager.getInstance().api.Asset_Fetch(id, ext);
		return data == null ? null : new Asset(data).url;
	}
}
