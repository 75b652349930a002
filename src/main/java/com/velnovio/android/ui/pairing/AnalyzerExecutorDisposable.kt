/*
 * Shuts down the analyzer executor when a Compose disposable effect is disposed.
 */
package com.velnovio.android.ui.pairing

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class AnalyzerExecutorDisposable(
    private val analyzerExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Tasks already queued still run, but the executor rejects any new submissions.
        analyzerExecutor.shutdown()
    }
}
