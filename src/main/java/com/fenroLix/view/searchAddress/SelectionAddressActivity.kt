/*
 * Hosts the address search screen and puts the options passed under "SEARCHMODEL_EXTRA" into the
 * activity-scoped SearchAddresModelView. Hosted fragments call back through
 * OnSearchAddressFragment. Both callbacks send the current searchOptionsModel back to the caller
 * under the same key, with result code SEARCH_ADDRESSREQUEST, and then close the activity.
 */
package com.fenroLix.view.searchAddress

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.ViewUtils

class SelectionAddressActivity : AppCompatActivity(),
    OnSearchAddressFragment {

    private lateinit var modelView: SearchAddresModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this activity, so any fragment that requests the view model with this activity
        // as owner shares the same searchOptionsModel.
        modelView = ViewModelProvider(this).get(SearchAddresModelView::class.java)

        if (intent.extras != null) {
            modelView.searchOptionsModel = intent.getParcelableExtra("SEARCHMODEL_EXTRA")
        }


        setContentView(R.layout.activity_search_address)

        initToolBar()
    }

    private fun initToolBar() {
        setSupportActionBar(findViewById(R.id.toolbarSearch))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {

        ViewUtils.hideSoftKeyboard(this)

        // More than one back-stack entry means an inner fragment is showing, so only that fragment
        // is popped. With one entry or none, the activity's back handling runs instead.
        if(supportFragmentManager.backStackEntryCount > 1){
            supportFragmentManager.popBackStack()
        }else{
            onBackPressed()
        }

        return false
    }

    override fun onSearchInMapButton() {
        val data = Intent()
        data.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
        // The result code is SEARCH_ADDRESSREQUEST rather than RESULT_OK, so the caller has to
        // match on that value.
        setResult(
            INTENTREQUEST.SEARCH_ADDRESSREQUEST,
            data
        )
        finish()
    }

    override fun onSuggestionClick() {
        val data = Intent()
        data.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
        setResult(
            INTENTREQUEST.SEARCH_ADDRESSREQUEST,
            data
        )
        finish()
    }
}
