/*
 * Hosts the sign-up flow. It places the mail and phone fragment in the container, receives the
 * fragments' callbacks through OnFragmentSingUpListener, and swaps in the name and
 * promotional-code fragments on the back stack. A successful registration passes the code and
 * phone to the activation screen and ends this activity.
 */
package com.fenroLix.view.singup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.R
import com.fenroLix.view.accountActivation.ActivationCodeActivity

class SingUpActivity : AppCompatActivity(), OnFragmentSingUpListener {


    private val TAG_FRAGMENT_SING_UP = "FRAGMENT_SING_UP_MAIL"
    private val TAG_FRAGMENT_NAME = "FRAGMENT_SING_UP_NAME"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sing_up)
        // After a recreation the fragment manager restores the step the user was on.
        if (savedInstanceState == null)
            initFragmentSingUp()
        initToolBar()
    }

    private fun initFragmentSingUp() {
        val fragment = SingUpMailFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment, TAG_FRAGMENT_SING_UP).commit()
    }

    private fun initToolBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Shows the up arrow, whose clicks arrive in onSupportNavigateUp.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onClickContinueButton(mail: String, phone: String, countryCode: String) {
        val fragment = SingUpNameFragment.newInstance(mail, phone, countryCode)
        // Putting the mail step on the back stack lets back return to it from the name step.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(TAG_FRAGMENT_SING_UP).commit()
    }

    override fun onRegistrationSuccessfull(code: Int, phone: String?) {
        val intent = Intent(this, ActivationCodeActivity::class.java)
        // The activation screen receives the code and phone under these extra keys. The phone may
        // be null.
        intent.putExtra("extra_code", code)
        intent.putExtra("extra_phone", phone)
        startActivity(intent)
        // Finishing here means back from activation does not reopen sign-up.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Pops one entry only when more than one is stacked. Otherwise it uses the normal back
        // handling.
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            onBackPressed()
        }
        return false
    }

    /**
     * Replaces the current step and stacks it, so back returns to the name step.
     */
    override fun launchPromoFragment() {
        val fragment = PromotionalCodeFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(TAG_FRAGMENT_NAME).commit()
    }

}
