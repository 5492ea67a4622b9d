/*
 * Hosts a two-tab pager. onCreateView inflates the layout, and onViewCreated binds a
 * DemoCollectionAdapter to the ViewPager2. It then links the TabLayout to the pager through
 * TabLayoutMediator and takes the tab labels from tabTextArrayList. Any exception during that
 * setup is logged instead of crashing the fragment.
 */
package com.telviza.tinytarot.experimental

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.telviza.tinytarot.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class CollectionDemoFragment : Fragment() {
    private lateinit var demoCollectionAdapter: DemoCollectionAdapter
    private lateinit var viewPager: ViewPager2
    /**
     * This list is indexed by tab position, so it must hold at least as many labels as the
     * adapter's item count of 2.
     */
    private val tabTextArrayList = arrayListOf("Today", "Past")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.collection_demo_experiment, container,
            false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // Built with this fragment, so the pages belong to this fragment's child fragment
            // manager and lifecycle.
            demoCollectionAdapter = DemoCollectionAdapter(this)
            //Initialize the ViewPager
            viewPager = view.findViewById(R.id.pager)
            viewPager.adapter = demoCollectionAdapter
            //Initialize the TabLayout
            val tabLayout: TabLayout = view.findViewById(R.id.tab_layout)
            val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager,
                object : TabLayoutMediator.TabConfigurationStrategy {
                    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                        // Position 0 is labelled "Today" and position 1 is labelled "Past".
                        tab.text = tabTextArrayList[position]
                    }
                })
            tabLayoutMediator.attach() //Need this to LINK TabLayout with ViewPager.
        } catch (exception: Exception) {
            // A failure anywhere in the block, such as a missing view id, ends setup at that
            // point, and only a debug log records it.
            Log.d("XYZ", "CollectionDemoFragment onViewCreated error: " + exception)
        }
    }
}
