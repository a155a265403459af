/*
 * Pairs a no-argument handler with an Idle/Run state that callers read and set themselves.
 */
package com.norrelix.plugin.fileservice

/**
 * Operationのまとまりクラス
 */
class OperationCommonItem(handler: () -> Unit) {
    public enum class State {
        Idle,
        Run,
    }

    var m_state: State = State.Idle
    val m_handler: () -> Unit = handler

}
