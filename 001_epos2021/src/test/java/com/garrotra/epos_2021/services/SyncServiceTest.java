/*
 * Drives SocketIoForegroundService against a Node server launched from stubs/server/server.js on a
 * free local port, with a socket.io client connected as a second till. setUp stores an admin, a
 * user, a device and table statuses that point the app at that server in auto sync mode. It also
 * records the app's local broadcasts in got and what the second till receives. Tests start
 * MainActivity and the service through startApp(), act through broadcasts, socket events or HTTP
 * calls, and poll with await(), which idles the main looper between checks. The server process is
 * killed and relaunched on the same port to test offline storage and later upload.
 */
package com.garrotra.epos_2021.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.R;
import com.garrotra.epos_2021.MainActivity;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.Device;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.models.Table;
import com.garrotra.epos_2021.models.TableStatus;
import com.garrotra.epos_2021.models.User;
import com.garrotra.epos_2021.utils.Constants;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

/** The sync service against the backend stand-in (stubs/server), with a socket.io client as a second till. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Broadcasts arrive through the main looper, but socket.io callbacks fill the two till2 lists
     * from their own threads; all three lists are synchronized and are copied or locked before
     * being walked.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> till2Got = Collections.synchronizedList(new ArrayList<>());
    private final List<String> till2Tables = Collections.synchronizedList(new ArrayList<>());
    /**
     * The Node process, which may be restarted on the same port within a test.
     */
    private Process server;
    private int port;
    private Socket till2;
    /**
     * Set by startApp() or by a test, and destroyed in tearDown when present.
     */
    private ServiceController<SocketIoForegroundService> service;
    private MyApp app;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so that the server can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // Started before the preferences point at it; startServer() blocks until the server
        // reports that it is listening.
        startServer();
        app = MyApp.getInstance();
        db = app.appDatabase;
        String url = "http://127.0.0.1:" + port;
        Gson gson = new Gson();
        // Gson parses this unquoted, single-quoted JSON leniently; the REST base URL ends with a
        // slash and the socket URL does not.
        app.myPreferences.setLoggedInAdmin(gson.fromJson("{selected_business: {id: 'b1', api_call_url: '" + url + "/',"
                + " socket_url: '" + url + "'}}", Admin.class));
        app.myPreferences.setLoggedInUser(gson.fromJson("{id: 'u1'}", User.class));
        app.myPreferences.setRegisteredDevice(gson.fromJson("{id: 'd1', web_order: true}", Device.class));
        app.myPreferences.setOrderSyncMode("auto");
        // Ids 1 to 4 are the statuses that later table data refers to, such as table_status_id '1'
        // for Vacant.
        app.myPreferences.setTableStatuses(Arrays.asList(gson.fromJson("[{id: '1', status: 'Vacant'}, {id: '2', status:"
                + " 'Taking Order'}, {id: '3', status: 'Order Taken'}, {id: '4', status: 'Served'}]", TableStatus[].class)));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // One receiver records every action that the tests wait for.
        for (String action : new String[]{Constants.ADD_CUSTOMER_EVENT, Constants.CREATE_VOUCHER_SUCCESS,
                Constants.SOCKET_TABLE_UPDATE, Constants.SOCKET_ORDER_UPDATE, Constants.PUSH_NOTIFICATION,
                Constants.NOTIFICATION, Constants.BOOK_TABLE_SUCCESS, Constants.FAILED_ORDER_RECEIVER}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
        IO.Options options = new IO.Options();
        // forceNew keeps this client off any shared manager, and the websocket-only transport
        // skips polling.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        // The same business b1 as the app but user u2 and device d2, so its events come from
        // another till and another user.
        options.query = "businessId=b1&userNameId=u2,waiter,d2,Till2";
        till2 = IO.socket(url, options);
        till2.on(Constants.CREATE_ORDER_TOPIC, args -> till2Got.add(args));
        till2.on(Constants.UPDATE_TABLE, args -> till2Tables.add(args[0].toString()));
        till2.connect();
        await(till2::connected);
    }

    @After
    public void tearDown() {
        // service is null when a test never started it.
        if (service != null) service.destroy();
        till2.close();
        server.destroy();
    }

    /** The app starts the service in "auto" mode; on connect it syncs the backend's tables. */
    @Test
    public void appStartsTheServiceWhichConnectsAndSyncsTheBackendsTables() throws Exception {
        // Emitted before the app starts, so t1 can reach the database only through the sync that
        // follows the service's connect.
        till2.emit(Constants.UPDATE_TABLE, new JSONObject("{id: 't1', number: '5', status: 'Order Taken', updater_id: 'u2'}"));
        startApp();
        await(() -> db.tableDao().view("t1") != null && actions().contains(Constants.SOCKET_TABLE_UPDATE));
        assertEquals("5", db.tableDao().view("t1").number);
        assertTrue(connected()); // the indicator

        // With no business stored, the socket URL comes from the restaurant_website setting, and the connect's sync runs on.
        service.destroy();
        app.myPreferences.setLoggedInAdmin(null);
        app.myPreferences.setSiteSettings(Arrays.asList(new Gson().fromJson("[{key: 'restaurant_website', value: 'http://127.0.0.1:"
                + port + "'}]", SiteSetting[].class)));
        // Set true so that seeing it false again shows that the connect's sync ran to its end.
        app.isOfflineDataUploadInProgress = true;
        // Built without the activity's intent, with start id 2 following the first service's 1.
        service = Robolectric.buildService(SocketIoForegroundService.class).create().startCommand(0, 2);
        await(() -> !app.isOfflineDataUploadInProgress);
    }

    /** A second till's events reach the database and the broadcasts, and so do online orders. */
    @Test
    public void eventsOfASecondTillAndOnlineOrdersReachTheDatabaseAndBroadcasts() throws Exception {
        MainActivity activity = startApp();
        // Opens the customers screen so rvCustomers is on view when the customer events arrive.
        shadowOf(activity).clickMenuItem(R.id.menu_customers);
        // Each emit is an event from the other till, and the await below needs all four stores
        // before it goes on.
        till2.emit(Constants.CREATE_ORDER_TOPIC, new JSONObject("{unique_id: 'o1', order_type_id: '2', updated_at: 'x', order_status_id: '2'}"));
        till2.emit(Constants.UPDATE_TABLE, new JSONObject("{id: 't2', number: '7', updater_id: 'u2'}"));
        till2.emit(Constants.CREATE_VOUCHER, new JSONObject("{id: 9, code: 'V9'}"));
        till2.emit(Constants.ADD_CUSTOMER_EVENT, new JSONObject("{id: 'c9', name: 'Ann'}"));
        till2.emit(Constants.ADD_CUSTOMER_EVENT, new JSONObject("{name: 'Ben'}")); // the stand-in gives it an id
        await(() -> db.orderDao().viewByUniqueId("o1") != null && db.tableDao().view("t2") != null
                && db.voucherDao().view(9) != null && db.customerDao().view("c9") != null);
        // customerRows reads only laid-out rows, so this also waits for the list to show both
        // names.
        await(() -> customerRows(activity).containsAll(Arrays.asList("Ann", "Ben")));
        assertTrue(db.customerDao().list().stream().allMatch(customer -> customer.id != null));
        await(() -> actions().containsAll(Arrays.asList(Constants.SOCKET_ORDER_UPDATE, Constants.SOCKET_TABLE_UPDATE,
                Constants.CREATE_VOUCHER_SUCCESS, Constants.ADD_CUSTOMER_EVENT)));
        till2.emit(Constants.DELETE_CUSTOMER_EVENT, "c9");
        // A delete comes back as ADD_CUSTOMER_EVENT carrying IS_FROM_DELETE_CUSTOMER, which is the
        // extra find() looks for.
        await(() -> db.customerDao().view("c9") == null && find(Constants.ADD_CUSTOMER_EVENT, Constants.IS_FROM_DELETE_CUSTOMER) != null);
        till2.emit(Constants.DELETE_ORDER, "o1");
        // DELETE_ORDER starts an intent service that Robolectric records but does not run, so the
        // intent is taken from the app and run by hand.
        Intent delete = awaitValue(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildIntentService(UpdateOrderAsyncTaskServices.class, delete).create().handleIntent();
        await(() -> db.orderDao().viewByUniqueId("o1") == null && actions().contains(Constants.BOOK_TABLE_SUCCESS));

        // An online order posted over HTTP; the checks below expect it to reach the app as a push
        // notification and a pending count of 1.
        post("online_orders", "{\"id\": \"w1\", \"business_id\": \"b1\", \"order_number\": \"101\", \"payment_status\": \"NP\"}");
        await(() -> find(Constants.PUSH_NOTIFICATION, "order_id") != null
                && find(Constants.NOTIFICATION, "counts").getStringExtra("counts").contains("\"pending_orders\":1"));
        assertEquals("w1", find(Constants.PUSH_NOTIFICATION, "order_id").getStringExtra("order_id"));
        // payment_status 'NP' is shown as 'Not paid'.
        assertEquals("Not paid", find(Constants.PUSH_NOTIFICATION, "order_id").getStringExtra("payment_status"));
    }

    /**
     * The app's createOrder reaches the second till recomputed, and comes back to mark it uploaded; offline
     * it is kept, and uploaded later rebuilt with its items and status.
     */
    @Test
    public void appsOrdersReachTheSecondTillOrWaitForTheServer() throws Exception {
        // Set before the start, so its clearing shows that the connect's upload ran.
        app.isOfflineDataUploadInProgress = true;
        startApp();
        await(() -> !app.isOfflineDataUploadInProgress); // the connect's upload ran, with nothing to send
        // Total 10 with 10 paid; the second till must see it with order_status 'Order Paid', a
        // field the order was stored without.
        Order paid = order("a1", 10, 10);
        Intent send = new Intent(Constants.SOCKET_BROADCAST_TOPIC).putExtra(Constants.SOCKET_TOPIC, Constants.CREATE_ORDER_TOPIC)
                .putExtra(Constants.SOCKET_DATA, new Gson().toJson(paid));
        LocalBroadcastManager.getInstance(app).sendBroadcast(send);
        await(() -> new ArrayList<>(till2Got).stream().map(args -> args[0].toString()).anyMatch(order ->
                order.contains("\"unique_id\":\"a1\"") && order.contains("\"order_status\":\"Order Paid\"")));
        // The local row must end up flagged is_uploaded_on_server.
        await(() -> db.orderDao().viewByUniqueId("a1").is_uploaded_on_server);

        // A table update sent while an order for that vacant table is still going out reaches the second till as one.
        db.tableDao().insert(new Gson().fromJson("{id: 't5', number: '5', table_status_id: '1'}", Table.class));
        Order forTable = order("a4", 5, 0);
        forTable.table_id = "t5";
        db.orderDao().update(forTable);
        // Reuses the create-order intent with a4's JSON, and the table update is sent only once
        // till2 has seen a4.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(send).putExtra(Constants.SOCKET_DATA, new Gson().toJson(forTable)));
        await(() -> new ArrayList<>(till2Got).stream().anyMatch(args -> args[0].toString().contains("\"unique_id\":\"a4\"")));
        // Keeps the same action but switches the topic to UPDATE_TABLE.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(send).putExtra(Constants.SOCKET_TOPIC, Constants.UPDATE_TABLE)
                .putExtra(Constants.SOCKET_DATA, "{\"id\": \"t5\", \"number\": \"5\", \"status\": \"Taking Order\"}"));
        await(() -> new ArrayList<>(till2Tables).stream().anyMatch(table -> table.contains("Taking Order")));

        server.destroy();
        server.waitFor();
        // The indicator leaving green marks the disconnect.
        await(() -> !connected());
        // Asked to check the connection while disconnected, the service stops the old socket before making a new one.
        Field socket = SocketIoForegroundService.class.getDeclaredField("socket");
        socket.setAccessible(true);
        Socket old = (Socket) socket.get(service.get());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.SOCKET_BROADCAST_TOPIC)
                .putExtra(Constants.SOCKET_TOPIC, Constants.SOCKET_CONNECTION_CHECK_ON_RESTART));
        // awaitValue treats null as not yet, so the ternary turns a false check into a retry; the
        // Probe may throw from the reflective read.
        awaitValue(() -> !old.isActive() && socket.get(service.get()) != old ? true : null);
        Order partPaid = order("a2", 8, 3);
        // Sent while the server is down, after which the failed-order count rises above zero.
        service.get().emitEvent(Constants.CREATE_ORDER_TOPIC, partPaid, false, false, -1, false);
        await(() -> app.orderSyncInDatabaseManager.getFailedOrderCount() > 0);
        // a3 is only stored and never sent, so its upload must come from the reconnect.
        order("a3", 5, 5);
        startServer();
        // Waits until no stored order counts as failed after the server is back on the same port.
        await(() -> db.orderDao().failedOrder() == 0);
        // The server's orders path lists the orders it received.
        List<Order> uploaded = Arrays.asList(new Gson().fromJson(get("orders"), Order[].class));
        // a2 (total 8, 3 paid) must arrive with status '7' and a3 (total 5, 5 paid) with status
        // '4', each rebuilt with the 'Chips' item that order() stores.
        for (String[] expected : new String[][]{{"a2", "7"}, {"a3", "4"}}) {
            Order order = uploaded.stream().filter(o -> o.unique_id.equals(expected[0])).findFirst().get();
            assertEquals(expected[1], order.order_status_id);
            assertEquals("Chips", order.order_items.get(0).product_name);
        }

        // In "manual" mode the connect's upload sends the stored order, which ends uploaded with the upload done.
        app.myPreferences.setOrderSyncMode("manual");
        order("a5", 5, 0);
        server.destroy();
        server.waitFor();
        await(() -> !connected());
        // Reset so that the wait below sees this upload finish.
        app.isOfflineDataUploadInProgress = true;
        startServer();
        await(() -> db.orderDao().viewByUniqueId("a5").is_uploaded_on_server && !app.isOfflineDataUploadInProgress);
    }

    /** A received order is stored with its parts, and its totals are recomputed from them. */
    @Test
    public void receivedOrderIsStoredWithItsPartsAndTotalsRecomputed() {
        // The incoming total of 99 is not kept; the stored totals are recomputed from the items,
        // the service charge and the discount.
        Order order = new Gson().fromJson("{unique_id: 'r1', order_type_id: '1', table_id: 't3', updated_at: 'x', order_status_id: '2',"
                + " total: 99, service_charge: 1.5, discount: 0.25,"
                + " customer: {id: 'c1', name: 'Bo'}, table: {id: 't3', number: '3'},"
                + " order_splits: [{id: 'sp1', unique_id: 's1'}], order_payments: [{id: 'p1', txn_id: 'x1', order_split_id: 'sp1'}],"
                + " order_items: [{item_unique_id: 'i1', quantity: 2, price: 3.10,"
                + "  order_item_addons: [{id: 'ad1', quantity: 1, price: 0.5}],"
                + "  order_item_ingredients: [{id: 'in1', quantity: 1, price: 0.2}]}]}", Order.class);
        // The last argument runs when the batch is done; this part waits on the order broadcast
        // instead.
        app.orderSyncInDatabaseManager.storeOrderInDatabase(new ArrayList<>(Collections.singletonList(order)), app, false, () -> null);
        await(() -> actions().contains(Constants.SOCKET_ORDER_UPDATE));
        Order stored = db.orderDao().viewByUniqueId("r1");
        assertEquals(7.6f, stored.sub_total, 0.001f); // 2 x (3.10 + 0.50 + 0.20)
        // 8.85 = 7.6 sub-total + 1.5 service charge - 0.25 discount.
        assertEquals(8.85f, stored.total, 0.001f);
        assertEquals("Bo", db.customerDao().view(stored._customer_id).name);
        // The table's _last_order_id points at the stored order's local _id.
        assertEquals(stored._id, db.tableDao().view("t3")._last_order_id);
        assertEquals(1, db.orderDao().orderWithItems(stored._id).orderPayments.size());
        // The payment's order_split_id 'sp1' is turned into the local _id of the split stored from
        // unique_id 's1'.
        assertEquals(db.orderSplitDao().viewByUniqueId("s1")._id, db.orderDao().orderWithItems(stored._id).orderPayments.get(0)._order_split_id);
        assertTrue(actions().containsAll(Arrays.asList(Constants.SOCKET_TABLE_UPDATE, Constants.FAILED_ORDER_RECEIVER)));

        // Received again completed but without its customer, in a batch with another order: the customer stays, the batch goes on.
        AtomicInteger batches = new AtomicInteger();
        // The first batch holds r1 with status '5' and no customer, plus a new r2; the second
        // batch resends r1 with status '2' and total 1.
        String[] received = {"[{unique_id: 'r1', updated_at: 'y', order_status_id: '5'}, {unique_id: 'r2', updated_at: 'y'}]",
                "[{unique_id: 'r1', updated_at: 'z', order_status_id: '2', total: 1}]"};
        for (int i = 0; i < received.length; i++) {
            app.orderSyncInDatabaseManager.storeOrderInDatabase(new ArrayList<>(Arrays.asList(new Gson().fromJson(received[i], Order[].class))), app, false,
                    () -> { batches.incrementAndGet(); return null; });
            // A final copy of i that the lambda can capture, so each batch's callback must fire
            // before the next batch is stored.
            int done = i + 1;
            await(() -> batches.get() == done);
        }
        assertEquals("Bo", db.customerDao().view(db.orderDao().viewByUniqueId("r1")._customer_id).name);
        assertTrue(db.orderDao().viewByUniqueId("r2") != null);
        assertEquals("5", db.orderDao().viewByUniqueId("r1").order_status_id); // a completed order is not overwritten
    }

    /** A completed table order handed to UpdateOrderAsyncTaskServices leaves its table Vacant. */
    @Test
    public void completedTableOrderFreesItsTable() {
        // Two orders handed over one after the other, before the first one's task has run: each frees its own table.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are queued into tasks instead of running, so both intents are handled before
        // either task starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        UpdateOrderAsyncTaskServices handler = Robolectric.buildIntentService(UpdateOrderAsyncTaskServices.class).create().get();
        for (String id : new String[]{"t4", "t6"}) {
            // Each table starts locked, with table_status_id '3' and tied to local order 4.
            Table table = new Gson().fromJson("{id: '" + id + "', status: 'Order Taken', table_status_id: '3', locked: true, _last_order_id: 4}", Table.class);
            db.tableDao().insert(table);
            Order order = new Gson().fromJson("{order_type_id: '1', table_id: '" + id + "', order_status_id: '5', order_status: 'Order Completed'}", Order.class);
            handler.onHandleIntent(new Intent(app, UpdateOrderAsyncTaskServices.class).putExtra("order", new Gson().toJson(order)));
        }
        // Runs both queued tasks in the order they were added.
        tasks.forEach(Runnable::run);
        for (String id : new String[]{"t4", "t6"}) {
            Table freed = db.tableDao().view(id);
            assertEquals("Vacant", freed.status);
            assertEquals("1", freed.table_status_id);
            assertFalse(freed.locked);
            assertEquals(0, freed._last_order_id);
        }
    }

    /**
     * Building MainActivity must start the SocketIoForegroundService intent, which is then run
     * with start id 1; the method returns once the indicator is green.
     */
    private MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SocketIoForegroundService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SocketIoForegroundService.class, started).create().startCommand(0, 1);
        await(this::connected);
        return activity;
    }

    /** The status indicator is green. */
    private boolean connected() {
        // Compares the tvAuto tint with the green chip colour.
        return app.tvAuto.getBackgroundTintList().getDefaultColor() == ContextCompat.getColor(app, R.color.chip_green_color);
    }

    /**
     * Stores an order of type '2' and status '1' with a fixed updated_at and the given total and
     * paid amount, plus one 'Chips' item linked by the order's local _id.
     */
    private Order order(String uniqueId, float total, float paid) {
        Order order = new Order();
        order.unique_id = uniqueId;
        order.order_type_id = "2";
        order.order_status_id = "1";
        order.updated_at = "2024-01-01T10:00:00.000000Z";
        order.total = total;
        order.total_paid = paid;
        order._id = (int) db.orderDao().insert(order);
        OrderItem item = new OrderItem();
        item._order_id = order._id;
        item.product_name = "Chips";
        db.orderItemDao().insert(item);
        return order;
    }

    /**
     * Reads only the children that the RecyclerView has laid out, and gives an empty list when no
     * list is on screen.
     */
    private static List<String> customerRows(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvCustomers);
        List<String> names = new ArrayList<>();
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private void startServer() throws Exception {
        // Runs node with the port as its argument, with stderr merged into stdout.
        server = new ProcessBuilder("node", "stubs/server/server.js", "" + port).redirectErrorStream(true).start();
        // readLine blocks until the first output line, so the server is listening before the test
        // goes on, and any other first line fails.
        assertEquals("listening on " + port, new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    private String get(String path) throws Exception {
        // The \A delimiter makes next() return the whole body at once.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + port + "/" + path).openStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    private void post(String path, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes());
        // getResponseCode sends the request, and any status other than 200 fails.
        assertEquals(200, c.getResponseCode());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (got) {
            for (Intent intent : got) actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Returns the last recorded intent with this action and extra, or null when there is none.
     */
    private Intent find(String action, String extra) {
        synchronized (got) {
            Intent last = null;
            for (Intent intent : got) if (action.equals(intent.getAction()) && intent.hasExtra(extra)) last = intent;
            return last;
        }
    }

    private static void await(BooleanSupplier condition) {
        // A true condition becomes a non-null value, and false becomes null, which means try
        // again.
        awaitValue(() -> condition.getAsBoolean() ? true : null);
    }

    /**
     * Unlike BooleanSupplier, a Probe may throw checked exceptions, such as those from reflective
     * reads.
     */
    private interface Probe<T> {
        T get() throws Exception;
    }

    /**
     * Up to 300 rounds, each of which idles the main looper, probes, and then sleeps 50 ms, about
     * 15 s of sleeps in all; the first non-null value is returned. Any exception from a probe
     * becomes an AssertionError, and so does running out of rounds.
     */
    private static <T> T awaitValue(Probe<T> probe) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = probe.get();
                if (value != null) return value;
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
