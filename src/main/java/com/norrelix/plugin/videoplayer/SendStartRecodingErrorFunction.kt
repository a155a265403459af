/*
 * Binds CameraPlayer.sendStartRecodingError to one player as a four-argument function reference.
 * The name and JVM signature strings describe that target. invoke casts the bound receiver back to
 * CameraPlayer and passes all four arguments on unchanged.
 */
package com.norrelix.plugin.videoplayer

import kotlin.Unit
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * [FunctionReference]クラス、[CameraPlayer.sendStartRecodingError]関数のラッパクラス
 */
internal class SendStartRecodingErrorFunction(cameraPlayer: CameraPlayer) : FunctionReferenceImpl(
    4,
    cameraPlayer,
    CameraPlayer::class.java,
    "sendStartRecodingError",
    "sendStartRecodingError(Lcom/norrelix/plugin/videoplayer/VideoPlayer_Content\$ErrorCode;Ljava/lang/String;ZLjava/lang/String;)V",
    0
), Function4<VideoPlayer_Content.ErrorCode, String, Boolean, String, Any?> {
    override fun invoke(p1: VideoPlayer_Content.ErrorCode, p2: String, p3: Boolean, p4: String) {
        (receiver as CameraPlayer).sendStartRecodingError(p1, p2, p3, p4)
    }
}
