/*
 * Shared helpers for order screens and app startup. A parking dialog builds a "Parking number:-"
 * comment line, and several functions read or trim that line back out of an order's comment. Other
 * helpers label order types, set up the Linphone core once, and tint a park-calls button once an
 * account registers. The toast builders return hidden (GONE) bindings that callers reveal with the
 * slide functions. All parking helpers detect the marker by the lowercase text "parking number:-".
 */
package com.garrotra.epos_2021.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.color.DynamicColors
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.garrotra.R
import com.garrotra.databinding.ToastBinding
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.linphone.CoreContext
import com.garrotra.epos_2021.linphone.CorePreferences
import com.garrotra.epos_2021.linphone.compatibility.Compatibility
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.linphone.core.LogLevel
import org.linphone.core.RegistrationState
import org.linphone.core.tools.Log
import java.util.Locale

/**
 * Casts the list to ArrayList<OrderSection>, so callers must pass that type. Returns the index of
 * the first online-order section, or -1 when there is none.
 */
fun filterOnlineOrder(listOfOrder: List<Any>) : Int {
    return (listOfOrder as ArrayList<OrderSection>).indexOfFirst { it.isOnlineOrder }
}

/**
 * Shows the dialog at once. Confirm passes the parking comment, name and phone to the callback,
 * then dismisses. The back chip only dismisses.
 */
fun showParkingDialog(context: Context, onParkingSelected: (String, String, String) -> Unit) {
    val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_parking_selector, null)
    val spinner = dialogView.findViewById<Spinner>(R.id.spinnerParkingOptions)
    val etName = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.etName)
    val etPhone = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.etPhone)
    val btnConfirm = dialogView.findViewById<MaterialButton>(R.id.btnConfirm)
    val chipBack = dialogView.findViewById<Chip>(R.id.chipBack)
    val tvSelectParking = dialogView.findViewById<TextView>(R.id.tvSelectParking)

    val app = MyApp.getInstance()
    val isSpotNumber = app.findSetting("is_bay_parking")
    val isPhoneNumber = app.findSetting("is_bay_parking_mobile")

    // A setting counts as on when its value is "true" or "1", ignoring case. A missing setting
    // leaves the spinner and its label at their layout visibility.
    if (isSpotNumber != null && (isSpotNumber.value.equals("true", true) || isSpotNumber.value.equals("1", true))) {
        tvSelectParking.visibility = View.VISIBLE
        spinner.visibility = View.VISIBLE
    }

    if (isPhoneNumber != null && (isPhoneNumber.value.equals("true", true) || isPhoneNumber.value.equals("1", true))) {
        etPhone.visibility = View.VISIBLE
    }
    // Null parking names become empty strings, so the spinner keeps one row per parking model.
    val parkingNumbers = app.parkingModelList.map { it.parkingName ?: "" }
    val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, parkingNumbers)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spinner.adapter = adapter

    val dialog = AlertDialog.Builder(context, R.style.CustomAlertDialog).setView(dialogView).show()

    chipBack.setOnClickListener { dialog.dismiss() }
    btnConfirm.setOnClickListener {
        // Writes the marker that clearComment and the getComment helpers search for, followed by
        // the selected spinner text.
        val comment = """Parking number:- ${spinner.selectedItem.toString()}"""
        val name = etName.text.toString()
        val phone = etPhone.text.toString()
        onParkingSelected(comment, name, phone)
        dialog.dismiss()
    }
}

/**
 * In theme 5, id "1" maps to the eat-in string and "3" to the park-and-eat string. Other ids, and
 * all other themes, use the order's own order_type. The result ends in a newline so it can be
 * appended to other text.
 */
fun orderTypeText(orderDetail: Order): String {
    val app = MyApp.getInstance()
    return if (app.isTheme5()) {
        val orderTypeId = orderDetail.order_type_id
        val text = if (orderTypeId == "1") app.getString(R.string.eatin) else if (orderTypeId == "3") app.getString(R.string.park_eat) else orderDetail.order_type
        "Order Type: $text" + "\n"
    } else {
        "Order Type: ${orderDetail.order_type}" + "\n"
    }
}

/**
 * When the marker is present, only the first line is kept: "Parking number:- 4\nNo onions" becomes
 * "Parking number:- 4". Otherwise the whole comment is cleared.
 */
fun clearComment(order: Order) {
    if (order.comment.lowercase().contains("parking number:-")) {
        val list = order.comment.split("\n")
        if (list.isNotEmpty()) order.comment = list[0]
    }
    else {
        order.comment = ""
    }
}

/**
 * True only when the marker is present and the comment is a single line, meaning nothing was
 * written beyond the parking line.
 */
fun isOnlyContainParkingNumber(order: Order): Boolean {
    return if (order.comment.lowercase().contains("parking number:-")) order.comment.lines().size == 1 else false
}

/**
 * When the marker appears anywhere, the first line is dropped as the parking line: "Parking
 * number:- 4\nNo onions" gives "No onions". Without the marker the comment is returned unchanged.
 */
fun getCommentWithoutNumber(order: Order): String {
    val comment = order.comment!!
    return if (comment.lowercase(Locale.getDefault()).contains("parking number:-")) comment.lines().drop(1).joinToString("\n") else comment
}

/**
 * Returns the first line when the marker is present, else an empty string. Together with
 * getCommentWithoutNumber it splits a comment into parking part and free text.
 */
fun getCommentOnlyNumber(order: Order) : String {
    val comment = order.comment!!
    return if (comment.lowercase(Locale.getDefault()).contains("parking number:-")) comment.lineSequence().firstOrNull() ?: "" else ""
}

/**
 * Guarded by the core-context check, so setup runs only while no core context is set. Factory
 * logging and cache paths come first, then the preferences and their asset copy. The config
 * follows, and the core context is created and started last.
 */
fun MyApp.initLinphone() {
    if (MyApp.coreContext == null) {
        Factory.instance().setLogCollectionPath(filesDir.absolutePath)
        Factory.instance().enableLogCollection(LogCollectionState.Enabled)
        Factory.instance().cacheDir = cacheDir.absolutePath
        MyApp.corePreferences = CorePreferences(this)
        MyApp.corePreferences.copyAssetsFromPackage()


        // The config is built from the paths the preferences expose after their assets are copied.
        // It is stored on the preferences before the core context is created.
        val config = Factory.instance().createConfigWithFactory(MyApp.corePreferences.configPath, MyApp.corePreferences.factoryConfigPath)
        MyApp.corePreferences.config = config
        Factory.instance().setLoggerDomain(getString(R.string.app_name))
        Factory.instance().loggingService.setLogLevel(LogLevel.Message)
        Factory.instance().enableLogcatLogs(MyApp.corePreferences.printLogsInLogcat)
        Log.i(" Report Core preferences initialized")

        Compatibility.setupAppStartupListener(this)
        MyApp.coreContext = CoreContext(this)
        MyApp.coreContext.start()
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}

/**
 * Runs on the core thread and walks accounts in list order. The first account in Ok state tints
 * the button green, but only if the fragment is still added. Accounts in any other state are
 * skipped, so with no registered account nothing changes.
 */
fun Fragment.checkAccountAddSuccess(btnParkCalls: MaterialButton? = null) {
    MyApp.coreContext?.postOnCoreThread {
        // Only the first registered account matters
        for (account in it.accountList) {
            when (account.state) {
                RegistrationState.Ok -> {
                    if (isAdded) {
                        requireActivity().runOnUiThread {
                            // Views may only be touched on the UI thread, hence runOnUiThread from
                            // the core-thread callback.
                            btnParkCalls?.backgroundTintList = ContextCompat.getColorStateList(MyApp.coreContext.context, R.color.chip_green_color)
                        }
                    }
                    // Stops at the first Ok account, so the tint is posted at most once per call.
                    break
                }
                else -> {
                }
            }
        }
    }
}

/**
 * Inflates the shared toast layout without attaching it to the parent, with a red background and
 * white text. It starts GONE so it can be slid in later.
 */
fun getRedToast(context: Context, parent: ViewGroup, message: String, icon: Int, doNotTint: Boolean = false) : ToastBinding {
    return (DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), R.layout.toast, parent, false) as ToastBinding).apply {
        this.doNotTint = doNotTint
        this.message = message
        this.icon = icon
        shadowColor = R.drawable.shape_toast_red_background
        textColor = R.color.white
        root.visibility = View.GONE
    }

}

/**
 * Slides the view in from the top over 600 ms, then slides it out after the given duration (4000
 * ms by default). The wait lives in the lifecycle scope, so it is cancelled if that scope ends
 * first.
 */
fun View.slideInToastFromTopForDuration(root: ViewGroup, lifecycleScope : LifecycleCoroutineScope, duration: Long = 4000) {
    val transition = Slide(Gravity.TOP)
    transition.duration = 600
    transition.addTarget(this)

    TransitionManager.beginDelayedTransition(root, transition)
    this.visibility = View.VISIBLE

    val view = this
    // Hide the toast again once the duration has elapsed
    lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            delay(duration)
            // Switches back to Main because the hide transition changes view visibility.
            withContext(Dispatchers.Main) {
                view.slideInToastFromTop(root, false)
            }
        }
    }
}

/**
 * beginDelayedTransition is called before the visibility change so the slide can animate from the
 * old state to the new one under root.
 */
fun View.slideInToastFromTop(root: ViewGroup, visible: Boolean) {
    val transition = Slide(Gravity.TOP)
    transition.duration = 600
    transition.addTarget(this)
    TransitionManager.beginDelayedTransition(root, transition)
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Same as getRedToast but with a blue background and info-colored text.
 */
fun getBlueToast(context: Context, parent: ViewGroup, message: String, icon: Int, doNotTint: Boolean = false) : ToastBinding {
    return (DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), R.layout.toast, parent, false) as ToastBinding).apply {
        this.doNotTint = doNotTint
        this.message = message
        this.icon = icon
        shadowColor = R.drawable.shape_toast_blue_background
        textColor = R.color.info_500
        root.visibility = View.GONE
    }
}

/**
 * Same as getRedToast but with a green background and success-colored text.
 */
fun getGreenToast(context: Context, parent: ViewGroup, message: String, icon: Int, doNotTint: Boolean = false) : ToastBinding {
    return (DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), R.layout.toast, parent, false) as ToastBinding).apply {
        this.doNotTint = doNotTint
        this.message = message
        this.icon = icon
        shadowColor = R.drawable.shape_toast_green_background
        textColor = R.color.success_500
        this.root.visibility = View.GONE
    }
}
