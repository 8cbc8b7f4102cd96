/*
 * Passes the launch extras to SplashModelView, waits for it to name the next activity class, then
 * starts that activity. It finishes itself so Back does not return to the splash.
 */
package com.fenroLix.view.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val modelView = ViewModelProvider(this)[SplashModelView::class.java]
        modelView.setExtras(intent.extras)
        modelView.navegateNextView().observe(this, Observer { nextView ->
            startActivity(Intent(this, nextView))
            finish()
        })
    }
}
