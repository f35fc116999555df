/*
 * Saves and restores the single UserInfo object as Gson JSON under the key "data" in the private
 * SharedPreferences file "UserInfo". There is no method to remove the saved value.
 */
package com.rentalix.yhagency.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rentalix.yhagency.model.UserInfo;
import com.rentalix.yhagency.tool.L;

public class UserInfoPref {
    private static final String TAG = UserInfoPref.class.getSimpleName();
    /**
     * Returns null until saveUserInfo has run, because the empty default skips parsing.
     */
    public static UserInfo getUserInfo(Context ctx) {
        UserInfo ret=null;
        SharedPreferences p = getPref(ctx);
        String userInfo = p.getString("data", "");
        if (!TextUtils.isEmpty(userInfo)){
            L.d(TAG, "userInfo : "+userInfo);
            Gson gson = new Gson();
            ret = gson.fromJson(userInfo, UserInfo.class);
        }
        return ret;
    }

    /**
     * Calling this again replaces the earlier JSON completely.
     */
    public static void saveUserInfo(Context ctx, UserInfo userInfo){
        getPref(ctx).edit().putString("data", new Gson().toJson(userInfo)).apply();
    }
    private static SharedPreferences getPref(Context ctx){
        return ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }
}
