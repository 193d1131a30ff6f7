// Stand-in for the opensubtitles-android client's OpenSubtitlesService (no registry serves that library):
// searches the subtitle server over HTTP and downloads a subtitle's gzip archive into a file or content uri.
package com.quararia.opensubtitlesandroid.services

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.quararia.opensubtitlesandroid.models.OpenSubtitleItem
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class OpenSubtitlesService : com.quararia.opensubtitlesandroid.services.contracts.OpenSubtitlesService {

    /** Null when the server can't be reached or answers with an error; an empty array when nothing matches. */
    override fun search(userAgent: String, url: String): Array<OpenSubtitleItem>? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", userAgent)
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                InputStreamReader(connection.inputStream, Charsets.UTF_8).use {
                    Gson().fromJson(it, Array<OpenSubtitleItem>::class.java)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** A failed download writes nothing more and returns quietly, as the callers run it fire-and-forget. */
    override fun downloadSubtitle(context: Context, subtitleItem: OpenSubtitleItem, destinationUri: Uri) {
        try {
            val connection = URL(subtitleItem.zipDownloadLink).openConnection() as HttpURLConnection
            try {
                val output = if (destinationUri.scheme == "file") FileOutputStream(destinationUri.path!!)
                else context.contentResolver.openOutputStream(destinationUri)!!
                output.use { out -> GZIPInputStream(connection.inputStream).use { it.copyTo(out) } }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
        }
    }
}
