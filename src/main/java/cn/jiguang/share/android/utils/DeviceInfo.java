/*
 * Gathers device, app and OS attributes into one shared instance and exposes them through getters,
 * JSON, a string map and a text dump. init must run once with a non-null Context before the
 * getters hold real values; it reads or creates two persisted values in SharedPreferences, then
 * queries the package manager, telephony, Wi-Fi or a shell command, system settings and display
 * metrics, and finally picks one identifier as the sole id. Keys, names and log messages come from
 * a string table that the static initializer builds when the class loads, and the methods look
 * entries up by position. Setters only change the cached fields; commitString is the only method
 * that writes to preferences.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jiguang.share.android.net.ReflectHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Created lazily by getInstance and reused by every later call.
     */
    private static DeviceInfo instance;
    /**
     * Filled by the static initializer with 48 entries (indexes 0 to 47). Calls look entries up by
     * position, so reordering entries changes which key, name or message each call uses.
     */
    private static final String[] strings;
    private Context context;
    private String imei = null;
    private String signature = null;
    private String uuid = null;
    private String pkgname = null;
    private String osRelease = null;
    private String language = null;
    private String timezone = null;
    private String osVersion = null;
    private String os = null;
    private String model = null;
    private String device = null;
    private String baseband = null;
    private String soleId = null;
    private String android_id = null;
    private String mac_address = null;
    private String netType = null;
    private int height = 0;
    private int width = 0;
    private int versionCode = 0;
    private String versionName = null;
    private String appname = null;
    private SharedPreferences preferences = null;
    private String installTime = null;
    private String firstStartTime = null;
    /**
     * Lets init do its work only once; setInit(false) allows a later init call to collect
     * everything again. Being transient, it is skipped by Java serialization.
     */
    private transient AtomicBoolean initialized = new AtomicBoolean(false);

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * A null context returns before the flag is set, so a later call with a context can still
     * initialize. The uuid and the first start time are read back first and written only when
     * empty, so they survive restarts: on the first run a random UUID and the current epoch millis
     * are stored once. The flag is set only at the very end, so an exception partway through
     * leaves it false and the next call starts again from the top.
     */
    public void init(Context context) {
        if (!this.initialized.get()) {
            if (context == null) {
                return;
            }
            this.context = context;
            // This must be assigned before the commitString calls below, because commitString does
            // nothing while preferences is null.
            this.preferences = context.getSharedPreferences(strings[3], Context.MODE_PRIVATE);
            this.uuid = this.preferences.getString(strings[43], "");
            if (TextUtils.isEmpty(this.uuid)) {
                this.uuid = UUID.randomUUID().toString();
                commitString(strings[43], this.uuid);
            }
            this.firstStartTime = this.preferences.getString(strings[44], "");
            if (TextUtils.isEmpty(this.firstStartTime)) {
                this.firstStartTime = "" + System.currentTimeMillis();
                commitString(strings[44], this.firstStartTime);
            }
            ApplicationInfo applicationInfo = findApplicationInfo(context);
            if (applicationInfo != null) {
                this.appname = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            }
            // This fills versionCode, versionName and installTime, or leaves them at their
            // defaults if the lookup fails.
            loadPackageInfo(context);
            this.imei = getImei(context);
            this.mac_address = readMacAddress(context, "");
            String rawSignature = readSignature(context);
            // A null or empty raw signature leaves signature null; otherwise only its hex digest
            // is kept.
            if (!TextUtils.isEmpty(rawSignature)) {
                this.signature = hexDigest(rawSignature);
            }
            this.pkgname = context.getPackageName();
            this.osRelease = Build.VERSION.RELEASE;
            this.language = context.getResources().getConfiguration().locale.getLanguage();
            // This is the short, non-daylight display name of the default zone, not a zone id.
            this.timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
            // The SDK level is kept as text; for example, API 23 is stored as "23".
            this.osVersion = "" + Build.VERSION.SDK_INT;
            this.os = strings[46];
            this.model = Build.MODEL;
            this.device = Build.DEVICE;
            // If the reflective lookup fails with anything other than IllegalArgumentException,
            // the default argument strings[42] is used instead.
            this.baseband = invokeStringMethod(context, strings[47], strings[42]);
            try {
                // Failures are swallowed here, and a null result is turned into an empty string
                // below, so chooseSoleId never sees null for this field.
                this.android_id = Settings.Secure.getString(context.getContentResolver(), strings[45]);
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(this.android_id)) {
                this.android_id = "";
            }
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                this.width = displayMetrics.widthPixels;
                this.height = displayMetrics.heightPixels;
            }
            // This has to run last because it reads mac_address, imei, android_id and uuid, which
            // are all assigned above.
            this.soleId = chooseSoleId();
            this.initialized.set(true);
        }
    }

    /**
     * Returns the first non-empty value in this order: MAC, IMEI, Android id, uuid. For example,
     * with an empty MAC and an IMEI of "12345", it returns "12345". When called from init, uuid is
     * always non-empty, so the result is never empty.
     */
    private String chooseSoleId() {
        if (!TextUtils.isEmpty(this.mac_address)) {
            return this.mac_address;
        }
        if (!TextUtils.isEmpty(this.imei)) {
            return this.imei;
        }
        return !TextUtils.isEmpty(this.android_id) ? this.android_id : this.uuid;
    }

    /**
     * If versionName is null, length() throws; the catch below only logs it, and versionCode and
     * installTime have already been set by then.
     */
    private void loadPackageInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionCode = packageInfo.versionCode;
            this.versionName = packageInfo.versionName;
            // The first install time in epoch milliseconds, stored as a string.
            this.installTime = "" + packageInfo.firstInstallTime;
            // Longer names are cut to their first 30 characters.
            if (this.versionName.length() > 30) {
                this.versionName = this.versionName.substring(0, 30);
            }
        } catch (Exception ignored) {
            Logger.d(strings[3], strings[36]);
        }
    }

    /**
     * Uses the context and package name stored by init, so init must run first. From API 23 on, it
     * loads class strings[33] and calls method strings[32] on the context by reflection; a missing
     * class, a failed call or a null result counts as denied. Below 23, it asks the package
     * manager directly.
     */
    public boolean checkPermission(String permission) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ReflectHelper.loadClass(strings[33]);
                Integer granted = (Integer) ReflectHelper.invokeMethod(this.context, strings[32], new Object[]{permission});
                result = granted != null ? granted.intValue() : PackageManager.PERMISSION_DENIED;
            } catch (Throwable th) {
                Logger.d(strings[3], strings[31] + th.getMessage());
                result = PackageManager.PERMISSION_DENIED;
            }
        } else {
            result = this.context.getPackageManager().checkPermission(permission, getPkgname());
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing before init. apply() updates memory right away and writes to disk in the
     * background.
     */
    public void commitString(String key, String value) {
        if (this.preferences != null) {
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    public String getAndroid_id() {
        return this.android_id;
    }

    public String getAppname() {
        return this.appname;
    }

    public String getBaseband() {
        return this.baseband;
    }

    public String getDevice() {
        return this.device;
    }

    public String getFirstStartTime() {
        return this.firstStartTime;
    }

    public int getHeight() {
        return this.height;
    }

    public String getImei() {
        return this.imei;
    }

    public String getInstallTime() {
        return this.installTime;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getMac_address() {
        return this.mac_address;
    }

    public String getModel() {
        return this.model;
    }

    public String getNetType() {
        return this.netType;
    }

    public String getOs() {
        return this.os;
    }

    public String getOsRelease() {
        return this.osRelease;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getPkgname() {
        return this.pkgname;
    }

    /**
     * Returns the path without checking whether storage is mounted or permitted; getSdcardState
     * covers that.
     */
    public String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Returns true only when permission strings[4] is granted and the storage state equals
     * strings[5]. Any throwable gives false.
     */
    public boolean getSdcardState() {
        try {
            return checkPermission(strings[4]) && strings[5].equals(Environment.getExternalStorageState());
        } catch (Throwable th) {
            Logger.w(strings[3], strings[2] + th.getMessage());
            return false;
        }
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSoleId() {
        return this.soleId;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public int getWidth() {
        return this.width;
    }

    public SharedPreferences getmSharedPreferences() {
        return this.preferences;
    }

    public boolean isInit() {
        return this.initialized.get();
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setBaseband(String baseband) {
        this.baseband = baseband;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setFirstStartTime(String firstStartTime) {
        this.firstStartTime = firstStartTime;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Setting this to false makes the next init call collect every value again.
     */
    public void setInit(boolean init) {
        this.initialized.set(init);
    }

    public void setInstallTime(String installTime) {
        this.installTime = installTime;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSoleId(String soleId) {
        this.soleId = soleId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setmSharedPreferences(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

    /**
     * Keys are the literal field names. With org.json, putting a null value removes the key, so a
     * field still null, such as netType when no setter ran, is missing from the result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appname", this.appname);
            json.put("pkgname", this.pkgname);
            json.put("signature", this.signature);
            json.put("osRelease", this.osRelease);
            json.put("model", this.model);
            json.put("baseband", this.baseband);
            json.put("device", this.device);
            json.put("width", this.width);
            json.put("height", this.height);
            json.put("android_id", this.android_id);
            json.put("imei", this.imei);
            json.put("mac_address", this.mac_address);
            json.put("netType", this.netType);
            json.put("versionCode", this.versionCode);
            json.put("versionName", this.versionName);
            json.put("uuid", this.uuid);
            json.put("soleId", this.soleId);
            json.put("os", this.os);
            json.put("osVersion", this.osVersion);
            json.put("timezone", this.timezone);
            json.put("language", this.language);
            json.put("installTime", this.installTime);
            json.put("firstStartTime", this.firstStartTime);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Built from toJson, so fields missing there are missing here too. Numbers become their text
     * form; for example, a width of 1080 becomes "1080".
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        JSONObject json = toJson();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    @Override
    public String toString() {
        // Labels from the string table sit between the fields, and any null field is printed as
        // "null".
        return strings[11] + this.appname + "" + strings[6] + this.pkgname + "" + strings[25] + this.signature + "" + strings[20] + this.osRelease + "" + strings[14] + this.model + "" + strings[19] + this.baseband + "" + strings[8] + this.device + "" + strings[16] + this.width + strings[15] + this.height + strings[12] + this.android_id + "" + strings[18] + this.imei + "" + strings[21] + this.mac_address + "" + strings[10] + this.netType + "" + strings[27] + this.versionCode + strings[17] + this.versionName + "" + strings[9] + this.uuid + "" + strings[24] + this.soleId + "" + strings[7] + this.os + "" + strings[13] + this.osVersion + "" + strings[22] + this.timezone + "" + strings[28] + this.language + "" + strings[26] + this.installTime + "" + strings[23] + this.firstStartTime + "";
    }

    /**
     * Returns null when the package is not found; init then leaves appname null.
     */
    private static ApplicationInfo findApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(strings[3], strings[34], e);
            return null;
        }
    }

    /**
     * Scans every installed package for this app's own entry and returns its first signature as a
     * character string. Returns null if no entry matches.
     */
    private String readSignature(Context context) {
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            if (packageInfo.packageName.equals(context.getPackageName())) {
                return packageInfo.signatures[0].toCharsString();
            }
        }
        return null;
    }

    /**
     * Checks the fixed permission strings[35] for this package; getImei relies on it.
     */
    private static boolean canReadDeviceId(Context context) {
        return context.getPackageManager().checkPermission(strings[35], context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each char is cut to its low 8 bits before hashing, so characters above 0xFF lose their high
     * byte. Each digest byte is masked to the range 0 to 255 and appended as hex. Values below 16
     * give a single digit: 10 gives "a", while 171 gives "ab". On any exception the method returns
     * an empty string.
     */
    private static String hexDigest(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(strings[30]);
            char[] charArray = str.toCharArray();
            byte[] bytes = new byte[charArray.length];
            for (int i = 0; i < charArray.length; i++) {
                bytes[i] = (byte) charArray[i];
            }
            byte[] digest = messageDigest.digest(bytes);
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest) {
                int value = b & 255;
                if (value < 16) {
                    stringBuffer.append("");
                }
                stringBuffer.append(Integer.toHexString(value));
            }
            return stringBuffer.toString();
        } catch (Exception ignored) {
            Log.d(strings[3], strings[29]);
            return "";
        }
    }

    /**
     * Removes every match of pattern strings[1]; null or empty input gives an empty string.
     */
    public static String filterSpecialCharacter(String str) {
        return TextUtils.isEmpty(str) ? "" : Pattern.compile(strings[1]).matcher(str).replaceAll("");
    }

    /**
     * Returns an empty string when the permission is missing, when a SecurityException is thrown,
     * or when the device id is null, so those cases never yield null.
     */
    public static String getImei(Context context) {
        if (canReadDeviceId(context)) {
            String deviceId;
            try {
                deviceId = ((TelephonyManager) context.getSystemService(strings[0])).getDeviceId();
            } catch (SecurityException e) {
                return "";
            }
            return deviceId != null ? deviceId : "";
        }
        return "";
    }

    /**
     * Loads class strings[40] through the context's class loader and calls its two-String method
     * strings[41] with key and defaultValue, passing the Class object as the receiver.
     */
    private static String invokeStringMethod(Context context, String key, String defaultValue) {
        try {
            Class<?> clazz = context.getClassLoader().loadClass(strings[40]);
            Method method = clazz.getMethod(strings[41], String.class, String.class);
            return (String) method.invoke(clazz, key, defaultValue);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Below API 23, it reads the Wi-Fi connection info, but only if permission strings[39] is
     * granted. A missing permission, an exception or an empty value returns defaultValue. From API
     * 23 on, defaultValue is not used: the result is an empty string when the command fails or
     * prints nothing.
     */
    private static String readMacAddress(Context context, String defaultValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!hasPermission(context, strings[39])) {
                return defaultValue;
            }
            String macAddress;
            try {
                macAddress = ((WifiManager) context.getSystemService(strings[38])).getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                return defaultValue;
            }
            if (TextUtils.isEmpty(macAddress)) {
                return defaultValue;
            }
            return macAddress;
        }
        // From API 23 on, read the first line of the command's output
        String result = "";
        InputStreamReader streamReader = null;
        LineNumberReader lineReader = null;
        Process process = null;
        try {
            // Runs command strings[37] as a child process; only the first line of its standard
            // output is read.
            process = Runtime.getRuntime().exec(strings[37]);
            streamReader = new InputStreamReader(process.getInputStream());
            lineReader = new LineNumberReader(streamReader);
            String line = lineReader.readLine();
            // Blank or missing output leaves result as the empty string.
            if (!TextUtils.isEmpty(line)) {
                result = line.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    // Decodes the obfuscated string table
    static {
        // Each entry is transformed by XOR-ing each character with a mask that cycles through five
        // values by position.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The result has the same length and order as the input, so the indexes used throughout
        // the class stay valid.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask depends on position modulo 5 and repeats every five characters. For
                // example, position 7 gives 7 % 5 = 2, so that character is XOR-ed with 38, and
                // position 10 starts the cycle again with 60.
                switch (pos % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes equal transformed strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        // Assigned only after every entry is processed, so the table is complete before any method
        // can read it.
        strings = decoded;
    }
}
