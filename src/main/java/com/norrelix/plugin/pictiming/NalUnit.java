package com.norrelix.plugin.pictiming;

import java.util.Arrays;

/**
 * Reads the H.264 NAL units that carry timing. The sequence parameter set gives the VUI timing
 * info, the HRD parameters and pic_struct_present_flag (kept in SpsData), and from them the frame
 * rate. The picture timing SEI message then gives the clock timestamp of its picture, the wall
 * clock. The SPS read last stays in force for the SEI messages that follow it.
 */
public class NalUnit {
    static final byte NAL_UNIT_TYPE_SEI = 6;
    static final byte NAL_UNIT_TYPE_SPS = 7;
    static final int SEI_PAYLOAD_TYPE_PIC_TIMING = 1;

    /**
     * NumClockTS for pic_struct 0 to 8 (H.264 Table D-1). 9 to 15 are reserved.
     */
    static final int[] NUM_CLOCK_TS = {1, 1, 1, 2, 2, 3, 3, 2, 3};

    /**
     * profile_idc values whose SPS carries chroma_format_idc, bit depths and scaling matrices.
     */
    static final int[] CHROMA_PROFILE_IDC = {100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};

    private boolean showLog;

    /**
     * Frames per second from the last SPS with timing info, null until one has been read.
     */
    public Double framerate = null;
    /**
     * Time of day in milliseconds of the last pic_timing clock timestamp, null when none was read.
     */
    public Long wallclock = null;

    private SpsData spsData = null;

    // A clock timestamp with full_timestamp_flag 0 may leave out seconds, minutes and hours; those
    // keep the values of the previous clock timestamp.
    private long secondsValue = 0;
    private long minutesValue = 0;
    private long hoursValue = 0;

    public NalUnit(boolean showLog) {
        this.showLog = showLog;
    }

    /**
     * body is the NAL unit without its header byte, emulation prevention bytes still in it. Only
     * SPS (7) and SEI (6) units are read; other types are left alone.
     */
    public void analysis(ByteArray body, byte nalUnitType) {
        if (nalUnitType == NAL_UNIT_TYPE_SPS) {
            // Emulation prevention bytes are dropped first, because left in they would shift every
            // bit after them.
            analysisSps(toRbsp(body));
        } else if (nalUnitType == NAL_UNIT_TYPE_SEI) {
            analysisSei(toRbsp(body));
        }
    }

    /**
     * Drops each emulation_prevention_three_byte, the 03 that follows two zero bytes (H.264 7.4.1).
     */
    static ByteArray toRbsp(ByteArray body) {
        byte[] rbsp = new byte[body.size()];
        int size = 0;
        int zeroCount = 0;
        for (int i = 0; i < body.size(); i++) {
            int value = body.getInt(i);
            // 00 00 03 01 becomes 00 00 01. The count restarts after a dropped 03, so the 03 never
            // counts as a zero and a 00 right after it starts a new run.
            if (zeroCount >= 2 && value == 3) {
                zeroCount = 0;
                continue;
            }
            rbsp[size++] = (byte) value;
            zeroCount = (value == 0) ? zeroCount + 1 : 0;
        }
        // The buffer was sized for the case where nothing is dropped, and copyOf trims it to the
        // bytes kept.
        return new ByteArray(Arrays.copyOf(rbsp, size));
    }

    /**
     * seq_parameter_set_data (H.264 7.3.2.1.1) up to the VUI. A unit cut short before
     * pic_struct_present_flag is dropped and the previous SPS stays in force.
     */
    private void analysisSps(ByteArray rbsp) {
        GetBit bit = new GetBit(rbsp);
        // readU8 returns a signed byte, so 8-bit values such as 244 need intCast before they are
        // compared.
        int profileIdc = Utils.intCast(bit.readU8(8));
        bit.readU8(8); // constraint_set0..5_flag, reserved_zero_2bits
        bit.readU8(8); // level_idc
        bit.readUE(); // seq_parameter_set_id
        // This loop only tests membership: the chroma fields are read at most once, and then it
        // breaks.
        for (int chromaProfileIdc : CHROMA_PROFILE_IDC) {
            if (profileIdc != chromaProfileIdc) {
                continue;
            }
            long chromaFormatIdc = bit.readUE();
            if (chromaFormatIdc == 3) {
                bit.readBit1(); // separate_colour_plane_flag
            }
            bit.readUE(); // bit_depth_luma_minus8
            bit.readUE(); // bit_depth_chroma_minus8
            bit.readBit1(); // qpprime_y_zero_transform_bypass_flag
            if (bit.readBit1() == 1) { // seq_scaling_matrix_present_flag
                // There are twelve lists only for chroma_format_idc 3. The first six are 4x4 lists
                // of 16 entries and the rest are 8x8 lists of 64.
                int listCount = (chromaFormatIdc != 3) ? 8 : 12;
                for (int i = 0; i < listCount; i++) {
                    if (bit.readBit1() == 1) { // seq_scaling_list_present_flag[i]
                        skipScalingList(bit, i < 6 ? 16 : 64);
                    }
                }
            }
            break;
        }
        bit.readUE(); // log2_max_frame_num_minus4
        long picOrderCntType = bit.readUE();
        if (picOrderCntType == 0) {
            bit.readUE(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            bit.readBit1(); // delta_pic_order_always_zero_flag
            bit.readSE(); // offset_for_non_ref_pic
            bit.readSE(); // offset_for_top_to_bottom_field
            long numRefFramesInPicOrderCntCycle = bit.readUE();
            // The overrun test stops a count read from garbage, which can be near 2^32, from
            // spinning long after the data ends.
            for (long i = 0; i < numRefFramesInPicOrderCntCycle && !bit.isOverrun(); i++) {
                bit.readSE(); // offset_for_ref_frame[i]
            }
        }
        bit.readUE(); // max_num_ref_frames
        bit.readBit1(); // gaps_in_frame_num_value_allowed_flag
        bit.readUE(); // pic_width_in_mbs_minus1
        bit.readUE(); // pic_height_in_map_units_minus1
        if (bit.readBit1() == 0) { // frame_mbs_only_flag
            bit.readBit1(); // mb_adaptive_frame_field_flag
        }
        bit.readBit1(); // direct_8x8_inference_flag
        if (bit.readBit1() == 1) { // frame_cropping_flag
            bit.readUE(); // frame_crop_left_offset
            bit.readUE(); // frame_crop_right_offset
            bit.readUE(); // frame_crop_top_offset
            bit.readUE(); // frame_crop_bottom_offset
        }
        // Each unit gets a fresh SpsData, so fields of an earlier SPS never carry into this one.
        SpsData sps = new SpsData();
        if (bit.readBit1() == 1) { // vui_parameters_present_flag
            analysisVui(bit, sps);
        }
        // This is checked once, after all reads, so a cut unit leaves spsData and framerate as
        // they were.
        if (bit.isOverrun()) {
            Utils.log("SPS : data ends before the VUI timing fields [" + Integer.toString(rbsp.size()) + " bytes]");
            return;
        }
        // spsData is replaced even without timing info, while framerate then keeps its previous
        // value.
        spsData = sps;
        // A clock tick is half a frame period (H.264 E.2.1: 30000/1001 Hz frames with time_scale
        // 60000 and num_units_in_tick 1001), so one frame lasts two ticks.
        if (sps.num_units_in_tick > 0 && sps.time_scale > 0) {
            framerate = (double) sps.time_scale / (2.0 * sps.num_units_in_tick);
        }
        if (showLog) {
            Utils.log("SPS : num_units_in_tick [" + Long.toString(sps.num_units_in_tick) + "] time_scale [" + Long.toString(sps.time_scale) + "]" +
                    "\nnal_hrd_parameters_present_flag [" + Integer.toString(sps.nal_hrd_parameters_present_flag) + "] vcl_hrd_parameters_present_flag [" + Integer.toString(sps.vcl_hrd_parameters_present_flag) + "]" +
                    "\npic_struct_present_flag [" + Integer.toString(sps.pic_struct_present_flag) + "] framerate [" + (framerate == null ? "null" : framerate.toString()) + "]");
        }
    }

    /**
     * scaling_list (H.264 7.3.2.1.1.1): only read past, its values are not needed here.
     */
    private void skipScalingList(GetBit bit, int sizeOfScalingList) {
        long lastScale = 8;
        long nextScale = 8;
        for (int j = 0; j < sizeOfScalingList; j++) {
            if (nextScale != 0) {
                long deltaScale = bit.readSE();
                // Java % keeps the sign of the dividend, so adding 256 keeps the result in 0..255.
                // For example, lastScale 8 with delta -10 gives 254.
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            // Once nextScale is 0, no more deltas are read and the rest of the list repeats
            // lastScale.
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    /**
     * vui_parameters (H.264 E.1.1) up to pic_struct_present_flag; the bitstream restriction fields
     * after it are not needed.
     */
    private void analysisVui(GetBit bit, SpsData sps) {
        if (bit.readBit1() == 1) { // aspect_ratio_info_present_flag
            if (Utils.intCast(bit.readU8(8)) == 255) { // aspect_ratio_idc == Extended_SAR
                bit.readU16(16); // sar_width
                bit.readU16(16); // sar_height
            }
        }
        if (bit.readBit1() == 1) { // overscan_info_present_flag
            bit.readBit1(); // overscan_appropriate_flag
        }
        if (bit.readBit1() == 1) { // video_signal_type_present_flag
            bit.readU8(3); // video_format
            bit.readBit1(); // video_full_range_flag
            if (bit.readBit1() == 1) { // colour_description_present_flag
                bit.readU8(8); // colour_primaries
                bit.readU8(8); // transfer_characteristics
                bit.readU8(8); // matrix_coefficients
            }
        }
        if (bit.readBit1() == 1) { // chroma_loc_info_present_flag
            bit.readUE(); // chroma_sample_loc_type_top_field
            bit.readUE(); // chroma_sample_loc_type_bottom_field
        }
        if (bit.readBit1() == 1) { // timing_info_present_flag
            sps.num_units_in_tick = Utils.longCast(bit.readU32(32));
            sps.time_scale = Utils.longCast(bit.readU32(32));
            bit.readBit1(); // fixed_frame_rate_flag
        }
        sps.nal_hrd_parameters_present_flag = bit.readBit1();
        if (sps.nal_hrd_parameters_present_flag == 1) {
            analysisHrd(bit, sps);
        }
        sps.vcl_hrd_parameters_present_flag = bit.readBit1();
        if (sps.vcl_hrd_parameters_present_flag == 1) {
            analysisHrd(bit, sps);
        }
        // low_delay_hrd_flag is present only when at least one HRD was read.
        if (sps.nal_hrd_parameters_present_flag == 1 || sps.vcl_hrd_parameters_present_flag == 1) {
            bit.readBit1(); // low_delay_hrd_flag
        }
        sps.pic_struct_present_flag = bit.readBit1();
    }

    /**
     * hrd_parameters (H.264 E.1.2). NAL and VCL HRD carry the same lengths (E.2.2), so the second
     * one read simply repeats them.
     */
    private void analysisHrd(GetBit bit, SpsData sps) {
        // cpb_cnt is 1 or more. The loop below also stops on overrun, because a garbage count can
        // be huge.
        sps.cpb_cnt = bit.readUE() + 1; // cpb_cnt_minus1
        bit.readU8(4); // bit_rate_scale
        bit.readU8(4); // cpb_size_scale
        for (long i = 0; i < sps.cpb_cnt && !bit.isOverrun(); i++) {
            bit.readUE(); // bit_rate_value_minus1[i]
            bit.readUE(); // cpb_size_value_minus1[i]
            bit.readBit1(); // cbr_flag[i]
        }
        // The three delay lengths are coded minus one, so 5 bits give 1 to 32. time_offset_length
        // is coded as is, 0 to 31, and 0 means there is no time_offset field.
        sps.initial_cpb_removal_delay_length = bit.readU8(5) + 1;
        sps.cpb_removal_delay_length = bit.readU8(5) + 1;
        sps.dpb_output_delay_length = bit.readU8(5) + 1;
        sps.time_offset_length = bit.readU8(5);
    }

    /**
     * sei_rbsp (H.264 7.3.2.3): payloadType and payloadSize each add up FF bytes plus one last
     * byte. Messages are byte aligned and end before the byte holding rbsp_stop_one_bit, the last
     * non-zero byte.
     */
    private void analysisSei(ByteArray rbsp) {
        int stopByteIndex = rbsp.size() - 1;
        // An all-zero payload leaves stopByteIndex at -1, and no message is read.
        while (stopByteIndex >= 0 && rbsp.get(stopByteIndex) == 0) {
            stopByteIndex--;
        }
        int index = 0;
        while (index < stopByteIndex) {
            int payloadType = 0;
            while (index < stopByteIndex && rbsp.getInt(index) == 0xFF) {
                payloadType += 255;
                index++;
            }
            // This may read the stop byte itself; the check below then ends parsing.
            payloadType += rbsp.getInt(index++);
            int payloadSize = 0;
            while (index < stopByteIndex && rbsp.getInt(index) == 0xFF) {
                payloadSize += 255;
                index++;
            }
            if (index >= stopByteIndex) {
                Utils.log("SEI : message header cut short, payloadType [" + Integer.toString(payloadType) + "]");
                return;
            }
            payloadSize += rbsp.getInt(index++);
            // The payload must end at or before the stop byte.
            if (index + payloadSize > stopByteIndex) {
                Utils.log("SEI : payload cut short, payloadType [" + Integer.toString(payloadType) + "] payloadSize [" + Integer.toString(payloadSize) + "]");
                return;
            }
            if (showLog) {
                Utils.log("SEI : payloadType [" + Integer.toString(payloadType) + "] payloadSize [" + Integer.toString(payloadSize) + "]");
            }
            if (payloadType == SEI_PAYLOAD_TYPE_PIC_TIMING) {
                // The reader covers the payload alone, so reading past it marks overrun instead of
                // running into the next message.
                analysisPicTiming(new GetBit(rbsp.sliceArray(index, index + payloadSize)));
            }
            index += payloadSize;
        }
    }

    /**
     * pic_timing (H.264 D.1.3). The first clock timestamp present becomes the wall clock,
     * clockTimestamp = ((hH * 60 + mM) * 60 + sS) * time_scale
     * + nFrames * (num_units_in_tick * (1 + nuit_field_based_flag)) + tOffset (D.2.3),
     * converted from time_scale units to milliseconds.
     */
    private void analysisPicTiming(GetBit bit) {
        SpsData sps = spsData;
        if (sps == null) {
            Utils.log("pic_timing : no SPS read before it");
            return;
        }
        if (sps.nal_hrd_parameters_present_flag == 1 || sps.vcl_hrd_parameters_present_flag == 1) {
            // These fields are present whenever either HRD was in the SPS. They must be read past
            // even though they are unused, and their lengths come from that SPS.
            bit.readU32(sps.cpb_removal_delay_length); // cpb_removal_delay
            bit.readU32(sps.dpb_output_delay_length); // dpb_output_delay
        }
        if (sps.pic_struct_present_flag != 1) {
            return;
        }
        int picStruct = bit.readU8(4);
        // 4 bits give 0 to 15. Values past the table are reserved, and the rest of the message
        // cannot be sized.
        if (picStruct >= NUM_CLOCK_TS.length) {
            Utils.log("pic_timing : reserved pic_struct [" + Integer.toString(picStruct) + "]");
            return;
        }
        // Starting from the carried values means fields left out keep those of the previous
        // timestamp.
        long seconds = secondsValue;
        long minutes = minutesValue;
        long hours = hoursValue;
        Long clockTimestamp = null;
        for (int i = 0; i < NUM_CLOCK_TS[picStruct]; i++) {
            if (bit.readBit1() == 0) { // clock_timestamp_flag[i]
                // A timestamp whose flag is 0 has no further fields.
                continue;
            }
            bit.readU8(2); // ct_type
            byte nuitFieldBasedFlag = bit.readBit1();
            bit.readU8(5); // counting_type
            byte fullTimestampFlag = bit.readBit1();
            bit.readBit1(); // discontinuity_flag
            bit.readBit1(); // cnt_dropped_flag
            long nFrames = Utils.intCast(bit.readU8(8));
            if (fullTimestampFlag == 1) {
                seconds = bit.readU8(6);
                minutes = bit.readU8(6);
                hours = bit.readU8(5);
            } else if (bit.readBit1() == 1) { // seconds_flag
                seconds = bit.readU8(6);
                if (bit.readBit1() == 1) { // minutes_flag
                    minutes = bit.readU8(6);
                    if (bit.readBit1() == 1) { // hours_flag
                        hours = bit.readU8(5);
                    }
                }
            }
            long timeOffset = 0;
            if (sps.time_offset_length > 0) {
                // i(v): two's complement over time_offset_length bits.
                timeOffset = Utils.longCast(bit.readU32(sps.time_offset_length));
                // The top bit of the time_offset_length bits is the sign. With 5 bits, 30 becomes
                // 30 - 32 = -2.
                if ((timeOffset >> (sps.time_offset_length - 1)) == 1) {
                    timeOffset -= 1L << sps.time_offset_length;
                }
            }
            if (showLog) {
                Utils.log("pic_timing : clock timestamp [" + Integer.toString(i) + "] " + Long.toString(hours) + ":" + Long.toString(minutes) + ":" + Long.toString(seconds) +
                        " n_frames [" + Long.toString(nFrames) + "] nuit_field_based_flag [" + Integer.toString(nuitFieldBasedFlag) + "] time_offset [" + Long.toString(timeOffset) + "]");
            }
            // Only the first timestamp sets clockTimestamp. All of them are still read, so the
            // carried fields end at the last one and the overrun test covers the whole message.
            if (clockTimestamp == null) {
                clockTimestamp = ((hours * 60 + minutes) * 60 + seconds) * sps.time_scale
                        + nFrames * (sps.num_units_in_tick * (1 + nuitFieldBasedFlag)) + timeOffset;
            }
        }
        // On overrun nothing is kept: the carried fields and wallclock stay as they were.
        if (bit.isOverrun()) {
            Utils.log("pic_timing : payload ends inside the message");
            return;
        }
        secondsValue = seconds;
        minutesValue = minutes;
        hoursValue = hours;
        if (clockTimestamp == null) {
            return;
        }
        // This guards the division below against a time_scale of 0.
        if (sps.time_scale <= 0) {
            Utils.log("pic_timing : clock timestamp without time_scale in the SPS");
            return;
        }
        // For 1:00:00 with time_scale 60000, num_units_in_tick 1001, nuit_field_based_flag 1 and
        // n_frames 15: 216000000 + 15 * 2002 = 216030030, giving 3600500 ms. The product stays
        // below about 5e17, within long, and floorDiv rounds a negative result down.
        wallclock = Math.floorDiv(clockTimestamp * 1000, sps.time_scale);
        if (showLog) {
            Utils.log("pic_timing : wallclock [" + Utils.getWallclockString(wallclock) + "]");
        }
    }
}
