package com.garrotra.epos_2021;

import com.garrotra.R;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.garrotra.epos_2021.fragment.ConfirmationDialogFragment;
import com.garrotra.epos_2021.fragment.CustomerInfoDialogFragment;
import com.garrotra.epos_2021.models.Customer;
import com.google.gson.Gson;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApp instance;

    public final String CHANNEL_ID = "epos_2021_channel";
    public Activity currentActivity;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        createNotificationChannel();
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
