/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect is disposed, so
 * that effect's observer stops receiving lifecycle events.
 */
package com.velnovio.android.ui.pairing

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
