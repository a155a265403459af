/*
 * Names an image resource and its size and builds drawable info with padding taken from the shared
 * board height. Data-class members are written by hand over name and size only, so the header,
 * board-height Ref and base height are carried along but never affect equality or output.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import kotlin.jvm.internal.Ref

//headerString, boardSizeH, baseH は比較・文字列化の対象外
class ResourceInfo(
        private val headerString : String?
        , private val boardSizeH : Ref.DoubleRef
        , private val baseH: Double
        , val name: String
        , val size: SizeD
) {
        //描画情報を作成
        fun makeDrawableInfo() : DrawableInfo?{
                // If the body lookup gives null, the name is logged and the method returns null
                // instead of partial info.
                var drawbleBody = Common_Utils.getDrawbleBody(name) ?: run {
                        Log.e( headerString, "$name が取得できませんでした")
                        return null
                }

                // Padding depends on the shared board-height Ref and baseH as well as this
                // resource's size.
                var paddingInfo = TargetController.makePadding(boardSizeH, baseH, size)
                return DrawableInfo(drawbleBody, paddingInfo)
        }

        operator fun component1() : String = name

        operator fun component2() : SizeD = size

        /**
         * A copy reuses the same boardSizeH Ref object, so copies share the board height with the
         * original.
         */
        fun copy(name: String = this.name, size: SizeD = this.size) : ResourceInfo {
                return ResourceInfo(headerString, boardSizeH, baseH, name, size)
        }

        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ResourceInfo) return false
                return name == other.name && size == other.size
        }

        override fun hashCode(): Int {
                return name.hashCode() * 31 + size.hashCode()
        }

        override fun toString(): String {
                return "ResourceInfo(name=$name, size=$size)"
        }
}
