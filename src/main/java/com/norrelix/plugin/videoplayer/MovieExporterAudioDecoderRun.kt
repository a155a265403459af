/*
 * Decodes the audio track of a movie into raw frames and hands them to the exporter, either by
 * parsing the AAC frames of an MPEG-2 TS file itself or by pulling samples from the exporter's
 * media extractor. run picks the path, and both loops feed the decoder's input, drain its output,
 * stop at endTime, optionally resample, and pass each frame to exporter.appendAudioFrameInfo. The
 * loops and the exporter coordinate through the exporter's isAudioDecodeEnd, isAudioDecodeRun,
 * isAudioEncodeEnd and isCancel flags and the size of its audioFrameInfoList. A 10 second timer
 * fires AudioDecodeTimeoutTask unless decoder output arrives first. If the extractor fails before
 * its first sample, run releases it and calls exporter.audioDecoderRun to start decoding again.
 */
package com.norrelix.plugin.videoplayer

import android.media.MediaCodec
import android.util.Log
import com.norrelix.plugin.pictiming.AACFrameInfo
import com.norrelix.plugin.pictiming.AnalysisMpeg2ts
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.Timer
import kotlin.io.readBytes
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * endTime and isOverTime are Ref holders, so each loop reads their current element value at the
 * moment it checks them rather than a copy taken at construction.
 */
class MovieExporterAudioDecoderRun(
    private val isTs: Boolean,
    private val exporter: MovieExporter,
    private val decoder: MediaCodec,
    private val headerString: String,
    private val endTime: Ref.LongRef,
    private val isOverTime: Ref.BooleanRef,
    private val isResampling: Boolean
) {

    suspend fun run() {
        // When decoding is restarted, the new run owns the end flags
        var isRestarted = false
        try {
            if (isTs) {
                runTs()
            } else if (runExtractor()) {
                isRestarted = true
                // Called only after runExtractor has released the extractor and cleared
                // audioTargetUrl; isRestarted keeps the finally block below from changing the
                // flags afterwards.
                exporter.audioDecoderRun()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(headerString, "Exception [audio decode]: $e")
            // Any exception from either path is reported as an error; the finally block then still
            // marks audio decoding as ended unless a restart took over.
            exporter.sendError(VideoPlayer_Content.ErrorCode.Exception, "[video audio Exception]$e", true)
        } finally {
            if (!isRestarted) {
                exporter.isAudioDecodeEnd = true
                exporter.isAudioDecodeRun = false
            }
        }
    }

    /**
     * Builds the whole list of AAC frames with their timestamps before arming the timer and
     * starting the decoder loop.
     */
    private suspend fun runTs() {
        val urlInfo = exporter.nowAudioRecordingMethodItem.urlInfo
        if (urlInfo == null) {
            exporter.isAudioDecodeEnd = true
            exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "urlInfo取得失敗", true)
            return
        }
        val targetFileName = urlInfo.m_filePath
        if (targetFileName == null) {
            // This early return, like the one after a failed analysis, does not set the flags
            // itself; run's finally block sets isAudioDecodeEnd and clears isAudioDecodeRun.
            exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "filePath取得失敗", true)
            return
        }
        val file = File(targetFileName)

        // ファイル読み込み
        val fileInputStream = FileInputStream(file)
        // The entire file is read into memory in one array, so memory use grows with the file
        // size.
        val fileBytes = fileInputStream.readBytes()
        fileInputStream.close()

        val analysisMpeg2ts = AnalysisMpeg2ts(fileBytes)
        if (!analysisMpeg2ts.analysis(true)) {
            exporter.sendError(VideoPlayer_Content.ErrorCode.Internal, "tsファイルの解析に失敗", true)
            return
        }

        if (analysisMpeg2ts.frameInfoList.size <= 0) {
            exporter.isAudioDecodeEnd = true
            return
        }

        // All timestamps are made relative to the first frame's pts, so the first audio frame
        // starts at time 0.
        val tsStartTime = analysisMpeg2ts.frameInfoList[0].pts
        val aacList = ArrayList<AudioFrameInfo>()
        for (info in analysisMpeg2ts.frameInfoList) {
            val aacFrameInfos: List<AACFrameInfo>? = info.aacFrameInfos
            if (aacFrameInfos == null) continue

            var frameTime = 0.0
            // TS timestamps count at 90 kHz; for example a pts 180000 ticks after the first gives
            // a start time of 2.0 s.
            val startPts = (info.pts - tsStartTime).toDouble() / 90000.0
            for (aacInfo in aacFrameInfos) {
                val setPts = startPts + frameTime
                if (MovieExporter.showDebugLog) {
                    Log.d(
                        headerString, "debug print sound frame info size [" + aacInfo.bytes.mByte.size + "] pts : "
                                + info.pts + " set pts : " + (setPts * 1000000).toLong() + " / " + setPts
                                + " frameTime : " + frameTime
                    )
                }
                // Seconds are converted to microseconds for MediaCodec, so a frame at 2.0 s is
                // queued with pts 2,000,000.
                aacList.add(AudioFrameInfo(aacInfo.bytes.mByte, (setPts * 1000000).toLong()))
                // Frames within one entry are spaced at a fixed rate of 44100 samples per second,
                // and the offset restarts at 0 for each entry of frameInfoList.
                frameTime += MovieExporter.AAC_FRAME_SAMPLES / 44100.0
            }
        }

        if (aacList.size <= 0) {
            exporter.isAudioDecodeEnd = true
            return
        }

        // If no decoder output arrives within 10 s, AudioDecodeTimeoutTask fires. The first output
        // buffer cancels the timer.
        val timeOutTimer = Ref.ObjectRef<Timer?>()
        timeOutTimer.element = Timer()
        timeOutTimer.element?.schedule(AudioDecodeTimeoutTask(exporter), 10000L)


        var aacPos = 0;
        var audioDecodeAddEnd = false
        while (true) {

            // Each pass first checks for the end of decoding, cancellation, and the encoder having
            // already finished; only the last of these cancels the timer.
            if (exporter.isAudioDecodeEnd) {
                break
            }
            if (exporter.isCancel) {
                exporter.sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル", true)
                return
            }
            if (exporter.isAudioEncodeEnd) {
                timeOutTimer.element?.cancel()
                timeOutTimer.element = null
                break
            }
            // Back-pressure: while more than 10 decoded frames wait in the exporter's list, the
            // coroutine suspends for 100 ms instead of decoding further.
            if (exporter.audioFrameInfoList.size > 10) {
                delay(100)
                continue
            }

            if (!audioDecodeAddEnd) {
                // A timeout of 0 makes this non-blocking; a negative index means no input buffer
                // is free, and the pass goes straight to draining output.
                val decodeInputBufferIndex = decoder.dequeueInputBuffer(0)

                if (decodeInputBufferIndex >= 0) {
                    val inputBuffer: ByteBuffer = decoder.getInputBuffer(decodeInputBufferIndex)!!

                    // After the last AAC frame, an empty buffer flagged end-of-stream is queued
                    // exactly once; audioDecodeAddEnd then stops all further input.
                    if (aacPos >= aacList.size) {
                        decoder.queueInputBuffer(
                            decodeInputBufferIndex,
                            0,
                            0,
                            0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                        audioDecodeAddEnd = true
                    } else {
                        val aacInfo = aacList[aacPos]
                        aacPos++

                        inputBuffer.put(aacInfo.bytes)
                        // Resets the position to 0 so the data matches the offset 0 and size
                        // passed to queueInputBuffer.
                        inputBuffer.rewind()
                        if (MovieExporter.showDebugLog) Log.d(
                            headerString,
                            "debug print audio decode input pts [" + aacInfo.pts + "]"
                        )
                        decoder.queueInputBuffer(
                            decodeInputBufferIndex,
                            0,
                            aacInfo.bytes.size,
                            aacInfo.pts,
                            0
                        )
                    }
                }
            }

            var bufferInfo = MediaCodec.BufferInfo()
            // Output is also polled without blocking; any negative result, such as try-again or a
            // format change, ends the inner drain loop for this pass.
            var outputFrameId = decoder.dequeueOutputBuffer(bufferInfo, 0)


            while (outputFrameId >= 0) {
                // The first output buffer proves the decoder is working, so the timeout is
                // cancelled; later passes find the timer already null.
                timeOutTimer.element?.cancel()
                timeOutTimer.element = null

                // End-of-stream from the decoder ends decoding; the outer loop sees
                // isAudioDecodeEnd on its next check and exits.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    exporter.isAudioDecodeEnd = true
                    break
                }

                // Output past endTime ends decoding; for example with endTime 5,000,000 µs, a
                // buffer at 5,023,000 µs stops the loop and is not appended.
                if (endTime.element >= bufferInfo.presentationTimeUs) {
                    val outputBuffer = decoder.getOutputBuffer(outputFrameId)

                    outputBuffer?.let {
                        // The samples are copied into a buffer of their own, because the codec's
                        // output buffer is handed back by releaseOutputBuffer and may be refilled;
                        // flip makes the copy readable from position 0.
                        val buf = ByteBuffer.allocate(bufferInfo.size)
                        it.position(bufferInfo.offset)
                        it.limit(bufferInfo.offset + bufferInfo.size)
                        buf.put(it)
                        buf.flip()

                        if (isResampling) {
                            // The resampler may return any number of frames; each is appended with
                            // its own pts and a size equal to its buffer's capacity, keeping the
                            // original flags.
                            val resamplingFreme = exporter.audioResamplingWorker.audioResampling(buf, bufferInfo.presentationTimeUs)
                            for (freme in resamplingFreme) {
                                val nbufferInfo = MediaCodec.BufferInfo()
                                nbufferInfo.size = freme.value.capacity()
                                nbufferInfo.presentationTimeUs = freme.pts
                                nbufferInfo.flags = bufferInfo.flags

                                exporter.appendAudioFrameInfo(freme.value, nbufferInfo)
                            }
                        }
                        else {
                            exporter.appendAudioFrameInfo(buf, bufferInfo)
                        }
                    }
                } else {
                    exporter.isAudioDecodeEnd = true
                    break
                }

                if (MovieExporter.showDebugLog) {
                    Log.d(headerString, "debug print audio decode pts [" + bufferInfo.presentationTimeUs + "]")
                }
                // Releasing with render false just returns the buffer to the codec; a fresh
                // BufferInfo is used for each dequeue.
                decoder.releaseOutputBuffer(outputFrameId, false)
                bufferInfo = MediaCodec.BufferInfo()
                outputFrameId = decoder.dequeueOutputBuffer(bufferInfo, 0)
            }
        }
        // Reached after any break from the loop, so the end flag is set even when the encoder
        // finished first.
        exporter.isAudioDecodeEnd = true
    }

    /**
     * Returns true when the extractor failed before any sample was read and decoding has to be restarted.
     */
    private suspend fun runExtractor(): Boolean {

        val audioExtractor = exporter.audioExtractor
        // Without an extractor there is nothing to decode; returning false keeps run from
        // restarting.
        if (audioExtractor == null) {
            exporter.isAudioDecodeEnd = true
            exporter.isAudioDecodeRun = false
            return false
        }

        val timeOutTimer = Ref.ObjectRef<Timer?>()
        timeOutTimer.element = Timer()
        timeOutTimer.element?.schedule(AudioDecodeTimeoutTask(exporter), 10000L)

        // Stays true until the first sample has been queued to the decoder
        var isFirstSample = true
        // Set once the end of stream has been queued; from then on only the output side is drained
        var isInputEnd = false

        lopMain@while (true) {
            if (exporter.isAudioDecodeEnd) {
                break@lopMain
            }
            if (exporter.isCancel) {
                exporter.sendError(VideoPlayer_Content.ErrorCode.Canceled, "操作キャンセル", true)
                break@lopMain
            }
            if (exporter.isAudioEncodeEnd) {
                timeOutTimer.element?.cancel()
                timeOutTimer.element = null
                break@lopMain
            }
            if (exporter.audioFrameInfoList.size > 10) {
                delay(100)
                continue@lopMain
            }

            // Once end-of-stream has been queued, no more input buffers are requested, and each
            // pass only drains output until the decoder signals the end.
            val decodeInputIndex = if (isInputEnd) -1 else decoder.dequeueInputBuffer(0)
            if (decodeInputIndex >= 0) {
                val inputData = decoder.getInputBuffer(decodeInputIndex)!!

                // A negative size means the extractor has no sample to give, either at the end of
                // the track or because reading failed.
                val chunkSize = audioExtractor.readSampleData(inputData, 0)
                if (MovieExporter.showDebugLog) {
                    Log.d(
                        headerString,
                        "debug print audio decoder input sampleTime [" + audioExtractor.sampleTime
                                + "] sampleSize [" + chunkSize
                                + "] sampleFlag [" + audioExtractor.sampleFlags + "]"
                    )
                }
                if (chunkSize < 0) {
                    timeOutTimer.element?.cancel()
                    timeOutTimer.element = null

                    // Only a failure before any sample was queued, while isOverTime is false,
                    // counts as a start error: the reason is recorded, the URL cleared, the
                    // extractor released, and true tells run to restart decoding.
                    if (!isOverTime.element && isFirstSample) {
                        Log.e(
                            headerString,
                            "audio extractor start error [" + exporter.audioTargetUrl + "]"
                        )
                        exporter.nowAudioRecordingMethodItem
                            .audioReadErrorString = "extractor readSampleData error"
                        exporter.audioTargetUrl = ""

                        exporter.audioExtractor?.release()
                        exporter.audioExtractor = null
                        return true
                    }
                    // As in the TS path: the end of stream goes to the decoder, and decoding ends
                    // when it comes out, so the output the decoder still holds is not lost.
                    decoder.queueInputBuffer(decodeInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    isInputEnd = true
                } else {
                    decoder.queueInputBuffer(
                        decodeInputIndex,
                        0,
                        chunkSize,
                        audioExtractor.sampleTime,
                        audioExtractor.sampleFlags
                    )
                    // Moves the extractor to the next sample; the flags queued above are the
                    // extractor's own sample flags.
                    audioExtractor.advance()
                    isFirstSample = false
                }
            }

            var encodeOutputBufferInfo = MediaCodec.BufferInfo()

            var encodeOutputIndex = decoder.dequeueOutputBuffer(encodeOutputBufferInfo, 0)
            while (encodeOutputIndex >= 0) {
                timeOutTimer.element?.cancel()
                timeOutTimer.element = null

                if (encodeOutputBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    exporter.isAudioDecodeEnd = true
                    break
                }

                // Same trimming as the TS path: output later than endTime ends decoding without
                // being appended.
                if (endTime.element >= encodeOutputBufferInfo.presentationTimeUs) {

                    val encodeOutput = decoder.getOutputBuffer(encodeOutputIndex)
                    if (MovieExporter.showDebugLog) {
                        Log.d(
                            headerString,
                            "debug print audio decoder output sampleTime [" + encodeOutputBufferInfo.presentationTimeUs
                                    + "] sampleSize [" + encodeOutputBufferInfo.size
                                    + "] sampleFlag [" + encodeOutputBufferInfo.flags + "]"
                        )
                    }

                    encodeOutput?.let {
                        val buf = ByteBuffer.allocate(encodeOutputBufferInfo.size)
                        it.position(encodeOutputBufferInfo.offset)
                        it.limit(encodeOutputBufferInfo.offset + encodeOutputBufferInfo.size)
                        buf.put(it)
                        buf.flip()

                        if (isResampling) {
                            // As in the TS path, resampled frames replace the decoded buffer, each
                            // with its own size and pts.
                            val resamplingFreme = exporter.audioResamplingWorker.audioResampling(buf, encodeOutputBufferInfo.presentationTimeUs)
                            for (freme in resamplingFreme) {
                                val nencodeOutputBufferInfo = MediaCodec.BufferInfo()
                                nencodeOutputBufferInfo.size = freme.value.capacity()
                                nencodeOutputBufferInfo.presentationTimeUs = freme.pts
                                nencodeOutputBufferInfo.flags = encodeOutputBufferInfo.flags

                                exporter.appendAudioFrameInfo(freme.value, nencodeOutputBufferInfo)
                            }
                        }
                        else {
                            exporter.appendAudioFrameInfo(buf, encodeOutputBufferInfo)
                        }
                    }

                } else {
                    exporter.isAudioDecodeEnd = true
                    break
                }

                decoder.releaseOutputBuffer(encodeOutputIndex, false)
                encodeOutputBufferInfo = MediaCodec.BufferInfo()
                encodeOutputIndex = decoder.dequeueOutputBuffer(encodeOutputBufferInfo, 0)
            }
        }
        // False covers every normal exit: end of stream, endTime reached, cancellation, or the
        // encoder ending first.
        return false
    }
}
