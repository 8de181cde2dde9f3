/*
 * Collects name, email and the password twice, checks them locally, then registers with this
 * device's identifier. The answer is handled by LoginActivity.authCallback exactly as a login is,
 * so a success stores the session and opens MainActivity.
 */
package com.example.movieapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        AuthManager.init(this)

        val etName            = findViewById<EditText>(R.id.etName)
        val etEmail           = findViewById<EditText>(R.id.etEmail)
        val etPassword        = findViewById<EditText>(R.id.etPassword)
        val etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)
        val btnRegister       = findViewById<Button>(R.id.btnRegister)

        btnRegister.setOnClickListener {
            val name     = etName.text.toString().trim()
            val email    = etEmail.text.toString().trim()
            val password = etPassword.text.toString()
            // Name and email are trimmed before the check but the password is not, so a password
            // of only spaces passes.
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Sila isi semua maklumat", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Compared exactly: "abc123" against "abc124" stops here, before any request is sent.
            if (password != etConfirmPassword.text.toString()) {
                Toast.makeText(this, "Kata laluan tidak sepadan", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The shared callback enables the button again when the server answers or the call
            // fails.
            btnRegister.isEnabled = false
            val req = RegisterRequest(name, email, password, AuthManager.getDeviceId(this))
            RetrofitClient.getAuthApi().register(req)
                .enqueue(LoginActivity.authCallback(this, btnRegister, "Pendaftaran gagal"))
        }
    }
}
