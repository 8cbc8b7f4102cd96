package com.fenroLix.view.ecollect

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R

/**
 * Activity si localizar el modo de comunicar al usuario el cobro implementado con ecollect
 * */
class EcollectActivity : AppCompatActivity() {
    // Variable usada para recibir informacion del modelo
    lateinit var modelViewModel: EcollectViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecollect)
        initToolbar()
        // The view model must exist before getExtraData passes it the extras.
        modelViewModel = ViewModelProvider(this).get(EcollectViewModel::class.java)
        getExtraData()
    }

    private fun getExtraData() {
        // The launching intent must carry extras; without them this throws.
        intent.extras!!.let {
            modelViewModel.initExtas(it)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // This relies on initToolbar having set the layout's toolbar as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow acts the same as the back button.
        onBackPressed()
        return true
    }
}
