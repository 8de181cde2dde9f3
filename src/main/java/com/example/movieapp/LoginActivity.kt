/*
 * Signs a user in. login checks the fields, disables the button and sends email, password and this
 * device's identifier. authCallback, shared with registration, handles the answer on the main
 * thread: it stores the session and moves on, or reports the refusal.
 */
package com.example.movieapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // AuthManager must be set up before getDeviceId and the callback's saves use it.
        AuthManager.init(this)

        etEmail    = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin   = findViewById(R.id.btnLogin)

        // Shows the installed version name with a v prefix, for example v1.0.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tvAppVersion).text = "v$versionName"

        btnLogin.setOnClickListener { login() }
        findViewById<Button>(R.id.btnGoRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun login() {
        val email    = etEmail.text.toString().trim()
        // The email is trimmed but the password is sent exactly as typed.
        val password = etPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Sila isi emel dan kata laluan", Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled until the callback answers, so repeated taps cannot send several
        // requests.
        btnLogin.isEnabled = false
        val req = LoginRequest(email, password, AuthManager.getDeviceId(this))
        RetrofitClient.getAuthApi().login(req).enqueue(authCallback(this, btnLogin, "Log masuk gagal"))
    }

    companion object {
        /**
         * Shared by login and register, re-enabling [button] when the answer comes: a success
         * stores the session and opens MainActivity, which routes on to SubscribeActivity when
         * there is no subscription; a refusal shows the server's message, or [fallback].
         */
        fun authCallback(activity: AppCompatActivity, button: Button, fallback: String) = object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                button.isEnabled = true
                val body = response.body()
                // A missing body (as on an error status), a false success flag and an empty token
                // all count as a refusal.
                if (body == null || !body.success || body.token.isNullOrEmpty()) {
                    Toast.makeText(activity, body?.message ?: fallback, Toast.LENGTH_LONG).show()
                    return
                }
                AuthManager.saveAuth(body.token, body.user_name ?: "", body.has_subscription)
                AuthManager.updateSubscription(body.has_subscription, body.sub_end_date)
                activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                    // Clearing the task leaves MainActivity as the only screen, so Back cannot
                    // return to login or register.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                activity.finish()
            }
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                button.isEnabled = true
                // Network and conversion errors land here, with their cause shown.
                Toast.makeText(activity, "Gagal sambung ke pelayan: ${t.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
