package com.velnovio.android

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** Hilt application entry point — required for apps using dependency injection. */
@HiltAndroidApp
class VelnoVioApp : Application()
