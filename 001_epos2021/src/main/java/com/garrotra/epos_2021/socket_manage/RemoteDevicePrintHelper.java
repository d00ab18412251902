/*
 * Prints an order's kitchen prep tickets and its bill on the printer models the business has set
 * up, starting as soon as the helper is constructed. The constructor reads site settings, stored
 * print settings, the default printers and the business printer list into fields. From the order's
 * payment status and action id it then decides which of two AsyncTasks to queue.
 * PrepLocationSenderAsync groups the order's items by prep location in the background, marks them
 * sent, and prints one ticket per location on that location's printer. OrderItemsPrintBlockAsync
 * loads the bill items and prints them on the default printer. Both tasks read the settings
 * fields, share printStructure and the printer objects, and send their output from onPostExecute
 * on the main thread.
 */
package com.garrotra.epos_2021.socket_manage;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.imin.library.IminSDKManager;
import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.comman.CommonFunctions;
import com.garrotra.epos_2021.comman.Validators;
import com.garrotra.epos_2021.comman.bluetoothprinter.BluetoothPrinter;
import com.garrotra.epos_2021.comman.hcc_pos80c.HccPos80PrinterHelper;
import com.garrotra.epos_2021.comman.printer.NetworkPrinter;
import com.garrotra.epos_2021.comman.printer.SunmiPrinter;
import com.garrotra.epos_2021.comman.printer.WifiPrinter;
import com.garrotra.epos_2021.comman.printer.ZoneRichPrinter;
import com.garrotra.epos_2021.daos.AppDatabase;
import com.garrotra.epos_2021.models.Business;
import com.garrotra.epos_2021.models.Order;
import com.garrotra.epos_2021.models.OrderItem;
import com.garrotra.epos_2021.models.OrderSplit;
import com.garrotra.epos_2021.models.PrepLocation;
import com.garrotra.epos_2021.models.PrintSetting;
import com.garrotra.epos_2021.models.PrintStructure;
import com.garrotra.epos_2021.models.Printer;
import com.garrotra.epos_2021.models.SiteSetting;
import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.garrotra.epos_2021.utils.Constants;
import com.garrotra.epos_2021.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class RemoteDevicePrintHelper {

    /**
     * Printer used for the bill. createBillPrint queues no task of either kind, and shows a toast
     * instead, while this printer or its model name is null.
     */
    private Printer defaultPrinter;
    /**
     * Shared by both tasks. Each onPostExecute sets it from the print settings just before
     * printing, so it holds the structure of whichever ticket type was printed last.
     */
    private PrintStructure printStructure;
    /**
     * Read with getDefaultPrinter(true). It is only compared, by ip, against a prep location's
     * printer, and only when defaultPrinter is null.
     */
    private Printer forceFullyDefaultPrinter;
    /**
     * Replaced in loadSettings by the selected business's list. It stays this empty list when no
     * admin or no business is stored, and becomes null if the business's own list is null.
     */
    private ArrayList<Printer> printers = new ArrayList<>();
    private List<PrintSetting> printSettings;
    private SiteSetting cashDrawerSetting;
    private SiteSetting tableOrOrderIdSetting;
    private SiteSetting ticketHeaderSetting;
    /**
     * Stays 0 unless ticket_header_type is right (2) or center (1), compared ignoring case.
     */
    private int headerAlignment = 0;
    /**
     * Never changed in this class. It is passed as the print-total flag to the prep printers and
     * to the Bluetooth, Wi-Fi and HCC bill printers.
     */
    private boolean printTotalInPrint = true;
    private String dateTimeModeInPrint;
    private String footerA, footerB;
    private String footerHeading;
    private SiteSetting footerOrderTypeSetting;
    MyPreferences myPreferences;
    private WifiPrinter wifiPrinter;
    private BluetoothPrinter bluetoothPrinter;
    private SiteSetting unpaidPaymentSetting;
    private SiteSetting partialPaymentSetting;
    private SiteSetting cardPaymentSetting;
    private SiteSetting paidPaymentSetting;
    private SunmiPrinter sunmiPrinter;
    private SiteSetting cashPaymentSetting;
    private HccPos80PrinterHelper hccPos80PrinterHelper;
    /**
     * Ip the HCC helper was last initialised for. initHccPosPrinter uses it to choose between a
     * full init and a reopen.
     */
    private String hccPrinterIp;
    private ZoneRichPrinter zoneRichPrinter;
    /**
     * Payment titles keyed by their site setting name. A setting that findSetting does not return
     * leaves its key absent, so the printers see no entry rather than a null value.
     */
    private HashMap<String, String> settingsMap = new HashMap<>();

    /**
     * Both print paths call this right before printOrderEposFoodHubSequence, which needs the
     * helper created and connected. Example: ip A then ip A again only reopens; a later ip B
     * re-inits the helper and stores B.
     */
    private void initHccPosPrinter(String ip) {

        // The first call builds the helper. A call for another printer's ip connects the helper
        // to that printer; a call for the same ip only reopens the existing connection.
        if (hccPos80PrinterHelper == null) {
            hccPos80PrinterHelper = new HccPos80PrinterHelper();
        }
        if (hccPrinterIp == null || !hccPrinterIp.equalsIgnoreCase(ip)) {
            hccPrinterIp = ip;
            hccPos80PrinterHelper.initPrinter(ip, myApp);
        } else {
            hccPos80PrinterHelper.openConnection();
        }

    }

    /**
     * Application object that supplies settings, preferences, the database, the printer instances,
     * the logo and the thread lock used by both tasks.
     */
    MyApp myApp;


    /**
     * The printer references are assigned before loadSettings queues the print tasks, since a
     * task's onPostExecute can run on the main thread before a constructor called on another
     * thread returns.
     */
    public RemoteDevicePrintHelper(MyApp myApp, Order order) {
        this.myApp = myApp;
        // The printer objects are fields of the application object, so every reader of those
        // fields uses the same connections as this helper.
        wifiPrinter = myApp.wifiPrinter;
        sunmiPrinter = myApp.sunmiPrinter;
        bluetoothPrinter = myApp.bluetoothPrinter;
        zoneRichPrinter = myApp.zoneRichPrinter;
        loadSettings(order);
    }

    /**
     * Fills every settings field first and queues the print tasks only at the end, so the tasks
     * read settings that are already loaded. A site setting that findSetting does not return
     * leaves its field null; header and drawer settings are null-checked at each use.
     */
    private void loadSettings(Order order) {
        cashDrawerSetting = myApp.findSetting("open_cash_drawer_after_send_to_kitchen");
        tableOrOrderIdSetting = myApp.findSetting("use_table_number_or_order_number");
        myPreferences = myApp.myPreferences;
        printSettings = myPreferences.getPrintSetting();
        ticketHeaderSetting = myApp.findSetting("ticket_header");
        defaultPrinter = myApp.myPreferences.getDefaultPrinter();
        forceFullyDefaultPrinter = myApp.myPreferences.getDefaultPrinter(true);

        // Load Alignment of header page
        SiteSetting ticketHeaderTypeSetting = myApp.findSetting("ticket_header_type");
        // Right is tested before center, but the two values exclude each other, so at most one
        // assignment runs. Any other value keeps alignment 0.
        if (ticketHeaderTypeSetting != null && ticketHeaderTypeSetting.value.equalsIgnoreCase("right")) {
            headerAlignment = 2;
        }
        if (ticketHeaderTypeSetting != null && ticketHeaderTypeSetting.value.equalsIgnoreCase("center")) {
            headerAlignment = 1;
        }


        // Load printers
        Business business = null;
        if (myPreferences.getLoggedInAdmin() != null) {
            business = myPreferences.getLoggedInAdmin().selected_business;
        }
        if (business != null) {
            // The list is taken as it is, without a copy, so printers can be null here. The prep
            // task tests for null before looping over it.
            printers = business.printers;
        }

        // Load Paid, Unpaid, Card
        paidPaymentSetting = myApp.findSetting("paid_payment_title");
        unpaidPaymentSetting = myApp.findSetting("unpaid_payment_title");
        partialPaymentSetting = myApp.findSetting("partial_payment_title");
        cardPaymentSetting = myApp.findSetting("card_payment_type");
        cashPaymentSetting = myApp.findSetting("cash_payment_type");
        // These locals share names with the String fields, hence the this. prefix on the
        // assignments below. A missing footer leaves its field null.
        SiteSetting footerA = myApp.findSetting("footer_a");
        SiteSetting footerB = myApp.findSetting("footer_b");
        if (footerA != null) {
            this.footerA = footerA.value;
        }
        if (footerB != null) {
            this.footerB = footerB.value;
        }
        // Each title is copied into settingsMap only when its setting exists; the SiteSetting
        // fields themselves are not read again by the tasks.
        if (paidPaymentSetting != null)
            settingsMap.put("paid_payment_title", paidPaymentSetting.value);
        if (unpaidPaymentSetting != null)
            settingsMap.put("unpaid_payment_title", unpaidPaymentSetting.value);
        if (partialPaymentSetting != null)
            settingsMap.put("partial_payment_title", partialPaymentSetting.value);
        if (cardPaymentSetting != null)
            settingsMap.put("card_payment_type", cardPaymentSetting.value);
        if (cashPaymentSetting != null)
            settingsMap.put("cash_payment_type", cashPaymentSetting.value);

        SiteSetting dateTimeSetting = myApp.findSetting("date_time_in_receipt_printing");
        // Passed through unchanged to every printer call; null when the setting is missing.
        if (dateTimeSetting != null) dateTimeModeInPrint = dateTimeSetting.value;

        // The order type id chooses the footer heading: 2 takeaway, 3 delivery, 5 waiting, 1
        // dine-in. Any other id, an empty id or a null order leaves footerHeading null.
        if (order != null) {

            if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("2")) {
                footerOrderTypeSetting = myApp.findSetting("footer_takeaway");
            } else if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("3")) {
                footerOrderTypeSetting = myApp.findSetting("footer_delivery");
            } else if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("5")) {
                footerOrderTypeSetting = myApp.findSetting("footer_waiting");
            } else if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("1")) {
                footerOrderTypeSetting = myApp.findSetting("footer_dinein");
            }
        }
        if (footerOrderTypeSetting != null)
            footerHeading = footerOrderTypeSetting.value;

        if (order != null) {
            // paymentStatus 1 follows the per-type pay bill action. Any other status follows
            // order_action_id instead.
            int paymentStatus = CommonFunctions.orderPaymentStatus(order.total, order.total_paid);
            SiteSetting payBillSetting;
            // Example: order_type_id 3 with delivery_pay_bill_action set to both queues a prep
            // ticket task and then a bill task. With bill, only the bill task is queued; with
            // prep_ticket, only the prep task. A missing setting or any other value queues
            // nothing.
            if (paymentStatus == 1) {
                if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("2")) {
                    payBillSetting = myApp.findSetting("pickup_pay_bill_action");
                    footerOrderTypeSetting = myApp.findSetting("footer_takeaway");
                } else if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("3")) {
                    payBillSetting = myApp.findSetting("delivery_pay_bill_action");
                    footerOrderTypeSetting = myApp.findSetting("footer_delivery");
                } else if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("5")) {
                    payBillSetting = myApp.findSetting("waiting_pay_bill_action");
                    footerOrderTypeSetting = myApp.findSetting("footer_waiting");
                } else {
                    if (!Validators.isNullOrEmpty(order.order_type_id) && order.order_type_id.equalsIgnoreCase("1")) {
                        footerOrderTypeSetting = myApp.findSetting("footer_dinein");
                    }
                    payBillSetting = myApp.findSetting("pay_bill_action");
                }
                if (payBillSetting != null && payBillSetting.value.equalsIgnoreCase("both")) {
                    createBillPrint("", true, false, order);
                    createBillPrint("", false, true, order);
                } else if (payBillSetting != null && payBillSetting.value.equalsIgnoreCase("bill")) {
                    createBillPrint("", false, true, order);
                } else if (payBillSetting != null && payBillSetting.value.equalsIgnoreCase("prep_ticket")) {
                    createBillPrint("", true, false, order);
                }

            } else {

                // Action ids 1 and 2 print prep tickets only. Ids 3 and 4 also print prep tickets,
                // but with updatedOrder set, which switches the item queries to their Kitchen
                // variants. Id 5 prints the bill only, and id 6 prints prep tickets then the bill.
                // An empty id or any other value prints nothing.
                if (!Validators.isNullOrEmpty(order.order_action_id)) {
                    if (order.order_action_id.equalsIgnoreCase("1")) {
                        createBillPrint("Full Order", true, false, order);
                    } else if (order.order_action_id.equalsIgnoreCase("2")) {
                        createBillPrint("Duplicate Order", true, false, order);
                    } else if (order.order_action_id.equalsIgnoreCase("3")) {
                        createBillPrint("Updated Order", true, true, order);
                    } else if (order.order_action_id.equalsIgnoreCase("4")) {
                        createBillPrint("Duplicate Updated Order", true, true, order);
                    } else if (order.order_action_id.equalsIgnoreCase("5")) {
                        createBillPrint("", false, true, order);
                    } else if (order.order_action_id.equalsIgnoreCase("6")) {
                        createBillPrint("", true, false, order);
                        // For action 6 on an HCC default printer, the calling thread pauses 300 ms
                        // between queuing the prep task and queuing the bill task.
                        if (defaultPrinter != null && defaultPrinter.printer_model_name != null) {
                            if (defaultPrinter.printer_model_name.trim().toLowerCase().equalsIgnoreCase(Constants.HCC_POS80C)) {
                                CommonFunctions.functionThatDelay(300);
                            }
                        }
                        createBillPrint("", false, true, order);
                    }
                }
            }
        }
    }

    /**
     * enableSendToKitchen picks the task. True queues a prep ticket task and passes updatedOrder
     * on. False queues a bill task, which always gets a null title, so title and updatedOrder are
     * ignored on that path. Both tasks execute on AsyncTask.THREAD_POOL_EXECUTOR rather than the
     * serial default executor. The default printer must exist even for prep tickets, although
     * those print on the location printers.
     */
    private void createBillPrint(String title, boolean enableSendToKitchen, boolean updatedOrder, Order order) {
        try {
            if (defaultPrinter != null && defaultPrinter.printer_model_name != null) {

                if (enableSendToKitchen) {

                    // The nextMethod given here is a lambda returning null, so finishing the task
                    // triggers nothing further.
                    PrepLocationSenderAsync prepLocationSenderAsync = new PrepLocationSenderAsync(title, order, updatedOrder,
                            () -> null);
                    prepLocationSenderAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    OrderItemsPrintBlockAsync orderItemsPrintBlock = new OrderItemsPrintBlockAsync(null, order,
                            () -> null);
                    orderItemsPrintBlock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            } else {
                ToastUtils.makeLongToast(myApp, "No printer model found");
            }
        } catch (Exception e) {
            // An exception while creating or starting a task is only printed, so loadSettings and
            // the constructor still return normally.
            e.printStackTrace();
        }
    }

    /**
     * Builds prepOrderItems in doInBackground, with one entry per prep location that has at least
     * one matching item. In onPostExecute it prints each entry on the business printer whose id
     * matches the location's printer_id.
     */
    class PrepLocationSenderAsync extends AsyncTask<String, String, String> {

        /**
         * Keyed by the PrepLocation objects loaded from the database. It is filled in the
         * background and read in onPostExecute only after doInBackground returns.
         */
        HashMap<PrepLocation, List<OrderItem>> prepOrderItems = new HashMap<>();
        AppDatabase appDatabase;
        String title;
        boolean updatedOrder;
        Order order;
        /**
         * Called once at the end of onPostExecute; an exception it throws is printed and ignored.
         */
        Callable<Void> nextMethod;

        public PrepLocationSenderAsync(String title, Order order, boolean updatedOrder, Callable<Void> nextMethod) {
            appDatabase = myApp.appDatabase;
            this.title = title;
            this.updatedOrder = updatedOrder;
            this.nextMethod = nextMethod;
            this.order = order;
        }

        @Override
        protected String doInBackground(String... strings) {

            // lockThread and the releaseThread in finally bracket all database and network work,
            // so the lock is released even when a query throws.
            myApp.lockThread();

            try {
                // An exception anywhere in this try stops the loop, but the entries already built
                // are still printed in onPostExecute.
                ArrayList<PrepLocation> prepLocations = (ArrayList<PrepLocation>) appDatabase.prepLocationDao().list();

                for (PrepLocation prepLocation : prepLocations) {
                    List<OrderItem> locationOrderItems = new ArrayList<>();
                    List<OrderItem> prepOrderItemList;
                    List<OrderItem> prepOrderItemProductList;

                    // Each query pair returns a plain item list and a product item list for this
                    // order and location, which are merged into one list. Null or empty lists are
                    // skipped.
                    if (updatedOrder) {
                        prepOrderItemList = appDatabase.orderItemDao().orderItemsForPrepLocationsKitchen(order._id, prepLocation.id);
                        prepOrderItemProductList = appDatabase.orderItemDao().orderItemProductForPrepLocationsKitchen(order._id, prepLocation.id);

                    } else {
                        prepOrderItemList = appDatabase.orderItemDao().orderItemsForPrepLocations(order._id, prepLocation.id);
                        prepOrderItemProductList = appDatabase.orderItemDao().orderItemProductForPrepLocations(order._id, prepLocation.id);

                    }
                    if (prepOrderItemList != null && prepOrderItemList.size() > 0) {
                        locationOrderItems.addAll(prepOrderItemList);
                    }
                    if (prepOrderItemProductList != null && prepOrderItemProductList.size() > 0) {
                        locationOrderItems.addAll(prepOrderItemProductList);
                    }

                    // A location with no items gets no entry, so it gets no ticket and no printer
                    // lookup.
                    if (locationOrderItems.size() > 0) {
                        prepOrderItems.put(prepLocation, locationOrderItems);

                        // Update items already sent to kitchen so that this item won't appear again on updating this order
                        for (OrderItem item : locationOrderItems) {
                            // Items are flagged and saved here, before any printing in
                            // onPostExecute. notSent clears the flag again when the location's
                            // printer is missing or not connected there.
                            item.sent_to_kitchen = true;
                            // The update happens in the background before onPostExecute prints
                            // anything, so an item counts as sent even while its ticket is still
                            // pending.
                            appDatabase.orderItemDao().update(item);
                        }

                    }

                    // This loop sits inside the location loop, so it walks every entry built so
                    // far. Entries from earlier locations are visited again, and their ingredients
                    // and addons are reloaded.
                    for (Map.Entry<PrepLocation, List<OrderItem>> entry : prepOrderItems.entrySet()) {

                        for (OrderItem orderItem1 : entry.getValue()) {
                            // Ingredients and addons are attached to each item object here, so the
                            // ticket printers receive them with the order copy.
                            orderItem1.order_item_ingredients = (ArrayList) appDatabase.orderItemIngredientDao().list(orderItem1._id);
                            orderItem1.order_item_addons = (ArrayList) appDatabase.orderItemAddonDao().list(orderItem1._id);
                        }


                        if (printers != null) {
                            PrepLocation entryLocation = entry.getKey();
                            for (Printer printer : printers) {
                                if (entryLocation.printer_id.equalsIgnoreCase(printer.id)) {
                                    // Only 88 H models get a reachability check, done here off the
                                    // main thread. onPostExecute reads isPrinterConnected from the
                                    // same Printer object in the shared list. A nonzero
                                    // checkPrinterIP result counts as connected.
                                    if (printer.printer_model_name.toLowerCase().contains("88 h")) {
                                        printer.isPrinterConnected = myApp.checkPrinterIP(printer.ip, NetworkPrinter.PORT) != 0;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                myApp.releaseThread();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Counts every entry visited, including those skipped with continue. After the loop it
            // equals prepOrderItems.size(), so nextMethod is called once per run, even when the
            // map is empty.
            int i = 0;
            for (Map.Entry<PrepLocation, List<OrderItem>> entry : prepOrderItems.entrySet()) {
                ++i;
                PrepLocation prepLocation = entry.getKey();
                if (printers == null) {
                    ToastUtils.makeToast(myApp, "Business printers are null");
                    notSent(entry.getValue());
                    continue;
                }
                Printer prepPrinter = null;
                // There is no break, so when several printers share the id, the last match in the
                // list is used.
                for (Printer printer : printers) {
                    if (prepLocation.printer_id.equalsIgnoreCase(printer.id)) {
                        prepPrinter = printer;
                    }
                }

                if (prepPrinter == null) {
                    ToastUtils.makeToast(myApp, "Preplocation printer not found,: " + prepLocation.printer_name);
                    notSent(entry.getValue());
                } else if (defaultPrinter == null && forceFullyDefaultPrinter != null && prepPrinter.ip.equalsIgnoreCase(forceFullyDefaultPrinter.ip)) {
                    ToastUtils.makeToast(myApp, "Preplocation printer also same as default and its not connected");
                    notSent(entry.getValue());
                } else {

                    Gson gson = new Gson();
                    // A Gson JSON round trip gives a separate Order object. Replacing its
                    // order_items for this location therefore leaves the shared order and the
                    // other locations' copies untouched.
                    Order copyOrder = gson.fromJson(gson.toJson(order), Order.class);

                    copyOrder.order_items = (ArrayList<OrderItem>) entry.getValue();

                    // The first setting named Prep Ticket, in any case, wins. If there is none,
                    // printStructure keeps whatever value it already had.
                    for (int s1 = 0; s1 < printSettings.size(); s1++) {
                        if (printSettings.get(s1).name.equalsIgnoreCase("Prep Ticket")) {
                            printStructure = printSettings.get(s1).print_structure;
                            break;
                        }
                    }

                    if (copyOrder.order_items.size() > 0) {

                        // Model tests are substring matches on the lower-cased name, except HCC,
                        // which needs the trimmed name to equal the constant. The first matching
                        // branch wins, and a name matching none of them prints nothing.
                        if (prepPrinter.printer_model_name.toLowerCase().contains("88 h")) {

                            // The flag was set in doInBackground. An unreachable 88 H printer gets
                            // no ticket, and its items go back to not sent.
                            if (prepPrinter.isPrinterConnected) {

                                // connectPrinter is followed by a 250 ms pause before printing.
                                // The same pair is repeated before the drawer opens.
                                zoneRichPrinter.connectPrinter(prepPrinter.ip);
                                CommonFunctions.functionThatDelay(250);
                                zoneRichPrinter.printOrderEposNew(myApp.businessLogo,
                                        title,
                                        ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                        headerAlignment,
                                        tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                        dateTimeModeInPrint,
                                        copyOrder,
                                        printStructure,
                                        printTotalInPrint,
                                        footerA, footerB, footerHeading, settingsMap, true, false, myApp.myPreferences);

                                // The drawer opens only when the site setting is yes, ignoring
                                // case, and this prep location has cash_draw set. The same test
                                // guards every drawer call in this task.
                                if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting.value) && cashDrawerSetting.value.equalsIgnoreCase("yes")) {
                                    if (prepLocation.cash_draw) {

                                        zoneRichPrinter.connectPrinter(prepPrinter.ip);
                                        CommonFunctions.functionThatDelay(250);
                                        zoneRichPrinter.openCashDrawer();
                                    }
                                }
                            } else {
                                notSent(copyOrder.order_items);
                            }
                        } else if (prepPrinter.printer_model_name.trim().toLowerCase().equalsIgnoreCase(Constants.HCC_POS80C)) {

                            // Raw list that defaults to empty. It is replaced by the matching
                            // setting's list_print_structure.
                            ArrayList listPrintStructure = new ArrayList<>();

                            if (printSettings != null) {

                                for (int s1 = 0; s1 < printSettings.size(); s1++) {
                                    // Unlike the other branches, this one also accepts Custom Prep
                                    // Ticket. The first match here replaces the printStructure
                                    // chosen above, and the HCC branch opens no cash drawer.
                                    if (printSettings.get(s1).name.equalsIgnoreCase("Prep Ticket") || printSettings.get(s1).name.equalsIgnoreCase("Custom Prep Ticket")) {

                                        printStructure = printSettings.get(s1).print_structure;
                                        listPrintStructure = printSettings.get(s1).list_print_structure;


                                        break;
                                    }
                                }
                            }

                            initHccPosPrinter(prepPrinter.ip);
                            hccPos80PrinterHelper.printOrderEposFoodHubSequence(myApp.businessLogo,
                                    title,
                                    ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                    headerAlignment,
                                    dateTimeModeInPrint,
                                    printTotalInPrint,
                                    copyOrder,
                                    printStructure,
                                    listPrintStructure,
                                    footerA, footerB, footerHeading, settingsMap, true, myApp.myPreferences, 0f, (closed) -> {
                                        // Keep the connection open when the bill follows the prep ticket
                                        if (Validators.isNullOrEmpty(order.order_action_id) || !order.order_action_id.equalsIgnoreCase("6")) {
                                            // The close is skipped for action "6", where the bill
                                            // follows on the HCC printer and initHccPosPrinter
                                            // then only reopens the existing helper.
                                            Log.e("hccPos80PrinterHelper ", "closing connection prepPrinter");
                                            hccPos80PrinterHelper.closeConnection();
                                        }
                                    });


                        } else if (prepPrinter.printer_model_name.toLowerCase().contains("t2") || prepPrinter.printer_model_name.toLowerCase().contains("sunmi")) {

                            // Sunmi and T2 models print through the app's sunmiPrinter. There is
                            // no connect step, and the location printer's ip is not used.
                            sunmiPrinter.printOrderEposNew(myApp.businessLogo, title, ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                    headerAlignment, tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null, dateTimeModeInPrint, copyOrder, printStructure,
                                    printTotalInPrint, footerA, footerB, footerHeading, settingsMap, true, false, myPreferences);

                            if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting.value) && cashDrawerSetting.value.equalsIgnoreCase("yes")) {
                                if (prepLocation.cash_draw) {
                                    sunmiPrinter.openCashDrawer();

                                }
                            }
                        } else if (prepPrinter.printer_model_name.toLowerCase().contains("pos-80") || prepPrinter.printer_model_name.toLowerCase().contains("pos 80") || prepPrinter.printer_model_name.toLowerCase().contains("yoke4")
                                || prepPrinter.printer_model_name.toLowerCase().contains(Constants.KP80) || prepPrinter.printer_model_name.toLowerCase().contains(Constants.KP_80)) {
                            // yoke4 prints through the iMin utilities and opens the drawer through
                            // IminSDKManager. Other models in this group go by ip: an empty or
                            // null ip means Bluetooth, and any other value means Wi-Fi.
                            if (prepPrinter.printer_model_name.toLowerCase().contains("yoke4")) {
                                myApp.iMinPrinterUtils.printOrderEposNew(myApp.businessLogo, title,
                                        ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                        headerAlignment,
                                        tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                        dateTimeModeInPrint,
                                        copyOrder,
                                        printStructure,
                                        printTotalInPrint,
                                        footerA, footerB, footerHeading, settingsMap, true, false, myApp.myPreferences);

                                if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting.value) && cashDrawerSetting.value.equalsIgnoreCase("yes")) {
                                    if (prepLocation.cash_draw)
                                        IminSDKManager.opencashBox();
                                }
                            } else if (prepPrinter.ip == null || prepPrinter.ip.equalsIgnoreCase("")) {

                                try {
                                    if (bluetoothPrinter != null) {
                                        // When no Bluetooth printer is connected, the items are
                                        // reset through notSent.
                                        if (bluetoothPrinter.getConnectedPrinter() != null) {


                                            CommonFunctions.functionThatDelay(200);

                                            if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting.value) && cashDrawerSetting.value.equalsIgnoreCase("yes")) {
                                                if (prepLocation.cash_draw) {

                                                    // On Bluetooth and Wi-Fi the drawer opens before the
                                                    // ticket prints, whereas on 88 H, Sunmi and yoke4 it
                                                    // opens after.
                                                    bluetoothPrinter.openCashDrawer(false);
                                                    CommonFunctions.functionThatDelay(200);
                                                }
                                            }

                                            bluetoothPrinter.printEposOrder(myApp.businessLogo, title, ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                                    headerAlignment,
                                                    tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                                    dateTimeModeInPrint,
                                                    copyOrder,
                                                    printTotalInPrint, footerA, footerB, footerHeading,
                                                    true, false);
                                        } else {
                                            notSent(copyOrder.order_items);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {

                                // for Wifi printer
                                wifiPrinter.disconnect();
                                // The shared wifiPrinter is disconnected, then reconnected to this
                                // location's ip, with a 200 ms pause after each step, because the
                                // previous entry may have left it connected to another printer.
                                CommonFunctions.functionThatDelay(200);
                                wifiPrinter.connect(prepPrinter.ip);
                                CommonFunctions.functionThatDelay(200);
                                if (cashDrawerSetting != null && !Validators.isNullOrEmpty(cashDrawerSetting.value) && cashDrawerSetting.value.equalsIgnoreCase("yes")) {
                                    if (prepLocation.cash_draw)
                                        wifiPrinter.openCashDrawer(false);
                                }
                                wifiPrinter.printOrderEpos(myApp.businessLogo, title,
                                        ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                        headerAlignment,
                                        tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                        dateTimeModeInPrint,
                                        copyOrder,
                                        printTotalInPrint,
                                        footerA, footerB, footerHeading, settingsMap, true,
                                        false, myPreferences);
                            }
                        }
                    }
                }
            }


            if (i >= prepOrderItems.size()) {
                try {
                    nextMethod.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reset after every prep run, whether or not a drawer was opened.
            myApp.isCashDrawerOpen = false;

        }

        /** Items whose ticket did not go out are saved as not sent, so the next update prints them. */
        private void notSent(List<OrderItem> items) {
            for (OrderItem item : items) {
                item.sent_to_kitchen = false;
                appDatabase.orderItemDao().update(item);
            }
        }
    }

    /**
     * Loads the bill items and checks the default printer's reachability in the background. It
     * prints the bill on the default printer in onPostExecute and opens no cash drawer on any
     * model.
     */
    class OrderItemsPrintBlockAsync extends AsyncTask<Integer, Integer, Integer> {

        ArrayList<OrderItem> groupedOrderItems = new ArrayList<>();
        AppDatabase appDatabase;
        String title;
        Callable<Void> nextMethod;
        Order order;
        /**
         * Set only in the background from checkPrinterIP; read only by the 88 H branch.
         */
        boolean isPrinterConnected = false;

        public OrderItemsPrintBlockAsync(String title, Order order, Callable<Void> nextMethod) {
            this.appDatabase = myApp.appDatabase;
            this.title = title;
            this.nextMethod = nextMethod;
            this.order = order;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            myApp.lockThread();

            try {
                List<OrderItem> orderItemMiscList;
                List<OrderItem> orderItemProductList;

                int splitIndex = 0;
                // Execute parameters pick the items. With none, as createBillPrint does, the whole
                // order is loaded. A first value selects that split index for the item queries.
                if (integers.length > 0) {
                    splitIndex = integers[0];
                    orderItemMiscList = appDatabase.orderItemDao().orderItemsMiscForPrint(order._id, splitIndex);
                    orderItemProductList = appDatabase.orderItemDao().orderItemProductForPrint(order._id, splitIndex);
                } else {
                    orderItemMiscList = appDatabase.orderItemDao().orderItemsMiscForPrint(order._id);
                    orderItemProductList = appDatabase.orderItemDao().orderItemProductForPrint(order._id);
                }
                if (orderItemMiscList != null && orderItemMiscList.size() > 0) {
                    groupedOrderItems.addAll(orderItemMiscList);
                }
                if (orderItemProductList != null && orderItemProductList.size() > 0) {
                    groupedOrderItems.addAll(orderItemProductList);
                }

                // Each item object gets its ingredients and addons before printing.
                for (int i = 0; i < groupedOrderItems.size(); i++) {
                    OrderItem orderItem = groupedOrderItems.get(i);
                    orderItem.order_item_ingredients = (ArrayList) appDatabase.orderItemIngredientDao().list(orderItem._id);
                    orderItem.order_item_addons = (ArrayList) appDatabase.orderItemAddonDao().list(orderItem._id);
                    groupedOrderItems.set(i, orderItem);
                }

                // A split index above zero replaces the shared order's total with the split's
                // total, before onPostExecute copies the order. Example: index 2 prints split 2's
                // items with split 2's total, while index 0 uses the split queries and keeps the
                // order total.
                if (splitIndex > 0) {
                    OrderSplit orderSplit = appDatabase.orderSplitDao().view(splitIndex);
                    order.total = orderSplit.total;
                }


                if (defaultPrinter != null) {

                    // Checked for every model, although only the 88 H branch reads the result.
                    // With no default printer the flag stays false.
                    isPrinterConnected = myApp.checkPrinterIP(defaultPrinter.ip, NetworkPrinter.PORT) != 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                myApp.releaseThread();

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            // The copy is made after doInBackground, so it carries any split total. Its items are
            // the grouped list rather than the order's stored items.
            Order copyOrder = gson.fromJson(gson.toJson(order), Order.class);
            copyOrder.order_items = groupedOrderItems;

            // The first setting named Bill wins. The HCC branch below searches again and also
            // accepts Custom Bill.
            for (int s1 = 0; s1 < printSettings.size(); s1++) {
                if (printSettings.get(s1).name.equalsIgnoreCase("Bill")) {
                    printStructure = printSettings.get(s1).print_structure;
                    break;
                }
            }

            // defaultPrinter and its model name are non-null here, because createBillPrint only
            // queues this task after checking both.
            if (defaultPrinter.printer_model_name.toLowerCase().contains("88 h")) {

                // An unreachable 88 H default printer prints nothing, and no item is updated.
                if (isPrinterConnected) {
                    zoneRichPrinter.connectPrinter(defaultPrinter.ip);
                    CommonFunctions.functionThatDelay(250);
                    zoneRichPrinter.printOrderEposNew(myApp.businessLogo, title,
                            ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                            headerAlignment,
                            tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                            dateTimeModeInPrint,
                            copyOrder,
                            printStructure,
                            true,
                            footerA, footerB, footerHeading, settingsMap, false, false, myPreferences);
                }

            } else if (defaultPrinter.printer_model_name.trim().toLowerCase().equalsIgnoreCase(Constants.HCC_POS80C)) {
                ArrayList listPrintStructure = new ArrayList<>();
                if (printSettings != null) {
                    for (int s1 = 0; s1 < printSettings.size(); s1++) {
                        if (printSettings.get(s1).name.equalsIgnoreCase("Bill") || printSettings.get(s1).name.equalsIgnoreCase("Custom Bill")) {
                            printStructure = printSettings.get(s1).print_structure;
                            listPrintStructure = printSettings.get(s1).list_print_structure;
                            break;
                        }
                    }
                }
                // Unlike the prep path, the HCC connection is always closed once this print
                // finishes. The 250 ms pause follows the init or reopen.
                initHccPosPrinter(defaultPrinter.ip);
                CommonFunctions.functionThatDelay(250);
                hccPos80PrinterHelper.printOrderEposFoodHubSequence(myApp.businessLogo,
                        title,
                        ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                        headerAlignment,
                        dateTimeModeInPrint,
                        printTotalInPrint,
                        copyOrder,
                        printStructure,
                        listPrintStructure,
                        footerA, footerB, footerHeading, settingsMap, false, myApp.myPreferences, 0f, (closed) -> {
                            Log.e("hccPos80PrinterHelper ", "closing connection defaultPrinter");
                            hccPos80PrinterHelper.closeConnection();
                        });

            } else if (defaultPrinter.printer_model_name.toLowerCase().contains("t2") || defaultPrinter.printer_model_name.toLowerCase().contains("sunmi")) {

                sunmiPrinter.printOrderEposNew(myApp.businessLogo, title,
                        ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                        headerAlignment,
                        tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                        dateTimeModeInPrint,
                        copyOrder,
                        printStructure,
                        true,
                        footerA, footerB, footerHeading, settingsMap, false, false, myPreferences);

            } else if (defaultPrinter.printer_model_name.toLowerCase().contains("pos-80") || defaultPrinter.printer_model_name.toLowerCase().contains("pos 80") || defaultPrinter.printer_model_name.toLowerCase().contains("yoke4")
                    || defaultPrinter.printer_model_name.toLowerCase().contains(Constants.KP80) || defaultPrinter.printer_model_name.toLowerCase().contains(Constants.KP_80)) {
                // yoke4 prints through the iMin utilities. Other models in this group use
                // Bluetooth when the ip is null or empty, and Wi-Fi otherwise.
                if (defaultPrinter.printer_model_name.toLowerCase().contains("yoke4")) {
                    myApp.iMinPrinterUtils.printOrderEposNew(myApp.businessLogo,
                            title,
                            ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                            headerAlignment,
                            tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                            dateTimeModeInPrint,
                            copyOrder,
                            printStructure,
                            true,
                            footerA, footerB, footerHeading, settingsMap, false, false, myPreferences);
                } else {
                    if (defaultPrinter.ip == null || defaultPrinter.ip.equalsIgnoreCase("")) {
                        try {
                            if (bluetoothPrinter != null) {
                                // Nothing is printed when there is no Bluetooth printer object or
                                // no connected Bluetooth printer.
                                if (bluetoothPrinter.getConnectedPrinter() != null) {
                                    CommonFunctions.functionThatDelay(200);

                                    bluetoothPrinter.printEposOrder(myApp.businessLogo,
                                            title,
                                            ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                            headerAlignment,
                                            tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                            dateTimeModeInPrint,
                                            copyOrder,
                                            printTotalInPrint, footerA,
                                            footerB, footerHeading,
                                            false, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        // Only connect is called here, with a 200 ms pause before and after it.
                        CommonFunctions.functionThatDelay(200);
                        wifiPrinter.connect(defaultPrinter.ip);
                        CommonFunctions.functionThatDelay(200);
                        wifiPrinter.printOrderEpos(myApp.businessLogo, title,
                                ticketHeaderSetting != null ? ticketHeaderSetting.value : null,
                                headerAlignment,
                                tableOrOrderIdSetting != null ? tableOrOrderIdSetting.value : null,
                                dateTimeModeInPrint,
                                copyOrder,
                                printTotalInPrint,
                                footerA, footerB, footerHeading, settingsMap, false,
                                false, myPreferences);
                    }
                }
            }

            // Reset after every bill run; this path never opens a drawer itself.
            myApp.isCashDrawerOpen = false;

            try {
                // nextMethod runs after every bill attempt, including one where nothing was
                // printed.
                nextMethod.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
