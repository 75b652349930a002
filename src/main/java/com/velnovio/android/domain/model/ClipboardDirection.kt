/*
 * Records whether a clipboard sync went outward (SENT) or arrived (RECEIVED).
 */
package com.velnovio.android.domain.model

enum class ClipboardDirection { SENT, RECEIVED }
