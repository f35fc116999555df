/*
 * Each public method names an endpoint path and its fields, builds a body with form or multipart
 * from alternating name and value strings, and hands it to post. post sends it with one shared
 * OkHttpClient and routes every result through answer, which moves it onto the main looper. An
 * unusable address and a failed connection are answered with code -1 and {"result": error text}. A
 * body that is not JSON becomes {"result": "<code> <body>"}. HTTP status codes are not checked
 * here, so callers judge success from the fields of the JSON.
 */
package com.rentalix.yhagency.api;

import android.os.Handler;
import android.os.Looper;

import com.rentalix.yhagency.BuildConfig;
import com.rentalix.yhagency.model.StoreList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's server. Each call posts its fields as a form (files as multipart parts) off
 * the main thread and answers on the main thread through MyResponse. The server is
 * BuildConfig.apiPrd unless the system property "yhagency.api" names another address.
 */
public class Api {
    /**
     * One client is shared by every call, so its connection pool and dispatcher are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Every file part is sent with this generic type, whether it is a photo or a video.
     */
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    static String server() {
        // Read on every call, so a property set after class loading still takes effect;
        // AppTestBase sets "yhagency.api" to its local server address before each test.
        return System.getProperty("yhagency.api", BuildConfig.apiPrd);
    }

    /**
     * Looks up an agent by id: result_msg SUCCESS with data {idx, user_type, agent_id, agent_name}.
     */
    public static void getAgentInfo(String agentId, MyResponse cb) {
        post("/agent/info", form("agent_id", agentId), cb);
    }

    public static void registerUserInto(String deviceId, String agentId, MyResponse cb) {
        post("/agent/device", form("device_id", deviceId, "agent_id", agentId), cb);
    }

    public static void getNoticeList(String offset, String userType, MyResponse cb) {
        post("/notice/list", form("offset", offset, "user_type", userType), cb);
    }

    public static void getEventList(String agentId, MyResponse cb) {
        post("/event/list", form("agent_id", agentId), cb);
    }

    public static void getSearchNearestLocation(int eventIdx, String agentId, String userType, double lat, double lng, MyResponse cb) {
        // Numbers are sent as their Java text form, e.g. latitude 37.5665 becomes "37.5665" and
        // eventIdx 101 becomes "101".
        post("/store/nearest", form("event_idx", eventIdx + "", "agent_id", agentId, "user_type", userType,
                "latitude", lat + "", "longitude", lng + ""), cb);
    }

    public static void getAddressToGeodegree(double lat, double lng, MyResponse cb) {
        post("/address/reverse", form("latitude", lat + "", "longitude", lng + ""), cb);
    }

    public static void getGeodegreeToAddress(String address, MyResponse cb) {
        post("/address/search", form("address", address), cb);
    }

    public static void getCheckEvent(int eventIdx, String agentId, int storeIdx, MyResponse cb) {
        post("/event/check", form("event_idx", eventIdx + "", "agent_id", agentId, "store_idx", storeIdx + ""), cb);
    }

    public static void checkEventStore(int pidx, int storeIdx, MyResponse cb) {
        post("/event/rounds", form("pidx", pidx + "", "store_idx", storeIdx + ""), cb);
    }

    public static void getStoreIdx(MyResponse cb) {
        post("/store/idx", form(), cb);
    }

    public static void registerStore(StoreList store, String agentId, float distance, double photoLa, double photoLo, File photo, MyResponse cb) {
        MultipartBody.Builder body = multipart("agent_id", agentId, "store_name", store.getStore_name(),
                "address", store.getAddress(), "phone", store.getPhone(), "rep_name", store.getRep_name(),
                "cor_number", store.getCor_number(), "channel", store.getChannel(),
                "latitude_x", store.getLa_x() + "", "longitude_y", store.getLo_y() + "",
                "distance", distance + "", "photo_la", photoLa + "", "photo_lo", photoLo + "");
        // The photo is added after the text fields, with the file's own name as the part's
        // filename.
        body.addFormDataPart("photo", photo.getName(), RequestBody.create(OCTET, photo));
        post("/store/register", body.build(), cb);
    }

    public static void addReport(String eventId, String agentId, String storeId, String deviceId, String memo, ArrayList<File> files, ArrayList<String> filesInfo, MyResponse cb) {
        MultipartBody.Builder body = multipart("event_idx", eventId, "agent_id", agentId, "store_idx", storeId,
                "device_id", deviceId, "memo", memo);
        // Every file uses the same part name "files" and every info uses "files_info", in list
        // order, so the two lists line up only by position; an empty list adds no parts, and a
        // null list would throw here.
        for (File file : files) {
            body.addFormDataPart("files", file.getName(), RequestBody.create(OCTET, file));
        }
        for (String info : filesInfo) {
            body.addFormDataPart("files_info", info);
        }
        post("/report/add", body.build(), cb);
    }

    private static FormBody form(String... pairs) {
        FormBody.Builder body = new FormBody.Builder();
        // Expects an even number of strings alternating name and value; an odd count would read
        // past the end of the array. A null value is sent as an empty field, e.g. form("agent_id",
        // null) sends agent_id= with nothing after it.
        for (int i = 0; i < pairs.length; i += 2) {
            body.add(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return body.build();
    }

    private static MultipartBody.Builder multipart(String... pairs) {
        // FORM sets the multipart/form-data type, which carries both the text fields and any files
        // added later.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < pairs.length; i += 2) {
            body.addFormDataPart(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return body;
    }

    private static void post(String path, RequestBody body, final MyResponse cb) {
        Request request;
        try {
            // The builder throws IllegalArgumentException when server() plus path is not a usable
            // URL; that case is answered with -1 without any network call.
            request = new Request.Builder().url(server() + path).post(body).build();
        } catch (IllegalArgumentException e) {
            answer(cb, -1, failure(e.toString()));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on a background thread when no response arrives, e.g. the
                // server is unreachable.
                answer(cb, -1, failure(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    // Keeps the status and raw text for the caller, e.g. a 500 with an HTML page
                    // becomes {"result": "500 <html>..."} and is answered with code 500.
                    json = failure(response.code() + " " + text);
                }
                answer(cb, response.code(), json);
            }
        });
    }

    private static JSONObject failure(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", text);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static void answer(final MyResponse cb, final int code, final JSONObject json) {
        // OkHttp runs its callbacks off the main thread; posting to the main looper lets each
        // callback update views directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onResponse(code, json);
            }
        });
    }
}
