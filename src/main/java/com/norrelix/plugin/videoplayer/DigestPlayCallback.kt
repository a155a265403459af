/*
 * Decides what the fullscreen player does when it reports why playback stopped, across a playlist
 * of listSize videos. onSuccess scans the extra values for "cause" entries, then branches on the
 * controller's digest type: it advances to the next video, pauses at the end, replays the current
 * one, or wraps around the whole list. Most of the Ref holders and views are only forwarded
 * unchanged to TargetController.changeMovie, so state that changeMovie updates is shared with
 * whoever built this callback. The isFinish and isChangeMovieRun flags gate every notification and
 * are owned by the caller.
 */
package com.norrelix.plugin.videoplayer

import android.widget.TextView
import com.norrelix.plugin.fileservice.FileService
import kotlin.jvm.internal.Ref

//フルスクリーンダイジェスト再生の際に利用するコミニケーションインターフェース
class DigestPlayCallback (private val isFinish : Ref.BooleanRef
                          , private val isChangeMovieRun : Ref.BooleanRef
                          , private val controller : TargetController
                          , private val listSize : Int
                          , private val playPauseButton : CustomImageButton
                          , private val nowLivePlay : Ref.BooleanRef
                          , private val fullscreenPlayState : Ref.ObjectRef<TargetController.FullscreenPlayState>
                          , private val isLivePlay : Ref.BooleanRef
                          , private val livePlayButton : CustomImageButton
                          , private val baseLivePlayButtonWidth : Int
                          , private val baseLivePlayButtonHeight : Int
                          , private val headerDisplayMode : Ref.ObjectRef<TargetController.HeaderDisplayMode>
                          , private val topTextView : Ref.ObjectRef<TextView>
                          , private val nowPlaylistID : Ref.ObjectRef<String>
                          , private val nextVideoButton : CustomImageButton
                          , private val nextFrameButton : CustomImageButton
                          , private val fileService : FileService
                          , private val headerString : String?
                          , private val prevVideoButton : CustomImageButton
                          , private val stopwatchStartButton : CustomImageButton
                          , private val stopwatch_text_H : TextView
                          , private val stopwatch_text_M : TextView
                          , private val stopwatch_text_S : TextView
                          , private val stopwatch_text_MS : TextView
                          , private val isSendPlayState : Boolean
                          , private val callbackInterface : ApiCallbackInterface
                          , private val titleViewList : Ref.ObjectRef<MutableList<TextView>>
                          , private val paramViewList : Ref.ObjectRef<MutableList<TextView>>
                          , private val param_VideoFrameRate : Ref.DoubleRef
                          , private val slowButton : CustomImageButton
) : ApiCallbackInterface {
    override val apiInfo: VideoPlayer_Content.APIInfo = VideoPlayer_Content.APIInfo.FullscreenPlayer
    override val target: String? = null
    override val keyword: String? = null

    // Errors are dropped, so a failed notification leaves playback exactly as it was.
    override fun onError(errorCode: VideoPlayer_Content.ErrorCode, detail : String, repeat: RepeatCode, vararg values: Common_Utils.AddtionalCallback) {
        //何もしない
    }
    //ダイジェスト再生設定を検知して動作を変化させる
    override fun onSuccess(errorCode: VideoPlayer_Content.ErrorCode, detail : String, sendInfo : SendInfo, vararg values: Common_Utils.AddtionalCallback) {
        //終了済みなら処理しない
        if(isFinish.element) return
        //再生位置などの初期設定をしている間は処理しない
        if(isChangeMovieRun.element) return

        // Flags are collected over all values before acting. If both a digest or reach-end cause
        // and a pause cause arrive, the digest or reach-end branch wins, because pause is only
        // checked in the final else.
        var m_isDigest = false
        var m_isReachEnd = false  //末端に達しているか？
        var m_isPause = false
        // Values whose key is not "cause" are skipped. Flags are only ever set, never cleared, so
        // every matching cause in the list counts.
        for(value in values){
            if(value.key == "cause"){
                // An item under "cause" that is not a String makes this cast throw.
                var cause = value.item as String
                if(cause == "FullscreenDigest"){
                    m_isDigest = true
                }else if(cause == VideoPlayer_Content.PauseCauseType.ReachEnd.action){
                    m_isReachEnd = true
                }else if(cause == VideoPlayer_Content.PauseCauseType.RemoveHeadphone.action
                        || cause == VideoPlayer_Content.PauseCauseType.AppBackgrounding.action//← バッググラウンド移行時に勝手にポーズされる
                ){
                    // Headphone removal and app backgrounding only pause. They never change the
                    // video or the index.
                    m_isPause = true
                }

            }
        }
        //タイプによって動作変化
        if(m_isDigest || m_isReachEnd){
            // With no digest mode, playback advances until the last index. For example, with
            // listSize 5, indices 0 to 3 change the movie and index 4 pauses. With listSize 0,
            // listSize-1 is -1, so a non-negative index always pauses.
            if (controller.m_fullscreenDigestType == TargetController.DigestType.none) {
                if (controller.m_fullscreenTargetIndex < (listSize-1) ){
                    // Unlike the digest branch, no playAction follows here, so whether the next
                    // video starts depends on changeMovie.
                    TargetController.changeMovie(controller,  listSize, nowLivePlay,isChangeMovieRun,fullscreenPlayState,isLivePlay,livePlayButton,baseLivePlayButtonWidth,baseLivePlayButtonHeight,headerDisplayMode,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H
                            ,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,titleViewList,paramViewList,param_VideoFrameRate, true)
                }else{
                    TargetController.pauseAction(playPauseButton, controller)
                }
            }else if(controller.m_fullscreenDigestType == TargetController.DigestType.digest){
                // Digest mode uses the same last-index check as the no-digest case, pausing on the
                // final video.
                if (controller.m_fullscreenTargetIndex < (listSize-1) ) {
                    TargetController.changeMovie(controller, listSize, nowLivePlay,isChangeMovieRun,fullscreenPlayState,isLivePlay,livePlayButton,baseLivePlayButtonWidth,baseLivePlayButtonHeight,headerDisplayMode,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H
                            ,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,titleViewList,paramViewList,param_VideoFrameRate, true)
                    // playAction runs only after changeMovie returns, so playback is requested for
                    // the newly selected video.
                    TargetController.playAction(playPauseButton, slowButton, controller)
                }else{
                    TargetController.pauseAction(playPauseButton, controller)
                }
            }else if(controller.m_fullscreenDigestType == TargetController.DigestType.loopOne){
                // Seeking to 0.0 and then playing repeats the same video without touching the
                // target index or calling changeMovie.
                controller.m_videoPlayer.seekPlayer(0.0, false)
                TargetController.playAction(playPauseButton, slowButton, controller)
            }else if(controller.m_fullscreenDigestType == TargetController.DigestType.loopAll){
                // endFlag becomes true at or past the last index. For example, with listSize 3 and
                // index 2, it is passed as the extra final argument to changeMovie. Playback is
                // always requested afterwards, whether or not the list has wrapped.
                var endFlag = false
                if (controller.m_fullscreenTargetIndex >= (listSize-1) )
                    endFlag = true

                TargetController.changeMovie(controller, listSize, nowLivePlay,isChangeMovieRun,fullscreenPlayState,isLivePlay,livePlayButton,baseLivePlayButtonWidth,baseLivePlayButtonHeight,headerDisplayMode,topTextView,nowPlaylistID,playPauseButton,nextVideoButton,nextFrameButton,fileService,headerString,prevVideoButton,stopwatchStartButton,stopwatch_text_H
                        ,stopwatch_text_M,stopwatch_text_S,stopwatch_text_MS,isSendPlayState,callbackInterface,titleViewList,paramViewList,param_VideoFrameRate, true, endFlag)
                TargetController.playAction(playPauseButton, slowButton, controller)
            }
        }else if(m_isPause){
            //ヘッドフォン抜け時・バックグラウンド移行時のpause時
            TargetController.pauseAction(playPauseButton, controller)
        }
    }

}
