// Stand-in for org.json.me.JSONObject of Java ME, which no registry serves: the members the
// client calls, handing on to org.json:json.
package org.json.me;

/**
 * Wraps an org.json object, passing every call on to it and rethrowing its unchecked JSONException
 * as this package's checked JSONException with the same message.
 */
public class JSONObject {

    final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return json.get(key).toString();
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    public String optString(String key) {
        return json.has(key) ? json.get(key).toString() : "";
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public JSONObject put(String key, Object value) {
        json.put(key, value);
        return this;
    }

    public String toString() {
        return json.toString();
    }
}
