/*
 * Bundles a pending StreamResult with two flags, an optional error callback and two nullable Long
 * bounds.
 */
package com.norrelix.plugin.fileservice

import kotlinx.coroutines.CompletableDeferred

class DownloadInfo(
    val response: CompletableDeferred<StreamResult>,
    val isFileResponse: Boolean,
    val needStream: Boolean,
    val streamErrorHandler: (() -> Unit)?,
    val min: Long?,
    val max: Long?
)
