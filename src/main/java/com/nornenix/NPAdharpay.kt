/*
 * Runs an AEPS transaction screen in two taps. The first tap checks the Aadhaar number, mobile
 * number, device choice and loaded bank list, then asks the chosen RD service app for device info
 * through the INFO intent; a ready reply reveals the bank picker and buttonConfirm. The second tap
 * repeats the INFO request, which now leads to the CAPTURE intent with PidOptions, and the
 * returned PID XML is checked for errCode 0 and escaped. The handler passed to t then sends the
 * PID XML, along with session and form data, as a Base64 JSON request. Every reply path that shows
 * a message resets the form and sets firstStep back to true, and the Success path can also fetch
 * the server record, render it as HTML and send it to the print service.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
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
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.nornenix.adapters.BankAdapter
import com.nornenix.adapters.ServiceTypeAdapter
import com.nornenix.callbacks.ApiCallback
import com.nornenix.data.AepsSession
import com.nornenix.data.BankInfo

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * showProgressDialog, dismissProgressDialog, onActivityResult and onBackPressed override
 * MainActivity's versions. The rest of the flow state lives in the fields below, which the reply
 * handlers in postAepsRequest reset together after each transaction.
 */
class NPAdharpay : MainActivity() {
    /**
     * Whole-unit amount sent as AMT. It is read from amountField only when buttonConfirm is
     * tapped, and every reply handler sets it back to 0.
     */
    var amount: Int = 0

    /**
     * Set only by the service spinner listener, from serviceTypeMap. Both the INFO and the CAPTURE
     * intents are narrowed to this package with setPackage, so a spinner position above 0 must be
     * chosen before either is sent.
     */
    var devicePackage = ""//device RD service package name
    /**
     * onActivityResult routes on these two codes only; a RESULT_OK reply carrying any other
     * request code is ignored.
     */
    private val discoverRequestCode = 7006//device info request code
    private val captureRequestCode = 7000//fingerprint capture request code
    lateinit var progressDialog: ProgressDialog//API request progress loader
    /**
     * Also appended to the query string as &Method=…; only two reply handlers in postAepsRequest
     * write it, and both put it back to "5".
     */
    var method = "5"//service method id sent with the transaction request
    /**
     * Replaced by the picked bank's iin in the bank field listener and set to 0 by every reply
     * handler; the starting value is what BIN carries if no bank is picked.
     */
    var bankId: Long = 608112 //Bank Id To Perform Transaction
    /**
     * Shown in the confirmation message and sent as BNM; it is empty until a bank is picked and
     * again after every reply.
     */
    var bankName = ""
    /**
     * Cleared by each reply handler, so no capture carries over into the next transaction.
     */
    var pidData = "" //hold fingeprint Raw Data Which came from device package
    /**
     * handleServiceInfo reads this to choose between revealing the bank layout (true) and
     * launching capture (false). It turns false only when the bank layout is actually shown.
     */
    var firstStep = true//boolean use to decide wheter current proccess is first step or second step
    /**
     * Null until loadBankList gets a non-empty list. The bank field listener dereferences it with
     * !!, relying on the field having no items to click before the adapter is set.
     */
    var bankAdapter: BankAdapter? = null //holding bank adpater to populate listview with bank list api
    /**
     * lateinit, assigned in onCreate right after setContentView; every handler that reads it is
     * registered after that assignment.
     */
    lateinit var amountField: EditText //amount input field
    /**
     * Holds the off-screen receipt WebView from the moment its load starts until onPageFinished
     * has passed it to printWebView.
     */
    private var receiptWebView: WebView? = null
    /**
     * Display names from NPRDserviceType, in resource order. Both buttons reject spinner position
     * 0 and the listener ignores it, and the same index into NPRDservicePackage gives the RD
     * service package.
     */
    private var serviceTypes = ArrayList<String>()

    /**
     * Called only from the session-close callback in onBackPressed. It puts getResultMessage()
     * under msg and the session service type under Sertype, and sets RESULT_OK before finish so
     * the calling activity receives the result.
     */
    private fun finishWithResult() {
        val data = Intent()

        data.putExtra("msg", getResultMessage())
        data.putExtra("Sertype", AepsSession.getServiceType())
        setResult(RESULT_OK, data)
        finish()
        super.onBackPressed()
    }

    /**
     * Prints only on API 21 and above, because both createPrintDocumentAdapter(String) and the
     * print call are gated on LOLLIPOP. The !! on printManager holds because the LOLLIPOP check
     * implies the KITKAT one. "Document" is used as the print job name.
     */
    private fun printWebView(view: WebView) {
        val printManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSystemService(Context.PRINT_SERVICE) as PrintManager
        } else null

        val printAdapter =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) view.createPrintDocumentAdapter(
                "Document"
            ) else null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printManager!!.print(
                "Document",
                printAdapter!!,
                PrintAttributes.Builder().build()
            )
        }

    }

    /**
     * Builds one HTML page from the thirteen values, which the caller has already HTML-escaped,
     * and loads it into a WebView that is never added to the layout. The page is printed once
     * loading finishes. Each value is concatenated straight into its table cell, so the argument
     * order must match the caller's; Balance is last in the signature but is rendered above
     * Status.
     */
    private fun showReceipt(

        Member: String,
        TrnId: String,
        TrnType: String,
        TrnDate: String,
        Bnkm: String,
        CNo: String,
        UId: String,
        BRn: String,
        Status: String,
        Amt: String,
        CCharge: String,
        Tamt: String,
        Balance: String
    ) {
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // Printing waits until the page has loaded. Clearing the field afterwards means the
            // next showReceipt call starts from null.
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                receiptWebView = null
            }
        }

        // Fixed template with a logo from the app's assets folder, a horizontal rule between rows,
        // and each value in the third cell of its row. The Transaction ID row receives TRNID and
        // ARNO already joined by showTransactionStatus.
        val e =
            "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}\u200b.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head><body >" +
                    "<table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\">" +
                    "<tr><td style=\"border-bottom: none\"><table ><tr><td class=\"auto-style2\">&nbsp;</td>" +
                    "<td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td>" +
                    "</tr></table></td></tr><tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\">" +
                    "<tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">" + Member + "</td></tr>" +

                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td>" +
                    "<td id=\"txtTrnID\" colspan=\"1\">" + TrnId + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" />" +
                    "</td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td>" +
                    "<td id=\"txtTrnType\">" + TrnType + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +


                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:" +
                    "</td><td id=\"txtTrnDate\">" + TrnDate + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +


                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td><td class=\"auto-style2\">:" +
                    "</td><td id=\"txtBankName\" colspan=\"1\">" + Bnkm + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td><td class=\"auto-style2\">:" +
                    "</td ><td id=\"txtMobileNo\" colspan=\"1\">" + CNo + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +

                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:" +
                    "</td><td id=\"txtAadhaarNo\" colspan=\"1\">" + UId + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:" +
                    "</td><td id=\"txtBankRefNo\" colspan=\"1\">" + BRn + "</td></tr>" +

                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:" +
                    "</td><td id=\"txtBankRefNo\" colspan=\"1\">" + Balance + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +


                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td><td class=\"auto-style2\">:</td>" +
                    "<td id=\"txtStatus\">" + Status + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +


                    "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">" + Amt + "</td></tr>" +
                    "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td>" +
                    "<td class=\"auto-style2\">:</td><td id=\"txtSCharge\">" + CCharge + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">" + Tamt + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr><tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr>" +
                    "</table></body></html>"
        // Only starts the load; the print is triggered later from onPageFinished, not here.
        webView.loadDataWithBaseURL(null, e, "text/HTML", "UTF-8", null)
        // Stored after the load starts; onPageFinished sets it back to null.
        receiptWebView = webView

    }

    /**
     * Handles a RESULT_OK reply to the CAPTURE intent. A missing extras bundle is ignored, and an
     * empty PID_DATA or one without errCode 0 ends in an alert. Otherwise the confirmation text is
     * handed to act.k and submitTransaction is wired to act.t, so nothing is sent until that
     * handler runs.
     */
    private fun handleFingerprintResult(infodata: Intent) {
        val b = infodata.extras

        if (b != null) {
            // getString with a default gives "" when PID_DATA is absent, and the check below
            // treats that as an empty capture.
            pidData = b.getString("PID_DATA", "")//setting raw fparint data so that it will placed in request body

            //validating fingerprint data
            if (pidData != "" && pidData.isNotEmpty()) {
                // Lowercasing lets the errCode attribute match the lowercase pattern. Example:
                // <Resp errCode="0" ...> becomes <resp errcode="0" ...> and passes, while
                // errCode="1" fails and shows Capture Failed.
                if (pidData.lowercase(Locale.ROOT).contains(
                        "resp errcode=\"0\""
                    )
                ) {

                    //Showing Confirmation Dialog for user To Confirm Transactions
                    var message = ""
                    // Uses amountField's current text rather than the already parsed amount. If
                    // building the text throws, the alert is shown, message stays empty, and the
                    // flow still continues to the confirmation.
                    try {
                        message = "Please Confirm Transaction " + "\n                " +
                                "Amount : " + amountField.text + "\n                " +
                                "Bank : " + bankName + "\n                " + " "
                    } catch (e1: NullPointerException) {
                        e1.printStackTrace()
                        showAlert(
                            this,
                            this.resources.getString(R.string.nperror_occured),
                            R.drawable.nperror
                        )
                    }

                    // The errcode check above must run before this escaping, because escaping
                    // turns its quote characters into &quot; and the check would no longer match.
                    // From here on, pidData holds entity-escaped XML, and that is what goes into
                    // RDCI.
                    pidData = TextUtils.htmlEncode(pidData)

                    // The lambda given to t is the only caller of submitTransaction in this class;
                    // until it runs, the escaped PID XML just sits in pidData.
                    val act =
                        c.c.a.a.c_2(this)
                    act.m(AepsSession.getAppTitle())
                    act.k(message)
                    act.h(R.color.dialogInfoBackgroundColor)
                    act.j(R.drawable.ic_dialog_info, R.color.white)
                    act.g(true)
                    act.u(getString(R.string.dialog_ok_button))
                    act.w(R.color.dialogInfoBackgroundColor)
                    act.v(R.color.white)
                    act.t {
                        submitTransaction()
                    }
                    act.n()


                }// else Intent Error Responce mean Capture Failed

                else {
                    // PID_DATA is present but has no errCode 0. pidData keeps the raw XML and
                    // firstStep stays false, so the next buttonConfirm tap goes straight to a new
                    // INFO request and capture.
                    showAlert(this@NPAdharpay, "Capture Failed", R.drawable.nperror)
                } //Else For Checking error in response during capture

            }   //Else Block Catch Empty FingerPrint Data
            else {
                showAlert(
                    this@NPAdharpay,
                    "Empty data capture , please try again",
                    R.drawable.nperror
                )
            }
        }
    }

    /**
     * Packs session keys from AepsSession, the form fields, the picked bank, amount, location and
     * the escaped PID XML into a JSON object, then Base64-encodes its text and hands it to
     * postAepsRequest. A failing put is only logged, so the request still goes out with the keys
     * added before the failure.
     */
    private fun submitTransaction() {
        val jsonReq = JSONObject()
        try {
            jsonReq.put("SSNID", AepsSession.getSessionId())
            jsonReq.put("ASKEY", AepsSession.getAuthKey())
            jsonReq.put("Method", method)
            // The Editable is put as it is; JSONObject writes values that are not JSON types
            // through toString, so UID and CNO end up as the typed text.
            jsonReq.put("UID", findViewById<EditText>(R.id.npet_uid).text)
            jsonReq.put("CNO", findViewById<EditText>(R.id.npet_mobile).text)
            jsonReq.put("BIN", bankId)
            jsonReq.put("BNM", bankName)
            jsonReq.put("AMT", amount)
            jsonReq.put("TMD", "31")
            jsonReq.put("LAT", AepsSession.getLatitude())
            jsonReq.put("LNG", AepsSession.getLongitude())
            // Escaping leaves leading and trailing whitespace unchanged, so trimming here trims
            // the same characters as trimming the raw capture would.
            jsonReq.put("RDCI", pidData.trim())

        } catch (e: Exception) {
            e.printStackTrace()
        }


        //converting json request to base 64 String
        val json = jsonReq.toString()
        // Example: a JSON text of {} becomes e30= followed by a newline. The !! below does not
        // throw, because base64Encode returns the encoder's non-null string.
        val base64 = base64Encode(json)

        // this.method is needed because this local shadows the field; with the field at "5", the
        // query suffix is &Method=5.
        val method = "&Method=" + this.method

        //Calling transaction Api call
        postAepsRequest(method, base64!!)//Triggering Transaction Api

    }

    /**
     * Handles a RESULT_OK reply to the INFO intent, which both buttons send. RD_SERVICE_INFO
     * containing NOTREADY, or an empty value, stops with an alert. Otherwise firstStep decides the
     * next step: on the first pass the bank layout and buttonConfirm are revealed, and on later
     * passes PidOptions are built and the CAPTURE intent goes to the same devicePackage.
     */
    private fun handleServiceInfo(serviceIntent: Intent) {
        val b = serviceIntent.extras
        if (b != null) {
            //reading aeps service Info
            val info = b.getString("RD_SERVICE_INFO", "")
            // With a default, getString returns "" rather than null for a missing key. An absent
            // RD_SERVICE_INFO therefore passes the NOTREADY test and reaches the emptiness check
            // below, which shows nprdservicestatusother.
            if (info != null) {
                if (info.contains(
                        "NOTREADY"
                    )
                ) {//info state which service is currently been selected its State like 'Ready'
                    showAlert(
                        this@NPAdharpay,
                        this@NPAdharpay.getString(R.string.nprdservicestatus),
                        R.drawable.nperror
                    )
                } else {

                    //reading service info again
                    val serviceInf = b.getString("RD_SERVICE_INFO", "")
                    if (serviceInf == null || serviceInf == "" || serviceInf.isEmpty()) {
                        showAlert(
                            this@NPAdharpay,
                            this@NPAdharpay.getString(R.string.nprdservicestatusother),
                            R.drawable.nperror
                        )
                    } else if (firstStep) {//firstStep is true on start
                        // Both conditions must hold for the step to advance. If the layout is
                        // already visible or bankList is empty, nothing changes and firstStep
                        // stays true, so the tap has no visible effect.
                        if (findViewById<LinearLayout>(R.id.llbank).visibility == View.GONE
                            && bankList.size > 0
                        ) {

                            findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.GONE
                            findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llbank).visibility = View.VISIBLE
                            firstStep = false
                        }
                    } else {
                        //FingerPrint Service Requested Package action hand Intent Preparing
                        try {
                            // Narrowed to the same package as the INFO request, so device info and
                            // capture come from one RD service app.
                            val intent2 = Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                            intent2.setPackage(this.devicePackage)

                            //custom options come from the additional_info block of the device info
                            var customOpts = ""
                            try {
                                // A missing DEVICE_INFO gives "", so customOpts stays empty.
                                // Example: ...<additional_info><Param name="a"
                                // value="b"/></additional_info>... gives <Param name="a"
                                // value="b"/>. The 17 is the length of <additional_info>, so the
                                // first substring starts just past the opening tag.
                                val deviceInfo = b.getString("DEVICE_INFO", "")!!
                                if (deviceInfo.contains("<additional_info>")) {
                                    customOpts = deviceInfo
                                    customOpts = customOpts.substring(
                                        customOpts.indexOf(
                                            "<additional_info>"
                                        ) + 17
                                    )
                                    // Cuts at the first closing tag after the opening one. If no
                                    // closing tag exists, indexOf gives -1 and substring throws;
                                    // the catch logs it, and customOpts keeps everything after the
                                    // opening tag.
                                    customOpts = customOpts.substring(
                                        0,
                                        customOpts.indexOf("</additional_info>")
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // Only CustOpts varies between captures, and every other attribute is
                            // fixed text. customOpts is inserted without escaping, so it must be
                            // well-formed XML or empty for the options to parse.
                            val pidOptions =
                                "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>$customOpts</CustOpts></PidOptions>"


                            intent2.putExtra("PID_OPTIONS", pidOptions)
                            // The reply comes back to onActivityResult under captureRequestCode
                            // and continues in handleFingerprintResult. A launch failure is only
                            // logged.
                            this.startActivityForResult(
                                Intent.createChooser(
                                    intent2,
                                    "Select app for fingerprint capture"
                                ), captureRequestCode

                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        } else {
            // Reached only when the INFO reply carried no extras at all; the flow state is left
            // unchanged.
            Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Interprets the reply to the record request. STCODE 0 with an object STMSG becomes a receipt,
     * and STCODE 0 with a non-object STMSG, or any other STCODE, shows STMSG in an alert. A
     * missing key, an STCODE that can't be read as an int, or a non-numeric AMT or CCF throws into
     * the catch, which shows nperror_occured.
     */
    private fun showTransactionStatus(jsonObject: JSONObject) {
        try {

            val stcode = jsonObject.getInt("STCODE")

            if (stcode == 0) {
                val stmsg: Any = jsonObject.get("STMSG")
                if (stmsg is JSONObject) {
                    val TrnOBJ = jsonObject.getJSONObject("STMSG")

                    // Example: AMT "500" and CCF "10" give 510.0, so Total amount shows 510.0
                    // while Amount shows 500 exactly as sent.
                    val totalAmount = TrnOBJ.getString("AMT")
                        .toDouble() + TrnOBJ.getString("CCF").toDouble()

                    val tFRNM = TrnOBJ.getString("FRNM").trim()
                    val tTRANID = TrnOBJ.getString("TRNID").trim()
                    val tARNO = TrnOBJ.getString("ARNO").trim()
                    // Both ids share the Transaction ID row; for example, T1 and A2 become "T1 |
                    // A2".
                    val tTRANIDNM = "$tTRANID | $tARNO"
                    val tTRNTYP = TrnOBJ.getString("TRNTYP").trim()
                    val tTRNDATE = TrnOBJ.getString("TRNDATE").trim()
                    val tBNKM = TrnOBJ.getString("BKNM").trim()
                    val tMOBNO = TrnOBJ.getString("CMOBNO").trim()
                    val tAADHARNO = TrnOBJ.getString("UIDVID").trim()
                    val tBankRefNo = TrnOBJ.getString("BRNO").trim()
                    val tSTATUS = TrnOBJ.getString("STATUS").trim()
                    val tAMT = TrnOBJ.getString("AMT").trim()
                    val tSCharge = TrnOBJ.getString("CCF").trim()
                    val tTAmt = totalAmount.toString()
                    val tBalance = TrnOBJ.getString("ABL").trim()


                    // Every value is escaped before it reaches showReceipt, which concatenates
                    // them into the page as they are; the order must match showReceipt's
                    // parameters, with Balance last.
                    showReceipt(
                        TextUtils.htmlEncode(tFRNM),
                        TextUtils.htmlEncode(tTRANIDNM),
                        TextUtils.htmlEncode(tTRNTYP),
                        TextUtils.htmlEncode(tTRNDATE),
                        TextUtils.htmlEncode(tBNKM),
                        TextUtils.htmlEncode(tMOBNO),
                        TextUtils.htmlEncode(tAADHARNO),
                        TextUtils.htmlEncode(tBankRefNo),
                        TextUtils.htmlEncode(tSTATUS),
                        TextUtils.htmlEncode(tAMT),
                        TextUtils.htmlEncode(tSCharge),
                        TextUtils.htmlEncode(tTAmt), TextUtils.htmlEncode(tBalance)
                    )

                } else {
                    val message = jsonObject.getString("STMSG")
                    showAlert(this, message, R.drawable.nperror)
                }
            } else {
                val message = jsonObject.getString("STMSG")
                showAlert(this, message, R.drawable.nperror)
            }


        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, resources.getString(R.string.nperror_occured), R.drawable.nperror)
        }
    }

    /**
     * Called only from the t handler on the Success path of postAepsRequest, with the reply's
     * TrnID. It sends the NPWAAEPSTRD body through callService and passes whatever JSON reaches
     * onResponse to showTransactionStatus; trnId goes into the body unchanged.
     */
    private fun fetchTransactionRecord(trnId: String) {

        val body = "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>${trnId}</TID>"

        callService(
            body,
            "NPWA_AEPSTrnRecData",
            "AppService.asmx",
            this,
            object : ApiCallback {

                override fun onResponse(jsonObject: JSONObject) {
                    super.onResponse(jsonObject)
                    showTransactionStatus(jsonObject)
                }


            })


    }

    /**
     * Called once, from onCreate, with &Method=1 and an empty body. A reply starting with [ is
     * read as an array of objects with IIN (long) and BankName, appended to bankList and bound to
     * the bank field through a new BankAdapter. Any other reply is shown as an alert.
     */
    private fun loadBankList(wholePath: String, body: String) {
        this.showProgressDialog(this)
        // wholePath is appended after the ?, so callers pass it with a leading &, giving for
        // example ?&Method=1.
        val path = "https://api.aeps-gateway.example/NPWAPI/AEPS1Service.ashx?$wholePath"
        val request =
            c.b.a_2.b(path)

        request.y(
            c.b.c.e_2.MEDIUM
        )
        request.s(body)
        // Override a closes the progress dialog and shows the value named error; override b parses
        // the string reply.
        request.v().p(object : c.b.g.p {
            override fun a(error: c.b.e.a_2) {
                dismissProgressDialog()
                showAlert(this@NPAdharpay, error.toString(), R.drawable.nperror)
            }

            override fun b(sRresponse: String) {

                // The first character decides the handling: [ means a JSON array of banks, and
                // anything else, including an empty string, is shown as text.
                if (sRresponse.startsWith("[")) {

                    val jdata = JSONArray(sRresponse)

                    for (i in 0 until jdata.length()) {
                        val jdata2: JSONObject = jdata.getJSONObject(i)
                        val b: BankInfo = BankInfo()
                        b.iin = jdata2.getLong("IIN")
                        b.bankName = jdata2.getString("BankName")
                        bankList.add(b)
                    }
                    // The adapter is created only for a non-empty list, so bankAdapter stays null
                    // and npaepsaddmoney_btn keeps refusing to start while no bank has loaded.
                    if (bankList.size > 0) {
                        bankAdapter =
                            BankAdapter(this@NPAdharpay, R.layout.np_listview_raw, bankList)
                        findViewById<AutoCompleteTextView>(R.id.bankList).setAdapter(bankAdapter)

                    }

                } else {
                    showAlert(
                        this@NPAdharpay,
                        sRresponse,
                        R.drawable.nperror
                    )

                }
                // Runs after both branches, so a text reply also closes the dialog.
                dismissProgressDialog()


            }

        })


    }

    /**
     * Filled only by loadBankList; npaepsaddmoney_btn and handleServiceInfo both need it non-empty
     * before the bank step can appear.
     */
    val bankList = ArrayList<BankInfo>()
    /**
     * Passes the Base64 payload, under the name CData, to the request for the transaction
     * endpoint, with wholePath appended to the query. JSON with a non-null Success asks about a
     * receipt, JSON with a non-null Error shows that error, other JSON is shown with its braces
     * stripped, and non-JSON text is shown as it is. Every message shown has a t or p handler that
     * clears the form, bank, amount and pidData and sets firstStep back to true.
     */
    private fun postAepsRequest(wholePath: String, cData: String) {
        this.showProgressDialog(this)
        val path = "https://api.aeps-gateway.example/NPWAPIWH/AEPS1Service.ashx?$wholePath"
        val request =
            c.b.a_2.b(path)

        request.y(
            c.b.c.e_2.MEDIUM
        )
        request.w("application/text")
        request.t(
            "CData",
            cData
        )
        request.v().p(object : c.b.g.p {

            override fun a(error: c.b.e.a_2) {
                dismissProgressDialog()
                showAlert(
                    this@NPAdharpay,
                    "Anerror${error.c()}",
                    R.drawable.nperror
                )
            }

            override fun b(sRresponse: String) {
                // dismissProgressDialog runs before JSONObject parses the text, so the dialog is
                // already closed if parsing throws.
                if (sRresponse.startsWith("{")) {
                    dismissProgressDialog()
                    val jsonRes = JSONObject(sRresponse)
                    // Android's JSONObject.getString turns a JSON null into the text "null", so
                    // comparing with "null" separates a real message from a null field. Example:
                    // {"Success":null,"Error":"Low balance"} goes to the Error branch below; if
                    // Error is also absent or null, nothing is shown and firstStep stays false.
                    if (jsonRes.has("Success")) {

                        if (jsonRes.getString("Success") != "null") {

                            //asking whether the user wants a receipt
                            val message = jsonRes.getString("Success") +
                                    "\n DO you want reciept ?"

                            val act = c.c.a.a.c_2(
                                this@NPAdharpay
                            )
                            act.m(AepsSession.getAppTitle())
                            act.k(message)
                            act.h(R.color.dialogSuccessBackgroundColor)
                            act.j(R.drawable.ic_success, R.color.white)
                            act.g(true)
                            act.u(getString(R.string.dialog_yes_button))
                            act.q(getString(R.string.dialog_no_button))
                            act.s(R.color.dialogInfoBackgroundColor)
                            act.w(R.color.dialogInfoBackgroundColor)
                            act.v(R.color.white)
                            act.r(R.color.white)
                            // The reset runs as soon as fetchTransactionRecord has started its
                            // request, not after the record arrives; the receipt is built from the
                            // server's record, so it does not need the cleared fields.
                            act.t {
                                if (jsonRes.has("TrnID")) {
                                    val rrn = jsonRes.getString("TrnID")

                                    fetchTransactionRecord(rrn)


                                }
                                method = "5"
                                amountField.setText("")

                                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                    View.VISIBLE
                                findViewById<Button>(R.id.buttonConfirm).visibility =
                                    View.GONE
                                findViewById<EditText>(R.id.npet_uid).setText("")
                                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                bankName = ""
                                bankId = 0
                                amount = 0
                                pidData = ""
                                // Only this handler and the p handler below tick both consent
                                // boxes again; the other reset handlers leave them as they are.
                                findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked =
                                    true
                                findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked =
                                    true
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                findViewById<EditText>(R.id.npet_uid).requestFocus()
                                firstStep = true
                            }
                            // Same reset as the t handler, but without fetching a record and
                            // without setting method back to "5".
                            act.p {
                                amountField.setText("")

                                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                    View.VISIBLE
                                findViewById<Button>(R.id.buttonConfirm).visibility =
                                    View.GONE
                                findViewById<EditText>(R.id.npet_uid).setText("")
                                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                bankName = ""
                                bankId = 0
                                amount = 0
                                pidData = ""
                                findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked =
                                    true
                                findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked =
                                    true
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                findViewById<EditText>(R.id.npet_uid).requestFocus()
                                firstStep = true

                            }
                            act.n()




                        } else {
                            //Else For Checking error in response got from service api
                            if (jsonRes.has("Error")) {
                                // A null Error here means neither Success nor Error carried text,
                                // and nothing is shown.
                                if (jsonRes.getString("Error") != "null") {
                                    val act =
                                        c.c.a.a.c_2(
                                            this@NPAdharpay
                                        )
                                    act.m(AepsSession.getAppTitle())
                                    act.k(jsonRes.getString("Error"))
                                    act.h(R.color.dialogErrorBackgroundColor)
                                    act.j(R.drawable.ic_dialog_error, R.color.white)
                                    act.g(true)
                                    act.u(getString(R.string.dialog_ok_button))
                                    act.w(R.color.dialogErrorBackgroundColor)
                                    act.v(R.color.white)
                                    act.t {
                                        method = "5"
                                        amountField.setText("")

                                        findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                            View.VISIBLE
                                        findViewById<Button>(R.id.buttonConfirm).visibility =
                                            View.GONE
                                        findViewById<EditText>(R.id.npet_uid).setText("")
                                        findViewById<EditText>(R.id.npet_mobile).setText("")
                                        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                        bankName = ""
                                        bankId = 0
                                        amount = 0
                                        pidData = ""
                                        findViewById<EditText>(R.id.npet_mobile).setText("")
                                        findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                        findViewById<LinearLayout>(R.id.llbank).visibility =
                                            View.GONE
                                        findViewById<EditText>(R.id.npet_uid).requestFocus()
                                        firstStep = true
                                    }

                                    act.n()
                                }
                            }
                        }


                    } else {
                        // No Success key. A non-null Error is shown with a reset handler; an Error
                        // that is null shows nothing and leaves the form and firstStep as they
                        // were.
                        if (jsonRes.has("Error")) {
                            if (jsonRes.getString("Error") != "null") {
                                val act =
                                    c.c.a.a.c_2(
                                        this@NPAdharpay
                                    )
                                act.m(AepsSession.getAppTitle())
                                act.k(jsonRes.getString("Error"))
                                act.h(R.color.dialogErrorBackgroundColor)
                                act.j(R.drawable.ic_dialog_error, R.color.white)
                                act.g(true)
                                act.u(getString(R.string.dialog_ok_button))
                                act.w(R.color.dialogErrorBackgroundColor)
                                act.v(R.color.white)
                                act.t {
                                    amountField.setText("")

                                    findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                        View.VISIBLE
                                    findViewById<Button>(R.id.buttonConfirm).visibility =
                                        View.GONE
                                    findViewById<EditText>(R.id.npet_uid).setText("")
                                    findViewById<EditText>(R.id.npet_mobile).setText("")
                                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                    bankName = ""
                                    bankId = 0
                                    amount = 0
                                    pidData = ""
                                    findViewById<EditText>(R.id.npet_mobile).setText("")
                                    findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                    findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                                    firstStep = true
                                }
                                act.n()
                            }
                        } else {
                            // Example: {"Msg":"Pending"} is shown as "Msg":"Pending". Every brace
                            // is removed, including any inside values.
                            val f = sRresponse.replace("{", "").replace("}", "")


                            val act =
                                c.c.a.a.c_2(
                                    this@NPAdharpay
                                )
                            act.m(AepsSession.getAppTitle())
                            act.k(f)
                            act.h(R.color.dialogInfoBackgroundColor)
                            act.j(R.drawable.ic_dialog_info, R.color.white)
                            act.g(true)
                            act.u(getString(R.string.dialog_ok_button))
                            act.w(R.color.dialogInfoBackgroundColor)
                            act.v(R.color.white)
                            act.t {
                                amountField.setText("")

                                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                    View.VISIBLE
                                findViewById<Button>(R.id.buttonConfirm).visibility =
                                    View.GONE
                                findViewById<EditText>(R.id.npet_uid).setText("")
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                bankName = ""
                                bankId = 0
                                amount = 0
                                pidData = ""
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                findViewById<EditText>(R.id.npet_uid).requestFocus()
                                firstStep = true
                            }
                            act.n()
                        }
                    }


                } else {
                    // A reply not starting with {, such as plain text, is shown unchanged and has
                    // the same reset in its t handler.
                    dismissProgressDialog()
                    val act =
                        c.c.a.a.c_2(
                            this@NPAdharpay
                        )
                    act.m(AepsSession.getAppTitle())
                    act.k(sRresponse)
                    act.h(R.color.dialogInfoBackgroundColor)
                    act.j(R.drawable.ic_dialog_info, R.color.white)
                    act.g(true)
                    act.u(getString(R.string.dialog_ok_button))
                    act.w(R.color.dialogInfoBackgroundColor)
                    act.v(R.color.white)
                    act.t {
                        amountField.setText("")

                        findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                            View.VISIBLE
                        findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                        findViewById<EditText>(R.id.npet_uid).setText("")
                        findViewById<EditText>(R.id.npet_mobile).setText("")
                        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                        bankName = ""
                        bankId = 0
                        amount = 0
                        pidData = ""
                        findViewById<EditText>(R.id.npet_mobile).setText("")
                        findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                        findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                        findViewById<EditText>(R.id.npet_uid).requestFocus()
                        firstStep = true
                    }

                    act.n()
                }


            }
        })

    }


    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which inserts a line break every 76 output
     * characters and adds one at the end. Example: {} encodes to e30= plus a newline.
     */
    fun base64Encode(encodeMe: String): String? {
        return Base64.encodeToString(encodeMe.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
    }

    /**
     * progressDialog is replaced on every call, so dismissProgressDialog only reaches the most recent one.
     */
    override fun showProgressDialog(context: Context) {//Open Control for showing Progress Indicator while Requesting Api ion background
        try {
            // A new dialog is created on each call. Its window background is made transparent so
            // only npprogress_dialog shows, and only a ClassCastException is caught and turned
            // into an alert.
            progressDialog = ProgressDialog(context)
            progressDialog.show()
            if (progressDialog.window != null) {
                progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            }
            progressDialog.setContentView(R.layout.npprogress_dialog)
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showAlert(
                context,
                context.resources.getString(R.string.nperror_occured),
                R.drawable.nperror
            )
        }
    }

    /**
     * showProgressDialog must have run at least once before this. progressDialog is lateinit, and
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    override fun dismissProgressDialog() { //Close Control for hiding Progress Indicator while Requesting Api ion background
        // The isShowing check lets the handlers in loadBankList and postAepsRequest call this
        // without tracking whether the dialog is still open.
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * discoverRequestCode (7006) answers the INFO intent and captureRequestCode (7000) answers
     * the CAPTURE intent. Any other result code, including a cancel, shows an error and leaves the
     * state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // A RESULT_OK reply with null data does nothing, leaving the flow where it was.
        if (resultCode == RESULT_OK) { //ResultCode for device Capture Intent DataPacket

            if (requestCode == captureRequestCode) {//Fingerprint Capture Condition required

                if (data != null) {
                    handleFingerprintResult(data)//Handle Result Data To Step Two Of FingerPrint

                }


            } else if (requestCode == discoverRequestCode) {
                /*Service Ask Request Code Check That its Child Package Are available for
                 fetching Fingerprint Device Info
                 */

                if (data != null) {
                    handleServiceInfo(data)//Handle services Info through Intents Packet
                }


            }


        } else {
            var errorMessage = ""
            if (requestCode == captureRequestCode) {
                errorMessage = "Fingerprint capture failed! , please try again"
            } else if (requestCode == discoverRequestCode) {
                errorMessage = "Service Discovery Failed! , please try again"
            } else {
                errorMessage = "Something went wrong! , please try again"
            }
            showAlert(
                this,
                errorMessage,
                R.drawable.nperror
            )
        }
    }


    /**
     * With an active session and a non-empty service type, the session is closed on the server
     * and the result is returned only once the reply arrives. Otherwise the parent handler
     * finishes this screen and the home page is started.
     */
    override fun onBackPressed() {
        if (AepsSession.isSessionActive() && AepsSession.getServiceType() != "") {
            //session close
            val body = "<REQTYPE>NPWASC</REQTYPE>"

            // The screen stays open until the session-close reply reaches onResponse, which calls
            // finishWithResult.
            callService(
                body,
                "NPWA_SessionClose",
                "AppService.asmx",
                this,
                object : ApiCallback {

                    override fun onResponse(jsonObject: JSONObject) {
                        super.onResponse(jsonObject)
                        finishWithResult()

                    }

                })

        } else {
            // overridePendingTransition follows startActivity so the pull_in_left and
            // push_out_right pair applies to this switch.
            super.onBackPressed()
            startActivity(Intent(this@NPAdharpay, NPHomePage::class.java))
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        }
    }


    /**
     * Colors the action bar from the session, then wires the service spinner, the bank field, the
     * amount quick-picks and both buttons, and starts the bank list load. npaepsaddmoney_btn
     * starts the first step, and buttonConfirm, revealed by handleServiceInfo, starts the second.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aeps)


        //setting color pallete in action bar
        val colorCode = AepsSession.getColorCode()
        // Color.parseColor throws IllegalArgumentException on an unrecognized code, so the session
        // must supply a form such as #RRGGBB.
        val color = Color.parseColor(colorCode)
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)


        this.amountField = findViewById<EditText>(R.id.npet_walletamount)
        val serviceTypeMap = HashMap<String, String>() //HashMaping data at run time i.e
        //actual Servicename to Service Provider Name And Display To user Service Selection
        //-spinner


        //getting service arrays from resources
        val serviceType = resources.getStringArray(R.array.NPRDserviceType)
        val servicePackageName = resources.getStringArray(R.array.NPRDservicePackage)

        serviceTypes = ArrayList(listOf(*serviceType))
        val statusOption = resources.getStringArray(R.array.np_statusttOption)

        val sttOptionList = ArrayList(listOf(*statusOption))
        sttOptionList.remove("All Type")


        //hashmap logic for getting name of service and its providers
        for (i in serviceType.indices) {
            // Pairs the two arrays by index, so NPRDservicePackage needs at least as many entries
            // as NPRDserviceType; a repeated display name keeps the last package.
            serviceTypeMap[serviceType[i]] = servicePackageName[i]
        }


        val serviceOptionAdapter = ServiceTypeAdapter(
            this,
            R.layout.np_listview_raw,
            R.id.desc,
            serviceTypes
        )


        val serviceOption = findViewById<Spinner>(R.id.npserviceOption)
        serviceOption.adapter = serviceOptionAdapter

        findViewById<Spinner>(R.id.sp_trntype).visibility = View.GONE
        findViewById<TableLayout>(R.id.cardTable2).visibility = View.GONE

        // Restores the spinner to the position of the stored package; a stored value matching no
        // entry leaves the spinner where it is. devicePackage itself is set only by the listener
        // below.
        for (i in servicePackageName.indices) {
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            val sPackagename =
                sharedPref.getString(getString(R.string.np_selectedservies), "")!!

            if (sPackagename.equals(servicePackageName[i].toString())) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(i)
            }
        }

        findViewById<AutoCompleteTextView>(R.id.bankList)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?,
                position: Int, id: Long,
            ) {
                // bankAdapter!! relies on the adapter set by loadBankList, and position indexes
                // the adapter's current items. A picked bank sets both bankId (its iin) and
                // bankName, which the request and the confirmation message use.
                if (bankAdapter!!.count > 0) {
                    if (bankAdapter!!.getItem(position)!!.bankName != null) {
                        bankId = bankAdapter!!.getItem(position)!!.iin
                        bankName = bankAdapter!!.getItem(position)!!.bankName

                        findViewById<AutoCompleteTextView>(R.id.bankList).setText(bankName)
                        findViewById<TextView>(R.id.txnbank).text = bankName
                    } else {
                        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                        findViewById<TextView>(R.id.txnbank).text = ""
                    }
                } else {
                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                    findViewById<TextView>(R.id.txnbank).text = ""

                }
            }
        }

        serviceOption.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, selectedItemView: View, position: Int, id: Long,
            ) {
                // Position 0 counts as no choice: devicePackage keeps its previous value and only
                // the bank label is cleared.
                if (position > 0) {
                    val str: String =
                        findViewById<Spinner>(R.id.npserviceOption).selectedItem
                            .toString()

                    // !! throws if the display name has no package in serviceTypeMap. The choice
                    // is saved in this activity's preferences so onCreate can restore it next
                    // time.
                    this@NPAdharpay.devicePackage = serviceTypeMap[str]!!

                    val sharedPref = getPreferences(Context.MODE_PRIVATE) ?: return
                    with(sharedPref.edit()) {
                        putString(getString(R.string.np_selectedservies), devicePackage)
                        apply()
                    }
                } else {
                    findViewById<TextView>(R.id.txnbank).text = ""
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }


        // Second step. It checks the Aadhaar field, the device type, a 10-character mobile number
        // and both consents, then sends the INFO intent again; because firstStep is now false,
        // handleServiceInfo goes on to capture.
        findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            // An empty field leaves amount unchanged. Non-digits or values beyond the Int range
            // give 0.
            if (amountField.text.toString().isNotEmpty()) {
                amount = amountField.text.toString().toIntOrNull() ?: 0
            }

            if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                showAlert(
                    this,
                    this.resources.getString(R.string.plsenteraaharno),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else {
                if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                    showAlert(
                        this,
                        "Please Select Device Type",
                        R.drawable.nperror
                    )
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()

                } else {
                    // Only the length is checked: 98765 is rejected, and any 10 characters pass.
                    if (findViewById<EditText>(R.id.npet_mobile).text.toString().isEmpty() || findViewById<EditText>(
                            R.id.npet_mobile
                        ).text.toString().length != 10
                    ) {
                        showAlert(
                            this,
                            this.resources.getString(R.string.plsentermobileno),
                            R.drawable.nperror
                        )
                        findViewById<EditText>(R.id.npet_uid).requestFocus()
                    } else {

                        if (!findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked) {

                            showAlert(
                                this,
                                "Please Accept Agent Consent.",
                                R.drawable.nperror
                            )

                        } else if (!findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked) {

                            showAlert(
                                this,
                                "Please Accept Customer Consent.",
                                R.drawable.nperror
                            )

                        } else {


                            //Calling for service Ask Class Intents
                            //This Intents triggers Intents To its Child Package

                            try {
                                // The reply goes to handleServiceInfo under discoverRequestCode. A
                                // launch failure is only logged, and no message is shown.
                                val intent1 = Intent("in.gov.uidai.rdservice.fp.INFO")
                                intent1.setPackage(this.devicePackage)
                                startActivityForResult(
                                    Intent.createChooser(
                                        intent1,
                                        "Select app for fingerprint capture"
                                    ), discoverRequestCode
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }


        // The quick-pick labels only fill amountField; amount is parsed from it later, when
        // buttonConfirm is tapped.
        findViewById<TextView>(R.id.fivehundred).setOnClickListener {


            amountField.setText(this.resources.getString(R.string._500))

        }
        findViewById<TextView>(R.id.thousand).setOnClickListener {
            amountField.setText(this.resources.getString(R.string._1500))
        }
        findViewById<TextView>(R.id.hundred).setOnClickListener {
            amountField.setText(this.resources.getString(R.string._1000))
        }
        findViewById<TextView>(R.id.txt_twothousand).setOnClickListener {
            amountField.setText(this.resources.getString(R.string._2000))
        }

        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener {
            amountField.setText(this.resources.getString(R.string._3000))
        }
        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener {
            amountField.setText(this.resources.getString(R.string._5000))
        }


        // Started before the buttons are wired. Until its reply fills bankList, npaepsaddmoney_btn
        // stops at the bank list alert.
        loadBankList("&Method=1", "")

        //setting onclick To addmoney button First Step
        findViewById<Button>(R.id.npaepsaddmoney_btn).setOnClickListener {

            // First step. It checks Aadhaar, mobile number, device type and a loaded bank list,
            // then sends the INFO intent; handleServiceInfo sees firstStep true and reveals the
            // bank step instead of capturing.
            if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                showAlert(
                    this,
                    this.resources.getString(R.string.plsenteraaharno),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else {
                if (findViewById<EditText>(R.id.npet_mobile).text.toString().isEmpty() || findViewById<EditText>(
                        R.id.npet_mobile
                    ).text.toString().length != 10
                ) {
                    showAlert(
                        this,
                        this.resources.getString(R.string.plsentermobileno),
                        R.drawable.nperror
                    )
                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                } else {
                    if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                        showAlert(
                            this,
                            "Please Select Device Type",
                            R.drawable.nperror
                        )
                        findViewById<Spinner>(R.id.npserviceOption).requestFocus()

                    } else {
                        if (bankList.size == 0) {
                            showAlert(
                                this,
                                "Bank List is Not Found Please Try After Some time",
                                R.drawable.nperror
                            )
                            findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                        } else {
                            // An exception from startActivityForResult is only logged, so a launch
                            // failure leaves the screen unchanged and shows no message.
                            try {
                                val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                                intent.setPackage(this.devicePackage)
                                startActivityForResult(
                                    Intent.createChooser(
                                        intent,
                                        "Select app for fingerprint capture"
                                    ), discoverRequestCode
                                )//triggering device info intents to its child Packages
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                }
            }

        }


    }
}
