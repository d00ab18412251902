/*
 * Binds an OrderItemsSecondDisplayAdapter to a RecyclerView hosted in a set-up MainActivity. The
 * list is mixed: one OrderItem row followed by one OrderSplit row. The test checks the texts bound
 * on each row, then clicks the split's card. After notifyData rebinds, the test checks that the
 * click marked the split as selected and changed its colours.
 */
package com.garrotra.epos_2021.adapters

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.R
import com.garrotra.epos_2021.MainActivity
import com.garrotra.epos_2021.models.OrderItem
import com.garrotra.epos_2021.models.OrderItemAddon
import com.garrotra.epos_2021.models.OrderItemIngredient
import com.garrotra.epos_2021.models.OrderSplit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderItemsSecondDisplayAdapterTest {

    @Test
    fun bindsAnItemWithItsDetailsAndASplitClickTogglesSelection() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val item = OrderItem().apply {
            product_name = "Burger"; price = 8.5f; quantity = 2
            order_item_addons = arrayListOf(addon("Cheese", 1f), addon("Bacon", 1.5f))
            order_item_ingredients = arrayListOf(OrderItemIngredient().apply { ingredient_name = "Onion"; with = true; quantity = 1; total = 0.3f })
            special_instruction = "Well done"; instruction_price = 0.5f
        }
        val split = OrderSplit().apply { group_name = "Guest 1"; paid_amount = 10f; total = 20f; service_charge = 2f }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // The adapter takes OrderItem and OrderSplit objects in one list and binds each kind to
        // its own row layout: position 0 is the item and position 1 is the split.
        val adapter = OrderItemsSecondDisplayAdapter(activity, arrayListOf(item, split))
        list.adapter = adapter
        activity.setContentView(list)
        // Idling the main looper lets the RecyclerView lay out, which is what makes
        // findViewHolderForAdapterPosition return a holder instead of null.
        shadowOf(Looper.getMainLooper()).idle()

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Burger", text(row, R.id.tvItemName))
        // The price 8.5 is shown with two decimals and the currency symbol.
        assertEquals("\u00a38.50", text(row, R.id.tvPrice))
        assertEquals("2", text(row, R.id.tvModifiedQuantity))
        // Each addon is shown as "name: price". The ingredient, with with=true, reads "Extra
        // <quantity> <name>: <total>". The special instruction is shown with its
        // instruction_price. All of these are joined by newlines.
        assertEquals("Cheese: \u00a31.00\nBacon: \u00a31.50\nExtra 1 Onion: \u00a30.30\nWell done: \u00a30.50", text(row, R.id.tvSubAddons))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvViewMore).visibility)

        val splitRow = list.findViewHolderForAdapterPosition(1)!!.itemView
        // The second amount adds the service charge to the total: 20 + 2 gives 22.00. The paid
        // amount of 10.00 is shown before it.
        assertEquals("Guest 1 (\u00a310.00/\u00a322.00)", text(splitRow, R.id.tvName))
        splitRow.findViewById<CardView>(R.id.cvSplit).performClick()
        assertTrue(split.selected)
        // The click sets split.selected, but the colours only change once the rows are bound again
        // through notifyData.
        adapter.notifyData(arrayListOf(item, split))
        shadowOf(Looper.getMainLooper()).idle()
        val selected = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(activity.getColor(R.color.white), selected.findViewById<TextView>(R.id.tvName).currentTextColor)
        assertEquals(activity.getColor(R.color.persian_green), selected.findViewById<CardView>(R.id.cvSplit).cardBackgroundColor.defaultColor)
    }

    private fun addon(name: String, price: Float) = OrderItemAddon().apply { addon_name = name; this.price = price }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
}
