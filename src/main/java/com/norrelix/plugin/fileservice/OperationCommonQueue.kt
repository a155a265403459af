/*
 * Runs queued handlers on Dispatchers.Default. push starts an item at once while the list size is
 * within m_capacity and otherwise leaves it Idle. start runs the handler without the lock, then
 * under m_mutex removes it and launches one waiting item.
 */
package com.norrelix.plugin.fileservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

/**
 * 通用进度对列
 *
 */
class OperationCommonQueue(val m_name: String = "loop", val m_capacity: Int = 1) {
    /**
     * Guards m_operationItemList and item states; handlers run without it, so started handlers can
     * overlap.
     */
    val m_mutex = Mutex()
    var m_operationItemList = mutableListOf<OperationCommonItem>()

    /**
     * The returned Deferred completes once the item is listed and maybe started, not when its
     * handler ends, because start uses its own scope.
     */
    fun push(handler: () -> Unit): Deferred<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            try {
                m_mutex.lock()
                val item = OperationCommonItem(handler)
                m_operationItemList.add(item)

                // The size counts running and waiting items alike, so with the default capacity 1
                // a second push during the first run stays Idle.
                if (m_operationItemList.size <= m_capacity) {
                    item.m_state = OperationCommonItem.State.Run
                    start(item)
                }
            } finally {
                m_mutex.unlock()
            }
        }
    }

    fun start(operationItem: OperationCommonItem): Deferred<Unit> {
        return CoroutineScope(Dispatchers.Default).async {
            operationItem.m_handler()
            try {
                m_mutex.lock()
                m_operationItemList.remove(operationItem)
                // the last idle item in the list runs next
                var nextOperation: OperationCommonItem? = null
                // Since push appends, the newest waiting item wins: with Idle A, B, C listed in
                // order, C runs and A waits.
                m_operationItemList.forEach { if (it.m_state == OperationCommonItem.State.Idle) nextOperation = it }
                nextOperation?.let {
                    it.m_state = OperationCommonItem.State.Run
                    start(it)
                }
            } finally {
                m_mutex.unlock()
            }
        }
    }
}
