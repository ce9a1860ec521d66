/*
 * Two-method contract: render an object as a JSON string, and load its state from a JSONObject.
 */
package com.zalvizo.whatsapp;

import org.json.me.JSONObject;

public interface JSONAble
{
    public String toJSON();

    public void fromJSON(JSONObject json);

}
