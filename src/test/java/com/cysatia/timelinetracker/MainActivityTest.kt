/*
 * Drives MainActivity under Robolectric through Host: each test launches it, answers its load
 * button's picker with a single export file written to a temporary folder, then checks toasts, the
 * day pager, the toolbar title and the shown page. The file reaches the activity as a document URI
 * from FolderDocumentsProvider, so setUp must register that provider before any pick. Most tests
 * reuse the threeDays export, whose five points fall on three UTC days.
 */
package com.cysatia.timelinetracker

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.cysatia.timetrack.R
import com.cysatia.timetrack.stubs.FolderDocumentsProvider
import com.cysatia.timetrack.stubs.Host
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // The asserted day titles assume days are cut at UTC midnight, so the default zone is
        // pinned and the machine's own zone cannot move a point to another day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        FolderDocumentsProvider.register()
    }

    /**
     * Every time carries milliseconds, which this activity needs. Two points fall on May 1, one on
     * May 2 and two on May 3, so the pager gets three pages.
     */
    private val threeDays = """{"semanticSegments": [{"timelinePath": [
        {"point": "48.0°, 11.0°", "time": "2024-05-01T08:00:00.000Z"},
        {"point": "48.1°, 11.0°", "time": "2024-05-01T09:00:00.000Z"},
        {"point": "48.2°, 11.0°", "time": "2024-05-02T12:00:00.000Z"},
        {"point": "48.3°, 11.0°", "time": "2024-05-03T12:00:00.000Z"},
        {"point": "48.4°, 11.0°", "time": "2024-05-03T13:00:00.000Z"}]}]}"""

    /**
     * Always writes export.json, so a later call overwrites the file an earlier load remembered;
     * the restart test relies on this.
     */
    private fun export(json: String) = File(folder.root, "export.json").apply { writeText(json) }

    private fun load(json: String) = Host.launch(MainActivity::class.java).get().also { Host.pick(it, export(json)) }

    private fun pager(activity: MainActivity) = activity.findViewById<ViewPager2>(R.id.dayPager)

    @Test
    fun startAsksForAFile() {
        Host.launch(MainActivity::class.java)
        assertEquals("Tap 'Load File' to select your Timeline export", Host.toasts().last())
    }

    @Test
    fun loadedFileOpensOnItsLatestDay() {
        val activity = load(threeDays)
        assertEquals("Loaded 5 points successfully!", Host.toasts().last())
        assertEquals(3, pager(activity).adapter!!.itemCount)
        // Pages run from the earliest day, so the latest, May 3, is index 2. Its two points lie
        // 0.1° of latitude apart, about 11.1 km, shown as 6.9 miles.
        assertEquals(2, pager(activity).currentItem)
        assertEquals("2024-05-03", activity.supportActionBar?.title)
        assertEquals("6.9 Miles", Host.page(activity)!!.findViewById<TextView>(R.id.mileageText).text)
    }

    @Test
    fun cancelledPickerAndFilesWithoutPointsAreReported() {
        val activity = Host.launch(MainActivity::class.java).get()
        // A null path makes Host cancel the picker instead of answering it.
        Host.pick(activity, null)
        assertEquals("No file selected", Host.toasts().last())
        Host.pick(activity, export("""{"semanticSegments": [{"timelinePath": []}]}"""))
        assertEquals("No location points found in the file", Host.toasts().last())
        // A time without milliseconds cannot be read, and the whole file fails with it.
        Host.pick(activity, export("""{"semanticSegments": [{"timelinePath": [{"point": "48.0°, 11.0°", "time": "2024-05-01T08:00:00Z"}]}]}"""))
        assertTrue(Host.toasts().last().startsWith("Error loading file: "))
        // None of the three picks loaded anything, so the pager never got an adapter.
        assertNull(pager(activity).adapter)
    }

    @Test
    fun rememberedFileIsReadAgainAndForgottenOnceItFails() {
        load(threeDays)
        // A second launch finds the URI saved by the first load and reads it again without any
        // pick.
        val again = Host.launch(MainActivity::class.java).get()
        assertEquals(listOf("Auto-loading your last timeline...", "Loaded 5 points successfully!"), Host.toasts().takeLast(2))
        assertEquals(3, pager(again).adapter!!.itemCount)

        // Overwriting the remembered file with broken JSON makes the next automatic load fail.
        // After that failure the saved URI is gone from the preferences.
        export("{")
        Host.launch(MainActivity::class.java)
        assertTrue(Host.toasts().last().startsWith("Error loading file: "))
        assertNull(again.getSharedPreferences("TimelinePrefs", Context.MODE_PRIVATE).getString("saved_timeline_uri", null))
    }

    @Test
    fun flingChangesDayWithinTheFirstAndLast() {
        val activity = load(threeDays)
        val pager = pager(activity)
        // Sends a 20 ms swipe along y = 100, then runs the main looper for a second so the page
        // animation ends. A swipe from x 20 to x 300 moves right, which goes to the previous day.
        fun fling(fromX: Float, toX: Float) {
            val time = SystemClock.uptimeMillis()
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 100f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        fling(20f, 300f)
        assertEquals("2024-05-02", activity.supportActionBar?.title)
        // From page 1 two more rightward flings end at page 0, because the second one cannot go
        // before the first day.
        fling(20f, 300f)
        fling(20f, 300f)
        assertEquals(0, pager.currentItem)
        // Leftward swipes move forward, and three of them from page 0 stop at the last page, 2.
        fling(300f, 20f)
        fling(300f, 20f)
        fling(300f, 20f)
        assertEquals(2, pager.currentItem)
        assertEquals("2024-05-03", activity.supportActionBar?.title)
    }

    @Test
    fun datePickerIsBoundedByTheDataAndRefusesOtherDays() {
        val activity = load(threeDays)
        shadowOf(activity).clickMenuItem(R.id.action_calendar)
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is looked up by the tag the activity shows it under; the cast fails if
        // another fragment holds that tag.
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The picker's range runs from the first day with data to the last.
        assertEquals(listOf("2024-05-01", "2024-05-03"), listOf(picker.minDate, picker.maxDate).map { format.format(it.time) })
        assertEquals(listOf("2024-05-01", "2024-05-02", "2024-05-03"),
            picker.selectableDays.map { format.format(it.time) }.sorted())

        // Months are zero-based here, so (2024, 4, 2) is May 2, which confirming with OK turns
        // into page 1.
        picker.onDayOfMonthSelected(2024, 4, 2)
        picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        assertEquals(1, pager(activity).currentItem)
        assertEquals("2024-05-02", activity.supportActionBar?.title)
        // May 20 has no points, so the activity reports this by toast instead of moving the pager.
        activity.onDateSet(picker, 2024, 4, 20)
        assertEquals("No location data for selected day", Host.toasts().last())
    }
}
