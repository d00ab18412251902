/*
 * Keeps one Socket.IO client connected to the business's socket server while running as a
 * foreground service. It writes incoming server events into the local database or passes them on
 * as local broadcasts, and it sends local changes back to the server. onCreate builds the socket,
 * its listeners and socketDataReceiver, and onStartCommand connects it. Screens request outgoing
 * work by broadcasting on SOCKET_BROADCAST_TOPIC; the receiver picks a handler by SOCKET_TOPIC,
 * and the emit methods queue payloads per event kind on emitScope and send them one second apart,
 * but only in "auto" sync mode with a connected socket. Each connect runs the database syncs and
 * re-uploads unsynced orders, with prepareOrderObj recomputing each order's status and its table's
 * status. Cancelling the shared job in stopServiceAndSocket ends all three coroutine scopes.
 */
package com.garrotra.epos_2021.services

import android.app.Dialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.daos.AppDatabase
import com.garrotra.epos_2021.models.Admin
import com.garrotra.epos_2021.models.ClientPayloadMeta
import com.garrotra.epos_2021.models.Customer
import com.garrotra.epos_2021.models.NewOnlineOrderNotification
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderItemAddon
import com.garrotra.epos_2021.models.OrderItemIngredient
import com.garrotra.epos_2021.models.Table
import com.garrotra.epos_2021.models.TableStatus
import com.garrotra.epos_2021.models.Voucher
import com.garrotra.epos_2021.online.models.Counts
import com.garrotra.epos_2021.utils.AddCustomerUtils
import com.garrotra.epos_2021.utils.Constants
import com.garrotra.epos_2021.utils.LogUtils

import io.socket.client.IO
import io.socket.client.Socket

import java.net.InetSocketAddress
import java.net.URISyntaxException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class SocketIoForegroundService : Service() {
    private var socket: Socket? = null
    /**
     * Set once in onCreate from the order_complete_mode setting. checkOrderStatusBeforeSending
     * reads it: when true, a fully paid order is sent with status "5" instead of "4".
     */
    private var orderCompleteAuto = false
    /**
     * Payloads waiting for emitEvent to send. One emitEvent call can queue two entries: the order
     * itself and, for a vacant table, the table's latest order.
     */
    private val eventQueue = ArrayList<JSONObject>()
    /**
     * Each entry holds the event name with its payload, because VIEW_ONLINE_ORDER and
     * ONLINE_ORDER_STATUS_CHANGE requests share this one queue.
     */
    private val eventQueueOnlineOrder = ArrayList<Pair<String, String>>()
    private val eventQueueDeleteVoucher = ArrayList<String>()
    private val eventQueueAddVoucher = ArrayList<JSONObject>()
    private val eventQueueAddCustomer = ArrayList<JSONObject>()
    private val eventQueueDeleteCustomer = ArrayList<String>()
    private val eventQueueTable = ArrayList<JSONObject>()
    private val eventQueueOrderStatus = ArrayList<JSONObject>()
    private val job = SupervisorJob()
    /**
     * Runs database work, socket connection and the coroutine handlers for incoming voucher and
     * customer events. It shares job with emitScope and scopeMain.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job)
    // The emit queues above are only touched from coroutines of this scope, which run one at a
    // time, so sends that overlap cannot lose or corrupt queued events.
    private val emitScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + job)
    /**
     * Used to build dialogs on the main thread, because socket listeners run off it.
     */
    internal val scopeMain = CoroutineScope(Dispatchers.Main + job)
    /**
     * Orders that emitEvent could not send because the socket was disconnected.
     * addIfNotUploadedOrder keeps at most one entry per unique_id.
     */
    internal val listOfNotUploadedOrder = ArrayList<Order>()
    /**
     * Holds the most recent dialog built by showCustomDialog. showDisconnectDialog checks
     * isShowing on it so dialogs do not stack, and the connect listener dismisses it.
     */
    var dialogConnectionError: Dialog? = null
    /**
     * Null means no disconnect snackbar is tracked. The connect listener dismisses it and sets it
     * back to null, and the disconnect paths build a new one only while it is null.
     */
    private var snackBarSocketDisconnect: Snackbar? = null
    private var isDisconnectDialogShowing: Boolean = false
    /**
     * Carries state between successive count events so that a zero count adds the "orders" extra
     * once rather than on every event; see onlineOrderCountEvent.
     */
    private var lastBroadcastSent = false

    override fun onCreate() {
        super.onCreate()
        // The notification is posted before any socket or database setup, so the service is in the
        // foreground from the start of onCreate.
        startForegroundService()

        val myApp: MyApp = MyApp.getInstance()
        // Other code can reach this running instance through myApp.socketManager.service.
        myApp.socketManager.service = this
        // Only builds the socket and its listeners; the connection itself is opened by
        // onStartCommand.
        initializeSocket(myApp)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            socketDataReceiver, IntentFilter(Constants.SOCKET_BROADCAST_TOPIC)
        )
        
        // Example: a value of "Auto", "YES" or "1" turns automatic completion on. Any other value,
        // a missing setting or an empty value leaves orderCompleteAuto false.
        val orderCompleteMode = myApp.findSetting("order_complete_mode")
        if (orderCompleteMode != null && !Validators.isNullOrEmpty(orderCompleteMode.value)) {
            if (orderCompleteMode.value.lowercase(Locale.getDefault()).equals("auto", ignoreCase = true) ||
                orderCompleteMode.value.lowercase(Locale.getDefault()).equals("1", ignoreCase = true) ||
                orderCompleteMode.value.lowercase(Locale.getDefault()).equals("yes", ignoreCase = true)
            ) {
                orderCompleteAuto = true
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start request launches a connect attempt. connectSocket does nothing if the socket
        // is already connected or was never built.
        scope.launch {
            connectSocket()
        }
        // START_STICKY asks the system to recreate the service after it is killed for memory. That
        // recreation runs onCreate again, which rebuilds the socket.
        return START_STICKY
    }

    private fun startForegroundService() {
        val notification = NotificationCompat.Builder(this, MyApp.getInstance().CHANNEL_ID)
            .setContentTitle("Order Service")
            .setContentText("Listening for real-time orders")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // The notification id is fixed, so repeated onCreate calls reuse the same notification
        // slot.
        startForeground(1, notification)
    }

    /**
     * Builds a fresh socket with its listeners. onCreate calls it with isFromReconnected false,
     * and the connection is opened later by onStartCommand. The restart check in
     * socketDataReceiver calls it with true, so the new socket connects as soon as its listeners
     * are attached. The status chip turns red and the snackbar appears before any connection; the
     * connect listener reverts both.
     */
    private fun initializeSocket(myApp: MyApp, isFromReconnected: Boolean = false) {
        try {
            val options = IO.Options()
            // The client retries without a practical limit, waiting 2000 ms between attempts, and
            // gives up a single attempt after 10000 ms.
            options.reconnection = true
            options.reconnectionAttempts = Int.MAX_VALUE
            options.reconnectionDelay = 2000
            options.timeout = 10000
            // forceNew gives every rebuilt socket its own connection manager instead of reusing
            // the previous one. The transport list restricts the client to WebSocket.
            options.forceNew = true
            options.transports = arrayOf("websocket")
            myApp.tvAuto?.backgroundTintList =
                ContextCompat.getColorStateList(myApp.baseContext, R.color.red)
            if (snackBarSocketDisconnect == null) {
                showSnackBar(myApp)
            }
            // userNameId packs four values joined by commas. Example: business 12, user 4 "user1",
            // device 9 "Till 2" gives "businessId=12&userNameId=4,user1,9,Till 2".
            options.query = "businessId=" + myApp.myPreferences.businessId + "&userNameId=" + myApp.myPreferences.loggedInUser.id+","+myApp.myPreferences.loggedInUser.username+"," + myApp.myPreferences.registeredDevice.id+","+myApp.myPreferences.registeredDevice.name

            val loggedInAdmin: Admin? = myApp.myPreferences.loggedInAdmin
            // The socket URL comes from the selected business's socket_url, falling back to the
            // restaurant_website setting. If both are empty, no socket is built, socket keeps its
            // previous value, and no listeners are attached.
            var socketUrl: String? = loggedInAdmin?.selected_business?.socket_url
            Log.e("socketUrl", "restWebsiteif $socketUrl")
            if (Validators.isNullOrEmpty(socketUrl)) {
                val restWebsite = myApp.findSetting("restaurant_website")
                if (restWebsite != null && !Validators.isNullOrEmpty(restWebsite.value)) {
                    Log.e("socketUrl","restWebsite "+restWebsite.value)
                    socketUrl = restWebsite.value
                }
            }
            if (!Validators.isNullOrEmpty(socketUrl)) {
                Log.e("socketUrl","socketUrlsocketUrl $socketUrl")
                // IO.socket throws URISyntaxException for a malformed URL; the catch at the end of
                // this method logs it.
                socket = IO.socket(socketUrl,options)
                socket?.on("reconnect"){
                    Log.d("SocketService", "Reconnected")
                    connectionDisColorChange(myApp, true)
                }
                // On every connect, including automatic reconnects, the dialog and snackbar are
                // cleared, the chip turns green, and fetchNotUpdatedOrder starts a sync. socketUrl
                // cannot be null here because this block only runs after the non-empty check.
                socket?.on("connect") {
                    Log.d("SocketService", "Connected to server")
                    dialogConnectionError?.dismiss()
                    snackBarSocketDisconnect?.let {
                        it.dismiss()
                        snackBarSocketDisconnect = null
                    }
                    connectionDisColorChange(myApp,true)
                    fetchNotUpdatedOrder(myApp, socketUrl!!)
                }

                // A disconnect turns the chip red, shows the snackbar if none is tracked, and
                // opens the disconnect dialog with its cancel button.
                socket?.on("disconnect") {
                    Log.d("SocketService", "Disconnected from server")
                    connectionDisColorChange(myApp, false)
                    if (snackBarSocketDisconnect == null) {
                        showSnackBar(myApp)
                    }
                    showDisconnectDialog(myApp)
                }

                // Connection errors only change the chip colour; the client keeps retrying under
                // the reconnection options.
                socket?.on("connect_error") { args ->
                    Log.e("SocketService", "Connection error: ${args.firstOrNull()}")
                    connectionDisColorChange(myApp, false)
                }

                // An order pushed by the server is parsed with Gson and handed to
                // MyApp.updateOrderInDatabase.
                socket?.on(Constants.CREATE_ORDER_TOPIC) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        handleEvent(data)
                    }
                }

                // The raw JSON is forwarded unchanged as a local broadcast.
                // ONLINE_ORDER_STATUS_CHANGE below uses the same path, with the status-change flag
                // set to true.
                socket?.on(Constants.VIEW_ONLINE_ORDER) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        Log.d("SocketService", "VIEW_ONLINE_ORDER data: $data")
                        viewOrderHandleEvent(data)
                    }
                }

                socket?.on(Constants.ADD_CUSTOMER_EVENT) { args ->
                    if (args.isNotEmpty() && args[0] != null) {
                        val data = args[0] as JSONObject
                        Log.d("SocketService", "ADD_CUSTOMER_EVENT data: $data")
                        addCustomerLocal(data)
                    }
                }

                // Only a String payload is handled; a payload of any other type is ignored.
                socket?.on(Constants.DELETE_CUSTOMER_EVENT) { args ->
                    if (args.isNotEmpty() && args[0] is String) {
                        val data = args[0] as String
                        Log.d("SocketService", "Event-received DELETE_CUSTOMER_EVENT data: $data")
                        // The coroutine class receives this service so it can run its database and
                        // broadcast work.
                        scope.launch { DeleteCustomerEventHandleCoroutine(data, this@SocketIoForegroundService).run() }
                    }
                }

                socket?.on(Constants.ONLINE_ORDER_STATUS_CHANGE) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        Log.d("SocketService", "ONLINE_ORDER_STATUS_CHANGE data: $data")
                        viewOrderHandleEvent(data,true)
                    }
                }

                // New online orders are handled only on a registered device with web_order
                // enabled. The order sound starts before the payload is parsed.
                socket?.on(Constants.ONLINE_ORDER_TOPIC) { args ->
                    if (args.isNotEmpty() && myApp.myPreferences.registeredDevice  != null && myApp.myPreferences.registeredDevice.web_order) {
                        myApp.startOrderSound()
                        val data = args[0] as JSONObject
                        onlineOrderHandleEvent(data)
                    }
                }

                // Count updates pass the same web_order check, then drive sounds and badge
                // broadcasts in onlineOrderCountEvent.
                socket?.on(Constants.ONLINE_ORDER_COUNT_TOPIC) { args ->
                    if (args.isNotEmpty() && myApp.myPreferences.registeredDevice  != null && myApp.myPreferences.registeredDevice.web_order) {
                        val data = args[0] as JSONObject
                        onlineOrderCountEvent(data, myApp)
                    }
                }

                socket?.on(Constants.DELETE_ORDER) { args ->
                    if (args.isNotEmpty()) {
                        // The delete event carries a plain string, not a JSON object.
                        val data = args[0] as String
                        deleteOrderEvent(data)
                    }
                }

                socket?.on(Constants.CREATE_VOUCHER) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        // The voucher is parsed on the socket's thread; the coroutine then
                        // performs the storage work.
                        val voucher = Gson().fromJson(data.toString(), Voucher::class.java)
                        scope.launch { HandleCreateVoucherCoroutine(voucher, this@SocketIoForegroundService).run() }
                    }
                }

                socket?.on(Constants.DELETE_VOUCHER) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        deleteVoucher(data)
                    }
                }

                socket?.on(Constants.UPDATE_TABLE) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0] as JSONObject
                        handleTableEvent(data)
                    }
                }

                // Only JSONObject payloads open a dialog. The text comes from the "message" field,
                // falling back to the whole JSON. isFromError turns the dialog into a Close-only
                // message without a title.
                socket?.on(Constants.SOCKET_ERROR) { args ->
                    if (args.isNotEmpty()) {
                        val data = args[0]
                        if (data is JSONObject) {
                            Log.e("SocketService", "SOCKET_ERROR $data")
                            scopeMain.launch {
                                showCustomDialog(
                                    data.optString("message", data.toString()),
                                    myApp,
                                    isCancelButtonDisplay = true,
                                    isFromError = true
                                )
                            }
                        }
                    }
                }

                // This path is used when the socket is rebuilt from the restart check. The first
                // build waits for onStartCommand instead.
                if (isFromReconnected) {
                    scope.launch {
                        connectSocket()
                    }
                }
            }
        } catch (e: URISyntaxException) {
            Log.e("SocketService", "Socket Initialization Error", e)
        }
    }

    /**
     * Marks the stored voucher as deleted and updates it in place, without removing the row. A
     * payload without "id", or with an empty id, is ignored. An id with no stored voucher changes
     * nothing.
     */
    private fun deleteVoucher(data: JSONObject) {
        Log.d("SocketService", "Event received: deleteVoucher $data")
        if (data.has("id") && !Validators.isNullOrEmpty(data.getString("id"))) {
            scope.launch {
                val appDatabase: AppDatabase = MyApp.getInstance().appDatabase
                val voucher: Voucher? = appDatabase.voucherDao().getVoucher(data.getString("id"))
                Log.e("voucherObject", "$voucher")
                if (voucher != null) {
                    voucher.isDeleted = true
                    appDatabase.voucherDao().update(voucher)
                }
            }
        }
    }

    private fun showSnackBar(myApp: MyApp?) {
        // With no current activity, no snackbar is built and the field stays null, so the next
        // disconnect or check tries again.
        myApp?.currentActivity?.let {
            // LENGTH_INDEFINITE keeps the snackbar up until the connect listener dismisses it.
            snackBarSocketDisconnect = Snackbar.make(it.findViewById(android.R.id.content), getString(R.string.sync_error_msg), Snackbar.LENGTH_INDEFINITE)
            val textView = snackBarSocketDisconnect?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)

            // Enable marquee scrolling
            textView?.isSelected = true
            textView?.ellipsize = TextUtils.TruncateAt.MARQUEE
            textView?.marqueeRepeatLimit = -1 // Infinite scrolling
            textView?.isSingleLine = true

            textView?.setTextColor(Color.WHITE) // Set a visible text color
            snackBarSocketDisconnect?.view?.setBackgroundColor(Color.RED)
            snackBarSocketDisconnect?.show()
        }
    }

    /**
     * Runs after each connect. If unsynced orders exist, only syncInDatabaseOrders runs. Otherwise
     * tables, vouchers, online orders and task notifications are synced, and then local orders are
     * uploaded. If unSyncedOrders is null, nothing runs.
     */
    private fun fetchNotUpdatedOrder(
        myApp: MyApp,
        socketUrl: String,
    ) {
        scope.launch {
            myApp.orderRepository.unSyncedOrders?.let {
                if (it.isNotEmpty()) {
                    isDisconnectDialogShowing = true
                    myApp.syncInDatabaseOrders()
                } else {
                    myApp.syncInDatabaseTables()
                    myApp.syncInDatabaseVouchers()
                    myApp.syncInDatabaseOnlineOrders()
                    // The URL check is made on the socket URL, while the call itself receives the
                    // selected business's api_call_url. Without a stored admin or business (socket
                    // URL from the restaurant_website setting) there is none, and the call is skipped.
                    if (Patterns.WEB_URL.matcher(socketUrl).matches()) {
                        MyApp.getInstance().myPreferences.loggedInAdmin?.selected_business?.api_call_url?.let {
                            myApp.syncInDatabaseTaskNotification(it)
                        }
                    }
                    uploadLocalOrder(myApp)
                }
            }
        }
    }

    /**
     * Pushes each unsynced order that has an updated_at to the server. Example: 3 unsynced orders,
     * one with an empty updated_at, so pushes starts at 2. That order is not sent, and the second
     * callback to return brings the count to 0, clears the flag and refreshes tables.
     * prepareOrderObj still runs for all three orders, so its status and table writes happen for
     * every one of them.
     */
    internal fun uploadLocalOrder(myApp: MyApp) {
        scope.launch {
            myApp.isOfflineDataUploadInProgress = true
            // The in-progress flag is set before the read. When there are orders to push, it is
            // cleared by the last push callback to come back, which also triggers the table
            // refresh from the server.
            val orders = withContext(Dispatchers.IO) {
                myApp.appDatabase.orderDao().getUnSyncedOrders()
            }
            val pushes = AtomicInteger(orders?.count { !Validators.isNullOrEmpty(it?.updated_at) } ?: 0)
            if (orders != null && orders.isNotEmpty()) {
                for (j in orders.indices) {
                    orders[j]?.let { order ->
                        val orderObj = prepareOrderObj(myApp, order._id)
                        Log.e("orderDeliveryMileage", "${orderObj?.deliveryMileage}")
                        if (!Validators.isNullOrEmpty(order.updated_at)) {
                            val clientPayloadMeta = ClientPayloadMeta()
                            // Example: an order with a non-empty timeOfServe is sent as
                            // is_schedule_order "Y"; with an empty one, "N".
                            clientPayloadMeta.is_schedule_order =
                                if (Validators.isNullOrEmpty(order.timeOfServe)) "N" else "Y"
                            clientPayloadMeta.order = orderObj ?: order
                            myApp.orderRepository.pushOrderInServer(clientPayloadMeta) {
                                // The local row is overwritten with the rebuilt order (there is
                                // one only in "auto" mode) only when the server answers with an
                                // Order whose total matches the one that was sent.
                                if (it is Order && order.total == it.total && orderObj != null) {
                                    myApp.appDatabase.orderDao()
                                        .update(orderObj)
                                }
                                if (pushes.decrementAndGet() == 0) {
                                    myApp.isOfflineDataUploadInProgress = false
                                    myApp.updatesLocalTableFromServer()
                                }
                            }
                        }
                    }

                }
                // With no order to push, no callback clears the flag.
                if (pushes.get() == 0) myApp.isOfflineDataUploadInProgress = false
            } else {
                myApp.isOfflineDataUploadInProgress = false
            }
        }
    }

    /**
     * Loads an order with its payments, splits, items, addons, ingredients and customer. It
     * recomputes the order's status and its table's status and writes both to the database. It
     * returns the rebuilt order only when orderSyncMode is "auto"; otherwise it returns null, but
     * the database writes have already happened. It also returns null when no order row is found
     * for orderId.
     */
    fun prepareOrderObj(myApp: MyApp, orderId: Int): Order? {
        myApp.appDatabase.orderDao().orderWithItems(orderId)?.let { orderWithItems ->
            val order: Order? = orderWithItems.order
            val appDatabase: AppDatabase = myApp.appDatabase
            // Example: total 20 and total_paid 15 stamp updated_at with the current UTC time. 20
            // and 20 do not stamp it here, though a status change further down can still do so.
            if (order?.total_paid != order?.total) {
                order?.updated_at =
                    CommonFunctions.convertMsToDesiredFormat(
                        System.currentTimeMillis(),
                        Constants.PHP_DATE_TIME_FORMAT_ZULU
                    )
            } else {
                LogUtils.e("", "Order will not updated at")
            }
            if (order != null) {
                // The payments, splits and per-item lists are copied into new ArrayLists so they
                // can be assigned to the order's list fields.
                order.order_payments = ArrayList(orderWithItems.orderPayments)
                order.order_splits = ArrayList(orderWithItems.orderSplits)
                order.order_items = ArrayList()
                orderWithItems.orderItems.forEach {
                    it.orderItem.order_item_addons = ArrayList(it.orderItemAddons)
                    it.orderItem.order_item_ingredients = ArrayList(it.orderItemIngredients)
                    order.order_items.add(it.orderItem)
                }
                // The customer is looked up first by the local _customer_id. If customer_id is
                // empty, it is taken from that customer. If the first lookup found nothing,
                // customer_id is used for a second lookup.
                order.customer = myApp.appDatabase.customerDao().view(order._customer_id)
                if (Validators.isNullOrEmpty(order.customer_id)) {
                    if (order.customer != null)
                        order.customer_id = order.customer.id
                }
                if (order.customer == null)
                    order.customer = appDatabase.customerDao().view(order.customer_id)
                //update order status
                val out_order_status_id = order.order_status_id
                // Only orders with order_type_id "1" have a table looked up; every other order
                // type leaves the table untouched.
                val orderTable: Table? = if (order.order_type_id.equals("1", true))
                    appDatabase.tableDao().view(order.table_id) else null
                val vacant = myApp.findStatus("Vacant")
                val orderTaken = myApp.findStatus("Order Taken")
                val orderServed = myApp.findStatus("Served")
                val takingOrder = myApp.findStatus("Taking Order")
                val servedAndPaid = myApp.findStatus("Served and paid")
                // Orders with status "5" or "10" skip the whole recompute. They are neither
                // rewritten nor do they change their table.
                if (order.order_status_id != "5" && order.order_status_id != "10") {
                    // Payment result -1 gives "1" Taking Order when there is no order_action_id.
                    // With an action it gives "2" Order Taken, unless the status is "3", which is
                    // kept. Result 0 gives "7". Result 1 gives "4" unless the status is "6". An
                    // order with total 0 or less always becomes "2".
                    if (order.total > 0.0f) {
                        when (CommonFunctions.orderPaymentStatus(order.total, order.total_paid)) {
                            -1 -> {
                                if (Validators.isNullOrEmpty(order.order_action_id)) {
                                    order.order_status_id = "1"
                                    order.order_status = "Taking Order"
                                } else if (order.order_status_id != "3") {
                                    order.order_status_id = "2"
                                    order.order_status = "Order Taken"
                                }
                            }
                            0 -> {
                                order.order_status_id = "7"
                                order.order_status = "Part Payment Received"
                            }
                            1 -> {
                                if (order.order_status_id != "6") {
                                    order.order_status_id = "4"
                                    order.order_status = "Order Paid"
                                }
                            }
                        }
                    } else {
                        order.order_status_id = "2"
                        order.order_status = "Order Taken"
                    }
                    // Example: a status moving from "2" to "4" stamps updated_at. A status left at
                    // "2" keeps the updated_at set earlier, if any.
                    if (out_order_status_id != order.order_status_id) {
                        order.updated_at = CommonFunctions.convertMsToDesiredFormat(
                            System.currentTimeMillis(),
                            Constants.PHP_DATE_TIME_FORMAT_ZULU
                        )
                    }
                    LogUtils.e("TAG", "Updating SERVICE_TABLE order status " + order.order_status)
                    appDatabase.orderDao().update(order)
                    if (orderTable != null) {
                        //update table action too
                        if (order.total > 0.0f) {
                            // With some payment made, payment result 0 sets the table to Order
                            // Taken and 1 sets it to Served and paid. Result -1 leaves the table
                            // status as it was.
                            if (order.total_paid > 0.0f) {
                                if (listOf("5", "10").contains(order.order_status_id)) {
                                    orderTable.status = vacant.status
                                    orderTable.table_status_id = vacant.id
                                } else {
                                    val paymentStatus = CommonFunctions.orderPaymentStatus(order.total, order.total_paid)
                                    if (paymentStatus == 0) {
                                        orderTable.table_status_id = orderTaken.id
                                        orderTable.status = orderTaken.status
                                    } else if (paymentStatus == 1) {
                                        orderTable.status = servedAndPaid.status
                                        orderTable.table_status_id = servedAndPaid.id
                                    }
                                }
                            } else {
                                if (listOf("5", "10").contains(order.order_status_id)) {
                                    orderTable.status = vacant.status
                                    orderTable.table_status_id = vacant.id
                                    orderTable.locked = false
                                } else {
                                    // With nothing paid, an order at "3" sets the table to Served.
                                    // Otherwise the table becomes Taking Order when there is no
                                    // order_action_id, and Order Taken when there is one.
                                    if (order.order_status_id == "3") {
                                        orderTable.status = orderServed.status
                                        orderTable.table_status_id = orderServed.id
                                    } else {
                                        if (Validators.isNullOrEmpty(order.order_action_id)) {
                                            orderTable.table_status_id = takingOrder.id
                                            orderTable.status = takingOrder.status
                                        } else {
                                            orderTable.table_status_id = orderTaken.id
                                            orderTable.status = orderTaken.status
                                        }
                                    }
                                }
                            }
                        } else {
                            // An order with total 0 or less puts its table in Taking Order.
                            orderTable.status = takingOrder.status
                            orderTable.table_status_id = takingOrder.id
                        }

                        // The table row is written through tableDao().insert with its new status.
                        appDatabase.tableDao().insert(orderTable)
                    }
                    if (orderTable != null)
                        // The updated table goes out with the returned order, so the server
                        // receives both statuses together.
                        order.table = orderTable
                }
            }

            Log.e("SocketService", "orderSyncModeorderSyncMode " + "auto".equals(myApp.myPreferences.orderSyncMode, ignoreCase = true) + " order " + order)
            if ("auto".equals(myApp.myPreferences.orderSyncMode, ignoreCase = true)) {
                return order
            }
            return null
        }
        return null
    }

    /**
     * The payload string is passed unchanged to MyApp.deleteOrder.
     */
    private fun deleteOrderEvent(data: String) {
        Log.d("SocketService", "Event received: $data")
        MyApp.getInstance().deleteOrder(data)
    }

    private fun handleCreateVoucherEvent(data: String) {
        if (!Validators.isNullOrEmpty(data)) {
            Log.d("SocketService", "Event received: $data")
            val voucherObject = Gson().fromJson(data, Voucher::class.java)
            scope.launch {
                val appDatabase: AppDatabase = MyApp.getInstance().appDatabase
                appDatabase.voucherDao().insert(voucherObject)
                voucherSuccessBroadcast()
            }
        }
    }

    /**
     * Sends CREATE_VOUCHER_SUCCESS with create_voucher_result set to true on the application's
     * LocalBroadcastManager, so screens can react to a stored voucher.
     */
    internal fun voucherSuccessBroadcast() {
        val intent = Intent(Constants.CREATE_VOUCHER_SUCCESS)
        intent.putExtra("create_voucher_result", true)
        LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(intent)
    }

    /**
     * Applies a table update from the server. Updates with an empty updater_id, and updates made
     * by the logged-in user, are skipped; only other users' changes reach updateTableInDatabase.
     */
    private fun handleTableEvent(data: JSONObject?) {
        Log.d("SocketService", "Event received: $data")
        val table = Gson().fromJson(data.toString(), Table::class.java)
        if (!Validators.isNullOrEmpty(table.updater_id)) {
            if (table.updater_id != MyApp.getInstance().myPreferences.loggedInUser?.id) {
                MyApp.getInstance().updateTableInDatabase(table)
            }
        }
    }

    /**
     * Parses the server's order and hands it to MyApp.updateOrderInDatabase.
     */
    private fun handleEvent(data: JSONObject?) {
        Log.d("SocketService", "Event received: $data")
        val order = Gson().fromJson(data.toString(), Order::class.java)
        MyApp.getInstance().updateOrderInDatabase(order)
    }

     /**
      * Turns server counts into one NOTIFICATION broadcast. The broadcast always carries "refresh"
      * and the counts re-serialized as JSON, plus one boolean extra for each kind that needs
      * attention. Pending orders and pending bookings also start or stop their looping sounds.
      */
     private fun onlineOrderCountEvent(data: JSONObject?, myApp: MyApp) {
        Log.d("SocketService", "Event received: onlineOrderCountEvent $data")
        val counts =
            Gson().fromJson(data.toString(), Counts::class.java)
        val intent = Intent(Constants.NOTIFICATION)
        intent.putExtra("refresh", true)
        intent.putExtra("counts", Gson().toJson(counts))
        // Any pending order adds "orders" and clears lastBroadcastSent. With none pending,
        // "orders" is added only while lastBroadcastSent is false, and the flag is then set.
        if (counts.pending_orders > 0) {
            myApp.startOrderSoundLoop()
            intent.putExtra("orders", true)
            lastBroadcastSent = false
        } else {
            myApp.stopOrderSound()
            if (!lastBroadcastSent) intent.putExtra("orders", true)
            lastBroadcastSent = true
        }
        if (counts.pending_bookings > 0) {
            myApp.startReservationsSoundLoop()
            intent.putExtra("reservations", true)
        } else {
            myApp.stopReservationsSound()
        }
        if (counts.new_reviews > 0) {
            intent.putExtra("reviews", true)
        }
        // Example: pending 2 and delay 0 end with lastBroadcastSent true, so a following all-zero
        // count carries no "orders" extra. Pending 0 and delay 1 add "orders" and leave the flag
        // false, so the next all-zero count carries "orders" once and sets it again.
        if (counts.delay_orders > 0) {
            lastBroadcastSent = false
            intent.putExtra("orders", true)
        } else {
            if (!lastBroadcastSent) intent.putExtra("orders", true)
            lastBroadcastSent = true
        }
        if (counts.unread_chat > 0) {
            intent.putExtra("chat", true)
        }
        //send broadcast
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * Forwards the server's JSON as a string under ORDER_OBJECT, with a flag telling listeners
     * whether it came from a status change. Any exception is printed and the broadcast is skipped.
     */
    private fun viewOrderHandleEvent(data: JSONObject?, isFromOrderStatusChange: Boolean = false) {
        try {
            val intent = Intent(Constants.VIEW_ONLINE_ORDER)
            intent.putExtra(Constants.ORDER_OBJECT, data.toString())
            intent.putExtra(Constants.IS_FROM_STATUS_CHANGE, isFromOrderStatusChange)
            //send broadcast
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Broadcasts the stored customer as JSON under ORDER_OBJECT on ADD_CUSTOMER_EVENT. Exceptions
     * are printed and swallowed.
     */
    private fun addCustomerEventHandle(data: JSONObject?) {
        try {
            val intent = Intent(Constants.ADD_CUSTOMER_EVENT)
            intent.putExtra(Constants.ORDER_OBJECT, data.toString())
            //send broadcast
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addCustomerLocal(tempCustomer: JSONObject?) {
        // Parses the customer sent by the server and stores it through AddCustomerUtils, passing a
        // new empty list as the customers argument.
        val addCustomerUtils = AddCustomerUtils()
        val customer =
            Gson().fromJson(tempCustomer.toString(), Customer::class.java)
        val customers: MutableList<Customer> = ArrayList<Customer>()
        val appDatabase: AppDatabase = MyApp.getInstance().appDatabase
        // The customer as stored (with its local _id) is broadcast once addCustomer reports back.
        addCustomerUtils.addCustomer(customer, customers, appDatabase) { stored, _ ->
            addCustomerEventHandle(JSONObject(Gson().toJson(stored)))
        }
    }

    private fun deleteCustomerEventHandle(data: String) {
        try {
            scope.launch {
                // Delete customer from the appDatabase
                val myApp = MyApp.getInstance()
                val customer =
                    myApp.appDatabase.customerDao().view(data)
                if (customer?.id == data) {
                    myApp.appDatabase.customerDao().delete(customer)
                    val intent = Intent(Constants.DELETE_CUSTOMER_EVENT)
                    intent.putExtra(Constants.ORDER_OBJECT, customer)
                    //send broadcast
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns a new online order or booking into a PUSH_NOTIFICATION broadcast. payment_status is
     * "Not paid" when empty or "NP", otherwise "Paid". A booking with booking_amount above zero,
     * for example "12.50", is always "Paid". Bookings carry BOOKING_ID as an Int; orders carry
     * order_id as sent.
     */
    private fun onlineOrderHandleEvent(data: JSONObject?) {
        Log.d("SocketService", "Event received: onlineOrderHandleEvent $data")
        val obj =
            Gson().fromJson(data.toString(), NewOnlineOrderNotification::class.java)
        obj.title = ("NewOrder")
        obj.message = ("You have a new order - #" + obj.order_number)

        val intent = Intent(Constants.PUSH_NOTIFICATION)
        intent.putExtra("push", true)
        intent.putExtra("order_type", obj.order_type)
        if (Validators.isNullOrEmpty(obj.payment_status)) intent.putExtra(
            "payment_status",
            "Not paid"
        ) else {
            if (obj.payment_status == "NP") intent.putExtra(
                "payment_status",
                "Not paid"
            ) else intent.putExtra("payment_status", "Paid")
        }
        if (obj.booking_create) {
            if (!Validators.isNullOrEmpty(obj.booking_amount)) {
                if (obj.booking_amount.toFloat() > 0) {
                    intent.putExtra("payment_status", "Paid")
                }
            }
            // Bookings replace the order title and message set above with reservation wording that
            // uses booking_id.
            obj.title = ("Newtable")
            obj.message = "You have a new reservation request - " + obj.booking_id
            intent.putExtra(Constants.BOOKING_ID, obj.id?.toInt())
        } else {
            intent.putExtra("order_id", obj.id)
        }
        intent.putExtra("title", obj.title)
        intent.putExtra("message", obj.message)
        intent.putExtra(Constants.AUTO_ACCEPT, obj.auto_accept)
        intent.putExtra(Constants.PREPARATION_TIME, obj.preparation_time)
        intent.putExtra(
            Constants.ORDER_DESCRIPTION,
            obj.order_description
        )
        //send broadcast
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
        // Auto-accept runs after the broadcast. A booking passes an empty order id and its numeric
        // id (0 when missing); an order passes its id with a booking id of 0.
        if (obj.auto_accept) {
            val myApp =
                MyApp.getInstance()
            if (obj.booking_create) {
                myApp.autoAcceptOrderAndBooking(
                    "",
                    obj.preparation_time,
                    obj.getId()?.toInt() ?: 0
                )
            } else {
                myApp.autoAcceptOrderAndBooking(obj.id, obj.preparation_time, 0)
            }
        }
    }

    /**
     * Sends an order to the server. position is stored on orderSyncInDatabaseManager before the
     * mode check, so it is set even when nothing is sent. Outside "auto" mode nothing else
     * happens. When the socket is connected, the order is enriched from the database and queued.
     * Otherwise it is recorded in listOfNotUploadedOrder and failedOrderCount is refreshed.
     */
    fun emitEvent(
        eventName: String,
        data: Order,
        isUnLockTable: Boolean = false,
        isFromCreateOrder: Boolean = false,
        position: Int = -1,
        isFromMergeOrder: Boolean = false
    ) {
        val myApp =
            MyApp.getInstance()
        myApp.orderSyncInDatabaseManager.position = position
        if ("auto".equals(
                myApp.myPreferences.orderSyncMode,
                ignoreCase = true
            )
        ) {
            emitScope.launch {
                if (socket != null && socket?.connected() == true) {
                    if (!Validators.isNullOrEmpty(data.table_id)) {
                        // The table is loaded fresh from the database and stamped with this
                        // order's _id as its last order. isUnLockTable also unlocks it in the
                        // payload.
                        data.table = myApp.appDatabase.tableDao().view(data.table_id)
                        data.table._last_order_id = data._id
                        if (isUnLockTable) {
                            data.table.locked = false
                        }
                    }
                    val orderWithItems =
                        myApp.appDatabase.orderDao().orderWithItems(data._id)
                    // Items are rebuilt from the database with their addons and ingredients,
                    // replacing whatever items came in the broadcast.
                    data.order_items = ArrayList()
                    orderWithItems.orderItems.forEach {
                        it.orderItem.order_item_addons =
                            it.orderItemAddons as ArrayList<OrderItemAddon>
                        it.orderItem.order_item_ingredients =
                            it.orderItemIngredients as ArrayList<OrderItemIngredient>
                        data.order_items.add(it.orderItem)
                    }
                    val order = orderWithItems.order
                    // Only these five fields are taken from the stored order; every other field
                    // keeps the value that came in the broadcast.
                    order?.let {
                        data.service_charge = order.service_charge
                        data.delivery_charge = order.delivery_charge
                        data.gratuity = order.gratuity
                        data.discount = order.discount
                        data.comment = order.comment
                    }
                    if (orderWithItems.orderSplits != null) {
                        data.order_splits = orderWithItems.orderSplits as ArrayList
                    }
                    // A newly created order keeps the status it was created with. Every other send
                    // is recomputed first.
                    if (!isFromCreateOrder) {
                        // Here should check the order is completed or not and paid fully or not.
                        checkOrderStatusBeforeSending(data)
                    }
                    Log.d("SocketService", "Event sent: $data")
                    eventQueue.add(JSONObject(Gson().toJson(data)))
                    if (!Validators.isNullOrEmpty(data.table_id)) {
                        val vacant: TableStatus? = myApp.findStatus("Vacant")
                        // When the table is now Vacant and this is not a merge, the first order
                        // returned by findLast2OrderOfTable is rebuilt by prepareOrderObj and
                        // queued after this one. Both then go out one second apart.
                        if (vacant != null && data.table != null && data.table.table_status_id == (vacant.id) && !isFromMergeOrder) {
                            val orders =
                                myApp.appDatabase.orderDao()
                                    .findLast2OrderOfTable(data.table_id)
                            Log.d("SocketService", "ordersorders: $orders")
                            if (orders != null && orders.isNotEmpty()) {
                                eventQueue.add(
                                    JSONObject(
                                        Gson().toJson(
                                            prepareOrderObj(
                                                myApp, orders[0]._id
                                            )
                                        )
                                    )
                                )
                            }
                        }
                    }
                } else {
                    addIfNotUploadedOrder(data)
                    // The failed count is read again from the database so listeners see the
                    // current number.
                    myApp.orderSyncInDatabaseManager.failedOrderCount =
                        myApp.appDatabase.orderDao().failedOrder()
                    return@launch
                }
                //do operations with the socket
                while (eventQueue.isNotEmpty()) {
                    val orderEvent = eventQueue.removeAt(0)
                    socket?.emit(eventName, orderEvent)
                    delay(1000) // Periodic interval
                }
            }
        }
    }

    /**
     * Recomputes an order's status in memory before it is sent, following the same rules as
     * prepareOrderObj. The difference is that a fully paid order becomes "5" Order Completed when
     * orderCompleteAuto is set. Example: total 30 and paid 30 give "5" in auto mode; otherwise
     * "4", unless the status is "6". Nothing is written to the database here.
     */
    private fun checkOrderStatusBeforeSending(order: Order) {
        // Here should check the order is completed or not and paid fully or not.
        if (!order.order_status_id.equals("5", ignoreCase = true) &&
            !order.order_status_id.equals("10", ignoreCase = true)
        ) {
            val out_order_status_id = order.order_status_id
            if (order.total > 0.0f) {
                LogUtils.e("TAG", "SERVICE_TABLE AUto Complete? $orderCompleteAuto")
                if (CommonFunctions.orderPaymentStatus(order.total, order.total_paid) == 1) {
                    if (orderCompleteAuto) {
                        order.order_status_id = "5"
                        order.order_status = "Order Completed"
                        LogUtils.e("TAG", "SERVICE_TABLE Order status " + order.order_status)
                    } else if (!order.order_status_id.equals("6", ignoreCase = true)) {
                        order.order_status_id = "4"
                        order.order_status = "Order Paid"
                    }
                } else if (CommonFunctions.orderPaymentStatus(
                        order.total,
                        order.total_paid
                    ) == 0
                ) {
                    order.order_status_id = ("7")
                    order.order_status = ("Part Payment Received")
                } else if (CommonFunctions.orderPaymentStatus(
                        order.total,
                        order.total_paid
                    ) == -1
                ) {
                    if (Validators.isNullOrEmpty(order.order_action_id)) {
                        order.order_status_id = ("1")
                        order.order_status = ("Taking Order")
                    } else if (!order.order_status_id.equals("3", ignoreCase = true)) {
                        order.order_status_id = ("2")
                        order.order_status = ("Order Taken")
                    }
                }
            } else {
                order.order_status_id = ("2")
                order.order_status = ("Order Taken")
            }
            // The comparison ignores case; a changed status stamps updated_at with the current UTC
            // time.
            if (!out_order_status_id.equals(
                    order.order_status_id,
                    ignoreCase = true
                )
            ) {
                order.updated_at = CommonFunctions.convertMsToDesiredFormat(
                    System.currentTimeMillis(),
                    Constants.PHP_DATE_TIME_FORMAT_ZULU
                )
            }
            LogUtils.e("", "Updating SERVICE_TABLE order status " + order.order_status)
        }
    }

    /**
     * Keeps the latest unsent copy of each order, matched by unique_id. A matching entry is
     * removed and the new copy appended. Example: [A, B] with a new A' becomes [B, A'].
     */
    private fun addIfNotUploadedOrder(order: Order) {
        val index = listOfNotUploadedOrder.indexOfFirst { it.unique_id == order.unique_id }
        if (index != -1) {
            listOfNotUploadedOrder.removeAt(index)
            listOfNotUploadedOrder.add(order)
            println("element was updated.")
        } else {
            listOfNotUploadedOrder.add(order)
            println("element was added.")
        }
    }

    /**
     * Sends a table update on UPDATE_TABLE. Outside "auto" mode, or with no connected socket, the
     * update is dropped without being queued.
     */
    private fun emitTableData(data: Table) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent table ${Gson().toJson(data)}")
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueTable.add(JSONObject(Gson().toJson(data)))

                //do operations with the socket
                if (eventQueueTable.size == 1) {
                    while (eventQueueTable.isNotEmpty()) {
                        val orderEvent = eventQueueTable.removeAt(0)
                        socket?.emit(Constants.UPDATE_TABLE, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * Same queue-and-drain pattern for customers, sending the whole customer JSON under the
     * caller's event name.
     */
    private fun emitAddCustomer(data: Customer, eventName: String) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent ${Gson().toJson(data)}")
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueAddCustomer.add(JSONObject(Gson().toJson(data)))

                //do operations with the socket
                if (eventQueueAddCustomer.size == 1) {
                    while (eventQueueAddCustomer.isNotEmpty()) {
                        val orderEvent = eventQueueAddCustomer.removeAt(0)
                        socket?.emit(eventName, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * Only the customer's id string is sent, from a queue of its own.
     */
    private fun emitDeleteCustomer(data: Customer, eventName: String) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent ${Gson().toJson(data.id)}")
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueDeleteCustomer.add(data.id)

                //do operations with the socket
                if (eventQueueDeleteCustomer.size == 1) {
                    while (eventQueueDeleteCustomer.isNotEmpty()) {
                        val orderEvent = eventQueueDeleteCustomer.removeAt(0)
                        socket?.emit(eventName, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * Sends the voucher id string through its own queue, under the caller's event name.
     */
    private fun emitDeleteVoucher(data: String, eventName: String) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent ${Gson().toJson(data)}")
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueDeleteVoucher.add(data)

                //do operations with the socket
                if (eventQueueDeleteVoucher.size == 1) {
                    while (eventQueueDeleteVoucher.isNotEmpty()) {
                        val orderEvent = eventQueueDeleteVoucher.removeAt(0)
                        socket?.emit(eventName, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * Each entry keeps its event name, so VIEW_ONLINE_ORDER and ONLINE_ORDER_STATUS_CHANGE can
     * share one queue and still leave in order.
     */
    private fun emitOnlineOrderData(data: String, eventName: String) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent ${Gson().toJson(data)}")
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueOnlineOrder.add(Pair(eventName, data))

                //do operations with the socket
                if (eventQueueOnlineOrder.size == 1) {
                    while (eventQueueOnlineOrder.isNotEmpty()) {
                        val (name, orderEvent) = eventQueueOnlineOrder.removeAt(0)
                        socket?.emit(name, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * The voucher goes through a Gson round trip, so only the fields declared in Voucher are sent.
     */
    private fun emitAddVoucherData(data: String, eventName: String) {
        val myApp = MyApp.getInstance()
        Log.e("SocketService", "Event sent ${Gson().toJson(data)}")
        val voucher = Gson().fromJson(data, Voucher::class.java)
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueAddVoucher.add(JSONObject(Gson().toJson(voucher)))

                //do operations with the socket
                if (eventQueueAddVoucher.size == 1) {
                    while (eventQueueAddVoucher.isNotEmpty()) {
                        val orderEvent = eventQueueAddVoucher.removeAt(0)
                        socket?.emit(eventName, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * No event is emitted here. Only in "auto" mode with a connected socket is MyApp.deleteOrder
     * run on scope; otherwise the request is dropped.
     */
    fun deleteOrder(uniqueId: String) {
        Log.e("SocketService", "deleteOrder $uniqueId")
        val myApp = MyApp.getInstance()
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            scope.launch {
                myApp.deleteOrder(uniqueId)
            }
        }
    }

    /**
     * Queues a status JSON object. It is sent only in "auto" mode with a connected socket,
     * following the same single-drainer rule as the other emit methods.
     */
    fun updateOrderStatus(orderStatus: JSONObject) {
        Log.e("SocketService", "updateOrderStatus $orderStatus")
        val myApp = MyApp.getInstance()
        if ("auto".equals(myApp?.myPreferences?.getOrderSyncMode(), ignoreCase = true)) {
            if (socket == null || socket?.connected() == false) {
                return
            }
            emitScope.launch {
                eventQueueOrderStatus.add(orderStatus)

                //do operations with the socket
                if (eventQueueOrderStatus.size == 1) {
                    while (eventQueueOrderStatus.isNotEmpty()) {
                        val orderEvent = eventQueueOrderStatus.removeAt(0)
                        // Status updates go out on ORDER_STATUS_UPDATE, from a queue of their own.
                        socket?.emit(Constants.ORDER_STATUS_UPDATE, orderEvent)
                        delay(1000) // Periodic interval
                    }
                }
            }
        }
    }

    /**
     * Removing the app's task from recents disconnects the socket and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopServiceAndSocket()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The socket and scopes are shut down before the foreground notification is removed.
        stopServiceAndSocket()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }

        Log.d("SocketService", "Foreground Service Stopped")
    }

    /**
     * Disconnects if connected, cancels all three scopes, drops the socket and the receiver, then
     * asks the service to stop. showCustomDialog's confirm button also calls this before
     * restarting the app.
     */
    private fun stopServiceAndSocket() {
        Log.e("SocketService", "onTaskRemoved ")
        disconnectSocket()
        // Cancelling the shared job stops scope, emitScope and scopeMain, so later launches on them do
        // nothing. The socket is disconnected before this.
        job.cancel()
        socket = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketDataReceiver)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Receives requests from screens on SOCKET_BROADCAST_TOPIC. The branches are checked in order:
     * customer and online-order requests, snackbar and connection checks, error dialog and
     * connection query, data sends that need a connected socket, and finally a fallback that
     * reports the failure.
     */
    private val socketDataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getStringExtra(Constants.SOCKET_DATA)
            val type = intent.getStringExtra(Constants.SOCKET_TOPIC)
            val isUnLockTable = intent.getBooleanExtra(Constants.SOCKET_UNLOCK_TABLE, false)
            val isFromCreateOrder = intent.getBooleanExtra(Constants.IS_FROM_CREATE_ORDER, false)
            val isFromMergeOrder = intent.getBooleanExtra(Constants.IS_FROM_MERGE_ORDER, false)
            val position = intent.getIntExtra(Constants.POSITION, -1)
            Log.e("eventName", "socketDataReceiver $type socket ${socket?.connected()}")
            // The toast appears only when a socket exists but is disconnected. With no socket at
            // all, the request continues, and the emit method returns on its own check.
            if (type == Constants.ADD_CUSTOMER_EVENT) {
                if (socket != null && socket?.connected() == false) {
                    Toast.makeText(
                        context,
                        "A server connectivity issue is preventing access at the moment",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                data?.let {
                    val customer =
                        Gson().fromJson(it, Customer::class.java)
                    emitAddCustomer(customer, type!!)
                }
            } else if (type == Constants.DELETE_CUSTOMER_EVENT) {
                if (socket != null && socket?.connected() == false) {
                    Toast.makeText(
                        context,
                        "A server connectivity issue is preventing access at the moment",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                data?.let {
                    val customer =
                        Gson().fromJson(it, Customer::class.java)
                    emitDeleteCustomer(customer, type!!)
                }
            } else if (type == Constants.VIEW_ONLINE_ORDER) {
                if (socket != null && socket?.connected() == false) {
                    Toast.makeText(
                        context,
                        "A server connectivity issue is preventing access at the moment",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // VIEW_ONLINE_ORDER and ONLINE_ORDER_STATUS_CHANGE requests must carry data; the
                // payload goes out under the request's own type.
                emitOnlineOrderData(data!!, type!!)
            } else if (type == Constants.ONLINE_ORDER_STATUS_CHANGE) {
                if (socket != null && socket?.connected() == false) {
                    Toast.makeText(
                        context,
                        "A server connectivity issue is preventing access at the moment",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                emitOnlineOrderData(data!!, type!!)
            } else if (type == Constants.CHECK_DISCONNECT_SNACK_BAR) {

                // The tracked snackbar is forgotten so that a new one is built on the current
                // activity. A null socket gives null here, so nothing happens.
                if (socket?.connected() == false) {
                    snackBarSocketDisconnect = null
                    showSnackBar(MyApp.getInstance())
                }
            } else if (type == Constants.SOCKET_CONNECTION_CHECK_ON_RESTART) {

                // A missing socket takes the else branch too: the off and close calls are skipped
                // and a socket is built from scratch.
                if (socket?.connected() == true) {
                    Log.e("Socket", "is connected no need to do anything")
                } else {
                    // The old socket's listeners are removed and its reconnection stopped, then a
                    // fresh socket with new listeners connects through the isFromReconnected path.
                    socket?.off()
                    socket?.close()
                    initializeSocket(MyApp.getInstance(), true)
                }
            } else if (type == Constants.IS_SOCKET_ERROR_DIALOG && socket != null) {
                dialogConnectionError?.dismiss()
                showDisconnectDialog(MyApp.getInstance(), false)
            } else if (type == Constants.IS_SOCKET_CONNECTED && socket != null) {
                val connectionIntent = Intent(Constants.SOCKET_CONNECTION_UPDATE)
                connectionIntent.putExtra(
                    Constants.IS_SOCKET_CONNECTED1,
                    socket?.connected() ?: false
                )
                connectionIntent.putExtra(
                    Constants.IS_FROM_DELETE_CUSTOMER,
                    intent.getBooleanExtra(Constants.IS_FROM_DELETE_CUSTOMER, false)
                )
                connectionIntent.putExtra(
                    Constants.MERGE_ORDER_DIALOG,
                    intent.getBooleanExtra(Constants.MERGE_ORDER_DIALOG, false)
                )
                LocalBroadcastManager.getInstance(MyApp.getInstance())
                    .sendBroadcast(connectionIntent)
            } else if (data != null && socket != null && socket?.connected() == true) {
                if (type == Constants.CREATE_VOUCHER) {
                    emitAddVoucherData(data, type!!)
                } else if (type == Constants.DELETE_VOUCHER) {
                    emitDeleteVoucher(data, type!!)
                } else if (type == Constants.CREATE_ORDER_TOPIC) {
                    val order =
                        Gson().fromJson(data, Order::class.java)
                    emitEvent(
                        type!!,
                        order,
                        isUnLockTable,
                        isFromCreateOrder,
                        position,
                        isFromMergeOrder
                    )
                } else if (type == Constants.UPDATE_TABLE) {
                    val table =
                        Gson().fromJson(data, Table::class.java)
                    emitTableData(table)
                } else if (type == Constants.ORDER_STATUS_UPDATE) {
                    val orderStatus = JSONObject(data)
                    updateOrderStatus(orderStatus)
                } else if (type == Constants.DELETE_ORDER) {
                    val order =
                        Gson().fromJson(data, Order::class.java)
                    deleteOrder(order.unique_id)
                }
            } else {
                if (type == Constants.CREATE_ORDER_TOPIC) {
                    dialogConnectionError?.dismiss()
                    showDisconnectDialog(MyApp.getInstance(), false)
                }

                val updateIntent = Intent(Constants.SOCKET_ORDER_UPDATE)
                updateIntent.putExtra(Constants.POSITION, position)
                LocalBroadcastManager.getInstance(MyApp.getInstance())
                    .sendBroadcast(updateIntent)
            }
        }
    }

    /**
     * Shows the sync error dialog on the main thread unless one is already showing. The cancel
     * button is included by default.
     */
    private fun showDisconnectDialog(myApp: MyApp, isCancelButtonDisplay: Boolean = true) {
        if (dialogConnectionError?.isShowing == true) {
            Log.e("dialog is showing ", "")
            return
        }
        scopeMain.launch {
            showCustomDialog(
                getString(R.string.sync_error_msg) + getString(R.string.sync_error_msg1),
                myApp,
                isCancelButtonDisplay
            )
        }
    }

    /**
     * Builds a connection dialog on the current activity; with no activity nothing is shown. The
     * dialog cannot be dismissed by back or outside taps. The cancel button is made visible when
     * isCancelButtonDisplay is set, and it dismisses the dialog.
     */
    internal fun showCustomDialog(
        message: String,
        myApp: MyApp,
        isCancelButtonDisplay: Boolean = true,
        isFromError: Boolean = false
    ) {
        myApp.currentActivity?.let { activity ->
            dialogConnectionError = Dialog(activity)
            val view = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_layout, null)
            dialogConnectionError?.setContentView(view)

            dialogConnectionError?.setCancelable(false)
            dialogConnectionError?.setCanceledOnTouchOutside(false)
            dialogConnectionError?.setOnDismissListener { }

            val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
            val dialogMessage = view.findViewById<TextView>(R.id.dialogMessage)

            val cancelButton = view.findViewById<TextView>(R.id.cancelButton)
            val confirmButton = view.findViewById<TextView>(R.id.confirmButton)
            if (isCancelButtonDisplay) cancelButton.visibility = View.VISIBLE

            dialogTitle.text = getString(R.string.connection_error)
            dialogMessage.text = message
            cancelButton.setOnClickListener {
                dialogConnectionError?.dismiss()
            }
            // Error dialogs become Close-only: the cancel button is relabelled and shown, and the
            // confirm button and title are hidden.
            if (isFromError) {
                cancelButton.text = getString(R.string.close)
                cancelButton.visibility = View.VISIBLE
                confirmButton.visibility = View.GONE
                dialogTitle.visibility = View.GONE
            }
            confirmButton.setOnClickListener {
                // Confirm stops the socket and service first, then restarts the app through
                // triggerRebirth on the current activity, then dismisses the dialog.
                stopServiceAndSocket()
                myApp.triggerRebirth(myApp.currentActivity)
                dialogConnectionError?.dismiss()
            }

            dialogConnectionError?.show()
        }
    }

    // Socket callbacks run on the socket's thread, so the indicator is changed on the main thread.
    private fun connectionDisColorChange(myApp: MyApp, isConnected: Boolean) = Handler(Looper.getMainLooper()).post {
        myApp.tvAuto?.backgroundTintList =
            ContextCompat.getColorStateList(
                myApp.baseContext,
                if (isConnected) R.color.chip_green_color else R.color.red
            )
    }

    /**
     * Connects on an IO thread. It does nothing when no socket was built or when the socket is
     * already connected.
     */
    private suspend fun connectSocket() {
        withContext(Dispatchers.IO) {
            if (socket != null && !socket!!.connected()) {
                socket?.connect()
            }
        }
    }

    /**
     * Disconnects only a connected socket; a null or already disconnected socket is left as it is.
     */
    private fun disconnectSocket() {
        if (socket != null && socket!!.connected()) {
            socket?.disconnect()
        }
    }

    private fun reconnectSocket() {
        if (socket != null && !socket!!.connected()) {
            Log.d("SocketService", "Reconnecting socket...")
            socket?.connect()
        }
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        ) return false

        // Confirm actual internet connectivity by connecting to a public DNS server
        try {
            val sock = java.net.Socket()
            sock.connect(InetSocketAddress("8.8.8.8", 53), 1500)
            sock.close()
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
