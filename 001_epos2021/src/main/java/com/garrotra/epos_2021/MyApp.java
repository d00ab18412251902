/*
 * The process-wide hub. onCreate builds the Room database and preferences, loads the logged-in
 * user's permissions, registers for activity callbacks, creates the notification channel and
 * starts call handling; other code reaches it through getInstance. The sync methods GET lists from
 * the backend and hand them to one background thread, which writes the database and then
 * broadcasts locally so listening screens refresh. It also holds shared state: the printers, a
 * reentrant lock taken around database batches or print jobs, the order and reservation tones, the
 * current activity, and flags that screens read on resume.
 */
package com.garrotra.epos_2021;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import com.garrotra.R;
import com.garrotra.epos_2021.callerid.NewCidEasyBridge2;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.comman.bluetoothprinter.BluetoothPrinter;
import com.garrotra.epos_2021.comman.printer.IminPrinterUtils;
import com.garrotra.epos_2021.comman.printer.SunmiPrinter;
import com.garrotra.epos_2021.comman.printer.WifiPrinter;
import com.garrotra.epos_2021.comman.printer.ZoneRichPrinter;
import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.fragment.ConfirmationDialogFragment;
import com.garrotra.epos_2021.fragment.CustomerInfoDialogFragment;
import com.garrotra.epos_2021.linphone.CoreContext;
import com.garrotra.epos_2021.linphone.CorePreferences;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.CallLogs;
import com.garrotra.epos_2021.models.Customer;
import com.garrotra.epos_2021.models.MerchantUserPermission;
import com.garrotra.epos_2021.models.NewOnlineOrderNotification;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.ParkingModel;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.models.Table;
import com.garrotra.epos_2021.models.TableStatus;
import com.garrotra.epos_2021.models.User;
import com.garrotra.epos_2021.models.Voucher;
import com.garrotra.epos_2021.network.ApiEndPoints;
import com.garrotra.epos_2021.online.models.Counts;
import com.garrotra.epos_2021.services.FetchNotUpdatedOrderListener;
import com.garrotra.epos_2021.services.SocketIoForegroundService;
import com.garrotra.epos_2021.services.UpdateOrderAsyncTaskServices;
import com.garrotra.epos_2021.socket_manage.OrderRepository;
import com.garrotra.epos_2021.socket_manage.OrderSyncInDatabaseManager;
import com.garrotra.epos_2021.socket_manage.RemoteDevicePrintHelper;
import com.garrotra.epos_2021.socket_manage.SocketManager;
import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.garrotra.epos_2021.utils.Constants;
import com.garrotra.epos_2021.utils.ExtensionsKt;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Registers itself as its own activity lifecycle listener in onCreate, which is how
 * currentActivity is kept up to date.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate and never cleared, since the application object lives as long as the
     * process.
     */
    private static MyApp instance;

    /**
     * Channel id shared by createNotificationChannel and the notification built in
     * notifyCallReceived; on Android O and later a notification is shown only on a channel that
     * exists.
     */
    public final String CHANNEL_ID = "epos_2021_channel";
    /**
     * Set by the lifecycle callbacks below to the last created or resumed activity, and null once
     * that activity is destroyed.
     */
    public Activity currentActivity;

    /** The permissions of the logged-in user, set again whenever MyPreferences stores a user. */
    public static MerchantUserPermission userPermission;
    /**
     * The pound sign, put before amounts such as the order totals in OrdersAdapter.
     */
    public static String currencySymbol = "\u00a3";
    /**
     * Always two decimals: 5 gives "5.00" and 3.456 gives "3.46".
     */
    public static DecimalFormat df = new DecimalFormat("0.00");

    public AppDatabase appDatabase;
    public MyPreferences myPreferences;
    /**
     * Flags that screens set and read on resume; nothing in this class reads them.
     */
    public boolean isActiveOrderSelected, isCallApiOnResume, isRefreshUiOnResumeOrder, isReservationOpen;

    // Parking spots of the parking dialog
    public ArrayList<ParkingModel> parkingModelList = new ArrayList<>();

    /**
     * Null until onCreate has run; Application.onCreate runs before any activity, service or
     * receiver of the app is created, so their callbacks can rely on it.
     */
    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the database, preferences and call setup are built, so anything they start
        // that calls getInstance finds this object.
        instance = this;
        // Callers query on the main thread.
        appDatabase = Room.databaseBuilder(this, AppDatabase.class, "epos_2021.db").allowMainThreadQueries().build();
        myPreferences = new MyPreferences(this);
        User user = myPreferences.getLoggedInUser();
        // With nobody logged in, userPermission stays null, so readers must handle null.
        userPermission = user == null ? null : user.permissions;
        registerActivityLifecycleCallbacks(this);
        // The channel is created here, before anything can post a notification on it.
        createNotificationChannel();
        // Calls: the SIP core when the selected business has SIP settings, and the USB caller-ID box
        Admin admin = myPreferences.getLoggedInAdmin();
        // SIP starts only when the logged-in admin has a selected business whose sip_hostname and
        // sip_username are both non-empty; without an admin or a business it is skipped and
        // coreContext keeps its value.
        if (admin != null && admin.selected_business != null && !Validators.isNullOrEmpty(admin.selected_business.sip_hostname)
                && !Validators.isNullOrEmpty(admin.selected_business.sip_username)) ExtensionsKt.initLinphone(this);
        // The caller-ID bridge is constructed on every app start, whatever the login state.
        new NewCidEasyBridge2(this);
    }

    // Calls: the SIP core (set up by initLinphone in utils/Extensions.kt) and the notice of a received call
    public static CoreContext coreContext;
    /**
     * Static, so the SIP core set up once per process is shared by every screen and service.
     */
    public static CorePreferences corePreferences;

    /** Shows the call log in the intent's "calllogs" extra (JSON) as a notification, one per log row, and broadcasts the intent in the app. */
    public void notifyCallReceived(Context context, Intent intent) {
        // The customer_name in the JSON extra decides the text: name "Ann" with number "0123"
        // shows "Ann 0123", and an empty name shows just "0123".
        CallLogs callLogs = new Gson().fromJson(intent.getStringExtra("calllogs"), CallLogs.class);
        String caller = Validators.isNullOrEmpty(callLogs.customer_name) ? callLogs.number : callLogs.customer_name + " " + callLogs.number;
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.call_received)).setContentText(caller).setAutoCancel(true).build();
        // The log row's _id is the notification id, so a second notice for the same row replaces
        // the first instead of adding another.
        getSystemService(NotificationManager.class).notify(callLogs._id, notification);
        // The same intent is forwarded unchanged to in-app receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The site setting with this key, or null. */
    public SiteSetting findSetting(String key) {
        // A linear scan with a case-insensitive match, so "HOME_THEME" finds "home_theme"; with
        // duplicate keys the first stored one wins.
        for (SiteSetting setting : myPreferences.getSiteSettings()) {
            if (key.equalsIgnoreCase(setting.key)) return setting;
        }
        return null;
    }

    /** The table status with this name ("Vacant", "Order Taken", ...), or null. */
    public TableStatus findStatus(String name) {
        // The same scan as findSetting, but over table status names.
        for (TableStatus status : myPreferences.getTableStatuses()) {
            if (name.equalsIgnoreCase(status.status)) return status;
        }
        return null;
    }

    private boolean isSettingOn(String key) {
        SiteSetting setting = findSetting(key);
        // Only the exact strings "true" or "1" count as on; "TRUE", "yes" or a missing setting
        // count as off.
        return setting != null && ("true".equals(setting.value) || "1".equals(setting.value));
    }

    public boolean isTheme5() {
        SiteSetting homeTheme = findSetting("home_theme");
        // Matches "theme5" in any letter case; with no home_theme setting the result is false.
        return homeTheme != null && "theme5".equalsIgnoreCase(homeTheme.value);
    }

    /** The orders pane shows when any order type is switched on. */
    public boolean isNewOrderVisible() {
        // Stops at the first setting that is on, checking dine-in, collection, delivery and
        // waiting in that order.
        return isSettingOn("is_dinein") || isSettingOn("is_collection") || isSettingOn("is_delivery") || isSettingOn("is_waiting");
    }

    // Real-time sync (SocketIoForegroundService and its helpers): the connection indicator, the stores
    // and syncs the service drives, the online-order sounds and the restart
    public View tvAuto;
    public boolean isOfflineDataUploadInProgress;
    public final OrderSyncInDatabaseManager orderSyncInDatabaseManager = new OrderSyncInDatabaseManager();
    public final OrderRepository orderRepository = new OrderRepository(this);
    public final SocketManager socketManager = new SocketManager();
    /**
     * One thread runs every store handed over by fetchList, so stores from different syncs never
     * run at the same time.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * One generator per sound, each created on first use by tone.
     */
    private ToneGenerator orderSound, reservationSound;

    /** Starts the sync service when the logged-in device syncs in "auto" mode; its indicator shows then. */
    public void startSocketService(View indicator) {
        // Stored in tvAuto and replaced each time this is called.
        tvAuto = indicator;
        // The mode match ignores case; any other mode hides the indicator and starts nothing.
        boolean auto = "auto".equalsIgnoreCase(myPreferences.getOrderSyncMode());
        indicator.setVisibility(auto ? View.VISIBLE : View.GONE);
        // startForegroundService is needed to start the service from the background on Android O
        // and later, and the service must then call startForeground promptly.
        if (auto) ContextCompat.startForegroundService(this, new Intent(this, SocketIoForegroundService.class));
    }

    /** The server's orders, stored through FetchNotUpdatedOrderListener, which then uploads the local ones. */
    public void syncInDatabaseOrders() {
        // When the socket manager has no service yet, nothing is fetched; the listener is given
        // the service for the upload that follows.
        SocketIoForegroundService service = socketManager.getService();
        if (service != null) AndroidNetworking.get(ApiEndPoints.INSTANCE.getOrders()).build()
                .getAsObjectList(Order.class, new FetchNotUpdatedOrderListener(this, service));
    }

    public void syncInDatabaseTables() {
        // The store step runs on syncExecutor, and the table-update broadcast goes out only after
        // every table is inserted.
        fetchList(ApiEndPoints.INSTANCE.getTables(), Table.class, tables -> {
            for (Table table : tables) appDatabase.tableDao().insert(table);
            sendLocal(new Intent(Constants.SOCKET_TABLE_UPDATE));
        });
    }

    /**
     * A second name for the same table fetch.
     */
    public void updatesLocalTableFromServer() {
        syncInDatabaseTables();
    }

    /** Each voucher keeps its local row (found by its server id). */
    public void syncInDatabaseVouchers() {
        fetchList(ApiEndPoints.INSTANCE.getVouchers(), Voucher.class, vouchers -> {
            for (Voucher voucher : vouchers) {
                // Looks up the stored row by its server id. Copying the row's local _id onto the
                // fetched voucher gives both the same local key, while a new voucher keeps the _id
                // it arrived with.
                Voucher stored = appDatabase.voucherDao().view(voucher.id);
                if (stored != null) voucher._id = stored._id;
                appDatabase.voucherDao().insert(voucher);
            }
        });
    }

    /** The online orders and bookings waiting: the same counts broadcast the socket's pending_count brings. */
    public void syncInDatabaseOnlineOrders() {
        // Sends business_id as a query parameter. The counts arrive as a Counts object and go out
        // again as JSON under "counts", with refresh set to true.
        AndroidNetworking.get(ApiEndPoints.INSTANCE.getPending_count())
                .addQueryParameter(Collections.singletonMap("business_id", myPreferences.getBusinessId())).build().getAsObject(Counts.class,
                new ParsedRequestListener<Counts>() {
                    @Override
                    public void onResponse(Counts counts) {
                        Intent intent = new Intent(Constants.NOTIFICATION);
                        intent.putExtra("refresh", true);
                        intent.putExtra("counts", new Gson().toJson(counts));
                        sendLocal(intent);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed count request only logs; no broadcast is sent, so screens keep
                        // the counts they last had.
                        anError.printStackTrace();
                    }
                });
    }

    /** The business's task notifications (from its api_call_url), each shown as an EPOS push notification. */
    public void syncInDatabaseTaskNotification(String apiCallUrl) {
        // Trailing slashes are stripped before the path is added, so "base/" and "base//" both
        // give "base/task_notifications". One local broadcast goes out per task, in list order.
        fetchList(apiCallUrl.replaceAll("/+$", "") + "/task_notifications", NewOnlineOrderNotification.class, tasks -> {
            for (NewOnlineOrderNotification task : tasks) {
                Intent intent = new Intent(Constants.EPOS_PUSH_NOTIFICATION);
                intent.putExtra("title", task.title);
                intent.putExtra("message", task.message);
                sendLocal(intent);
            }
        });
    }

    /** An order deleted on another till: UpdateOrderAsyncTaskServices removes it and frees its table. */
    public void deleteOrder(String uniqueId) {
        // Looked up by the order's unique id, not its local _id; an unknown id does nothing.
        Order order = appDatabase.orderDao().viewByUniqueId(uniqueId);
        if (order == null) return;
        // Status id "10" is one of the two ids OrdersAdapter shows as completed.
        order.order_status_id = "10";
        order.order_status = "Order Deleted";
        Intent intent = new Intent(this, UpdateOrderAsyncTaskServices.class);
        intent.putExtra("order", new Gson().toJson(order));
        intent.putExtra(Constants._ORDER_ID, order._id);
        // UpdateOrderAsyncTaskServices receives the changed order as JSON together with its local
        // _id.
        startService(intent);
    }

    public void updateTableInDatabase(Table table) {
        // Unlike syncInDatabaseTables, this writes on the calling thread (main-thread queries are
        // allowed) and broadcasts at once.
        appDatabase.tableDao().insert(table);
        sendLocal(new Intent(Constants.SOCKET_TABLE_UPDATE));
    }

    /** An order from another till, stored as one the server has. */
    public void updateOrderInDatabase(Order order) {
        // The list is a fresh one holding only this order, and the completion callback does
        // nothing but return Unit.
        orderSyncInDatabaseManager.storeOrderInDatabase(new ArrayList<>(Collections.singletonList(order)), this, true,
                () -> Unit.INSTANCE);
    }

    /** Accepts the online order (or, with a bookingId, the booking) at the backend. */
    public void autoAcceptOrderAndBooking(String orderId, String preparationTime, int bookingId) {
        // A non-zero bookingId takes precedence over orderId: bookingId 42 posts to
        // online_orders/42/accept, while bookingId 0 uses orderId.
        String id = bookingId != 0 ? String.valueOf(bookingId) : orderId;
        AndroidNetworking.post(ApiEndPoints.INSTANCE.getOnline_orders() + "/" + id + "/accept")
                .addBodyParameter(Collections.singletonMap("preparation_time", preparationTime)).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed accept only logs; there is no retry or notice.
                        anError.printStackTrace();
                    }
                });
    }

    /**
     * The sound methods synchronize on the app object, so each generator is created by one thread.
     * This plays one beep for 1000 ms, and because orderSound is shared with the loop below,
     * stopOrderSound ends either.
     */
    public synchronized void startOrderSound() {
        orderSound = tone(orderSound);
        orderSound.startTone(ToneGenerator.TONE_PROP_BEEP2, 1000);
    }

    /**
     * No duration is given, so the tone plays until stopOrderSound.
     */
    public synchronized void startOrderSoundLoop() {
        orderSound = tone(orderSound);
        orderSound.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public synchronized void stopOrderSound() {
        if (orderSound != null) orderSound.stopTone();
    }

    /**
     * The reservation tone has its own generator, so stopping it leaves an order tone playing, and
     * the reverse holds too.
     */
    public synchronized void startReservationsSoundLoop() {
        reservationSound = tone(reservationSound);
        reservationSound.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public synchronized void stopReservationsSound() {
        if (reservationSound != null) reservationSound.stopTone();
    }

    private ToneGenerator tone(ToneGenerator generator) {
        // Creates the generator on first use and reuses it afterwards; volume 100 is the top of
        // ToneGenerator's 0 to 100 range, on the notification stream.
        return generator != null ? generator : new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    }

    /** Starts the app again from the launcher, closing the given activity. */
    public void triggerRebirth(Activity activity) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // drops the activities already in that task, so the launcher opens on a fresh stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // A null activity just skips the finish.
        if (activity != null) activity.finish();
    }

    public void sendFailedBroadcast(int failedOrderCount) {
        // The failed order count travels as an int extra under Constants.FAILED_ORDER_COUNT.
        sendLocal(new Intent(Constants.FAILED_ORDER_RECEIVER).putExtra(Constants.FAILED_ORDER_COUNT, failedOrderCount));
    }

    /** To two decimals. */
    public float roundTo(float value) {
        // Scales by 100, rounds to the nearest whole number and scales back: 12.3456 becomes
        // 1234.56, then 1235, then 12.35.
        return Math.round(value * 100f) / 100f;
    }

    private void sendLocal(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** GETs a JSON list and hands it to store on a background thread (the database's). */
    private <T> void fetchList(String url, Class<T> type, Consumer<ArrayList<T>> store) {
        // On an error the failure is only logged and store never runs.
        AndroidNetworking.get(url).build().getAsObjectList(type, new ParsedRequestListener<ArrayList<T>>() {
            @Override
            public void onResponse(ArrayList<T> list) {
                // syncExecutor has one thread, so stores run one at a time in the order the
                // responses arrive, away from the thread that delivered the response.
                syncExecutor.execute(() -> store.accept(list));
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
            }
        });
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O (API 26); earlier versions need none. High importance
        // lets notifications on this channel make sound and show as heads-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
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
        // The helper does its work from its constructor, and the instance is not kept.
        new RemoteDevicePrintHelper(this, order);
    }

    /** 1 when ip:port accepts a connection within a second, else 0. */
    public int checkPrinterIP(String ip, int port) {
        // try-with-resources closes the socket whether the connect succeeds or fails.
        try (Socket socket = new Socket()) {
            // Waits at most 1000 ms and blocks the calling thread meanwhile; any failure, such as
            // a timeout, a refusal or an unresolved host, returns 0.
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Held by one database batch or print job at a time; paired with releaseThread in finally. */
    public void lockThread() {
        // The lock is reentrant: a thread that already holds it may lock again but must call
        // releaseThread as many times.
        dbLock.lock();
    }

    public void releaseThread() {
        // Calling this from a thread that does not hold the lock throws
        // IllegalMonitorStateException.
        dbLock.unlock();
    }

    // Dialogs of the customers screen (CustomersFragment); these dialogs have no use for type and orderTypeId.
    public ConfirmationDialogFragment getInstanceConfirmationDialog(String title, String message, int type,
                                                                    String positiveText, String negativeText) {
        // The four texts go into the arguments under "title", "message", "positive" and
        // "negative".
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
        // The customer travels as JSON under "customer", and the "edit" flag goes alongside it.
        bundle.putString("customer", new Gson().toJson(customer));
        bundle.putBoolean("edit", edit);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on creation and again on resume, so it follows the activity the user last brought
        // forward.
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
        // Cleared only when the destroyed activity is the current one, so destroying a background
        // activity leaves the current one in place.
        if (currentActivity == activity) currentActivity = null;
    }
}
