/*
 * One notification sync event: source app, title, direction and timestamp.
 */
package com.velnovio.android.domain.model

data class NotificationSyncStatus(
    val appName: String,
    val title: String,
    val direction: NotificationSyncDirection,
    val timestamp: Long
)
