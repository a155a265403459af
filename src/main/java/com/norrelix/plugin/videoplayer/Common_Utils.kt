/*
 * Shared static toolkit for the video player plugin: JSON readers with defaults, URL and file-name
 * classification, content-URI path resolution, date, unit and colour conversions, resource lookup
 * and playback URL selection. The companion object holds the Activity, Context, LocalServer,
 * FileService and top View given to its setters, and many helpers return null, 0, "" or false
 * until those are set. Permission and activity-result requests register a handler under their
 * request code before starting; the plugin's result hooks must then call
 * callRequestPermissionResult or callActivityResult with that code. Keep-screen, reachability,
 * back-press, focus, dialog, bandwidth and tracking state are process-wide statics too.
 */
package com.norrelix.plugin.videoplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.Image
import android.net.ConnectivityManager
import android.net.Network
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.norrelix.plugin.fileservice.FileService
import com.norrelix.plugin.fileservice.UrlInfo.FileType
import com.norrelix.plugin.localserver.LocalServer

import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.pow
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.kotlinFunction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the Java method to its Kotlin function and calls it as a suspend function with obj as
 * receiver; the !! throws when the method has no Kotlin counterpart.
 */
suspend fun Method.invokeSuspend(obj: Any?, vararg args: Any?): Any? = this.kotlinFunction!!.callSuspend(obj, *args)

 /**
  Nullチェック汎用関数(チェック対象が保存型の場合の汎用化)
  - Parameters:
     - value: Nullチェック対象
 */
@Throws(Exception::class)
fun <T : Any> guard(value: T?, ifNull: () -> Unit): T {
    // The caller's ifNull runs first and the exception is then always thrown, so ifNull cannot
    // supply a fallback; a non-null value comes back as the same object typed as non-null.
    if (value == null) {
        ifNull()
        throw Exception("Guarded from null!")
    }
    return value
}

@RequiresApi(Build.VERSION_CODES.N)
//-------------------------------------------------------------------------
// 共通機能クラス
//-------------------------------------------------------------------------
class Common_Utils {
    // URLチェック結果
    data class UrlCheck_Response (
        var result: Boolean, var isOnline: Boolean, var isMp4: Boolean, var movieState: VideoPlayer.MovieState, var targetUrl: String
    )

    // 応答メッセージにMessage以外の文字列を追加する為の情報
    interface AddtionalCallback {
        /**
         * Each implementation is written into the callback JSON by createCallbackResponce as key
         * to item, after the standard keys.
         */
        val key: String
        val item: Any
    }
    /**
     * Passes the string through unchanged as the JSON value.
     */
    class AddtionalCallback_String(_key:String, _item:String):AddtionalCallback {
        val m_key = _key
        val m_item = _item
        override val key: String get() {
            return m_key
        }
        override val item: Any get() {
            return m_item
        }
    }
    /**
     * A fresh JSONObject is built from the map each time item is read.
     */
    class AddtionalCallback_Object(_key:String, _item:Map<String, Any>):AddtionalCallback {
        val m_key = _key
        val m_item = _item
        override val key: String get() {
            return m_key
        }
        override val item: Any get() {
            return JSONObject(m_item)
        }
    }
    /**
     * Likewise builds a new JSONArray from the list on each read of item.
     */
    class AddtionalCallback_List(_key:String, _item:List<Any>):AddtionalCallback {
        val m_key = _key
        val m_item = _item
        override val key: String get() {
            return m_key
        }
        override val item: Any get() {
            return JSONArray(m_item)
        }
    }

    // 画面の向き指定
    enum class OrientationType(val Keyword:String){
        /**
         * Keyword holds the lowercase hyphenated string form of each orientation;
         * changeOrientation maps each constant to an ActivityInfo setting.
         */
        ANY("any"), PORTRAIT_PRIMARY("portrait-primary"), PORTRAIT_SECONDARY("portrait-secondary"), LANDSCAPE_PRIMARY("landscape-primary"), LANDSCAPE_SECONDARY("landscape-secondary"), PORTRAIT("portrait"), LANDSCAPE("landscape")
    }

    companion object {
        /**
         * Fully qualified class name used as the first part of log headers; at 44 characters it
         * always makes createLogHeader drop it and keep only the function name.
         */
        val s_ClassName = Common_Utils::class.java.name

        private var m_context: Context? = null
        private var m_activity: Activity? = null
        private var m_localServer: LocalServer? = null
        /**
         * Display density, 1.0 until setDisplayRatio runs, so before that dp and pixel conversions
         * return their input unchanged.
         */
        var m_displayRatio = 1.0
        private var m_fileService: FileService? = null
        private var m_topView: View? = null
        /**
         * Maximum length kept by urlEncode.
         */
        val ANDROID_FILENAME_MAX = 255

        // ログ出力時のアクションヘッダ生成
        fun createLogHeader(className:String, functionName:String):String {
            // Headers are capped at 23 characters: "$className $functionName" is used when it
            // fits, otherwise the function name alone, cut to its first 23 characters. Class
            // "Util" with function "load" gives "Util load"; a long class name leaves just the
            // function name.
            var ret = "$className $functionName"
            if(ret.length > 23) {
                ret = functionName
                if(ret.length > 23) {
                    ret = ret.substring(0, 23)
                }
            }
            return ret
        }

        // コールバック返戻値生成
        fun createCallbackResponce(errorCode: VideoPlayer_Content.ErrorCode, apiInfo: VideoPlayer_Content.APIInfo, addDetail:String?, noLog:Boolean = false, vararg values:AddtionalCallback):String {
            // errorCode is "vp_<actionID>_<errorNo>", so actionID 7 with errorNo 2 gives "vp_7_2";
            // detail is errorDetail with " [addDetail]" appended only for a non-empty addDetail.
            // Extra values are put after the standard keys, so one keyed "message" or "detail"
            // replaces that entry. The result is logged unless noLog is true.
            val resObj = JSONObject()
            resObj.put("errorCode", "vp_${apiInfo.actionID}_${errorCode.errorNo}")
            resObj.put("message", errorCode.message)
            var detail = ""+errorCode.errorDetail
            if(addDetail != null) {
                if (addDetail.isNotEmpty()) {
                    detail += " [$addDetail]"
                }
            }
            resObj.put("detail", detail)
            resObj.put("action", apiInfo.action)
            for(item in values) {
                resObj.put( item.key, item.item)
            }

            val ret = resObj.toString()
            if(!noLog) {
                Log.d(createLogHeader(s_ClassName, "createCallbackResponce"), "responce : $ret")
            }
            return ret
        }

        // 文字列の空判定
        fun isNullString(value:String?):Boolean {
            // True for null or ""; a string of spaces counts as non-empty.
            if(value == null) {
                return true
            }
            return value.isEmpty()
        }

        // 各種時刻フォーマット
        val UNIXTIME_DATE_VALUE = (24*60*60*1000).toLong()
        /**
         * Each call builds a new formatter. The bracketed parts are optional sections: a fraction
         * of 9, 6 or 3 digits and an offset written as +hh:mm, +hhmm, +hh or Z, so one pattern
         * parses times with or without them.
         */
        fun getTimestampFormat():DateTimeFormatter {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS][xxx][xx][X]")
        }

        // 文字列→時刻変換
        fun StringToDate(value: String, pattern: String = "yyyy/MM/dd HH:mm:ss"):Date? {
            // A bad pattern leaves tf null and non-matching text leaves date null, so callers get
            // null for either failure rather than an exception. Parsing uses the default locale
            // and time zone.
            var tf: SimpleDateFormat? = null
            try {
                tf = SimpleDateFormat(pattern)
            } catch(e: IllegalArgumentException) {
            }
            var date: Date? = null
            if(tf != null) {
                try {
                    date = tf.parse(value)
                } catch(e: ParseException) {
                }
            }
            return date
        }

        // 時刻→文字列変換
        fun DateToString(value:Date, pattern:String = "yyyy/MM/dd HH:mm:ss", isUtc:Boolean = false):String {
            // Formats in the device's default time zone unless isUtc; each call makes its own
            // SimpleDateFormat, so no formatter state is shared between threads.
            val tf = SimpleDateFormat(pattern)
            if(isUtc) {
                tf.timeZone = TimeZone.getTimeZone("UTC")
            }
            return tf.format(value)
        }

        // 時刻に秒を追加
        fun addSecondDate(value:Date, second:Double):Date {
            // Whole seconds and the fraction are added separately, the fraction as truncated
            // milliseconds: 1.5 adds 1 s then 500 ms, and -1.5 adds -1 s then -500 ms. Parts below
            // 1 ms are dropped.
            val calendar = Calendar.getInstance()
            calendar.run {
                time = value
                add(Calendar.SECOND, second.toInt())
                add(Calendar.MILLISECOND, ((second - second.toInt()) * 1000).toInt())
            }
            return calendar.time
        }

        // 文字列→数値変換
        fun StringToInt(value: String):Int?{
            // Returns null for text that is not a plain base-10 Int, including values beyond the
            // Int range, instead of throwing.
            var ret:Int? = null
            try {
                ret = value.toInt()
            } catch(e: NumberFormatException) {
            }
            return ret
        }

        // SHA1メッセージダイジェスト取得
        @SuppressLint("DefaultLocale")
        @Throws(NoSuchAlgorithmException::class)
        fun hashSHA1String(value:String):String {
            // Hashes the string's UTF-8 bytes and writes each byte as two uppercase hex digits,
            // high nibble first, giving 40 characters; the 0x0f masks strip the sign extension of
            // negative bytes.
            val md = MessageDigest.getInstance("SHA-1")
            val bytes = md.digest(value.toByteArray())

            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                sb.append("0123456789ABCDEF"[b.toInt() shr 4 and 0x0f])
                sb.append("0123456789ABCDEF"[b.toInt() and 0x0f])
            }

            return sb.toString()
        }

        // JSONチェック
        fun checkRequiredParams(jsons:JSONObject, requiredParams:Array<String>):Pair<Boolean, String?>
        {
            // Stops at the first required key that is missing or JSON null and returns (false,
            // key); when all are present, or the array is empty, returns (true, null).
            var ret = true
            var target:String? = null
            for(i in requiredParams.indices){
                if(jsons.isNull(requiredParams[i])){
                    ret = false
                    target = requiredParams[i]
                    break
                }
            }
            return Pair(ret, target)
        }

        // JSON(String取得)
        fun getJsonObject_ToString(jsons:JSONObject, key:String, defaultValue: String?):String?
        {
            // Only a non-empty String value replaces the default; numbers, booleans, objects and
            // "" all yield defaultValue.
            var ret = defaultValue
            if(!jsons.isNull(key)) {
                val obj = jsons.get(key)
                if(obj is String) {
                    if(!isNullString(obj)) {
                        ret = obj
                    }
                }
            }
            return ret
        }

        // JSON(Double取得)
        fun getJsonObject_ToDouble(jsons:JSONObject, key:String, defaultValue: Double):Double
        {
            // Any value whose text parses as a Double is used, so both 2.5 and "2.5" give 2.5;
            // other values keep defaultValue.
            var ret = defaultValue
            if(!jsons.isNull(key)) {
                val dd = jsons.get(key).toString().toDoubleOrNull()
                if (dd != null) {
                    ret = dd
                }
            }
            return ret
        }

        // JSONObject→Map
        fun changeJsonObject_ToMap(jsons:JSONObject):Map<String, Any> {
            // Converts recursively: keys holding JSON null are omitted, nested objects become
            // maps, arrays become lists via changeJsonArray_ToList, and other values keep their
            // org.json types. An empty nested object is stored as an empty map.
            val ret:MutableMap<String, Any> = mutableMapOf<String, Any>()
            jsons.keys().forEach { key ->
                if (!jsons.isNull(key)) {
                    val obj = jsons.get(key)
                    if (obj is JSONObject) {
                        val jsonObj = changeJsonObject_ToMap(obj)
                        if(jsonObj.isNotEmpty()){
                            ret[key] = jsonObj
                        } else {
                            ret[key] = mapOf<String, Any>()
                        }
                    } else if (obj is JSONArray) {
                        val jsonArr = changeJsonArray_ToList(obj)
                        ret[key] = jsonArr
                    } else {
                        ret[key] = obj
                    }
                }
            }
            return ret
        }

        // JSONObject→List
        fun changeJsonArray_ToList(jsons:JSONArray):List<Any>
        {
            // Unlike the map version, nested objects or arrays that convert to empty are dropped,
            // so [1, {}, 2] becomes [1, 2] and later indices shift; JSON null elements stay in as
            // JSONObject.NULL.
            val ret:MutableList<Any> = mutableListOf<Any>()
            for(i in 0 until jsons.length()){
                val obj = jsons.get(i)
                if (obj is JSONObject) {
                    val obj2 = changeJsonObject_ToMap(obj)
                    if(obj2.isNotEmpty()){
                        ret.add(obj2)
                    }
                } else if (obj is JSONArray) {
                    val obj2 = changeJsonArray_ToList(obj)
                    if(obj2.isNotEmpty()){
                        ret.add(obj2)
                    }
                } else {
                    ret.add(obj)
                }
            }
            return ret
        }

        // JSON(Map取得)
        fun getJsonObject_ToMap(jsons:JSONObject, key:String, defaultValue: Map<String, Any>?):Map<String, Any>?
        {
            // An absent key, a non-object value, or an object that converts to an empty map (one
            // whose keys are all null, say) gives defaultValue.
            var ret: Map<String, Any>? = defaultValue
            if(!jsons.isNull(key)) {
                val obj = jsons.get(key)
                if (obj is JSONObject) {
                    ret = changeJsonObject_ToMap(obj)
                    if(ret.isEmpty()){
                        ret = defaultValue
                    }
                }
            }
            return ret
        }

        // JSON→List<Map<String ,String>>
        fun getJsonObject_ToListMapString(jsons:JSONObject, key:String, defaultValue: List<Map<String, String>>?):List<Map<String, String>>?
        {
            // Each array element becomes one map; elements that are not objects become empty maps,
            // and only non-empty string values are kept, through getJsonObject_ToString. An empty
            // array or a non-array value leaves defaultValue.
            var ret: List<Map<String, String>>? = defaultValue
            if(!jsons.isNull(key)) {
                val tmpRet = mutableListOf<Map<String, String>>()
                val items = jsons.get(key)
                if (items is JSONArray) {
                    for (i in 0 until items.length()) {
                        val item = items.get(i)
                        val tmpItem: MutableMap<String, String> = mutableMapOf<String, String>()
                        if (item is JSONObject) {
                            item.keys().forEach { key2 ->
                                val item2 = getJsonObject_ToString(item, key2, null)
                                if (item2 != null) {
                                    tmpItem[key2] = item2
                                }
                            }
                        }
                        tmpRet.add(tmpItem)
                    }
                    if (tmpRet.size > 0) {
                        ret = tmpRet
                    }
                }
            }
            return ret
        }

        // JSON→List<Map<String ,Any>>
        fun getJsonObject_ToListMap(jsons:JSONObject, key:String, defaultValue: List<Map<String, Any>>?):List<Map<String, Any>>?
        {
            // Same shape as getJsonObject_ToListMapString but keeps every non-null value as its
            // raw org.json type, so nested objects stay JSONObject instead of maps.
            var ret: List<Map<String, Any>>? = defaultValue
            if(!jsons.isNull(key)) {
                val tmpRet = mutableListOf<Map<String, Any>>()
                val items = jsons.get(key)
                if (items is JSONArray) {
                    for (i in 0 until items.length()) {
                        val item = items.get(i)
                        val tmpItem: MutableMap<String, Any> = mutableMapOf<String, Any>()
                        if (item is JSONObject) {
                            item.keys().forEach { key2 ->
                                if (!item.isNull(key2)) {
                                    tmpItem[key2] = item.get(key2)
                                }
                            }
                        }
                        tmpRet.add(tmpItem)
                    }
                    if (tmpRet.size > 0) {
                        ret = tmpRet
                    }
                }
            }
            return ret
        }

        // JSON→List<String>
        fun getJsonObject_ToListString(jsons:JSONObject, key:String, defaultValue: List<String?>?):List<String?>?
        {
            // Elements keep their order: JSON null becomes null and anything else its toString, so
            // 3 becomes "3". An empty array or a non-array value returns defaultValue.
            var ret: List<String?>? = defaultValue
            if(!jsons.isNull(key)) {
                val tmpRet = mutableListOf<String?>()
                val items = jsons.get(key)
                if (items is JSONArray) {
                    for (i in 0 until items.length()) {
                        if(items.isNull(i)) {
                            tmpRet.add(null)
                        } else {
                            tmpRet.add(items.get(i).toString())
                        }
                    }
                    if (tmpRet.size > 0) {
                        ret = tmpRet
                    }
                }
            }
            return ret
        }

        // URL生成
        fun joinUrl(directory:String, fileName:String):String {
            // Adds a slash only when directory lacks one: "a/b" and "a/b/" both join with "c" to
            // "a/b/c". A leading slash on fileName is kept.
            return if(!directory.endsWith("/")) {
                "$directory/$fileName"
            } else {
                "$directory$fileName"
            }
        }

        // URLチェック
        fun UrlCheck(playlistUrl:String?, playlistDirectoy:String?, segmentDirectory:String?, movieType:String = VideoPlayer_Content.MovieType.VOD.Name, localcacheUrl:String?=null):UrlCheck_Response
        {
            // Starts as success, offline, not MP4, Normal and an empty target; the branches below
            // change only what their case needs.
            val response = UrlCheck_Response(true, false, false, VideoPlayer.MovieState.Normal, "")

            var type:VideoPlayer_Content.MovieType = VideoPlayer_Content.MovieType.VOD
            var exists = false
            // movieType must equal a MovieType constant name exactly; any other string returns at
            // once with result false.
            for(item in VideoPlayer_Content.MovieType.values()) {
                if(item.name == movieType) {
                    exists = true
                     type = item
                    break
                }
            }
            if(!exists) {
                response.result = false
                return response
            }

            // With a playlist URL and no directories, playback is online as Live. A URL under
            // localcacheUrl plays from the cache, rebuilt as playlistDirectoy plus the URL's file
            // name when a directory is given, LIVE giving Live_LocalCache and AUTO giving
            // AutoCheck. Any other playlist URL plays online as Live. Without one, the segment
            // directory becomes the target; with neither, result is false.
            if (playlistUrl != null) {
                if (playlistDirectoy == null && segmentDirectory == null) {
                    // マニュフェストURL（マニュフェスト指定のストリーミング再生、VOD/AUTO/LIVE指定可)
                    response.isOnline = true
                    response.targetUrl = playlistUrl
                    response.movieState = VideoPlayer.MovieState.Live
                }else if(localcacheUrl != null && playlistUrl.startsWith(localcacheUrl)) {
                    // ローカルキャッシュ再生(VOD/AUTO/LIVE指定可)
                    if(playlistDirectoy == null) {
                        response.targetUrl = playlistUrl
                    } else {
                        response.targetUrl = joinUrl(playlistDirectoy, getUrlFileName(playlistUrl))
                        if(type == VideoPlayer_Content.MovieType.LIVE) {
                            response.movieState = VideoPlayer.MovieState.Live_LocalCache
                        } else if(type == VideoPlayer_Content.MovieType.AUTO) {
                            response.movieState = VideoPlayer.MovieState.AutoCheck
                        }
                    }
                } else {
                    // 通常URL（ファイル指定のストリーミング再生、LIVE指定）
                    response.movieState = VideoPlayer.MovieState.Live
                    response.isOnline = true
                    response.targetUrl = playlistUrl
                }
            } else if(segmentDirectory != null) {
                // セグメントファイルURL（マニュフェスト自動作成のストリーミング再生)
                response.targetUrl = segmentDirectory
            } else {
                response.result = false
            }
            // Whenever playlistUrl is null and the target's file name does not end in m3u8 or m3u,
            // the state becomes Live and isMp4 true; a segment directory ending in "/" has an
            // empty file name, so it takes this path.
            if(!isHLS(response.targetUrl)) {
                if(playlistUrl == null) {
                    // セグメントファイルのストリーミング再生
                    response.movieState = VideoPlayer.MovieState.Live
                    response.isMp4 = true
                }
            }
            return response
        }
        // 再生状態の変換（内部状態→外部向け）
        fun changeMovieStateSimple(movieState:VideoPlayer.MovieState):VideoPlayer.MovieStateSimple{
            // States without a case here, AutoCheck among them, are reported as Normal.
            return when(movieState) {
                VideoPlayer.MovieState.Normal-> VideoPlayer.MovieStateSimple.Normal
                VideoPlayer.MovieState.Offline-> VideoPlayer.MovieStateSimple.Offline
                VideoPlayer.MovieState.Live_LocalCache-> VideoPlayer.MovieStateSimple.Live_LocalCache
                VideoPlayer.MovieState.Live-> VideoPlayer.MovieStateSimple.Live
                else -> VideoPlayer.MovieStateSimple.Normal
            }
        }

        // URLエンコード
        fun urlEncode(value:String):String {
            // Form-encodes as UTF-8 (spaces become '+'), then keeps only the last
            // ANDROID_FILENAME_MAX characters: a 300-character result loses its first 45.
            var ret = URLEncoder.encode(value, "utf-8")
            val overSize = ret.length - ANDROID_FILENAME_MAX
            if(overSize > 0) {
                ret = ret.substring(overSize, ret.length)
            }
            return ret
        }

        // URLデコード
        fun urlDecode(value:String):String {
            // Form decoding, so '+' becomes a space; a malformed % sequence makes URLDecoder throw
            // IllegalArgumentException.
            return URLDecoder.decode(value, "utf-8")
        }

        // ストレージの空き容量を取得
        fun AvailableStorageMB():Int {
            // Free space on the data partition: available blocks times block size, divided by
            // 1,048,576 and truncated to whole MB.
            val dir = Environment.getDataDirectory()
            val statFs = StatFs(dir.path)
            return ((statFs.availableBlocksLong * statFs.blockSizeLong) / (1024 * 1024)).toInt()
        }

        // フォルダの作成
        fun createDir(dir: String):Boolean {
            var ret = false
            val file = File(dir)
            // The result is true whenever no exception is thrown, whatever mkdir returns, and
            // mkdir creates only the last path element.
            try {
                if (!file.exists()) {
                    file.mkdir()
                }
                ret = true
            } catch(e: SecurityException) {
                Log.e(createLogHeader(s_ClassName, "createDir"), "SecurityException : $e")
            } catch(e: IOException) {
                Log.e(createLogHeader(s_ClassName, "createDir"), "IOException : $e")
            } catch(e: Exception) {
                Log.e(createLogHeader(s_ClassName, "createDir"), "Exception : $e")
            }
            return ret
        }

        // ファイルの存在チェック
        fun existDir(dirPath:String, fileName:String):String? {
            var ret:String? = null
            // Returns the joined path when that file or directory exists, otherwise null.
            val path = joinUrl(dirPath, fileName)
            // 指定したファイルの存在チェック
            if (File(path).exists()) {
                ret = path
            }
            return ret
        }

        // 配下フォルダ内のファイルの存在チェック
        fun existStorageDir(dirPath:String, fileName:String):List<String> {
            // Looks one level down only: for each direct subdirectory of dirPath, adds
            // subdirectory/fileName if it exists. A missing or unlistable dirPath gives an empty
            // list.
            val ret = ArrayList<String>()
            // 配下のフォルダ一覧
            File(dirPath).listFiles()?.forEach { it ->
                // フォルダ以外は対象外
                if(it.isDirectory) {
                    val itPath = existDir(it.toString(), fileName)
                    if (itPath != null) {
                        ret.add(itPath)
                    }
                }
            }
            return ret
        }

        // ファイルサイズ取得
        fun getFileSize(target: File):Long {
            // Sums file lengths recursively; a directory whose listing fails counts as 0, and
            // File.length gives 0 for a missing file.
            return if (target.isDirectory) {
                var size: Long = 0
                val files = target.listFiles()
                if(files != null) {
                    for (file in files) {
                        size += getFileSize(file)
                    }
                }
                size
            } else {
                target.length()
            }
        }

        // ファイル名取得
        fun getUrlFileName(urlString:String):String {
            // Cuts after the last '/' first, then at the first '?': "x/y/clip.m3u8?t=1" gives
            // "clip.m3u8". A string with neither comes back unchanged.
            var ret = urlString
            val indexSlash = ret.lastIndexOf('/')
            if(indexSlash >= 0) {
                ret = ret.substring(indexSlash+1)
            }
            val indexQ = ret.indexOf('?')
            if(indexQ >= 0) {
                ret = ret.substring(0, indexQ)
            }
            return ret
        }

        // フォルダ取得
        fun getUrlDirectory(url: URL):String {
            // Keeps everything up to and including the last '/', so the result ends with a slash;
            // with no slash it is "".
            var ret = ""
            val urlTxt = url.toString()
            val indexSlash = urlTxt.lastIndexOf('/')
            if(indexSlash >= 0) {
                ret = urlTxt.substring(0, indexSlash+1)
            }
            return ret
        }

        // 絶対パス判定
        fun isUrlAbsolutePath(path:String):Boolean {
            // Case-insensitive check for http:, https: or file: prefixes; relative names and
            // content: URIs give false.
            val value = path.lowercase()
            return (value.startsWith("http:") || value.startsWith("https:") || value.startsWith("file:"))
        }

        // ファイルタイプチェック
        fun checkMovieType(filePath: String): FileType
        {
            // Classifies by the file name with any directory part and query removed, through
            // checkMovieType_as_FileName.
            val fileName = getUrlFileName(filePath)
            return checkMovieType_as_FileName(fileName)
        }

        // ファイルタイプチェック
        fun checkMovieType_as_FileName(fileName: String): FileType
        {
            // Case-insensitive suffix test: m3u8 or m3u is PlayList, mp4 is MP4, and everything
            // else, an empty name included, is Segment.
            var ret =  FileType.Segment
            val value = fileName.lowercase()
            if(value.endsWith("m3u8") || value.endsWith("m3u")) {
                ret =   FileType.PlayList
            } else if(value.endsWith("mp4")) {
                ret =   FileType.MP4
            }
            return ret
        }

        // HLSチェック
        fun isHLS(filePath:String, isChangeAfter:Boolean = false):Boolean
        {
            // isChangeAfter true means filePath is already a lowercased bare file name, so the
            // extraction is skipped; isNotStreamingMovie passes values in that form.
            var value = filePath
            if(!isChangeAfter) {
                value = getUrlFileName(value)
                value = value.lowercase()
            }
            return value.endsWith("m3u8") || value.endsWith("m3u")
        }

        // TSチェック
        fun isTS(filePath:String, isChangeAfter:Boolean = false):Boolean
        {
            // Matches any name ending in "ts", with or without a dot before it.
            var value = filePath
            if(!isChangeAfter) {
                value = getUrlFileName(value)
                value = value.lowercase()
            }
            return value.endsWith("ts")
        }

        // ストリーミング再生以外チェック
        fun isNotStreamingMovie(filePath:String, isChangeAfter:Boolean = false):Boolean
        {
            // True when the bare file name is neither HLS nor TS; the reduced value goes on with
            // isChangeAfter true so it is not reduced twice.
            var value = filePath
            if(!isChangeAfter) {
                value = getUrlFileName(value)
                value = value.lowercase()
            }
            return !isTS(value, true) && !isHLS(value, true)
        }

        // mp4チェック
        fun isMp4(filePath:String, isChangeAfter:Boolean = false):Boolean
        {
            // Same name reduction as isHLS, then an mp4 suffix test.
            var value = filePath
            if(!isChangeAfter) {
                value = getUrlFileName(value)
                value = value.lowercase()
            }
            return value.endsWith("mp4")
        }

        // 動画出力の為の処理が必要か
        fun isMovieExportRun(filePath:String):Boolean
        {
            // Suffix test for mp4, wav, mov or webm on the bare lowercased file name.
            val value = getUrlFileName(filePath).lowercase()
            return value.endsWith("mp4") || value.endsWith("wav") ||
                    value.endsWith("mov") || value.endsWith("webm")
        }

        // mediastoreチェック
        fun isMediaStorePath(filePath:String):Boolean
        {
            // Case-sensitive prefix test for MediaStore content URIs.
            return filePath.startsWith("content://media")
        }

        // GoogleDriveチェック
        fun isGoogleDrivePath(filePath:String):Boolean
        {
            return filePath.startsWith("content://googleDrive")
        }

        // 外部パスチェック
        fun isExternalPath(filePath:String):Boolean
        {
            return filePath.startsWith("/storage")
        }

        // 拡張子取得
        fun getFileExtension(filePath : String): String?
        {
            // Returns the text after the last '.' of the lowercased file name: "a.tar.gz" gives
            // "gz"; a name with no dot comes back whole.
            val value = getUrlFileName(filePath).lowercase()
            val splitStrings = value.split(".")
            if(splitStrings.isEmpty()) {
                return null
            } else {
                return splitStrings[splitStrings.size-1]
            }
        }

        // ファイル名を取得
        fun getFileName(filePath:String):String {
            // Unlike getUrlFileName, keeps any query string; with no '/' the whole path is
            // returned.
            return filePath.substringAfterLast('/')
        }

        // Content://からファイルパスに変換
        fun getMediaStoreFilePath(uri:Uri):String?
        {
            // Needs setContext first, otherwise null. content URIs are read from the DATA column
            // of the first row, file URIs give their path, and other schemes give null.
            val context = m_context ?: return null
            var ret: String? = null

            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                val projection = arrayOf(MediaStore.Video.Media.DATA)
                val cursor = context.contentResolver.query(uri, projection, null, null, null)
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        ret = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                    }
                    cursor.close()
                }
            } else if(uri.scheme == ContentResolver.SCHEME_FILE) {
                ret = uri.path
            }
            return ret
        }

        fun getPathFromUri(uri: Uri):String?{
            val context = m_context ?: return null
            Log.d("getPathFromUri", "uri:${uri.authority}")
            // ドキュメントプロバイダか
            if(DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if("com.android.externalstorage.documents" == uri.authority) {
                    // Document ids look like "<volume>:<relative path>": "primary:Movies/a.mp4"
                    // maps under the primary external storage directory, any other volume under
                    // /storage/<volume>/.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]

                    return if("primary".equals(type, ignoreCase = true)) {
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    } else {
                        "/storage/" + type + "/" + split[1]
                    }
                }
                // DownloadProvider
                else if("com.android.providers.downloads.documents" == uri.authority) {
                    // The download document id is parsed as a number and appended to the public
                    // downloads content URI.
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id))
                    return getDataColumn(context, contentUri, null, null)
                }
                // MediaProvider
                else if("com.android.providers.media.documents" == uri.authority) {
                    // Media document ids look like "<type>:<row id>"; only the row id is used,
                    // matched as _id in the external Files collection.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()

                    val contentUri = MediaStore.Files.getContentUri("external")

                    val selection = "_id=?"
                    val selectionArgs = arrayOf("")
                    selectionArgs[0] = split[1]

                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            }
            // GoogleDriveProvider
            else if("com.google.android.apps.docs.storage" == uri.authority ||
                    "com.google.android.apps.docs.storage.legacy" == uri.authority) {
                // Only the display name from the first row is read; any exception is logged and
                // falls through to null.
                try {
                    val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
                    if(cursor != null) {
                        val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        cursor.moveToFirst()
                        val name: String = cursor.getString(columnIndex)
                        return "content://googleDrive/" + name + "?contentUrl=" + uri
                    }
                } catch(e: Exception) {
                    Log.e("getPathFromUri", "Exception : $e")
                }
            }
            // ドキュメントプロバイダ以外
            else if("content".equals(uri.scheme, ignoreCase = true)) {
                return getDataColumn(context, uri, null, null)
            }
            else if("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }

            return null
        }

        /**
         * Reads the DATA column of the first matching row, or null when nothing matches; the
         * cursor is closed in finally even when reading throws, and a null uri throws at the !!.
         */
        fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?):String? {
            var cursor: Cursor? = null
            val column = MediaStore.MediaColumns.DATA
            val projection = arrayOf(column)
            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                if(cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(index)
                }
            } finally {
                if(cursor != null) {
                    cursor.close()
                }
            }
            return null
        }

        // 文字列→ブール型
        fun toBoolean(value:String):Boolean {
            // Only "true" in any letter case gives true; every other string, "1" included, gives
            // false.
            return (value.lowercase() == "true")
        }

        // 文字→数値→文字
        fun stringConversionFromDouble(value:Double, decimalPlace:Int = 0):String{
            // Shifts the decimal point and truncates toward zero: (1.2345, 2) gives "123",
            // (-1.999, 0) gives "-1".
            return (value * 10.0.pow(decimalPlace)).toLong().toString()
        }

        // フォルダのサイズを取得(再帰)
        fun getFolderSize(path: String): Long {
            // Same total as getFileSize on a directory, walked by path; unlistable directories add
            // 0.
            var ret: Long = 0
            val arr = File(path).listFiles()
            if(arr != null) {
                for (ff in arr) {
                    val size = if(ff.isFile) ff.length() else getFolderSize(ff.path)
                    ret += size
                }
            }
            return ret
        }

        // ディスプレイ解像度設定
        fun setDisplayRatio(activity:Activity) {
            val application = activity.application
            // Stores the screen density, for example 3.0, after which convertToPixel(10) gives
            // 30.0 and convertToDP(30) gives 10.0.
            m_displayRatio = application.resources.getDisplayMetrics().density.toDouble()
        }
        // DP→ピクセル変換
        fun convertToPixel(dp:Double):Double {
            return dp * m_displayRatio
        }
        fun convertToPixel(dp:Number):Double {
            return convertToPixel(dp.toDouble())
        }
        // ピクセル→DP変換
        fun convertToDP(pixel:Double):Double {
            return pixel / m_displayRatio
        }

        // メインスレッドか判定
        fun isMainThread(): Boolean
        {
            // Compares the current thread with the main looper's thread.
            return (Thread.currentThread() == Looper.getMainLooper().getThread())
        }

        // 現在の日時を取得
        fun getDateNow():Date
        {
            return Date(System.currentTimeMillis())
        }
        // unixtime開始日時
        fun getDateMin():Date
        {
            return Date(0)
        }
        // 日時の差(ミリ秒取得)
        fun getDateSpan_Millsec(from:Date, to:Date):Long {
            // Positive when to is later than from, negative when it is earlier.
            return to.time - from.time
        }
        // 時間を加算
        fun dateAdd_Millsec(from:Date, millsec:Int):Date {
            // Adds millsec through a Calendar in the default time zone; negative values move
            // backwards.
            val calendar = Calendar.getInstance()
            calendar.run {
                time = from
                add(Calendar.MILLISECOND, millsec)
            }
            return calendar.time
        }

        // 対象のActivityを設定
        fun setActivity(value: Activity) {
            m_activity = value
        }
        fun getActivity(): Activity {
            // Throws NullPointerException if setActivity has not been called.
            return m_activity!!
        }

        // 対象のContextを設定
        fun setContext(value: Context?) {
            // This context feeds getMediaStoreFilePath, getPathFromUri, checkPermission, getFont
            // and getDrawbleBody, which return null or false while it is unset.
            m_context = value
        }
        val context: Context?
            get() = m_context

        // 最上位のViewを設定
        fun setTopView(value: View?) {
            m_topView = value
        }
        fun getTopView(): View? {
            return m_topView
        }

        // 対象のLocalServerを設定
        fun setLocalServer(value: LocalServer?) {
            m_localServer = value
        }
        fun getLocalServer(): LocalServer? {
            return m_localServer
        }

        // 対象のFileServiceを設定
        fun setFileService(value: FileService?) {
            m_fileService = value
        }
        fun getFileService(): FileService? {
            return m_fileService
        }

        // ローカルサーバーのアドレスを取得
        fun getLocalhostUrl():String?{
            var ret:String? = null
            try {
                // LocalServer.getAddress is reached by reflection on m_localServer; any failure,
                // an unset server included, leaves the result null.
                val getAddressMethod = Class.forName("com.norrelix.plugin.localserver.LocalServer").getMethod("getAddress")
                ret = getAddressMethod.invoke(m_localServer) as String?
            } catch(e: java.lang.Exception) {
            }
            return ret
        }

        // パッケージ名取得
        fun getPackageName():String {
            // Returns "" until setActivity has been called.
            if(Common_Utils.m_activity !== null) {
                return Common_Utils.m_activity!!.getApplication().getPackageName()
            }
            return ""
        }

        // Raw領域取得
        fun getRaw(recouseName:String):Int {
            if(Common_Utils.m_activity !== null) {
                val application = Common_Utils.m_activity!!.getApplication()
                val pkg = application.getPackageName()
                val resource = application.getResources()
                // getIdentifier returns 0 for an unknown name, and 0 is also returned when no
                // activity is set.
                val id = resource.getIdentifier(recouseName, "raw", pkg)
                if (id == 0) {
                    Log.e("getRaw", "リソースが発見できませんでした [" + recouseName + "]")
                    return 0
                }
                return id
            }
            return 0
        }

        // フォント領域取得
        fun getFont(recouseName:String):Typeface? {
            // Needs both the activity, for the identifier, and the context, to load the font;
            // returns null if either is unset or the font is missing.
            if(Common_Utils.m_activity !== null && Common_Utils.m_context != null) {
                val application = Common_Utils.m_activity!!.getApplication()
                val pkg = application.getPackageName()
                val resource = application.getResources()
                val id = resource.getIdentifier(recouseName, "font", pkg)
                if (id == 0) {
                    Log.e("getRaw", "リソースが発見できませんでした [" + recouseName + "]")
                    return null
                }
                return  ResourcesCompat.getFont(Common_Utils.m_context!!, id)
            }
            return null
        }

        // スタイル可能な領域の取得
        fun getStyleableIntArray(recouseName:String):IntArray? {
            if(Common_Utils.m_activity !== null) {
                try {
                    val application = Common_Utils.m_activity!!.getApplication()
                    val pkg = application.getPackageName()

                    // Reads the app's generated R.styleable class by reflection and returns the
                    // IntArray field named recouseName; any Throwable, such as a missing class or
                    // a field that is not an IntArray, prints the stack and gives null.
                    val styleableClass = Class.forName("$pkg.R\$styleable")

                    val fields: Array<Field> = styleableClass.fields
                    for (field in fields) {
                        if (field.name == recouseName) {
                            return field[null] as IntArray
                        }
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                return null
            }
            return null
        }

        // 設定領域取得
        fun getAttr(recouseName:String):Int {
            if(Common_Utils.m_activity !== null) {
                val application = Common_Utils.m_activity!!.getApplication()
                val pkg = application.getPackageName()
                val resource = application.getResources()
                // Same lookup as getRaw with resource type attr.
                val id = resource.getIdentifier(recouseName, "attr", pkg)
                if (id == 0) {
                    Log.e("getAttr", "リソースが発見できませんでした [" + recouseName + "]")
                    return 0
                }
                return id
            }
            return 0
        }

        // 画像領域取得
        fun getDrawbleBody(recouseName:String): Drawable? {
            if(Common_Utils.m_context != null) {
                // Resolves the id through getDrawable, so it needs setActivity as well as
                // setContext.
                val id = getDrawable(recouseName)
                if(id == 0){
                    return null
                }
                return ContextCompat.getDrawable(Common_Utils.m_context!!, id)
            }
            return null
        }

        // 画像領域取得
        fun getDrawable(recouseName:String):Int {
            if(Common_Utils.m_activity !== null) {
                val application = Common_Utils.m_activity!!.getApplication()
                val pkg = application.getPackageName()
                val resource = application.getResources()
                val id = resource.getIdentifier(recouseName, "drawable", pkg)
                if (id == 0) {
                    Log.e("getDrawable", "リソースが発見できませんでした [" + recouseName + "]")
                    return 0
                }
                return id
            }
            return 0
        }

        // リソース参照アクセス
        fun getDrawableBitmap(imagePath:String, activity:Activity):Pair<Boolean, Bitmap?> {
            val log = createLogHeader(s_ClassName, "getDrawableBitmap")
            var ret = false
            Log.d(log,"start - [" + Thread.currentThread().name + "]")
            var bitmap: Bitmap? = null
            try {
                var fileName = imagePath
                var typeName = "drawable"
                // A path with slashes is split into resource type and name: "drawable/icon" gives
                // type drawable and name icon, "a/b/c" gives type "a/b" and name c; a plain name
                // is looked up as a drawable.
                val separatorList = imagePath.split('/')
                if(separatorList.size >= 2) {
                    fileName = separatorList[separatorList.size - 1]
                    typeName = separatorList[0]
                    for(ii in 1..(separatorList.size - 2)) {
                        typeName += "/" + separatorList[ii]
                    }
                }
                val application = activity.application
                val pkg = application.packageName
                val resource = application.resources
                // ret reports only that the identifier was found; the pair carries it with the
                // decoded bitmap.
                val id = resource.getIdentifier(fileName, typeName, pkg)
                if(id == 0){
                    Log.e(log, "リソースが発見できませんでした")
                } else {
                    bitmap = BitmapFactory.decodeResource(resource, id)
                    ret = true
                }
            } catch (e: Exception) {
                Log.e(log, "Exception : $e")
            } finally {
                Log.d(log,"end [$ret]")
            }
            return Pair(ret, bitmap)
        }

        // fillType.fitの場合は拡縮が必要
        @RequiresApi(Build.VERSION_CODES.N_MR1)
        data class GetAspectRatioNewPositionResult(var offsetX:Float, var offsetY:Float, var drawW:Int, var drawH:Int, var drawScale:Float)
        /**
         * Centres content of size drawW by drawH in a frameW by frameH frame and returns the
         * offsets, drawn size and scale.
         */
        fun getAspectRatioNewPosition(aspect:Int, frameW:Int, frameH:Int, drawW:Float, drawH:Float):GetAspectRatioNewPositionResult {
            val result = GetAspectRatioNewPositionResult(0f, 0f, 0, 0, 1f)
            /**
             * When aspect is 3 the larger of the two ratios is used, so the content covers the
             * frame and one side overflows with a negative offset: frame 1000x500 and content
             * 100x100 give scale 10, drawn 1000x1000, offsetY -250.
             */
            if(aspect == 3) {
                var ww = frameW
                var hh = frameH

                // 横幅優先
                var scale = frameW.toFloat() / drawW
                if (scale >= frameH.toFloat() / drawH) {
                    hh = (drawH * scale).toInt()
                } else {
                    // 縦幅優先
                    scale = frameH.toFloat() / drawH
                    ww = (drawW * scale).toInt()
                }
                result.offsetX = (frameW.toFloat() - ww) / 2
                result.offsetY = (frameH.toFloat() - hh) / 2
                result.drawW = ww
                result.drawH = hh
                result.drawScale = scale
            } else {
                // Other aspect values fit the content inside the frame: with the same 1000x500
                // frame and 100x100 content, ratio 1 gives hh 1000, which exceeds 500, so ww and
                // hh become 500, offsetX 250 and drawScale 500/100 = 5.
                val scale = drawH.toDouble() / drawW
                var hh: Int = (frameW * scale).toInt()
                val ww: Int
                if (frameH > hh) {
                    // 横幅に合わせる
                    ww = frameW
                } else {
                    // 縦幅に合わせる
                    ww = (frameH / scale).toInt()
                    hh = frameH
                }
                result.offsetX = (frameW.toFloat() - ww) / 2
                result.offsetY = (frameH.toFloat() - hh) / 2
                result.drawW = ww
                result.drawH = hh
                // ww→drawWへの拡縮率
                result.drawScale = ww / drawW
            }
            return result
        }

        ///--- スリープ制御 ----------------------------------------
        var s_keepScreenStatus = mutableMapOf<String, Boolean>()
        /**
         * Each id records whether it wants the screen kept on; the window flag is set on any
         * request and cleared only when no id still holds true. Ids a and b both on, then a off:
         * the flag stays; then b off: it clears.
         */
        internal fun changeKeepScreenThreadWork(sw:Boolean, id:String, window: Window){
            if(sw) {
                s_keepScreenStatus[id] = true
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                s_keepScreenStatus[id] = false
                if(!s_keepScreenStatus.containsValue(true)) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        fun changeKeepScreen(window: Window, sw:Boolean, id:String){
            // Off the main thread the work is posted to Dispatchers.Main, so the window is only
            // changed on the UI thread.
            if (isMainThread()) {
                changeKeepScreenThreadWork(sw, id, window)
            } else {
                CoroutineScope(Dispatchers.Main).async {
                    changeKeepScreenThreadWork(sw, id, window)
                }
            }
        }
        fun checkOpenCVAccessible():Boolean{
            val log = createLogHeader(s_ClassName, "checkOpenCVAccessible")
            var ret = false
            try {
                // True only when the TrackingController class can be loaded by name; a
                // ClassNotFoundException is logged as a warning and gives false.
                val cls = Class.forName("com.norrelix.plugin.videoplayer.TrackingController")
                ret = cls.name.contains("TrackingController")
            }catch(e: Exception){
                Log.w(log, e.toString())
            }
            return ret
        }
        fun changeOrientation(orientation:OrientationType, activity:Activity){
            // PRIMARY and SECONDARY pick one fixed direction, while PORTRAIT and LANDSCAPE use the
            // sensor variants that allow either direction.
            when(orientation){
                OrientationType.ANY->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                }
                OrientationType.PORTRAIT_PRIMARY->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }
                OrientationType.PORTRAIT_SECONDARY->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                }
                OrientationType.LANDSCAPE_PRIMARY->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                }
                OrientationType.LANDSCAPE_SECONDARY->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                }
                OrientationType.PORTRAIT->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                OrientationType.LANDSCAPE->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
            }
        }
        fun hideNavigationBar(activity: Activity){
            // From API 30 the insets controller hides the status and navigation bars, shown
            // briefly by a swipe; older versions OR in the legacy immersive-sticky fullscreen
            // flags on the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.setDecorFitsSystemWindows(false)
                activity.window.getInsetsController()?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                activity.window.getInsetsController()?.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            } else {
                activity.window?.decorView?.apply {
                    systemUiVisibility = systemUiVisibility or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
        fun showNavigationBar(activity: Activity){
            // Reverses hideNavigationBar: fits system windows again and shows both bars on API
            // 30+, or clears exactly the six flags set there on older versions, leaving other
            // visibility bits as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.setDecorFitsSystemWindows(true)
                activity.window.getInsetsController()?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                activity.window.getInsetsController()?.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_DEFAULT)
            } else {
                activity.window?.decorView?.apply {
                    systemUiVisibility = systemUiVisibility and
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv() and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv() and
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv() and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv() and
                            View.SYSTEM_UI_FLAG_FULLSCREEN.inv() and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv()
                }
            }
        }

        ///--- バックグランド移行機能 ----------------------------------------
        var s_backgroundColorIsTransmission = false
        ///--- バックPressedEvent ----------------------------------------
        var s_backPressedEvent:((result:Boolean)->Unit)? = null
        fun setBackPressEvent(event:((result:Boolean)->Unit)?){
            s_backPressedEvent = event
        }
        fun callBackPressEvent():Boolean{
            // The handler is copied to a local before the null check, so a setBackPressEvent(null)
            // in between cannot null it before the call. Returns true when a handler ran, which
            // always receives true.
            val tmpEvent = s_backPressedEvent
            if (tmpEvent != null){
                tmpEvent.invoke(true)
                return true
            }
            return false
        }
        ///--- フォーカスEvent ----------------------------------------
        var s_windowFocusChangedEvent:((result:Boolean)->Unit)? = null
        fun setWindowFocusChangedEvent(event:((result:Boolean)->Unit)?){
            s_windowFocusChangedEvent = event
        }
        fun callWindowFocusChangedEvent(hasFocus:Boolean):Boolean{
            // Same pattern as callBackPressEvent, forwarding hasFocus to the handler.
            val tmpEvent = s_windowFocusChangedEvent
            if (tmpEvent != null){
                tmpEvent.invoke(hasFocus)
                return true
            }
            return false
        }
        ///--- ChangeMovieのキャンセルフラグ ----------------------------------------
        var s_changeMovieCancelFlags = mutableListOf<ChangeMovieCancelFlag>()
        /**
         * Exposes the same mutable list, not a copy.
         */
        val changeMovieCancelFlags: MutableList<ChangeMovieCancelFlag>
            get() = s_changeMovieCancelFlags
        fun addChangeMovieCancelFlags(value:ChangeMovieCancelFlag) {
            s_changeMovieCancelFlags.add(value)
        }
        fun removeChangeMovieCancelFlags(value:ChangeMovieCancelFlag) {
            s_changeMovieCancelFlags.remove(value)
        }

        // ネットワーク到達性監視
        var s_startReachability = false
        fun startReachability(){
            // Registers the callback at most once per process and needs setActivity first;
            // s_isReachability stays true until the default network is reported lost.
            if(s_startReachability) {
                return
            }
            val activity = m_activity ?: return
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // デフォルトネットワークの切り替えを監視するコールバックを登録する
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    s_isReachability = true
                }
                override fun onLost(network: Network) {
                    s_isReachability = false
                }
            })
            s_startReachability = true
        }
        var s_isReachability = true
        fun isReachabil():Boolean{
            return s_isReachability
        }

        /**
         * パーミッションリクエスト
         *
         */
        // リクエストコード
        var s_PermissonRequestCode = VideoPlayer_Content.REQUESTCODE_START
        fun getPermissonRequestCode():Int{
            // Returns the current code and advances the counter, so each call yields a new code
            // counting up from REQUESTCODE_START.
            val ret = s_PermissonRequestCode
            s_PermissonRequestCode += 1
            return ret
        }

        /**
         * Suspends until a result is known: true at once when every permission is already granted;
         * otherwise only the missing ones are requested and the first grant result decides. A
         * request that cannot be made resumes with false.
         */
        suspend fun checkPermission(permissions: List<String>): Boolean = suspendCoroutine { cont ->
            val context = this.context
            if(context == null){
                cont.resume(false)
                throw Exception("Guarded from null!")
            }
            val needPermissions = mutableListOf<String>()
            permissions.forEach{
                if (ActivityCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add(it)
                }
            }
            if(needPermissions.isEmpty()) {
                cont.resume(true)
                return@suspendCoroutine
            }
            // パーミッションのリクエスト
            val requestCode = getPermissonRequestCode()
            val requestResult = requestPermission(requestCode, needPermissions.toList()) { resultCode, grantResults ->
                cont.resume(checkRequestPermissionResult(resultCode, grantResults))
            }
            if(!requestResult){
                cont.resume(false)
            }
        }
        // リクエスト結果チェック
        fun checkRequestPermissionResult(requestCode:Int, grantResults:IntArray?):Boolean{
            // Only grantResults[0] is read; null or empty results give false.
            if(grantResults == null){
                return false
            }
            return (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }

        // パーミッション要求結果の待ち受け(リクエストコード別)
        val s_requestPermissionHandlers = ConcurrentHashMap<Int, (Int, IntArray) -> Unit>()
        /**
         * Asks through the plugin's CordovaInterface for the permissions not yet granted; the
         * handler gets (requestCode, grantResults) once callRequestPermissionResult is called with
         * the same code. When all are granted already, the handler runs at once. Returns false
         * when the request cannot be made.
         */
        fun requestPermission(requestCode: Int, permissions: List<String>, handler: (Int, IntArray) -> Unit): Boolean {
            val cordova = Common_Utils_Extension.cordovaInterface ?: return false
            val plugin = Common_Utils_Extension.pluginParent ?: return false
            if (permissions.all { cordova.hasPermission(it) }) {
                handler(requestCode, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
                return true
            }
            // The handler is stored before the request is made, so a result arriving during
            // requestPermissions finds it; it is removed again when the request throws.
            s_requestPermissionHandlers[requestCode] = handler
            try {
                cordova.requestPermissions(plugin, requestCode, permissions.toTypedArray())
            } catch (e: Exception) {
                Log.e(createLogHeader(s_ClassName, "requestPermission"), "Exception : $e")
                s_requestPermissionHandlers.remove(requestCode)
                return false
            }
            return true
        }
        // パーミッション要求結果の通知(プラグインのonRequestPermissionResultから呼ぶ)
        fun callRequestPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
            // Removing the handler means each request code is answered at most once; an unknown or
            // already answered code returns false.
            val handler = s_requestPermissionHandlers.remove(requestCode) ?: return false
            handler(requestCode, grantResults)
            return true
        }

        /**
         * Starts the intent through the plugin's CordovaInterface; the handler gets (requestCode,
         * resultCode, data) once callActivityResult is called with the same code. Returns false
         * when the intent cannot be started.
         */
        fun setActivityResultCallback(intent: Intent, requestCode: Int, handler: (Int, Int, Intent?) -> Unit): Boolean {
            val cordova = Common_Utils_Extension.cordovaInterface ?: return false
            val plugin = Common_Utils_Extension.pluginParent ?: return false
            val info = ActivityResultCallbackInfo(requestCode, handler)
            // Here and in callActivityResult the list is locked on itself; the entry is queued
            // before the activity starts so its result can be matched.
            synchronized(Common_Utils_Extension.activityResultCallbackInfo) {
                Common_Utils_Extension.activityResultCallbackInfo.add(info)
            }
            try {
                cordova.startActivityForResult(plugin, intent, requestCode)
            } catch (e: Exception) {
                Log.e(createLogHeader(s_ClassName, "setActivityResultCallback"), "Exception : $e")
                synchronized(Common_Utils_Extension.activityResultCallbackInfo) {
                    Common_Utils_Extension.activityResultCallbackInfo.remove(info)
                }
                return false
            }
            return true
        }
        // ActivityResultの通知(プラグインのonActivityResultから呼ぶ)
        fun callActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // Takes the first queued entry with this code and removes it inside the lock, then
            // runs its handler outside the lock; two entries with the same code are answered one
            // per call in queue order.
            val info = synchronized(Common_Utils_Extension.activityResultCallbackInfo) {
                Common_Utils_Extension.activityResultCallbackInfo.firstOrNull { it.requestCode == requestCode }?.also {
                    Common_Utils_Extension.activityResultCallbackInfo.remove(it)
                }
            } ?: return false
            info.completionHandler(requestCode, resultCode, data)
            return true
        }

        // WebViewの親FrameLayout(プレイヤーのレイアウトの追加先)
        fun getViewFrameLayout(view: View): FrameLayout? {
            // Null when the view has no parent or its parent is not a FrameLayout.
            return view.parent as? FrameLayout
        }

        ///--- YUV420からARGBに変換 ----------------------------------
        fun yuv420_to_ARGB(image:Image):IntArray {
            // Expects three planes, Y then U then V; Y is read with plane 0's row stride and
            // chroma with plane 1's.
            val YBuffer = image.planes[0].buffer
            val UBuffer = image.planes[1].buffer
            val VBuffer = image.planes[2].buffer

            val UVLength = UBuffer.remaining()
            val vLength = VBuffer.remaining()
            val VYstride = image.planes[0].rowStride
            val VUStride = image.planes[1].rowStride
            val width = image.width
            val height = image.height

            val VUBuffer = ByteArray(UVLength + vLength)

            // V→Uの順に詰め、VUが交互に並んだデータとして参照する
            VBuffer.get(VUBuffer, 0, vLength)
            UBuffer.get(VUBuffer, vLength, UVLength)

            var ARGBScaledBitMap = IntArray(width * height)
            var index = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    var Y = YBuffer.get(y * VYstride + x).toInt() and 0xFF
                    // One chroma pair serves a 2x2 block: row y/2 and the even column x with bit 0
                    // cleared. For x 5, y 3 the index is 1 x VUStride + 4, with V read there and U
                    // at the next byte.
                    val uvIndex = (y shr 1) * VUStride + (x and 1.inv())
                    val V = (VUBuffer[uvIndex].toInt() and 0xFF) - 128
                    val U = (VUBuffer[uvIndex + 1].toInt() and 0xFF) - 128
                    // Luma below the limited-range floor of 16 is raised to 16, and each chroma
                    // value is centred by subtracting 128.
                    if (Y < 16) {
                        Y = 16
                    }
                    // BT.601の係数でRGBを算出
                    val YY = (Y - 16) * 1.164f
                    val R = (YY + 1.596f * V).toInt()
                    val G = (YY - V * 0.813f - 0.391f * U).toInt()
                    val B = (YY + U * 2.018f).toInt()
                    val A = 255

                    // Each channel is clamped to 0..255 before packing. Y 235 with neutral chroma
                    // gives (235-16) x 1.164, about 254.9, truncated to 254 for R, G and B.
                    val R2 = if (R < 0) {
                        0
                    } else if (R > 255) {
                        255
                    } else {
                        R
                    }
                    val G2 = if (G < 0) {
                        0
                    } else if (G > 255) {
                        255
                    } else {
                        G
                    }
                    val B2 = if (B < 0) {
                        0
                    } else if (B > 255) {
                        255
                    } else {
                        B
                    }
                    // Packed as 0xAARRGGBB with alpha always 255, row by row, so the array holds
                    // width x height pixels.
                    ARGBScaledBitMap[index++] = A shl 24 or (R2 shl 16) or (G2 shl 8) or B2
                }
            }
            return ARGBScaledBitMap
        }
        //-------------------------------------------------------------------------
        // AlertDialog関連
        //-------------------------------------------------------------------------
        val alertDialogs = mutableListOf<DialogInterface>()
        fun addAlertDialog(dialog: DialogInterface){
            alertDialogs.add(dialog)
        }
        fun removeAlertDialog(dialog: DialogInterface){
            alertDialogs.remove(dialog)
        }
        fun removeAllAlertDialog(){
            // Every registered dialog must be an AlertDialog, as each is cast before isShowing is
            // read; showing ones are dismissed and the list is then emptied.
            alertDialogs.forEach {
                if((it as AlertDialog).isShowing){
                    it.dismiss()
                }
            }
            alertDialogs.clear()
        }
        //-------------------------------------------------------------------------
        // AWSリージョンチェック
        //-------------------------------------------------------------------------
        fun awsRegionCheck(region:String):String?{
            // Lowercases the input and returns the first listed region name it contains, in the
            // order below, or null: "Server in AP-NORTHEAST-1" gives "ap-northeast-1".
            var ret:String? = null
            val tmpRegion = region.lowercase()
            if(tmpRegion.contains("us-east-1",false)){
                ret = "us-east-1"
            } else if(tmpRegion.contains("us-east-2",false)){
                ret = "us-east-2"
            } else if(tmpRegion.contains("us-west-1",false)){
                ret = "us-west-1"
            } else if(tmpRegion.contains("us-west-2",false)){
                ret = "us-west-2"
            } else if(tmpRegion.contains("eu-west-1",false)){
                ret = "eu-west-1"
            } else if(tmpRegion.contains("eu-west-2",false)){
                ret = "eu-west-2"
            } else if(tmpRegion.contains("eu-central-1",false)){
                ret = "eu-central-1"
            } else if(tmpRegion.contains("eu-central-2",false)){
                ret = "eu-central-2"
            } else if(tmpRegion.contains("ap-southeast-1",false)){
                ret = "ap-southeast-1"
            } else if(tmpRegion.contains("ap-northeast-1",false)){
                ret = "ap-northeast-1"
            } else if(tmpRegion.contains("ap-northeast-2",false)){
                ret = "ap-northeast-2"
            } else if(tmpRegion.contains("ap-southeast-2",false)){
                ret = "ap-southeast-2"
            } else if(tmpRegion.contains("ap-southeast-3",false)){
                ret = "ap-southeast-3"
            } else if(tmpRegion.contains("ap-southeast-4",false)){
                ret = "ap-southeast-4"
            } else if(tmpRegion.contains("ap-south-1",false)){
                ret = "ap-south-1"
            } else if(tmpRegion.contains("ap-south-2",false)){
                ret = "ap-south-2"
            } else if(tmpRegion.contains("sa-east-1",false)){
                ret = "sa-east-1"
            } else if(tmpRegion.contains("cn-north-1",false)){
                ret = "cn-north-1"
            } else if(tmpRegion.contains("ca-central-1",false)){
                ret = "ca-central-1"
            } else if(tmpRegion.contains("us-gov-west-1",false)){
                ret = "us-gov-west-1"
            } else if(tmpRegion.contains("cn-northwest-1",false)){
                ret = "cn-northwest-1"
            } else if(tmpRegion.contains("eu-west-3",false)){
                ret = "eu-west-3"
            } else if(tmpRegion.contains("us-gov-east-1",false)){
                ret = "us-gov-east-1"
            } else if(tmpRegion.contains("eu-north-1",false)){
                ret = "eu-north-1"
            } else if(tmpRegion.contains("ap-east-1",false)){
                ret = "ap-east-1"
            } else if(tmpRegion.contains("me-central-1",false)){
                ret = "me-central-1"
            } else if(tmpRegion.contains("me-south-1",false)){
                ret = "me-south-1"
            } else if(tmpRegion.contains("af-south-1",false)){
                ret = "af-south-1"
            } else if(tmpRegion.contains("eu-south-1",false)){
                ret = "eu-south-1"
            } else if(tmpRegion.contains("eu-south-2",false)){
                ret = "eu-south-2"
            }
            return ret
        }

        //-------------------------------------------------------------------------
        // ネットワーク帯域計測
        //-------------------------------------------------------------------------
        var monitorNetworkSpeedStartTime: Date? = null
        var monitorNetworkSpeedOldRxBytes: Long? = null
        // 帯域測定開始
        fun monitorNetworkSpeedStart():Boolean {
            // Starts only when no measurement is running, recording the time and the device's
            // total received bytes; returns false if one is already in progress.
            if(monitorNetworkSpeedStartTime == null && monitorNetworkSpeedOldRxBytes == null) {
                monitorNetworkSpeedStartTime = Common_Utils.getDateNow()
                monitorNetworkSpeedOldRxBytes = TrafficStats.getTotalRxBytes()
                return true
            }
            return false
        }
        // 帯域測定終了
        fun monitorNetworkSpeedEnd() {
            if(monitorNetworkSpeedStartTime == null || monitorNetworkSpeedOldRxBytes == null) {
                return
            }
            // Divides the bytes received since the start by the elapsed seconds and hands that
            // rate to FileService.preloadLimitSet: 2,000,000 bytes over 4 s gives 500000. Both
            // fields are cleared afterwards so a new measurement can start. With 0 ms elapsed the
            // division gives Infinity, which toLong turns into Long.MAX_VALUE.
            val datediff = Common_Utils.getDateSpan_Millsec(monitorNetworkSpeedStartTime!!, Date())
            val datediffSec = (datediff / 1000.0)

            val receiveBytes = TrafficStats.getTotalRxBytes()-monitorNetworkSpeedOldRxBytes!!
            val speedKB = receiveBytes/datediffSec
            m_fileService?.preloadLimitSet(speedKB.toLong())
            monitorNetworkSpeedStartTime = null
            monitorNetworkSpeedOldRxBytes = null
        }

        //-------------------------------------------------------------------------
        // モーション連動データ
        //-------------------------------------------------------------------------
        var s_delayCheckItem = ConcurrentHashMap<Long, Date>()
        fun addDelayCheckItem(diffMills:Long, date: Date){
            // A later date for the same diffMills replaces the earlier one.
            s_delayCheckItem[diffMills] = date
        }
        fun getDelayCheckItem(diffMills:Long):Date?{
            // Read-once: a found entry is removed, so a second call with the same key gives null.
            val ret = s_delayCheckItem[diffMills]
            if(ret != null){
                s_delayCheckItem.remove(diffMills)
            }
            return ret
        }

        //-------------------------------------------------------------------------
        // トラッキング機能
        //-------------------------------------------------------------------------
        var s_targetControllerList = mutableListOf<TargetController>()
        fun getTargetController(target: String): TargetController? {
            // Linear search returning the first controller whose m_id equals target;
            // deleteTargetController removes only that first match.
            s_targetControllerList.forEach {
                if(it.m_id == target) {
                    return it
                }
            }
            return null
        }
        fun deleteTargetController(target: String) {
            getTargetController(target)?.let {
                s_targetControllerList.remove(it)
            }
        }
    }
}
