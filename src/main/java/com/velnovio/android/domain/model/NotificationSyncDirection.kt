/*
 * Distinguishes a notification being synced from one being dismissed.
 */
package com.velnovio.android.domain.model

enum class NotificationSyncDirection { SYNCED, DISMISSED }
