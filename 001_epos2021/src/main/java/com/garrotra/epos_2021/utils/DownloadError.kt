package com.garrotra.epos_2021.utils

import android.content.Context
import android.widget.Toast
import com.garrotra.R

/** Shows why DownloadManager.downloadFile could not download a file. */
fun Context.showDownloadError(e: Exception) {
    Toast.makeText(this, getString(R.string.download_failed, e.message), Toast.LENGTH_LONG).show()
}
