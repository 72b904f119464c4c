/*
 * Keeps Setting entries keyed by name, loaded from a JSON array and written back as one JSON array
 * to preferences under prefsSettingJson through the manager's api. addSetting saves at once, and
 * the isNewer checks compare a caller's version or timestamp against the stored one.
 */
package net.zenvetra.lib;

import android.util.Log;

import cz.elvafen.mobile.ElvafenManager;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

public class Settings {
    private HashMap<String, Setting> collection;

    /**
     * A later entry with the same name replaces an earlier one; an error stops the loop but keeps
     * the entries already read.
     */
    public Settings(JSONArray obj){
        try {
            Log.d("versions.json", obj.toString());
            collection = new HashMap<String, Setting>();
            for (int i = 0; i < obj.length(); i++) {
                Setting stg = new Setting(obj.getJSONObject(i));
                collection.put(stg.name, stg);
            }
        } catch(Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public Settings(){
        collection = new HashMap<String, Setting>();
    }

    public void addSetting(String name, int xversion, long timestamp){
        Setting stg = new Setting(name, xversion, timestamp);
        collection.put(stg.name, stg);
        save();
    }

    public Setting getSetting(String action){
        // An unknown name gives a blank Setting with zero version and timestamp, which is not
        // stored.
        return (collection.containsKey(action))?collection.get(action):new Setting();
    }

    public boolean hasSetting(String action){
        return collection.containsKey(action);
    }

    /**
     * True when the stored version is not above the given one, e.g. stored 3 and given 3 gives
     * true; an unknown name gives false.
     */
    public boolean isNewer(String action, int xversion){
        return (collection.containsKey(action))? getSetting(action).XVersion <= xversion : false;
    }

    public boolean isNewer(String action, long timestamp){
        return (collection.containsKey(action))? getSetting(action).timestamp <= timestamp : false;
    }

    /**
     * Entry order follows HashMap iteration and is unspecified.
     */
    public JSONArray toJSONArray(){
        JSONArray rtn = new JSONArray();
        try{
            Set<String> keys = collection.keySet();
            for(String s : keys){
                rtn.put(collection.get(s).toJSONObject());
            }
        } catch (Exception e){
            e.printStackTrace(System.err);
        }
        return rtn;
    }

    public void save(){
        JSONArray tosave = toJSONArray();
        Log.i("Settings", "Saving settings to versions.json");
        Log.d("\t->", tosave.toString());
        ElvafenManager.getInstance().api.putJSONObjectToPrefs("prefsSettingJson", tosave);
    }

}
