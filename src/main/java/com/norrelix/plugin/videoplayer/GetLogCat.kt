/*
 * Captures a snapshot of the device's logcat output as one string and hands it to a callback,
 * filtered by a time window and capped in byte size. getString runs a logcat process on a
 * background coroutine and wraps each line in LogLineInfo to get its timestamp and byte cost. It
 * keeps those lines in the shared s_logText list. Because logcat keeps streaming, a timer writes a
 * marker line to the log once reading stalls, and the read loop stops when that marker comes back.
 * The mutex makes a call that arrives during a running capture get a false result at once.
 */
package com.norrelix.plugin.videoplayer

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

class GetLogCat {

    companion object {
        private val s_ClassName = GetLogCat::class.java.name
        var s_reader: BufferedReader? = null
        /**
         * Budget in bytes when maxSize is null: 20 × 1024 × 1024 = 20,971,520. maxSize is read in
         * mebibytes the same way, so 0.5 gives 524,288.
         */
        val s_defaultMaxSize : Int = (20.0 * 1024.0*1024.0).toInt() // 20 Mb
        val s_getLogCatMutex = Mutex()
        /**
         * Cleared at the start of each capture and replaced by sublists while trimming; after a
         * capture it still holds that capture's lines.
         */
        var s_logText = mutableListOf<LogLineInfo>()

        @ExperimentalUnsignedTypes
        fun getString(startTime : Double? = null, endTime : Double? = null, maxSize : Double? = null, completionHandler: (GetStringResult) -> Unit) {
            val result = GetStringResult(false, "")
            val headerString = Common_Utils.createLogHeader(s_ClassName, "getString")
            // A call made during a running capture is not queued: the handler gets result false
            // with empty text right away.
            if (s_getLogCatMutex.isLocked) {
                completionHandler(result)
                return
            }

            CoroutineScope(Dispatchers.Default).async {
                try {
                    s_getLogCatMutex.lock()
                    Log.d(headerString, "start - [${Thread.currentThread().name}]")

                    s_logText.clear()
                    var size : Int = 0

                    var maxByte : Int = s_defaultMaxSize
                    if (maxSize != null) {
                        maxByte = (maxSize * 1024.0 * 1024.0).toInt()
                    }

                    // Drops the oldest lines until the total size fits within maxByte
                    fun overSizeRemove () {
                        // Example: line sizes 10, 20 and 30 (size 60) with maxByte 40. Dropping 10
                        // leaves 50 and dropping 20 leaves 30, so only the 30-byte line is kept;
                        // dropping stops at the first total at or under the limit.
                        if (size >= maxByte) {
                            var newStartIndex = 0
                            for ((index, info) in s_logText.withIndex()) {
                                newStartIndex = index + 1
                                size -= info.size
                                if (size <= maxByte) {
                                    break
                                }
                            }

                            s_logText = s_logText.subList(newStartIndex, s_logText.size)
                        }
                    }

                    // The year format starts each line with a full date and time, which
                    // LogLineInfo reads from its first two space-separated fields. The process
                    // keeps streaming, so the loop relies on the marker line to end.
                    val p = Runtime.getRuntime().exec("logcat -v year")
                    s_reader = BufferedReader(
                        InputStreamReader(p.inputStream))

                    var lastGetTime = Date()

                    var firstDate : Date? = null
                    if (startTime != null) {
                        // startTime and endTime count seconds back from this moment. For example,
                        // startTime 60 and endTime 10 aim to keep lines from about 60 to 10
                        // seconds before the call.
                        firstDate = Common_Utils.addSecondDate(lastGetTime, -startTime)
                    }
                    var lastDate : Date? = null
                    if (endTime != null) {
                        lastDate = Common_Utils.addSecondDate(lastGetTime, -endTime)
                    }

                    // Hashing this call's start time ties the marker text to this capture.
                    val endString = "getLogCat finish[${Common_Utils.hashSHA1String(Common_Utils.DateToString(lastGetTime))}]"
                    var count : Int = 0

                    var inputLine : String? = null
                    var timer = Timer()
                    // Once no line has been read for a while, write the end marker so the reader loop stops
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            val dif = Date()
                            val recvDif = dif.time-lastGetTime.time
                            // readLine blocks while logcat is idle, and lastGetTime is refreshed
                            // only before each read. A gap of 100 ms or more therefore means the
                            // backlog is drained. The check runs every 50 ms and cancels itself
                            // after firing once.
                            if (recvDif >= 100) {
                                timer.cancel()
                                Log.d("headerString", endString)
                            }
                        }
                    }, 0, 50)

                    do {
                        lastGetTime = Date()
                        inputLine = s_reader?.readLine()
                        // An empty line ends the capture just like the end of the stream does.
                        if (inputLine.isNullOrEmpty()) {
                            break
                        }

                        val logLineInfo = LogLineInfo(inputLine)
                        val checkLast : Boolean = if (lastDate != null) {
                            if (logLineInfo.getTime == null) { false }
                            else { (logLineInfo.getTime!! > lastDate) }
                        } else { false }
                        // Lines whose time did not parse never stop the loop.
                        if (checkLast) {
                            break
                        }

                        // The marker line is added before the loop condition sees it, so it ends
                        // up in the returned text.
                        s_logText.add(logLineInfo)
                        size += logLineInfo.size

                        count++
                        if (count >= 100) {
                            count = 0
                            overSizeRemove()
                        }

                    } while (!inputLine.contains(endString))

                    timer.cancel()
                    s_reader?.close()
                    p.destroy()

                    if (firstDate != null) {
                        var firstIndex = 0
                        for ((index, info) in s_logText.withIndex()) {
                            // Undated lines are skipped without moving firstIndex, so one is
                            // dropped only if a later dated line is also older than firstDate.
                            val time = info.getTime ?: continue
                            if (time >= firstDate) {
                                break
                            }
                            firstIndex = index + 1
                        }
                        // size must follow the removed lines so the final overSizeRemove measures
                        // only the kept ones.
                        size -= s_logText.subList(0, firstIndex).sumOf { it.size }
                        s_logText = s_logText.subList(firstIndex, s_logText.size)
                    }

                    overSizeRemove()

                    var stringList = mutableListOf<String>()
                    for (string in s_logText) {
                        stringList.add(string.baseLine)
                    }
                    val text = stringList.joinToString("\n")

                    result.text = text
                    result.result = true
                    completionHandler(result)
                } catch (ex: Exception) {
                    Log.e(headerString, "Exception : $ex")
                    completionHandler(result)
                } finally {
                    // Runs on both the success and exception paths, so later calls are not turned
                    // away as busy.
                    s_getLogCatMutex.unlock()
                    Log.d(headerString, "end [$result]")
                }
            }
        }
    }

    data class GetStringResult (var result : Boolean, var text : String)
    /**
     * Parses one logcat line once: the timestamp drives the time window, and size drives the byte
     * budget.
     */
    class LogLineInfo {
        val baseLine : String
        val getTime : Date?
        val size : Int

        constructor (line : String) {
            baseLine = line

            val infoList = line.split(" ")
            if (infoList.size >= 2) {
                val dateStr = "${infoList[0]} ${infoList[1]}"
                getTime = Common_Utils.StringToDate(dateStr, "yyyy-MM-dd HH:mm:ss.SSS")
            } else {
                getTime = null
            }

            // enter code 포함하여 계산
            size = line.toByteArray().size + 2
        }
    }
}
