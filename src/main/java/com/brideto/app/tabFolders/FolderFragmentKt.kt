package com.brideto.app.tabFolders

/**
 * Being private, these don't clash with the same-named constants in FolderFragment.kt.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
