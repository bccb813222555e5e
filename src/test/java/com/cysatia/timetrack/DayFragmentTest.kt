/*
 * Checks the day page of the timetrack MainActivity: its summary texts, its osmdroid map with
 * track, markers and zoom, and the bubble a marker tap opens. Each test writes semantic segments
 * to export.json in a temporary folder and picks that folder through Host. It then lets a second
 * of main-looper time pass for the map's zoom animation and reads the page Host finds. The times
 * here have no milliseconds, and this activity still reads them.
 */
package com.cysatia.timetrack

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.cysatia.timetrack.stubs.FolderDocumentsProvider
import com.cysatia.timetrack.stubs.Host
import java.io.File
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DayFragmentTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // Pins the zone so the shown date and the Arr/Dep clock times come out the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        FolderDocumentsProvider.register()
    }

    /**
     * Builds one visit segment. The name key is written only when a name is given, so an unnamed
     * visit exercises the fallback title.
     */
    private fun visit(start: String, end: String, latLng: String, name: String? = null) =
        """{"startTime": "$start", "endTime": "$end", "visit": {"topCandidate": {${name?.let { "\"name\": \"$it\", " } ?: ""}
            "placeLocation": {"latLng": "$latLng"}}}}"""

    /** The page shown after loading the segments, its map's zoom animation done. */
    private fun page(vararg segments: String): View {
        // All segments are joined into one semanticSegments array. The folder is picked, not the
        // file, and export.json is the only JSON in it.
        File(folder.root, "export.json").writeText(segments.joinToString(prefix = """{"semanticSegments": [""", postfix = "]}"))
        val activity = Host.launch(MainActivity::class.java).get()
        Host.pick(activity, folder.root)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Host.page(activity)!!
    }

    /**
     * Three points, 0.1° of latitude apart, from 08:00 to 09:30.
     */
    private val track = """{"timelinePath": [{"point": "48.0°, 11.0°", "time": "2024-05-01T08:00:00Z"},
        {"point": "48.1°, 11.0°", "time": "2024-05-01T09:00:00Z"},
        {"point": "48.2°, 11.0°", "time": "2024-05-01T09:30:00Z"}]}"""

    private fun tap(map: MapView, marker: Marker) {
        // Drawing once gives the map its size and projection, which toPixels needs. The tap is
        // then placed 5 px above the marker's point, where its icon is drawn.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val at = map.projection.toPixels(marker.position, null)
        val time = SystemClock.uptimeMillis()
        // The event goes straight to the marker's handler, not through the map's own gesture
        // detection.
        marker.onSingleTapConfirmed(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, at.x.toFloat(), at.y - 5f, 0), map)
    }

    @Test
    fun summaryShowsDateMilesStopsAndTravelTime() {
        val page = page(track, visit("2024-05-01T10:00:00Z", "2024-05-01T11:00:00Z", "48.2°, 11.0°"))
        // The track spans 0.2° of latitude, about 13.8 miles, and runs from 08:00 to 09:30. The
        // visit adds a stop but no miles or travel time.
        assertEquals(listOf("MAY 1, 2024", "13.8 Miles", "1 Stops", "1h 30m"),
            listOf(R.id.dateText, R.id.mileageText, R.id.placesCountText, R.id.travelTimeText)
                .map { page.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun dayWithOnlyAStopHasNoMilesOrTravelTimeAndIsNotZoomedPast13() {
        val page = page(visit("2024-05-01T10:00:00Z", "2024-05-01T11:00:00Z", "48.2°, 11.0°"))
        assertEquals(listOf("0.0 Miles", "1 Stops", "0m"), listOf(R.id.mileageText, R.id.placesCountText,
            R.id.travelTimeText).map { page.findViewById<TextView>(it).text.toString() })
        // With no track to frame, the map sits at exactly zoom 13; the delta of 0.0 allows no
        // rounding.
        assertEquals(13.0, page.findViewById<MapView>(R.id.map).zoomLevelDouble, 0.0)
    }

    @Test
    fun mapShowsTrackAndAMarkerPerStopWithinItsBounds() {
        val map = page(track, visit("2024-05-01T10:00:00Z", "2024-05-01T11:00:00Z", "48.3°, 11.4°"),
            visit("2024-05-01T12:00:00Z", "2024-05-01T13:00:00Z", "47.9°, 10.9°")).findViewById<MapView>(R.id.map)
        // One polyline holds the three track points, and each visit adds one marker.
        assertEquals(3, map.overlays.filterIsInstance<Polyline>().single().points.size)
        assertEquals(2, map.overlays.filterIsInstance<Marker>().size)
        assertTrue(map.zoomLevelDouble <= 13.0)
        // The box fits the points exactly: its edges may round a hair inside them.
        assertTrue(listOf(GeoPoint(48.299, 11.399), GeoPoint(47.901, 10.901)).all { map.boundingBox.contains(it) })
    }

    @Test
    fun markerTapOpensBubbleWithTimesToCopy() {
        // Only the first visit is named, so the two markers test the named title and the fallback
        // title.
        val map = page(track, visit("2024-05-01T09:30:00Z", "2024-05-01T10:15:00Z", "48.15°, 11.0°", "Bakery"),
            visit("2024-05-01T11:00:00Z", "2024-05-01T11:45:00Z", "48.05°, 11.0°")).findViewById<MapView>(R.id.map)
        val (bakery, stop) = map.overlays.filterIsInstance<Marker>()
        tap(map, bakery)
        assertTrue(bakery.isInfoWindowShown)
        val bubble = bakery.infoWindow.view
        val description = bubble.findViewById<TextView>(R.id.bubble_description)
        // The description appears some time after the tap. This polls up to 100 times, about 2 s,
        // idling the main looper between tries.
        repeat(100) { if (description.text.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(listOf("Bakery", "Unknown", "Arr: 09:30", "Dep: 10:15"), listOf(R.id.bubble_title,
            R.id.bubble_description, R.id.bubble_arrival, R.id.bubble_departure).map { bubble.findViewById<TextView>(it).text.toString() })

        // A long press on the departure time copies just the time and confirms it by toast.
        bubble.findViewById<TextView>(R.id.bubble_departure).performLongClick()
        val clipboard = map.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("10:15", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied: 10:15", Host.toasts().last())

        // Clicking the bubble itself closes it.
        bubble.performClick()
        assertFalse(bakery.isInfoWindowShown)
        tap(map, stop)
        assertEquals("Stop", stop.infoWindow.view.findViewById<TextView>(R.id.bubble_title).text)
        // Opening one marker's bubble closes any other bubble, and a second tap on the same marker
        // closes its own.
        tap(map, bakery)
        assertFalse(stop.isInfoWindowShown)
        tap(map, bakery)
        assertFalse(bakery.isInfoWindowShown)
    }
}
