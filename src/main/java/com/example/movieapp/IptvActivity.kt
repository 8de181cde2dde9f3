package com.example.movieapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class IptvActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iptv)
    }
}
