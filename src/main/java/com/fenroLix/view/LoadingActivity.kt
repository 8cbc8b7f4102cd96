/*
 * Inflates the loading layout and wires its two buttons to start the log-in or the sign-up screen;
 * this screen never calls finish, so it stays underneath whichever one opens.
 */
package com.fenroLix.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.singup.SingUpActivity

/**
 * Entry screen when nobody is logged in: leads to log-in and to sign-up.
 */
class LoadingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<Button>(R.id.btn_sign_up).setOnClickListener {
            startActivity(Intent(this, SingUpActivity::class.java))
        }
    }
}
