package com.melsato.button

import android.net.Uri

/**
 * Shared launch-URI scheme for melsato widgets.
 *
 * All launch Uris follow the form `{profileId}-{btnId}`; a missing profile id becomes "-",
 * and when no button id is known (null, empty or "-") the legacy suffix is used instead.
 */
object WidgetUriHelper {

    fun launchUri(profileId: String?, buttonId: String?, legacySuffix: String): Uri {
        // An empty or "-" button id counts as unknown, so the legacy suffix is used instead.
        val lookupId = buttonId?.takeIf { it.isNotEmpty() && it != "-" } ?: legacySuffix
        // A null profile gives a doubled dash, e.g. "--7" for button "7".
        return Uri.parse("${profileId ?: "-"}-$lookupId")
    }
}
