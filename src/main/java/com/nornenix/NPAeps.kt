/*
 * Runs a fingerprint-based cash withdrawal, balance enquiry and mini statement screen: the user
 * enters Aadhaar number, mobile number, device type and bank, and the screen talks to an external
 * RD service app through INFO and CAPTURE intents. The first INFO round trip, started by
 * npaepsaddmoney_btn, only reveals the transaction panel and clears initialState. The second,
 * started by buttonConfirm, goes on to CAPTURE, whose PID_DATA reply is packed with the form
 * values into JSON, Base64-encoded and posted by postTransaction. The bank list is loaded once in
 * onCreate into bankList, which both start buttons and the discovery result depend on. Replies may
 * carry a receipt, fetched by fetchReceiptData or passed inline, which is rendered in an
 * off-screen WebView and sent to the print manager, and several paths reset the form and set
 * initialState back to true so the next run starts with discovery again.
 */
package com.nornenix

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import c.b.a_2
import c.b.c.e_2
import c.b.g.p
import c.c.a.a.c_2

import com.nornenix.adapters.BankAdapter
import com.nornenix.adapters.ServiceTypeAdapter
import com.nornenix.callbacks.ApiCallback
import com.nornenix.data.AepsSession
import com.nornenix.data.BankInfo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity holding the form state between the asynchronous steps; its fields are read and written
 * by click listeners, activity results and network callbacks rather than passed between them as
 * arguments.
 */
class NPAeps : MainActivity(){
    /**
     * Parsed from amountInput only when Confirm is tapped; sent as AMT and shown in the
     * confirmation text for cash withdrawal.
     */
    var amount: Int = 0
    /**
     * Indexes into the sp_trntype list as it stands after "All Type" is removed in onCreate;
     * onTransactionTypeSelected maps them to the Method codes kept in transactionType.
     */
    private var cashWithdrawPosition: Int = 0
    private var balanceEnquiryPosition: Int = 1
    private var miniStatementPosition: Int = 2
    /**
     * True until the first successful RD service discovery reveals the transaction panel;
     * onRdServiceInfo uses it to tell that first discovery apart from the one that should go on to
     * fingerprint capture, and each form reset sets it back to true.
     */
    var initialState: Boolean = true
    /**
     * Filled by loadBankList and never cleared; its size gates the add-money button and the panel
     * reveal in onRdServiceInfo.
     */
    val bankList = ArrayList<BankInfo>()
    /**
     * Package of the chosen RD service app, set from package_info when a device type is selected;
     * both the INFO and the CAPTURE intents are restricted to it with setPackage.
     */
    var rdServicePackage: String = ""
    /**
     * Request codes that onActivityResult uses to route results: discoverRequestCode for the INFO
     * intent, captureRequestCode for the CAPTURE intent.
     */
    private val discoverRequestCode = 7006
    private val captureRequestCode = 7000
    lateinit var amountInput: EditText
    /**
     * Method code sent both inside the JSON and in the query string: "2" is set for cash withdraw,
     * "3" for balance enquiry and "4" for mini statement.
     */
    var transactionType:String = ""
    /**
     * Sent as BIN; starts at a preset value, is replaced by the picked bank's IIN and is set to 0
     * by each reset, and Confirm treats 0 as no bank chosen for cash withdrawal.
     */
    var bankIin: Long = 608112
    var bankName: String = ""
    /**
     * Raw PID_DATA from the capture app; onFingerprintCaptured HTML-encodes it in place before it
     * goes into the request as RDCI.
     */
    var pidData: String ="";
    /**
     * Recreated by every showProgressDialog call, so dismissProgressDialog only reaches the most
     * recent dialog.
     */
    lateinit var progressDialog: ProgressDialog
    private var serviceTypes: ArrayList<String> = ArrayList()
    var bankAdapter: BankAdapter? = null
    /**
     * Holds the off-screen receipt WebView while its HTML loads; onPageFinished clears it after
     * handing the page to printWebView.
     */
    private var pendingWebView: WebView? = null
    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which adds a line break every 76 output
     * characters and a trailing newline, so a 100-byte JSON becomes 136 characters plus two line
     * breaks.
     */
    fun encodeBase64(encodeMe: String): String? {
        val bytes = encodeMe.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * Wires every control: fills both spinners, restores the last device type, hooks the bank
     * picker, the two start buttons, reset and the quick-amount labels, and starts the single
     * bank-list request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aeps)

        // Color.parseColor throws IllegalArgumentException if the session colour code is not a
        // colour string it understands, before any view below is bound.
        val color = Color.parseColor(AepsSession.getColorCode())
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        amountInput = findViewById<EditText>(R.id.npet_walletamount)
        // Maps each device-type label to the RD service package at the same index in
        // NPRDservicePackage, so the two string arrays must stay in the same order and the package
        // array must be at least as long as the label array.
        val package_info = HashMap<String, String>()
        serviceTypes = resources.getStringArray(R.array.NPRDserviceType).toCollection(ArrayList())
        val paylist2 = resources.getStringArray(R.array.np_statusttOption).toCollection(ArrayList())
        // The positions checked against this list, such as cashWithdrawPosition, count from the
        // list after this removal; remove does nothing if no entry equals "All Type".
        paylist2.remove("All Type")
        val paylist3 = resources.getStringArray(R.array.NPRDservicePackage)
        for ((index, value) in serviceTypes.withIndex()) {
            package_info[value] = paylist3[index]
        }
        val boardAdapter = ServiceTypeAdapter(this, R.layout.np_listview_raw, R.id.desc, serviceTypes)
        val sp_package_ = findViewById<Spinner>(R.id.npserviceOption)
        sp_package_.adapter = boardAdapter

        val transactionTypeAdapter = ServiceTypeAdapter(this, R.layout.np_listview_raw, R.id.desc, paylist2)
        val sp_trntype = findViewById<Spinner>(R.id.sp_trntype)
        sp_trntype.adapter = transactionTypeAdapter

        // Restores the device type that the listener saved under np_selectedservies by matching
        // it against each package.
        paylist3.forEachIndexed { index: Int, _: String ->
            val prefs: SharedPreferences = getPreferences(Context.MODE_PRIVATE)
            // If several packages equal the stored value, each match calls setSelection in turn
            // and the last one is left selected.
            if (prefs.getString(getString(R.string.np_selectedservies), "").equals(paylist3[index].toString())) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(index)
            }
        }

        // Copies the picked bank's IIN and name into bankIin and bankName, later sent as BIN and
        // BNM, and mirrors the name in txnbank; a bank without a name or an empty adapter clears
        // the texts but leaves bankIin and bankName as they were.
        findViewById<AutoCompleteTextView>(R.id.bankList).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if(bankAdapter!!.count > 0) {
                val bank = bankAdapter!!.getItem(position)!!
                if (bank.bankName != null) {
                    bankIin = bank.iin
                    bankName = bank.bankName
                    findViewById<AutoCompleteTextView>(R.id.bankList).setText(bankName)
                    findViewById<TextView>(R.id.txnbank).text = bankName
                } else {
                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                    findViewById<TextView>(R.id.txnbank).text = ""
                }
            }else{
                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                findViewById<TextView>(R.id.txnbank).text = ""
            }
        }
        findViewById<Spinner>(R.id.npserviceOption).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Position 0 is the placeholder that both start buttons reject; any other choice
                // stores its package both in rdServicePackage and in the activity's preferences
                // for the next launch.
                if(position>0)  {
                    val package_selected = findViewById<Spinner>(R.id.npserviceOption).selectedItem.toString()
                    // The !! throws if the selected label has no entry in package_info, which
                    // holds only while this spinner lists exactly the serviceTypes entries.
                    this@NPAeps.rdServicePackage = package_info[package_selected]!!
                    val preferences = getPreferences(Context.MODE_PRIVATE)
                    if (preferences == null) {
                        return
                    }
                    val editor = preferences.edit()
                    // The saved package is the value the restore loop above compares against on
                    // the next onCreate; apply writes it in the background.
                    editor.putString(getString(R.string.np_selectedservies), this@NPAeps.rdServicePackage)
                    editor.apply()
                }else{
                    // Choosing the placeholder clears the bank label shown in txnbank but not
                    // bankName or bankIin.
                    findViewById<TextView>(R.id.txnbank).text = ""
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        })
        findViewById<Spinner>(R.id.sp_trntype).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                onTransactionTypeSelected(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })
        // Second step of the flow: runs once the panel is revealed, checks the inputs in order and
        // starts discovery again; because initialState is now false, onRdServiceInfo then launches
        // fingerprint capture instead of revealing the panel.
        findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            if (amountInput.text.toString().length > 0) {
                // Text that is not an integer or exceeds Int range, for example "3000000000",
                // gives 0, which the amount check refuses. If the field is empty, amount keeps its
                // previous value.
                amount = amountInput.text.toString().toIntOrNull() ?: 0
            }
            if (findViewById<EditText>(R.id.npet_uid).text.toString().length == 0) {
                showAlert(this, resources.getString(R.string.plsenteraaharno), R.drawable.nperror)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
                return@setOnClickListener
            }

            if ( findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                showAlert(this, "Please Select Device Type", R.drawable.nperror)
                findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                return@setOnClickListener
            }
            // Only a mobile number of exactly 10 characters lets the remaining checks run; any
            // other length shows the mobile-number alert.
            if (findViewById<EditText>(R.id.npet_mobile).text.toString().length == 10) {
                if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition < 0) {
                    showAlert(this, "Please Select Action", R.drawable.nperror)
                    return@setOnClickListener
                }
                // Both consent boxes must be ticked for every action, not only for cash
                // withdrawal.
                if (!findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked){
                    showAlert(this, "Please Accept Agent Consent.", R.drawable.nperror)
                    return@setOnClickListener
                }
                if (!findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked){
                    showAlert(this, "Please Accept Customer Consent.", R.drawable.nperror)
                    return@setOnClickListener
                }
                // Amount and bank are required only for cash withdrawal; balance enquiry and mini
                // statement go ahead with whatever bankIin and bankName currently hold.
                if(findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawPosition) {
                    if (amountInput.text.toString().length == 0) {
                        showAlert(this, resources.getString(R.string.npplsenteramnt), R.drawable.nperror)
                        amountInput.requestFocus()
                        return@setOnClickListener
                    }

                    if (amount <= 0) {
                        showAlert(this, resources.getString(R.string.npplsentercrectamnt), R.drawable.nperror)
                        amountInput.requestFocus()
                        return@setOnClickListener
                    }
                    if (bankName == "" || bankIin == 0L) {
                        showAlert(this, "Please Select Bank", R.drawable.nperror)
                        findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
                        return@setOnClickListener
                    }
                }
                try {
                    val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                    intent.setPackage(rdServicePackage)
                    // The result returns to onActivityResult under discoverRequestCode; an
                    // exception while launching is only printed, so the user sees no message.
                    startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), this@NPAeps.discoverRequestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                showAlert(this, resources.getString(R.string.plsentermobileno), R.drawable.nperror)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }
        }

        // Returns the form to its starting state: hides Confirm, shows the add-money button,
        // clears inputs and bank choice, re-ticks both consent boxes, hides llbank and sets
        // initialState so the next start runs the revealing discovery again.
        findViewById<Button>(R.id.buttonReset).setOnClickListener {
            this.transactionType = "2"
            amountInput.setText("")
            findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
            findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).setText("")
            findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
            bankName = ""
            bankIin = 0
            this.amount = 0
            pidData = ""
            findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked = true
            findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked = true
            findViewById<EditText>(R.id.npet_mobile).setText("")
            findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
            // onRdServiceInfo reveals the panel only while llbank is GONE, so this hide is needed
            // for the next discovery to show it again.
            findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).requestFocus()
            initialState = true
        }
        // The quick-amount labels only fill the text field; amount itself is read from that field
        // when Confirm is tapped.
        findViewById<TextView>(R.id.fivehundred).setOnClickListener {
            amountInput.setText(resources.getString(R.string._500))
        }
        findViewById<TextView>(R.id.thousand).setOnClickListener {
            amountInput.setText(resources.getString(R.string._1500))
        }
        findViewById<TextView>(R.id.hundred).setOnClickListener {
            amountInput.setText(resources.getString(R.string._1000))
        }
        findViewById<TextView>(R.id.txt_twothousand).setOnClickListener {
            amountInput.setText(resources.getString(R.string._2000))
        }
        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener {
            amountInput.setText(resources.getString(R.string._3000))
        }
        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener { amountInput.setText(resources.getString(R.string._5000)) }
        // Runs once per activity creation; bankList stays empty until the reply arrives, and the
        // add-money button refuses to start discovery until then.
        this.loadBankList("Method=1", "")
        // First step: after the Aadhaar, mobile and device checks plus a loaded bank list,
        // discovery runs with initialState still true, which makes onRdServiceInfo reveal the
        // transaction panel rather than capture.
        findViewById<Button>(R.id.npaepsaddmoney_btn).setOnClickListener {
            if (findViewById<EditText>(R.id.npet_uid).text.toString().length == 0) {
                showAlert(this, resources.getString(R.string.plsenteraaharno), R.drawable.nperror)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else if( findViewById<EditText>(R.id.npet_mobile).text.toString().length != 10) {
                showAlert(this, resources.getString(R.string.plsentermobileno), R.drawable.nperror)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }else if( findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                showAlert(this, "Please Select Device Type", R.drawable.nperror)
                findViewById<Spinner>(R.id.npserviceOption).requestFocus()
            }
            else if( bankList.size == 0) {
                // Only this button checks bankList; Confirm relies on the panel having been
                // revealed, which already required a non-empty list.
                showAlert(this, "Bank List is Not Found Please Try After Some time", R.drawable.nperror)
                findViewById<Spinner>(R.id.npserviceOption).requestFocus()
            }
            else {
                try {

                    val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                    intent.setPackage(rdServicePackage)
                    startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), this@NPAeps.discoverRequestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adapts the panel to the chosen action and sets transactionType; positions outside the
     * handled ones return without any change.
     */
    private fun onTransactionTypeSelected(position: Int) {
        when (position) {
            this.cashWithdrawPosition -> {
                findViewById<TextView>(R.id.txnaction).setText("Cash Withdraw")
                amountInput.visibility = View.VISIBLE
                findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
                findViewById<AutoCompleteTextView>(R.id.bankList).visibility = View.VISIBLE
                this.transactionType = "2"
                findViewById<LinearLayout>(R.id.lltvamtref1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.lltvamtref2).visibility = View.VISIBLE
            }
            this.balanceEnquiryPosition -> {
                findViewById<TextView>(R.id.txnaction).setText("Balance Enquiry")
                amountInput.visibility = View.GONE
                findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
                findViewById<AutoCompleteTextView>(R.id.bankList).visibility = View.VISIBLE
                this.transactionType = "3"

            }
            this.miniStatementPosition -> {
                findViewById<TextView>(R.id.txnaction).setText("Mini Statement")
                amountInput.visibility = View.GONE
                findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
                findViewById<AutoCompleteTextView>(R.id.bankList).visibility = View.VISIBLE

                this.transactionType = "4"
            }
            0 -> {
                this.transactionType = "2"
                amountInput.setText("")
                findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
                findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                findViewById<EditText>(R.id.npet_uid).setText("")
                findViewById<EditText>(R.id.npet_mobile).setText("")
                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                bankName = ""
                bankIin = 0
                this.amount = 0
                pidData = ""
                findViewById<EditText>(R.id.npet_mobile).setText("")
                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                findViewById<EditText>(R.id.npet_uid).requestFocus()
                initialState = true;
                return
            }
            else -> return
        }

        // Reached only for balance enquiry and mini statement, since every other position returned
        // inside the when; the amount rows are hidden and the amount text emptied.
        if (position != this.cashWithdrawPosition) {
            findViewById<LinearLayout>(R.id.lltvamtref1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lltvamtref2).visibility = View.GONE
            amountInput.setText("")
        }
        // Moves focus to the bank field, which each handled action keeps visible.
        findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
    }


    /**
     * Routes RD service results by request code: a successful capture with data goes to
     * onFingerprintCaptured and a successful discovery with data to onRdServiceInfo, while
     * RESULT_OK without data is dropped silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)


            // Any other result, including a user cancel, shows an error chosen by the request code.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == captureRequestCode) {
                    if (data != null) {
                        this.onFingerprintCaptured(data)
                    }
                } else if (requestCode == discoverRequestCode && data != null) {
                    this.onRdServiceInfo(data)
                }
            }else{
            // For example, backing out of the capture chooser returns RESULT_CANCELED with
            // captureRequestCode and shows the fingerprint-capture message.
            val error = if (requestCode == captureRequestCode) {
                "Fingerprint capture failed! , please try again"
            } else if (requestCode == discoverRequestCode) {
                "Service Discovery Failed! , please try again"
            } else {
                "Something went wrong! , please try again"
            }
            showAlert(this, error, R.drawable.nperror)
        }


    }

    /**
     * Reads RD_SERVICE_INFO from the discovery result and picks one outcome: NOTREADY or empty
     * info shows an error, the first discovery with initialState true reveals the transaction
     * panel, and a later one launches fingerprint capture.
     */
    private fun onRdServiceInfo(b: Intent) {
        var errorText: String?
        val extras = b.extras
        if (extras != null) {
            var additionalInfo = ""
            errorText = extras.getString("RD_SERVICE_INFO", "")
            if (errorText != null) {
                // A substring match, so any status text that contains NOTREADY anywhere counts as
                // not ready.
                if (errorText.contains("NOTREADY")) {
                    errorText = getString(R.string.nprdservicestatus)
                } else {
                    errorText = extras.getString("RD_SERVICE_INFO", "")
                    if (errorText == null || errorText == "" || errorText.length == 0) {
                        errorText = getString(R.string.nprdservicestatusother)
                    } else if (initialState) {
                        // The panel is revealed only while llbank is still hidden and banks are
                        // loaded; otherwise the result is dropped without a message and
                        // initialState stays true.
                        if (!(findViewById<LinearLayout>(R.id.llbank).visibility == View.GONE && bankList.size > 0) ) {
                            return;
                        }
                        // Swaps the start buttons so that the next tap goes through Confirm, whose
                        // checks include amount, bank and consents.
                        findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.GONE
                        findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                        findViewById<Spinner>(R.id.sp_trntype).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llbank).visibility = View.VISIBLE
                        // Cash withdrawal is preselected, and the block below sets its labels,
                        // amount rows and transactionType "2" directly instead of waiting for the
                        // spinner listener.
                        findViewById<Spinner>(R.id.sp_trntype).setSelection(cashWithdrawPosition)

                        if(findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawPosition){
                                findViewById<TextView>(R.id.txnaction).setText("Cash Withdraw")
                                amountInput.visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.lltvamtref1).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.lltvamtref2).visibility = View.VISIBLE
                                transactionType = "2"
                        }
                        // From now on a discovery result leads to capture; only the resets set
                        // this back to true.
                        initialState = false
                        return;
                    } else {
                        try {
                            // The CAPTURE intent goes to the same package as discovery, and its
                            // PID_DATA reply returns under captureRequestCode.
                            val intent = Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                            intent.setPackage(rdServicePackage)

                            try {
                                val deviceInfo = extras.getString("DEVICE_INFO", "")
                                // Pass the device's <additional_info> block as custom capture options
                                if (deviceInfo.contains("<additional_info>")) {
                                    try {
                                        // The offset 17 is the length of "<additional_info>", so
                                        // for DEVICE_INFO holding
                                        // "<additional_info>X</additional_info>" the kept text
                                        // starts at "X" and the next step cuts it down to "X".
                                        additionalInfo = deviceInfo.substring(deviceInfo.indexOf("<additional_info>") + 17)
                                        try {
                                            // Without a closing tag indexOf gives -1, substring
                                            // throws, and the catch keeps everything after the
                                            // opening tag.
                                            additionalInfo = additionalInfo.substring(0, additionalInfo.indexOf("</additional_info>"))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } catch (e: Exception) {
                                        additionalInfo = deviceInfo
                                        e.printStackTrace()
                                    }

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // additionalInfo goes into CustOpts as raw text; when DEVICE_INFO
                            // lacks the tag it stays "" and CustOpts is left empty.
                            intent.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>$additionalInfo</CustOpts></PidOptions>")
                            startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), this.captureRequestCode)
                        } catch (e1: Exception) {

                            e1.printStackTrace()
                        }

                        return
                    }
                }
                // Reached for the two error outcomes, where errorText holds either the not-ready
                // text or the missing-info text.
                showAlert(this, errorText, R.drawable.nperror)
            }
        } else {
            // A discovery result with no extras shows only a toast, with no alert and no change to
            // the form.
            Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds a fresh non-cancellable dialog on each call; show() runs before setContentView so the
     * custom layout replaces the one the dialog installs when it is first shown, and only
     * ClassCastException is caught.
     */
    override fun showProgressDialog(context: Context) {
        try {
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            if (progressDialog!!.window != null) {
                progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            progressDialog!!.setContentView(R.layout.npprogress_dialog)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
        } catch (ex: ClassCastException) {
            ex.printStackTrace()
            showAlert(context, context.getResources().getString(R.string.nperror_occured), R.drawable.nperror)
        }

    }

    /**
     * progressDialog is lateinit, so this needs showProgressDialog to have run first; a dialog
     * already dismissed is skipped through isShowing.
     */
    override fun dismissProgressDialog() {
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Takes PID_DATA from the capture result and shows a confirmation naming the action, the bank
     * and, for cash withdrawal, the amount; a block passed to t packs the form into JSON and posts
     * it, and an empty PID_DATA shows an alert instead.
     */
    private fun onFingerprintCaptured(b: Intent) {
        val extras = b.extras
        if (extras != null) {
            var message = ""
            this.pidData = extras.getString("PID_DATA", "")
            if (pidData != "" && pidData.length != 0) {
                try {
                    // For a cash withdrawal of 500 the text ends in "Amount : 500"; for other
                    // actions it ends with the trailing spaces of the third line.
                    message = "Please Confirm Transaction \n" +
                     "                Type : " + findViewById<TextView>(R.id.txnaction).text + "\n" +
                            "                Bank : " + this.bankName + "\n" +
                            "                 "
                    if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == this.cashWithdrawPosition) {
                        message +=  "Amount : " + amount
                    }
                } catch (ex: NullPointerException) {
                    ex.printStackTrace()
                    showAlert(this, getResources().getString(R.string.nperror_occured), R.drawable.nperror)
                }

                // htmlEncode escapes characters such as <, > and & in the PID XML, so RDCI carries
                // the escaped form, trimmed.
                pidData = TextUtils.htmlEncode(pidData)
                val builder = c_2(this@NPAeps)
                builder.m(AepsSession.getAppTitle())
                builder.k(message)
                builder.h(R.color.dialogInfoBackgroundColor)
                builder.j(R.drawable.ic_dialog_info, R.color.white)
                builder.g(true)
                builder.u(getString(R.string.dialog_ok_button))
                builder.w(R.color.dialogInfoBackgroundColor)
                builder.v(R.color.white)
                builder.t{
                    // The block reads the form whenever it runs, so UID, CNO, BIN, BNM and AMT
                    // reflect the fields at that moment rather than when the dialog was built.
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("SSNID", AepsSession.getSessionId())
                        jsonObject.put("ASKEY", AepsSession.getAuthKey())
                        jsonObject.put("Method", transactionType)
                        jsonObject.put("UID", findViewById<EditText>(R.id.npet_uid).text)
                        jsonObject.put("CNO", findViewById<EditText>(R.id.npet_mobile).text)
                        jsonObject.put("BIN", bankIin)
                        jsonObject.put("BNM", bankName)
                        jsonObject.put("AMT", this.amount)
                        jsonObject.put("TMD", "31");
                        jsonObject.put("LAT", AepsSession.getLatitude())
                        jsonObject.put("LNG", AepsSession.getLongitude())
                        jsonObject.put("RDCI", pidData.trim())

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The whole JSON is Base64-encoded and passed as CData, while Method is
                    // repeated in the query string, e.g. "&Method=3" for balance enquiry.
                    val key = jsonObject.toString()
                    val cData = encodeBase64(key)
                    var urlAppend = ("&Method="+transactionType)
                    this.postTransaction(urlAppend,cData!!)
                }

                builder.n()

            } else {
                showAlert(this, "Empty data capture , please try again", R.drawable.nperror)
            }
        }
    }

    /**
     * Requests the bank list with aPI_Url as the query (onCreate passes "Method=1") and param
     * passed to s; the progress dialog is shown first and dismissed in both callbacks.
     */
    private fun loadBankList( aPI_Url: String, param: String) {
        showProgressDialog(this)
        val url = ("https://api.rechargeservice.example/NPWAPI/AEPS1Service.ashx" + "?" + aPI_Url)
        val result = a_2.b(url)
        result.y(e_2.MEDIUM)
        result.s(param)
        result.v().p(object : p {
            override fun a(error: c.b.e.a_2) {
                dismissProgressDialog()
                showAlert(this@NPAeps, error.toString(), R.drawable.nperror)
            }
            override fun b(sRresponse: String) {
                // A body starting with "[" is parsed as a JSON array of objects with a long IIN and
                // a string BankName; any other body is shown as the error text.
                if (sRresponse.startsWith("[")) {
                    val jsonArray = JSONArray(sRresponse)
                    val n1 = jsonArray.length()
                    // Banks are appended to bankList without clearing it first, so a second call
                    // would add every bank again.
                    for (i in 0..(n1 - 1)) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val bankInfo = BankInfo()
                        bankInfo.iin = jsonObject.getLong("IIN")
                        bankInfo.bankName = jsonObject.getString("BankName")
                        bankList.add(bankInfo)
                    }
                    // The adapter is created only when at least one bank arrived; an empty array
                    // leaves bankAdapter null and the bank field without suggestions.
                    if (bankList.size > 0) {
                        bankAdapter = BankAdapter(this@NPAeps, R.layout.np_listview_raw, bankList)
                        findViewById<AutoCompleteTextView>(R.id.bankList).setAdapter(bankAdapter)
                    }
                } else {
                    showAlert(this@NPAeps, sRresponse, R.drawable.nperror)
                }

                dismissProgressDialog()
            }
        })
    }
    /**
     * Passes the Base64 payload as CData with urlAppend as the query and turns the reply into one
     * of several dialogs; a reply counts as JSON only if it contains "{", otherwise its raw text
     * is shown.
     */
    private fun postTransaction(urlAppend: String, jsonObject: String) {
        showProgressDialog(this)
        val url = ("https://api.rechargeservice.example/NPWAPIWH/AEPS1Service.ashx" + "?" + urlAppend)
        val result = a_2.b(url)
        result.y(e_2.MEDIUM)
        result.t("CData",jsonObject)
        result.w("application/text")
        result.v().p(object : p {
            override fun a(error: c.b.e.a_2) {
                dismissProgressDialog()
                showAlert(this@NPAeps, "Anerror" + error.c(), R.drawable.nperror)
            }

            override fun b(sRresponse: String) {
                if (sRresponse.contains("{")) {
                    // The progress dialog is closed before parsing, so every JSON branch below,
                    // including those that show nothing, leaves it dismissed.
                    dismissProgressDialog()
                    val jsonObject = JSONObject(sRresponse)
                    // org.json returns the text "null" from getString for a JSON null, which is
                    // why the branches below compare against "null".
                    if (jsonObject.has("Success")) {

                        // For a mini statement, a Success value containing "<" is treated as
                        // ready-made receipt HTML: it is printed at once and the form reset with
                        // no further dialog, leaving the consent boxes as they are.
                        if (transactionType == "4") {
                            val success = jsonObject.getString("Success")
                            if (success.contains("<")) {
                                val formattedReceipt = jsonObject.getString("Success")
                                loadReceiptHtml(formattedReceipt)
                                transactionType = "2"
                                amountInput.setText("")
                                findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
                                findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                                findViewById<EditText>(R.id.npet_uid).setText("")
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                bankName = ""
                                bankIin = 0
                                amount = 0
                                pidData = ""
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                findViewById<EditText>(R.id.npet_uid).requestFocus()
                                initialState = true
                                return
                            }


                        }

                        // A non-null Success shows the message with yes and no texts; the block
                        // passed to t requests the receipt by TrnID when present and resets the
                        // form only for cash withdrawal, leaving balance enquiry and mini
                        // statement fields in place.
                        if (jsonObject.getString("Success") != "null") {
                            val builder = c_2(this@NPAeps)
                            builder.m(AepsSession.getAppTitle())
                            builder.k("${jsonObject.getString("Success")}\n DO you want reciept ?")
                            builder.h(R.color.dialogSuccessBackgroundColor)
                            builder.j(R.drawable.ic_success, R.color.white)
                            builder.g(true)
                            builder.u(getString(R.string.dialog_yes_button))
                            builder.q(getString(R.string.dialog_no_button))
                            builder.s(R.color.dialogInfoBackgroundColor)
                            builder.w(R.color.dialogInfoBackgroundColor)
                            builder.v(R.color.white)
                            builder.r(R.color.white)
                            builder.t{
                                if (jsonObject.has("TrnID")) {

                                    val txn_id = jsonObject.getString("TrnID")
                                    this@NPAeps.fetchReceiptData(txn_id)

                                }
                                if (this@NPAeps.transactionType == "2") {

                                    this@NPAeps.transactionType = "2"
                                    amountInput.setText("")
                                    findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                    findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                                    findViewById<EditText>(R.id.npet_uid).setText("")
                                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                    bankName = ""
                                    bankIin = 0
                                    amount = 0
                                    pidData = ""
                                    findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked = true
                                    findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked = true
                                    findViewById<EditText>(R.id.npet_mobile).setText("")
                                    findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                    findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                                    initialState = true
                                }

                            }
                            builder.p{

                            }
                            builder.n()
                        } else if (jsonObject.has("Error")) {
                            if (jsonObject.getString("Error") != "null") {
                                val builder = c_2(this@NPAeps)
                                builder.m(AepsSession.getAppTitle())
                                builder.k(jsonObject.getString("Error"))
                                builder.h(R.color.dialogErrorBackgroundColor)
                                builder.j(R.drawable.ic_dialog_error, R.color.white)
                                builder.g(true)
                                builder.u(getString(R.string.dialog_ok_button))
                                builder.w(R.color.dialogErrorBackgroundColor)
                                builder.v(R.color.white)
                                builder.t{
                                }
                                builder.n()
                            }
                        }
                    } else if (jsonObject.has("Error")) {
                        // Same rule for a reply without Success: an Error of null ends here
                        // without any dialog.
                        if(jsonObject.getString("Error") == "null"){
                            return
                        }
                        val builder = c_2(this@NPAeps)
                        builder.m(AepsSession.getAppTitle())
                        builder.k(jsonObject.getString("Error"))
                        builder.h(R.color.dialogErrorBackgroundColor)
                        builder.j(R.drawable.ic_dialog_error, R.color.white)
                        builder.g(true)
                        builder.u(getString(R.string.dialog_ok_button))
                        builder.w(R.color.dialogErrorBackgroundColor)
                        builder.v(R.color.white)
                        builder.t{
                        }
                        builder.n()
                    } else {
                        // Any other JSON reply is shown with its braces removed, e.g.
                        // {"Msg":"Done"} becomes "Msg":"Done".
                        val successresponse = sRresponse.replace("{", "")
                        val message = successresponse.replace("}", "")
                        val builder = c_2(this@NPAeps)
                        builder.m(AepsSession.getAppTitle())
                        builder.k(message)
                        builder.h(R.color.dialogInfoBackgroundColor)
                        builder.j(R.drawable.ic_dialog_info, R.color.white)
                        builder.g(true)
                        builder.u(getString(R.string.dialog_ok_button))
                        builder.w(R.color.dialogInfoBackgroundColor)
                        builder.v(R.color.white)
                        builder.t{
                        }
                        builder.n()
                    }
                } else {
                    dismissProgressDialog()
                    val builder = c_2(this@NPAeps)
                    builder.m(AepsSession.getAppTitle())
                    builder.k(sRresponse)
                    builder.h(R.color.dialogInfoBackgroundColor)
                    builder.j(R.drawable.ic_dialog_info, R.color.white)
                    builder.g(true)
                    builder.u(getString(R.string.dialog_ok_button))
                    builder.w(R.color.dialogInfoBackgroundColor)
                    builder.v(R.color.white)
                    builder.t{
                    }
                    builder.n()
                }

            }
        })

    }

    /**
     * With an active session and a service type, the session is closed remotely and the result
     * returned once the reply arrives; otherwise super.onBackPressed() finishes this screen and
     * the home page is opened.
     */
    override fun onBackPressed() {
        if (AepsSession.isSessionActive() && AepsSession.getServiceType() != "") {
            // Request body for the session-close call; the reply is not inspected before
            // finishWithResult runs.
            val params = "<REQTYPE>NPWASC</REQTYPE>"
            callService(params, "NPWA_SessionClose", "AppService.asmx", this, object : ApiCallback {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    finishWithResult()
                }
            })
            return
        }
        super.onBackPressed()
        val myIntent = Intent(this, NPHomePage::class.java)
        startActivity(myIntent)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    /**
     * Builds the result intent (`msg` + `Sertype`),
     * sets it as the Activity result, finishes this Activity, and then closes it again via
     * `super.onBackPressed()`.
     */
    private fun finishWithResult() {
        val intent = Intent()
        // The message comes from getResultMessage and the service type from the session, read when
        // the reply arrives.
        intent.putExtra("msg", getResultMessage())
        intent.putExtra("Sertype", AepsSession.getServiceType())
        setResult(Activity.RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    /**
     * Asks for the receipt of txnId through callService; the reply is handled by
     * handleReceiptResponse, which either prints it or shows STMSG.
     */
    private fun fetchReceiptData(txnId: String) {
        val params = "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>$txnId</TID>"
        callService(params, "NPWA_AEPSTrnRecData", "AppService.asmx", this, object : ApiCallback {
            override fun onResponse(response: JSONObject) {
                super.onResponse(response)
                handleReceiptResponse(response)
            }
        })
    }

    /**
     * Processes the receipt response. On STCODE==0 and STMSG being a JSON object it invokes
     * `showReceipt` with the extracted fields; otherwise STMSG is shown as an error message.
     */
    private fun handleReceiptResponse(response: JSONObject) {
        try {
            // getInt throws if STCODE is missing or not numeric, and the catch below then shows
            // the generic error.
            if (response.getInt("STCODE") == 0 && response.get("STMSG") is JSONObject) {
                val stmsg = response.getJSONObject("STMSG")
                // AMT and CCF arrive as strings; a non-numeric value throws NumberFormatException,
                // and the catch below shows an error instead of a receipt.
                val amount = stmsg.getString("AMT").toDouble()
                val scharge = stmsg.getString("CCF").toDouble()
                // Total is the sum of AMT and CCF as doubles, e.g. "1500" and "10.5" give 1510.5,
                // and "100" with "0" gives 100.0 shown as "100.0", while the amount and fee rows
                // keep the server's original strings.
                val totalamount: Double = amount + scharge
                val member = stmsg.getString("FRNM").trim()
                // Joins two fields, e.g. TRNID "T1" and ARNO "A9" give "T1 | A9".
                val transactionId = "${stmsg.getString("TRNID").trim()} | ${stmsg.getString("ARNO").trim()}"
                val transactionType = stmsg.getString("TRNTYP").trim()
                val transactionDate = stmsg.getString("TRNDATE").trim()
                val bankName = stmsg.getString("BKNM").trim()
                val mobileNumber = stmsg.getString("CMOBNO").trim()
                val uidvid = stmsg.getString("UIDVID").trim()
                val brno = stmsg.getString("BRNO").trim()
                val status = stmsg.getString("STATUS").trim()
                val Displayamount = stmsg.getString("AMT").trim()
                val displayscharge = stmsg.getString("CCF").trim()
                val displaytotalamount = totalamount.toString()
                val availableBalance = stmsg.getString("ABL").trim()

                showReceipt(member, transactionId, transactionType, transactionDate, bankName, mobileNumber, uidvid, brno, status, Displayamount, displayscharge, displaytotalamount, availableBalance)
            } else {
                // If STCODE is not 0 or STMSG is not an object, STMSG is shown as plain text.
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, getResources().getString(R.string.nperror_occured), R.drawable.nperror)
        }
    }

    /**
     * Renders the receipt HTML (filled with status/transaction fields) in a WebView and then sends it
     * to print via `printWebView`.
     */
    private fun showReceipt(member: String, transactionId: String, transactionType: String, transactionDate: String, bankName: String, mobileNumber: String, uidvid: String, brno: String, status: String, Displayamount: String, displayscharge: String, displaytotalamount: String, availableBalance: String) {
        // The WebView is never attached to a layout; it exists only to load the receipt and feed
        // printWebView.
        WebView(this).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    printWebView(view)  // called after full HTML is loaded
                    pendingWebView = null
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return false
                }
            }
            loadDataWithBaseURL(null, "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}\u200B.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head>" +
                    "<body ><table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\"><tr><td style=\"border-bottom: none\"><table ><tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr>" +
                    "<tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\"><tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr>" +
                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">" + member + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">" + transactionId + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td><td id=\"txtTrnType\">" + transactionType + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:</td><td id=\"txtTrnDate\">" + transactionDate + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td><td class=\"auto-style2\">:</td><td id=\"txtBankName\" colspan=\"1\">" + bankName + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td><td class=\"auto-style2\">:</td ><td id=\"txtMobileNo\" colspan=\"1\">" + mobileNumber + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:</td><td id=\"txtAadhaarNo\" colspan=\"1\">" + uidvid + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" + brno + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" + availableBalance + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td><td class=\"auto-style2\">:</td><td id=\"txtStatus\">" + status + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">" + Displayamount + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td><td class=\"auto-style2\">:</td><td id=\"txtSCharge\">" + displayscharge + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">" + displaytotalamount + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr>" +
                    "<tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr></table></body></html>", "text/HTML", "UTF-8", null)
            // Assigned after loadDataWithBaseURL returns; onPageFinished arrives later on the main
            // thread, so its clearing happens after this assignment.
            pendingWebView = this
        }
    }

    /**
     * Builds a print document from the loaded WebView and submits it under the job name "Document"
     * with default attributes; below LOLLIPOP nothing is printed, since both the adapter and the
     * print call are gated on that level.
     */
    private fun printWebView(webView: WebView) {
        // Create a print job with name and adapter instance
        var printManager: PrintManager? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager = this
                    .getSystemService(Context.PRINT_SERVICE) as PrintManager
        }
        var printAdapter: PrintDocumentAdapter? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printManager!!.print("Document", printAdapter!!,
                    PrintAttributes.Builder().build())
        }

    }

    /**
     * Renders receipt HTML into a dedicated WebView, waits for it to finish loading, and sends it
     * to print via `printWebView`.
     */
    private fun loadReceiptHtml(formattedReceipt: String) {
        WebView(this).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    printWebView(view)  // called after full HTML is loaded
                    pendingWebView = null
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return false
                }
            }
            // formattedReceipt is placed between the body tags unchanged, so the server's HTML
            // decides the receipt content; the head only supplies shared styles.
            loadDataWithBaseURL(null, "<!DOCTYPE html>" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><style type=\"text/css\">\n" +
                    " body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif \n }\n" +
                    ".auto-style2 { text-align: justify; }\n" +
                    ".auto-style4 {text-align: right;height: 2px;margin-top: 0px; }\n" +
                    "tr { border-bottom: 1px solid black;border-collapse: collapse; }\n" +
                    "\u200B.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif \n" +
                    "}\n" +
                    ".newStyle2 {\n" +
                    "border-collapse: collapse;\n" +
                    " }\n" +
                    "</style><script type=\"text/javascript\"></script>\n" +
                    "</head>\n" +
                    "<body onload=\"gotoHtml()\">\n" +
                    formattedReceipt +
                    "</body>\n" +
                    "</html>", "text/HTML", "UTF-8", null)
            pendingWebView = this

        }

    }


}
