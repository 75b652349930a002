/*
 * Turns camera frames into pairing payloads. analyze hands each frame to an ML Kit barcode
 * scanner, and handleBarcodes takes the first QR code, decodes its text as JSON and passes the
 * result to onPayloadDetected. pause and resume flip one volatile flag, which drops new frames and
 * also discards results that are still in flight.
 */
package com.velnovio.android.ui.pairing

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.velnovio.android.domain.model.QrPairingPayload
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.serialization.json.Json
import timber.log.Timber

class QrCodeAnalyzer(
    private val json: Json,
    private val onPayloadDetected: (QrPairingPayload) -> Unit,
) : ImageAnalysis.Analyzer {

    private val scanner: BarcodeScanner = BarcodeScanning.getClient()
    /**
     * Volatile so that writes from pause and resume are seen by the analysis and listener threads
     * without a lock.
     */
    @Volatile private var isPaused = false

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        Timber.i("Received camera frame for analysis (isPaused=%b, image=%s)", isPaused, imageProxy.image != null)
        val mediaImage = imageProxy.image
        // A skipped frame must still be closed, because otherwise CameraX stops delivering new
        // frames.
        if (isPaused || mediaImage == null) {
            imageProxy.close()
            return
        }

        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees,
        )

        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                handleBarcodes(barcodes)
            }
            .addOnFailureListener { throwable ->
                Timber.w(throwable, "Barcode scan failed")
            }
            .addOnCompleteListener {
                // The frame is closed only after success or failure, so the image stays valid
                // while ML Kit reads it.
                imageProxy.close()
            }
    }

    private fun handleBarcodes(barcodes: List<Barcode>) {
        // Checked again because pause may have been called while this frame was being scanned.
        if (isPaused) {
            return
        }

        // Log every barcode format ML Kit detected in this frame
        if (barcodes.isNotEmpty()) {
            Timber.i("Detected %d barcodes. Formats: %s",
                barcodes.size,
                barcodes.map { it.format }.joinToString()
            )
        }

        // Only process actual QR codes
        val qrRawValue = barcodes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue ?: return

        // Any decoding error means the QR code is not a pairing payload, so the frame is dropped
        // and scanning continues.
        val payload = try {
            json.decodeFromString<QrPairingPayload>(qrRawValue)
        } catch (e: Exception) {
            Timber.d(e, "Scanned QR code was not a pairing payload: %s", qrRawValue)
            return
        }

        onPayloadDetected(payload)
    }
}
