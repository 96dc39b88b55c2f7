package com.welrobex.androidtools;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

/**
 * Device facts for the other plug-ins and for Unity. It needs no start call: instance exists from
 * the first use and reads through Unity's activity.
 */
public class DeviceInfo {
    /**
     * Built when the class loads, so callers in Java and Unity never find it null.
     */
    public static DeviceInfo instance = new DeviceInfo();

    public static int DeviceSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The ISO country of the network operator in upper case, or an empty string when there is
     * none.
     */
    public String GetTelephoneNetworkProviderCountry() {
        // Calling this while UnityPlayer.currentActivity is null throws a NullPointerException.
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getNetworkCountryIso() == null)
            return "";
        // For example, "ca" comes back as "CA".
        return telephonyManager.getNetworkCountryIso().toUpperCase();
    }
}
