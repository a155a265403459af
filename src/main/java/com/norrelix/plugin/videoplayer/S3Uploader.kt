/*
 * Uploads one local file to an S3 bucket with the AWS TransferUtility, reporting progress, success
 * and errors through an ApiCallbackInterface. The companion holds an ordered list of live
 * uploaders; newInstance refuses a new one whose region, bucket and object key match an existing
 * entry, and an instance starts its transfer only when it is at the head of that list, with
 * entries leaving it through releaseInstance. run resolves the file path through the file service,
 * step1 polls every 500 ms for the instance's turn, and step2 builds the S3 client and starts the
 * upload. Every result goes through a per-instance OperationCommonQueue, and the first sendSuccess
 * or sendError that runs there clears callbackItem, so later results are dropped. A timer cancels
 * the upload after a silence longer than the timeout, and a second timer restarts transfers stuck
 * waiting for the network.
 */
package com.norrelix.plugin.videoplayer

import android.content.Intent
import android.util.Log

import com.amazonaws.ClientConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.norrelix.plugin.fileservice.OperationCommonQueue

import java.io.File
import java.net.URI
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/// S3Upload class
class S3Uploader(val id: Int, val args: Map<String, Any?>, callback: ApiCallbackInterface, val endpoint: String?) {
    /**
     * Value passed to the cancel handler: Success when the upload ended through sendError
     * (cancellation included), Finished when it ended through sendSuccess or had already reported
     * before cancel ran.
     */
    enum class CancelState {
        Success,
        Finished,
    }

    companion object {
        /**
         * Next instance id, taken then incremented in newInstance, so ids start at 0.
         */
        private var s_id = 0
        private val s_ClassName = S3Uploader::class.java.name
        private fun getHeaderString(funcName: String): String {
            return Common_Utils.createLogHeader(s_ClassName, funcName)
        }

        // static member & function(singleton layer)
        private var s_startup = true
        /**
         * Guards the instance list in releaseInstance and in step1's polling.
         */
        private val s_mutexInstance = Mutex()
        /**
         * Creation order decides upload order, because step1 starts only the instance at index 0.
         */
        private var s_InstanceList = mutableListOf<S3Uploader>()

        /// 同一データ実行チェック
        fun sameCheck(checkS3Token: Map<String, Any?>): S3Uploader? {
            // Linear scan returning the first instance with the same region, bucket and object
            // key; a key missing from checkS3Token throws through the !! in isSameData.
            for (item in s_InstanceList) {
                if ((item.isSameData(checkS3Token))) return item
            }
            return null
        }

        /// インスタンス化(singelton)
        /// endpoint: the app's S3Endpoint preference; null talks to AWS
        fun newInstance(args: Map<String, Any?>, callback: ApiCallbackInterface, endpoint: String?): S3Uploader? {
            // 同一データの実行チェック（同一データが存在するなら作成しない）
            if (sameCheck(args["s3Token"] as Map<String, Any?>) != null) return null

            // The TransferService is started once, and only when a context is available; with no
            // context s_startup stays true and the next call tries again.
            if (s_startup) {
                Common_Utils.context?.also {
                    s_startup = false
                    it.startService(Intent(it, TransferService::class.java))
                }
            }

            // The instance takes the current counter, e.g. the first gets id 0 and the queue name
            // "s3UploaderCallbackQueue0".
            val item = S3Uploader(s_id, args, callback, endpoint)
            ++s_id
            // Appended at the end, so it waits in step1 behind every earlier instance still in the
            // list.
            s_InstanceList.add(item)
            return item
        }

        /**
         * Removal runs later on the Default dispatcher under the mutex, so the instance may still
         * be listed when this returns.
         */
        fun releaseInstance(instance: S3Uploader) {
            val coroutineScope = CoroutineScope(Dispatchers.Default)
            coroutineScope.async {
                s_mutexInstance.withLock {
                    s_InstanceList.remove(instance)
                }
            }
        }
    }


    /**
     * Non-null while the upload can still report; cleared by the first terminal callback, after
     * which cancel answers Finished at once and further sends do nothing.
     */
    var callbackItem: ApiCallbackInterface? = callback
    /**
     * Runs cancel requests and all callbacks one after another in push order, so a cancel never
     * interleaves with a terminal result.
     */
    val callbackQueue = OperationCommonQueue("s3UploaderCallbackQueue" + id)
    /**
     * Set by run and invoked once, on whichever terminal callback comes first.
     */
    var resultHandler: (() -> Unit)? = null
    var cancelHandler: ((CancelState) -> Unit)? = null
    /**
     * Checked before step1 waits, after each 500 ms wait and at the start of step2.
     */
    var isCancelFlag = false
    /**
     * Filled from the offline info in run; step2 parses it with URI, so it has to be a file URI.
     */
    var targetUrl: String = ""

    // args data
    val filePath = args["filePath"]!! as String             // 対象ファイルパス
    /**
     * Each token value is read with !! and a cast, so a missing key or a non-string value throws
     * while the instance is built, inside newInstance.
     */
    val s3AccessKey = (args["s3Token"]!! as Map<String, Any?>)["s3AccessKey"]!! as String
    val s3SecretAccessKey = (args["s3Token"]!! as Map<String, Any?>)["s3SecretAccessKey"]!! as String
    val s3SessionToken = (args["s3Token"]!! as Map<String, Any?>)["s3SessionToken"]!! as String
    val s3Bucket = (args["s3Token"]!! as Map<String, Any?>)["s3Bucket"]!! as String
    val s3Region = (args["s3Token"]!! as Map<String, Any?>)["s3Region"]!! as String
    val s3ObjectKey = (args["s3Token"]!! as Map<String, Any?>)["s3ObjectKey"]!! as String
    /**
     * Seconds of allowed silence; only a Double is taken, e.g. an Int 60 fails the as? cast and
     * falls back to 30.0.
     */
    val timeOut: Double = if (args["options"] is Map<*, *>) {
        (args["options"]!! as Map<String, Any?>)["timeout"] as? Double ?: 30.0
    } else {
        30.0
    }
    /**
     * Set only at the end of step2 and cleared by close, so both are null while the instance waits
     * its turn.
     */
    var transferUtility: TransferUtility? = null
    var observer: TransferObserver? = null
    var timeOutTimer: Timer? = null
    var restartTimer: Timer? = null

    // キャンセル処理
    fun cancel(cancelHandler: ((CancelState) -> Unit)) {
        // If the upload has already reported, the handler gets Finished straight away instead of
        // being stored.
        callbackQueue.push {
            if (callbackItem != null) {
                // キャンセル
                isCancelFlag = true
                this.cancelHandler = cancelHandler
                // With no observer yet, only the flag is set; step1 or step2 then sees it and
                // reports Canceled.
                observer?.also { observer ->
                    transferUtility?.cancel(observer.id)
                }
            } else {
                // キャンセルさせずそのまま返す
                cancelHandler(CancelState.Finished)
            }
        }
    }

    // コールバック送信処理
    fun sendSuccess(errorCode: VideoPlayer_Content.ErrorCode, addDetail: String = "", vararg values: Common_Utils.AddtionalCallback) {
        // Timers stop right away, before the queued callback runs.
        this.close()
        callbackQueue.push {
            callbackItem?.also {
                Log.d(getHeaderString("sendSuccess"), "S3 upload success [" + addDetail + "]")
                // RepeatCode.End marks this as the last message for the caller.
                it.onSuccess(errorCode, addDetail, SendInfo(RepeatCode.End, SendBlock.Normal), *values)
                callbackItem = null
                resultHandler?.also {
                    it.invoke()
                    resultHandler = null
                }
                // A cancel that lost the race to a completed upload is answered with Finished.
                cancelHandler?.also {
                    it.invoke(CancelState.Finished)
                    cancelHandler = null
                }
            }
        }
    }
    fun sendProgress(errorCode: VideoPlayer_Content.ErrorCode, addDetail: String = "", vararg values: Common_Utils.AddtionalCallback) {
        callbackQueue.push {
            callbackItem?.also {
                // RepeatCode.Repeat marks an intermediate progress message; it is dropped once
                // callbackItem is cleared.
                it.onSuccess(errorCode, addDetail, SendInfo(RepeatCode.Repeat, SendBlock.Listener1), *values)
            }
        }
    }
    fun sendError(errorCode: VideoPlayer_Content.ErrorCode, addDetail: String = "") {
        this.close()
        callbackQueue.push {
            callbackItem?.also {
                Log.d(getHeaderString("sendError"), "s3 upload error [" + addDetail + "]")
                it.onError(errorCode, addDetail)
                callbackItem = null
                resultHandler?.also {
                    it.invoke()
                    resultHandler = null
                }
                // Any error path, cancellation included, answers a pending cancel with Success.
                cancelHandler?.also {
                    it.invoke(CancelState.Success)
                    cancelHandler = null
                }
            }
        }
    }

    // S3Uploader実行処理
    fun run(resultHandler: (() -> Unit)) {
        // Stored first so that even the early failures below invoke it.
        this.resultHandler = resultHandler  // Finishedコールバック登録

        Log.d(getHeaderString("run"), "start - [" + Thread.currentThread().name + "]")
        val fileService = Common_Utils.getFileService()
        if (fileService == null) {
            sendError(VideoPlayer_Content.ErrorCode.Internal, "fileService取得失敗")
            return
        }

        // Turns the given path into the URL of the file to send; a failed lookup is reported with
        // the lookup's own status code.
        fileService.getOfflineInfo_withFilePath(this.filePath) { statusCode, offlineInfo ->
            if (statusCode == VideoPlayer_Content.ErrorCode.Success && offlineInfo != null) {
                targetUrl = offlineInfo
                // Files that isMovieExportRun rejects are refused before the instance waits its
                // turn.
                if (!Common_Utils.isMovieExportRun(targetUrl)) {
                    sendError(VideoPlayer_Content.ErrorCode.ResourceError, "UPLOAD不可のファイル形式です [" + targetUrl + "]")
                    return@getOfflineInfo_withFilePath
                }

                step1()
            } else {
                sendError(statusCode, "権限設定失敗")
            }
        }
    }

    // 待機処理(isCancelFlagチェック)
    fun step1() {
        Log.d(getHeaderString("step1"), "start - [" + targetUrl + "] [" + Thread.currentThread().name + "]")

        // The waiting runs in a coroutine so run returns without blocking its caller.
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        coroutineScope.async {
            // キャンセルチェック
            if (isCancelFlag) {
                this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.Canceled, "キャンセルされました")
                return@async
            }

            // Each pass checks the list under the mutex, then sleeps 500 ms outside it so other
            // instances can remove themselves.
            while (true) {
                s_mutexInstance.withLock {
                    // An empty list means this instance was removed before its turn came.
                    if (s_InstanceList.count() <= 0) {
                        this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.Internal, "リストがクリアされた")
                        return@async
                    } else if (this@S3Uploader === s_InstanceList[0]) {
                        // 順番がきたので実行
                        this@S3Uploader.step2()
                        return@async
                    } else if (s_InstanceList.count() == 1) {
                        this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.Internal, "ポインタ不一致")
                        return@async
                    }
                }

                // インターバル待機
                delay(500)

                // キャンセルチェック
                if (isCancelFlag) {
                    sendError(VideoPlayer_Content.ErrorCode.Canceled, "キャンセルされました")
                    return@async
                }
            }
        }
    }

    // S3転送処理（step1から呼ばれる事を前提としたメソッド。直接のコールは禁止）
    // サーバーからの認証情報を使って、S3へ転送処理
    fun step2() {
        // The catch below logs under step1 and reports with a step1 tag even though the failure
        // happened here.
        val funcName = "step2"
        Log.d(getHeaderString(funcName), "start - [" + targetUrl + "] [" + Thread.currentThread().name + "]")

        try {
            // キャンセルチェック
            if (isCancelFlag) {
                sendError(VideoPlayer_Content.ErrorCode.Canceled, "キャンセルされました")
                return
            }

            val context = Common_Utils.context
            if (context == null) {
                sendError(VideoPlayer_Content.ErrorCode.Internal, "context取得失敗")
                return
            }
            // API認証情報
            val credentialsProvider = CustomSessionCredentialsProvider(s3AccessKey, s3SecretAccessKey, s3SessionToken)
            // タイムアウト延長
            val clientConfiguration = ClientConfiguration()
            // 3 × 60 × 1000 = 180000 ms socket timeout.
            clientConfiguration.socketTimeout = 3 * 60 * 1000
            val region = Region.getRegion(s3Region)
            val s3Client = AmazonS3Client(credentialsProvider, region, clientConfiguration)
            // The S3Endpoint preference, when set, replaces the AWS endpoint (e.g. a server on this machine).
            endpoint?.also { s3Client.setEndpoint(it) }
            // ターゲットファイルが存在するかチェック
            val file = File(URI(targetUrl))
            // A missing file is reported before any transfer or timer is set up.
            if (file.exists()) {
                // アップロード処理準備
                TransferNetworkLossHandler.getInstance(context)  // ネットワーク途切れた時のハンドル

                // defaultBucket makes upload(key, file) go to s3Bucket.
                val transferUtility = TransferUtility.builder()
                    .context(context)
                    .defaultBucket(s3Bucket)
                    .s3Client(s3Client)
                    .build()

                // Armed before the upload starts, so a transfer that never reports progress still
                // times out.
                resetTimeoutTimer()
                // アップロード処理開始
                val uploadObserver = transferUtility.upload(
                    s3ObjectKey,
                    file
                )

                uploadObserver.setTransferListener(object : TransferListener {
                    // Transfer failures end the upload as ResourceError, with the exception text
                    // in the detail.
                    override fun onError(id: Int, ex: Exception) {
                        ex.printStackTrace()
                        this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.ResourceError, "送信途中のエラー $ex")
                    }

                    override fun onStateChanged(id: Int, state: TransferState) {
                        Log.d(getHeaderString(funcName), "s3 upload onStateChanged [" + state + "]")
                        // Only COMPLETED and CANCELED end the upload; other states just keep
                        // waiting.
                        when (state) {
                            TransferState.COMPLETED -> {
                                // 正常終了
                                this@S3Uploader.sendSuccess(VideoPlayer_Content.ErrorCode.Success, "正常終了")
                            }
                            TransferState.CANCELED -> {
                                // キャンセル扱い
                                this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.Canceled, "キャンセルされました")
                            }
                            else -> {
                                // その他（そのまま処理継続）
                            }
                        }
                        // リトライ設定
                        when (state) {
                            // Any state other than WAITING_FOR_NETWORK stops the network restart
                            // timer.
                            TransferState.WAITING_FOR_NETWORK -> {
                                retryNetwork()
                            }
                            else -> {
                                retryNetworkStop()
                            }
                        }
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        // Each progress event restarts the countdown, so the timeout measures
                        // silence, not total time: with 30 s and events every 10 s it never fires.
                        this@S3Uploader.resetTimeoutTimer()

                        // with name設定
                        this@S3Uploader.sendProgress(VideoPlayer_Content.ErrorCode.Success, "callListener",
                            Common_Utils.AddtionalCallback_String("sendData", bytesCurrent.toString()),
                            Common_Utils.AddtionalCallback_String("totalSize", bytesTotal.toString()))
                    }
                })

                // Stored after the upload and its listener are set up; a cancel arriving earlier
                // finds no observer and relies on isCancelFlag.
                this.transferUtility = transferUtility
                this.observer = uploadObserver
            } else {
                sendError(VideoPlayer_Content.ErrorCode.ResourceError, "ファイルが見つかりません")
                return
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            Log.e(getHeaderString(funcName), "Exception [step1]: $exception")
            // Failures such as a malformed URI or an unknown region end here as
            // ErrorCode.Exception.
            sendError(VideoPlayer_Content.ErrorCode.Exception, "[step1 Exception]" + exception)
        }
    }

    // 設定値
    // Map型で取得
    // argsの中身
    //   filePath:       string      // ローカルのファイルパス
    //   s3Token:        Map         // サーバーから認証されたS3トークン
    //          s3AccessKey:        string      // AccessKey
    //          s3SecretAccessKey:  string      // SecretAccessKey
    //          s3SessionToken:     string      // SessionToken
    //          s3Region:           string      // 認証設定されたS3のregion
    //          s3Bucket:           string      // 認証設定されたS3のbucket
    //          s3ObjectKey:        string      // 認証設定されたS3のobjectKey
    //   options:        Map
    //          timeout:        double       // アップロード中のタイムアウト（秒）デフォルト30秒。0設定で時間無制限

    // リソースクローズ
    fun close() {
        timeOutTimer?.also {
            it.cancel()
            timeOutTimer = null
        }
        retryNetworkStop()
        // Only drops the references; the transfer itself is cancelled elsewhere, by cancel or the
        // timeout task.
        transferUtility = null
        observer = null
    }

    /**
     * Two uploads count as the same by target location alone; credentials and local file are not
     * compared.
     */
    fun isSameData(checkS3Token: Map<String, Any?>): Boolean {
        return (s3Region == (checkS3Token["s3Region"]!! as String) &&
                s3Bucket == (checkS3Token["s3Bucket"]!! as String) &&
                s3ObjectKey == (checkS3Token["s3ObjectKey"]!! as String))
    }

    // 無通信のタイムアウト時間でキャンセル
    // 進捗監視のリセット
    fun resetTimeoutTimer() {
        timeOutTimer?.also {
            it.cancel()
            timeOutTimer = null
        }

        // タイマー再作成
        if (timeOut > 0) {
            // タイムアウトが設定されている場合
            // タイマーを設定
            timeOutTimer = Timer().apply {
                // One-shot schedule, e.g. 30.0 seconds becomes 30000 ms.
                schedule(TimeoutTimerTask(), (timeOut * 1000).toLong())
            }
        }
    }

    /**
     * Runs on the Timer's thread; cancelling may also bring a CANCELED state and a second
     * sendError, but the first one to run clears callbackItem, so the caller sees a single error.
     */
    inner class TimeoutTimerTask : TimerTask() {
        override fun run() {
            observer?.also { observer ->
                transferUtility?.cancel(observer.id)
            }
            this@S3Uploader.sendError(VideoPlayer_Content.ErrorCode.Canceled, "キャンセルされました")
        }
    }

    // ネットワーク復帰チェック
    fun retryNetwork() {
        // Only one restart timer exists, so repeated WAITING_FOR_NETWORK events do not stack
        // timers.
        if (restartTimer == null) {
            // 復帰チェック用タイマー新規セット
            restartTimer = Timer().apply {
                // First check after 5 s, then every 5 s until retryNetworkStop.
                schedule(RestertTimerTask(), 5000, 5000)
            }
        }
    }

    // ネットワーク復帰チェック停止
    fun retryNetworkStop() {
        // ネットワーク復帰チェック用タイマー停止
        restartTimer?.also {
            it.cancel()
            restartTimer = null
        }
    }

    inner class RestertTimerTask : TimerTask() {
        override fun run() {
            observer?.also {
                // ネットワーク復帰チェック
                if (it.state == TransferState.WAITING_FOR_NETWORK && Common_Utils.isReachabil()) {
                    Log.e(getHeaderString("RestertTimerTask"), "restart")
                    transferUtility?.pause(it.id)
                    transferUtility?.resume(it.id)
                }
            }
        }
    }
}
