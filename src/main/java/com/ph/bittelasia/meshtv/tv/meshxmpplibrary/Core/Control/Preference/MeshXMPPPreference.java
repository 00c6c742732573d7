package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Control.Preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MeshXMPPPreference {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(MeshXMPPPreference.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static boolean isEnabledPLAIN(Context context) {
        return get(context).getBoolean("plain", true);
    }

    public static boolean isEnabledSCRAM(Context context) {
        return get(context).getBoolean("scram", true);
    }

    public static boolean isEnabledDIGESTMD5(Context context) {
        return get(context).getBoolean("digestmd5", true);
    }

    public static boolean shouldReport(Context context) {
        return get(context).getBoolean("report", false);
    }

    public static String getReportTo(Context context) {
        return get(context).getString("reportTo", "");
    }

    public static boolean shouldRespond(Context context) {
        return get(context).getBoolean("respond", true);
    }

    public static void setEnabledPLAIN(Context context, boolean enabled) {
        get(context).edit().putBoolean("plain", enabled).apply();
    }

    public static void setEnabledSCRAM(Context context, boolean enabled) {
        get(context).edit().putBoolean("scram", enabled).apply();
    }

    public static void setEnabledDIGESTMD5(Context context, boolean enabled) {
        get(context).edit().putBoolean("digestmd5", enabled).apply();
    }

    public static void setReport(Context context, boolean report) {
        get(context).edit().putBoolean("report", report).apply();
    }

    public static void setReportTo(Context context, String user) {
        get(context).edit().putString("reportTo", user).apply();
    }

    public static void setRespond(Context context, boolean respond) {
        get(context).edit().putBoolean("respond", respond).apply();
    }
}
