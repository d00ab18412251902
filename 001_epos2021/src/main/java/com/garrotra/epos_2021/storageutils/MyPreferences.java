/*
 * Reads and writes app state in one private SharedPreferences file. Objects go through put, read
 * and readList as Gson JSON strings, while flags, the sync mode and the key and token strings are
 * stored as they are. A key that was never written reads as null for objects, an empty list for
 * lists and false for flags. Writes use apply, so a later read in this process sees the new value
 * at once while the disk write finishes in the background.
 */
package com.garrotra.epos_2021.storageutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.Device;
import com.garrotra.epos_2021.models.PrintSetting;
import com.garrotra.epos_2021.models.Printer;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.models.TableStatus;
import com.garrotra.epos_2021.models.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** App state kept in SharedPreferences; objects are stored as Gson JSON under the keys below. */
public class MyPreferences {
    /**
     * Name of the SharedPreferences file; renaming it would leave everything saved so far in the
     * old file, unread.
     */
    public static final String PREFS_NAME = "epos_prefs";
    /**
     * Keys within that file; renaming one loses whatever was saved under the old key.
     */
    public static final String LOGGED_IN_ADMIN = "logged_in_admin", LOGGED_IN_USER = "logged_in_user",
            REGISTERED_DEVICE = "registered_device", ORDER_SYNC_MODE = "order_sync_mode",
            SITE_SETTINGS = "site_settings", TABLE_STATUSES = "table_statuses", THEME6 = "theme6",
            PRINT_SETTING = "print_setting", DEFAULT_PRINTER = "default_printer", LOCAL_DEVICE = "local_device",
            CONNECT_STRIPE_PRIVATE_KEY_LIVE = "connect_stripe_private_key_live",
            CONNECT_STRIPE_PUBLIC_KEY_LIVE = "connect_stripe_public_key_live",
            CONNECT_STRIPE_PRIVATE_TEST = "connect_stripe_private_test",
            CONNECT_STRIPE_PUBLIC_TEST = "connect_stripe_public_test",
            USER_FCM_TOKEN = "user_fcm_token", CALLER_ID_ENABLE = "caller_id_enable";

    private final SharedPreferences prefs;
    /**
     * One Gson instance serves every read and write.
     */
    private final Gson gson = new Gson();

    public MyPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Raw stored string, or null when the key is missing, which read treats as no object.
     */
    private String get(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A null value is passed to putString as null, which SharedPreferences treats as removing the
     * key, so a later read returns null.
     */
    private void put(String key, Object value) {
        prefs.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /**
     * A missing key gives null without parsing anything.
     */
    private <T> T read(String key, Type type) {
        String json = get(key);
        return json == null ? null : gson.fromJson(json, type);
    }

    /**
     * TypeToken.getParameterized builds the ArrayList<T> type at run time so Gson creates T
     * elements rather than maps; a missing key yields a new empty list, so these getters never
     * return null.
     */
    private <T> List<T> readList(String key, Class<T> type) {
        List<T> list = read(key, TypeToken.getParameterized(ArrayList.class, type).getType());
        return list == null ? new ArrayList<>() : list;
    }

    public Admin getLoggedInAdmin() {
        return read(LOGGED_IN_ADMIN, Admin.class);
    }

    public void setLoggedInAdmin(Admin admin) {
        put(LOGGED_IN_ADMIN, admin);
    }

    /** The selected business's id. */
    public String getBusinessId() {
        Admin admin = getLoggedInAdmin();
        // Null when no admin is stored or the stored admin has no selected_business, e.g. an admin
        // saved with selected_business null gives null here.
        return admin == null || admin.selected_business == null ? null : admin.selected_business.id;
    }

    public User getLoggedInUser() {
        return read(LOGGED_IN_USER, User.class);
    }

    /** Also refreshes MyApp.userPermission from the user's permissions. */
    public void setLoggedInUser(User user) {
        put(LOGGED_IN_USER, user);
        // Setting null clears the permissions too, keeping the static field in step with the
        // stored user.
        MyApp.userPermission = user == null ? null : user.permissions;
    }

    public Device getRegisteredDevice() {
        return read(REGISTERED_DEVICE, Device.class);
    }

    public void setRegisteredDevice(Device device) {
        put(REGISTERED_DEVICE, device);
    }

    /** "auto" hands orders to the sync service. */
    public String getOrderSyncMode() {
        // An unset mode reads as an empty string, which does not match "auto".
        return prefs.getString(ORDER_SYNC_MODE, "");
    }

    public void setOrderSyncMode(String mode) {
        prefs.edit().putString(ORDER_SYNC_MODE, mode).apply();
    }

    public List<SiteSetting> getSiteSettings() {
        return readList(SITE_SETTINGS, SiteSetting.class);
    }

    public void setSiteSettings(List<SiteSetting> settings) {
        put(SITE_SETTINGS, settings);
    }

    public List<TableStatus> getTableStatuses() {
        return readList(TABLE_STATUSES, TableStatus.class);
    }

    public void setTableStatuses(List<TableStatus> statuses) {
        put(TABLE_STATUSES, statuses);
    }

    public void saveTheme6(boolean theme6) {
        prefs.edit().putBoolean(THEME6, theme6).apply();
    }

    public List<PrintSetting> getPrintSetting() {
        return readList(PRINT_SETTING, PrintSetting.class);
    }

    /** The default printer when it is connected, else null. */
    public Printer getDefaultPrinter() {
        return getDefaultPrinter(false);
    }

    /** force: the default printer whether connected or not. */
    public Printer getDefaultPrinter(boolean force) {
        // E.g. a saved printer with isPrinterConnected false gives null unless force is true; with
        // no saved printer both forms give null.
        Printer printer = read(DEFAULT_PRINTER, Printer.class);
        return printer != null && (force || printer.isPrinterConnected) ? printer : null;
    }

    public void setDefaultPrinter(Printer printer) {
        // The connected flag is saved with the printer, so one stored as disconnected stays
        // filtered out of the unforced getter until it is saved again as connected.
        put(DEFAULT_PRINTER, printer);
    }

    /**
     * False when the key was never written.
     */
    public boolean isLocalDevice() {
        return prefs.getBoolean(LOCAL_DEVICE, false);
    }

    /**
     * These keys are raw strings rather than JSON, so get returns them as stored, or null when
     * unset.
     */
    public String getConnectStripePrivateKeyLive() {
        return get(CONNECT_STRIPE_PRIVATE_KEY_LIVE);
    }

    public String getConnectStripePublicKeyLive() {
        return get(CONNECT_STRIPE_PUBLIC_KEY_LIVE);
    }

    public String getConnectStripePrivateTest() {
        return get(CONNECT_STRIPE_PRIVATE_TEST);
    }

    public String getConnectPublicTest() {
        return get(CONNECT_STRIPE_PUBLIC_TEST);
    }

    public String getUserFCMToken() {
        return get(USER_FCM_TOKEN);
    }

    // Setters of the QR payment link's Stripe test keys and the device's push token (logged-in state)
    public void setConnectStripePrivateTest(String key) {
        // Written with putString directly rather than put, which would store the string as JSON
        // with quotes around it and so change what the raw getters return.
        prefs.edit().putString(CONNECT_STRIPE_PRIVATE_TEST, key).apply();
    }

    public void setConnectPublicTest(String key) {
        prefs.edit().putString(CONNECT_STRIPE_PUBLIC_TEST, key).apply();
    }

    public void setUserFCMToken(String token) {
        prefs.edit().putString(USER_FCM_TOKEN, token).apply();
    }

    public boolean getCallerIdEnableStatus() {
        // False when the key was never written.
        return prefs.getBoolean(CALLER_ID_ENABLE, false);
    }
}
