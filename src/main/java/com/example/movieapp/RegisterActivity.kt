package com.example.movieapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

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
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Sila isi semua maklumat", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (password != etConfirmPassword.text.toString()) {
                Toast.makeText(this, "Kata laluan tidak sepadan", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            btnRegister.isEnabled = false
            val req = RegisterRequest(name, email, password, AuthManager.getDeviceId(this))
            RetrofitClient.getAuthApi().register(req).enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    btnRegister.isEnabled = true
                    LoginActivity.onAuthResponse(this@RegisterActivity, response.body(), "Pendaftaran gagal")
                }
                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    btnRegister.isEnabled = true
                    Toast.makeText(this@RegisterActivity, "Gagal sambung ke pelayan: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
