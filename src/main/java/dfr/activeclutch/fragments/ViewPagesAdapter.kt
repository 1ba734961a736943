package dfr.activeclutch.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import dfr.activeclutch.MainActivity

/**
 * The four pages of MainActivity's ViewPager2: Monitor, Setting, Makers and Logs. It hands out
 * MainActivity's own fragments, so the pages on screen are the ones MainActivity updates.
 */
class ViewPagesAdapter(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> MainActivity.instance.mMonitorFragment!!
        1 -> MainActivity.instance.mSettingFragment!!
        2 -> MainActivity.instance.mMakersFragment!!
        else -> MainActivity.instance.mLogsFragment!!
    }
}
