package com.norrelix.plugin.videoplayer

import java.lang.reflect.Method
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.kotlinFunction

/**
 * Throws if the Method has no Kotlin function counterpart.
 */
suspend fun Method.invokeSuspend(obj: Any?, vararg args: Any?): Any? = this.kotlinFunction!!.callSuspend(obj, *args)

 /**
  Nullチェック汎用関数(チェック対象が保存型の場合の汎用化)
  - Parameters:
     - value: Nullチェック対象
 */
@Throws(Exception::class)
fun <T : Any> guard(value: T?, ifNull: () -> Unit): T {
    // ifNull runs first, then the exception is always thrown, so callers never receive null.
    if (value == null) {
        ifNull()
        throw Exception("Guarded from null!")
    }
    return value
}
