/*
 * Shows a list of help items in a bottom sheet that opens fully expanded. The data comes from the
 * WalletViewModel scoped to the hosting activity, so the sheet shares that state with the
 * activity. Each non-empty emission of movementHelpArray is appended to helpItems, and then the
 * adapter is refreshed.
 */
package com.fenroLix.view.wallet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.MetaType
import com.fenroLix.view.adapter.HelpItemAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class HelpMovementFragment : BottomSheetDialogFragment() {

    private var adapterMovement: HelpItemAdapter? = null
    private var helpItems = ArrayList<MetaType>()

    private lateinit var modelView:WalletViewModel
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog: BottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet is looked up in the show listener, once the dialog's content is in place, and
        // forced to STATE_EXPANDED so it does not stop at its peek height.
        dialog.setOnShowListener { shownDialog: DialogInterface ->
            val bottomSheet: FrameLayout = (shownDialog as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)!!
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Passing the activity as owner returns the same WalletViewModel instance the activity
        // holds, rather than a fragment-local one.
        activity?.let{ modelView   = ViewModelProvider(it).get(WalletViewModel::class.java)}

        return inflater.inflate(R.layout.fragment_helpitem_list_dialog, container, false)
    }

    private fun initHelpList() {
        // The adapter keeps helpItems, so items added to it show after notifyDataSetChanged.
        adapterMovement = HelpItemAdapter(helpItems)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapterMovement
        LinearLayoutManager(context).run {
            orientation = LinearLayoutManager.VERTICAL
            requireView().findViewById<RecyclerView>(R.id.list).layoutManager = this
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

       // Items are appended and never cleared, so repeated non-empty emissions add to the list,
       // while empty or null ones change nothing. LiveData delivers only once the fragment is
       // started, which is after onViewCreated, so initHelpList has created the adapter by the
       // first delivery.
       modelView.movementHelpArray.observe(this){
            if (!it.isNullOrEmpty()){
                helpItems.addAll(it)
                adapterMovement?.notifyDataSetChanged()
            }
        }

        initHelpList()
    }

}
