/*
 * Turns a BottomNavigationView item-selection callback into a call to handleBottomNavigationItem.
 * It passes on the state captured at construction together with the tapped item. The Ref boxes are
 * shared mutable holders, so anything written into them is seen by the code that built this
 * listener.
 */
package com.dranebex.ui.utils.extensions

import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.jvm.internal.Ref

internal class KusBottomNavigationListener(
    private val fragmentManager: FragmentManager,
    private val tagsByItemId: SparseArray<String>,
    private val selectedTabRef: Ref.ObjectRef<String>,
    private val selectedTag: String,
    private val suppressSelectionRef: Ref.BooleanRef,
    private val lifecycleOwner: MutableLiveData<NavController>,
) : BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * The returned flag tells the view whether to show the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return handleBottomNavigationItem(
            fragmentManager = fragmentManager,
            tagsByItemId = tagsByItemId,
            selectedTabRef = selectedTabRef,
            selectedTag = selectedTag,
            suppressSelectionRef = suppressSelectionRef,
            lifecycleOwner = lifecycleOwner,
            item = item,
        )
    }
}
