/*
 * Loads a location-history JSON document chosen through the system document picker, turns it into
 * timestamped points, groups them by local calendar day and shows one pager page per day along
 * with the distance covered that day. Picking a file stores its Uri and calls loadTimelineFromUri.
 * That method parses the file on a background dispatcher, then on the main thread computes daily
 * distances and fills datesWithData. updatePagerAndTitle then builds sortedDates and the adapter.
 * Fling gestures, pager page changes and the date picker all keep currentDate, the pager position
 * and the toolbar title in step through sortedDates. The stored Uri is reopened on the next
 * onCreate and is removed when loading it fails or yields no points.
 */
package com.cysatia.timelinetracker

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.cysatia.timetrack.DayPagerAdapter
import com.cysatia.timetrack.LocationPoint
import com.cysatia.timetrack.R
import com.google.gson.stream.JsonReader
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the date-set listener for the picker dialog, so onDateSet receives the user's choice.
 */
class MainActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private lateinit var dayPager: ViewPager2
    private lateinit var pagerAdapter: DayPagerAdapter
    private lateinit var gestureDetector: GestureDetector
    private var progressDialog: ProgressDialog? = null

    /**
     * Holds the Uri that matches the one stored in preferences; a load compares its own Uri
     * against it to decide whether a failure should forget the stored entry.
     */
    private var savedFileUri: Uri? = null
    private var locations: List<LocationPoint> = emptyList()
    /**
     * Meters travelled per yyyy-MM-dd day key, filled after each successful load and handed to the
     * pager adapter.
     */
    private var dailyDistances: Map<String, Double> = emptyMap()
    /**
     * The day on screen, shared by the fling handler, the page callback and the date picker; only
     * its date part is ever read, through dateFormat.
     */
    private var currentDate = Calendar.getInstance()

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * datesWithData holds every day key with at least one point. sortedDates holds the same keys
     * in ascending order, which for zero-padded yyyy-MM-dd strings is chronological, and a pager
     * position indexes into it.
     */
    private val datesWithData = mutableSetOf<String>()
    private val sortedDates = mutableListOf<String>()

    private val PREFS_NAME = "TimelinePrefs"
    private val KEY_SAVED_URI = "saved_timeline_uri"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))
        dayPager = findViewById(R.id.dayPager)
        supportActionBar?.title = dateFormat.format(currentDate.time)

        findViewById<Button>(R.id.loadButton).setOnClickListener {
            selectJsonFile()
        }

        // Proper swipe handling
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Minimum horizontal travel in pixels and fling speed in pixels per second before a
            // fling counts as a day change.
            private val SWIPE_THRESHOLD = 120
            private val SWIPE_VELOCITY_THRESHOLD = 100

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val diffX = e2.x - e1.x
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    // A left-to-right fling (positive diffX) moves to the next later entry in
                    // sortedDates; a right-to-left fling moves to the earlier one.
                    if (diffX > 0) {
                        changeDay(1)
                    } else {
                        changeDay(-1)
                    }
                    return true
                }
                return false
            }
        })

        // Returning false lets the pager still receive every touch, so the detector only observes
        // the stream alongside the pager's own paging.
        dayPager.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event); false }

        // Update title when user swipes
        dayPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Positions beyond sortedDates are ignored; the parse cannot fail because every
                // key was produced by the same dateFormat.
                val dateStr = sortedDates.getOrNull(position) ?: return
                currentDate.time = dateFormat.parse(dateStr)!!
                supportActionBar?.title = dateFormat.format(currentDate.time)
            }
        })

        // Auto-load if user had loaded a file before
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val uriString = prefs.getString(KEY_SAVED_URI, null)
        if (uriString != null) {
            val saved = Uri.parse(uriString)
            savedFileUri = saved
            Toast.makeText(this, "Auto-loading your last timeline...", Toast.LENGTH_SHORT).show()
            loadTimelineFromUri(saved)
        } else {
            Toast.makeText(this, "Tap 'Load File' to select your Timeline export", Toast.LENGTH_LONG).show()
        }
    }

    private fun selectJsonFile() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content Uri that can be streamed
        // and can carry a persistable read grant.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
        }
        filePicker.launch(intent)
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the activity-result API requires.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                try {
                    // Persisting the read grant lets the stored Uri be opened after a restart; if
                    // the provider refuses, the exception is swallowed and only the current
                    // session can read the file.
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: SecurityException) { }

                // Stored before loading so that an empty or broken file is recognised as the saved
                // one and removed again.
                savedFileUri = uri
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit().putString(KEY_SAVED_URI, uri.toString()).apply()

                loadTimelineFromUri(uri)
                return@registerForActivityResult
            }
        }
        // Reached when the picker is cancelled or returns no Uri.
        Toast.makeText(this, "No file selected", Toast.LENGTH_SHORT).show()
    }

    private fun loadTimelineFromUri(uri: Uri) {
        // Not cancelable, so the user cannot act on stale data while parsing runs.
        progressDialog = ProgressDialog(this).apply {
            setMessage("Loading and parsing location data...")
            setCancelable(false)
            show()
        }

        // Streams and parses on the IO dispatcher; all UI and field updates switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val locationsList = contentResolver.openInputStream(uri)?.use { inputStream ->
                    val list = mutableListOf<LocationPoint>()
                    // Expects a top-level object whose semanticSegments array holds objects that
                    // may contain a timelinePath array of point entries; every other key at each
                    // level is passed over with skipValue, so unknown fields don't break the walk.
                    val reader = JsonReader(inputStream.reader(Charset.forName("UTF-8")))
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "semanticSegments") {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    if (reader.nextName() == "timelinePath") {
                                        reader.beginArray()
                                        while (reader.hasNext()) {
                                            reader.beginObject()
                                            var lat = 0.0
                                            var lon = 0.0
                                            var ts = 0L
                                            while (reader.hasNext()) {
                                                when (reader.nextName()) {
                                                    "point" -> {
                                                        // A point string such as "12.5°, 3.25°" loses its
                                                        // degree signs and is split on the comma; anything
                                                        // that doesn't give exactly two parts leaves lat and
                                                        // lon at 0. A non-numeric part throws
                                                        // NumberFormatException, which aborts the whole load
                                                        // through the catch below.
                                                        val value = reader.nextString().replace("°", "").trim()
                                                        val parts = value.split(",")
                                                        if (parts.size == 2) {
                                                            lat = parts[0].trim().toDouble()
                                                            lon = parts[1].trim().toDouble()
                                                        }
                                                    }
                                                    "time", "timestamp" -> {
                                                        val timeStr = reader.nextString()
                                                        // Parses ISO-8601 with milliseconds and an offset
                                                        // such as Z or +02:00; a string in any other shape
                                                        // throws ParseException and fails the entire file,
                                                        // not just this entry.
                                                        ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
                                                            .parse(timeStr)?.time ?: 0L
                                                    }
                                                    else -> reader.skipValue()
                                                }
                                            }
                                            // Zero stands for missing, so an entry lacking a point
                                            // or a time is dropped, and so is one lying exactly on
                                            // the equator or the prime meridian.
                                            if (lat != 0.0 && lon != 0.0 && ts != 0L) {
                                                // The day key is formatted in the device's default
                                                // time zone, so points are grouped by local days.
                                                list.add(LocationPoint(lat, lon, ts, dateFormat.format(Date(ts))))
                                            }
                                            reader.endObject()
                                        }
                                        reader.endArray()
                                    } else reader.skipValue()
                                }
                                reader.endObject()
                            }
                            reader.endArray()
                        } else reader.skipValue()
                    }
                    reader.endObject()
                    list
                } ?: throw Exception("Cannot open file — it may have been moved or deleted")

                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()

                    if (locationsList.isEmpty()) {
                        Toast.makeText(this@MainActivity, "No location points found in the file", Toast.LENGTH_LONG).show()
                        // Forgets the stored Uri only when this load was for it.
                        if (uri == savedFileUri) clearSavedUriIfInvalid()
                        return@withContext
                    }

                    // Sorting by time pairs each point with its predecessor. Each pair's distance
                    // is credited to the later point's day, so both a move that crosses midnight
                    // and the gap from one day's last point to the next day's first count toward
                    // the later day.
                    val sorted = locationsList.sortedBy { it.timestamp }
                    val distances = mutableMapOf<String, Double>()
                    var prev: LocationPoint? = null
                    for (loc in sorted) {
                        val dateStr = dateFormat.format(Date(loc.timestamp))
                        prev?.let {
                            val dist = calculateDistance(it.lat, it.lon, loc.lat, loc.lon)
                            distances[dateStr] = distances.getOrDefault(dateStr, 0.0) + dist
                        }
                        prev = loc
                    }

                    locations = sorted
                    dailyDistances = distances
                    // Rebuilt from scratch so that dates from a previously loaded file don't
                    // linger.
                    datesWithData.clear()
                    locations.forEach { datesWithData.add(dateFormat.format(Date(it.timestamp))) }

                    updatePagerAndTitle()
                    Toast.makeText(this@MainActivity, "Loaded ${sorted.size} points successfully!", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                    Toast.makeText(this@MainActivity, "Error loading file: ${e.message}", Toast.LENGTH_LONG).show()
                    if (uri == savedFileUri) clearSavedUriIfInvalid()
                }
            }
        }
    }

    private fun clearSavedUriIfInvalid() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_SAVED_URI).apply()
        savedFileUri = null
    }

    /**
     * Haversine great-circle distance on a sphere of radius R, returned in meters. For two points
     * one degree of latitude apart on the same meridian, Δφ ≈ 0.017453 rad, a ≈ 7.615e-5, c ≈
     * 0.017453, giving about 111,195 m.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val φ1 = Math.toRadians(lat1); val φ2 = Math.toRadians(lat2)
        val Δφ = Math.toRadians(lat2 - lat1); val Δλ = Math.toRadians(lon2 - lon1)
        val a = sin(Δφ / 2.0).pow(2) + cos(φ1) * cos(φ2) * sin(Δλ / 2.0).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    private fun changeDay(days: Int) {
        // Steps by index into sortedDates, so a step skips days without data. With three keys and
        // the last one shown, +1 gives index 3, which is clamped back to 2 and leaves the view
        // unchanged. If the current day is not a key, as before any load, nothing happens.
        val currentIndex = sortedDates.indexOf(dateFormat.format(currentDate.time))
        if (currentIndex == -1) return
        val newIndex = (currentIndex + days).coerceIn(0, sortedDates.size - 1)
        val newDateStr = sortedDates[newIndex]
        // Keys in sortedDates are copied from datesWithData, so this check passes for them.
        if (datesWithData.contains(newDateStr)) {
            currentDate.time = dateFormat.parse(newDateStr)!!
            dayPager.setCurrentItem(newIndex, true)
            supportActionBar?.title = dateFormat.format(currentDate.time)
        } else {
            Toast.makeText(this, "No location data for that day", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updatePagerAndTitle() {
        // Rebuilds the ordered keys, then opens the pager on the latest day without animation;
        // with no data the previous adapter stays in place.
        sortedDates.clear()
        sortedDates.addAll(datesWithData.sorted())
        if (sortedDates.isEmpty()) return

        val lastIndex = sortedDates.size - 1
        val latestDateStr = sortedDates[lastIndex]
        currentDate.time = dateFormat.parse(latestDateStr)!!

        // The adapter receives the sortedDates list object itself, which the later
        // clear-and-refill in onDateSet keeps filled with the same keys.
        pagerAdapter = DayPagerAdapter(this, sortedDates, locations, emptyList(), timeFormat, dateFormat, dailyDistances)
        dayPager.adapter = pagerAdapter
        dayPager.setCurrentItem(lastIndex, false)
        supportActionBar?.title = dateFormat.format(currentDate.time)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the calendar action is handled here; other items fall through to the default
        // handling.
        return if (item.itemId == R.id.action_calendar) {
            showDatePicker()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun showDatePicker() {
        val dpd = DatePickerDialog.newInstance(this,
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH))
        // Bounds the picker to the span from the earliest to the latest point and restricts it to
        // days that have points. Times are zeroed so each selectable entry stands for a whole day.
        if (locations.isNotEmpty()) {
            val minDate = Calendar.getInstance().apply { timeInMillis = locations.minOf { it.timestamp } }
            val maxDate = Calendar.getInstance().apply { timeInMillis = locations.maxOf { it.timestamp } }
            dpd.minDate = minDate
            dpd.maxDate = maxDate
        }
        if (datesWithData.isNotEmpty()) {
            val selectable = datesWithData.map { Calendar.getInstance().apply {
                time = dateFormat.parse(it)!!
                clearTime(this)
            }
            }.toTypedArray()
            dpd.setSelectableDays(selectable)
        }
        dpd.show(supportFragmentManager, "DatePickerDialog")
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Month is zero-based as in Calendar; the time-of-day fields keep their earlier values,
        // but dateFormat ignores them.
        currentDate.set(year, monthOfYear, dayOfMonth)
        val selectedDateStr = dateFormat.format(currentDate.time)
        if (datesWithData.contains(selectedDateStr)) {
            // Re-sorting the same set yields the order updatePagerAndTitle built, so the position
            // matches the adapter's pages.
            sortedDates.clear()
            sortedDates.addAll(datesWithData.sorted())
            val position = sortedDates.indexOf(selectedDateStr)
            if (position != -1) {
                dayPager.setCurrentItem(position, true)
                supportActionBar?.title = selectedDateStr
            }
        } else {
            // A day outside datesWithData leaves the pager on its current page.
            Toast.makeText(this, "No location data for selected day", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Zeroes the time fields so the Calendar marks midnight of its day, which is the form used for
     * the picker's selectable days.
     */
    private fun clearTime(cal: Calendar) {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a progress dialog still showing when the activity is destroyed, for example
        // mid-load, so its window is not left attached to a finished activity.
        progressDialog?.dismiss()
    }
}
