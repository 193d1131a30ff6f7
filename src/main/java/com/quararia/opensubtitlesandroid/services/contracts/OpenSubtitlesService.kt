package com.quararia.opensubtitlesandroid.services.contracts

import android.content.Context
import android.net.Uri

import com.quararia.opensubtitlesandroid.models.OpenSubtitleItem

/**
 * Declares a contract for searching subtitle items by user agent and URL, and downloading one to a
 * Uri.
 */
public interface OpenSubtitlesService {
    fun downloadSubtitle(context: Context, subtitleItem: OpenSubtitleItem, destinationUri: Uri)
    fun search(userAgent: String, url: String): Array<OpenSubtitleItem>?
}
