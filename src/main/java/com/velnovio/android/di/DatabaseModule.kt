package com.velnovio.android.di

/**
 * The on-device database's file name. Changing it opens a different file from the one existing
 * installs already wrote.
 */
private const val DATABASE_NAME = "velnovio.db"
