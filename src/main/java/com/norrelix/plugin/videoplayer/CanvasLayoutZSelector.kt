package com.norrelix.plugin.videoplayer

// 레이아웃(실제 Text Box 어노테이션) Z Index 오름차순 정렬
internal object CanvasLayoutZSelector: (ViewController.Companion.TextBoxHitCheck) -> Comparable<*>{
    /**
     * Yields the canvas layout's z so hit checks sort in ascending z order.
     */
    override fun invoke(hitCheck: ViewController.Companion.TextBoxHitCheck): Comparable<*> {
        return  hitCheck.canvasLayout.z
    }
}
