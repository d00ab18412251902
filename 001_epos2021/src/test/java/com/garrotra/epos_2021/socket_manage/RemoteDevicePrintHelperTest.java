package com.garrotra.epos_2021.socket_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.comman.printer.NetworkPrinter;
import com.garrotra.epos_2021.models.Admin;
import com.garrotra.epos_2021.models.Business;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.OrderItemAddon;
import com.garrotra.epos_2021.models.Printer;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.google.gson.Gson;
import com.imin.library.IminSDKManager;
import com.sunmi.printer.SunmiPrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.AbstractMap;
import java.util.Map;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

/** Network printers on listeners at 127.0.0.1:9100 (kitchen) and 127.0.0.2:9100 (bills), the Sunmi/iMin stand-ins; the paper cut ends a ticket. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDevicePrintHelperTest {
    private static final String KITCHEN_IP = "127.0.0.1", BILL_IP = "127.0.0.2";
    private MyApp app;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Map.Entry<String, ByteArrayOutputStream>> connections = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = MyApp.getInstance();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SunmiPrinterDevice.received.reset();
        IminSDKManager.received.reset();
        for (String ip : new String[]{KITCHEN_IP, BILL_IP}) listen(ip);
        List<SiteSetting> settings = new ArrayList<>();
        String[] pairs = {"open_cash_drawer_after_send_to_kitchen", "yes", "use_table_number_or_order_number", "table",
                "unpaid_payment_title", "NOT PAID", "paid_payment_title", "PAID IN FULL", "pay_bill_action", "bill"};
        for (int i = 0; i < pairs.length; i += 2) {
            SiteSetting setting = new SiteSetting();
            setting.key = pairs[i];
            setting.value = pairs[i + 1];
            settings.add(setting);
        }
        app.myPreferences.setSiteSettings(settings);
        Admin admin = new Admin();
        admin.selected_business = new Business();
        admin.selected_business.printers = new ArrayList<>(Arrays.asList(printer("1", "POS-80", KITCHEN_IP),
                printer("2", "T2", null), printer("3", "HCC-POS80C", BILL_IP)));
        app.myPreferences.setLoggedInAdmin(admin);
        for (String[] location : new String[][]{{"kitchen", "1", "1"}, {"bar", "2", "0"}, {"grill", "1", "0"}}) {
            app.appDatabase.getOpenHelper().getWritableDatabase().execSQL(
                    "INSERT INTO prep_locations (id, printer_id, printer_name, cash_draw) VALUES (?, ?, ?, ?)",
                    new Object[]{location[0], location[1], location[0], location[2]});
        }
    }

    private void listen(String ip) throws Exception {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(ip, NetworkPrinter.PORT));
        listeners.add(listener);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    connections.add(new AbstractMap.SimpleEntry<>(ip, bytes));
                    new Thread(() -> {
                        try (InputStream in = socket.getInputStream()) {
                            for (int b; (b = in.read()) != -1; ) synchronized (bytes) { bytes.write(b); }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        for (ServerSocket listener : listeners) listener.close();
    }

    @Test
    public void actionSixPrintsPrepTicketPerLocationThenBill() throws Exception {
        app.myPreferences.setDefaultPrinter(printer("3", "HCC-POS80C", BILL_IP));
        List<String> tickets = print(order("6", 0f), 2);

        assertEquals(2, tickets.size());
        assertEquals(1, tickets(KITCHEN_IP).size());
        String kitchen = tickets(KITCHEN_IP).get(0), bill = tickets(BILL_IP).get(0), bar = sunmi();
        assertTrue(kitchen, kitchen.startsWith("\u001bp\u0000") && kitchen.contains("1 x Burger")
                && kitchen.contains("+ Cheese") && kitchen.contains("* no onion") && !kitchen.contains("Cola"));
        assertTrue(bar, bar.contains("1 x Cola") && !bar.contains("Burger") && !bar.contains("\u001bp\u0000"));
        assertTrue(bill, bill.contains("Table: 7") && bill.contains("Burger") && bill.contains("Cola")
                && bill.contains("10.00") && bill.contains("NOT PAID"));

        // A prep printer of the bill printer's model at another address gets its ticket; the bill still goes to the default one.
        Admin admin = app.myPreferences.getLoggedInAdmin();
        admin.selected_business.printers.add(printer("7", "HCC-POS80C", KITCHEN_IP));
        app.myPreferences.setLoggedInAdmin(admin);
        sql("UPDATE prep_locations SET printer_id = '7' WHERE id = 'grill'");
        Order second = order("6", 0f);
        item(second, "Fries", "grill", null);
        print(second, 5);
        assertTrue(tickets(KITCHEN_IP).stream().anyMatch(ticket -> ticket.contains("1 x Fries") && !ticket.contains("Burger")));
        assertEquals(2, tickets(BILL_IP).size());
    }

    @Test
    public void actionThreePrintsOnlyItemsNotYetSentToKitchen() throws Exception {
        app.myPreferences.setDefaultPrinter(printer("6", "iMin Yoke4", null));
        Order order = order("6", 0f);
        print(order, 1);
        String bar = sunmi(), bill = IminSDKManager.received.toString(StandardCharsets.ISO_8859_1);
        assertTrue(bill, bill.contains("Burger") && bill.contains("NOT PAID"));
        item(order, "Fries", "kitchen", null);
        order.order_action_id = "3";

        List<String> tickets = print(order, 2);
        assertEquals(2, tickets.size());
        String updated = tickets.get(1);
        assertTrue(updated, updated.contains("Updated Order") && updated.contains("1 x Fries") && !updated.contains("Burger"));
        assertEquals(bar, sunmi());
        assertEquals(bill, IminSDKManager.received.toString(StandardCharsets.ISO_8859_1));

        // An item at a location whose printer the business lacks is not printed, and stays to be sent with the next update.
        sql("INSERT INTO prep_locations (id, printer_id, printer_name, cash_draw) VALUES ('patio', '9', 'patio', 0)");
        item(order, "Tea", "patio", null);
        print(order, 2);
        assertEquals(1, app.appDatabase.orderItemDao().orderItemProductForPrepLocationsKitchen(order._id, "patio").size());

        // The same through the sync path: an order received with action "6", then again with action "3" and a new item.
        String burger = "{item_unique_id: 'i1', product_id: 'Burger', product_name: 'Burger', quantity: 1, preparation_location_id: 'grill'}";
        receive("{unique_id: 'r1', order_status_id: '2', order_action_id: '6', updated_at: '1', print_id: 1, order_items: [" + burger + "]}");
        until(() -> tickets().size() == 3);
        receive("{unique_id: 'r1', order_status_id: '2', order_action_id: '3', updated_at: '2', print_id: 1, order_items: [" + burger
                + ", {item_unique_id: 'i2', product_id: 'Fries', product_name: 'Fries', quantity: 1, preparation_location_id: 'grill'}]}");
        until(() -> tickets().size() == 4);
        updated = tickets().get(3);
        assertTrue(updated, updated.contains("Updated Order") && updated.contains("1 x Fries") && !updated.contains("Burger"));
    }

    @Test
    public void paidOrderFollowsPayBillAction() throws Exception {
        app.myPreferences.setDefaultPrinter(printer("5", "ZKP 88 H", BILL_IP));
        List<String> tickets = print(order("6", 10f), 1);

        assertEquals(1, tickets(BILL_IP).size());
        assertTrue(tickets.get(0), tickets.get(0).contains("PAID IN FULL") && tickets.get(0).contains("Cola"));
        assertEquals("", sunmi());
    }

    @Test
    public void printerModelNoBranchKnowsPrintsNothing() throws Exception {
        app.myPreferences.setDefaultPrinter(printer("4", "Star TSP100", BILL_IP));
        assertEquals(0, print(order("5", 0f), 0).size());
        assertEquals("", sunmi());

        // A default printer without a model name: action "6" prints nothing and says so.
        app.myPreferences.setDefaultPrinter(printer("8", null, BILL_IP));
        assertEquals(0, print(order("6", 0f), 0).size());
        assertEquals("No printer model found", ShadowToast.getTextOfLatestToast());

        // With no default printer, an order received through the sync path (off the main thread) says so.
        app.myPreferences.setDefaultPrinter(null);
        receive("{unique_id: 'r2', order_action_id: '5', updated_at: '1', print_id: 1, order_items: [{item_unique_id: 'i3'}]}");
        until(() -> "No printer model found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The order as the sync service stores one from another till: on a local device, it is printed then. */
    private void receive(String json) {
        app.getSharedPreferences(MyPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(MyPreferences.LOCAL_DEVICE, true).commit();
        app.orderSyncInDatabaseManager.storeOrderInDatabase(new ArrayList<>(List.of(new Gson().fromJson(json, Order.class))), app, false,
                () -> Unit.INSTANCE);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> print(Order order, int expected) throws Exception {
        int before = tickets().size();
        app.printOrderRemoteDevice(order);
        long end = System.currentTimeMillis() + (expected > before ? 5000 : 500);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (tickets().size() < Math.max(expected, 1) && System.currentTimeMillis() < end);
        return tickets();
    }

    private List<String> tickets() {
        return tickets(null);
    }

    /** The tickets that reached the listener at ip (any listener when null). */
    private List<String> tickets(String ip) {
        List<String> tickets = new ArrayList<>();
        for (Map.Entry<String, ByteArrayOutputStream> connection : new ArrayList<>(connections)) {
            if (ip != null && !ip.equals(connection.getKey())) continue;
            ByteArrayOutputStream bytes = connection.getValue();
            String text;
            synchronized (bytes) { text = bytes.toString(StandardCharsets.ISO_8859_1); }
            for (String ticket : text.split("\u001dVB\u0000")) if (!ticket.isEmpty()) tickets.add(ticket);
        }
        return tickets;
    }

    private void sql(String statement) {
        app.appDatabase.getOpenHelper().getWritableDatabase().execSQL(statement);
    }

    private static String sunmi() {
        return SunmiPrinterDevice.received.toString(StandardCharsets.ISO_8859_1);
    }

    private static Printer printer(String id, String model, String ip) {
        Printer printer = new Printer();
        printer.id = id;
        printer.printer_model_name = model;
        printer.ip = ip;
        printer.isPrinterConnected = true;
        return printer;
    }

    private Order order(String action, float paid) {
        Order order = new Order();
        order.order_action_id = action;
        order.order_type_id = "1";
        order.table_number = "7";
        order.sub_total = order.total = 10f;
        order.total_paid = paid;
        order._id = (int) app.appDatabase.orderDao().insert(order);
        OrderItem burger = item(order, "Burger", "kitchen", "no onion");
        OrderItemAddon cheese = new OrderItemAddon();
        cheese._order_item_id = burger._id;
        cheese.addon_name = "Cheese";
        app.appDatabase.orderItemAddonDao().insert(cheese);
        item(order, "Cola", "bar", null);
        return order;
    }

    private OrderItem item(Order order, String name, String location, String instruction) {
        OrderItem item = new OrderItem();
        item._order_id = order._id;
        item.product_id = item.product_name = name;
        item.quantity = 1;
        item.total = 5f;
        item.preparation_location_id = location;
        item.special_instruction = instruction;
        item._id = (int) app.appDatabase.orderItemDao().insert(item);
        return item;
    }
}
