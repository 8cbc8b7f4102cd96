package com.fenroLix.view.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
