/*
 * Loads a location-history JSON export from a folder the user picks and shows it as one pager page
 * per day. Either the picker or a folder URI saved in preferences leads to autoLoadLatestFile,
 * which chooses the newest .json file and hands it to loadTimelineFromUri. That method streams the
 * file with a JsonReader on the IO dispatcher and sends each top-level array to a parser that
 * appends to shared point and visit lists and a sorted set of day keys. Back on the main thread
 * these replace locations, visits and sortedDates, and updatePager builds a fresh DayPagerAdapter.
 * The index into sortedDates is the page index, and the page callback, the calendar dialog and
 * onDateSet all rely on that.
 */
package com.cysatia.timetrack

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration

/**
 * Implements OnDateSetListener so the calendar dialog opened from the menu reports the chosen day
 * back to onDateSet.
 */
class MainActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private lateinit var dayPager: ViewPager2
    private lateinit var pagerAdapter: DayPagerAdapter
    private var savedFolderUri: Uri? = null
    /**
     * Replaced as a whole on the main thread after each successful load and kept sorted by
     * timestamp before it is passed to the adapter.
     */
    private var locations = listOf<LocationPoint>()
    private var visits = listOf<Visit>()
    private var dailyDistances = mapOf<String, Double>()

    /**
     * Day currently shown, updated by page changes and by onDateSet; it also seeds the calendar
     * dialog's initial year, month and day.
     */
    private var currentDate = Calendar.getInstance()
    /**
     * Produces every day key and parses keys back into dates; zero-padded year-month-day strings
     * sort in calendar order, so the TreeSet order of keys is chronological.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    
    /**
     * Page i of the pager shows the day sortedDates[i]; the list is cleared and refilled only
     * after a load that succeeds.
     */
    private val sortedDates = mutableListOf<String>()
    
    // Preferences
    private val PREFS_NAME = "TimelinePrefs"
    private val KEY_SAVED_FOLDER_URI = "saved_timeline_folder_uri"

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires; a null uri means the picker was dismissed.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A persistable read grant keeps the tree URI usable after the process restarts, which
            // the reload from preferences in onCreate depends on.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // Save the URI for future sessions
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_SAVED_FOLDER_URI, uri.toString()).apply()
                
            savedFolderUri = uri
            autoLoadLatestFile(uri)
        } else {
            Toast.makeText(this, "No folder selected", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid sends this value as the user agent when it fetches map tiles, so it is set
        // before the layout and any map view are created.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        dayPager = findViewById(R.id.dayPager)
        dayPager.offscreenPageLimit = 2 // Keep adjacent maps loaded
        dayPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // getOrNull ignores positions outside the current list instead of throwing.
                val date = sortedDates.getOrNull(position) ?: return
                // Falls back to the current time if the stored key cannot be parsed.
                currentDate.time = dateFormat.parse(date) ?: Date()
                supportActionBar?.title = dateFormat.format(currentDate.time)
            }
        })

        findViewById<Button>(R.id.loadButton).setOnClickListener { selectFolder() }
        
        // Check if we already have a saved folder
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A URI saved by an earlier folderPicker result lets the app load data at startup without
        // asking for a folder again.
        val savedUriString = sharedPreferences.getString(KEY_SAVED_FOLDER_URI, null)
        if (savedUriString != null) {
            val uri = Uri.parse(savedUriString)
            savedFolderUri = uri
            autoLoadLatestFile(uri)
        }
    }

    private fun selectFolder() {
        Toast.makeText(this, "Select the folder where you save your Timeline exports", 
            Toast.LENGTH_LONG).show()
        // Passing null opens the tree picker without a preset starting location.
        folderPicker.launch(null)
    }

    private fun autoLoadLatestFile(folderUri: Uri) {
        val folder = DocumentFile.fromTreeUri(this, folderUri)
        // If the tree cannot be opened or listed, jsonFiles is null, latestFile becomes null and
        // the else branch runs.
        val jsonFiles = folder?.listFiles()?.filter { 
            it.name?.endsWith(".json", ignoreCase = true) == true 
        }
        
        // Only the most recently modified .json file is read and the others are ignored. Example:
        // files modified at times 100 and 250 give the second one.
        val latestFile = jsonFiles?.maxByOrNull { it.lastModified() }
        if (latestFile != null) {
            loadTimelineFromUri(latestFile.uri)
        } else {
            // The toast appears only when nothing is loaded yet; if data is already shown, it
            // stays on screen with no message.
            if (sortedDates.isEmpty()) {
                Toast.makeText(this, "No JSON files found in the selected folder", 
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadTimelineFromUri(uri: Uri) {
        // Not cancelable, so it blocks interaction until both the success path and the error path
        // dismiss it.
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Reading timeline data...")
            setCancelable(false)
            show()
        }

        // lifecycleScope cancels this work if the activity is destroyed, and then the results are
        // never published.
        lifecycleScope.launch(Dispatchers.IO) {
            // Local accumulators: the activity fields are untouched until parsing finishes, so a
            // failed parse leaves the previous data on screen.
            val locationList = mutableListOf<LocationPoint>()
            val visitList = mutableListOf<Visit>()
            val datesSet = java.util.TreeSet<String>()
            
            try {
                // If openInputStream returns null, the block is skipped and the empty results lead
                // to the "No data found" message.
                contentResolver.openInputStream(uri)?.use { stream ->
                    val reader = JsonReader(InputStreamReader(stream, Charset.forName("UTF-8")))
                    // A root that is not an object is not read at all and also ends with no data.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // Each known key hands its whole value to one parser that consumes it
                            // completely. Unknown keys are skipped, so the reader stays on the
                            // next name.
                            when (reader.nextName()) {
                                "timelineObjects" -> parseTimelineObjects(reader, locationList, visitList, datesSet)
                                "locations" -> parseLocationsArray(reader, locationList, datesSet)
                                "semanticSegments" -> parseSemanticSegments(reader, locationList, visitList, datesSet)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                }
                
                // Views and the shared fields are only touched on the main thread.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // The parsers append in file order and several sections can add to the same
                    // list, so both lists are sorted by time here.
                    locations = locationList.sortedBy { it.timestamp }
                    visits = visitList.sortedBy { it.startTimestamp }
                    sortedDates.clear()
                    sortedDates.addAll(datesSet)
                    
                    if (sortedDates.isEmpty()) {
                        Toast.makeText(this@MainActivity, "No data found in the latest file", 
                            Toast.LENGTH_LONG).show()
                    } else {
                        updatePager()
                    }
                }
            } catch (e: Exception) {
                // Any exception lands here, including malformed JSON, a bad timestampMs value or a
                // reader call that meets an unexpected token type.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@MainActivity, "Error parsing file: ${e.message}", 
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Reads an array of segment objects, each holding start and end times and one of a visit, an
     * activity or a path of timed points.
     */
    private fun parseSemanticSegments(
        reader: JsonReader,
        locations: MutableList<LocationPoint>,
        visits: MutableList<Visit>,
        dates: java.util.TreeSet<String>
    ) {
        reader.beginArray()
        while (reader.hasNext()) {
            // Reset for each segment, so times never carry over from the previous one.
            var startTime: Long = 0
            var endTime: Long = 0
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "startTime" -> startTime = parseTimestamp(reader.nextString())
                    "endTime" -> endTime = parseTimestamp(reader.nextString())
                    "activity" -> parseActivityObject(reader, startTime, endTime, locations, dates)
                    "visit" -> parseVisitObject(reader, startTime, endTime, visits, dates)
                    "timelinePath" -> parseTimelinePath(reader, locations, dates)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
        reader.endArray()
    }

    /**
     * Reads topCandidate.placeLocation.latLng together with the name and address at the
     * topCandidate level; every other field is skipped.
     */
    private fun parseVisitObject(reader: JsonReader, start: Long, end: Long, list: MutableList<Visit>, dates: java.util.TreeSet<String>) {
        var lat = 0.0
        var lon = 0.0
        var name: String? = null
        var address: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "topCandidate" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "placeLocation" -> {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "latLng" -> {
                                            val ll = parseLatLngString(reader.nextString())
                                            lat = ll.first; lon = ll.second
                                        }
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            }
                            "name" -> name = reader.nextString()
                            "address" -> address = reader.nextString()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A visit is kept only with a positive start and a non-zero latitude, and its day key
        // comes from the start, so a visit that crosses midnight is listed under its first day.
        if (start > 0 && lat != 0.0) {
            list.add(Visit(start, end, lat, lon, name, address))
            dates.add(dateFormat.format(Date(start)))
        }
    }

    /**
     * Emits up to two points, one per start or end latLng, stamped with the segment's start or end
     * time respectively.
     */
    private fun parseActivityObject(reader: JsonReader, start: Long, end: Long, locations: MutableList<LocationPoint>, dates: java.util.TreeSet<String>) {
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "start" || name == "end") {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "latLng" -> {
                            val ll = parseLatLngString(reader.nextString())
                            // The outer name decides which segment time applies to this
                            // coordinate.
                            val ts = if (name == "start") start else end
                            if (ts > 0) {
                                val date = dateFormat.format(Date(ts))
                                locations.add(LocationPoint(ll.first, ll.second, ts, date))
                                dates.add(date)
                            }
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            } else reader.skipValue()
        }
        reader.endObject()
    }

    /**
     * Each path element carries its own point and time, independent of the segment's times.
     */
    private fun parseTimelinePath(reader: JsonReader, locations: MutableList<LocationPoint>, dates: java.util.TreeSet<String>) {
        reader.beginArray()
        while (reader.hasNext()) {
            var ts: Long = 0; var lat = 0.0; var lon = 0.0
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "point" -> { val ll = parseLatLngString(reader.nextString()); lat = ll.first; lon = ll.second }
                    "time" -> ts = parseTimestamp(reader.nextString())
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Elements without a usable time, or with latitude exactly 0.0, are dropped, and this
            // includes the (0.0, 0.0) that parseLatLngString returns on failure.
            if (ts > 0 && lat != 0.0) {
                val date = dateFormat.format(Date(ts))
                locations.add(LocationPoint(lat, lon, ts, date))
                dates.add(date)
            }
        }
        reader.endArray()
    }

    /**
     * Splits on the comma and removes degree signs, so "12.5°, -3.25°" becomes (12.5, -3.25). A
     * missing comma or a non-numeric part is caught and returns (0.0, 0.0).
     */
    private fun parseLatLngString(s: String): Pair<Double, Double> {
        return try {
            val parts = s.split(",")
            val lat = parts[0].trim().replace("°", "").toDouble()
            val lon = parts[1].trim().replace("°", "").toDouble()
            Pair(lat, lon)
        } catch (e: Exception) { Pair(0.0, 0.0) }
    }

    /**
     * Reads the flat array of raw location records, which use E7 integer coordinates and either a
     * millisecond or an ISO timestamp.
     */
    private fun parseLocationsArray(reader: JsonReader, list: MutableList<LocationPoint>, dates: java.util.TreeSet<String>) {
        reader.beginArray()
        while (reader.hasNext()) {
            var lat = 0.0; var lon = 0.0; var ts: Long = 0
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "latitudeE7" -> lat = reader.nextLong() / 1e7
                    "longitudeE7" -> lon = reader.nextLong() / 1e7
                    "timestampMs" -> ts = try { reader.nextLong() } catch(e: Exception) { reader.nextString().toLong() }
                    "timestamp" -> ts = parseTimestamp(reader.nextString())
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            if (ts > 0 && lat != 0.0) {
                val date = dateFormat.format(Date(ts))
                list.add(LocationPoint(lat, lon, ts, date))
                dates.add(date)
            }
        }
        reader.endArray()
    }

    /**
     * Each element may hold a placeVisit or an activitySegment under its own key; other keys are
     * skipped.
     */
    private fun parseTimelineObjects(reader: JsonReader, locations: MutableList<LocationPoint>, visits: MutableList<Visit>, dates: java.util.TreeSet<String>) {
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "placeVisit" -> parsePlaceVisit(reader, visits, dates)
                    "activitySegment" -> parseActivitySegment(reader, locations, dates)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
        reader.endArray()
    }

    /**
     * Coordinates may come as E7 integers or as a latLng string; whichever key appears last in the
     * location object sets lat and lon.
     */
    private fun parsePlaceVisit(reader: JsonReader, visits: MutableList<Visit>, dates: java.util.TreeSet<String>) {
        var lat = 0.0; var lon = 0.0
        var start: Long = 0; var end: Long = 0
        var name: String? = null; var address: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "location" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "latitudeE7" -> lat = reader.nextLong() / 1e7
                            "longitudeE7" -> lon = reader.nextLong() / 1e7
                            "latLng" -> { val ll = parseLatLngString(reader.nextString()); lat = ll.first; lon = ll.second }
                            "name" -> name = reader.nextString()
                            "address" -> address = reader.nextString()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                "duration" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "startTimestamp" -> start = parseTimestamp(reader.nextString())
                            "endTimestamp" -> end = parseTimestamp(reader.nextString())
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // Uses the same rule as parseVisitObject: a positive start and a non-zero latitude are
        // required, and the day key comes from the start.
        if (start > 0 && lat != 0.0) {
            visits.add(Visit(start, end, lat, lon, name, address))
            dates.add(dateFormat.format(Date(start)))
        }
    }

    /**
     * Collects waypoints from waypointPath and simplifiedRawPath alike; both feed the same list
     * and can add overlapping points.
     */
    private fun parseActivitySegment(reader: JsonReader, locations: MutableList<LocationPoint>, dates: java.util.TreeSet<String>) {
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "waypointPath" || name == "simplifiedRawPath") {
                reader.beginObject()
                while (reader.hasNext()) {
                    // Any key inside the path object other than waypoints is skipped whole.
                    if (reader.nextName() == "waypoints") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var lat = 0.0; var lon = 0.0; var ts: Long = 0
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "latE7", "latitudeE7" -> lat = reader.nextLong() / 1e7
                                    "lngE7", "longitudeE7" -> lon = reader.nextLong() / 1e7
                                    "timestampMs" -> ts = try { reader.nextLong() } catch(e: Exception) { reader.nextString().toLong() }
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Waypoints that lack timestampMs keep ts at 0 and are dropped.
                            if (ts > 0 && lat != 0.0) {
                                val date = dateFormat.format(Date(ts))
                                locations.add(LocationPoint(lat, lon, ts, date))
                                dates.add(date)
                            }
                        }
                        reader.endArray()
                    } else reader.skipValue()
                }
                reader.endObject()
            } else reader.skipValue()
        }
        reader.endObject()
    }

    /**
     * Returns epoch milliseconds, or 0 for anything it cannot read; every caller treats 0 as "no
     * time" and drops the entry.
     */
    private fun parseTimestamp(s: String): Long {
        // An empty string is answered before any parsing and gives 0.
        if (s.isEmpty()) return 0
        return try {
            // Fast path for long
            if (s.all { it.isDigit() }) return s.toLong()
            
            // Format as ISO 8601: 2024-01-01T12:00:00.000Z or 2024-01-01T12:00:00+02:00
            val format = if (s.contains(".")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            } else {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            }
            // Example: "12345" is all digits and returns 12345 directly; "-5" is not all digits,
            // fails both formats and yields 0.
            format.parse(s)?.time ?: 0
        } catch (e: Exception) {
            // Second attempt: reads a literal trailing Z as UTC, with the fraction pattern chosen
            // by whether a dot is present.
            try {
                val format = if (s.contains(".")) {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                } else {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                }
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(s)?.time ?: 0
            } catch (e2: Exception) { 0 }
        }
    }

    /**
     * Returns early with nothing loaded, so the pager keeps any adapter it already had.
     */
    private fun updatePager() {
        if (sortedDates.isEmpty()) return
        // A new adapter is built on every load, which drops the old pages instead of updating
        // them.
        pagerAdapter = DayPagerAdapter(this, sortedDates, locations, visits, timeFormat, dateFormat, dailyDistances)
        dayPager.adapter = pagerAdapter
        
        // Jump to the last day available
        dayPager.setCurrentItem(sortedDates.size - 1, false)
        // The title is set here as well, using the newest day key as it stands.
        supportActionBar?.title = sortedDates.last()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens the calendar dialog at currentDate, the day currently shown.
            R.id.action_calendar -> {
                val dpd = DatePickerDialog.newInstance(
                    this,
                    currentDate.get(Calendar.YEAR),
                    currentDate.get(Calendar.MONTH),
                    currentDate.get(Calendar.DAY_OF_MONTH)
                )
                
                // With data loaded, only days that have a key can be picked; with no data, every
                // day is selectable and onDateSet reports that none has data.
                if (sortedDates.isNotEmpty()) {
                    val selectableDays = sortedDates.mapNotNull { dateStr ->
                        val d = dateFormat.parse(dateStr)
                        if (d != null) Calendar.getInstance().apply { time = d } else null
                    }.toTypedArray()
                    
                    dpd.selectableDays = selectableDays
                }
                
                dpd.show(supportFragmentManager, "DatePicker")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // set changes only the date fields; the time of day stays as it was, which does not affect
        // the formatted key.
        currentDate.set(year, monthOfYear, dayOfMonth)
        val dateStr = dateFormat.format(currentDate.time)
        // Linear search over the keys; -1 means the chosen day has no page.
        val index = sortedDates.indexOf(dateStr)
        if (index != -1) {
            dayPager.setCurrentItem(index, true)
        } else {
            Toast.makeText(this, "No data for this date", Toast.LENGTH_SHORT).show()
        }
    }
}
