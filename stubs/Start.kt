/*
 * The start of the app in its host, Robolectric, not part of the app. It does the host's part: it
 * creates the activity as Android does, presses the load button, answers the picker with the path
 * given, through FolderDocumentsProvider, as the system picker would, lets the load finish and
 * prints the screen; then it opens the activity again, as a user reopening the app would.
 *   mvn -q test -Dtest=Start -Dtimeline=PATH [-Dactivity=timelinetracker]
 */
package com.cysatia.timetrack.stubs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.cysatia.timetrack.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val path = File(System.getProperty("timeline") ?: error("Name the export's folder or file: -Dtimeline=PATH"))
        val activity = if (System.getProperty("activity") == "timelinetracker") {
            com.cysatia.timelinetracker.MainActivity::class.java
        } else com.cysatia.timetrack.MainActivity::class.java
        FolderDocumentsProvider.register()
        val first = Host.launch(activity)
        Host.pick(first.get(), path)
        println(Host.screen(first.get()))
        first.pause().stop().destroy()
        println("-- reopened")
        println(Host.screen(Host.launch(activity).get()))
    }
}

object Host {
    private var toastsSeen = 0

    fun <T : AppCompatActivity> launch(activity: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(activity).setup().also { settle() }

    /** Presses the load button and answers the picker with the path, or cancels it for null. */
    fun pick(activity: Activity, path: File?) {
        activity.findViewById<View>(R.id.loadButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        if (path == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        } else {
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .setData(FolderDocumentsProvider.uriOf(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }
        settle()
    }

    /** Runs the main thread until a load's progress dialog is gone. */
    fun settle() {
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while ((ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == true &&
            System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .map { ReflectionHelpers.getField(shadowOf(it), "text") }

    /** The shown day page, or null while the pager has none. */
    fun page(activity: AppCompatActivity): View? {
        val pager = activity.findViewById<ViewPager2>(R.id.dayPager)
        return activity.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")?.view
    }

    fun screen(activity: AppCompatActivity): String {
        val pager = activity.findViewById<ViewPager2>(R.id.dayPager)
        val shown = listOf(R.id.dateText, R.id.mileageText, R.id.placesCountText, R.id.travelTimeText)
            .mapNotNull { page(activity)?.findViewById<TextView>(it)?.text }
        val toasts = toasts().drop(toastsSeen).also { toastsSeen += it.size }
        return "title: ${activity.supportActionBar?.title}\npages: ${pager.adapter?.itemCount ?: 0}\n" +
            "page: ${shown.joinToString(" | ")}\ntoasts: ${toasts.joinToString(" / ")}"
    }
}
