/*
 * Holds the settings for one player as mutable properties with defaults: placement (x, y, w, h),
 * time bounds, source uri and signature, network timeouts and playback defaults. copyParam
 * overwrites every property from another instance. It updates the nested TimeRenge in place rather
 * than replacing it, and passes the signature through duplicate() when one is present.
 */
package com.norrelix.plugin.videoplayer

import com.norrelix.plugin.fileservice.CloudFrontSigunature
import com.norrelix.plugin.fileservice.SignatureInfo
import com.norrelix.plugin.videoplayer.VideoPlayer.MovieStateSimple

class PlayerController_Parameter {
    var playerType:PlayerType = PlayerType.Normal
    var x:Double = 0.0
    var y:Double = 0.0
    var w:Double = 0.0
    var h:Double = 0.0

    var startTime:Double = 0.0
    var endTime:Double = 0.0

    var parseStartTime:Double = 0.0
    var parseEndTime:Double = 0.0

    var signature:SignatureInfo? = null

    var uri:String = ""
    var hideTimeout:Int = 0
    var connectTimeout:Int = 10000
    var readTimeout:Int = 10000
    var timeout:Double = 0.0
    var autoPlay:Boolean = false
    var movieState:MovieStateSimple = MovieStateSimple.Normal
    var isLive:Boolean = false

    var isBackgroundPlayEnable:Boolean = false
    var isAutoCheck:Boolean = false
    var aspect:Int = 3
    var defaultAlpha:Float = 1.0f
    var defaultVolume:Double = 1.0
    var defaultCurrentTime:Double? = null
    var framerate:Double = 30.0
    var timeRange = TimeRenge()
    class TimeRenge() {
        var start:Double = 0.0
        var end:Double = 0.0
    }

    /**
     * Overwrites each property of this object with the value from param, and only reads param;
     * called on a fresh instance, this gives an object with param's settings.
     */
    fun copyParam(param:PlayerController_Parameter) {
        this.playerType = param.playerType
        this.x = param.x
        this.y = param.y
        this.w = param.w
        this.h = param.h
        this.startTime = param.startTime
        this.endTime = param.endTime
        this.parseStartTime = param.parseStartTime
        this.parseEndTime = param.parseEndTime
        // A null signature on param clears this one; otherwise param's signature goes through
        // duplicate() and the result is cast to CloudFrontSigunature before being stored.
        if (param.signature != null) {
            this.signature = param.signature!!.duplicate() as CloudFrontSigunature
        } else {
            this.signature = null
        }
        this.uri = param.uri
        this.hideTimeout = param.hideTimeout
        this.connectTimeout = param.connectTimeout
        this.readTimeout = param.readTimeout
        this.timeout = param.timeout
        this.autoPlay = param.autoPlay
        this.movieState = param.movieState
        this.isLive = param.isLive
        this.isBackgroundPlayEnable = param.isBackgroundPlayEnable
        this.isAutoCheck = param.isAutoCheck
        this.aspect = param.aspect
        this.defaultAlpha = param.defaultAlpha
        this.defaultVolume = param.defaultVolume
        this.defaultCurrentTime = param.defaultCurrentTime
        this.framerate = param.framerate
        // Start and end are written into this object's own timeRange, so the two instances never
        // end up holding the same TimeRenge.
        this.timeRange.start = param.timeRange.start
        this.timeRange.end = param.timeRange.end
    }

    /**
     * Normal is the default for playerType, and Tracker is the only other kind.
     */
    enum class PlayerType  {
        Normal,
        Tracker
    }

}
