/*
 * Checks that DownloadManager.downloadFile hands the URL to the system download service and
 * reports progress through local broadcasts. The test sets byte counts and a status on the
 * shadowed request, then checks the percentages that come back. A URI the service refuses ends as
 * a toast instead. Both tests drive the main looper through until, because the progress comes from
 * repeated checks on the request.
 */
package com.garrotra.epos_2021.utils

import android.app.DownloadManager.STATUS_RUNNING
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.epos_2021.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** DownloadManager.downloadFile on Android's download service (Robolectric's stands in for it). */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    /**
     * setup() takes the activity through its lifecycle, so it can serve as the context for both
     * the download service and the local broadcasts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun reportsProgressThenHundredThroughTheBroadcast() {
        val progress = mutableListOf<Int>()
        // The receiver records every progress extra in arrival order; -1 marks a broadcast that
        // carried none.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                progress += intent.getIntExtra(Constants.PROGRESS, -1)
            }
        }, IntentFilter(Constants.DOWNLOAD_PROGRESS))

        DownloadManager().downloadFile(activity, "menu", ".pdf", "http://127.0.0.1/menu.pdf", Environment.DIRECTORY_DOWNLOADS)
        // The shadow gives the test the enqueued requests and lets it set their byte counts and
        // status.
        val service = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager)
        until { service.requestCount == 1 }
        val request = shadowOf(service.getRequest(0))
        assertEquals("http://127.0.0.1/menu.pdf", request.uri.toString())

        // 512000 of 2048000 bytes is a quarter, so 512000 * 100 / 2048000 = 25 is the progress
        // expected.
        request.totalSize = 2048000
        request.bytesSoFar = 512000
        request.status = STATUS_RUNNING
        until { 25 in progress }
        // Switching to successful must produce 100, and the check below requires it to come after
        // the 25.
        request.status = STATUS_SUCCESSFUL
        until { 100 in progress }
        assertTrue(progress.indexOf(25) < progress.indexOf(100))

        // A download removed before it ends leaves no row, and the polling ends too.
        DownloadManager().downloadFile(activity, "menu", ".pdf", "http://127.0.0.1/menu.pdf", Environment.DIRECTORY_DOWNLOADS)
        until { service.requestCount == 2 }
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager).remove(1)
        // Waits until no thread is running code from a nested class of DownloadManager, whose
        // names carry "$" after the class name.
        until { Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith(DownloadManager::class.java.name + "$") } } }
    }

    @Test
    fun aDownloadThatCannotStartShowsTheError() {
        // An ftp URI is refused before any request is queued, and the service's message is shown
        // after the "Download failed: " prefix.
        DownloadManager().downloadFile(activity, "menu", ".pdf", "ftp://127.0.0.1/menu.pdf", Environment.DIRECTORY_DOWNLOADS)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: Can only download HTTP/HTTPS URIs"))
    }

    /** Runs the main looper's tasks one by one: the polling loop keeps posting, so idle() would never return. */
    private fun until(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Sleeping gives any background thread time to post work before the next round of
            // main-looper tasks runs.
            Thread.sleep(1)
            var tasks = 0
            // At most 1000 tasks run per round, so the done check still runs while new tasks keep
            // arriving; after 10 seconds the final assert fails the test.
            while (!looper.isIdle && tasks++ < 1000) looper.runOneTask()
        }
        assertTrue(done())
    }
}
