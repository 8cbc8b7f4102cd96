package com.fenroLix.view.redsys

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R

class CardDataActivity : AppCompatActivity() {

    lateinit var modelViewModel: CardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_datas)
        initToolbar()

        // Must be created before getExtraData, which hands it the intent extras.
        modelViewModel = ViewModelProvider(this)[CardViewModel::class.java]
        getExtraData()

    }

    private fun getExtraData() {
        // The launching intent must carry extras, or this throws.
        modelViewModel.initExtas(intent.extras!!)
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar));
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
    }

    /**
     * Makes the toolbar up arrow act as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
