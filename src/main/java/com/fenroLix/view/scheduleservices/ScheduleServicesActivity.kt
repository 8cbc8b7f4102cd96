/*
 * Hosts the scheduled services list and opens a service's detail on top of it. Clicks arrive
 * through OnClickScheduled. onClickScheduled stores the service in the activity-scoped
 * ScheduleServicesModelView and then adds DetailScheduledFragment, which reads it from there. The
 * detail is added above the list with a back stack entry, so going back returns to the list.
 */
package com.fenroLix.view.scheduleservices

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Service

class ScheduleServicesActivity : AppCompatActivity(), ScheduleServicesFragment.OnClickScheduled {

    private lateinit var modelView: ScheduleServicesModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(ScheduleServicesModelView::class.java)
        setContentView(R.layout.activity_services_schedule)
        initToolbar()
        // After a rotation or restore the list fragment comes back from the saved state.
        if (savedInstanceState == null) initServiceListScheduled()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarHistory))
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initServiceListScheduled() {
        supportFragmentManager.beginTransaction().add(R.id.container, ScheduleServicesFragment(), "LIST").commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves as back: it pops the detail if one is shown, and otherwise leaves the
        // activity.
        onBackPressed()
        return true
    }

    override fun onClickScheduled(service: Service) {
        // Set before the detail is added, so its observer receives this service as soon as it
        // starts.
        modelView.selectedScheduled.value = service
        initScheduledDetail()
    }

    private fun initScheduledDetail() {
        val detailFragment = DetailScheduledFragment()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(R.id.container, detailFragment, "DETAIL").addToBackStack("LIST").commit()
    }
}
