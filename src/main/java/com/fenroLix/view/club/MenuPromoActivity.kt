/*
 * Shows the club promo menu, with buttons to edit the business profile, create a promo, and open a
 * help link. The create button is enabled only when the client's plusClubCompletion is at least
 * 100. On create, that check uses the client stored in prefs. On every resume the token is checked
 * with the server, and a successful reply replaces the stored client and re-runs the check.
 */
package com.fenroLix.view.club

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.repository.ConfigurationRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.runDelayedOnUiThread
import com.fenroLix.utils.UtilsFunction.Companion.show

import kotlinx.android.synthetic.main.activity_menu_promo.*

class MenuPromoActivity : AppCompatActivity() {

    private val repository =
        ConfigurationRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_promo)
        initToolbar()
        init()

    }

    private fun initToolbar(){
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.promo)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun init(){
        checkCompletion(prefs.client.plusClubCompletion)
        // Runs on the UI thread after 500 ms and tints the drawable at index 2 of each button, the
        // end-side compound drawable. Drawable.setTint exists only from API 21, hence the version
        // checks.
        runDelayedOnUiThread(500) {
            val profileDrawables = btn_profile_commerce.compoundDrawables
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                profileDrawables[2].setTint(ContextCompat.getColor(this, R.color.light_grey))
            }
            val createPromoDrawables = btn_create_promo.compoundDrawables
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createPromoDrawables[2].setTint(ContextCompat.getColor(this, R.color.light_grey))
            }
        }
        
        btn_profile_commerce.setOnClickListener { startActivity(Intent(this,ProfilePlusActivity::class.java)) }

        btn_create_promo.setOnClickListener { startActivity(Intent(this,PromoActivity::class.java)) }

        btn_help_menu_promo.setOnClickListener {
            val uri = FenrolixApplication.configurationApp?.plusClub?.helpLink
            // A null or empty help link makes the button do nothing.
            if (uri != null && uri!="") UtilsFunction.openBrowser(this,uri)
        }
    }

    private fun checkCompletion(completion: Int){
        // A value of 99 disables the button, and 100 or more enables it. While disabled, the
        // button is dimmed to 30% opacity and the explanatory message is shown.
        if (completion < 100){
            btn_create_promo.isEnabled = false
            btn_create_promo.alpha = 0.3f
            message_menu_promo.show()
        }else{
            btn_create_promo.isEnabled = true
            btn_create_promo.alpha = 1f
            message_menu_promo.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        // Calls the no-argument overload, which fetches fresh data. This is a different method
        // from the Int version called in init.
        checkCompletion()
    }

    private fun checkCompletion(){
        // Only a SUCCESS with non-null data changes anything. Any other status leaves the state
        // taken from prefs. Each resume registers a new observer tied to this activity's
        // lifecycle.
        repository.checkToken().observe(this) {
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                // Stores the returned client in both prefs and FenrolixApplication before
                // re-evaluating, so later screens and the next onCreate see the new completion.
                prefs.client = it.data
                FenrolixApplication.client = it.data
                checkCompletion(it.data.plusClubCompletion)
            }
        }
    }
}
