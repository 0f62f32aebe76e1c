/*
 * Provides view helpers and bottom-navigation wiring. show, hide and remove set VISIBLE, INVISIBLE
 * and GONE; hide keeps the view's layout space, while remove gives it up. The keyboard helpers
 * call InputMethodManager, and the top-level combine functions forward to the LiveData combine
 * extensions of this package. setupWithNavController creates or finds one NavHostFragment per
 * graph, keeps only the selected one attached, and installs a listener with a tag map and shared
 * refs. handleBottomNavigationItem then swaps which host is attached and updates the LiveData
 * holding the current NavController.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.dranebex.ui.model.KusDestination
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.Ref

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.remove() {
    visibility = View.GONE
}

/**
 * JvmName keeps these wrappers from clashing with the extensions, which compile to static
 * show(View) and remove(View); Java callers use showView and removeView.
 */
@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("removeView")
fun remove(view: View) = view.remove()

/**
 * Hides the keyboard for the window this view belongs to, with no flags.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Asks for the keyboard only if the view actually took focus, and with SHOW_IMPLICIT.
 */
fun View.showKeyboard() {
    if (requestFocus()) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/**
 * Unlike showKeyboard, this asks for the keyboard even when focus was refused, and uses
 * SHOW_FORCED.
 */
fun View.forceShowKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

fun View.showSnackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

/**
 * Each overload only forwards its arguments to the matching extension.
 */
fun <A, B, Result> combine(a: LiveData<A>, b: LiveData<B>, combiner: (A, B) -> Result): LiveData<Result> =
    a.combine(b, combiner)

fun <A, B, C, D, Result> combine(
    a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, d: LiveData<D>, combiner: (A, B, C, D) -> Result,
): LiveData<Result> = a.combine(b, c, d, combiner)

fun <A, B, C, D, E, Result> combine(
    a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, d: LiveData<D>, e: LiveData<E>, combiner: (A, B, C, D, E) -> Result,
): LiveData<Result> = a.combine(b, c, d, e, combiner)

/**
 * One navigation graph per bottom-bar item, each in its own NavHostFragment kept in
 * [containerId]: selecting an item shows its graph where it was left. The LiveData holds the
 * NavController of the graph shown.
 */
fun BottomNavigationView.setupWithNavController(
    graphs: Map<Int, Bundle?>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent,
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()
    // Maps a menu item id to its host's tag, and is read later on every selection.
    val tagsByItemId = SparseArray<String>()
    // Stays empty if no graph belongs to the currently selected item.
    var selectedTag = ""
    // Tags come from the entry's position, so the third graph gets "kusBottomNavigation#2". The
    // same map order must be passed after recreation for the existing hosts to be found again.
    graphs.entries.forEachIndexed { index, (graphId, arguments) ->
        val tag = "kusBottomNavigation#$index"
        // Hosts restored by the fragment manager are found by tag and reused, so they are not
        // added twice.
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graphId, arguments ?: intent.extras).also {
                // commitNow adds the host immediately, so the attach or detach below finds it in
                // place.
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        // first throws if no KusDestination has this graph as its navigationId.
        val itemId = KusDestination.values().first { it.navigationId == graphId }.bottomViewId
        tagsByItemId.put(itemId, tag)
        // Only the selected item's host stays attached and becomes the primary navigation
        // fragment, which gives its NavController the back presses.
        if (itemId == selectedItemId) {
            selectedTag = tag
            fragmentManager.beginTransaction().attach(host).setPrimaryNavigationFragment(host).commitNow()
            selectedNavController.value = host.navController
        } else {
            // A detached host keeps its state, so its tab returns to where it was left.
            fragmentManager.beginTransaction().detach(host).commitNow()
        }
    }
    // The listener shares a fresh ObjectRef starting at the selected tag and a BooleanRef starting
    // false. Later selections read and update these refs.
    setOnNavigationItemSelectedListener(
        KusBottomNavigationListener(
            fragmentManager, tagsByItemId, Ref.ObjectRef<String>().apply { element = selectedTag }, selectedTag,
            Ref.BooleanRef(), selectedNavController,
        )
    )
    return selectedNavController
}

/** Shows the graph of [item], keeping the others' state; false when nothing could change. */
internal fun handleBottomNavigationItem(
    fragmentManager: FragmentManager,
    tagsByItemId: SparseArray<String>,
    selectedTabRef: Ref.ObjectRef<String>,
    selectedTag: String,
    suppressSelectionRef: Ref.BooleanRef,
    lifecycleOwner: MutableLiveData<NavController>,
    item: MenuItem,
): Boolean {
    // A commit after the state is saved would throw, so the selection is refused instead, as it is
    // while suppressSelectionRef is true.
    if (fragmentManager.isStateSaved || suppressSelectionRef.element) return false
    // An item with no graph is refused.
    val newTag = tagsByItemId[item.itemId] ?: return false
    // Reselecting the current tab counts as handled and changes nothing.
    if (newTag == selectedTabRef.element) return true
    val host = fragmentManager.findFragmentByTag(newTag) as NavHostFragment? ?: return false
    val transaction = fragmentManager.beginTransaction()
    // Every other host is detached in the same transaction, keeping its back stack.
    for (index in 0 until tagsByItemId.size()) {
        val tag = tagsByItemId.valueAt(index)
        if (tag != newTag) fragmentManager.findFragmentByTag(tag)?.let { transaction.detach(it) }
    }
    // The attach, the primary-fragment change and the detaches commit together, right away.
    transaction.attach(host).setPrimaryNavigationFragment(host).setReorderingAllowed(true).commitNow()
    // Later selections compare against this new tag.
    selectedTabRef.element = newTag
    // Observers of the LiveData receive the NavController of the tab now shown.
    lifecycleOwner.value = host.navController
    return true
}
