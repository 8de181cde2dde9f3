/*
 * Shows subscription packages fetched from the server and lets the user either pay for one or
 * recheck their session. Tapping a package sends a bill request with the stored token and device
 * id, then opens the returned payment URL in a browser. "Check again" asks the server whether the
 * session is valid and has a subscription, then moves to the main screen, stays here, or returns
 * to login. Both requests share setLoading, which shows the progress bar and disables the controls
 * until a callback runs. Back navigation is blocked, so the screen is left only through login,
 * logout or the main screen.
 */
package com.example.movieapp

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubscribeActivity : AppCompatActivity() {

    private lateinit var rvPackages: RecyclerView
    private lateinit var btnCheckAgain: Button
    private lateinit var btnLogout: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // AuthManager must be initialised before any click handler reads the token or device id.
        AuthManager.init(this)

        rvPackages = findViewById(R.id.rvPackages)
        btnCheckAgain = findViewById(R.id.btnCheckAgain)
        btnLogout = findViewById(R.id.btnLogout)
        progressBar = findViewById(R.id.progressBar)

        rvPackages.layoutManager = LinearLayoutManager(this)

        // Fetched before the listeners are set; Retrofit delivers the callbacks on the main
        // thread, so they may touch views directly.
        loadPackages()

        btnCheckAgain.setOnClickListener {
            checkSessionAndContinue()
        }

        btnLogout.setOnClickListener {
            AuthManager.logout()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // The tint switches to the lighter shade while a button holds focus, so key-driven focus
        // stays visible.
        btnCheckAgain.setOnFocusChangeListener { _, hasFocus ->
            btnCheckAgain.backgroundTintList = ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#22A05A") else Color.parseColor("#1A6B3C")
            )
        }
        btnLogout.setOnFocusChangeListener { _, hasFocus ->
            btnLogout.backgroundTintList = ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#666666") else Color.parseColor("#444444")
            )
        }

        // Fokus pada butang pertama
        btnCheckAgain.post { btnCheckAgain.requestFocus() }
    }

    /**
     * Does not call setLoading, so the buttons stay usable while the list loads.
     */
    private fun loadPackages() {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getAuthApi().getPackages().enqueue(object : Callback<List<Package>> {
            override fun onResponse(call: Call<List<Package>>, response: Response<List<Package>>) {
                progressBar.visibility = View.GONE
                // A non-2xx response has a null body, so an HTTP error gives the same empty list
                // as a network failure, with no message shown.
                val packages = response.body() ?: emptyList()
                rvPackages.adapter = PackageAdapter(packages) { pkg ->
                    initiatePayment(pkg)
                }
            }
            override fun onFailure(call: Call<List<Package>>, t: Throwable) {
                progressBar.visibility = View.GONE
                rvPackages.adapter = PackageAdapter(emptyList()) { pkg ->
                    initiatePayment(pkg)
                }
            }
        })
    }

    /**
     * Creates a bill for the chosen package and opens its payment page when the server returns
     * one.
     */
    private fun initiatePayment(pkg: Package) {
        // The list is disabled while a request runs, but that does not stop its rows' clicks.
        if (!rvPackages.isEnabled) return
        val token = AuthManager.getToken()
        val deviceId = AuthManager.getDeviceId(this)
        // A missing or empty token sends the user to login, which also clears stored auth, instead
        // of making a request.
        if (token.isNullOrEmpty()) {
            goToLogin()
            return
        }
        setLoading(true)

        val req = CreateBillRequest(token, deviceId, pkg.id)

        RetrofitClient.getAuthApi().createBill(req).enqueue(object : Callback<CreateBillResponse> {
            override fun onResponse(call: Call<CreateBillResponse>, response: Response<CreateBillResponse>) {
                setLoading(false)
                val body = response.body()
                // Retrofit also leaves the body null for non-2xx codes, so server errors end here.
                if (body == null) {
                    Toast.makeText(this@SubscribeActivity, "Ralat: tiada respons dari pelayan.", Toast.LENGTH_LONG).show()
                    return
                }
                // Both conditions are needed: success with an empty URL falls to the message
                // branch, using the server's message if it sent one.
                if (body.success && !body.payment_url.isNullOrEmpty()) {
                    openPaymentUrl(body.payment_url)
                } else {
                    Toast.makeText(this@SubscribeActivity, body.message ?: "Gagal cipta bil pembayaran.", Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<CreateBillResponse>, t: Throwable) {
                setLoading(false)
                Toast.makeText(this@SubscribeActivity, "Gagal sambung ke pelayan: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The catch covers the case where no installed app can handle ACTION_VIEW for the URL.
     */
    private fun openPaymentUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Tiada pelayar web tersedia. Sila pasang pelayar web.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Asks the server whether the stored session is still valid and whether it now has a
     * subscription, for example after paying in the browser.
     */
    private fun checkSessionAndContinue() {
        val token = AuthManager.getToken()
        val deviceId = AuthManager.getDeviceId(this)
        if (token.isNullOrEmpty()) {
            goToLogin()
            return
        }
        setLoading(true)
        val req = SessionCheckRequest(token, deviceId)

        RetrofitClient.getAuthApi().checkSession(req).enqueue(object : Callback<SessionCheckResponse> {
            override fun onResponse(call: Call<SessionCheckResponse>, response: Response<SessionCheckResponse>) {
                setLoading(false)
                val body = response.body()
                // A null body or valid == false both count as an invalid session, while a network
                // failure keeps the user here without logging out.
                if (body != null && body.valid) {
                    // The subscription state is stored in both branches, before any navigation.
                    AuthManager.updateSubscription(body.has_subscription, body.sub_end_date)
                    if (body.has_subscription) {
                        val endDate = formatDate(body.sub_end_date)
                        Toast.makeText(this@SubscribeActivity, "✅ Langganan aktif sehingga $endDate", Toast.LENGTH_LONG).show()
                        val intent = Intent(this@SubscribeActivity, MainActivity::class.java)
                        // Clearing the task stops back navigation from returning to this screen.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        // Tiada langganan, kekal di SubscribeActivity untuk pilih pakej
                        Toast.makeText(this@SubscribeActivity, "Langganan belum aktif. Sila pilih pakej dan buat pembayaran.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // goToLogin logs out, so an invalid session also discards the stored token.
                    Toast.makeText(this@SubscribeActivity, body?.message ?: "Sesi tidak sah. Sila log masuk semula.", Toast.LENGTH_LONG).show()
                    goToLogin()
                }
            }
            override fun onFailure(call: Call<SessionCheckResponse>, t: Throwable) {
                setLoading(false)
                Toast.makeText(this@SubscribeActivity, "Gagal semak sesi: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Converts a yyyy-MM-dd string into day, short Malay month name and year. It returns "-" for
     * null or empty input and the raw string if parsing fails. parse reads only the leading date,
     * so trailing text after it is ignored.
     */
    private fun formatDate(date: String?): String {
        if (date.isNullOrEmpty()) return "-"
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val out = SimpleDateFormat("dd MMM yyyy", Locale("ms"))
            out.format(sdf.parse(date)!!)
        } catch (e: Exception) { date }
    }

    /**
     * Clears the stored auth before starting login in a new task, so no earlier screen stays
     * reachable.
     */
    private fun goToLogin() {
        AuthManager.logout()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun showDebugDialog(title: String, message: String) {
        val textView = TextView(this).apply {
            text = message
            textSize = 12f
            setTextColor(Color.BLACK)
            setPadding(32, 32, 32, 32)
            typeface = Typeface.MONOSPACE
        }
        val scroll = ScrollView(this).apply { addView(textView) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * The progress bar is shared with loadPackages, so a payment or session request finishing also
     * hides it.
     */
    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnCheckAgain.isEnabled = !loading
        btnLogout.isEnabled = !loading
        rvPackages.isEnabled = !loading
    }

    /**
     * The empty override and the onKeyDown check together swallow the back action.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
}
