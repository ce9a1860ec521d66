// Stand-in for org.json.me.JSONArray of Java ME, which no registry serves: the members the
// client calls, handing on to org.json:json.
package org.json.me;

public class JSONArray {

    private final org.json.JSONArray array;

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex.getMessage());
        }
    }
}
