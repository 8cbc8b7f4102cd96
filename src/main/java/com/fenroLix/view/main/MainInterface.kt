/*
 * Declares callbacks only, with no state; the class that implements them decides what each one
 * does.
 */
package com.fenroLix.view.main

/**
 * What the main screen's bottom-panel fragments ask of their host.
 */
interface MainInterface {
    fun viewHasChange()
    fun openListServices()
    fun setNewService()
    fun setCollapsedHeight(height: Int)
}
