/*
 * Supplies a ViewPager2 with one page per entry of sortedDates, each page a DayFragment holding
 * only that date's locations and visits.
 */
package com.cysatia.timetrack

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayPagerAdapter(
    activity: FragmentActivity,
    private val sortedDates: List<String>,
    private val locations: List<LocationPoint>,
    private val visits: List<Visit>,
    private val timeFormat: SimpleDateFormat,
    private val dateFormat: SimpleDateFormat,
    private val dailyDistances: Map<String, Double>
) : FragmentStateAdapter(activity) {

    override fun getItemCount() = sortedDates.size

    override fun createFragment(position: Int): Fragment {
        val dateStr = sortedDates[position]
        // Matching is by exact string, so point dates must use the same form as sortedDates.
        val dayLocations = locations.filter { it.date == dateStr }
        val dayVisits = visits.filter {
            // Visits are assigned by start time, formatted as yyyy-MM-dd in the device's default
            // zone; a visit crossing midnight appears on its start day only.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val vDate = dateFormat.format(Date(it.startTimestamp))
            vDate == dateStr
        }

        return DayFragment.newInstance(dateStr, dayLocations, dayVisits)
    }
}
