/*
 * Keeps one process-wide list of pending Cordova callbacks, each tagged with its API info and an
 * optional key. addCallback registers a callback and applies a duplicate policy. sendCallback
 * later answers the matching entry: it keeps the entry for repeated OK results and removes it
 * after a final success or error. The removeCallback overloads drop entries, replying only when
 * asked to. Every read or change of the list happens inside synchronized on the list, and
 * exceptions are logged and turned into a false return.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils.AddtionalCallback
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.createCallbackResponce
import com.norrelix.plugin.videoplayer.Common_Utils.Companion.createLogHeader
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.apache.cordova.sendPluginResultSync

class CallbackUtil {
    companion object {
        val s_ClassName = "CallbackUtil"
        /**
         * Shared by all callers for the life of the process. Each lookup takes only the first
         * match, so with None or Unique a later duplicate is reached only once the earlier entries
         * are gone.
         */
        private val m_callbackList: MutableList<CallbackParam> = mutableListOf()

        /**
         * Returns true once the callback is stored. Returns false when the Block policy rejects it
         * or an exception occurs.
         */
        fun addCallback(apiInfo: VideoPlayer_Content.APIInfo, callback: CallbackContext, duplicateBlockType: DuplicateBlockType = DuplicateBlockType.Block, key: String? = null): Boolean {
            try {
                synchronized(m_callbackList) {
                    var param: CallbackParam?
                    if (key != null) {
                        param = m_callbackList.firstOrNull {
                            it.m_key == key
                        }
                    } else {
                        param = m_callbackList.firstOrNull {
                            it.m_apiInfo === apiInfo
                        }
                    }
                    if (param != null) {
                        when (duplicateBlockType) {
                            // The new callback is told Internal and is not stored. The existing
                            // entry stays untouched.
                            DuplicateBlockType.Block -> {
                                callback.error(createCallbackResponce(VideoPlayer_Content.ErrorCode.Internal, apiInfo, "処理受付済みキャンセル"))
                                return false
                            }

                            // The older callback gets the Internal error and is dropped, and the
                            // new one is then stored below.
                            DuplicateBlockType.BeforeCancel -> {
                                param!!.m_callback.error(createCallbackResponce(VideoPlayer_Content.ErrorCode.Internal, apiInfo, "重複による通知キャンセル"))
                                m_callbackList.remove(param)
                            }

                            // The older callback is dropped without any reply, so its caller never
                            // hears back.
                            DuplicateBlockType.Delete -> {
                                m_callbackList.remove(param)
                            }

                            // No duplicate handling: the new callback is added beside the older one.
                            DuplicateBlockType.None, DuplicateBlockType.Unique -> {}
                        }
                    }
                    // Reached under every policy except Block, and also when no duplicate exists.
                    m_callbackList.add(CallbackParam(callback, apiInfo, key))
                }
            } catch (e: Exception) {
                Log.e(createLogHeader(s_ClassName, "addCallback"), "Exception : ${e}")
                return false
            }
            return true
        }

        /**
         * Removes only the first entry found by key, or else by apiInfo identity, and sends it no
         * reply. Returns true even when nothing matched.
         */
        fun removeCallback(apiInfo: VideoPlayer_Content.APIInfo, key: String? = null): Boolean{
            val logHeader = createLogHeader(s_ClassName, "removeCallback")
            Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo}]")
            try {
                synchronized(m_callbackList){
                    var param: CallbackParam?
                    if (key != null) {
                        param = m_callbackList.firstOrNull { it.m_key == key }
                    } else {
                        param = m_callbackList.firstOrNull { it.m_apiInfo === apiInfo }
                    }
                    if (param != null) {
                        m_callbackList.remove(param)
                    }
                }
            } catch (e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                return false
            } finally {
                Log.d(logHeader, "end ${apiInfo}")
            }
            return true
        }

        /**
         * Finds the entry by both apiInfo and callback identity and ignores any key. Returns true
         * when an entry was found and answered, and false when none matched or an exception
         * occurred.
         */
        fun sendCallback(
                apiInfo: VideoPlayer_Content.APIInfo,
                callback: CallbackContext,
                errorCode: VideoPlayer_Content.ErrorCode,
                detail: String = "",
                sendInfo: SendInfo = SendInfo(RepeatCode.End, SendBlock.Normal),
                vararg values: AddtionalCallback,
        ): Boolean {
            try {
                synchronized(m_callbackList) {
                    val param = m_callbackList.firstOrNull {
                        it.m_apiInfo === apiInfo && it.m_callback === callback
                    }
                    if (param != null) {
                        // Success, SaveStorageError, SavePhotoError, Retry and Recovery go out as
                        // success results. Any other code goes out as an error and ends the entry,
                        // whatever sendInfo says.
                        if (errorCode != VideoPlayer_Content.ErrorCode.Success && errorCode != VideoPlayer_Content.ErrorCode.SaveStorageError && errorCode != VideoPlayer_Content.ErrorCode.SavePhotoError && errorCode != VideoPlayer_Content.ErrorCode.Retry && errorCode != VideoPlayer_Content.ErrorCode.Recovery) {
                            param!!.m_callback.error(createCallbackResponce(errorCode, apiInfo, detail, false, *values))
                            m_callbackList.remove(param)
                        } else {
                            // Repeat sends OK with keepCallback set, so the same callback can
                            // receive more results and the entry stays listed. For example, Retry
                            // with Repeat keeps the entry, while Retry with End sends success once
                            // and removes it.
                            if (sendInfo.repeat == RepeatCode.Repeat) {
                                val data = createCallbackResponce(errorCode, apiInfo, detail, false, *values)
                                val pluginReuslt = PluginResult(PluginResult.Status.OK, data)
                                pluginReuslt.setKeepCallback(true)
                                param.m_callback.sendPluginResultSync(pluginReuslt)
                            } else {
                                // 成功の場合削除
                                param!!.m_callback.success(createCallbackResponce(errorCode, apiInfo, detail, false, *values))
                                m_callbackList.remove(param)
                            }
                        }
                        return true
                    }
                }
            } catch (e: Exception) {
                Log.e(createLogHeader(s_ClassName, "sendCallback"), "Exception : ${e}")
                return false
            }
            // No matching entry, so nothing was sent.
            return false
        }

        /**
         * Matches by both apiInfo and callback identity. When isSendException is true, it first
         * sends an Exception error carrying errorString. Returns true even if nothing matched.
         */
        fun removeCallback(apiInfo: VideoPlayer_Content.APIInfo, callback: CallbackContext, isSendException: Boolean = false, errorString: String? = null): Boolean {
            val logHeader = createLogHeader(s_ClassName, "removeCallback")
            Log.d(logHeader, "start - [${Thread.currentThread().name}] apiInfo[${apiInfo}]")
            try {
                synchronized(m_callbackList) {
                    var param = m_callbackList.firstOrNull {
                        it.m_apiInfo === apiInfo && it.m_callback === callback
                    }
                    if (param != null) {
                        if (isSendException == true) {
                            param!!.m_callback.error(createCallbackResponce(VideoPlayer_Content.ErrorCode.Exception, param!!.m_apiInfo, errorString))
                        }
                        m_callbackList.remove(param)
                    }
                }
            } catch (e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                return false
            } finally {
                Log.d(logHeader, "end ${apiInfo}")
            }
            return true
        }

        /**
         * Matches on key equality alone, regardless of API, and removes only the first such entry
         * without replying.
         */
        fun removeCallback(key: String): Boolean {
            val logHeader = createLogHeader(s_ClassName, "removeCallback as Key")
            Log.d(logHeader, "start - [${Thread.currentThread().name}] key is ${key}")
            try {
                synchronized(m_callbackList){
                    var param: CallbackParam?
                    param = m_callbackList.firstOrNull { it.m_key == key }
                    if (param != null) {
                        m_callbackList.remove(param)
                    }
                }
            } catch (e: Exception) {
                Log.e(logHeader, "Exception : ${e}")
                return false
            } finally {
                Log.d(logHeader, "end key is${key}")
            }
            return true
        }
    }
}
