package com.ixverix.dibeta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put calls chain without a checked JSONException, so request bodies can be
 * built inline inside click lambdas. It goes wherever a JSONObject is expected.
 */
public class JObj extends JSONObject {

    public JObj() { super(); }

    @Override public JObj put(String name, Object value) {
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override public JObj put(String name, long value) {
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override public JObj put(String name, int value) {
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override public JObj put(String name, boolean value) {
        try { super.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }
}
