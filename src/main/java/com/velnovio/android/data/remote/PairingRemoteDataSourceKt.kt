package com.velnovio.android.data.remote

import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
