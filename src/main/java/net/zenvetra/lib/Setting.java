/*
 * One named version entry holding an X-Version number and a timestamp, read from and written to
 * JSON under the keys name, X-Version and timestamp.
 */
package net.zenvetra.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {

    public int XVersion;
    public String name;
    public long timestamp;

    public Setting(){}

    public Setting(JSONObject o){
        // Keys are read in order and an error is only printed, so a missing key leaves that field
        // and the later ones at null or 0.
        try{
            name = o.getString("name");
            XVersion = o.getInt("X-Version");
            timestamp = o.getLong("timestamp");
        } catch(Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public Setting(String n, int x, long t){
        this.name = n;
        this.XVersion = x;
        this.timestamp = t;
    }

    public JSONObject toJSONObject() throws JSONException{
        return new JSONObject().put("name", name).put("X-Version", XVersion).put("timestamp", timestamp);
    }
}
