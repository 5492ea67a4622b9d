/*
 * Supplies the two pager pages: position 0 gets a new DemoObjectFragment, position 1 gets a
 * DemoObjectFragment2, and any other position falls back to a DemoObjectFragment.
 */
package com.telviza.tinytarot.experimental

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class DemoCollectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    /**
     * This count is fixed at 2, matching the two tab labels in CollectionDemoFragment.
     */
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        // Return a NEW fragment instance
        val todayReadingsFragment = DemoObjectFragment()
        val pastReadingsFragment = DemoObjectFragment2()
        return when (position){
            0 -> todayReadingsFragment
            1 -> pastReadingsFragment
            else -> todayReadingsFragment
        }
    }
}
