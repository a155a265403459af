package com.norrelix.plugin.videoplayer

import android.graphics.Bitmap

internal fun ExoPlayerController.handleImageAvailable(imageGrab: Any?, bitmap: Bitmap?) {
    val player = exoPlayer ?: return

    // 트래킹 컨트롤러
    val trackingController = m_parentVideoPlayer.m_trackingController ?: return

    // Timestamp is taken before any tracking call, so start, addMatInfo and finish all get the
    // same time.
    val nowTime = changeCurrentTime(player.currentPosition, false)

    // 컨트롤러 start 가 아직 호출되지 않았다면 호출
    if (!m_trackerStart) {
        m_trackerStart = true

        player.play()

        val conStartMethod = trackingController.javaClass
            .getMethod("start")

        // 트래킹 시작
        conStartMethod.invoke(trackingController)
    }

    // 현재 정보 Controller에 삽입
    if (imageGrab != null) {
        // Lookup needs the exact signature Object, Bitmap, boxed Double.
        val addMethod = trackingController.javaClass.getMethod(
            "addMatInfo",
            Any::class.java,
            Bitmap::class.java,
            Double::class.java
        )

        addMethod.invoke(trackingController, imageGrab, bitmap, nowTime)
    }

    // 현재 시간이 종료 시간을 넘었는지 확인
    val endRet = trackingController.javaClass.getMethod(
        "checkEndTimeOver",
        Double::class.java
    ).invoke(trackingController, nowTime)

    // endRet가 true일 경우 수신 모두 완료 된 상태
    if (endRet as Boolean) {
        player.pause()

        val finishMedthod = trackingController.javaClass.getMethod(
            "finish",
            Double::class.java
        )

        finishMedthod.invoke(trackingController, nowTime)
    }
}
