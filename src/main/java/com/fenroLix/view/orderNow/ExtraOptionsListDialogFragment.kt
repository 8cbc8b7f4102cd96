/*
 * Builds one flat list of rows for ExtraOptionAdapter from the activity-scoped MainModelView:
 * fixed rows first, then each group of option and language extras under its own header. The
 * adapter reports every edit through one callback, which writes it into serviceApplication at
 * once, so the accept button only has to close the dialog.
 */
package com.fenroLix.view.orderNow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Traveler
import com.fenroLix.view.adapter.ExtraOptionAdapter
import com.fenroLix.view.main.MainModelView

/**
 * The order's extra options: passengers, traveller (company accounts), the agrupation's options and
 * languages. Every change is written straight into MainModelView.serviceApplication.
 */
class ExtraOptionsListDialogFragment : DialogFragment() {
    private lateinit var modelView: MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this dialog edits the same serviceApplication that the
        // activity's other screens read.
        activity?.let { modelView = ViewModelProvider(it)[MainModelView::class.java] }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_extra_options, container, false)
    }

    /**
     * Builds a synthetic row whose key is the TYPE's name and whose text is the given string; for
     * example, TYPE.HEADER with R.string.extra_options_options gives key "HEADER".
     */
    private fun row(type: TYPE, description: Int) = Extra(type.name, getString(description)).apply { typeOfExtra = type }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val application = modelView.serviceApplication
        // Missing maps are created and stored back before the adapter gets them, so the callback's
        // writes land in serviceApplication rather than in a detached copy.
        val options = application.options ?: HashMap<String, Boolean>().also { application.options = it }
        val languages = application.languages ?: HashMap<String, Boolean>().also { application.languages = it }
        // A missing traveller is not stored yet; it is attached to the application only when a
        // traveller field is edited.
        val traveler = application.traveler ?: Traveler()
        val rows = ArrayList<Extra>()
        // Rows are ordered as passengers, traveller, the option header and options, then the
        // language header and languages; a header is added only when its group is non-empty.
        if (modelView.selectedAgrupation?.showExtraPassenger == true) rows.add(row(TYPE.PASSENGERS, R.string.extra_options_passengers))
        if (FenrolixApplication.client?.isCompany == true) rows.add(row(TYPE.TRAVELER, R.string.extra_options_traveler))
        val optionList = modelView.extrasToShow.filter { it.typeOfExtra == TYPE.OPTION }
        if (optionList.isNotEmpty()) rows.add(row(TYPE.HEADER, R.string.extra_options_options))
        rows.addAll(optionList)
        val languageList = modelView.extrasToShow.filter { it.typeOfExtra == TYPE.LANGUAGE }
        if (languageList.isNotEmpty()) rows.add(row(TYPE.HEADER, R.string.extra_options_languages))
        rows.addAll(languageList)

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerExtraOptions)
        recycler.layoutManager = LinearLayoutManager(context)
        // Cases are checked in order: the passenger flag wins, a traveller edit picks name or
        // phone by the edited view's id, and a checkbox toggle stores its state under the extra's
        // key, so unticking option key K stores options[K] = false.
        recycler.adapter = ExtraOptionAdapter(rows, application.passenger, traveler, options, languages) { extra, checked, text, passengers, num ->
            when {
                passengers -> application.passenger = num
                extra.typeOfExtra == TYPE.TRAVELER && text != null -> {
                    if (text.id == R.id.travellerName) traveler.name = text.text.toString() else traveler.phone = text.text.toString()
                    application.traveler = traveler
                }
                extra.typeOfExtra == TYPE.LANGUAGE -> languages[extra.key] = checked
                extra.typeOfExtra == TYPE.OPTION -> options[extra.key] = checked
            }
        }
        view.findViewById<Button>(R.id.buttonAcceptOptions).setOnClickListener { dismiss() }
    }
}
