package com.garrotra.epos_2021;

import com.garrotra.R;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.room.Room;

import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.models.MerchantUserPermission;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.models.TableStatus;
import com.garrotra.epos_2021.models.User;
import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.garrotra.epos_2021.fragment.ConfirmationDialogFragment;
import com.garrotra.epos_2021.fragment.CustomerInfoDialogFragment;
import com.garrotra.epos_2021.models.Customer;
import com.google.gson.Gson;

import java.text.DecimalFormat;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApp instance;

    public final String CHANNEL_ID = "epos_2021_channel";
    public Activity currentActivity;

    /** The permissions of the logged-in user, set again whenever MyPreferences stores a user. */
    public static MerchantUserPermission userPermission;
    public static String currencySymbol = "\u00a3";
    public static DecimalFormat df = new DecimalFormat("0.00");

    public AppDatabase appDatabase;
    public MyPreferences myPreferences;
    public boolean isActiveOrderSelected, isCallApiOnResume, isRefreshUiOnResumeOrder, isReservationOpen;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Callers query on the main thread.
        appDatabase = Room.databaseBuilder(this, AppDatabase.class, "epos_2021.db").allowMainThreadQueries().build();
        myPreferences = new MyPreferences(this);
        User user = myPreferences.getLoggedInUser();
        userPermission = user == null ? null : user.permissions;
        registerActivityLifecycleCallbacks(this);
        createNotificationChannel();
    }

    /** The site setting with this key, or null. */
    public SiteSetting findSetting(String key) {
        for (SiteSetting setting : myPreferences.getSiteSettings()) {
            if (key.equalsIgnoreCase(setting.key)) return setting;
        }
        return null;
    }

    /** The table status with this name ("Vacant", "Order Taken", ...), or null. */
    public TableStatus findStatus(String name) {
        for (TableStatus status : myPreferences.getTableStatuses()) {
            if (name.equalsIgnoreCase(status.status)) return status;
        }
        return null;
    }

    private boolean isSettingOn(String key) {
        SiteSetting setting = findSetting(key);
        return setting != null && ("true".equals(setting.value) || "1".equals(setting.value));
    }

    public boolean isTheme5() {
        SiteSetting homeTheme = findSetting("home_theme");
        return homeTheme != null && "theme5".equalsIgnoreCase(homeTheme.value);
    }

    /** The orders pane shows when any order type is switched on. */
    public boolean isNewOrderVisible() {
        return isSettingOn("is_dinein") || isSettingOn("is_collection") || isSettingOn("is_delivery") || isSettingOn("is_waiting");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    // Dialogs of the customers screen (CustomersFragment); these dialogs have no use for type and orderTypeId.
    public ConfirmationDialogFragment getInstanceConfirmationDialog(String title, String message, int type,
                                                                    String positiveText, String negativeText) {
        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positive", positiveText);
        bundle.putString("negative", negativeText);
        dialog.setArguments(bundle);
        return dialog;
    }

    public CustomerInfoDialogFragment getInstanceCustomerInfoDialog(Customer customer, String orderTypeId, boolean edit) {
        CustomerInfoDialogFragment dialog = new CustomerInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("customer", new Gson().toJson(customer));
        bundle.putBoolean("edit", edit);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }
}
