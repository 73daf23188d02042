// Replacement for the product's JSON array type: hands on to org.json.
package org.talend.utils.json;

public class JSONArray {

    private final org.json.JSONArray delegate;

    JSONArray(org.json.JSONArray delegate) {
        this.delegate = delegate;
    }

    public int length() {
        return delegate.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(delegate.getJSONObject(index));
    }
}
