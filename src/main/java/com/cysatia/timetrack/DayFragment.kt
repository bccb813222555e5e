/*
 * Shows one tracked day: the fragment takes a date string, location points and visits from its
 * arguments, writes distance, stop count and elapsed time into text views, and draws the route and
 * the visits on an osmdroid map. newInstance packs the data into a Bundle, and onCreate unpacks it
 * into fields. onCreateView inflates the layout, configures the map and fills the stats.
 * onViewCreated then launches a coroutine that adds a polyline, one marker per visit and a camera
 * fit from calculateBounds. The MapView's resume and pause are forwarded from the fragment, and
 * the map is detached in onDestroyView.
 */
package com.cysatia.timetrack

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.infowindow.InfoWindow

class DayFragment : Fragment() {
    private var dateStr: String = ""
    private var dayLocations: List<LocationPoint> = emptyList()
    private var dayVisits: List<Visit> = emptyList()
    /**
     * Null before onCreateView runs and after onDestroyView clears it; every use goes through a
     * null check.
     */
    private var map: MapView? = null
    /**
     * Formats visit arrival and departure as 24-hour hours and minutes in the default locale for
     * the info window.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val displayDateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())

    companion object {
        private const val ARG_DATE = "date"
        private const val ARG_LOCATIONS = "locations"
        private const val ARG_VISITS = "visits"
        fun newInstance(dateStr: String, locations: List<LocationPoint>, visits: List<Visit>): DayFragment {
            val fragment = DayFragment()
            val args = Bundle()
            args.putString(ARG_DATE, dateStr)
            // The lists are copied into ArrayList so they can be stored as Serializable, so their
            // elements must be serializable when the Bundle is saved.
            args.putSerializable(ARG_LOCATIONS, ArrayList(locations))
            args.putSerializable(ARG_VISITS, ArrayList(visits))
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dateStr = it.getString(ARG_DATE) ?: ""
            // This is an unchecked cast: a missing or non-list argument becomes an empty list, so
            // the stats show zero miles, zero stops and "0m".
            dayLocations = it.getSerializable(ARG_LOCATIONS) as? List<LocationPoint> ?: emptyList()
            dayVisits = it.getSerializable(ARG_VISITS) as? List<Visit> ?: emptyList()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_day, container, false)
        val mileageText = view.findViewById<TextView>(R.id.mileageText)
        val dateText = view.findViewById<TextView>(R.id.dateText)
        val placesCountText = view.findViewById<TextView>(R.id.placesCountText)
        val travelTimeText = view.findViewById<TextView>(R.id.travelTimeText)

        map = view.findViewById(R.id.map)

        try {
            // Expects year-month-day input. If parse returns null, the raw string is shown without
            // uppercasing; if it throws, the raw string is shown uppercased.
            val parser = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val d = parser.parse(dateStr)
            dateText.text = if (d != null) displayDateFormat.format(d).uppercase() else dateStr
        } catch (e: Exception) {
            dateText.text = dateStr.uppercase()
        }

        // Only configures the map here; overlays are added later in onViewCreated, once the view
        // exists.
        setupMapInstance()
        calculateAndDisplayStats(mileageText, placesCountText, travelTimeText)
        return view
    }

    private fun setupMapInstance() {
        map?.apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setUseDataConnection(true)
            // Limits vertical scrolling to the tile system's latitude range, and the next two
            // lines stop the world from being drawn repeatedly.
            setScrollableAreaLimitLatitude(MapView.getTileSystem().maxLatitude, MapView.getTileSystem().minLatitude, 0)
            isVerticalMapRepetitionEnabled = false
            isHorizontalMapRepetitionEnabled = false
            minZoomLevel = 4.0
            maxZoomLevel = 19.0
            setupTouchInteractions(this)
        }
    }
    private fun setupTouchInteractions(mapView: MapView) {
        // Multi-touch gestures stay with the map; single-finger moves are consumed here
        mapView.setOnTouchListener { v, event ->
            if (event.pointerCount >= 2) {
                // Asks the parent not to intercept, so a scrolling container cannot steal a pinch.
                // Returning false leaves the event to the map.
                v.parent.requestDisallowInterceptTouchEvent(true)
                false
            } else event.action == MotionEvent.ACTION_MOVE
        }
    }

    private fun calculateAndDisplayStats(mileageTv: TextView, placesTv: TextView, timeTv: TextView) {
        var totalDistKm = 0.0

        // Sums the great-circle distance between consecutive points in list order; with zero or
        // one point the total stays 0.
        if (dayLocations.size > 1) {
            for (i in 0 until dayLocations.size - 1) {
                val p1 = dayLocations[i]
                val p2 = dayLocations[i + 1]
                totalDistKm += calculateDistance(p1.lat, p1.lon, p2.lat, p2.lon)
            }
        }

        // Converts kilometres to miles, so 10 km shows as "6.2 Miles".
        val distMiles = totalDistKm * 0.621371
        mileageTv.text = String.format(Locale.getDefault(), "%.1f Miles", distMiles)

        placesTv.text = String.format(Locale.getDefault(), "%d Stops", dayVisits.size)

        if (dayLocations.isNotEmpty()) {
            // The span runs from the earliest to the latest timestamp, whatever the list order.
            val startTime = dayLocations.minByOrNull { it.timestamp }?.timestamp ?: 0L
            val endTime = dayLocations.maxByOrNull { it.timestamp }?.timestamp ?: 0L

            val durationMs = endTime - startTime
            // Integer division truncates. For example, 5,400,000 ms gives hours 1 and minutes 30,
            // shown as "1h 30m", while 2,700,000 ms gives "45m".
            val hours = durationMs / (1000 * 60 * 60)
            val minutes = (durationMs / (1000 * 60)) % 60

            val timeString = if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
            timeTv.text = timeString
        } else {
            timeTv.text = "0m"
        }
    }

    /**
     * Haversine formula on a sphere of mean radius 6371 km; takes degrees and returns kilometres.
     * Points one degree of latitude apart give about 111.2 km.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val latDistance = Math.toRadians(lat2 - lat1)
        val lonDistance = Math.toRadians(lon2 - lon1)
        val a = sin(latDistance / 2) * sin(latDistance / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(lonDistance / 2) * sin(lonDistance / 2)
        // c is the central angle in radians; multiplying it by the radius gives the arc length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMapContent()
    }

    private fun setupMapContent() {
        // Returns without drawing anything if the view or the context is already gone.
        val mapView = map ?: return
        val ctx = context ?: return

        // lifecycleScope runs on the main thread, so the withContext(Main) blocks do not change
        // threads. The route is added to the overlay list before any marker.
        lifecycleScope.launch {
            try {
                if (dayLocations.isNotEmpty()) {
                    val polyline = Polyline(mapView)
                    polyline.outlinePaint.apply {
                        color = Color.parseColor("#00FF88")
                        strokeWidth = 10f
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                    }
                    // Joins the points in list order, so the drawn path follows the stored
                    // sequence.
                    polyline.setPoints(dayLocations.map { GeoPoint(it.lat, it.lon) })
                    withContext(Dispatchers.Main) {
                        mapView.overlays.add(polyline)
                    }
                }

                dayVisits.forEach { visit ->
                    val pt = GeoPoint(visit.lat, visit.lon)

                    // Arrival and departure strings are formatted once per visit and captured by
                    // that visit's info window.
                    val arrTime = timeFormat.format(Date(visit.startTimestamp))
                    val depTime = timeFormat.format(Date(visit.endTimestamp))

                    val marker = Marker(mapView).apply {
                        position = pt
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        icon = AppCompatResources.getDrawable(ctx, R.drawable.ic_stop_sign)

                        // Tapping toggles the bubble. Opening one first closes every other info
                        // window on this map, so at most one shows, and returning true consumes
                        // the tap.
                        setOnMarkerClickListener { m, _ ->
                            if (m.isInfoWindowShown) m.closeInfoWindow() else {
                                InfoWindow.closeAllInfoWindowsOn(mapView)
                                m.showInfoWindow()
                            }
                            true
                        }

                        setInfoWindow(object : InfoWindow(R.layout.view_info_window, mapView) {
                            override fun onOpen(item: Any?) {
                                val title = mView.findViewById<TextView>(R.id.bubble_title)
                                val desc = mView.findViewById<TextView>(R.id.bubble_description)
                                val arrivalTv = mView.findViewById<TextView>(R.id.bubble_arrival)
                                val departureTv = mView.findViewById<TextView>(R.id.bubble_departure)

                                title.text = visit.name ?: "Stop"
                                arrivalTv.text = "Arr: $arrTime"
                                departureTv.text = "Dep: $depTime"

                                // Reverse-geocodes on the IO dispatcher each time the bubble
                                // opens. It falls back from locality to subLocality to
                                // featureName, and any exception is swallowed, leaving "Unknown";
                                // the text is then set back on the main thread.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    var cityName = "Unknown"
                                    try {
                                        val geocoder = Geocoder(requireContext(), Locale.getDefault())
                                        val addresses = geocoder.getFromLocation(visit.lat, visit.lon, 1)
                                        if (!addresses.isNullOrEmpty()) {
                                            cityName = addresses[0].locality ?: addresses[0].subLocality ?: addresses[0].featureName ?: "Unknown"
                                        }
                                    } catch (e: Exception) { }

                                    withContext(Dispatchers.Main) {
                                        desc.text = cityName
                                    }
                                }

                                val onTimeLongClick = View.OnLongClickListener { v ->
                                    val tv = v as TextView
                                    // Keeps only the text after the first ": ", so "Arr: 14:05"
                                    // copies "14:05".
                                    val cleanTime = tv.text.toString().substringAfter(": ")
                                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("time", cleanTime)
                                    clipboard.setPrimaryClip(clip)
                                    Toast.makeText(requireContext(), "Copied: $cleanTime", Toast.LENGTH_SHORT).show()
                                    true
                                }
                                arrivalTv.setOnLongClickListener(onTimeLongClick)
                                departureTv.setOnLongClickListener(onTimeLongClick)

                                // Tapping the bubble itself closes it.
                                mView.setOnClickListener {
                                    close()
                                }
                            }
                            override fun onClose() {}
                        })
                    }

                    withContext(Dispatchers.Main) {
                        mapView.overlays.add(marker)
                    }
                }

                withContext(Dispatchers.Main) {
                    if (dayLocations.isNotEmpty() || dayVisits.isNotEmpty()) {
                        val bounds = calculateBounds()
                        // Fits all points with no border, at most zoom 13, animating over 300 ms.
                        // The check below clamps the zoom to 13 again, so a single stop's
                        // zero-size box does not zoom in to street level.
                        mapView.zoomToBoundingBox(bounds, true, 0, 13.0, 300L)
                        if (mapView.zoomLevelDouble > 13.0) {
                            mapView.controller.setZoom(13.0)
                        }
                        mapView.invalidate()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Combines route and visit points. With no points at all it returns a box covering the whole
     * world.
     */
    internal fun calculateBounds(): BoundingBox {
        val allPoints = dayLocations.map { GeoPoint(it.lat, it.lon) } +
                dayVisits.map { GeoPoint(it.lat, it.lon) }

        if (allPoints.isEmpty()) return BoundingBox(90.0, 180.0, -90.0, -180.0)

        // Starting from opposite extremes lets the first point set all four edges.
        var minLat = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE
        var minLon = Double.MAX_VALUE
        var maxLon = -Double.MAX_VALUE

        allPoints.forEach { p ->
            minLat = min(minLat, p.latitude)
            maxLat = max(maxLat, p.latitude)
            minLon = min(minLon, p.longitude)
            maxLon = max(maxLon, p.longitude)
        }

        // The BoundingBox arguments go north, east, south, west.
        return BoundingBox(maxLat, maxLon, minLat, minLon)
    }

    /**
     * Forwards the fragment's resume and pause to the MapView, which osmdroid expects.
     */
    override fun onResume() { super.onResume(); map?.onResume() }
    override fun onPause() { super.onPause(); map?.onPause() }
    /**
     * Detaches the map only when the view is destroyed while the fragment is not being removed. It
     * then clears the reference, so later calls skip the map until onCreateView assigns a new one.
     */
    override fun onDestroyView() { super.onDestroyView(); if (!isRemoving) { map?.onDetach(); map = null } }
}
