package com.garrotra.epos_2021;

import com.garrotra.R;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.garrotra.epos_2021.comman.bluetoothprinter.BluetoothPrinter;
import com.garrotra.epos_2021.comman.printer.IminPrinterUtils;
import com.garrotra.epos_2021.comman.printer.SunmiPrinter;
import com.garrotra.epos_2021.comman.printer.WifiPrinter;
import com.garrotra.epos_2021.comman.printer.ZoneRichPrinter;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.socket_manage.RemoteDevicePrintHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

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

    // Printing on the restaurant's printers (RemoteDevicePrintHelper): the printers, the print lock, the port probe
    public Bitmap businessLogo;
    public WifiPrinter wifiPrinter = new WifiPrinter();
    public SunmiPrinter sunmiPrinter = new SunmiPrinter();
    public BluetoothPrinter bluetoothPrinter = new BluetoothPrinter();
    public ZoneRichPrinter zoneRichPrinter = new ZoneRichPrinter();
    public IminPrinterUtils iMinPrinterUtils = new IminPrinterUtils();
    public boolean isCashDrawerOpen;
    private final ReentrantLock dbLock = new ReentrantLock();

    /** Prints the order's prep tickets and/or bill as its payment status and order_action_id say. */
    public void printOrderRemoteDevice(Order order) {
        new RemoteDevicePrintHelper(this, order);
    }

    /** 1 when ip:port accepts a connection within a second, else 0. */
    public int checkPrinterIP(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Held by one database batch or print job at a time; paired with releaseThread in finally. */
    public void lockThread() {
        dbLock.lock();
    }

    public void releaseThread() {
        dbLock.unlock();
    }
}
