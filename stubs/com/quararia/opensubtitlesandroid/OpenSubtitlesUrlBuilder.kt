// Stand-in for the opensubtitles-android client's OpenSubtitlesUrlBuilder (no registry serves that library):
// builds the search address on the base address set in the system property "opensubtitles.baseUrl".
package com.quararia.opensubtitlesandroid

import java.net.URLEncoder

class OpenSubtitlesUrlBuilder {
    private var query = ""

    fun query(query: String): OpenSubtitlesUrlBuilder {
        this.query = query
        return this
    }

    fun build(): String =
        "${System.getProperty(BASE_URL_PROPERTY, "")}/search/query-" + URLEncoder.encode(query.lowercase(), "UTF-8")

    companion object {
        /** The setting that points the client at a subtitle server, e.g. the LocalSubtitlesServer. */
        const val BASE_URL_PROPERTY = "opensubtitles.baseUrl"
    }
}
