package com.norrelix.plugin.videoplayer

// EditText (키보드) Z Index 오름차순 정렬
internal object CustomEditTextZSelector: (ViewController.Companion.TextBoxHitCheck) -> Comparable<*>{
    /**
     * Yields the edit text's z so hit checks sort in ascending z order.
     */
    override fun invoke(hitCheck: ViewController.Companion.TextBoxHitCheck): Comparable<*> {
        return  hitCheck.customEditText.z
    }
}
