// Stand-in for the opensubtitles-android client's OpenSubtitleItem (no registry serves that library):
// one search result, as the server's JSON names it.
package com.quararia.opensubtitlesandroid.models

class OpenSubtitleItem(
    /** The subtitle's file name, shown in the list and used to save it. */
    var subFileName: String? = null,
    /** Where the gzip archive of the subtitle is fetched. */
    var zipDownloadLink: String? = null
)
