/*
 * Splits an MPEG-2 transport stream held in memory into 188-byte packets, reassembles each PID's
 * payload into units, and then parses those units in the order they were created: first PAT, then
 * PMT, then PES. The PAT fills the program PID list and the PMT fills the parallel stream-type and
 * elementary-PID lists, so a unit is only recognised if its table was parsed earlier in that
 * order. H.264 PES units go through NAL start-code splitting into the shared NalUnit, and ADTS
 * units go through header parsing. Each parsed PES becomes a FrameInfo kept sorted by PTS. From
 * that list the segment's start and end wallclock and the frame rate are derived.
 */
package com.norrelix.plugin.pictiming;

import java.util.ArrayList;
import java.util.List;

public class AnalysisMpeg2ts {

    /**
     * Global switch for the verbose per-packet and per-field logging. Error messages are logged
     * whether or not it is set.
     */
    public static boolean showLog = false;
    /**
     * Counts calls to analysis_PES, including calls that fail. It becomes each FrameInfo's
     * frameCount and is used when extrapolating the end wallclock.
     */
    private int pesCount = 0;
    /**
     * Kept in ascending PTS order by the insertion at the end of analysis_PES, not in arrival
     * order.
     */
    public List<FrameInfo> frameInfoList = new ArrayList<>();
    /**
     * Both stay null until analysis() finds a FrameInfo with a wallclock. Both are in
     * milliseconds, since endWallclock adds a frame duration times 1000.
     */
    public Long startWallclock = null;
    public Long endWallclock = null;

    /**
     * One entry per reassembled payload unit, in creation order. A PID can own several entries,
     * because each payload_unit_start opens a new one.
     */
    private List<PayloadData> mPayloadDatas = new ArrayList<>();
    /**
     * Parallel to mProgramPIDs: index k of both lists comes from the same PAT loop entry.
     */
    private List<Short> mProgramNumbers = new ArrayList<>();
    private List<Short> mProgramPIDs = new ArrayList<>();
    /**
     * Parallel to mElementaryPID. The same index gives a PID's stream_type, and indexOf on the PID
     * list is used to find it.
     */
    private List<Byte> mStreamType = new ArrayList<>();
    private List<Short> mElementaryPID = new ArrayList<>();


    /**
     * Copied from nalUnitData.framerate once analysis() finishes. It stays null if no NAL unit
     * supplied one.
     */
    public Double mFrameRate = null;

    // 0x47
    private byte syncByte = 0x47;

    /**
     * The whole transport stream. All packet offsets in analysis() index into it.
     */
    private ByteArray mBytes;

    /**
     * Only wraps the bytes. Parsing does not start until analysis() is called.
     */
    public AnalysisMpeg2ts(byte[] bytes) {
        mBytes = new ByteArray(bytes);
        if (showLog) {
            Utils.log(String.format("bytes size[%d]", bytes.length));
        }
    }

    /**
     * Shared across every video PES. It accumulates the frame rate over the whole run, and its
     * wallclock is read and then cleared after each PES, so a FrameInfo only gets a wallclock
     * found in its own PES.
     */
    NalUnit nalUnitData = new NalUnit(false);

    /**
     * Returns false on the first structural error, leaving any partial results in place. isAudio
     * decides whether ADTS units (stream_type 0x0f) are parsed as well. H.264 units (0x1b) are
     * parsed either way, and all other stream types are ignored.
     */
    public boolean analysis(Boolean isAudio) {
        if (mBytes.size() <= 0) {
            Utils.log(String.format("non data byte"));
            return false;
        }
        if (mBytes.get(0) != syncByte) {
            Utils.log(String.format("top byte not sync byte [%d]", mBytes.get(0)));
            return false;
        }

        int i = 0;
        int maxSize = mBytes.size();
        // Packets are stepped in fixed 188-byte strides with no resync. Any packet boundary that
        // does not start with 0x47 ends the whole analysis with false.
        while (i < maxSize) {
            if (mBytes.get(i) != syncByte) {
                Utils.log(String.format("top byte not sync byte [%d]", mBytes.get(i)));
                Utils.log(String.format("error index [%d]", i));
                return false;
            }

            int cnt = 4;
            if (!checkSize(i, cnt, maxSize, "header"))
                return false;

            int index = i;
            // The 13-bit PID is the low 5 bits of byte 1 followed by byte 2. For example, bytes
            // 0x41 0x00 give PID 0x100, and bit 0x40 of 0x41 is the payload_unit_start flag read
            // below.
            short pid = (short)((((mBytes.getInt(index + 1) & 0xFF) << 8) | (mBytes.getInt(index + 2) & 0xFF)) & 0x1FFF);
            PayloadData pData = null;
            // Searches from the end so that a continuation packet joins the most recent unit for
            // its PID rather than an older, finished one.
            for (int pos = mPayloadDatas.size() - 1; pos >= 0;  pos--) {
                if (mPayloadDatas.get(pos).PID == pid) {
                    pData = mPayloadDatas.get(pos);
                    break;
                }
            }
            if (pData == null) {
                pData = new PayloadData(pid, i);
                mPayloadDatas.add(pData);
            }
            // Bits 5 and 4 of byte 3. Bit 2 of the result means an adaptation field is present and
            // bit 1 means a payload is present, so 3 means both.
            byte adaptationFieldControl = (byte)((mBytes.getInt(index + 3) & 0x30 ) >> 4);
            Boolean payloadUnitStartIndicator = ((mBytes.getInt(index + 1) & 0x40) == 0x40);

            // A unit start only opens a new entry when the current one already holds data. The
            // first packet of a PID therefore reuses the empty entry just created above instead of
            // adding a second one.
            if (payloadUnitStartIndicator && !pData.data.isEmpty()) {
                pData = new PayloadData(pid, i);
                mPayloadDatas.add(pData);
            }
            // Only labels the log line. The PAT/PMT/PES names come from tables parsed in earlier
            // runs, or are empty on a first pass.
            if (showLog) {
                String pesName = "";
                if (pid == 0) {
                    pesName = "PAT";
                }
                if (mProgramPIDs.contains(pid)) {
                    pesName = "PMT";
                }
                int elementaryIndex = mElementaryPID.indexOf(pid);
                if (elementaryIndex >= 0) {
                    pesName = String.format("PES(%s)", getStreamType(mStreamType.get(elementaryIndex)).name());
                }

                Utils.log("index[" + Integer.toString(index) + "~]" + " PID:" + Integer.toHexString(pid) + " " + pesName + " adaptationFieldControl:" + Integer.toHexString(adaptationFieldControl) +
                        " payloadUnitStartIndicator:" + (payloadUnitStartIndicator ? "true" : "false") + " [" + Integer.toHexString(mBytes.get(index)) + " | "
                                + Integer.toHexString(mBytes.get(index + 1)) + " | " + Integer.toHexString(mBytes.get(index + 2)) + " | " + Integer.toHexString(mBytes.get(index + 3)) + "]");
            }

            index += cnt;

            // header size of this packet (4 bytes + adaptation field)
            int step = cnt;
            // The adaptation field is a length byte plus that many bytes. Both are skipped and
            // added to step, so the payload size can be computed as 188 minus step.
            if ((adaptationFieldControl & 0x2) != 0) {
                if (!checkSize(index, 1, maxSize, "adaptationField Length"))
                    return false;
                int adaptationFieldLength = mBytes.getInt(index);
                index++;
                step++;
                if (showLog)
                    Utils.log("index[" + Integer.toString(index) + "~] adaptationFieldLength:" + Integer.toString(adaptationFieldLength));
                // A length running past the end of the buffer aborts the whole analysis rather
                // than truncating the packet.
                if (!checkSize(index, adaptationFieldLength, maxSize, "adaptationField 中身"))
                    return false;
                step += adaptationFieldLength;
                index += adaptationFieldLength;
            }

            if ((adaptationFieldControl & 0x1) != 0x0) {
                int startIndex = index;
                // Payload ends at the packet's 188-byte boundary, clipped to the buffer end for a
                // short last packet. For example, an adaptation field length of 7 gives step 4+1+7
                // = 12, so 176 payload bytes are appended.
                int endIndex = Math.min(188 - step + startIndex, maxSize);
                if (index < endIndex) {
                    ByteArray data = mBytes.sliceArray(index, endIndex);
                    pData.data.join(data);
                }
            }

            // The packet header fields were all read relative to index, so i only moves here, by
            // exactly one packet.
            i += 188;
        }

        // List order matters: a PMT unit is only recognised once an earlier PAT unit has filled
        // mProgramPIDs, and a PES unit is only recognised once an earlier PMT unit has filled
        // mElementaryPID.
        for (int pos = 0; pos < mPayloadDatas.size(); pos++) {
            PayloadData data = mPayloadDatas.get(pos);
            if (!data.data.isEmpty()) {
                // Any PAT unit found later clears both PID tables, so units classified after it
                // depend on the PMT that follows.
                if (data.PID == 0) {// PAT
                    if (showLog) {
                        Utils.log(String.format("PAT analysis payload data size[%d]", data.data.size()));
                    }
                    if (!analysis_PAT(data.data))
                        return false;
                } else if (mProgramPIDs.contains(data.PID)) {// PMT
                    if (showLog) {
                        Utils.log(String.format("PMT analysis payload data size[%d]", data.data.size()));
                    }
                    if (!analysis_PMT(data.data))
                        return false;
                } else {// PES
                    // Units whose PID was not listed by any PMT parsed so far are skipped with no
                    // error.
                    int elementaryIndex = mElementaryPID.indexOf(data.PID);
                    byte streamType = 0;
                    if (elementaryIndex >= 0) {
                        streamType = mStreamType.get(elementaryIndex);
                    } else {
                        if (showLog)
                            Utils.log(String.format("PES analysis skip payload data size[%d]", data.data.size()));
                        continue;
                    }

                    if (showLog) {
                        Utils.log(String.format("PES analysis streamType[%02x] payload data size[%d]", streamType, data.data.size()));
                    }

                    // 0x1b : H_264 video
                    // 0x0f : ADTS
                    if (streamType == 0x1b
                            || (streamType == 0x0f && isAudio)) {
                        // The flag tells analysis_PES to run the ADTS branch instead of the NAL
                        // start-code scan. A PES failure aborts the remaining units.
                        if (!analysis_PES(data.data, streamType == 0x0f))
                            return false;
                    }
                }
            }
        }

        // The first FrameInfo has the lowest PTS. Its wallclock is used only if it has one; the
        // code does not search forward for the first non-null one.
        if (frameInfoList.size() > 0) {
            FrameInfo startFrame = frameInfoList.get(0);
            if (startFrame.wallclock != null) {
                startWallclock = startFrame.wallclock;
            }
            FrameInfo endFrame = null;
            int index = frameInfoList.size() - 1;
            int lastFrameCount = 0;
            // Walks back from the highest PTS to the last FrameInfo that carries a wallclock, and
            // records its list position.
            while (index >= 0) {
                FrameInfo frameInfo = frameInfoList.get(index);
                if (frameInfo.wallclock != null) {
                    endFrame = frameInfo;
                    lastFrameCount = index;
                    break;
                }
                --index;
            }

            if (endFrame != null) {
                // Frames after that entry are counted as pesCount minus its list index, and each
                // lasts 1/framerate seconds. For example, pesCount 90, index 87 and 30 fps give 3
                // × 1/30 = 0.1 s, so 100 ms is added to its wallclock.
                Double vsync = 1 / nalUnitData.framerate;
                Double endFrameTime = (pesCount - lastFrameCount) * vsync;
                endWallclock = endFrame.wallclock + (long) (endFrameTime * 1000);
            }
        }

        // Reported whether or not any wallclock was found. The log lines below only describe the
        // outcome, and the method still returns true when no pic_timing was found.
        mFrameRate = nalUnitData.framerate;

        Utils.log(String.format("フレームレート[%s]", mFrameRate == null ? "is null" : mFrameRate.toString()));
        if (startWallclock != null) {
            Utils.log(String.format("セグメント開始時間[%s]", Utils.getWallclockString(startWallclock)));
        }
        if (endWallclock != null) {
            Utils.log(String.format("セグメント終了時間[%s]", Utils.getWallclockString(endWallclock)));
        }
        if (startWallclock == null && endWallclock == null) {
            Utils.log("有効な pic_timingが見つかりませんでした");
        }

        return true;
    }

    /**
     * Succeeds only when index + addSize does not exceed maxSize. A read ending exactly on
     * the last byte is therefore accepted. For example, index 0, addSize 4 and maxSize 4 succeeds.
     */
    public static boolean checkSize(int index, int addSize, int maxSize, String name) {
        if (index + addSize > maxSize) {
            Utils.log(String.format("[%s]読み取るためのデータが存在しません", name));
            Utils.log(String.format("error index [%d]", index));
            return false;
        }

        return true;
    }

    /**
     * The payload is taken to start with a one-byte pointer field and the table_id, which is why
     * two bytes are skipped before section_length. The 9-byte check covers the fixed part up to
     * the program loop.
     */
    boolean analysis_PAT(ByteArray bytes) {
        int size = bytes.size();
        if (!checkSize( 0, 9, size, "PAT Header"))
            return false;

        int index = 0;
        index++;
        index++;
        // section_length is the low 12 bits of bytes 2 and 3, and counts the bytes that follow it,
        // CRC included.
        int sectionLength = ((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF);
        sectionLength = sectionLength & 0xFFF;
        index++;
        index++;
        index++;
        index++;
        index++;
        index++;
        // index is now 9: pointer, table_id, two length bytes, two transport_stream_id bytes,
        // version, section_number and last_section_number.
        index++;

        if (showLog)
            Utils.log(String.format("PAT section_length:%d", sectionLength));

        // The PMT-derived lists are cleared too, so a new PAT invalidates every elementary-PID
        // mapping found before it.
        mProgramNumbers.clear();
        mProgramPIDs.clear();
        mStreamType.clear();
        mElementaryPID.clear();
        // The loop area is section_length minus 9, which is the 5 header bytes after the length
        // plus the 4-byte CRC. For example, section_length 13 leaves 4 bytes, which is exactly one
        // program entry. The size check stops a short buffer from being over-read.
        for (int step = 0; step + 3 < sectionLength - 9 && index + 3 < size; step += 4) {
            // Each entry is 4 bytes: a 16-bit program_number and a 13-bit PID. Every entry,
            // whatever its program_number, is added as a PMT PID.
            short program_number = (short)(((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF));
            index++;
            index++;
            short program_map_PID = (short)((((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF)) & 0x1FFF);
            index++;
            index++;
            if (showLog)
                Utils.log("program_number[" + Integer.toHexString(program_number) + "] program_map_PID[" + Integer.toHexString(program_map_PID) + "]");

            mProgramNumbers.add(program_number);
            mProgramPIDs.add(program_map_PID);
        }

        return true;
    }

    /**
     * 13 bytes is the fixed part through program_info_length, measured from the same
     * pointer-field-first layout as the PAT.
     */
    boolean analysis_PMT(ByteArray bytes) {
        int size = bytes.size();
        if (!checkSize( 0, 13, size, "PMT Header"))
            return false;
        int index = 0;
        index++;
        index++;
        int sectionLength = ((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF);
        index++;
        index++;
        int programnumber = ((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF);
        index++;
        index++;
        index++;
        index++;
        index++;
        short pcrPid = (short)((((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF)) & 0x1FFF);
        index++;
        index++;
        // program_info_length is masked to 12 bits after reading. The descriptors it covers are
        // skipped without parsing.
        int programInfoLength = ((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF);
        index++;
        index++;
        programInfoLength = programInfoLength & 0xFFF;

        if (showLog) {
            Utils.log("PMT section_length:" + Integer.toString(sectionLength));
            Utils.log("program_number:" + Integer.toString(programnumber));
            Utils.log("PCR_PID:" + Integer.toHexString(pcrPid));
            Utils.log("program_info_length:" + Integer.toString(programInfoLength));
        }

        // index is now 13 plus the program descriptor length, which is the first elementary-stream
        // entry.
        index += programInfoLength;
        int step = 0;
        // The entry area is section_length minus 13 minus program_info_length. For example, 23 and
        // 0 leave 10 bytes, which gives two 5-byte entries without descriptors: step 0 and step 5
        // pass, and step 10 stops.
        for (; step + 4 < sectionLength - 13 - programInfoLength && index + 4 < size; step += 5) {

            byte streamType = bytes.get(index);
            index++;
            int elementary_PID = (((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF)) & 0x1FFF;
            index++;
            index++;
            int esLoopLength = ((bytes.getInt(index) & 0xFF) << 8) | (bytes.getInt(index + 1) & 0xFF);
            index++;
            index++;
            // ES_info_length is the low 12 bits. Its descriptors are skipped by advancing both
            // index and step, so the bound above accounts for them.
            esLoopLength = (esLoopLength & 0xFFF);
            if (showLog)
                Utils.log("stream_type[" + Integer.toHexString(streamType) + "] elementary_PID[" + Integer.toHexString(elementary_PID) + "] ES_info_length[" + Integer.toString(esLoopLength) + "]");
            mStreamType.add(streamType);
            mElementaryPID.add((short)elementary_PID);
            index += esLoopLength;
            step += esLoopLength;
        }

        return true;
    }

    /**
     * Only used to label PES log lines. Codes not listed fall to Video.
     */
    private StreamCategory getStreamType(byte value) {
        switch (value & 0xff) {
            case 0x00 :
                return StreamCategory.Video;
            case 0x01:
                return StreamCategory.Video;
            case 0x02:
                return StreamCategory.Video;
            case 0x03:
                return StreamCategory.Audio;
            case 0x04:
                return StreamCategory.Audio;
            case 0x05:
                return StreamCategory.Video;
            case 0x06:
                return StreamCategory.Video;
            case 0x07:
                return StreamCategory.Video;
            case 0x08:
                return StreamCategory.Video;
            case 0x09:
                return StreamCategory.Video;
            case 0x0a:
                return StreamCategory.Video;
            case 0x0b:
                return StreamCategory.Video;
            case 0x0c:
                return StreamCategory.Video;
            case 0x0d:
                return StreamCategory.Video;
            case 0x0e:
                return StreamCategory.Video;
            case 0x0f:
                return StreamCategory.Audio;
            case 0x10:
                return StreamCategory.Etc;
            case 0x11:
                return StreamCategory.Audio;
            case 0x12:
                return StreamCategory.Etc;
            case 0x13:
                return StreamCategory.Etc;
            case 0x14:
                return StreamCategory.Etc;
            default:
                return StreamCategory.Video;
        }
    }

    /**
     * Parses one reassembled PES unit: the fixed header, the optional header, then the payload as
     * ADTS frames or H.264 NAL units. On success it inserts one FrameInfo into frameInfoList. A
     * false return makes analysis() stop processing the remaining units.
     */
    boolean analysis_PES(ByteArray bytes, Boolean isAudio) {
        // Incremented before any check, so failed units still advance the count used for
        // frameCount.
        pesCount++;
        int size = bytes.size();
        if (!checkSize( 0, 6, size, "PES Header"))
            return false;
        int index = 0;
        // The 3-byte prefix, stream_id and 16-bit PES_packet_length occupy bytes 0 to 5.
        // PES_packet_length is only logged; the unit's actual size is used for all bounds.
        int packetStartCodePrefix = (bytes.getInt(index + 0) << 16) | (bytes.getInt(index + 1) << 8) | bytes.getInt(index + 2) ;
        index += 3;
        byte streamId = bytes.get(index);
        index += 1;
        int pesPacketLength = (bytes.getInt(index + 0) << 8) | bytes.getInt(index + 1) ;
        index += 2;

        if (showLog)
            Utils.log("PES size:" + Integer.toString(bytes.size()));

        if (packetStartCodePrefix != 0x000001) {
            Utils.log("packet_start_code_prefix が00 00 01ではありません [" + Integer.toHexString(packetStartCodePrefix) + "]");
            return false;
        }
        if (showLog)
            Utils.log("packet_start_code_prefix:" + Integer.toHexString(packetStartCodePrefix) + "\n" +
                    "stream_id:" + Integer.toHexString(streamId) + "\n" +
                    "PES_packet_length:" + Integer.toString(pesPacketLength));

        // For video, a stream_id outside the 0xE0–0xEF pattern is an error rather than a skip,
        // which ends the whole analysis.
        if (!isAudio) {
            if (!is_video_stream_number_x(streamId)) {
                if (showLog)
                    Utils.log("not video_stream_number:" + Integer.toHexString(streamId));
                return false;
            } else {
                if (showLog)
                    Utils.log("hit video_stream_number:" + Integer.toHexString(streamId));
            }
        }

        Boolean skipNal = false;
        long pts = 0;
        // Stream ids not in this list carry the optional header. Its flags are in byte 7,
        // PES_header_data_length is in byte 8, and the optional fields start at byte 9.
        if (!is_program_stream_map(streamId) &&
                !is_padding_stream(streamId) &&
                !is_private_stream_2(streamId) &&
                !is_ECM_stream(streamId) &&
                !is_EMM_stream(streamId) &&
                !is_program_stream_directory(streamId) &&
                !is_DSMCC_stream(streamId) &&
                !is_H_222_1_type_E(streamId)) {
            // Covers bytes 6 to 8, the two flag bytes and the header data length, before any of
            // them are read.
            if (!checkSize(6, 3, size, "PES Header[1]"))
                return false;
            byte ptsDtsFlags = (byte)((bytes.getInt(7) & 0xC0) >> 6);
            byte escrFlag = (byte)((bytes.getInt(7) & 0x20) >> 5);
            byte esRateFlag = (byte)((bytes.getInt(7) & 0x10) >> 4);
            byte dsmTrickModeFlag = (byte)((bytes.getInt(7) & 0x8) >> 3);
            byte additionalCopyInfoFlag = (byte)((bytes.getInt(7) & 0x4) >> 2);
            byte pesCrcFlag = (byte)((bytes.getInt(7) & 0x2) >> 1);
            byte pesExtensionFlag = (byte)(bytes.getInt(7) & 0x1);
            index = 9;
            // Flag value 2 means PTS only, in 5 bytes. The 33 bits are spread over 3 + 15 + 15
            // bits with marker bits removed. For example, 0x21 0x00 0x07 0xD8 0x61 gives 3<<15 +
            // 0xD8<<7 + 0x30 = 126000.
            if (ptsDtsFlags == 2) {
                if (!checkSize(index, 5, size, "PES Header[2]"))
                    return false;
                pts = ((bytes.getLong(index) & 0xEL) >> 1 << 30) | ((bytes.getLong(index + 1) & 0xFFL) << 22)
                        | ((bytes.getLong(index + 2) & 0xFEL) >> 1 << 15) | ((bytes.getLong(index + 3) & 0xFFL) << 7)
                        | ((bytes.getLong(index + 4) & 0xFEL) >> 1);
                if (showLog)
                    Utils.log("PTS_DTS_flags is 0x10 pts : " + Long.toString(pts));
                index += 5;
            }
            // Flag value 3 means PTS followed by DTS. Only the PTS is decoded and the DTS's 5
            // bytes are skipped with it.
            if (ptsDtsFlags == 3) {
                if (!checkSize(index, 10, size, "PES Header[3]"))
                    return false;
                pts = ((bytes.getLong(index) & 0xEL) >> 1 << 30) | ((bytes.getLong(index + 1) & 0xFFL) << 22)
                        | ((bytes.getLong(index + 2) & 0xFEL) >> 1 << 15) | ((bytes.getLong(index + 3) & 0xFFL) << 7)
                        | ((bytes.getLong(index + 4) & 0xFEL) >> 1);
                if (showLog)
                    Utils.log("PTS_DTS_flags is 0x11 pts : " + Long.toString(pts));
                index += 10;
            }
            // The remaining optional fields are skipped by their fixed sizes in the order the
            // flags define. Each skip is bounds-checked first, so a truncated header fails instead
            // of reading past the end.
            if (escrFlag == 1) {
                if (!checkSize(index, 6, size, "PES Header[4]"))
                    return false;
                index += 6;
            }
            if (esRateFlag == 1) {
                if (!checkSize(index, 3, size, "PES Header[5]"))
                    return false;
                index += 3;
            }
            if (dsmTrickModeFlag == 1) {
                if (!checkSize(index, 1, size, "PES Header[6]"))
                    return false;
                index++;
            }
            if (additionalCopyInfoFlag == 1) {
                if (!checkSize(index, 1, size, "PES Header[7]"))
                    return false;
                index++;
            }
            if (pesCrcFlag == 1) {
                if (!checkSize(index, 2, size, "PES Header[8]"))
                    return false;
                index += 2;
            }
            // The extension's own flag byte controls a second set of optional fields. Its flags
            // are read before index moves past it.
            if (pesExtensionFlag == 1) {
                if (!checkSize(index, 1, size, "PES Header[9]"))
                    return false;
                byte pesPrivateDataFlag = (byte)((bytes.getInt(index) & 0x80) >> 7);
                byte packHeaderFieldFlag = (byte)((bytes.getInt(index) & 0x40) >> 6);
                byte programPacketSequenceCounterFlag = (byte)((bytes.getInt(index) & 0x20) >> 5);
                byte pStdBufferFlag = (byte)((bytes.getInt(index) & 0x10) >> 4);
                byte pesExtensionFlag2 = (byte)(bytes.getInt(index) & 0x1);
                index++;
                if (pesPrivateDataFlag == 1) {
                    if (!checkSize(index, 16, size, "PES Header[9-1]"))
                        return false;
                    index += 16;
                }
                // index points at pack_field_length. The 14-byte pack header follows it, and its
                // last byte holds the 3-bit pack_stuffing_length, so 15 bytes are skipped before
                // the stuffing.
                if (packHeaderFieldFlag == 1) {
                    if (!checkSize(index, 1, size, "PES Header[9-2]"))
                        return false;
                    if (!checkSize(index + 1, 14, size, "PES Header[9-2-pack_header]"))
                        return false;
                    byte packStuffingLength = (byte)(bytes.get(index + 14) & 0x7);
                    index += 15;
                    if (!checkSize(index, Utils.intCast(packStuffingLength), size, "PES Header[9-2-pack_stuffing_length]"))
                        return false;
                    index += Utils.intCast(packStuffingLength);
                    if (!checkSize(index, 4, size, "PES Header[9-2-system_header_start_code]"))
                        return false;
                    int systemHeaderStartCode = (bytes.getInt(index) << 24) | (bytes.getInt(index + 1) << 16)
                            | (bytes.getInt(index + 2) << 8) | bytes.getInt(index + 3);
                    // A system header is only skipped when its 0x000001BB start code is present.
                    // Its 12 fixed bytes are passed over before the per-stream entries.
                    if (systemHeaderStartCode == 0x000001BB) {
                        if (!checkSize(index, 12, size, "PES Header[9-2-system_header]"))
                            return false;
                        index += 12;
                        while (true) {
                            if (!checkSize(index, 1, size, "PES Header[9-2-nextbits () == '1']"))
                                return false;
                            if (bytes.get(index) != 128)
                                break;
                            if (!checkSize(index, 3, size, "PES Header[9-2-system_header_loop]"))
                                return false;
                            index += 3;
                        }
                    }
                }
                if (programPacketSequenceCounterFlag == 1) {
                    if (!checkSize(index, 2, size, "PES Header[9-3]"))
                        return false;
                    index += 2;
                }
                if (pStdBufferFlag == 1) {
                    if (!checkSize(index, 2, size, "PES Header[9-4]"))
                        return false;
                    index += 2;
                }
                // The 7-bit field length excludes its own byte, hence the +1 when skipping.
                if (pesExtensionFlag2 == 1) {
                    if (!checkSize(index, 1, size, "PES Header[9-5]"))
                        return false;
                    byte pesExtensionFieldLength = (byte)(bytes.get(index) & 0x7F);
                    if (!checkSize(index, Utils.intCast(pesExtensionFieldLength) + 1, size, "PES Header[9-5]"))
                        return false;
                    index += Utils.intCast(pesExtensionFieldLength) + 1;
                }
            }

            // Header stuffing bytes are 0xFF, up to the end of the header (PES_header_data_length at
            // offset 8). A run of 32 or more is rejected.
            int stuffingByteCount = 0;
            while (index + stuffingByteCount < Math.min(size, 9 + bytes.getInt(8)) && (bytes.get(index + stuffingByteCount) & 0xFF) == 255) {
                stuffingByteCount++;
            }
            index += stuffingByteCount;
            if (showLog)
                Utils.log("stuffing_byte_count[" + Integer.toString(stuffingByteCount) + "]");
            if (stuffingByteCount >= 32) {
                Utils.log("error : stuffing_byte size over 32 [" + Integer.toString(stuffingByteCount) + "]");
                return false;
            }
            if (showLog)
                Utils.log("PES_packet_data_byte payload Index[0x" + Integer.toHexString(index) + "]");
        } else if (!is_program_stream_map(streamId) &&
                !is_private_stream_2(streamId) &&
                !is_ECM_stream(streamId) &&
                !is_EMM_stream(streamId) &&
                !is_program_stream_directory(streamId) &&
                !is_DSMCC_stream(streamId) &&
                !is_H_222_1_type_E(streamId)) {
            // Stream ids without the optional header end up here. Padding is skipped silently and
            // the others are logged as unsupported. Either way the payload is not parsed, and the
            // unit still needs a PTS below, which this branch never sets.
            if (!is_padding_stream(streamId)) {
                Utils.log("error not support stream_id[" + Integer.toHexString(streamId) + "]");
            }
            skipNal = true;
        }

        List<AACFrameInfo> frameInfos = null;
        if (skipNal) {
            Utils.log("NalUnit skip : stream_id[0x" + Integer.toHexString(streamId) + "]");
        } else if (isAudio) {
            // Only used for the log line after the loop.
            int audioSize = bytes.size() - index;

            frameInfos = new ArrayList<>();
            // Walks back-to-back ADTS frames, each located from the previous frame's frame_length.
            // The loop ends on a missing 0xFFF sync, a zero frame length, or reaching the end of
            // the buffer.
            while (index < bytes.size()) {
                GetBit getBit = new GetBit(bytes.sliceArray(index, bytes.size()));
                // A fresh bit reader is made on the remainder at each frame, so every header is
                // read from bit 0 of its own frame.
                short syncByte = getBit.readU16(12);
                if (showLog) {
                    Utils.log("ADTS : syncByte [0x" + Integer.toHexString(syncByte) + "]");
                }
                if (syncByte != 0xFFF) {
                    Utils.log("not ADTS byte");
                    break;
                }
                byte MPEGVersion = getBit.readBit1();
                byte Layer = getBit.readU8(2);
                byte ProtectionAbsent = getBit.readBit1();
                if (showLog) {
                    Utils.log("ADTS : MPEGVersion [0x" + Integer.toHexString(MPEGVersion) + "]" +
                            "\nLayer [0x" + Integer.toHexString(Layer) + "]" +
                            "\nProtectionAbsent [0x" + Integer.toHexString(ProtectionAbsent) + "]");
                }

                byte Profile = getBit.readU8(2);
                byte SamplingFrequencyIndex = getBit.readU8(4);
                byte PrivateBit = getBit.readBit1();
                byte ChannelConfiguration = getBit.readU8(3);
                byte Originality = getBit.readBit1();
                byte Home = getBit.readBit1();
                byte CopyrightID1 = getBit.readBit1();
                byte CopyrightID2 = getBit.readBit1();
                if (showLog) {
                    Utils.log("ADTS : Profile [0x" + Integer.toHexString(Profile) + "]" +
                            "\nSamplingFrequencyIndex [" + Integer.toString(AACFrameInfo.aacFreq[SamplingFrequencyIndex]) + " hz][0x" + Integer.toHexString(SamplingFrequencyIndex) + "]" +
                            "\nPrivateBit [0x" + Integer.toHexString(PrivateBit) + "]" +
                            "\nChannelConfiguration [0x" + Integer.toHexString(ChannelConfiguration) + "]" +
                            "\nOriginality [0x" + Integer.toHexString(Originality) + "]" +
                            "\nHome [0x" + Integer.toHexString(Home) + "]" +
                            "\nCopyrightID1 [0x" + Integer.toHexString(CopyrightID1) + "]" +
                            "\nCopyrightID2 [0x" + Integer.toHexString(CopyrightID2) + "]\n");
                }

                // frame_length is 13 bits and includes the header itself. The CRC bits are read
                // even when protection_absent says there are none; in that case they are just the
                // next payload bytes.
                int FrameLength = getBit.readU32(13);
                int BufferfullnessValue = getBit.readU32(11);
                byte AACframes = getBit.readU8(2);
                short CRC = getBit.readU16(16);
                if (showLog) {
                    Utils.log("ADTS : FrameLength [" + Integer.toString(FrameLength) + "]" +
                            "\nMaxBitReservoir [" + Integer.toString(BufferfullnessValue) + "]" +
                            "\nAACframes [" + Integer.toString(AACframes + 1) + "]" +
                            "\nCRC [0x" + Integer.toHexString(CRC) + "]");
                }

                // A zero length would leave index unchanged and loop forever, so it ends parsing
                // instead.
                if (FrameLength <= 0) {
                    Utils.log("error frame length : " + Integer.toString(FrameLength));
                    break;
                }
                int nextFramePos = index + FrameLength;

                if (showLog) {
                    Utils.log("next frame : " + Integer.toString(nextFramePos) + " / " + Integer.toString(bytes.size()));
                }
                // A frame that runs past the unit is logged and not stored. index still jumps past
                // the end, which ends the loop.
                if (nextFramePos <= bytes.size()) {
                    ByteArray value = bytes.sliceArray(index, nextFramePos);
                    AACFrameInfo frameInfo = new AACFrameInfo();
                    frameInfo.mpegVersion = MPEGVersion;
                    frameInfo.layer = Layer;
                    frameInfo.protectionAbsent = ProtectionAbsent;
                    frameInfo.profile = Profile;
                    frameInfo.samplingFrequencyIndex = SamplingFrequencyIndex;
                    frameInfo.privateBit = PrivateBit;
                    frameInfo.channelConfiguration = ChannelConfiguration;
                    frameInfo.originality = Originality;
                    frameInfo.home = Home;
                    frameInfo.copyrightID1 = CopyrightID1;
                    frameInfo.copyrightID2 = CopyrightID2;
                    frameInfo.frameLength = FrameLength;
                    frameInfo.maxBitReservoir = BufferfullnessValue;
                    frameInfo.aacFrames = AACframes;
                    frameInfo.bytes = value;

                    frameInfos.add(frameInfo);
                } else {
                    Utils.log("error over frame : " + Integer.toString(nextFramePos) + " / " + Integer.toString(bytes.size()));
                }

                index = nextFramePos;
            }

            if (showLog) {
                Utils.log("pts (" + (isAudio ? "sound" : "video") + ") " + Long.toString(pts) + " byteSize [" + Integer.toString(audioSize) + "] frameSize [" + Integer.toString(frameInfos.size()) + "]");
            }
            // null rather than an empty list marks a PES with no usable ADTS frame.
            if (frameInfos.size() <= 0) {
                frameInfos = null;
            }
        } else {
            // The local class is declared before the local variable of the same name, so inside it
            // nalUnitData still refers to the shared NalUnit field.
            class InnerFunction {
                public void nalUnitAnalysis(int lastBodyIndex, int index) {

                    // The first byte of a NAL unit is its header: the forbidden bit, a 2-bit
                    // nal_ref_idc and a 5-bit nal_unit_type. Only the bytes after it are passed
                    // on.
                    byte forbiddenZeroBit = (byte)((bytes.getInt(lastBodyIndex) & 0x80) >> 7);
                    byte nalRefIdc = (byte)((bytes.getInt(lastBodyIndex) & 0x60) >> 5);
                    byte nalUnitType = (byte)((bytes.getInt(lastBodyIndex) & 0x1F));
                    if (showLog) {
                        Utils.log("nal_unit_type [0x" + Integer.toHexString(nalUnitType) + "]\n" +
                                "nal_ref_idc [0x" + Integer.toHexString(nalRefIdc) + "]\n" +
                                "forbidden_zero_bit [0x" + Integer.toHexString(forbiddenZeroBit) + "]");
                    }
                    ++lastBodyIndex;
                    ByteArray body = bytes.sliceArray(lastBodyIndex, index);
                    nalUnitData.analysis(body, nalUnitType);
                }
            }
            InnerFunction nalUnitData = new InnerFunction();

            // Marks the first byte after the most recent start code, or -1 until one has been
            // seen. Bytes before the first start code are never analysed.
            int lastBodyIndex = -1;
            // Four bytes of look-ahead are needed for the 4-byte start code, so the scan stops 4
            // bytes before the end.
            while (index + 4 < size) {
                if (bytes.get(index) == 0) {// `00`
                    byte next1 = bytes.get(index + 1);
                    byte next2 = bytes.get(index + 2);
                    byte next3 = bytes.get(index + 3);
                    int skip = 0;
                    // The 3-byte test comes first. With 00 00 00 01 it fails because next2 is 0,
                    // so the 4-byte case is still recognised.
                    if (next1 == 0 && next2 == 1) {// `00 00 01`
                        skip = 3;
                    } else if (next1 == 0 && next2 == 0 && next3 == 1) {// `00 00 00 01`
                        skip = 4;
                    }
                    if (skip != 0) {
                        index += skip;
                        // The previous unit ends where this start code began. For example, 00 00
                        // 00 01 09 F0 00 00 01 gives lastBodyIndex 4, then at offset 6 index
                        // becomes 9 and the unit [4, 6) is analysed: header 0x09 and body F0.
                        if (lastBodyIndex != -1 && (index - lastBodyIndex - skip) > 0) {
                            nalUnitData.nalUnitAnalysis(lastBodyIndex, index - skip);
                        }
                        // Skipping the start code with continue avoids scanning its own zero bytes
                        // again as the start of another code.
                        lastBodyIndex = index;
                        continue;
                    }
                }
                index++;
            }
            // The last unit has no following start code, so it runs to where the scan stopped.
            if (lastBodyIndex != -1 && (index - lastBodyIndex) > 0) {
                nalUnitData.nalUnitAnalysis(lastBodyIndex, index);
            }
        }

        // A unit without a PTS fails the whole analysis. A PTS that decodes to 0 is treated the
        // same way, because 0 is also the initial value.
        if (pts == 0) {
            Utils.log("error : pts が含まれていません");
            return false;
        }

        FrameInfo info = new FrameInfo();
        info.pts = pts;
        info.frameCount = pesCount;
        // This is whatever wallclock the NAL parsing of this PES left in the shared NalUnit, or
        // null for audio and for units without one.
        info.wallclock = nalUnitData.wallclock;
        info.aacFrameInfos = frameInfos;

        // Inserts after the last entry whose PTS is less than or equal to the new one, so equal
        // PTS values keep arrival order. For example, with [100, 300] a new 200 goes in at
        // position 1.
        index = frameInfoList.size() - 1;
        Boolean result = false;
        while (index >= 0) {
            FrameInfo frameInfo = frameInfoList.get(index);
            if (frameInfo.pts <= info.pts) {
                frameInfoList.add(index + 1, info);
                result = true;
                break;
            }
            index--;
        }
        if (!result) {
            // Reached when the list is empty or every existing PTS is larger.
            frameInfoList.add(0, info);
        }

        // Cleared so that the next PES cannot inherit this one's wallclock.
        nalUnitData.wallclock = null;

        return true;
    }

    /**
     * These helpers test a stream_id against the PES stream_id values and ranges used in the
     * branch choices above.
     */
    private Boolean is_program_stream_map(byte streamId) {
        return streamId == 0xbc;
    }
    private Boolean is_private_stream_1(byte streamId) {
        return streamId == 0xbd;
    }
    private Boolean is_padding_stream(byte streamId) {
        return streamId == 0xbe;
    }
    private Boolean is_private_stream_2(byte streamId) {
        return streamId == 0xbf;
    }
    private Boolean is_audio_stream_number_x(byte streamId) {
        return (streamId & 0xe0) == 0xc0;
    }
    private Boolean is_video_stream_number_x(byte streamId) {
        return (streamId & 0xf0) == 0xe0;
    }
    private Boolean is_ECM_stream(byte streamId) {
        return streamId == 0xf0;
    }
    private Boolean is_EMM_stream(byte streamId) {
        return streamId == 0xf1;
    }
    private Boolean is_DSMCC_stream(byte streamId) {
        return streamId == 0xf2;
    }
    private Boolean is_ISO_IEC_13522_stream(byte streamId) {
        return streamId == 0xf3;
    }
    private Boolean is_H_222_1_type_A(byte streamId) {
        return streamId == 0xf4;
    }
    private Boolean is_H_222_1_type_B(byte streamId) {
        return streamId == 0xf5;
    }
    private Boolean is_H_222_1_type_C(byte streamId) {
        return streamId == 0xf6;
    }
    private Boolean is_H_222_1_type_D(byte streamId) {
        return streamId == 0xf7;
    }
    private Boolean is_H_222_1_type_E(byte streamId) {
        return streamId == 0xf8;
    }
    private Boolean is_ancillary_stream(byte streamId) {
        return streamId == 0xf9;
    }
    private Boolean is_SL_packetized_stream(byte streamId) {
        return streamId == 0xfa;
    }
    private Boolean is_FlexMux_stream(byte streamId) {
        return streamId == 0xfb;
    }
    private Boolean is_reserved_data_stream(byte streamId) {
        return Utils.intCast(streamId) >= 0xfc && Utils.intCast(streamId) <= 0xfe;
    }
    private Boolean is_program_stream_directory(byte streamId) {
        return streamId == 0xff;
    }

    /**
     * Used only to label PES log lines, via getStreamType.
     */
    enum StreamCategory {
        Video,  // 動画
        Audio,  // 音声
        Etc     // 不明
    }

    /**
     * One reassembled payload unit for a PID: the payload bytes of consecutive packets are joined
     * in packet order until the next payload_unit_start on that PID.
     */
    class PayloadData {
        public PayloadData(short pid, int index) {
            PID = pid;
            startIndex = index;
        }
        short PID;
        int startIndex = 0;
        /**
         * Starts empty. analysis() relies on isEmpty to tell whether a unit start should open a
         * new entry.
         */
        ByteArray data = new ByteArray(new byte[]{});
    }
}
