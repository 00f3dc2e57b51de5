package com.lorrebex.buy;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnonor.util.PreferenceUtils;

/**
 * Back off the retry schedule for posting purchase verifications
 */
public final class PostBackoff {
    public static void resetPostBackoff(Context context) {
        setPostBackoff(context, 3000);
    }
    static int getPostBackoff(Context context) {
        //3s, 6s, 12s, 24s, ... doubles until it reaches at least an hour
        return getPrefs(context).getInt("catch_buy_post_backoff_ms", 3000);

    }
    static void setPostBackoff(Context context, int backoffMs) {
        PreferenceUtils.putIntPreference(getPrefs(context), "catch_buy_post_backoff_ms", backoffMs);
    }
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("com.lorrebex.buy", Context.MODE_PRIVATE);
    }
}
