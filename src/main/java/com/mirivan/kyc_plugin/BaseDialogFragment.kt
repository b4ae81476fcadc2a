/*
 * Gives the capture dialog its host as a FragmentActivity; reading hostActivity before the
 * fragment is attached throws, as requireActivity does.
 */
package com.mirivan.kyc_plugin

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** Base of the capture dialog; hostActivity is the FragmentActivity that shows it. */
abstract class BaseDialogFragment : DialogFragment() {
    val hostActivity: FragmentActivity
        get() = requireActivity()
}
