package com.brideto.app.tabMusic

/**
 * Being private, these don't clash with other same-named constants in this package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
