/*
 * Runs an operator's Aadhaar e-KYC on one screen. It checks a typed Aadhaar number and
 * authenticates it by mobile OTP, face capture or fingerprint capture; on success it shows bank
 * fields, whose values are sent with the returned identity data to a KYC update endpoint. Every
 * successful path ends in parseAuthData, which fills the shared profile fields that updateEkycinfo
 * later reads, so the update must follow a successful authentication. Face and finger captures
 * come back through onActivityResult under separate request codes before their network calls are
 * made. All HTTP traffic goes through one Volley queue created in onCreate, and progress notes go
 * to a log file stream that is closed in onDestroy.
 */
package org.calnenor.pmjay.operator.activity

import android.app.AlertDialog
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.nha.pmam.utils.faceauthPidData.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import org.json.JSONException
import org.json.JSONObject
import org.calnenor.pmjay.AccessTokenCallback
import org.calnenor.pmjay.CustomToolbarBaseActivity
import org.calnenor.pmjay.R
import org.calnenor.pmjay.activity.utility.ConnectivityReceiver
import org.calnenor.pmjay.activity.utility.Logger
import org.calnenor.pmjay.operator.Constants
import org.calnenor.pmjay.operator.faceauthPidData.CaptureResponse
import org.calnenor.pmjay.operator.utils.SharedPreferenceUtils
import org.calnenor.pmjay.operator.utils.Utility
import org.calnenor.pmjay.operator.utils.VerhoeffAlgorithm

/**
 * Implements AccessTokenCallback, so getTokenSuccess can hand a received token to whichever step's
 * flag is set. The screen swaps authenticationLayout for llsubmitDetails once identity data has
 * been parsed.
 */
class KycOpearatiorActivity : CustomToolbarBaseActivity(), AccessTokenCallback {

    /**
     * Countdown started after an OTP is sent. A successful verify cancels it, so it must have been
     * started before a verify call succeeds.
     */
    private var countDt: CountDownTimer? = null
    private lateinit var progressLayout: ConstraintLayout
    private lateinit var btnsubmitEkyc : Button
    private lateinit var llsubmitDetails : LinearLayout
    private lateinit var reBankAccNumEt: EditText
    private lateinit var bankAccNumEt : EditText
    private lateinit var bankIfscEt: AutoCompleteTextView
    private lateinit var bankNameTv: AutoCompleteTextView
    private lateinit var logFile: File
    /**
     * Open stream to logFile. Every write uses a null-checked call, so if opening failed in
     * onCreate, or after onDestroy, the writes are skipped without error.
     */
    private var osw: FileOutputStream? = null


    private val TAG = "KycOpearatiorActivity"
    /**
     * Request code for fingerprint capture, matched in onActivityResult. It differs from
     * CAPTURE_REQ_CODE (123), which is used for face capture, so the two results never mix.
     */
    private val callBioMetricDeviceRequest = 1122
    /**
     * Raw PID text returned by the fingerprint device under the PID_DATA extra. It is reset before
     * each read and base64-encoded in bioAuthRequest.
     */
    private var pidData = ""
    private lateinit var editUdi: EditText
    private lateinit var btnEKyc: AppCompatButton
    private lateinit var btnReset: AppCompatButton
    private lateinit var etotp: EditText
    private lateinit var ekyc_spinner: AppCompatSpinner
    private lateinit var authenticationLayout: LinearLayout
    private lateinit var backBtn: AppCompatImageView
    private lateinit var noDeviceLbl: AppCompatTextView
    /**
     * Aadhaar digits with spaces, plus and minus signs removed, so "1234 5678 9012" becomes
     * "123456789012". parseAuthData later overwrites it with the uid from the server response.
     */
    private var enteredAadhaar = ""
    private lateinit var sharedPreferenceUtils: SharedPreferenceUtils
    private lateinit var termConditionCheckBox: AppCompatCheckBox
    private lateinit var resendOtpBtn: AppCompatTextView
    /**
     * Numeric method code sent as aadhaar_ekyctype: 1 for Mobile OTP, 2 for Finger Auth, 3 for
     * Face, and 0 until a method is picked.
     */
    private var eKycType = 0
    /**
     * Parsed face-capture result. Because it is lateinit, the face branch of getTokenSuccess may
     * read it only after onActivityResult has assigned it.
     */
    private lateinit var response: CaptureResponse
    /**
     * These flags are consulted by getTokenSuccess in a fixed order. Each matching network method
     * sets its own flag back to false, either on entry or when the response arrives.
     */
    private var isForAuthOtp: Boolean = false
    private var isForVerifyAuthOtp: Boolean = false
    private var isForFaceAuth: Boolean = false
    private var isForUpdateKyc: Boolean = false
    private var isForMeta: Boolean = false

    /**
     * Length of editUdi's text after the previous afterTextChanged pass. Comparing it with the new
     * length tells typing (the text grew) from deleting (it shrank).
     */
    private var count = 0
    /**
     * Taken once in onCreate in the pattern yyyy-MM-dd_HH:mm:ss. It is sent unchanged as datetime
     * in every metadata request from this instance.
     */
    private var currentDateandTime: String = ""
    /**
     * Mobile value returned by the OTP send call, shown in the countdown text.
     */
    private var regmob: String = ""
    private lateinit var timertv: AppCompatTextView

    // Intent params
    private lateinit var mobile: String
    /**
     * Sent as the mobile field of the KYC update in place of mobile when the stored agency id is
     * "8".
     */
    private lateinit var cscId: String

    // Api parmas
    private lateinit var dob_d: String
    /**
     * The dob parts are assigned only by parseAuthData. Reading an unassigned lateinit throws, so
     * updateEkycinfo must not run before a successful authentication.
     */
    private lateinit var dob_y: String
    private lateinit var dob_m: String
    private lateinit var name: String
    /**
     * Raw gender code from the response, sent as aadhaar_gender; gender below holds the
     * spelled-out form.
     */
    private var userGender = ""
    /**
     * Transaction id returned by the OTP send call, passed back with the OTP when verifying.
     */
    private var txn = ""
    private var gender = ""
    /**
     * Address line built by parseAuthData from house, locality, village, district, state and
     * pincode.
     */
    private var add = ""
    private var co = ""
    private lateinit var uidNo: String
    private var pincode = ""
    private lateinit var dob: String
    private var vill = ""
    private var diss = ""
    private var state = ""
    /**
     * Three-character prefix of the care-of field, or "C/O" when that field is absent or shorter
     * than three characters. relationName holds the text from the fifth character onward.
     */
    private var relationType = ""
    private var relationName = ""
    /**
     * Filled by getBankName. Submission accepts only a trimmed bank name that equals one of these
     * entries exactly.
     */
    val bankNameList = ArrayList<String>()
    /**
     * IFSC codes for the bank last picked from the suggestions. The list is replaced on each pick,
     * so a code from a previously chosen bank no longer passes validation.
     */
    val ifscCodeList = ArrayList<String>()

    companion object {
        // Request code for the face RD capture intent.
        private const val CAPTURE_REQ_CODE = 123

    }

    /**
     * Wires views and listeners, opens the log file and the request queue, then starts the
     * bank-name fetch. Authentication and submission happen only later, through the button
     * listeners set up here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_opearatior)

        backBtn = findViewById(R.id.backBtn)
        backBtn.setOnClickListener {
            this@KycOpearatiorActivity.finish()
        }

        // Add Logger ...
        progressLayout = findViewById(R.id.progressLayout)
        // FileOutputStream opened without append truncates the file, so each launch of this screen
        // starts a fresh log.
        logFile = File(getExternalFilesDir("Logs"), "OperatorEkycActivity.txt")
        try {
            osw = FileOutputStream(logFile)
            val txt = "Log file created\n"
            osw?.write(txt.toByteArray())
        } catch (e: IOException) {
            e.printStackTrace()
        }

        sharedPreferenceUtils = SharedPreferenceUtils.getInstance(this@KycOpearatiorActivity)
        // Must exist before getBankName below, because every request method adds to this queue.
        requestQueue = Volley.newRequestQueue(this)

        currentDateandTime = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault()).format(Date())
        // Marks when the screen opened; reported as enrollmentstime in the metadata call.
        enrollmentStime = Utility.getCurrentDate()

        // Intent
        val b = intent.extras!!
        mobile = b.getString("mobile")!!
        cscId = b.getString("cscid")!!

        // Initialization
        timertv = findViewById(R.id.timertv)
        ekyc_spinner = findViewById(R.id.ekyc_spinner)
        editUdi = findViewById(R.id.editUdi)
        btnEKyc = findViewById(R.id.btnEKyc)
        btnReset = findViewById(R.id.btnReset)
        etotp = findViewById(R.id.etotp)
        noDeviceLbl = findViewById(R.id.noDeviceLbl)
        authenticationLayout = findViewById(R.id.authenticationLayout)
        llsubmitDetails = findViewById(R.id.llsubmitDetails)

        btnsubmitEkyc = findViewById(R.id.btnsubmitEkyc)
        bankIfscEt = findViewById(R.id.bankIfscEt)
        bankAccNumEt = findViewById(R.id.bankAccNumEt)
        reBankAccNumEt = findViewById(R.id.reBankAccNumEt)
        bankNameTv = findViewById(R.id.bankNameDd)
        termConditionCheckBox = findViewById(R.id.termConditionCheckBox)
        // Only upper-case letters and digits can be typed into the IFSC field. Together with caps
        // input and setAllCaps, typed text is always upper-case.
        bankIfscEt.keyListener= DigitsKeyListener.getInstance("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")
        bankIfscEt.inputType= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        bankIfscEt.setAllCaps(true)
        // Fetched now so bank suggestions are ready when the details section appears after
        // authentication.
        getBankName()

        // Runs the same bank checks as the start of validInput. When all pass, updateEkycinfo
        // sends the identity data already parsed, using an empty token.
        btnsubmitEkyc.setOnClickListener {
            if (TextUtils.isEmpty(bankNameTv.text.toString().trim())) {
                bankNameTv.error = "Please enter bank name"
                bankNameTv.requestFocus()
            } else if (!TextUtils.isEmpty(bankNameTv.text.toString().trim()) && !bankNameList.contains(bankNameTv.text.toString().trim())) {
                bankNameTv.text.clear()
                bankNameTv.error = "Please enter valid bank name"
                bankNameTv.requestFocus()
            } else if (TextUtils.isEmpty(bankIfscEt.text.toString().trim())) {
                bankIfscEt.error = "Please enter IFSC code"
                bankIfscEt.requestFocus()
            } else if (!TextUtils.isEmpty(bankIfscEt.text.toString().trim()) && !ifscCodeList.contains(bankIfscEt.text.toString().trim())) {
                bankIfscEt.text.clear()
                bankIfscEt.error = "Please enter valid IFSC code"
                bankIfscEt.requestFocus()
            } else if (TextUtils.isEmpty(bankAccNumEt.text.toString().trim())) {
                bankAccNumEt.error = "Please enter account number"
                bankAccNumEt.requestFocus()
            } else if (TextUtils.isEmpty(reBankAccNumEt.text.toString().trim())) {
                reBankAccNumEt.error = "Please enter account number"
                reBankAccNumEt.requestFocus()
            } else if (reBankAccNumEt.text.toString().trim() != bankAccNumEt.text.toString().trim()) {
                reBankAccNumEt.error = "Please enter correct account number"
                reBankAccNumEt.requestFocus()
            } else {
                updateEkycinfo("")
            }

        }

        // Resend OTP
        resendOtpBtn = findViewById(R.id.resendOtpBtn)
        // Clears the old OTP and requests a new one. On success getAadhaarOtp restarts the
        // countdown and replaces txn with the new transaction id.
        resendOtpBtn.setOnClickListener {
            etotp.text.clear()
            if (Utility.isConnected(this@KycOpearatiorActivity)) getAadhaarOtp("", enteredAadhaar)
            else showToast(resources.getString(R.string.toastNoInternet))
        }

        // spinner
        val adapterplan = ArrayAdapter(this, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.ekyc_array))
        adapterplan.setDropDownViewResource(android.R.layout.simple_list_item_1)
        ekyc_spinner.adapter = adapterplan
        ekyc_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Sets eKycType and the button label for the chosen method. The Mobile OTP branch
            // leaves the OTP field as it is, while Face and Finger Auth hide it and the resend
            // link. Any other item, such as the prompt, changes nothing.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (ekyc_spinner.selectedItem.toString() == "Mobile OTP") {
                    btnEKyc.text = "Mobile OTP"
                    eKycType = 1
                    noDeviceLbl.visibility = View.GONE
                } else if (ekyc_spinner.selectedItem.toString() == "Face") {
                    etotp.visibility = View.GONE
                    resendOtpBtn.visibility = View.GONE
                    btnEKyc.text = "Face Auth"
                    eKycType = 3
                    noDeviceLbl.visibility = View.GONE
                } else if (ekyc_spinner.selectedItem.toString() == "Finger Auth") {
                    etotp.visibility = View.GONE
                    resendOtpBtn.visibility = View.GONE
                    btnEKyc.text = "Finger Auth"
                    eKycType = 2
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // aadhaar validation
        editUdi.addTextChangedListener(object : TextWatcher {
            // Inserts a space after the fourth and eighth digits while typing, and removes the
            // digit before it when deleting back over it. Typing the fourth digit gives pos 4 with
            // count 3, so "1234" becomes "1234 ". setText re-enters this method with length 5,
            // which matches neither branch. Deleting the space from "1234 " gives pos 4 with count
            // 5, so "123" remains.
            override fun afterTextChanged(p0: Editable?) {
                val inputStr: String = editUdi.text.toString()
                val pos = inputStr.length
                // When count equals pos, both conditions hold; this first branch wins, so a space
                // is appended.
                if (count <= pos && (pos == 4 || pos == 9)) {
                    editUdi.setText(editUdi.text.toString() + " ")
                    val pos1 = editUdi.text.toString().length
                    editUdi.setSelection(pos1)
                } else if (count >= pos && (pos == 4 || pos == 9)) {
                    editUdi.setText(p0!!.subSequence(0, editUdi.text.toString().length - 1))
                    val pos1 = editUdi.text.toString().length
                    editUdi.setSelection(pos1)
                }
                // Recorded after any reformatting above, so the next pass compares against the
                // formatted length.
                count = editUdi.text.length

                // Twelve digits plus two spaces make 14 characters, the complete formatted number.
                if (count == 14) {
                    val handler = Handler()
                    // After one second the digits are re-read and checked with the Verhoeff
                    // checksum. A failing number only shows an error; enteredAadhaar keeps the
                    // stripped value either way.
                    handler.postDelayed({
                        enteredAadhaar = editUdi.text.toString()
                        enteredAadhaar = enteredAadhaar.replace(" ", "")
                            .replace("+", "")
                            .replace("-", "")
                        if (!VerhoeffAlgorithm.validateVerhoeff(enteredAadhaar)) {
                            editUdi.error = "Please Enter Valid Aadhaar"
                            editUdi.requestFocus()
                        }
                    }, 1000)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // reset btn
        btnReset.setOnClickListener {
            this@KycOpearatiorActivity.finish()
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // proceed btn
        btnEKyc.setOnClickListener {
            validInput()
        }
    }

    /**
     * Posts an empty JSON body and, on status "SUCCESS", fills bankNameList from the data array
     * and attaches it as suggestions. Choosing a suggestion calls getIfscCode with that name;
     * typing a name without choosing one loads no IFSC codes. Any other status or a network error
     * keeps the previous list and shows a toast.
     */
    private fun getBankName() {
        val req = JSONObject()
        val bankRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTBankRequest, req, Response.Listener<JSONObject> { response ->
            println("Bank data $response")
            hideProgress()
            if (response.getString("status") == "SUCCESS") {
                val jsonArray = response.getJSONArray("data")
                bankNameList.clear()
                for (i in 0 until jsonArray.length()) {
                    val bankName = jsonArray.getString(i)
                    bankNameList.add(bankName)
                }
                val bankNameAdapter = ArrayAdapter(this@KycOpearatiorActivity, android.R.layout.simple_dropdown_item_1line, bankNameList)
                bankNameTv.threshold = 3 // Start suggesting after 3 characters are typed
                bankNameTv.setAdapter(bankNameAdapter)
                // Only a pick from the dropdown loads codes, which is why IFSC validation needs a
                // suggestion to have been chosen first.
                bankNameTv.setOnItemClickListener { parent, view, position, id -> getIfscCode(bankNameTv.text.toString().trim()) }
            } else {
                hideProgress()
                showToast("No Bank found. Please try again.")
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            Logger.d(TAG, "$error")
            showToast("No Bank found. Please try again.")
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val token: MutableMap<String, String> = java.util.HashMap()
                token["Content-Type"] = "application/json"
                return token
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // Not cached, so each launch asks the server for the current bank list.
        bankRequest.setShouldCache(false)
        // Ten-second timeout and one retry. With multiplier 1, Volley doubles the timeout to
        // twenty seconds for the retry.
        bankRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        requestQueue.add(bankRequest)

    }

    /**
     * Posts {"bank_name": name} and replaces ifscCodeList with the returned codes. Suggestions
     * then appear from the first typed character.
     */
    private fun getIfscCode(bankName: String) {
        val req = JSONObject()
        req.put("bank_name", bankName)
        val ifscRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTBankIfscRequest, req, Response.Listener<JSONObject> { response ->
            println("Bank ifsc data $response")
            hideProgress()
            if (response.getString("status") == "SUCCESS") {
                val jsonArray = response.getJSONArray("data")
                ifscCodeList.clear()
                for (i in 0 until jsonArray.length()) {
                    val ifscCode = jsonArray.optString(i)
                    ifscCodeList.add(ifscCode)
                }
                val ifscBankNameAdapter = ArrayAdapter(this@KycOpearatiorActivity, android.R.layout.simple_dropdown_item_1line, ifscCodeList)
                bankIfscEt.threshold = 1 // Optional: Start suggesting after 1 character is typed
                bankIfscEt.setAdapter(ifscBankNameAdapter)
            } else {
                hideProgress()
                showToast("No Bank Ifsc found. Please try again.")
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            Logger.d(TAG, "$error")
            showToast("No Bank Ifsc found. Please try again.")
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val token: MutableMap<String, String> = java.util.HashMap()
                token["Content-Type"] = "application/json"
                return token
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        ifscRequest.setShouldCache(false)
        ifscRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        requestQueue.add(ifscRequest)
    }

    // validation
    private fun validInput() {
        // Bank details are checked before the authentication method, so a bank and an IFSC code
        // must be chosen before any OTP or capture can start. Then the auth type, Aadhaar length,
        // checksum and consent checkbox are checked in that order.
        if (TextUtils.isEmpty(bankNameTv.text.toString().trim())) {
            bankNameTv.error = "Please enter bank name"
            bankNameTv.requestFocus()
        } else if (!TextUtils.isEmpty(bankNameTv.text.toString().trim()) && !bankNameList.contains(bankNameTv.text.toString().trim())) {
            bankNameTv.text.clear()
            bankNameTv.error = "Please enter valid bank name"
            bankNameTv.requestFocus()
        } else if (TextUtils.isEmpty(bankIfscEt.text.toString().trim())) {
            bankIfscEt.error = "Please enter IFSC code"
            bankIfscEt.requestFocus()
        } else if (!TextUtils.isEmpty(bankIfscEt.text.toString().trim()) && !ifscCodeList.contains(bankIfscEt.text.toString().trim())) {
            bankIfscEt.text.clear()
            bankIfscEt.error = "Please enter valid IFSC code"
            bankIfscEt.requestFocus()
        } else if (TextUtils.isEmpty(bankAccNumEt.text.toString().trim())) {
            bankAccNumEt.error = "Please enter account number"
            bankAccNumEt.requestFocus()
        } else if (TextUtils.isEmpty(reBankAccNumEt.text.toString().trim())) {
            reBankAccNumEt.error = "Please enter account number"
            reBankAccNumEt.requestFocus()
        } else if (reBankAccNumEt.text.toString().trim() != bankAccNumEt.text.toString().trim()) {
            reBankAccNumEt.error = "Please enter correct account number"
            reBankAccNumEt.requestFocus()
        } else {
            // This is the exact prompt text; while it is selected, no method runs.
            if (ekyc_spinner.selectedItem.toString() == "Select Auth Type") {
                showToast("Please select kyc type")
            } else {
                val aadhaarEdit = editUdi.text.toString().trim()
                when {
                    aadhaarEdit.isEmpty() -> {
                        editUdi.error = "Please Enter Aadhaar"
                        editUdi.requestFocus()
                    }
                    // Length is taken from the untrimmed text, so only the full "XXXX XXXX XXXX"
                    // form passes. The checksum line then works on digits only.
                    editUdi.text.length < 14 -> {
                        editUdi.error = "Please enter valid aadhaar"
                        editUdi.requestFocus()
                    }
                    !VerhoeffAlgorithm.validateVerhoeff(aadhaarEdit.replace(" ", "")) -> {
                        editUdi.error = "Please Enter Valid Aadhaar"
                        editUdi.requestFocus()
                    }
                    !termConditionCheckBox.isChecked -> {
                        showToast("Please accept to verify all input details")
                    }
                    else -> {
                        // authType set below is reported in the metadata call. The finger branch
                        // skips the connectivity check here because bioAuthRequest checks before
                        // sending.
                        enteredAadhaar = aadhaarEdit.replace(" ", "")
                        if (ekyc_spinner.selectedItem.toString() == "Mobile OTP") {
                            if (Utility.isConnected(this@KycOpearatiorActivity)) {
                                authType = "Mobile OTP"
                                getAadhaarOtp("",enteredAadhaar)
                            } else {
                                showToast(resources.getString(R.string.toastNoInternet))
                            }
                        } else if (ekyc_spinner.selectedItem.toString() == "Face") {
                            authType = "Face"
                            callFaceAuthRd()
                        } else if (ekyc_spinner.selectedItem.toString() == "Finger Auth") {
                            authType = "Finger Auth"
                            callFingerAuthRd()
                        }
                    }
                }
            }
        }
    }

    // FaceAuth
    private fun callFaceAuthRd(): Unit {

        // Asks the face RD app to capture, passing a PID options string built from a fresh
        // four-digit transaction id. If no activity handles the action, an install prompt is shown
        // instead.
        val intent = Intent("in.gov.uidai.rdservice.face.CAPTURE")
        if (intent.resolveActivity(this@KycOpearatiorActivity.packageManager) != null) {
            val txnId = generateTxnID()
            intent.putExtra("request", Utils.createPidOptionForAuth(txnId))
            startActivityForResult(intent, CAPTURE_REQ_CODE)
        } else {
            installRdApp()
        }
    }

    // app Install from play store
    private fun installRdApp() {
        // Opens the FaceRD store listing with ACTION_VIEW if the user accepts; "No" only dismisses
        // the dialog.
        AlertDialog.Builder(this@KycOpearatiorActivity)
                .setMessage("FaceRD App is not installed on device.\n You want to Install FaceRD App?")
                .setCancelable(false)
                .setNegativeButton("No") { dialog, which -> }
                .setPositiveButton("Yes") { dialog, which -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.gov.uidai.facerd"))) }.show()
    }

    // fingerauth device call
    private fun callFingerAuthRd(): Unit {
        // Only checks whether any USB device is attached, of any kind. If one is, the capture is
        // requested with callBioMetricDeviceRequest; otherwise the no-device label is shown.
        val usbManager: UsbManager = getSystemService(USB_SERVICE) as UsbManager
        val intentFilter = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addCategory(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
        if (deviceList.isNotEmpty()) {
            callBioMetricDevice(callBioMetricDeviceRequest)
        } else {
            noDeviceLbl.visibility = View.VISIBLE
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAPTURE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        response = CaptureResponse.fromXML(data.getStringExtra("response"))
                        // A capture that reports failure only hides the progress overlay; no
                        // message is shown.
                        if (response.isSuccess) {
                            showProgress()
                            getFaceAuthApi(response.toXML(), enteredAadhaar,"")
                        } else {
                            hideProgress()
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        showToast("Capture failed. Please try again.")
                    }
                }
            }
        } else if (requestCode == callBioMetricDeviceRequest) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        pidData = ""
                        // !! turns a missing PID_DATA extra into an exception, which the catch
                        // below reports with the RD service message.
                        pidData = data.getStringExtra("PID_DATA")!!
                        callAadhaarServer()
                        Logger.d("PID_DATA", pidData)
                    } catch (e: Exception) {
                        hideProgress()
                        showToast(resources.getString(R.string.checkRdService))
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, resources.getString(R.string.checkRdService), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends only when the PID text is non-blank after trimming every character at or below a
     * space. Blank data does nothing and shows no message.
     */
    private fun callAadhaarServer() {
        if (pidData.trim { it <= ' ' }.isNotEmpty()) {
            val headerMap: MutableMap<String, String> = HashMap()
            headerMap["Content-Type"] = "application/json"
            bioAuthRequest(pidData, headerMap, enteredAadhaar)
        }
    }

    // bio metric api
    fun bioAuthRequest(pidData: String, headerMap: Map<String, String>, aadhar: String?) {

        if (!ConnectivityReceiver.isConnected()) {
            showToast(resources.getString(R.string.toastNoInternet))
            return
        }
        showProgress()
        val jsonObject = JSONObject()
        try {
            // Base64.DEFAULT inserts line breaks into the encoded text, and the server receives it
            // as produced.
            val base64 = Base64.encodeToString(pidData.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            jsonObject.put("aadhaar", aadhar)
            jsonObject.put("bioAuthType", "F")
            jsonObject.put("consent", "Y")
            jsonObject.put("bioType", "FMR,FIR")
            jsonObject.put("pidData", base64)
            jsonObject.put("appName", "BIS2.0 MobApp")
            val txt4 = "Finger Request  prepared\n"
            osw?.write(txt4.toByteArray())

            Logger.i("Pid data in from device --> ", pidData)
            Logger.i("Pid data in base 64 --> ", base64)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val bio_auth_request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTBioAuth, jsonObject, Response.Listener<JSONObject> { response ->

            hideProgress()
            try {
                val obj = JSONObject(response.toString())
                val txt1 = "Finger Auth response status ${obj.optString("status")} code ${obj.optString("authErrCode")}\n"
                osw?.write(txt1.toByteArray())
                // getString throws for a missing key, and the catch then shows the mismatch
                // message. Every response must therefore carry status, authErrCode, code and ts,
                // even on success.
                val status = obj.getString("status")
                val authErrCode = obj.getString("authErrCode")
                statusCode = obj.getString("code")
                statustxn = obj.getString("ts")
                if (status == "true") {
                    authType = "Finger Auth"
                    authStatus = "true"
                    authEtime = Utility.getCurrentDate()
                    showToast("Finger Auth Successful")
                    val data = obj.getJSONObject("UidData")
                    parseAuthData(data)
                } else {
                    if (authErrCode.equals("300")) {
                        showToast("Biometric data did not match.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    } else if (authErrCode.equals("310")) {
                        showToast("Duplicate fingers used.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    } else if (authErrCode.equals("565")) {
                        showToast("AUA License key has expired or is invalid.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    } else if (authErrCode.equals("330")) {
                        showToast("Biometrics locked by Aadhaar number holder.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    } else if (authErrCode.equals("332")) {
                        showToast("Aadhaar number usage is blocked by Aadhaar number holder.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    } else if (authErrCode.equals("930") || authErrCode.equals("931") || authErrCode.equals("932")
                            || authErrCode.equals("933") || authErrCode.equals("934") || authErrCode.equals("935")
                            || authErrCode.equals("936") || authErrCode.equals("937") || authErrCode.equals("938")
                            || authErrCode.equals("939")) {
                        showToast("Technical error at UIDAI side, that are internal to authentication server.")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()

                    } else if (authErrCode.equals("1204")) {
                        showToast("UIDAI server not responding. Please try again.")

                    } else {
                        showToast("Authentication failed due to biometric mismatch, Please Try again")
                        authType = "Finger Auth"
                        authStatus = "false"
                        authEtime = Utility.getCurrentDate()
                    }
                }
            } catch (e: JSONException) {
                showToast("Authentication failed due to biometric mismatch, Please Try again")
                val bb2 = "Finger Auth json exception $e\n"
                osw?.write(bb2.toByteArray())
                hideProgress()
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            val txt = "Finger Request  $error\n"
            osw?.write(txt.toByteArray())
            showToast("Authentication failed due to biometric mismatch, Please Try again")
            Toast.makeText(this@KycOpearatiorActivity, "Volley Error $error", Toast.LENGTH_SHORT).show()
        }) {
            // These headers come from callAadhaarServer's map, which holds only Content-Type.
            override fun getHeaders(): Map<String, String> {
                return headerMap
            }
        }
        // No retries, so Volley sends the captured PID once. No answer within ten seconds goes to
        // the error listener.
        bio_auth_request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(bio_auth_request)

    }

    private fun showToast(msg: String) {
        Toast.makeText(this@KycOpearatiorActivity, msg, Toast.LENGTH_LONG).show()
    }

    // Transaction id generator for face
    private fun generateTxnID(): String {
        // A new Random is made on each call, and the result is zero-padded: 42 becomes "0042". The
        // id is always four digits, from "0000" to "9999".
        val rand = Random()
        return String.format("%04d", rand.nextInt(10000))
    }
    /**
     * Timing and status fields reported together by CallOpeartorMetaApi. The auth fields are set
     * by the OTP, face and finger handlers; the enrollment fields are set by onCreate and
     * updateEkycinfo.
     */
    private var authStime: String = ""
    private var authEtime: String = ""
    private var authStatus: String = ""
    private var authType: String = ""
    private var enrollmentStime: String = ""
    private var enrollmentEtime: String = ""
    private var enrollmentStatus: String = ""
    /**
     * Code and ts from the last auth response, sent as aadhaar_code and aadhaar_txnid in the KYC
     * update.
     */
    private var statusCode : String = ""
    private var statustxn : String = ""


    /**
     * Created in onCreate, and every request method adds to it, so none of them may run before
     * onCreate.
     */
    private lateinit var requestQueue: RequestQueue

    // showing progress bar
    private fun showProgress() {
        // Shown while OTP, face, finger and update requests run; their response and error
        // listeners hide it.
        progressLayout.visibility = View.VISIBLE
    }

    // hiding progress bar
    private fun hideProgress() {
        progressLayout.visibility = View.GONE
    }


    /**
     * Hands a token to the first pending step whose flag is set, checking face, OTP send, OTP
     * verify, KYC update and metadata in that order. With no flag set, the token is dropped. The
     * face branch re-serialises the stored capture.
     */
    override fun getTokenSuccess(token: String?) {
        if (isForFaceAuth) {
            osw?.write("PID TOKEN   received\n".toByteArray())
            getFaceAuthApi(response.toXML(), enteredAadhaar, token)
        } else if (isForAuthOtp) {
            getAadhaarOtp(token, enteredAadhaar)
        } else if (isForVerifyAuthOtp) {
            getVerifyAadhaarOtp(token, etotp.text.toString(), txn)
        } else if (isForUpdateKyc) {
            updateEkycinfo(token)
        } else if (isForMeta) {
            // !! means a null token throws when only isForMeta is set.
            tokenforOTPMeta = token!!
        }
    }

    /**
     * Token failures are ignored.
     */
    override fun getTokenFailure(error: String?) {
    }

    /**
     * Closing and nulling the stream turns any later log write from a pending callback into a
     * no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        osw?.close()
        osw = null
    }

    /**
     * Records the auth start time and posts the Aadhaar number with the given bearer token. On
     * status "true" it starts the 180-second countdown, shows the OTP field and stores txn. It
     * also swaps btnEKyc's handler for OTP verification, so validInput no longer runs from that
     * button until the screen is reset.
     */
    private fun getAadhaarOtp(token: String?, enteredAadhaar: String) {
        authStime = Utility.getCurrentDate()
        showProgress()
        val jsonObjectData = JSONObject()
        try {
            jsonObjectData.put("aadhaar", enteredAadhaar)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val otpApiReq: JsonObjectRequest =object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTAadharBaseOTP, jsonObjectData, Response.Listener { response ->

            Logger.d("AadhaarBaseOTP", "" + response)
            try {
                val obj = JSONObject(response.toString())
                // All four keys are read before branching, so a response missing any of them goes
                // to the catch, which only hides progress.
                val status = obj.getString("status")
                val errDesc = obj.getString("errDesc")
                val errCode = obj.getString("errCode")
                regmob = obj.getString("mobile")
                if (status == "true") {
                    startcunDownTimer()
                    etotp.visibility = View.VISIBLE
                    etotp.requestFocus()
                    txn = obj.getString("txn")
                    isForAuthOtp = false
                    btnEKyc.text = "Verify OTP"
                    btnEKyc.setOnClickListener {
                        // Only the length is checked: exactly six characters are sent, anything
                        // else gets a toast.
                        if (etotp.text.length == 6) {
                            getVerifyAadhaarOtp("", etotp.text.toString(), txn)
                        } else {
                            showToast("Please Enter valid OTP")
                        }
                    }
                } else {
                    if (errCode.equals("111")) {
                        showToast("Aadhaar number does not have mobile number.")

                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                    } else if (errCode.equals("300")) {
                        showToast("Biometric data did not match.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    } else if (errCode.equals("330")) {
                        showToast("Biometrics locked by Aadhaar number holder.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    } else if (errCode.equals("332")) {
                        showToast("Aadhaar number usage is blocked by Aadhaar number holder.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                    }else if (errCode == "952") {
                        showToast("OTP Flooding - Please avoid trying to generate the OTP multiple times within short time.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                    }
                    else if (errCode == "953") {
                        showToast("Exeeded maximum OTP generation - 5 Times")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                    }else if (errCode.equals("930") || errCode.equals("931") || errCode.equals("932")
                            || errCode.equals("933") || errCode.equals("934") || errCode.equals("935")
                            || errCode.equals("936") || errCode.equals("937") || errCode.equals("938")
                            || errCode.equals("939")) {
                        showToast("Technical error that are internal to authentication server.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    }  else if (errDesc == "Invalid Request.") {
                        showToast("Aadhaar Service is down please try later")
                    } else {
                        resendOtpBtn.visibility = View.GONE
                        etotp.visibility = View.GONE
                    }
                }
                // Reached after every branch that did not throw; the catch hides the overlay too.
                hideProgress()
            } catch (e: JSONException) {
                e.printStackTrace()
                hideProgress()
            }
        }, Response.ErrorListener {

            hideProgress()
            showToast("Authentication OTP sending failed, Please try again.")
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
        // No retries, so each call sends one OTP request, timed out after ten seconds.
        otpApiReq.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(otpApiReq)
    }

    private fun startcunDownTimer() {
        // 180000 ms with 1000 ms ticks runs about three minutes. The text shows whole seconds
        // left, so 179999 ms shows 179. The resend link stays hidden until onFinish.
        countDt = object : CountDownTimer(180000, 1000) {
            override fun onTick(p0: Long) {
                timertv.visibility = View.VISIBLE
                resendOtpBtn.visibility = View.GONE
                timertv.text = "OTP sent to Registered mobile : "+regmob+" You can get OTP again after "+p0 / 1000+" seconds"
            }

            override fun onFinish() {
                resendOtpBtn.visibility = View.VISIBLE
                timertv.visibility = View.GONE
            }
        }.start()
    }

    /**
     * Posts the Aadhaar number, the OTP, the txn from the send call and consent "Y". On status
     * "true" it stops the countdown, records success and parses the identity data. Otherwise
     * authErrCode selects the message, and most codes also clear the OTP field.
     */
    private fun getVerifyAadhaarOtp(token: String?, otp: String, txnid: String) {
        showProgress()
        val jsonObjectData = JSONObject()
        try {
            jsonObjectData.put("aadhaar", enteredAadhaar)
            jsonObjectData.put("otp", otp)
            jsonObjectData.put("txn", txnid)
            jsonObjectData.put("consent", "Y")

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val verifyApiReq: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTVerifyAadharBaseOTP, jsonObjectData, Response.Listener { response ->
            hideProgress()
            // Uses optString, so this log line cannot throw on missing keys, unlike the getString
            // reads below.
            osw?.write("UpdaeekycInfo status ${response.optString("status")} code ${response.optString("authErrCode")}\n".toByteArray())
            Logger.d("VerifyData", "" + response)
            isForVerifyAuthOtp = false
            try {
                val jsonObject = JSONObject(response.toString())
                val status = jsonObject.getString("status")
                val authErrCode= jsonObject.getString("authErrCode")
                statusCode = jsonObject.getString("code")
                statustxn = jsonObject.getString("ts")
                if (status == "true") {
                    // countDt is set by startcunDownTimer on a successful send, which has to come
                    // first to obtain the txn.
                    countDt!!.cancel()
                    timertv.visibility = View.GONE
                    authEtime = Utility.getCurrentDate()
                    authStatus = "true"
                    val uidData = jsonObject.getJSONObject("UidData")
                    showToast("Ekyc auth Success")

                    parseAuthData(uidData)

                } else {
                    if (authErrCode == "400") {
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                        showToast("Entered Invalid OTP.")
                        etotp.text.clear()

                    } else if (authErrCode == "403") {
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                        etotp.text.clear()
                        showToast("Maximum number of attempts for OTP match is exceeded or OTP is not generated. Please generate a fresh OTP and try to authenticate again.")
                    }else if (authErrCode.equals("930") || authErrCode.equals("931") || authErrCode.equals("932")
                            || authErrCode.equals("933") || authErrCode.equals("934") || authErrCode.equals("935")
                            || authErrCode.equals("936") || authErrCode.equals("937") || authErrCode.equals("938")
                            || authErrCode.equals("939")) {
                        showToast("Technical error at UIDAI side, that are internal to authentication server.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                        etotp.text.clear()

                    } else if (authErrCode.equals("1204")) {
                        showToast("UIDAI server not responding. Please try again.")

                    } else {
                        etotp.text.clear()
                        showToast(resources.getString(R.string.someThingWentWrongTryAgain))
                    }
                }
            } catch (e: JSONException) {
                // JSON errors are only printed; progress was already hidden at the top of the
                // listener.
                e.printStackTrace()
            }
        }, Response.ErrorListener {

            hideProgress()
            showToast("Authentication failed due to invalid OTP, Please try again.")
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
        verifyApiReq.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(verifyApiReq)
    }

    /**
     * Sends the face PID XML, base64-encoded, with bio type "FID", auth type "P" and consent "Y".
     * Status "true" parses the identity data; other codes map to messages, as in finger auth.
     * Progress was shown by onActivityResult before this call.
     */
    private fun getFaceAuthApi(pidData: String, aadhar: String, token: String?) {
        authStime = Utility.getCurrentDate()
        // Cleared first, so a later token callback does not resend this capture.
        isForFaceAuth = false

        val base64pidData = Base64.encodeToString(pidData.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
        val requestObj = JSONObject()
        try {
            requestObj.put("bioType", "FID")
            requestObj.put("aadhaar", aadhar)
            requestObj.put("bioAuthType", "P")
            requestObj.put("consent", "Y")
            requestObj.put("pidData", base64pidData)
            osw?.write("Aadhaar Url  ${Constants.CURRENTFaceAuth} \n".toByteArray())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val faceRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTFaceAuth, requestObj, Response.Listener { resp ->
            hideProgress()
            try {

                val obj = JSONObject(resp.toString())
                osw?.write("Face Auth response status ${obj.optString("status")} code ${obj.optString("authErrCode")}\n".toByteArray())
                val status = obj.getString("status")
                statusCode = obj.getString("code")
                val authErrCode = obj.getString("authErrCode")
                // All four fields are read before the branch, so a missing one goes to the catch
                // with the capture message.
                statustxn = obj.getString("ts")

                if (status == "true") {
                    authEtime = Utility.getCurrentDate()
                    authStatus = "true"
                    showToast("Face Auth Kyc Successful")
                    val uidData = obj.getJSONObject("UidData")
                    parseAuthData(uidData)

                } else {
                    if (authErrCode == "300") {
                        showToast("Biometric data did not match.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    } else if (authErrCode == "330") {
                        showToast("Biometrics locked by Aadhaar number holder.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    } else if (authErrCode == "332") {
                        showToast("Aadhaar number usage is blocked by Aadhaar number holder.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"

                    } else if (authErrCode.equals("930") || authErrCode.equals("931") || authErrCode.equals("932")
                            || authErrCode.equals("933") || authErrCode.equals("934") || authErrCode.equals("935")
                            || authErrCode.equals("936") || authErrCode.equals("937") || authErrCode.equals("938")
                            || authErrCode.equals("939")) {
                        showToast("Technical error at UIDAI side, that are internal to authentication server.")
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                    } else if (authErrCode.equals("1204")) {
                        showToast("UIDAI server not responding. Please try again.")

                    } else {
                        authEtime = Utility.getCurrentDate()
                        authStatus = "false"
                        showToast("Capture failed. Please try again.")

                    }

                }
            } catch (e: JSONException) {

                showToast("Capture failed. Please try again.")
                osw?.write("Face Auth json exception $e\n".toByteArray())
                hideProgress()
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            osw?.write("Face Auth failure response $error\n".toByteArray())
            showToast("Capture failed. Please improve lighting and try again.")
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
        // Not cached and never retried, so the capture is posted once per call.
        faceRequest.setShouldCache(false)
        faceRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(faceRequest)
    }

    /**
     * Photo string from the response's pht field, sent as aadhaar_photo. aadhaarToken holds tkn
     * and is sent as aadhaar_token.
     */
    private var image: String = ""
    private var aadhaarToken: String = ""
    /**
     * Copies identity fields from UidData into the activity fields read by updateEkycinfo, then
     * swaps the auth section for the bank section. poi must hold name, gender and dob; poa must
     * hold house, loc, vtc, dist, pc and state; co is optional. A missing required key throws
     * JSONException, which each caller's catch handles.
     */
    private fun parseAuthData(jsonObjectUidData: JSONObject) {
        enteredAadhaar = jsonObjectUidData.getString("uid")
        aadhaarToken = jsonObjectUidData.getString("tkn")
        osw?.write("Face Auth token received\n".toByteArray())
        image = jsonObjectUidData.getString("pht")         // get image data here

        // Getting the User details from the response
        val jsonObjectPoi = jsonObjectUidData.getJSONObject("poi")

        name = jsonObjectPoi.getString("name")
        userGender = jsonObjectPoi.getString("gender")
        // "M" maps to Male and "F" to Female; any other value, including an empty one, becomes
        // Other.
        gender = if (jsonObjectPoi.getString("gender") == "M") "Male" else if (jsonObjectPoi.getString("gender") == "F") "Female" else "Other"
        dob = jsonObjectPoi.getString("dob")
        osw?.write("Aadhaar details received \n".toByteArray())
        uidNo = jsonObjectUidData.getString("uid")
        // This code divides a uid number into chunk of four ex- "XXXX XXXX XXXX"
        var UID = ""
        // A space goes before the characters at index 4 and 8; the result stays in the local UID.
        for (i in uidNo.indices) {
            UID = if (i == 4 || i == 8) UID + ' ' + uidNo[i] else UID + uidNo[i]
        }

        // This code converts the DOB string into String array; a DOB of the year alone leaves day and month empty
        if (dob == null) dob = ""
        // With dashes, the text before the first dash becomes the day, the text between the first
        // and last dash the month, and the rest the year. "15-08-1990" gives "15", "08" and
        // "1990". Only the first and last dash are used, so a year-first value would land the year
        // in the day slot.
        val s = if (!dob.contains("-")) arrayOf("", "", dob) else arrayOf(dob.substring(0, dob.indexOf("-")), dob.substring(dob.indexOf("-") + 1, dob.lastIndexOf("-")), dob.substring(dob.lastIndexOf("-") + 1, dob.length))
        dob_d = s[0]
        dob_m = s[1]

        dob_y = s[2]


        // Getting the User Aadhaar details from the response
        val jsonObjectPoa = jsonObjectUidData.getJSONObject("poa")
        val houseName = jsonObjectPoa.getString("house")
        val locality = jsonObjectPoa.getString("loc")
        vill = jsonObjectPoa.getString("vtc")
        diss = jsonObjectPoa.getString("dist")
        if (jsonObjectPoa.has("co")) {
            co = jsonObjectPoa.getString("co")
        }

        pincode = jsonObjectPoa.getString("pc")
        state = jsonObjectPoa.getString("state")
        var block = ""
        // Values equal to the text "null" count as absent. House "12" and locality "Main Road"
        // give block "12,Main Road,".
        block = if (houseName != null && houseName != "null") "$houseName," else ""
        block += if (locality != null && locality != "null") "$locality," else ""
        vill = if (vill != "null") vill else ""
        diss = if (diss != "null") diss else ""
        // co "S/O ABC" gives relationType "S/O" and relationName "ABC". A co of "" or "null" gives
        // "C/O" and leaves relationName unchanged.
        relationType = if (co == "null" || co.length < 3) "C/O" else co.substring(0, 3)
        co = if (co != "null" && co != "") {
            // minOf keeps the index in range for a three-character value, so "S/O" gives an empty
            // name.
            relationName = co.substring(minOf(4, co.length))
            co
        } else ""
        pincode = if (pincode != "null") pincode else ""
        state = if (state != "null") state else ""
        // Parts are joined by single spaces even when empty, so an empty village or district
        // leaves doubled spaces in the address.
        add = "$block $vill $diss $state $pincode"

        authenticationLayout.visibility = View.GONE
        llsubmitDetails.visibility = View.VISIBLE
    }


    // Update Kyc Api here
    private fun updateEkycinfo(token: String?) {
        // Posts the parsed identity data, eKycType, the auth response's ts and code, and the three
        // bank fields as typed. "SUCCESS" saves the returned cscid, then starts the login OTP
        // request and the metadata call. "FAILURE" shows a toast; any other status marks
        // enrollment as failed without a message.
        isForUpdateKyc = false
        showProgress()
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("aadhaar_name", name)
            jsonRequest.put("aadhaar_gender", userGender)
            jsonRequest.put("aadhaar_dob_d", dob_d)
            jsonRequest.put("aadhaar_dob_m", dob_m)
            jsonRequest.put("aadhaar_dob_y", dob_y)
            jsonRequest.put("aadhaar_address", add)
            jsonRequest.put("aadhaar_statename", state)
            jsonRequest.put("aadhaar_districtname", diss)
            // When the stored agency id equals "8", the CSC id from the intent is sent in the
            // mobile field instead of the mobile number.
            if (sharedPreferenceUtils.getStringValue("OPeratorAgencyid", "") == "8") {
                jsonRequest.put("mobile", cscId)
            } else {
                jsonRequest.put("mobile", mobile)
            }
            jsonRequest.put("aadhaar_photo", image)
            jsonRequest.put("aadhaar_token", aadhaarToken)
            jsonRequest.put("aadhaar_txnid", statustxn)
            jsonRequest.put("aadhaar_code", statusCode)
            jsonRequest.put("aadhaar_ekyctype", eKycType)
            jsonRequest.put("aadhaar_relationshiptype", relationType)
            jsonRequest.put("aadhaar_relationshipname", relationName)
            jsonRequest.put("aadhaar_no", enteredAadhaar)
            jsonRequest.put("bankName", bankNameTv.text.toString())
            jsonRequest.put("ifscCode", bankIfscEt.text.toString())
            jsonRequest.put("accountNumber", bankAccNumEt.text.toString())
            osw?.write("UpdaeekycInfo request prepared\n".toByteArray())
            Logger.d("UpdatekycInfo", "" + jsonRequest)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val updateKyc: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, Constants.CURRENTUpdateKyc, jsonRequest, Response.Listener { response1 ->
            hideProgress()
            osw?.write("UpdaeekycInfo $response1\n".toByteArray())
            Logger.d("UpdaeekycInfo", "" + response1)
            val jsonObject = JSONObject(response1.toString())
            val status = jsonObject.getString("status")
            if (status == "SUCCESS") {
                enrollmentStatus="true"
                enrollmentEtime= Utility.getCurrentDate()

                sharedPreferenceUtils.setStringValue("OPeratorCscId", jsonObject.optString("cscid"))
                CallApiForSendOTP()
                // Reports this update under the update endpoint's URL, with an empty token.
                CallOpeartorMetaApi("", Constants.CURRENTUpdateKyc)
            }else if(status=="FAILURE") {
                showToast("Update Api failed Please try again.")
            }else {

                enrollmentStatus="false"
                enrollmentEtime= Utility.getCurrentDate()

            }
        }, Response.ErrorListener {


            hideProgress()
            showToast("Profile Updation failed Please try again.")
        }) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        updateKyc.setShouldCache(false)
        // Twenty-second timeout and two retries. Multiplier 1 doubles the timeout on each retry:
        // 20, then 40, then 80 seconds.
        updateKyc.retryPolicy = DefaultRetryPolicy(20000, 2, 1.0f)
        requestQueue.add(updateKyc)

    }

    // Operator Meta Data here
    var mStatusCode = 200
    /**
     * Stored by getTokenSuccess when isForMeta is set.
     */
    var tokenforOTPMeta = ""
    /**
     * Posts an activity record built from stored operator preferences (mobile, name, location,
     * state code) plus the auth and enrollment timing fields. districtname and pincode are sent
     * empty. A status other than "true" shows a generic toast; network errors are only logged, so
     * the OTP and navigation flow continues either way.
     */
    fun CallOpeartorMetaApi(token: String?, url: String) {
        isForMeta = false
        val jsonObjectMeta = JSONObject()
        try {
            jsonObjectMeta.put("mobile", sharedPreferenceUtils.getStringValue("OPeratorMob", ""))
            jsonObjectMeta.put("username", sharedPreferenceUtils.getStringValue("OPeratorName", ""))
            jsonObjectMeta.put("latitude", sharedPreferenceUtils.getStringValue("userLatitude", ""))
            jsonObjectMeta.put("longitude", sharedPreferenceUtils.getStringValue("userLongitude", ""))
            jsonObjectMeta.put("statename", sharedPreferenceUtils.getStringValue("OPeratorStateCode", ""))
            jsonObjectMeta.put("districtname", "")
            jsonObjectMeta.put("pincode", "")
            jsonObjectMeta.put("ipaddress", Utility.getIPAddress())
            // A new txnid is produced for each call.
            jsonObjectMeta.put("txnid", Utility.generateRandom())
            jsonObjectMeta.put("useractivity", "Opeartor Ekyc Update Activity")
            jsonObjectMeta.put("apiurl", url)
            jsonObjectMeta.put("responsecode", mStatusCode)
            jsonObjectMeta.put("datetime", currentDateandTime)
            jsonObjectMeta.put("os", "PMJAY Operator")
            jsonObjectMeta.put("authstime", authStime)
            jsonObjectMeta.put("authetime", authEtime)
            jsonObjectMeta.put("authtype", authType)
            jsonObjectMeta.put("authstatus", authStatus)
            jsonObjectMeta.put("enrollmentstime", enrollmentStime)
            jsonObjectMeta.put("enrollmentetime", enrollmentEtime)
            jsonObjectMeta.put("enrollmentstatus", enrollmentStatus)
            Logger.d("DataMeta", "" + jsonObjectMeta)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val serverURL = "https://api.service.example/transaction/1.0"
        val core_Meta_Request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, serverURL, jsonObjectMeta, Response.Listener<JSONObject> { response ->
            Logger.d("Data_Meta", "" + response)
            try {
                val jsonObject = JSONObject(response.toString())
                val status = jsonObject.getString("status")
                if (status != "true") {
                    showToast(resources.getString(R.string.someThingWentWrongTryAgain))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error: VolleyError ->
            Logger.d("Data", "" + error)
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Bearer $token"
                return headers
            }
        }
        // Ten-second timeout and one retry.
        core_Meta_Request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        requestQueue.add(core_Meta_Request)
    }

    /**
     * Requests an OTP for the intent's mobile number. Status "true" opens VerifyActivity with that
     * number as MobNo and closes this screen; any other status shows a toast and also closes it. A
     * network error only hides progress and leaves the screen open.
     */
    fun CallApiForSendOTP() {
        showProgress()
        val jsonObjectReq = JSONObject()
        try {
            jsonObjectReq.put("mobile", mobile)
            jsonObjectReq.put("templateid", "YOUR_TEMPLATE_ID")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val serverURL = "https://api.service.example/otp/sender/2.0"
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, serverURL, jsonObjectReq, Response.Listener<JSONObject> { response ->
            hideProgress()
            try {
                val jsonObject = JSONObject(response.toString())
                val status = jsonObject.getString("status")
                if (status == "true") {
                    val intent = Intent(this@KycOpearatiorActivity, VerifyActivity::class.java)
                    intent.putExtra("MobNo", "" + mobile)
                    startActivity(intent)
                    finish()
                } else {
                    showToast("Please try again for Login")
                    finish()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener {
            hideProgress()
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // Twenty-second timeout and one retry.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1F)
        requestQueue.add(jsonObjectRequest)

    }

}
