/*
 * Watches USB for caller-ID devices that match fixed vendor and product ids, asks for permission
 * to use each one, starts a UsbDataBinder on each device that is granted, and stores every
 * incoming caller number as a pending call log. Construction registers the attach, detach and
 * permission receivers, then runs a first scan. bindingList is the shared state: a key with a null
 * value is a device that has been seen but is not yet bound, and a non-null value is a started
 * binder. Permission is asked for one device at a time: each permission broadcast rescans, binds
 * the granted devices, then asks for the next unbound one. Caller numbers are saved by a
 * background task, which then broadcasts the result if caller ID is enabled.
 */
package com.garrotra.epos_2021.callerid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.models.CallLogs;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.storageutils.MyPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewCidEasyBridge2 {
    private Context ctx;
    /**
     * A device is tracked only if both its vendor id and its product id match these values.
     */
    private static final long DEVICE_VENDOR_ID = 4660;
    private static final long DEVICE_PRODUCT_ID = 1;
    /**
     * The same action string builds the PendingIntent and the permission receiver's filter. The
     * two must match, or permission answers are never received.
     */
    private static final String ACTION_USB_PERMISSION = "com.garrotra.USB_PERMISSION";

    /**
     * Keys are compared with UsbDevice equality, so the same device found by a later scan hits the
     * existing entry.
     */
    private HashMap<UsbDevice, UsbDataBinder> bindingList;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /** The device whose permission was asked for last. */
    private UsbDevice mRequestedDevice;
    private MyApp myApp;
    private MyPreferences myPreferences;

    /**
     * Construction has side effects: the receivers are registered and a permission request may be
     * made at once.
     */
    public NewCidEasyBridge2(Context context) {
        bindingList = new HashMap<>();
        myApp = MyApp.getInstance();
        myPreferences = myApp.myPreferences;
        ctx = context;
        // Must be fetched before Connect runs, because the first scan reads it.
        mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE); // <-- 获得USB管理器对象
        Connect();
    }

    /**
     * The permission receiver is registered before traceUsbDevices runs, so the answer to the
     * first request cannot arrive with no one listening.
     */
    protected void Connect() {
        IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);    // <-- 注册USB插入广播
        ctx.registerReceiver(mUsbAttachReceiver, attachFilter);
        IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);    // <-- 注册USB拔出广播
        ctx.registerReceiver(mUsbDetachReceiver, detachFilter);
        // The permission intent is immutable on every version (from API 31 a mutability flag is
        // required). From API 33 the receiver is also not exported, so other apps cannot send it
        // the permission broadcast.
        mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);    // <-- 注册权限确认广播
        } else {
            ctx.registerReceiver(mUsbPermissionReceiver, filter);    // <-- 注册权限确认广播
        }

        traceUsbDevices();
    }

    /**
     * On detach, any started binder is stopped and the key is always removed. A device that is
     * plugged in again is therefore treated as new, even if it was still waiting for permission.
     */
    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (dev != null) {
                    UsbDataBinder usbDataBinder = bindingList.get(dev);
                    if (usbDataBinder != null) {
                        usbDataBinder.onDestroy();
                    }
                    bindingList.remove(dev);
                    Log.d("CidEasyBridge", "DEVICE DETACHED : " + dev.getDeviceName());
                }
            }
        }
    };

    BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))    // USB-INSERTED
            {
                // Rescans every connected device instead of reading the intent's device extra.
                // Devices already in bindingList are skipped by the containsKey check.
                traceUsbDevices();
            }
        }
    };

    private void traceUsbDevices() {
        // Use the HashMap to get a list of all connected devices
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();     // <-- 遍历所有USB设备
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // Loop through devices that are connected to the device
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getVendorId() == DEVICE_VENDOR_ID && device.getProductId() == DEVICE_PRODUCT_ID) {
                // The containsKey check keeps an entry that already holds a running binder from
                // being overwritten with null.
                if (!bindingList.containsKey(device)) {
                    bindingList.put(device, null);
                    Log.d("CidEasyBridge", "NEW DEVICE ATTACHED : " + device.getDeviceName());
                }
            }
        }
        traceBindedDevices();
    }

    private void traceBindedDevices() {
        // Requests permission for the first unbound entry only, then stops. The others wait for
        // the next permission broadcast. HashMap order is unspecified, so which device goes first
        // is not defined.
        Iterator iter = bindingList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            UsbDevice device = (UsbDevice) entry.getKey();
            UsbDataBinder binder = (UsbDataBinder) entry.getValue();
            if (binder == null) {
                Log.d("CidEasyBridge", "PERMISSION REQUESTED FOR DEVICE ON BUS : " + device.getDeviceName());
                // Recorded so that handlePermissionResult can tell a denial of this device apart
                // from devices that simply have not been asked yet.
                mRequestedDevice = device;
                mUsbManager.requestPermission(device, mPermissionIntent);
                break;
            }
        }
    }

    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                Log.d("CidEasyBridge", "Permission broadcast received. Re-scanning devices for permission status.");
                // The grant flag in the intent is not read. The status of every matching device is
                // taken from UsbManager.hasPermission instead.
                handlePermissionResult();
            }
        }
    };

    private void handlePermissionResult() {
        // Locks on the bridge instance while the map is read and changed.
        synchronized (this) {
            // Use the HashMap to get a list of all connected devices
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            // Loop through devices that are connected to the device
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (device.getVendorId() == DEVICE_VENDOR_ID && device.getProductId() == DEVICE_PRODUCT_ID) {
                    if (mUsbManager.hasPermission(device)) {
                        Log.d("CidEasyBridge", "PERMISSION GRANTED FOR DEVICE ON BUS : " + device.getDeviceName());
                        // A device that already has a binder is skipped, so its reading thread is
                        // not started a second time.
                        if ((bindingList.containsKey(device)) && (bindingList.get(device) != null)) {
                            // ignore
                        } else {
                            UsbDataBinder dataBinder = new UsbDataBinder(mUsbManager, device);
                            // replace only writes over a key that already exists in the map.
                            bindingList.replace(device, dataBinder);
                            dataBinder.StartCidEasyThread(ctx);    // <-- 打开USB设备
                            dataBinder.setBinderListener(new UsbDataBinder.binderListener() {
                                @Override
                                public void onBinderLineEvent(char thePort, String theEvent) {

                                }

                                @Override
                                public void onBinderCliReceived(char thePort, String theDateTime, String theCaller, String theCallee) {
                                    Log.d("CidEasyBridge-LOG","Caller:" + theCaller + ",   Dt&Tm:" + theDateTime + ",  Port:" + thePort + ",   Callee:" + theCallee + "\r\n");
                                    // The preference is read on each call, so turning caller ID on
                                    // or off takes effect without rebuilding the bridge.
                                    if (myPreferences.getCallerIdEnableStatus())
                                        saveCallerid(theCaller);
                                }
                            });
                        }
                    } else {
                        Log.d("CidEasyBridge - ", "PERMISSION DENIED or not yet granted for a device on bus.");
                        // The device just asked for was denied. It is dropped, so it is not asked
                        // again until an attach broadcast re-scans the devices.
                        if (device.equals(mRequestedDevice)) bindingList.remove(device);
                    }
                }
            }
            // Trace binded deviced
            traceBindedDevices();
        }
    }

    private void saveCallerid(String callerid) {
        // Runs on the shared thread pool, so the database work stays off the thread that received
        // the call, and several calls can be saved at once.
        new SaveCallerIdAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callerid);
    }

    class SaveCallerIdAsyncTask extends AsyncTask<String, String, CallLogs> {
        @Override
        protected CallLogs doInBackground(String... args) {
            String callerId = args[0];
            // Changes the UK dialling prefix to a leading zero. For example, +441234567890 becomes
            // 01234567890 before the lookup, so it matches numbers stored in national form.
            if (!Validators.isNullOrEmpty(callerId) && callerId.startsWith("+44")) {
                callerId = callerId.replace("+44", "0");
            }
            // An unknown caller gets a new Customer that holds only the number. customer_id and
            // customer_name are left unset on the log.
            Customer customer = myApp.appDatabase.customerDao().find(callerId);
            CallLogs callLogs = new CallLogs();
            if (customer != null) {
                callLogs.customer_id = customer.id;
                callLogs.customer_name = customer.name;
            } else {
                customer = new Customer();
                customer.mobile = callerId;
            }
            callLogs.customer = customer;
            callLogs.number = callerId;
            // Expects a registered device to be stored in preferences.
            callLogs.device_id = myPreferences.getRegisteredDevice().id;
            callLogs.status = "pending";
            // Keeps one call-log row per number. A repeat call updates the existing row and keeps
            // its ids, rather than adding a new row.
            CallLogs existingCallLog = myApp.appDatabase.calllogDao().selectByNumber(callerId);
            int id;
            if (existingCallLog != null) {
                callLogs.id = existingCallLog.id;
                callLogs._id = existingCallLog._id;
                id = myApp.appDatabase.calllogDao().update(callLogs);
            } else {
                id = (int) myApp.appDatabase.calllogDao().insert(callLogs);
            }
            callLogs._id = id;
            return callLogs;
        }

        @Override
        protected void onPostExecute(CallLogs callLogs) {
            super.onPostExecute(callLogs);
            // Checked again after saving, so turning caller ID off in the meantime stops the
            // notification while the log is still stored. The log is sent as JSON in the
            // "calllogs" extra.
            if (myPreferences.getCallerIdEnableStatus())
                myApp.notifyCallReceived(ctx, new Intent("call_received").putExtra("calllogs", new Gson().toJson(callLogs)));
        }
    }
}
