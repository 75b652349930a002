@file:JvmName("ClipboardSyncManagerKt")

package com.velnovio.android.data.repository

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val URL_REGEX = Regex("^(https?|ftp)://[^\\s/$.?#].[^\\s]*", RegexOption.IGNORE_CASE)

/** Interval between clipboard polls while the app is resumed. */
internal const val CLIPBOARD_POLL_INTERVAL_MS = 500L

/**
 * Maximum number of poll attempts per resume.
 * Seven attempts 500 ms apart span about 3 s.
 */
internal const val CLIPBOARD_POLL_MAX_ATTEMPTS = 7

/** Maximum characters shown in UI status previews. */
internal const val PREVIEW_LENGTH = 80
