/*
 * Transfer lifecycle: IN_PROGRESS plus completion, failure and cancellation outcomes.
 */
package com.velnovio.android.domain.model

enum class FileTransferState { IN_PROGRESS, COMPLETE, FAILED, CANCELLED }
