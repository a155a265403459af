/*
 * Streams a byte range of a UrlInfo's content into a PipedOutputStream, first from the local cache
 * file and then over HTTP for whatever the file did not cover. The caller shares its Ref holders
 * with this function: pipeEnd may be lowered here, pipeSendEnd records how far the cache copy
 * reached, pipeIsEnd marks the range as done and pipeTotalByte counts bytes written. pipeResult is
 * completed with Success, carrying pipedInputStream, as soon as the first bytes are written, or
 * with Failure if nothing was written. The output pipe is closed both at the error return and at
 * the end, so the reader sees end of stream.
 */
package com.norrelix.plugin.fileservice

import android.util.Log
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

internal fun UrlInfo.downloadCachePipe(
    headerString: String,
    min: Long?,
    max: Long?,
    pipeStart: Long,
    pipeEnd: Ref.LongRef,
    pipeIsEnd: Ref.BooleanRef,
    pipeSendEnd: Ref.LongRef,
    cachePipedOutputStream: PipedOutputStream,
    pipeResult: CompletableDeferred<StreamResult>,
    pipedInputStream: PipedInputStream,
    pipeTotalByte: Ref.LongRef,
    streamErrorHandler: (() -> Unit)?
) {
    Log.d(headerString, "pipeThread start - [${Thread.currentThread().name}] url[$m_url] min [$min] max [$max]")
    // isCached turns true once pipeResult has been completed with Success, so later chunks do not
    // complete it again and the end of the function knows whether to report Failure.
    var isCached = false
    // the cache file is tried once, then the rest is fetched over the network
    var useCacheFile = true
    try {
        // The cache file is read on the first pass only; a continue from the cache branch or from
        // a token refresh goes round again to open a new HTTP connection, and every other path
        // breaks or returns.
        while (true) {
            if (useCacheFile) {
                useCacheFile = false
                val file = fileControl
                // The cache is used only when it holds the byte at pipeStart; a missing file or
                // one no longer than pipeStart falls through to the network.
                if (file == null || pipeStart >= file.length()) {
                    Log.d(
                        headerString,
                        "pipeThread file not use ${if (file == null) "[file is null]" else ""} [min $pipeStart>= file length ${file?.length()}]"
                    )
                    continue
                }

                val cacheFileInputStream = FileInputStream(file)
                val cacheFileRange = ByteArray(1024 * 64)
                var cacheFileReadLength: Int
                var cacheFileReadTotalLength = 0L
                if (0L != pipeStart) { // skip연산 호출하지 않게
                    // A short skip means the file cannot be positioned at pipeStart, so it is
                    // closed and, with pipeSendEnd untouched, the whole range comes from the
                    // network.
                    if (pipeStart != cacheFileInputStream.skip(pipeStart)) {
                        Log.d(headerString, "pipeThread file skip error")
                        cacheFileInputStream.close()
                        continue
                    }
                    // cacheFileReadTotalLength holds the file offset of the current chunk's first
                    // byte.
                    cacheFileReadTotalLength = pipeStart
                }

                while (true) {
                    cacheFileReadLength = cacheFileInputStream.read(cacheFileRange)
                    if (cacheFileReadLength == -1) break // 스트림 끝까지 읽었을 때

                    val endPoint = cacheFileReadTotalLength + cacheFileReadLength
                    // A chunk is used only while it overlaps the range and the range is not yet
                    // finished; pipeSendEnd is set to the chunk's end even when that passes
                    // pipeEnd.
                    if ((cacheFileReadTotalLength <= pipeEnd.element) && (endPoint >= pipeStart) && pipeIsEnd.element.not()) {

                        pipeSendEnd.element = endPoint

                        if (pipeSendEnd.element >= pipeEnd.element) {
                            pipeIsEnd.element = true
                        }

                        // data write
                        try {
                            val startPos =
                                (pipeStart - cacheFileReadTotalLength).run { if (this < 0) 0L else this }

                            // Trims the chunk at pipeEnd: with chunk start 0, 65536 bytes read and
                            // pipeEnd 1000, the difference is -64536 and 1000 bytes are written.
                            val possLastLength = (pipeEnd.element - endPoint).run {
                                if (this <= 0) {
                                    this + (cacheFileReadLength - startPos)
                                } else {
                                    cacheFileReadLength - startPos
                                }
                            }

                            cachePipedOutputStream.write(
                                cacheFileRange, startPos.toInt(), possLastLength.toInt()
                            )
                            cachePipedOutputStream.flush()

                            // The reader is handed pipedInputStream only after data is in the
                            // pipe; finally sets the flag even if complete throws.
                            if (isCached.not()) {
                                try {
                                    pipeResult.complete(
                                        StreamResult(
                                            UrlInfo.Response.Success,
                                            pipedInputStream,
                                            m_contentLength
                                        )
                                    )
                                } finally {
                                    isCached = true
                                }
                            }

                            pipeTotalByte.element += possLastLength
                        } catch (exception: Exception) {
                            // A failed write ends the range, so the checks after the cache loop
                            // skip the network.
                            pipeIsEnd.element = true

                            Log.w(headerString, "Piped Exception : $exception")

                            break
                        }
                    }

                    if (true == pipeIsEnd.element) {
                        break
                    }

                    cacheFileReadTotalLength = endPoint
                }
                cacheFileInputStream.close()
            }

            if (pipeEnd.element > m_contentLength) {
                // 요청한 데이터 길이(pipeEnd, bytes range)가
                // content-length보다 크면 Http416 Range Not Satisfiable Error.
                // 방어코드 처리
                pipeEnd.element = m_contentLength
            }

            // Stops when the cache already covered pipeEnd or a write failed.
            if (pipeSendEnd.element >= pipeEnd.element || pipeIsEnd.element == true) {
                break
            }

            val realConnectUrl =
                URL(getUrl() + (m_signature?.getSignatureCode() ?: "")).openConnection() as HttpURLConnection

            realConnectUrl.allowUserInteraction = false
            realConnectUrl.instanceFollowRedirects = true
            if (m_fileType == UrlInfo.FileType.PlayList) {
                realConnectUrl.addRequestProperty("Cache-Control", "no-cache")
                realConnectUrl.addRequestProperty("Pragma", "no-cache")
            }

            realConnectUrl.requestMethod = "GET"

            // The request resumes after the bytes the cache sent; with max null the range is
            // open-ended, e.g. bytes=4096-.
            val start = maxOf(pipeStart, pipeSendEnd.element)
            val end = if (max == null) "" else (pipeEnd.element - 1L).toString()

            realConnectUrl.setRequestProperty("range", "bytes=$start-$end")

            realConnectUrl.connect()

            // runRefresh retries the connection on the next pass, which no longer reads the cache;
            // error reports Failure only if no data reached the reader; any other result clears
            // m_refreshToken_Retry.
            when (checkConnectionAndDoRefreshToken(realConnectUrl)) {
                UrlInfo.checkConnectionAndDoRefreshTokenResult.runRefresh -> continue

                UrlInfo.checkConnectionAndDoRefreshTokenResult.error -> {
                    streamErrorHandler?.invoke()
                    if (false == isCached) {
                        pipeResult.complete(StreamResult(UrlInfo.Response.Failure))
                    }
                    // The pipe is closed so a reader already given the stream sees its end.
                    cachePipedOutputStream.close()
                    return
                }

                else -> m_refreshToken_Retry = false
            }

            val data = ByteArray(UrlInfo.READ_SIZE)
            val realConIn = realConnectUrl.inputStream
            val dataInputStream = DataInputStream(realConIn)

            while (true) {
                val readRtn = dataInputStream.read(data)
                if (readRtn == -1) break

                if (pipeIsEnd.element == true) // 이미 stream 완료가 되어있으면
                {
                    break
                }

                // endPoint is measured from start for each read, and a read that passes pipeEnd is
                // cut: start 100, pipeEnd 150 and 80 bytes read give -30 + 80 = 50 bytes written.
                val endPoint = start + readRtn
                try {
                    val possLastLength = (pipeEnd.element - endPoint).run {
                        if (this <= 0) {
                            this + readRtn
                        } else {
                            readRtn.toLong()
                        }
                    }

                    cachePipedOutputStream.write(data, 0, possLastLength.toInt())
                    cachePipedOutputStream.flush()

                    if (isCached.not()) {
                        try {
                            pipeResult.complete(
                                StreamResult(
                                    UrlInfo.Response.Success,
                                    pipedInputStream,
                                    m_contentLength
                                )
                            )
                        } finally {
                            isCached = true
                        }
                    }

                    pipeTotalByte.element += possLastLength
                } catch (exception: Exception) {
                    pipeIsEnd.element = true

                    Log.w(headerString, "Piped Exception : $exception")

                    break
                }
            }
            dataInputStream.close()
            realConnectUrl.disconnect()
            // One HTTP response is read to its end and the loop is left without retrying.
            break
        }
    } catch (exception: Exception) {
        // Any exception from the cache file or the connection lands here; the code below still
        // reports Failure if nothing was sent and closes the pipe.
        Log.e(headerString, "Exception : $exception")

        streamErrorHandler?.invoke()
    }

    if (false == isCached) {
        pipeResult.complete(StreamResult(UrlInfo.Response.Failure))
    }

    cachePipedOutputStream.close()
}
