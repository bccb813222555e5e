package com.cysatia.timetrack

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.cysatia.timetrack.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsToolbarLoadButtonAndEmptyPager() {
        val activity = Host.launch(MainActivity::class.java).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadButton).visibility)
        assertNull(activity.findViewById<ViewPager2>(R.id.dayPager).adapter)
    }
}
