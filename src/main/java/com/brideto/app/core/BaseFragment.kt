/*
 * Subclasses supply only a layout resource id, which onCreateView inflates without attaching it to
 * the container, as fragments require.
 */
package com.brideto.app.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment that shows the layout its subclass names.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayout(), container, false)
}
