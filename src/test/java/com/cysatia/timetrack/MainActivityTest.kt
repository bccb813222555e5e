/*
 * Tests the timetrack MainActivity, which loads a picked folder rather than a file. The folder
 * arrives as a tree URI from FolderDocumentsProvider, the newest .json inside is parsed, and its
 * points are grouped into one pager page per day, with the toolbar titled by the current day. The
 * path helper builds semanticSegments exports from "lat, lng @ time" strings, load writes them and
 * picks the folder, and days and shown read titles and page texts back. The tests cover the
 * remembered folder, the three export shapes, timestamp forms, dropped records, page order and the
 * date picker.
 */
package com.cysatia.timetrack

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.cysatia.timetrack.stubs.FolderDocumentsProvider
import com.cysatia.timetrack.stubs.Host
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.io.File
import java.text.SimpleDateFormat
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
        // Pins the zone so that day titles and travel times do not depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        FolderDocumentsProvider.register()
    }

    /**
     * "48.0, 11.0 @ 2024-05-01T12:00:00Z" becomes {"point": "48.0, 11.0", "time":
     * "2024-05-01T12:00:00Z"}. All the points go into one timelinePath.
     */
    private fun path(vararg points: String) = points.joinToString(prefix = """{"semanticSegments": [{"timelinePath": [""",
        postfix = "]}]}") { """{"point": "${it.substringBefore(" @ ")}", "time": "${it.substringAfter(" @ ")}"}""" }

    /**
     * Tests that load more than once pass a fresh folder, so each folder holds only the export
     * just written.
     */
    private fun load(json: String, into: File = folder.root): MainActivity {
        File(into, "export.json").writeText(json)
        return Host.launch(MainActivity::class.java).get().also { Host.pick(it, into) }
    }

    private fun pager(activity: MainActivity) = activity.findViewById<ViewPager2>(R.id.dayPager)

    /** The toolbar title of each page, from the first to the last. */
    private fun days(activity: MainActivity) = (0 until (pager(activity).adapter?.itemCount ?: 0)).map {
        // Switching without animation updates the title at once. The loop leaves the pager on the
        // last page, and later reads in a test depend on that.
        pager(activity).setCurrentItem(it, false)
        activity.supportActionBar?.title.toString()
    }

    private fun shown(activity: MainActivity, id: Int): String {
        // Runs pending main-thread work first, so a page just selected has been created and bound
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        return Host.page(activity)!!.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun startShowsToolbarLoadButtonAndEmptyPager() {
        val activity = Host.launch(MainActivity::class.java).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadButton).visibility)
        // Nothing has been loaded yet, so the pager has no adapter.
        assertNull(pager(activity).adapter)
    }

    @Test
    fun chosenFolderIsRememberedAndItsNewestJsonRead() {
        // old.json is dated a day back, so export.json is the newest file. If old.json were read,
        // the days would list 2024-01-01 instead.
        File(folder.root, "old.json").apply { writeText(path("48.0, 11.0 @ 2024-01-01T12:00:00Z")) }
            .setLastModified(System.currentTimeMillis() - 86_400_000)
        val activity = load(path("48.0, 11.0 @ 2024-05-01T12:00:00Z"))
        assertEquals(listOf("2024-05-01"), days(activity))
        // The folder's tree URI is what gets saved, not the URI of the file read from it.
        assertEquals(FolderDocumentsProvider.uriOf(folder.root).toString(), activity
            .getSharedPreferences("TimelinePrefs", Context.MODE_PRIVATE).getString("saved_timeline_folder_uri", null))
    }

    @Test
    fun cancelledPickerAndFolderWithoutJsonAreReported() {
        val activity = Host.launch(MainActivity::class.java).get()
        Host.pick(activity, null)
        assertEquals("No folder selected", Host.toasts().last())
        // The provider types files by extension, so notes.txt is not JSON even though its content
        // is.
        File(folder.root, "notes.txt").writeText("{}")
        Host.pick(activity, folder.root)
        assertEquals("No JSON files found in the selected folder", Host.toasts().last())
        assertNull(pager(activity).adapter)
    }

    @Test
    fun rememberedFolderIsReadAgainOnRestart() {
        load(path("48.0, 11.0 @ 2024-05-01T12:00:00Z"))
        // A fresh launch reads the remembered folder without any pick.
        assertEquals(listOf("2024-05-01"), days(Host.launch(MainActivity::class.java).get()))
    }

    @Test
    fun readsEachShapeOfExport() {
        // Each shape goes to a fresh folder so it is read alone. An activity from 48.0 to 48.1, a
        // visit at 48.1 and a path point at 48.2 span 0.2° of latitude, giving 13.8 miles and one
        // stop over 08:00 to 09:00, one hour.
        val semantic = load("""{"semanticSegments": [
            {"startTime": "2024-05-01T08:00:00Z", "endTime": "2024-05-01T08:30:00Z",
             "activity": {"start": {"latLng": "48.0°, 11.0°"}, "end": {"latLng": "48.1°, 11.0°"}}},
            {"startTime": "2024-05-01T08:30:00Z", "endTime": "2024-05-01T09:00:00Z",
             "visit": {"topCandidate": {"placeLocation": {"latLng": "48.1°, 11.0°"}}}},
            {"timelinePath": [{"point": "48.2°, 11.0°", "time": "2024-05-01T09:00:00Z"}]}]}""",
            folder.newFolder())
        assertEquals(listOf("13.8 Miles", "1 Stops", "1h 0m"),
            listOf(R.id.mileageText, R.id.placesCountText, R.id.travelTimeText).map { shown(semantic, it) })

        // timestampMs is given once as a string and once as a number. The two differ by 1,800,000
        // ms, the 30 minutes shown, and the placeVisit is the one stop.
        val objects = load("""{"timelineObjects": [
            {"activitySegment": {"waypointPath": {"waypoints": [
                {"latE7": 480000000, "lngE7": 110000000, "timestampMs": "1714550400000"},
                {"latE7": 481000000, "lngE7": 110000000, "timestampMs": 1714552200000}]}}},
            {"placeVisit": {"location": {"latitudeE7": 481000000, "longitudeE7": 110000000, "name": "Home"},
                "duration": {"startTimestamp": "2024-05-01T08:30:00Z", "endTimestamp": "2024-05-01T09:00:00Z"}}}]}""",
            folder.newFolder())
        assertEquals(listOf("6.9 Miles", "1 Stops", "30m"),
            listOf(R.id.mileageText, R.id.placesCountText, R.id.travelTimeText).map { shown(objects, it) })

        // A record may carry timestampMs or an ISO timestamp. With no visits the stop count is 0.
        val locations = load("""{"locations": [
            {"latitudeE7": 480000000, "longitudeE7": 110000000, "timestampMs": "1714550400000"},
            {"latitudeE7": 481000000, "longitudeE7": 110000000, "timestamp": "2024-05-01T08:45:00.000Z"}]}""",
            folder.newFolder())
        assertEquals(listOf("6.9 Miles", "0 Stops", "45m"),
            listOf(R.id.mileageText, R.id.placesCountText, R.id.travelTimeText).map { shown(locations, it) })
    }

    @Test
    fun exportWithoutDataOrBrokenIsReported() {
        // A well-formed export with an empty array loads nothing and says so.
        load("""{"semanticSegments": []}""", folder.newFolder())
        assertEquals("No data found in the latest file", Host.toasts().last())
        // Truncated JSON fails parsing, and the toast carries the error after its fixed prefix.
        load("""{"locations": [{"latitudeE7": """, folder.newFolder())
        assertTrue(Host.toasts().last().startsWith("Error parsing file: "))
    }

    @Test
    fun timestampsInEachForm() {
        // Day one has 10:00Z and 13:30+02:00, which is 11:30Z, so it spans 1h 30m. Day two mixes
        // plain, epoch-millisecond and offset-with-fraction forms. "3rd May 2024" cannot be read,
        // so no May 3 page appears.
        val activity = load(path(
            "48.0, 11.0 @ 2024-05-01T10:00:00.000Z", "48.0, 11.0 @ 2024-05-01T13:30:00+02:00",
            "48.0, 11.0 @ 2024-05-02T10:00:00Z", "48.0, 11.0 @ 1714647600000",
            "48.0, 11.0 @ 2024-05-02T11:15:00.500+01:00", "48.0, 11.0 @ 3rd May 2024"))
        assertEquals(listOf("2024-05-01", "2024-05-02"), days(activity))
        // days left the pager on its last page, May 2, so this reads that day's time first.
        assertEquals("1h 0m", shown(activity, R.id.travelTimeText))
        pager(activity).setCurrentItem(0, false)
        assertEquals("1h 30m", shown(activity, R.id.travelTimeText))
    }

    @Test
    fun recordsWithoutReadableTimeOrCoordinateAreDropped() {
        // Only the first and last path points survive: a lone number, words and a missing time
        // drop the others, while "49.0, 11.0" without degree signs still reads. The 1° between the
        // two gives 69.1 miles over 30 minutes. A visit without a location and one without a start
        // time are both dropped, leaving no stops.
        val activity = load("""{"semanticSegments": [{"timelinePath": [
            {"point": "48.0°, 11.0°", "time": "2024-05-01T10:00:00Z"},
            {"point": "48.5", "time": "2024-05-01T10:10:00Z"},
            {"point": "north, east", "time": "2024-05-01T10:20:00Z"},
            {"point": "10.0°, 10.0°"},
            {"point": "49.0, 11.0", "time": "2024-05-01T10:30:00Z"}]},
            {"startTime": "2024-05-01T11:00:00Z", "visit": {"topCandidate": {"name": "Nowhere"}}},
            {"visit": {"topCandidate": {"placeLocation": {"latLng": "49.0°, 11.0°"}}}}]}""")
        assertEquals(listOf("69.1 Miles", "0 Stops", "30m"),
            listOf(R.id.mileageText, R.id.placesCountText, R.id.travelTimeText).map { shown(activity, it) })
    }

    @Test
    fun pagesRunEarliestFirstOpenOnTheLatestAndTitleFollows() {
        // The points are given out of order, so the sorted result shows that pages follow time and
        // not input order.
        val activity = load(path("48.0, 11.0 @ 2024-05-03T12:00:00Z", "48.0, 11.0 @ 2024-05-01T12:00:00Z",
            "48.0, 11.0 @ 2024-05-02T12:00:00Z"))
        assertEquals(2, pager(activity).currentItem)
        assertEquals("2024-05-03", activity.supportActionBar?.title)
        assertEquals(listOf("2024-05-01", "2024-05-02", "2024-05-03"), days(activity))
    }

    @Test
    fun datePickerOffersDaysWithDataAndMovesThePager() {
        // Only May 1 and May 3 have data; May 2 lies between them without any.
        val activity = load(path("48.0, 11.0 @ 2024-05-01T12:00:00Z", "48.0, 11.0 @ 2024-05-03T12:00:00Z"))
        shadowOf(activity).clickMenuItem(R.id.action_calendar)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePicker") as DatePickerDialog
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Only days with data are selectable, so May 2 is absent even though it lies inside the
        // range.
        assertEquals(listOf("2024-05-01", "2024-05-03"), picker.selectableDays.map { format.format(it.time) })

        // Months are zero-based here, so (2024, 4, 1) is May 1, page 0.
        picker.onDayOfMonthSelected(2024, 4, 1)
        picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        assertEquals(0, pager(activity).currentItem)
        assertEquals("2024-05-01", activity.supportActionBar?.title)

        // May 2 has no data, so a toast reports it and the pager stays where it was.
        activity.onDateSet(picker, 2024, 4, 2)
        assertEquals("No data for this date", Host.toasts().last())
        assertEquals(0, pager(activity).currentItem)
    }
}
