/*
 * Prints each fact DeviceInfo gathers inside a Robolectric app, from package name to JSON form, so
 * a run shows what init collects; it asserts nothing.
 */
package cn.jiguang.share.android.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs DeviceInfo as an app would, on the device that Robolectric stands in for.
 * The host's one part: a signed install, since Robolectric's installed package has no signature.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {

    @Test
    public void collect() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's package record is edited in place before init, so the signature is present
        // when init reads it; Signature takes its bytes as a hex string.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature("30820122")};

        // The test class resets the init flag on this same instance before each test, so a run
        // here works on that one shared object.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        deviceInfo.init(context);
        System.out.println("package name: " + deviceInfo.getPkgname());
        System.out.println("app name:     " + deviceInfo.getAppname());
        System.out.println("os version:   " + deviceInfo.getOsRelease() + " (SDK " + deviceInfo.getOsVersion() + ")");
        System.out.println("model:        " + deviceInfo.getModel() + " / " + deviceInfo.getDevice());
        System.out.println("screen:       " + deviceInfo.getWidth() + "x" + deviceInfo.getHeight());
        System.out.println("language:     " + deviceInfo.getLanguage());
        System.out.println("time zone:    " + deviceInfo.getTimezone());
        // uuid and sole id print the same value here, since this environment has no mac address,
        // imei or android id.
        System.out.println("uuid:         " + deviceInfo.getUuid());
        System.out.println("sole id:      " + deviceInfo.getSoleId());
        System.out.println("installed:    " + deviceInfo.getInstallTime());
        System.out.println("json:         " + deviceInfo.toJson());
    }
}
