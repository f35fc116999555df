/*
 * Keeps agent session state in the private SharedPreferences file "AgentInfo" under three keys.
 * The AgentAuth object is stored under "agent" as Gson JSON, a one-way auth flag under "auth", and
 * a device id string under "deviceId". clear wipes all three keys together.
 */
package com.rentalix.yhagency.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.tool.L;

public class AgentInfoPref {
    private static final String TAG = AgentInfoPref.class.getSimpleName();
    /**
     * Returns null when nothing has been saved yet, because an absent key reads as an empty string
     * and skips parsing.
     */
    public static AgentAuth getAgentInfo(Context ctx) {
        AgentAuth ret=null;
        SharedPreferences p = getPref(ctx);
        String agentAuth = p.getString("agent", "");
        if (!TextUtils.isEmpty(agentAuth)){
            L.d(TAG, "agentAuth : "+agentAuth);
            Gson gson = new Gson();
            ret = gson.fromJson(agentAuth, AgentAuth.class);
        }
        return ret;
    }

    public static void saveAgentInfo(Context ctx, AgentAuth agentAuth){
        getPref(ctx).edit().putString("agent", new Gson().toJson(agentAuth)).apply();
    }
    public static boolean getAgentAuth(Context ctx){
        SharedPreferences p = getPref(ctx);
        return p.getBoolean("auth",false);
    }
    /**
     * Only ever writes true. The flag goes back to false only through clear.
     */
    public static void saveAgentAuth(Context ctx){
        getPref(ctx).edit().putBoolean("auth",true).apply();
    }
    /**
     * Returns an empty string, not null, when no device id has been saved.
     */
    public static String getDeviceId(Context ctx){
        SharedPreferences p = getPref(ctx);
        return p.getString("deviceId","");
    }
    public static void saveDeviceId(Context ctx, String deviceId){
        getPref(ctx).edit().putString("deviceId", deviceId).apply();
    }
    private static SharedPreferences getPref(Context ctx){
        return ctx.getSharedPreferences("AgentInfo", Context.MODE_PRIVATE);
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * reads straight after this call already see the empty file.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("AgentInfo", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
