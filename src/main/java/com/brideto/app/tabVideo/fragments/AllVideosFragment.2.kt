package com.brideto.app.tabVideo.fragments

/**
 * Keys are file-private; each must stay unique within one argument Bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
