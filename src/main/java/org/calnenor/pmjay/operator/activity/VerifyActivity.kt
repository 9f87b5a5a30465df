package org.calnenor.pmjay.operator.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.calnenor.pmjay.activity.utility.volley.SingletonRequestQueue
import org.calnenor.pmjay.R
import org.json.JSONObject

/** The operator's login OTP: the 6-digit OTP sent to "MobNo" is checked with the OTP service. */
class VerifyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        val mobile = intent.getStringExtra("MobNo") ?: ""
        findViewById<TextView>(R.id.tvMobile).text = getString(R.string.otpSentTo, mobile)
        val otpEt = findViewById<EditText>(R.id.etOtp)
        val queue = SingletonRequestQueue.getInstance(this).requestQueue
        findViewById<Button>(R.id.btnVerify).setOnClickListener {
            val otp = otpEt.text.toString().trim()
            if (otp.length != 6) {
                otpEt.error = getString(R.string.enterOtp)
                return@setOnClickListener
            }
            val body = JSONObject().put("mobile", mobile).put("otp", otp)
            val request = JsonObjectRequest(Request.Method.POST, "https://api.service.example/otp/verify/2.0", body, Response.Listener { response ->
                if (response.optString("status") == "true") {
                    Toast.makeText(this, getString(R.string.otpVerified), Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this, getString(R.string.otpInvalid), Toast.LENGTH_LONG).show()
                    otpEt.text.clear()
                }
            }, Response.ErrorListener {
                Toast.makeText(this, getString(R.string.someThingWentWrongTryAgain), Toast.LENGTH_LONG).show()
            })
            request.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
            queue.add(request)
        }
    }
}
