/*
 * Exercises two UI helpers from the utils package. One is the parking dialog: the site settings
 * and the parking list live on the MyApp singleton and are filled before the dialog is shown. Its
 * callback returns a comment, a name and a phone, which the comment helpers then split apart and
 * clear. The other is the red toast, inflated into the activity's container and slid in for a
 * fixed time until it hides itself.
 */
package com.garrotra.epos_2021.utils

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.garrotra.R
import com.garrotra.epos_2021.MainActivity
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.ParkingModel
import com.garrotra.epos_2021.models.SiteSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun parkingDialogConfirmHandsCommentNameAndPhone() {
        // Both bay-parking settings are switched on so the dialog includes the phone field.
        MyApp.getInstance().myPreferences.setSiteSettings(listOf("is_bay_parking" to "1", "is_bay_parking_mobile" to "true")
            .map { (k, v) -> SiteSetting().apply { key = k; value = v } })
        MyApp.getInstance().parkingModelList.addAll(listOf("A1", "B4").map { ParkingModel().apply { parkingName = it } })
        var picked: List<String>? = null
        showParkingDialog(activity) { comment, name, phone -> picked = listOf(comment, name, phone) }
        val dialog = ShadowDialog.getLatestDialog()
        val phone = dialog.findViewById<EditText>(R.id.etPhone)
        assertEquals(View.VISIBLE, phone.visibility)
        // Index 1 of the spinner gives "B4", as the expected comment shows.
        dialog.findViewById<Spinner>(R.id.spinnerParkingOptions).setSelection(1)
        dialog.findViewById<EditText>(R.id.etName).setText("Sam")
        phone.setText("07700900123")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        // The chosen bay comes back as "Parking number:- " plus its name, and confirming also
        // dismisses the dialog.
        assertEquals(listOf("Parking number:- B4", "Sam", "07700900123"), picked)
        assertFalse(dialog.isShowing)

        // The comment becomes the order's first line; the helpers take it apart again.
        val order = Order().apply { comment = picked!![0] + "\nno onions" }
        // With text after the line break, the comment is more than a parking number; the first
        // line and the rest are read back separately.
        assertFalse(isOnlyContainParkingNumber(order))
        assertEquals("Parking number:- B4", getCommentOnlyNumber(order))
        assertEquals("no onions", getCommentWithoutNumber(order))
        clearComment(order)
        // After clearComment, only the parking number remains.
        assertTrue(isOnlyContainParkingNumber(order))
    }

    @Test
    fun toastInflatesWithItsMessageAndSlidesInThenOut() {
        val parent = activity.findViewById<FrameLayout>(R.id.container)
        // The message and icon are set on the inflated view, which still has to be added to a
        // parent.
        val toast = getRedToast(activity, parent, "Printer not found", android.R.drawable.ic_dialog_alert)
        parent.addView(toast.root)
        // The toast stays hidden until it is slid in.
        assertEquals(View.GONE, toast.root.visibility)
        // It is shown for 1000 ms, tied to the activity's lifecycle scope.
        toast.root.slideInToastFromTopForDuration(parent, activity.lifecycleScope, 1000)
        assertEquals(View.VISIBLE, toast.root.visibility)
        // Advancing the looper by 100 ms lets the slide-in start before the message and its white
        // text colour are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("Printer not found", toast.tvMessage.text.toString())
        assertEquals(activity.getColor(R.color.white), toast.tvMessage.currentTextColor)
        // For up to 10 seconds, real sleeps alternate with 100 ms looper advances until the toast
        // has hidden itself again.
        val end = System.currentTimeMillis() + 10000
        while (toast.root.visibility != View.GONE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(View.GONE, toast.root.visibility)
    }
}
