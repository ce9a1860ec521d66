// Stand-in for the org.json.me package of Java ME, which no registry serves: a checked exception,
// as the callers' catch blocks need.
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
