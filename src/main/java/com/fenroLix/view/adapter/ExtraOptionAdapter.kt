/*
 * Renders a list of Extra items in a RecyclerView, choosing one of four row kinds from each item's
 * typeOfExtra: a passenger counter, traveler name and phone fields, a header, or a switch for an
 * option or language. Every user action goes back through the single listener callback. Its
 * arguments are the item, the switch state, the edited TextView or null, whether the passenger
 * count changed, and the current count. The adapter keeps the passenger count in numPassengersT,
 * which the counter buttons change in place. It reads the two option maps and travelerT on each
 * bind, so changes made to them before a rebind show up in the rows.
 */
package com.fenroLix.view.adapter

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.TYPE
import com.fenroLix.datamodel.Traveler

class ExtraOptionAdapter(
        private val extras: ArrayList<Extra>,
        var numPassengersT: Int,
        var travelerT: Traveler,
        var optionSelectedT: HashMap<String, Boolean>,
        var optionLanguageT: HashMap<String, Boolean>,
        val listener: (Extra, Boolean, TextView?, Boolean, Int) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View types: 3 = passengers, 2 = traveler, 1 = header, 0 = option/language
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The viewType comes from getItemViewType. Any value other than 1, 2 or 3 gets the switch
        // row.
        return when (viewType) {
            3 ->  {
                val inflater = LayoutInflater.from(parent.context)
                PassengersViewHolder(inflater, parent)
            }

            2 -> {
                val inflater = LayoutInflater.from(parent.context)
                TravelerViewHolder(inflater, parent)
            }

            1 -> {
                val inflater = LayoutInflater.from(parent.context)
                HeaderViewHolder(inflater, parent)}
            else -> { val inflater = LayoutInflater.from(parent.context)
                ExtraViewHolder(inflater, parent)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Each cast relies on the holder having been created for the same view type as this
        // position. getItemViewType guarantees this as long as the items do not change between
        // creation and binding.
        when (holder.itemViewType) {
            3 -> {
                (holder as PassengersViewHolder).apply { bindPassengerHolder(extras[position]) }
            }

            2 -> {
                val extra = extras[position]
                (holder as TravelerViewHolder).apply { bindTravelerHolder(extra) }
            }

            1 -> {
                (holder as HeaderViewHolder).apply { bindHeaderHolder(extras[position]) }
            }

            0 ->{
                (holder as ExtraViewHolder).apply {
                    bindExtraHolder(extras[position])
                }
            }
        }
    }

    override fun getItemCount(): Int =  (extras.size)

    /**
     * Maps typeOfExtra to a view type. Any type other than PASSENGERS, TRAVELER or HEADER, for
     * example OPTION or LANGUAGE, becomes 0 and gets a switch.
     */
    override fun getItemViewType(position: Int): Int { return if( extras[position].typeOfExtra == TYPE.PASSENGERS) { 3 } else if( extras[position].typeOfExtra == TYPE.TRAVELER) {
        2
    } else if( extras[position].typeOfExtra == TYPE.HEADER) {
        1
    } else { 0} }


    /**
     * Switch row for OPTION and LANGUAGE items. Toggling it reports the checked state with no
     * TextView and the passenger flag set to false.
     */
    inner class ExtraViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_extraoption_language, parent, false)) {

        internal val text = itemView.findViewById<SwitchCompat>(R.id.textExtraOption)

        fun bindExtraHolder(extra: Extra) {
            text.text = extra.description
            text.setOnCheckedChangeListener { _, isChecked -> listener(extra, isChecked, null, false, numPassengersT)
            }
            // OPTION items take their state from optionSelectedT and LANGUAGE items from
            // optionLanguageT, looked up by key. A missing key, or any other type, gives false.
            val result  = if( extra.typeOfExtra == TYPE.OPTION &&  optionSelectedT[extra.key] != null)
            { optionSelectedT[extra.key]!!
        }
            else if( extra.typeOfExtra == TYPE.LANGUAGE && optionLanguageT[extra.key] != null)
            { optionLanguageT[extra.key]!!
        }
            else { false}
            text.isChecked =  result

        }
    }


    /**
     * Header row that shows only the item's description.
     */
    inner class HeaderViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_header_options_extra, parent, false)) {

        internal val text = itemView.findViewById<TextView>(R.id.textHeader)

        fun bindHeaderHolder(extra: Extra) {

            text.text = extra.description
        }
    }

    /**
     * Row for the traveler's name and phone. Each edit or Done action reports the changed TextView
     * through the listener.
     */
    inner class TravelerViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_traveller_company, parent, false)) {

        internal val name = itemView.findViewById<TextView>(R.id.travellerName)
        internal val phone = itemView.findViewById<TextView>(R.id.travellerPhone)
        // The watchers of the last bind, removed on the next one so each edit reports once.
        private var nameWatcher: TextWatcher? = null
        private var phoneWatcher: TextWatcher? = null

        fun bindTravelerHolder(extra: Extra) {
            // The old watchers come off before any text is set. Because the new watcher is added
            // only afterwards, filling in the stored name and phone below does not report a
            // change.
            name.removeTextChangedListener(nameWatcher)
            phone.removeTextChangedListener(phoneWatcher)
            // Only a non-empty stored name replaces the field's text.
            if( !TextUtils.isEmpty(travelerT.name) ) {
                name.text = travelerT.name
            }

            nameWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { listener(extra, false, name, false, numPassengersT) }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {    }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }
            }
            name.addTextChangedListener(nameWatcher)

            // The Done action reports the field once more and consumes the event. Other actions
            // return false so the default handling still runs.
            name.setOnEditorActionListener { v, actionId, _ ->

                if ( actionId == EditorInfo.IME_ACTION_DONE) {
                    listener(extra, false, v, false, numPassengersT)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

            // Only a non-empty stored phone replaces the field's text.
            if( !TextUtils.isEmpty(travelerT.phone)) { phone.text = travelerT.phone
            }

            phoneWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {           listener(extra, false, phone, false, numPassengersT)          }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {   }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {   }
            }
            phone.addTextChangedListener(phoneWatcher)

            phone.setOnEditorActionListener { v, actionId, _ ->
                if ( actionId == EditorInfo.IME_ACTION_DONE) {
                    listener(extra, false, v, false, numPassengersT)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }
    }


    /**
     * Row with the passenger counter and its increase and decrease buttons.
     */
    inner class PassengersViewHolder(inflater: LayoutInflater, parent: ViewGroup):
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_extra_passengers, parent, false)) {

        internal val textNumber = itemView.findViewById<TextView>(R.id.textNumberOfPassengers)
        internal val btnMore = itemView.findViewById<ImageButton>(R.id.buttonIncreaseNumberPassenger)
        internal val btnDown = itemView.findViewById<ImageButton>(R.id.buttonDownPasseger)

        fun bindPassengerHolder(extra: Extra) {
            // Shows the adapter-wide count. The buttons change that same field, so later binds and
            // callbacks see the latest value.
            textNumber.text = "$numPassengersT"

            btnMore.setOnClickListener {
                // The count stops at 8. Pressing increase at 8 still updates the text and calls
                // the listener with 8.
                if(numPassengersT < 8 ) { numPassengersT += 1 }
                textNumber.text = "$numPassengersT"
                listener(extra, false, null, true, numPassengersT)
            }

            btnDown.setOnClickListener {
                // The count stops at 1. Pressing decrease at 1 still reports 1 with the passenger
                // flag set to true.
                if(numPassengersT > 1 ) { numPassengersT -= 1 }
                textNumber.text = "$numPassengersT"
                listener(extra, false, null, true, numPassengersT)
            }
        }
    }


}
