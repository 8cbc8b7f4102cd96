/*
 * Hosts the service history. On first creation it shows either the history list or, when launched
 * with a service id in the extras, that service's detail directly. Picking a service in the list
 * stores it in the shared ServiceHistoryModelView and adds the detail fragment on the back stack.
 * Up is routed through onBackPressed, which restarts the splash screen for an id launch instead of
 * popping.
 */
package com.fenroLix.view.servicesHistory

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.view.splash.SplashActivity

class ServicesHistoryActivity : AppCompatActivity(), ServicesHistoryFragment.OnClickServiceHistory {

    lateinit var modelView: ServiceHistoryModelView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(ServiceHistoryModelView::class.java)
        // Extras must be read first, because idExtraPayService decides which fragment is added
        // below.
        modelView.setExtras(intent.extras)
        setContentView(R.layout.activity_services_history)
        // After a rotation or restore the fragments come back from the saved state.
        if (savedInstanceState == null) {
            if (modelView.idExtraPayService != null) {
                initServiceDetail()
            } else {
                initServiceListHistory()
            }
        }
        this.initToolbar()
    }

    private fun initServiceListHistory() {
        val serviceHistoryFragment = ServicesHistoryFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, serviceHistoryFragment, "LIST").commit()

    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarHistory))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves exactly like the back button.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // When launched with an id there is no list underneath the detail, so back opens
        // SplashActivity and this activity finishes.
        if (modelView.idExtraPayService != null) {
            startActivity(
                Intent(
                    this,
                    SplashActivity::class.java
                )
            )
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClickService(service: Service) {
        modelView.setSelectedService(service)
        initServiceDetail()
    }
    private fun initServiceDetail() {
        val serviceDetailFragment = ServiceDetailFragment()
        // The detail is added on top of the list rather than replacing it, so popping the back
        // stack shows the list again with its state intact. "LIST" only names the back-stack
        // entry.
        supportFragmentManager.beginTransaction().add(R.id.container, serviceDetailFragment, "DETAIL").addToBackStack("LIST").commit()
    }
}
