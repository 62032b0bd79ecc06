/*
 * Saves the two lists as JSON array text under gw and gwp in the private gateway_prefs
 * preferences; apply() updates the in-memory values at once and writes to disk in the background.
 */
package top.anime4.app;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

public class Gateway {
    private static final String PREFS_NAME = "gateway_prefs";
    private static final String KEY_GW = "gw";
    private static final String KEY_GWP = "gwp";

    public static void setGateways(Context context, List<String> gw, List<String> gwp) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_GW, new JSONArray(gw).toString())
            .putString(KEY_GWP, new JSONArray(gwp).toString())
            .apply();
    }
}
