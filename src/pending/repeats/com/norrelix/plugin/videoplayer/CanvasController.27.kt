/*
 * Declares the option holder, the reset-stage enum and the full field set of a text box item, each
 * with its own doc comment. The text box keeps its styling in Paint objects and in untyped colour
 * and dash maps, along with its text and font settings, input-area padding and alignment strings,
 * and bitmap, offset and size state tied to pointResetState. Most fields are private. size, the
 * paints, the corner radii, input_padding and textChangeEvent are public and can be set from other
 * code.
 */
package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Here the controller holds only nested types; CanvasItemTextBox is an inner class, so each text
 * box belongs to the CanvasController instance that created it.
 */
class CanvasController {
    /**
     * 動作設定情報プロパティ
     *
     * - layerName : 表示するレイヤー名
     * - zPosition : レイヤーの表示順位
     * - touchMargin : 当たり判定の補正量(dp単位)
     * - gestureEventPropagation : 外部ジェスチャーイベントへの伝播・通知の実行可否
     */
    class DrawingOptionInfo(
        val layerName: String,
        val zPosition: Int,
        val touchMargin: Double,
        val gestureEventPropagation: Boolean
    )

    /**
     * 初期化時の物理リセット段階列挙
     */
    enum class PointResetState {
        /**
         * Declared in the order Reset, Make, Done, so their ordinals are 0, 1 and 2 wherever
         * position is compared or stored.
         */
        Reset,
        Make,
        Done
    }

    /**
     * TextBox
     *
     * - print : 描画実行実装
     */
    inner class CanvasItemTextBox :
        CanvasItemInterface() {
        /**
         * クラス名
         */
        private val className = CanvasItemTextBox::class.java.name

        /**
         * 生成時一括初期化フラグ
         */
        private var isInitOver = false

        /**
         * 固有プロパティ
         */
        private lateinit var origin: HandwritePoint
        /**
         * Unlike the private origin, size is public and lateinit, so other code can assign it;
         * reading it before any assignment throws UninitializedPropertyAccessException.
         */
        lateinit var size: HandwriteSize
        /**
         * Starts at 0.0f, so a new box has no rotation until one is set.
         */
        private var rotationAngle = 0.0f
        /**
         * Starts false, and being private it can be changed only inside CanvasItemTextBox.
         */
        private var editable = false

        /**
         * TextBox枠線
         */
        // 枠線描画Paint値
        lateinit var box_paint: Paint
        // 填補描画Paint値
        lateinit var box_fillPaint: Paint
        // 枠線の線幅
        private var box_width: Float = 0.0f
        // 枠線の点線指定
        private var box_dash: Map<String, *>? = null
        // 枠線の色
        private lateinit var box_lineColor: Map<String, *>
        // 塗り潰し色
        private lateinit var box_fillColor: Map<String, *>
        // 角丸めのサイズ
        var box_cornerRadius: Float = 0.0f
        // 枠線の端点の形
        private lateinit var box_lineCap: Paint.Cap

        /**
         * 表示コンテンツ
         */
        // 表示文字列
        private var text: String? = null
        // フォント色
        private lateinit var fontColor: Map<String, *>
        // フォントファミリ名
        private var familyName: String? = null
        // フォントサイズ
        private var fontSize = 0.0f
        // 太字
        private var bold = false
        // 下線
        private var underline = false

        /**
         * 入力領域関連
         */
        // 入力領域枠線描画Paint値
        lateinit var input_paint: Paint
        // 入力領域塗り潰し描画Paint値
        lateinit var input_fillPaint: Paint
        // 入力領域枠線の線幅
        private var input_width = 0.0f
        // 入力領域枠線の点線指定
        private var input_dash: Map<String, *>? = null
        // 入力領域枠線の色
        private lateinit var input_color: Map<String, *>
        // 入力領域塗り潰し色
        private lateinit var input_fillColor: Map<String, *>
        // 入力領域角丸めのサイズ
        var input_cornerRadius = 0.0f
        // 入力領域枠線の端点の形
        private lateinit var input_lineCap: Paint.Cap
        // 入力領域用余白
        lateinit var input_padding: RectF
        // テキスト領域用余白
        private lateinit var text_padding: RectF
        // 行の高さ
        private var lineHeight: Float? = null
        // 座標の縦位置
        private var verticalAlign: String? = null
        // 座標の横位置
        private var horizontalAlign: String? = null

        /**
         * オフセット位置
         */
        private lateinit var offset: PointF

        /**
         * Bitmapサイズ
         */
        private lateinit var bmpSize: SizeF

        /**
         * 当たり判定用Bitmap
         */
        private var hc_bitmap: Bitmap? = null

        /**
         * 当たり判定用Bitmapの開始地点座標
         */
        private lateinit var hc_startPoint: PointF

        /**
         * 座標リセット状態
         */
        private lateinit var pointResetState: PointResetState

        /**
         * 変更通知情報
         */
        var textChangeEvent: ApiCallbackInterface? = null
    }
}
