package com.rentalix.yhagency.api;

import org.json.JSONObject;

/**
 * Answer of an Api call, delivered on the main thread: the HTTP code (-1 when no connection was
 * made) and the JSON body, or {"result": error text} when the call failed.
 */
public interface MyResponse {
    void onResponse(int code, JSONObject response);
}
