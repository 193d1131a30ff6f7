package com.brideto.app.core.models

/**
 * An audio track of the playing video: its renderer, its name, and its group in that renderer.
 */
class AudioTrackModel(var rendererIndex: Int, var name: String?, var groupIndex: Int)
