/*
 * Checks DeviceInfo under Robolectric. setUp gives the app a signed install and clears the init
 * flag on the shared instance. Each test then calls init on the application context, or on a
 * wrapped one, and checks the collected fields, the stored uuid, the permission fallbacks and the
 * toString, toJson and toMap forms.
 */
package cn.jiguang.share.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The string table in DeviceInfo holds empty entries: where a job reads it, these tests expect what the code computes from them.
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Context context;
    private DeviceInfo deviceInfo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // a signed install, as on a device: init reads signatures[0]
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature("0102")};
        deviceInfo = DeviceInfo.getInstance();
        // getInstance returns one instance for every test, so the flag must be cleared or init
        // would skip collecting after the first test.
        deviceInfo.setInit(false);
    }

    @Test
    @Config(qualifiers = "fr-w400dp-h600dp-mdpi")
    public void initCollectsDeviceAndInstallFacts() {
        // A null context is refused and leaves the flag unset.
        deviceInfo.init(null);
        assertFalse(deviceInfo.isInit());

        deviceInfo.init(context);
        assertTrue(deviceInfo.isInit());
        assertEquals(context.getPackageName(), deviceInfo.getPkgname());
        assertEquals(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), deviceInfo.getAppname());
        assertEquals(Build.VERSION.RELEASE, deviceInfo.getOsRelease());
        assertEquals("" + Build.VERSION.SDK_INT, deviceInfo.getOsVersion());
        // At mdpi one dp is one pixel, so the w400dp-h600dp qualifier gives 400 by 600.
        assertEquals(400, deviceInfo.getWidth());
        assertEquals(600, deviceInfo.getHeight());
        assertEquals("fr", deviceInfo.getLanguage());
        // The expected name is the short, non-daylight display name of the JVM default zone.
        assertEquals(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT), deviceInfo.getTimezone());
    }

    @Test
    public void initStoresUuidAndFindsItAgainAsSoleId() {
        deviceInfo.init(context);
        String uuid = deviceInfo.getUuid();
        // 36 is the standard UUID string length: 32 hex digits plus 4 hyphens.
        assertEquals(36, uuid.length());
        // no mac address, imei or android id here, so the uuid is the sole id
        assertEquals(uuid, deviceInfo.getSoleId());

        // The second init must read the uuid back rather than make a new one, since the test name
        // says it is stored.
        deviceInfo.setInit(false);
        deviceInfo.init(context);
        assertEquals(uuid, deviceInfo.getUuid());
    }

    @Test
    public void commitStringStoresValue() {
        deviceInfo.init(context);
        deviceInfo.commitString("channel", "store");
        // commitString writes to the preferences that getmSharedPreferences returns, so the value
        // reads back through them.
        assertEquals("store", deviceInfo.getmSharedPreferences().getString("channel", null));
    }

    @Test
    public void checkPermissionAndSdcardStateFailAndLogWhenThePermissionClassIsNotFound() {
        // The permission is granted, so the false results below come from the failed class lookup
        // the test name gives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deviceInfo.init(context);
        // Cleared after init so only log lines from the two calls below are counted.
        ShadowLog.clear();

        assertFalse(deviceInfo.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(deviceInfo.getSdcardState());
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.type == Log.DEBUG).count());
    }

    @Test
    public void getSdcardPathIsExternalStorage() {
        // The path does not depend on init, which this test skips.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), deviceInfo.getSdcardPath());
    }

    @Test
    public void getImeiIsEmptyWithoutPhoneStatePermission() {
        // The app holds no phone state permission here, so the result is empty.
        assertEquals("", DeviceInfo.getImei(context));
    }

    @Test
    public void initGoesOnWhenTheDeviceIdIsDenied() {
        // the permission that the code asks for is granted, but Android 10 and up deny the device id to apps
        PackageInfo packageInfo = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The empty name is listed as requested and, at the same index, marked granted.
        packageInfo.requestedPermissions = new String[]{""};
        packageInfo.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // With this off, the shadow TelephonyManager throws SecurityException from device id
        // reads.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Context phone = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                // Every service name maps to the telephony service, so whichever name the code
                // asks for, it gets a TelephonyManager.
                return super.getSystemService(Context.TELEPHONY_SERVICE);
            }
        };

        deviceInfo.init(phone);
        // init still completes, and the imei falls back to empty.
        assertTrue(deviceInfo.isInit());
        assertEquals("", deviceInfo.getImei());
    }

    @Test
    public void filterSpecialCharacterGivesEmptyForNullOrEmpty() {
        assertEquals("", DeviceInfo.filterSpecialCharacter(null));
        assertEquals("", DeviceInfo.filterSpecialCharacter(""));
        assertEquals("a-b c!", DeviceInfo.filterSpecialCharacter("a-b c!"));
    }

    @Test
    public void toStringListsFieldsInOrder() {
        deviceInfo.init(context);
        deviceInfo.setNetType("wifi");
        DeviceInfo d = deviceInfo;
        // toString joins the getters' values with no separators, in exactly this order; reordering
        // fields in either breaks the match.
        assertEquals(d.getAppname() + d.getPkgname() + d.getSignature() + d.getOsRelease() + d.getModel()
                + d.getBaseband() + d.getDevice() + d.getWidth() + d.getHeight() + d.getAndroid_id() + d.getImei()
                + d.getMac_address() + d.getNetType() + d.getVersionCode() + d.getVersionName() + d.getUuid()
                + d.getSoleId() + d.getOs() + d.getOsVersion() + d.getTimezone() + d.getLanguage()
                + d.getInstallTime() + d.getFirstStartTime(), d.toString());
    }

    @Test
    public void toJsonAndToMapHoldCollectedFieldsByName() throws Exception {
        deviceInfo.init(context);
        deviceInfo.setNetType("wifi");

        JSONObject json = deviceInfo.toJson();
        assertEquals(context.getPackageName(), json.getString("pkgname"));
        assertEquals(deviceInfo.getUuid(), json.getString("uuid"));
        assertEquals("wifi", json.getString("netType"));
        assertEquals(deviceInfo.getWidth(), json.getInt("width"));

        Map<String, String> map = deviceInfo.toMap();
        assertEquals(context.getPackageName(), map.get("pkgname"));
        assertEquals(deviceInfo.getUuid(), map.get("uuid"));
        assertEquals("wifi", map.get("netType"));
        // toJson keeps width as a number, while toMap stores it as a string, hence the
        // empty-string concatenation.
        assertEquals("" + deviceInfo.getWidth(), map.get("width"));
    }
}
