/*
 * Persists the SDK's auth token, identifiers, ad-tracking flag and installed-app list in one
 * private preferences file, through a lazily created singleton that holds no data of its own.
 * Every call opens the file by name through the passed Context, so no Context is kept between
 * calls. String getters give null when the key is absent. The installed-app list is stored as JSON
 * text through JsonConverter and parsed back into a list on read.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import ir.tapsell.sdk.report.AppPackageInfo;
import ir.tapsell.sdk.util.JsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values the SDK keeps between runs, in the app's private SharedPreferences. A getter gives null
 * when nothing is stored.
 */
public class TokenStorage {

    /**
     * Name of the preferences file; DeviceInfoTest writes to this same name directly to seed
     * values, so renaming it here breaks that test.
     */
    private static final String PREFERENCES = "back_end";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String DEVICE_IDENTIFIER = "device_identifier";
    private static final String DEVELOPER_KEY = "developer_key";
    private static final String USER_ID = "user_id";
    private static final String CUSTOMER_USER_ID = "customer_user_id";
    private static final String ADVERTISING_ID = "advertising_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String UNIQUE_ID = "unique_id";
    private static final String INSTALLED_APPS = "installed_apps";

    private static TokenStorage instance;

    private TokenStorage() {
    }

    /**
     * Synchronized so two threads arriving first cannot build two instances; since the instance
     * has no fields, all data lives only in the preferences file.
     */
    public static synchronized TokenStorage getInstance() {
        if (instance == null) {
            instance = new TokenStorage();
        }
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        // MODE_PRIVATE limits the file to this app's user ID.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public void saveToken(Context context, String token) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after in this process already sees the token.
        preferences(context).edit().putString(AUTH_TOKEN, token).apply();
    }

    public String getAuthToken(Context context) {
        return getString(context, AUTH_TOKEN);
    }

    public String getDeviceIdentifier(Context context) {
        return getString(context, DEVICE_IDENTIFIER);
    }

    public String getDeveloperKey(Context context) {
        return getString(context, DEVELOPER_KEY);
    }

    public String getUserId(Context context) {
        return getString(context, USER_ID);
    }

    public String getCustomerUserId(Context context) {
        return getString(context, CUSTOMER_USER_ID);
    }

    public String getAdvertisingId(Context context) {
        return getString(context, ADVERTISING_ID);
    }

    public boolean isLimitAdTrackingEnabled(Context context) {
        return preferences(context).getBoolean(LIMIT_AD_TRACKING, false);
    }

    public String getUniqueId(Context context) {
        return getString(context, UNIQUE_ID);
    }

    /**
     * The stored list, modifiable, or null when none is stored.
     */
    public List<AppPackageInfo> getInstalledApps(Context context) {
        String json = getString(context, INSTALLED_APPS);
        if (json == null) {
            return null;
        }
        // Gson turns the stored text null into a null array, which the next line passes on as
        // null.
        AppPackageInfo[] apps = JsonConverter.getInstance().fromJson(json, AppPackageInfo[].class);
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add or
        // remove entries.
        return apps == null ? null : new ArrayList<>(Arrays.asList(apps));
    }

    public void saveInstalledApps(Context context, List<AppPackageInfo> apps) {
        // Gson writes a null list as the text null, which getInstalledApps then reads back as null
        // rather than as an empty list.
        preferences(context).edit().putString(INSTALLED_APPS, JsonConverter.getInstance().toJson(apps)).apply();
    }
}
