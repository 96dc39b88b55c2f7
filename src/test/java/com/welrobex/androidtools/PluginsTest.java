/*
 * Checks that each plug-in, once started with true and the looper idled, is the fragment Unity's
 * activity holds under its TAG, and that the network country is returned in upper case.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Test
    public void eachPluginAttachesItsFragmentToUnitysActivity() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Images.isInitialized is static, so it is reset first and the check below shows this
        // start set it.
        Images.isInitialized = false;

        Images.InitiatePlugin("MonkeyTools", true);
        LocalNotifications.InitiatePlugin("MonkeyTools", true);
        Printing.InitiatePlugin("MonkeyTools", true);
        // Idling runs the queued fragment transactions before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Images.isInitialized);
        assertSame(Images.instance, unity.getFragmentManager().findFragmentByTag(Images.TAG));
        assertSame(LocalNotifications.instance, unity.getFragmentManager().findFragmentByTag(LocalNotifications.TAG));
        assertSame(Printing.instance, unity.getFragmentManager().findFragmentByTag(Printing.TAG));
        assertTrue(Images.instance.isAdded() && LocalNotifications.instance.isAdded() && Printing.instance.isAdded());
    }

    @Test
    public void networkCountryComesBackInUpperCase() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The shadow reports ca, and DeviceInfo uppercases it to CA.
        shadowOf(unity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ca");

        assertEquals("CA", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
    }
}
