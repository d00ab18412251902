/*
 * Lets a merchant type an amount, sends it with the selected business's details and a stored key
 * pair to the payment-links endpoint, and draws the returned link as a QR code. onViewCreated runs
 * initView first, which binds views, chooses keys and loads the business, and then runs
 * getRecentPaymentLinks, which needs that business. The list of today's QR links lives in
 * paymentLinks, which is shared with the adapter, so each refresh clears and refills that same
 * list. Tapping a listed link redraws its QR code. Send validates the amount and runs
 * generatePaymentLink on a new thread, so every view change there goes through runOnUiThread.
 */
package com.garrotra.epos_2021.fragment

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.android.material.button.MaterialButton
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.adapters.TransactionsAndStatementsAdapter
import com.garrotra.epos_2021.base.BaseFragment
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.comman.MoneyTextWatcher
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.models.Business
import com.garrotra.epos_2021.models.PaymentLink
import com.garrotra.epos_2021.network.ApiEndPoints
import com.garrotra.epos_2021.qrcode_generator.QRGEncoder
import com.garrotra.epos_2021.utils.Constants
import java.util.Calendar
import org.json.JSONObject

class QRCodeFragment : BaseFragment() {

    private lateinit var progressDialog: AlertDialog
    var stripe_private_key: String? = null
    var stripe_public_key: String? = null
    var stripe_mode: String? = null
    private lateinit var rvPaymentLinks: RecyclerView
    private lateinit var svQRCode: NestedScrollView
    /**
     * Backing list handed to the adapter by reference, so it is changed in place and never
     * replaced.
     */
    private val paymentLinks = ArrayList<Any>()
    private val presentation: Presentation? = null
    private lateinit var transactionsAndStatementsAdapter: TransactionsAndStatementsAdapter
    lateinit var merchantBusiness: Business

    //UI
    private lateinit var constQrCode: ConstraintLayout
    private lateinit var llMainLayout: ConstraintLayout
    private lateinit var lotti_qr: LottieAnimationView
    private lateinit var txt_loading_qr : TextView
    private lateinit var txtAmountDisplay: TextView
    private lateinit var imgQrCode: ImageView
    private lateinit var llGenerateQRCode: LinearLayout
    private lateinit var btnCancel: MaterialButton
    private lateinit var etAmount: EditText
    private lateinit var btnSend: MaterialButton

    //helper
    private lateinit var qrgEncoder: QRGEncoder
    var description: String? = null
    var descriptor: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_q_r_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        getRecentPaymentLinks()
    }

    private fun initView(view: View) {
        progressDialog =
            CommonFunctions.customProgressDialog(activity, "Loading...")
        // Read once here, and later used for the business id, name and statement fields in both
        // network calls.
        merchantBusiness = myPreferences.getLoggedInAdmin().selected_business
        // Live keys are used straight away only when the business has an account id and a live
        // private key is stored. Otherwise stripe_mode decides, and a null stripe_mode makes
        // equals return false, so the test keys are chosen.
        if (Validators.isNullOrEmpty(merchantBusiness.s_account_id) || Validators.isNullOrEmpty(
                myPreferences.getConnectStripePrivateKeyLive()
            )
        ) {
            if (stripe_mode.equals("live", ignoreCase = true)) {
                stripe_private_key = myPreferences.getConnectStripePrivateKeyLive()
                stripe_public_key = myPreferences.getConnectStripePublicKeyLive()
            } else {
                stripe_private_key = myPreferences.getConnectStripePrivateTest()
                stripe_public_key = myPreferences.getConnectPublicTest()
            }
        } else {
            stripe_private_key = myPreferences.getConnectStripePrivateKeyLive()
            stripe_public_key = myPreferences.getConnectStripePublicKeyLive()
        }

        rvPaymentLinks = view.findViewById(R.id.rvPaymentLinks)
        svQRCode = view.findViewById(R.id.svQRCode)
        constQrCode = view.findViewById(R.id.constQrCode)
        llMainLayout = view.findViewById(R.id.llMainLayout)
        lotti_qr = view.findViewById(R.id.lotti_qr)
        txt_loading_qr = view.findViewById(R.id.txt_loading_qr)
        txtAmountDisplay = view.findViewById(R.id.txtAmountDisplay)
        imgQrCode = view.findViewById(R.id.img_qr_code)
        llGenerateQRCode = view.findViewById(R.id.llGenerateQRCode)
        btnCancel = view.findViewById(R.id.btnCancel)
        etAmount = view.findViewById(R.id.etAmount)
        etAmount.addTextChangedListener(MoneyTextWatcher(etAmount))
        btnSend = view.findViewById(R.id.btnSend)

        btnCancel.setOnClickListener(View.OnClickListener {
            CommonFunctions.hideKeyboard(activity, etAmount)
            requireActivity().onBackPressed()
        })

        btnSend.setOnClickListener(View.OnClickListener {
            // Checks run in this order: empty, exactly zero, then below 0.5. Grouping commas are
            // removed before parsing, so "1,250.00" is read as 1250.0 and passes, while "0.40"
            // fails the third check.
            if (Validators.isNullOrEmpty(etAmount.text.toString())) {
                etAmount.error = "Please enter amount"
                etAmount.requestFocus()
            } else if (etAmount.text.toString().replace(",","").toFloat() == 0.0f) {
                etAmount.error = "Amount should be greater than zero"
                etAmount.requestFocus()
            } else if (etAmount.text.toString().replace(",","").toFloat() < 0.5) {
                etAmount.error = "The amount cannot be less than 0.50"
                etAmount.requestFocus()
            } else {
                // Runs the request on a plain background thread instead of the main thread.
                Thread(this::generatePaymentLink).start()
            }
        })

        rvPaymentLinks.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The callback casts the tapped item to PaymentLink, shows the currency symbol and amount,
        // redraws that link's QR, then scrolls the page back to the top so the code can be seen.
        transactionsAndStatementsAdapter =
            TransactionsAndStatementsAdapter(true,activity, paymentLinks) { position: Int, o: Any ->
                txtAmountDisplay.text = "${MyApp.currencySymbol}${(o as PaymentLink).amount}"
                generateQr(o.link)

                //scroll to top
                svQRCode.smoothScrollTo(0, 0);
            }
        rvPaymentLinks.adapter = transactionsAndStatementsAdapter
    }

    private fun generateParam(): HashMap<String, String?> {
        // Commas are stripped before parsing, and the Double's toString is what gets sent, so
        // "1,250" is posted as "1250.0".
        val amount = etAmount.text.toString().replace(",","").toDouble()
        val param = HashMap<String, String?>()
        param["phone"] = ""
        // The !! throws if initView left either key null.
        param["secretkey"] = stripe_private_key!!
        param["publishkey"] = stripe_public_key!!
        param["amount"] = amount.toString()
        param["name"] = merchantBusiness.name
        param["business_id"] = merchantBusiness.id
        param["order_id"] = ""
        param["qr"] = "1"
        // device_id is added only when an FCM token is stored, so without one the key is left out
        // of the body entirely.
        if (Validators.isNullOrEmpty(myApp.myPreferences.getUserFCMToken()).not()) {
            param["device_id"] = myApp.myPreferences.getUserFCMToken()
        }
        param["description"] = merchantBusiness.statement_description
        param["descriptor"] = merchantBusiness.statement_descriptor
        return param
    }

    private fun generatePaymentLink() {
        try {
            // A second floor, at 0.30, is checked here as well. Text that cannot be parsed throws
            // NumberFormatException, and the catch at the end of this method handles it.
            if (etAmount.text.toString().replace(",","").toFloat() <= 0.3) {
                CommonFunctions.showSnackBar(
                    activity,
                    llMainLayout,
                    "Amount should be greater than 0.30"
                )
                return
            }

            //show progress dialog
            if (activity != null) {
                // Hides any earlier QR before the request starts, so a stale code is not shown
                // while the new one loads.
                requireActivity().runOnUiThread {
                    imgQrCode.visibility = View.GONE
                    constQrCode.visibility = View.GONE
                    progressDialog.show()
                }
            }

            // The map from generateParam is sent as form body fields. The reply is read as a JSON
            // object, which must hold payment_link.
            AndroidNetworking.post(ApiEndPoints.online_payment_links)
                .addBodyParameter(generateParam())
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {

                        //hide progress dialog
                        if (activity != null) {
                            // The activity check skips all view work if the fragment has been
                            // detached by the time the reply arrives.
                            requireActivity().runOnUiThread {
                                progressDialog.dismiss()
                                // Copies the amount exactly as typed, with grouping included,
                                // before the field is cleared on the next line.
                                txtAmountDisplay.text = "${MyApp.currencySymbol}${etAmount.text}"
                                etAmount.setText(null)
                                CommonFunctions.hideKeyboard(activity, etAmount)

                                try {
                                    CommonFunctions.showSnackBar(
                                        activity,
                                        llMainLayout,
                                        "QR CODE generated successfully."
                                    )
                                    // getString throws if payment_link is missing. The catch below
                                    // only logs it, so no QR is drawn in that case.
                                    generateQr(response.getString("payment_link"))
                                    // Reloads today's list so the link that was just created shows
                                    // up in it.
                                    getRecentPaymentLinks()

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError) {

                        //hide progress dialog
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                progressDialog.dismiss()
                            }
                        }

                        anError.printStackTrace()
                    }
                })
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
        }
    }

    private fun generateQr(payment_link: String) {
        // Builds a fresh encoder for each link, replacing the one from the previous call.
        qrgEncoder = QRGEncoder(
            payment_link, null,
            "TEXT_TYPE",
            300
        )
        // Shows the QR image and its container and hides the loading animation and text. This
        // undoes the hiding done in generatePaymentLink.
        imgQrCode.visibility = View.VISIBLE
        constQrCode.visibility = View.VISIBLE
        lotti_qr.visibility = View.GONE
        txt_loading_qr.visibility = View.GONE
        imgQrCode.setImageBitmap(qrgEncoder.getBitmap(0))
    }

    private fun getRecentPaymentLinks() {
        try {
            // from_date and to_date are both built from the same instant, so the query covers only
            // today's links.
            val todayCalendar = Calendar.getInstance()

            val params = HashMap<String, String?>()
            params["business_id"] = merchantBusiness.id
            params["nopaginate"] = "1"
            params["qr"] = "1"
            // Any slash in the formatted date becomes a hyphen before it is sent.
            params["to_date"] =
                CommonFunctions.formatMiliToDesireFormat(todayCalendar.timeInMillis, Constants.DATE_FORMAT)
                    .replace("/", "-")
            params["from_date"] =
                CommonFunctions.formatMiliToDesireFormat(todayCalendar.timeInMillis, Constants.DATE_FORMAT)
                    .replace("/", "-")

            // Uses the same endpoint as generatePaymentLink, this time as a GET with query
            // parameters. nopaginate is set to 1 and qr is set to 1.
            AndroidNetworking.get(ApiEndPoints.online_payment_links)
                .addQueryParameter(params)
                .build()
                .getAsObjectList(PaymentLink::class.java, object : ParsedRequestListener<List<PaymentLink>> {
                    override fun onResponse(response: List<PaymentLink>) {

                        if (activity != null) {
                            requireActivity().runOnUiThread {}
                        }

                        try {
                            // Replaces the old contents in place and then notifies the adapter.
                            // The adapter holds this same list, so it shows the new items after
                            // the notify call.
                            paymentLinks.clear()
                            paymentLinks.addAll(response)
                            transactionsAndStatementsAdapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(anError: ANError) {
                        try {
                            //hide progress dialog
                            if (activity != null) {
                                // Dismisses the progress dialog in case it is still showing after
                                // a failed load.
                                requireActivity().runOnUiThread { progressDialog.dismiss() }
                            }
                            anError.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the first display whose flags include all three of secure, supports protected
     * buffers and presentation. Returns null when no display matches or the list is empty.
     */
    fun getPresentationDisplays(): Display? {
        val mDisplayManager =
            requireActivity().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = mDisplayManager.displays
        if (displays != null && displays.isNotEmpty()) {
            for (i in displays.indices) {
                val display = displays[i]
                val flags = display.flags
                Log.e("MainActivity.TAG", "屏幕==>$display Flag:==> $flags")
                // Kotlin's infix and binds tighter than !=, so each test masks out one flag bit
                // and checks that it is set. The three nested ifs mean every one of the three bits
                // must be present.
                if (displays[i].flags and Display.FLAG_SECURE != 0) {
                    if (displays[i].flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS != 0) {
                        if (displays[i].flags and Display.FLAG_PRESENTATION != 0) {
                            Log.e(
                                "MainActivity.TAG",
                                "第一个真实存在的副屏屏幕==> " + displays[i]
                            )
                            return displays[i]
                        }
                    }
                }
            }
        }
        return null
    }
}
