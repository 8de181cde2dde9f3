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
        AuthManager.init(this)

        etEmail    = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin   = findViewById(R.id.btnLogin)

        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tvAppVersion).text = "v$versionName"

        btnLogin.setOnClickListener { login() }
        findViewById<Button>(R.id.btnGoRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun login() {
        val email    = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Sila isi emel dan kata laluan", Toast.LENGTH_SHORT).show()
            return
        }
        btnLogin.isEnabled = false
        val req = LoginRequest(email, password, AuthManager.getDeviceId(this))
        RetrofitClient.getAuthApi().login(req).enqueue(object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                btnLogin.isEnabled = true
                onAuthResponse(this@LoginActivity, response.body(), "Log masuk gagal")
            }
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                btnLogin.isEnabled = true
                Toast.makeText(this@LoginActivity, "Gagal sambung ke pelayan: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        /**
         * Shared by login and register: a success stores the session and opens MainActivity, which
         * routes on to SubscribeActivity when there is no subscription; a refusal shows the
         * server's message.
         */
        fun onAuthResponse(activity: AppCompatActivity, body: AuthResponse?, fallback: String) {
            if (body == null || !body.success || body.token.isNullOrEmpty()) {
                Toast.makeText(activity, body?.message ?: fallback, Toast.LENGTH_LONG).show()
                return
            }
            AuthManager.saveAuth(body.token, body.user_name ?: "", body.has_subscription)
            AuthManager.updateSubscription(body.has_subscription, body.sub_end_date)
            activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            activity.finish()
        }
    }
}
