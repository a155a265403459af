/*
 * Value holder for one button: its tag, view size, optional resource lists for the normal,
 * selected and touching states, and a show flag.
 */
package com.norrelix.plugin.videoplayer

data class ButtonInfo(
        val tag : String                            //どんなボタンか

        , val viewSize: SizeD                       //ボタンのサイズ

        , val resouces: MutableList<ResourceInfo>?  //押されていない時のリソース
        , val selectedResouces: MutableList<ResourceInfo>? //選択された時のリソース
        , val touchingResouces: MutableList<ResourceInfo>? //タッチ中のリソース
        , val iShow: Boolean                        //ボタン非表示時の状態（ボタンを出現させるときに参照）
)
