/*
 * Schedules OperationItem downloads by priority. push lists an item and starts it while the list
 * size is within m_capacity; otherwise the item waits Idle. start runs UrlInfo.download without
 * the lock, then under m_mutex removes the finished item and launches the Idle item with the
 * smallest priority rawValue.
 */
package com.norrelix.plugin.fileservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

/**
 * 进度对列
 *
 */
class OperationQueueEx(val m_name: String = "loop", val m_capacity: Int = 0) {
    val m_mutex = Mutex()
    var m_operationItemList = mutableListOf<OperationItem>()

    /**
     * Completion of the returned Deferred means only that the item is listed, not that it is
     * downloaded.
     */
    fun push(operationItem: OperationItem) : Deferred<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            try {
                m_mutex.lock()
                m_operationItemList.add(operationItem)
                if (m_operationItemList.size <= m_capacity) {
                    operationItem.m_state = OperationItem.State.Run
                    start(operationItem)
                }
            } finally {
                m_mutex.unlock()
            }
        }
    }
    fun start(operationItem: OperationItem) : Deferred<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            val m_item = operationItem.m_item
            val m_downloadInfo = operationItem.m_downloadInfo
            // The download runs outside the lock, so started items can proceed concurrently.
            m_item.download(m_downloadInfo)
            try {
                m_mutex.lock()
                m_operationItemList.remove(operationItem)
                // pick the idle item with the lowest priority value
                var nextOperation :OperationItem?= null
                var priority = Int.MAX_VALUE
                m_operationItemList.forEach {
                    // Strict < keeps the earliest entry among equal priorities: with Idle Normal,
                    // Fast, Fast listed in order, the first Fast runs.
                    if (it.m_state == OperationItem.State.Idle && it.m_priority.rawValue < priority) {
                        priority = it.m_priority.rawValue
                        nextOperation = it
                    }
                }

                nextOperation?.let {
                    it.m_state = OperationItem.State.Run
                    // This is called while the lock is held, but start only launches a coroutine,
                    // which waits for the lock after its own download.
                    start(it)
                }
            } finally {
                m_mutex.unlock()
            }
        }
    }
}
