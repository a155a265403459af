/*
 * Holding the exporter's queue mutex, removes the finished item and points the shared reference at
 * the new queue head; if the queue is empty, the reference keeps its old value.
 */
package com.norrelix.plugin.videoplayer

import kotlin.jvm.internal.Ref

suspend fun removeFinishedTargetUrlQueueItem(
    exporter: MovieExporter,
    queueItem: MovieExporter.GetTargetUrlQueue,
    targetQueue: Ref.ObjectRef<MovieExporter.GetTargetUrlQueue>,
) {
    val mutex = exporter.getTargetUrlQueueMutex
    mutex.lock()
    try {
        exporter.getTargetUrlQueue.remove(queueItem)
        if(exporter.getTargetUrlQueue.size > 0) {
            targetQueue.element = exporter.getTargetUrlQueue[0]
        }
    } finally {
        mutex.unlock()
    }
}
