/*
 * Both callbacks take no arguments, so they carry no address themselves.
 */
package com.fenroLix.view.searchAddress

/**
 * Host of SearchAddressFragment: told when the user asks to pick on the map or picks a suggestion.
 */
interface OnSearchAddressFragment {
    fun onSearchInMapButton()
    fun onSuggestionClick()
}
