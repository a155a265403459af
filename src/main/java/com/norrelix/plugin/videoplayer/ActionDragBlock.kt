/*
 * Turns the layout's view offset back into unscaled coordinates by multiplying it by
 * m_ReverseStageScale, then returns the parent's Deferred repositioning result.
 */
package com.norrelix.plugin.videoplayer

import kotlinx.coroutines.Deferred

//#region DragBlock
internal fun actionDragBlock(viewController: ViewController, view: ViewController.CustomRelativeLayout) : Deferred<Boolean>{
    return viewController.m_parent.changeDisplayPosition(
        mapOf(
            Pair("x", view.m_viewX * view.m_ReverseStageScale),
            Pair("y", view.m_viewY * view.m_ReverseStageScale)
        )
    )
}
//#endregion
