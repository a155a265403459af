/*
 * Builds a TrackingController by reflection from the controller's view, canvas and video player
 * plus the given rectangles, options and callback, then calls prepare. Only a true result stores
 * the object on the controller and hands it to the video player. Reflection failures propagate to
 * the caller.
 */
package com.norrelix.plugin.videoplayer

fun loadTrackingController(
    controller: TargetController,
    rectList: List<Map<String, Any>>,
    options: Map<String, Any?>,
    apiCallbackInterface: ApiCallbackInterface
) {
    // Load TrackingController by reflection
    val currentClass: Class<*> = Class.forName("com.norrelix.plugin.videoplayer.TrackingController")
    // The types must match the declared constructor in this exact order, or NoSuchMethodException
    // is thrown.
    val currentConstructor = currentClass.getDeclaredConstructor(
        ViewController::class.java,
        CanvasController::class.java,
        VideoPlayer::class.java,
        List::class.java,
        Map::class.java,
        ApiCallbackInterface::class.java
    )

    val trackingControllerObj = currentConstructor.newInstance(
        controller.m_viewController,
        controller.m_canvasController,
        controller.m_videoPlayer,
        rectList,
        options,
        apiCallbackInterface
    )

    val prepareMethod = trackingControllerObj.javaClass.getMethod("prepare")
    // A null or non-Boolean result makes this cast throw.
    val prepareRes = prepareMethod.invoke(trackingControllerObj) as Boolean

    if (!prepareRes) return

    controller.m_trackingController = trackingControllerObj
    controller.m_videoPlayer.setTrackingController(trackingControllerObj)
}
