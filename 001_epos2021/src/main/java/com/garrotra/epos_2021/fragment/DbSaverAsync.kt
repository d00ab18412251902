/*
 * Merges a list of orders received from a response into the local database and then rebuilds the
 * list of orders the kitchen display shows. Incoming orders are matched to stored rows by
 * unique_id. Matched rows that are flagged as uploaded are refreshed together with their customer,
 * splits, payments, items, addons and ingredients. Unmatched orders go through the same steps but
 * are inserted. Afterwards, orders whose status ids are picked by the display's showPaidOrders and
 * showCompletedOrders flags are read back, given addon and ingredient text, placed in localObjects
 * and handed to the adapter on the main thread.
 */
package com.garrotra.epos_2021.fragment

import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderItem
import com.garrotra.epos_2021.models.OrderItemAddon
import com.garrotra.epos_2021.models.OrderItemIngredient
import com.garrotra.epos_2021.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs its database work on the IO dispatcher and switches to Main only at the end, so callers
 * must call it from a coroutine. A null or empty listOfOrder skips the merge, but localObjects is
 * still rebuilt from the database.
 */
suspend fun dbSaverAsync(
    display: EposOrderKitchenDisplay,
    listOfOrder: ArrayList<Order>?,
    localObjects: ArrayList<Any>
) = withContext(Dispatchers.IO){
    //Saving all orders from response to local database to display.
    if (!listOfOrder.isNullOrEmpty()) {
        // Collects every incoming unique_id so stored orders can be fetched with a single DAO
        // query rather than one query per order.
        val dbOrderIds = ArrayList<String>()
        val notUploadedOrders= ArrayList<Order>()
        listOfOrder.forEach {
            dbOrderIds.add(it.unique_id)
        }
        // Each stored order returned here is compared with the incoming list again below, using a
        // case-insensitive match on unique_id.
        val storedOrders = display.appDatabase.orderDao().listWithOnlineIdsWithUniqueId(dbOrderIds)
        //Checking orders that are not in local db yet, they are inserted below.
        for (order in listOfOrder) {
            // Nested scan with a case-insensitive match. An incoming order with no stored row of
            // the same unique_id goes to notUploadedOrders and is handled by the insert loop
            // further down.
            var isOrderExistInDB = false
            for (storedOrder in storedOrders) {
                if (order.unique_id.equals(storedOrder.unique_id, true)) {
                    isOrderExistInDB = true
                    break
                }
            }
            if (!isOrderExistInDB) {
                notUploadedOrders.add(order)
            }
        }

        //Checking uploaded orders that are already added and updating those orders to local db to display.
        for (order1 in storedOrders) {
            // Finds the incoming order for this stored row. A stored row with no match in
            // listOfOrder is skipped by the continue below.
            var matchedOrder: Order? = null
            for (order in listOfOrder) {
                if (order.unique_id.equals(order1.unique_id, true)) {
                    matchedOrder = order
                    break
                }
            }
            val order2 = matchedOrder ?: continue

            // A stored order that is not flagged as uploaded is left alone entirely, and so are
            // its customer, splits, payments and items.
            if (!order1.is_uploaded_on_server) {
                LogUtils.e("Order is not updated on server")
                continue
            }

            // Looks up the customer by customer_id. If none is found it is inserted and the
            // returned row id is used. Otherwise the local _id is copied into the incoming
            // customer so the update targets the existing row.
            val customer2 = display.appDatabase.customerDao().view(order2.customer_id)
            val customerId = if (customer2 == null) {
                display.appDatabase.customerDao().insert(order2.customer).toInt()
            } else {
                order2.customer._id = customer2._id
                display.appDatabase.customerDao().update(order2.customer)
                order2.customer._id
            }
            // Writes local row ids into the incoming object. Setting _id to the stored order's _id
            // is what makes the orderDao update below overwrite that row and not some other one.
            order2._customer_id = customerId
            order2.customer._id = customerId
            order2.customer_name = order2.customer.name
            order2._id = order1._id
            val orderId = order1._id
            // The order row is rewritten unless the stored status id is "5", and even then it is
            // rewritten if the incoming status id is "10". Both checks ignore case. For example,
            // stored "5" with incoming "7" leaves the order row as it is, but its splits, payments
            // and items are still saved below.
            if (!order1.order_status_id.equals(
                    "5", true
                ) || order2.order_status_id.equals("10", true)
            ) {
                // All three branches below do the same thing: they mark the incoming order as
                // uploaded and write it over the stored row, whatever the sub_total comparison
                // gives.
                if (order1.sub_total > order2.sub_total && order2.order_items != null) {
                    if (order2.order_items.isNotEmpty()) {
                        order2.is_uploaded_on_server = true
                        display.appDatabase.orderDao().update(order2)
                    } else {
                        order2.is_uploaded_on_server = true
                        display.appDatabase.orderDao().update(order2)
                    }
                } else {
                    order2.is_uploaded_on_server = true
                    display.appDatabase.orderDao().update(order2)
                }
            }
            val orderSplitIds = ArrayList<String>()
            // Splits are matched by unique_id and linked to the local order id. A new split takes
            // the row id returned by insert, and an existing one reuses its stored _id.
            if (order2.order_splits != null) {
                for (split in order2.order_splits) {
                    orderSplitIds.add(split.id)
                    split._order_id = orderId
                    val split1 = display.appDatabase.orderSplitDao().viewByUniqueId(split.unique_id)
                    if (split1 == null) {
                        val id = display.appDatabase.orderSplitDao().insert(split).toInt()
                        split._id = id
                    } else {
                        split._id = split1._id
                        display.appDatabase.orderSplitDao().update(split)
                    }
                }
            }
            val paymentIds = ArrayList<String>()
            if (order2.order_payments != null) {
                for (payment in order2.order_payments) {
                    paymentIds.add(payment.id)
                    payment._order_id = orderId
                    // A payment is matched first by id and then, if txn_id is not empty, by
                    // transaction id. If neither lookup finds a row, the payment is inserted and
                    // the new row id is used.
                    var payment1 = display.appDatabase.orderPaymentDao().view(payment.id)
                    if (payment1 == null) {
                        if (!Validators.isNullOrEmpty(payment.txn_id)) {
                            payment1 = display.appDatabase.orderPaymentDao().viewByTransactionId(payment.txn_id)
                        }
                    }
                    val paymentId = payment1?._id
                        ?: display.appDatabase.orderPaymentDao().insert(payment).toInt()
                    payment._id = paymentId
                    // The split link resolves only because the splits were saved just above.
                    // Running the payments first would leave _order_split_id unset for new splits.
                    if (!Validators.isNullOrEmpty(payment.order_split_id)) {
                        val split = display.appDatabase.orderSplitDao().view(payment.order_split_id)
                        if (split != null) {
                            payment._order_split_id = split._id
                        }
                    }
                    // This update also runs right after an insert, so a newly inserted payment row
                    // gets the _order_split_id that was set after the insert.
                    display.appDatabase.orderPaymentDao().update(payment)
                }
            }
            //Deleting payments that are no longer part of the order.
            display.appDatabase.orderPaymentDao().deleteOtherIdsButNotThis(orderId, paymentIds)
            if (order2.order_items != null) {
                // Counts items flagged kitchen-ready so the whole order can be promoted once every
                // item is ready.
                var totalOrderReadyItems = 0
                for (item in order2.order_items) {
                    if (item.is_kitchen_ready) {
                        totalOrderReadyItems++
                    }
                    item._order_id = orderId
                    // Items are matched by item_unique_id through display.myApp.appDatabase, while
                    // the other DAOs here go through display.appDatabase.
                    var orderItem: OrderItem? = display.myApp.appDatabase.orderItemDao()
                        .viewByUniqueId(item.item_unique_id)
                    // The split link is resolved before the insert so that a new item row is saved
                    // with _order_split_id already set.
                    if (!Validators.isNullOrEmpty(item.order_split_id)) {
                        val split = display.appDatabase.orderSplitDao().view(item.order_split_id)
                        if (split != null) {
                            item._order_split_id = split._id
                        }
                    }
                    var itemId = 0
                    if (orderItem == null) {
                        // If the insert throws, the exception is swallowed and itemId stays 0. The
                        // addons, ingredients and totals below are then written against item id 0.
                        try {
                            itemId = display.appDatabase.orderItemDao().insert(item).toInt()
                            item._id = itemId
                        } catch (ignored: Exception) {
                        }
                    } else {
                        itemId = orderItem._id
                        item._id = itemId
                        //Keeping the local item when it has a higher quantity.
                        if (orderItem.quantity > item.quantity) {
                            display.appDatabase.orderItemDao().update(orderItem)
                        } else {
                            display.appDatabase.orderItemDao().update(item)
                        }
                    }
                    var addonsTotal = 0f
                    val addonIds = ArrayList<String>()
                    if (item.order_item_addons != null) {
                        for (addon in item.order_item_addons) {
                            addonIds.add(addon.id)
                            addon._order_item_id = itemId
                            // Each addon total is quantity times price, for example 2 × 1.5 = 3.0,
                            // and the totals are summed per item for updateOrderItemTotal.
                            addon.total = addon.quantity * addon.price
                            addonsTotal += addon.total
                            val addon1: OrderItemAddon? = display.appDatabase.orderItemAddonDao().view(addon.id)
                            if (addon1 == null) {
                                val addonId: Int = display.appDatabase.orderItemAddonDao()
                                    .insert(addon).toInt()
                                addon._id = addonId
                            } else {
                                addon._id = addon1._id
                                display.appDatabase.orderItemAddonDao().update(addon)
                            }
                        }
                    }
                    // Runs for every item, with an empty id list when the item has no addon list.
                    display.appDatabase.orderItemAddonDao()
                        .deleteOtherIdsButNotThis(itemId, addonIds)
                    var ingredientsTotal = 0f
                    if (item.order_item_ingredients != null) {
                        // Clears the item's stored ingredient rows before the incoming set is
                        // written, but only when the incoming list is not null. A null list leaves
                        // the stored ingredients in place.
                        display.appDatabase.orderItemIngredientDao().deleteAll(itemId)
                        for (ingredient in item.order_item_ingredients) {
                            ingredient._order_item_id = itemId
                            ingredient.total = ingredient.quantity * ingredient.price
                            ingredientsTotal += ingredient.total
                            val ingredient1 = display.appDatabase.orderItemIngredientDao().view(ingredient.id)
                            if (ingredient1 == null) {
                                val ingredientId = display.appDatabase.orderItemIngredientDao()
                                    .insert(ingredient).toInt()
                                ingredient._id = ingredientId
                            } else {
                                ingredient._id = ingredient1._id
                                display.appDatabase.orderItemIngredientDao().update(ingredient)
                            }
                        }
                    }
                    // Uses the same larger-quantity rule as the item update above. For example, an
                    // addon sum of 3.0 with a local quantity of 3 and an incoming quantity of 2
                    // stores an addon total of 9.0.
                    val quantity = if (orderItem != null && orderItem.quantity > item.quantity) {
                        orderItem.quantity
                    } else {
                        item.quantity
                    }
                    display.myApp.appDatabase.orderItemDao().updateOrderItemTotal(
                        itemId, addonsTotal * quantity, ingredientsTotal * quantity
                    )
                }
                // Items that are flagged is_delete are still counted here. An empty order_items
                // list gives 0 == 0, so such an order is also set to "Kitchen Ready".
                if (totalOrderReadyItems == order2.order_items.size) {
                    order2.order_status = "Kitchen Ready"
                    order2.order_status_id = "14"
                    display.appDatabase.orderDao().update(order2)
                }
            }
        }

        //Inserting orders downloaded from service
        for (order in notUploadedOrders) {
            // Marked as uploaded before it is saved, so these rows pass the is_uploaded_on_server
            // check on a later run of the first loop.
            order.is_uploaded_on_server = true
            // Looked up again by unique_id, because the batch query above may not have returned
            // this order. A row found here is updated under the same status rule as the first
            // loop.
            val order2: Order? = display.appDatabase.orderDao().viewByUniqueId(order.unique_id)
            val customer2 = display.appDatabase.customerDao().view(order.customer_id)
            val customerId = if (customer2 == null) {
                display.appDatabase.customerDao().insert(order.customer).toInt()
            } else {
                order.customer._id = customer2._id
                display.appDatabase.customerDao().update(order.customer)
                order.customer._id
            }
            order._customer_id = customerId
            order.customer._id = customerId
            order.customer_name = order.customer.name
            val orderId: Int
            if (order2 == null) {
                orderId = display.appDatabase.orderDao().insert(order).toInt()
                order._id = orderId
            } else {
                order._id = order2._id
                orderId = order2._id
                if (!order2.order_status_id.equals(
                        "5", true
                    ) || order.order_status_id.equals("10", true)
                ) {
                    display.appDatabase.orderDao().update(order)
                }
            }
            val orderSplitIds = ArrayList<String>()
            if (order.order_splits != null) {
                for (orderSplit in order.order_splits) {
                    orderSplitIds.add(orderSplit.id)
                    orderSplit._order_id = orderId
                    val orderSplit1 = display.appDatabase.orderSplitDao().viewByUniqueId(orderSplit.unique_id)
                    if (orderSplit1 == null) {
                        val splitId = display.appDatabase.orderSplitDao().insert(orderSplit).toInt()
                        orderSplit._id = splitId
                    } else {
                        orderSplit._id = orderSplit1._id
                        display.appDatabase.orderSplitDao().update(orderSplit)
                    }
                }
            }

            val paymentIds = ArrayList<String>()
            if (order.order_payments != null) {
                for (orderPayment in order.order_payments) {
                    paymentIds.add(orderPayment.id)
                    orderPayment._order_id = orderId
                    var orderPayment1 = display.appDatabase.orderPaymentDao().view(orderPayment.id)
                    if (orderPayment1 == null) {
                        if (!Validators.isNullOrEmpty(orderPayment.txn_id)) {
                            orderPayment1 = display.appDatabase.orderPaymentDao().viewByTransactionId(
                                orderPayment.txn_id
                            )
                        }
                    }
                    val paymentId: Int = orderPayment1?._id
                        ?: display.appDatabase.orderPaymentDao().insert(orderPayment).toInt()
                    orderPayment._id = paymentId
                    if (!Validators.isNullOrEmpty(orderPayment.order_split_id)) {
                        val orderSplit = display.appDatabase.orderSplitDao().view(orderPayment.order_split_id)
                        if (orderSplit != null) {
                            orderPayment._order_split_id = orderSplit._id
                        }
                    }
                    display.appDatabase.orderPaymentDao().update(orderPayment)
                }
            }
            //Deleting payments that are no longer part of the order.
            display.appDatabase.orderPaymentDao().deleteOtherIdsButNotThis(orderId, paymentIds)
            if (order.order_items != null) {
                var totalOrderReadyItems = 0
                for (item in order.order_items) {
                    if (item.is_kitchen_ready) {
                        totalOrderReadyItems++
                    }
                    item._order_id = orderId
                    var orderItem = display.myApp.appDatabase.orderItemDao().viewByUniqueId(item.item_unique_id)
                    if (!Validators.isNullOrEmpty(item.order_split_id)) {
                        val orderSplit = display.appDatabase.orderSplitDao().view(item.order_split_id)
                        if (orderSplit != null) {
                            item._order_split_id = orderSplit._id
                        }
                    }
                    var itemId = 0
                    // Unlike the first loop, an existing item here is always overwritten by the
                    // incoming item, and the totals below use only the incoming quantity.
                    if (orderItem == null) {
                        try {
                            itemId = display.appDatabase.orderItemDao().insert(item).toInt()
                            item._id = itemId
                        } catch (e: Exception) {
                        }
                    } else {
                        itemId = orderItem._id
                        item._id = itemId
                        display.appDatabase.orderItemDao().update(item)
                    }
                    var addonsTotal = 0f
                    val addonIds = ArrayList<String>()
                    if (item.order_item_addons != null) {
                        for (addon in item.order_item_addons) {
                            addonIds.add(addon.id)
                            addon._order_item_id = itemId
                            addon.total = addon.quantity * addon.price
                            addonsTotal += addon.total
                            var addon1 = display.appDatabase.orderItemAddonDao().view(addon.id)
                            if (addon1 == null) {
                                val addonId = display.appDatabase.orderItemAddonDao().insert(addon).toInt()
                                addon._id = addonId
                            } else {
                                addon._id = addon1._id
                                display.appDatabase.orderItemAddonDao().update(addon)
                            }
                        }
                    }
                    display.appDatabase.orderItemAddonDao().deleteOtherIdsButNotThis(itemId, addonIds)
                    var ingredientsTotal = 0f
                    if (item.order_item_ingredients != null) {
                        display.appDatabase.orderItemIngredientDao().deleteAll(itemId)
                        for (ingredient in item.order_item_ingredients) {
                            ingredient._order_item_id = itemId
                            ingredient.total = ingredient.quantity * ingredient.price
                            ingredientsTotal += ingredient.total
                            var ingredient1 = display.appDatabase.orderItemIngredientDao().view(ingredient.id)
                            if (ingredient1 == null) {
                                val id = display.appDatabase.orderItemIngredientDao().insert(ingredient).toInt()
                                ingredient._id = id
                            } else {
                                ingredient._id = ingredient1._id
                                display.appDatabase.orderItemIngredientDao().update(ingredient)
                            }
                        }
                    }
                    // For example, an addon sum of 1.5 on an item with quantity 4 stores an addon
                    // total of 6.0.
                    display.myApp.appDatabase.orderItemDao()
                        .updateOrderItemTotal(
                            itemId,
                            addonsTotal.times(item.quantity),
                            ingredientsTotal.times(item.quantity)
                        )
                }
                if (totalOrderReadyItems == order.order_items.size) {
                    order.order_status = "Kitchen Ready"
                    order.order_status_id = "14"
                    display.appDatabase.orderDao().update(order)
                }
            }

        }
    }

    // Cleared before the rebuild, so after this call it holds only the orders read back from the
    // database below.
    localObjects.clear()
    val paidStatusIds = ArrayList<String>()
    // These are the default status ids. showPaidOrders replaces them with "5" and "10".
    // showCompletedOrders is checked afterwards and wins with "10" and "14" when both flags are
    // set.
    var statusIds = ArrayList<String>()
    statusIds.add("1")
    statusIds.add("2")
    statusIds.add("3")
    statusIds.add("4")
    statusIds.add("6")
    statusIds.add("7")
    statusIds.add("5")
    if (display.showPaidOrders) {
        paidStatusIds.add("5")
        paidStatusIds.add("10")
        statusIds = paidStatusIds
    }
    if (display.showCompletedOrders) {
        statusIds = ArrayList()
        statusIds.add("10")
        statusIds.add("14")
    }
    //getting new orders inserted from local database
    val listOfNewOrdersFromDb = display.myApp.appDatabase.orderDao().historyList(
        statusIds
    )
    // A null result skips the rebuild, leaving localObjects empty, so the no-data state is shown
    // on Main.
    listOfNewOrdersFromDb?.let {

        for (order in it) {
            // Loads each order together with its items, addons and ingredients, and attaches the
            // customer from its local _customer_id.
            val orderWithItems = display.myApp.appDatabase.orderDao().orderWithItems(order._id)
            order.customer = display.myApp.appDatabase.customerDao().view(order._customer_id)
            // These are declared once per order but reset for every item, so text from one item
            // never carries over to the next.
            var isAddonsListed: Boolean
            var ingredientsNameTemp: String?
            var addonNameTemp: String?
            try {
                val list = ArrayList<OrderItem>()
                val orderItems = orderWithItems.orderItems
                //Orders without items are not displayed.
                if (orderItems.isNullOrEmpty()) {
                    continue
                }
                for (itemWithAddonsIngredients in orderItems) {
                    val orderItem = itemWithAddonsIngredients.orderItem
                    // Items flagged is_delete are left out of the displayed list.
                    if (orderItem.is_delete) {
                        continue
                    }
                    val orderItemAddons = itemWithAddonsIngredients.orderItemAddons
                    val orderItemIngredients = itemWithAddonsIngredients.orderItemIngredients
                    // Attaches the product's block name and id when the product has a block, for
                    // grouping on the display.
                    val block = display.appDatabase.productDao().getBlockName(orderItem.product_id)
                    if (block != null) {
                        orderItem.block_name = block.name
                        orderItem.block_id = block.id
                    }

                    //OrderItemAddons
                    isAddonsListed = false
                    // Only addons whose parent id is not empty are added to the text, one "Nx
                    // name" entry each. The entry that is last in the list ends with a space, and
                    // the others end with a newline. For example, quantities 1 and 2 of Cheese and
                    // Ham give "1x  Cheese\n2x  Ham ".
                    addonNameTemp = ""
                    orderItemAddons?.let {
                        if (it.isNotEmpty()) {
                            var counter = 0
                            for (orderItemAddon in orderItemAddons) {
                                // The counter counts every addon, including skipped ones, so if
                                // the last addon is skipped the text ends with a newline.
                                counter++
                                val addonParentId = display.appDatabase.addonDao()
                                    .viewParentIdById(orderItemAddon.addon_id)
                                if (!addonParentId.isNullOrEmpty()) {
                                    addonNameTemp += (if (counter == orderItemAddons.size) orderItemAddon.quantity.toString() + "x  " + orderItemAddon.addon_name + " " //space
                                    else orderItemAddon.quantity.toString() + "x  " + orderItemAddon.addon_name + "\n")
                                    isAddonsListed = true
                                }
                            }
                            orderItem.addonNameTemp = addonNameTemp
                        }
                    }

                    //OrderItemIngredients
                    ingredientsNameTemp = ""
                    orderItemIngredients?.let {
                        if (it.isNotEmpty()) {
                            // Starts with a newline when addon text was written, so ingredients
                            // begin on their own line. A "with" ingredient adds "  2x Extra
                            // Onion", a "without" ingredient adds "  No Onion", and one with
                            // neither flag adds nothing.
                            ingredientsNameTemp = if (isAddonsListed) "\n" else ""
                            var counter = 0
                            for (orderItemIngredient in orderItemIngredients) {
                                val ingName = orderItemIngredient.ingredient_name
                                counter++
                                val isLast = counter == orderItemIngredients.size
                                if (orderItemIngredient.with) ingredientsNameTemp += ("  " + orderItemIngredient.quantity.toString() + "x Extra " + ingName + (if (isLast) "" else "\n")) else if (orderItemIngredient.without) ingredientsNameTemp += ("  No $ingName" + (if (isLast) "" else "\n"))
                            }

                            ingredientsNameTemp?.let{
                                orderItem.ingredientNameTemp = it
                            }

                        }
                    }
                    // If either list is null, this cast throws. The catch below then drops the
                    // whole order from localObjects.
                    orderItem.order_item_addons = orderItemAddons as ArrayList<OrderItemAddon>
                    orderItem.order_item_ingredients = orderItemIngredients as ArrayList<OrderItemIngredient>
                    list.add(orderItem)
                }
                // Reverses the item order that was read from the database before the list is
                // shown.
                list.reverse()
                order.order_items = list
                localObjects.add(order)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

    LogUtils.e("ORDERS","IN background finish")

    // Switches to the main thread because the adapter and the visibility check touch views. If
    // adapter is null the update is skipped, while checkNoDataVisibility runs in both branches.
    withContext(Dispatchers.Main) {
        if (localObjects.isNotEmpty()) {
            display.adapter?.updateItems(localObjects)
            display.checkNoDataVisibility()
        } else {
            display. checkNoDataVisibility()
        }
    }
}
