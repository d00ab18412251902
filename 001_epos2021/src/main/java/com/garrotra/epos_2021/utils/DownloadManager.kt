/*
 * Starts a download through the system download service and polls its status in a loop on an IO
 * coroutine, turning each reading into a whole-number percentage. Each percentage is posted as a
 * message to a main-looper Handler, which rebroadcasts it locally under
 * Constants.DOWNLOAD_PROGRESS with the value in Constants.PROGRESS. A successful download also
 * gets a direct broadcast of 100. Exceptions raised while enqueuing or polling are reported
 * through context.showDownloadError on the main thread. Because this class is itself named
 * DownloadManager, the platform class is always written with its full package name.
 */
package com.garrotra.epos_2021.utils

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.epos_2021.MyApp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadManager {

     /**
      * Message code shared by the polling loop and mainHandler; messages with any other code are
      * not broadcast, but the handler still returns true for them.
      */
     val UPDATE_DOWNLOAD_PROGRESS = 1
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * Runs on the main thread whichever thread sends the message, so progress broadcasts always
     * leave from the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper()) { message ->
        if (message.what == UPDATE_DOWNLOAD_PROGRESS) {
            val progress = message.arg1
            val progressIntent =
                Intent(Constants.DOWNLOAD_PROGRESS).putExtra(Constants.PROGRESS, progress)
            LocalBroadcastManager.getInstance(
                MyApp.getInstance()
            ).sendBroadcast(progressIntent)
        }
        true
    }

    fun downloadFile(
        context: Context,
        fileName: String,
        fileExtension: String,
        url: String?,
        destinationDirectory: String? = Environment.DIRECTORY_DOWNLOADS
    ) {

        // A fresh scope is made on every call and is not tied to any lifecycle, so the polling
        // coroutine keeps running until the loop ends.
        CoroutineScope(Dispatchers.IO).launch {
            try {

                val mgr = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                val downloadUri = Uri.parse(url)
                val request = android.app.DownloadManager.Request(
                    downloadUri
                )
                // The notification stays visible during and after the download. The file name is a
                // plain concatenation, so fileExtension must carry its own dot: "report" + ".pdf"
                // gives "report.pdf".
                request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        destinationDirectory,
                        fileName + fileExtension
                    )
                val referenceId = mgr.enqueue(request)
                //download start
                var downloading = true
                var progress = 0
                // poll the download status until it succeeds or fails
                while (downloading) {
                    val q = android.app.DownloadManager.Query()
                    q.setFilterById(referenceId)

                    val cursor: Cursor = mgr.query(q)
                    // When the query returns no row (the download was cancelled or removed), the
                    // loop ends without sending anything.
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
                        // Other statuses, such as pending or paused, leave progress unchanged, but
                        // the message below is still sent with the last value.
                        when (status) {
                            android.app.DownloadManager.STATUS_RUNNING -> {
                                val totalBytes = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                // Skips sizes that are zero or not yet known, which keeps the
                                // previous percentage and avoids dividing by zero. Multiplying in
                                // Long before dividing keeps precision: 512000 * 100 / 2048000 =
                                // 25.
                                if (totalBytes > 0) {
                                    val downloadedBytes = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                    progress = (downloadedBytes * 100 / totalBytes).toInt()
                                }
                            }
                            android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                                progress = 100
                                downloading = false
                            }
                            // A failed download ends the loop with the last percentage sent and no
                            // separate failure broadcast.
                            android.app.DownloadManager.STATUS_FAILED -> {
                                downloading = false
                            }
                        }
                        // Notify the main thread about the progress
                        val message = Message.obtain().apply {
                            what = UPDATE_DOWNLOAD_PROGRESS
                            arg1 = progress
                        }
                        mainHandler.sendMessage(message)

                        // removeCallbacksAndMessages(null) clears every message still queued on
                        // mainHandler, including the one just sent, so 100 is broadcast directly
                        // here to make sure it arrives. This also fires while the download is
                        // still running if the bytes already equal the total.
                        if(progress>=100){
                            val progressIntent =
                                Intent(Constants.DOWNLOAD_PROGRESS).putExtra(Constants.PROGRESS, 100)
                            LocalBroadcastManager.getInstance(
                                MyApp.getInstance()
                            ).sendBroadcast(progressIntent)
                            mainHandler.removeCallbacksAndMessages(null)
                        }
                    } else {
                        downloading = false
                    }
                    cursor.close()
                }
                //download end

            } catch (e: Exception) {
                // Moves to the main thread before calling showDownloadError on the context.
                withContext(Dispatchers.Main){
                    context.showDownloadError(e)
                }
            }
        }
    }

}
