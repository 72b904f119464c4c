package cz.elvafen.mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logged-in user as sent by auth/login. The object it was built from is kept, so the stored
 * login can be parsed again later.
 */
public class User {

	public long id;
	public String firstName, surname, company;

	private JSONObject json;

	/**
	 * Throws JSONException when "id" is missing; the other fields default to "".
	 */
	public User(JSONObject object) throws JSONException {
		json = object;
		id = object.getLong("id");
		firstName = object.optString("first_name", "");
		surname = object.optString("surname", "");
		company = object.optString("company", "");
	}

	public JSONObject getJsonObject() {
		return json;
	}
}
