package com.norrelix.plugin.pictiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The TS samples are generated here, field by field after H.222.0 (PAT, PMT, PES), H.264 (SPS with
 * VUI and HRD, SEI pic_timing, Annex B start codes) and ISO 14496-3 (ADTS). The expected values
 * follow from the fields written:
 * - SPS: num_units_in_tick 1001, time_scale 60000. A frame lasts two ticks (H.264 E.2.1), so the
 *   frame rate is 60000 / 2002 = 29.97 fps.
 * - Frame 1, PTS 900000 (10 s at 90 kHz): full clock timestamp 12:34:56, n_frames 15,
 *   nuit_field_based_flag 1: 45296 s + 15 * 2002 / 60000 s = 45296500.5 ms, kept as 45296500.
 * - Frame 2, PTS 903003 (one frame = 3003 ticks later, with a DTS): only n_frames 16 is sent, the
 *   12:34:56 carries over: 45296000 + 533.87 ms = 45296533.
 * - Frame 3, PTS 906006: a PES without SEI, so its wall clock is null.
 * - Audio, PTS 901500, arriving last: two ADTS frames (AAC LC, 48 kHz, stereo), 17 bytes each.
 */
public class AnalysisMpeg2tsTest {
    /**
     * PIDs are 13 bits wide, so 0x1000 fits; stream() writes the top bits into the packet header
     * byte and the PSI fields.
     */
    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;

    @Test
    public void readsFramesPtsFrameRateAndPicTimingWallclock() {
        // The audio PES goes out last in the stream, so its frameCount is 4 even though its PTS
        // sorts it second.
        byte[] ts = stream(
                pes(0xE0, 900000L, null, cat(nal(0x67, sps()), nal(0x06, picTimingSei(true, 15)), nal(0x65, slice(300)))),
                pes(0xE0, 903003L, 900000L, cat(nal(0x06, picTimingSei(false, 16)), nal(0x41, slice(40)))),
                pes(0xE0, 906006L, 903003L, nal(0x41, slice(40))),
                pes(0xC0, 901500L, null, cat(adts(10), adts(10))));
        AnalysisMpeg2ts analysis = new AnalysisMpeg2ts(ts);
        assertTrue(analysis.analysis(true));

        // Sorted by PTS; frameCount is the order of the PES units in the stream.
        List<Long> pts = new ArrayList<>();
        List<Integer> frameCounts = new ArrayList<>();
        List<Long> wallclocks = new ArrayList<>();
        for (FrameInfo info : analysis.frameInfoList) {
            pts.add(info.pts);
            frameCounts.add(info.frameCount);
            wallclocks.add(info.wallclock);
        }
        assertEquals(Arrays.asList(900000L, 901500L, 903003L, 906006L), pts);
        assertEquals(Arrays.asList(1, 4, 2, 3), frameCounts);
        assertEquals(Arrays.asList(45296500L, null, 45296533L, null), wallclocks);
        assertEquals(60000.0 / 2002.0, analysis.mFrameRate, 1e-9);
        assertEquals(Long.valueOf(45296500L), analysis.startWallclock);
        // Last wall clock (list index 2) plus (4 PES - 2) frames of 2002 / 60000 s = 66.7 ms.
        assertEquals(Long.valueOf(45296533L + 66L), analysis.endWallclock);

        // Index 1 after the PTS sort is the audio PES at 901500.
        List<AACFrameInfo> aac = analysis.frameInfoList.get(1).aacFrameInfos;
        assertEquals(2, aac.size());
        // frame_length counts the 7-byte header: 7 + 10 = 17.
        assertEquals(17, aac.get(1).frameLength);
        // sampling_frequency_index 3 is 48 kHz in the ISO 14496-3 table.
        assertEquals(48000, AACFrameInfo.aacFreq[aac.get(1).samplingFrequencyIndex]);
    }

    @Test
    public void truncatedPacketFailsAndCutPicTimingGivesNoWallclock() {
        byte[] ts = stream(
                pes(0xE0, 900000L, null, cat(nal(0x67, sps()), nal(0x06, picTimingSei(true, 15)), nal(0x65, slice(40)))),
                pes(0xE0, 903003L, null, nal(0x41, slice(40))));
        // The last packet cut to 3 bytes: its 4-byte header is incomplete.
        AnalysisMpeg2ts truncated = new AnalysisMpeg2ts(Arrays.copyOf(ts, ts.length - 185));
        // Any failure leaves frameInfoList empty rather than partly filled.
        assertFalse(truncated.analysis(false));
        assertTrue(truncated.frameInfoList.isEmpty());

        // The pic_timing payload announces 15 bytes but only 10 arrive before the slice: the
        // clock timestamp ends inside seconds_value.
        byte[] cutSei = nal(0x06, Arrays.copyOf(picTimingSei(true, 15), 2 + 10));
        AnalysisMpeg2ts cut = new AnalysisMpeg2ts(stream(
                pes(0xE0, 900000L, null, cat(nal(0x67, sps()), cutSei, nal(0x65, slice(40))))));
        assertTrue(cut.analysis(false));
        assertEquals(1, cut.frameInfoList.size());
        assertNull(cut.frameInfoList.get(0).wallclock);
        assertNull(cut.startWallclock);
        // The frame rate comes from the SPS alone, so a broken SEI does not affect it.
        assertEquals(60000.0 / 2002.0, cut.mFrameRate, 1e-9);
    }

    @Test
    public void headerStuffingIsSkippedAndAnAdaptationOnlyLastPacketIsRead() {
        // The audio PES header carries two stuffing bytes before its ADTS frames, whose sync word
        // also begins with 0xFF.
        byte[] es = cat(adts(10), adts(10));
        // header_data_length 7 is 5 PTS bytes plus the 2 stuffing bytes; PES_packet_length counts
        // the 3 flag and length bytes plus those 7: 10 + es.length.
        byte[] audio = cat(new byte[]{0, 0, 1, (byte) 0xC0, 0, (byte) (10 + es.length), (byte) 0x80, (byte) 0x80, 7},
                timestamp(2, 901500L), new byte[]{(byte) 0xFF, (byte) 0xFF}, es);
        // The stream ends with a packet whose adaptation field fills it: length 183, flags, stuffing.
        byte[] adaptationOnly = new byte[188];
        Arrays.fill(adaptationOnly, (byte) 0xFF);
        // 0x47 sync, PID without payload_unit_start, 0x20 adaptation field only with no payload,
        // field length 183, flags 0, then 0xFF stuffing up to byte 188.
        System.arraycopy(new byte[]{0x47, (byte) (VIDEO_PID >> 8), (byte) VIDEO_PID, 0x20, (byte) 183, 0}, 0, adaptationOnly, 0, 6);
        AnalysisMpeg2ts analysis = new AnalysisMpeg2ts(cat(stream(
                pes(0xE0, 900000L, null, cat(nal(0x67, sps()), nal(0x06, picTimingSei(true, 15)), nal(0x65, slice(40)))),
                audio), adaptationOnly));
        assertTrue(analysis.analysis(true));

        List<AACFrameInfo> aac = analysis.frameInfoList.get(1).aacFrameInfos;
        assertEquals(2, aac.size());
        // A first frame of 17 bytes shows that the 0xFF stuffing was not taken for an ADTS sync
        // word.
        assertEquals(17, aac.get(0).frameLength);
    }

    // --- H.264 ---

    /** High profile 1920x1080 SPS, VUI with timing info, NAL HRD and pic_struct_present_flag. */
    public static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 100).u(8, 0).u(8, 40).ue(0);              // profile_idc, constraints, level_idc, sps id
        b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);            // 4:2:0, 8 bit, no scaling matrix
        b.ue(0).ue(0).ue(2);                            // log2_max_frame_num, poc type 0, poc lsb
        b.ue(1).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1); // refs, gaps, 120x68 MBs, frame_mbs_only, 8x8
        // frame_crop_bottom_offset 4 counts pairs of rows for 4:2:0 frame coding: 68 × 16 = 1088 -
        // 8 = 1080.
        b.u(1, 1).ue(0).ue(0).ue(0).ue(4);              // cropping 1088 -> 1080
        b.u(1, 1);                                      // vui_parameters_present_flag
        b.u(1, 1).u(8, 255).u(16, 1).u(16, 1);          // Extended_SAR 1:1
        b.u(1, 0);                                      // overscan
        b.u(1, 1).u(3, 5).u(1, 0).u(1, 1).u(8, 1).u(8, 1).u(8, 1); // video signal, BT.709
        b.u(1, 0);                                      // chroma_loc
        b.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);     // timing info, fixed_frame_rate_flag
        // bit_rate_scale 4 and cpb_size_scale 6: (3124 + 1) << (6 + 4) = 3,200,000 bit/s and (1562
        // + 1) << (4 + 6) = 1,600,512 bits; the trailing 0 is cbr_flag.
        b.u(1, 1).ue(0).u(4, 4).u(4, 6).ue(3124).ue(1562).u(1, 0); // NAL HRD, one CPB
        // Each delay field is 23 + 1 = 24 bits; picTimingSei writes its delays and time_offset
        // with exactly these widths, so the two must change together.
        b.u(5, 23).u(5, 23).u(5, 23).u(5, 24);          // delay lengths 24, time_offset_length 24
        b.u(1, 0).u(1, 0);                              // no VCL HRD, low_delay_hrd_flag
        b.u(1, 1).u(1, 0);                              // pic_struct_present_flag, no restrictions
        return b.trailing();
    }

    /**
     * SEI holding one pic_timing message. cpb_removal_delay 0 puts three zero bytes in a row, so
     * an emulation prevention byte goes into the NAL unit.
     */
    public static byte[] picTimingSei(boolean full, int nFrames) {
        Bits b = new Bits();
        // pic_struct 0 (a frame) means one clock timestamp, so the following fields appear once.
        b.u(24, 0).u(24, 2).u(4, 0);                    // cpb_removal_delay, dpb_output_delay, frame
        // nuit_field_based_flag 1 makes a frame last two ticks, the 2002 / 60000 s used for
        // n_frames.
        b.u(1, 1).u(2, 0).u(1, 1).u(5, 0);              // clock_timestamp_flag, ct_type, nuit, counting
        // full_timestamp_flag, discontinuity_flag, cnt_dropped_flag, n_frames.
        b.u(1, full ? 1 : 0).u(1, 0).u(1, 0).u(8, nFrames);
        if (full) {
            b.u(6, 56).u(6, 34).u(5, 12);               // seconds, minutes, hours
        } else {
            // seconds_flag 0 leaves out the minutes and hours flags too, so the decoder carries
            // 12:34:56 over from the previous frame.
            b.u(1, 0);                                  // seconds_flag
        }
        b.u(24, 0);                                     // time_offset
        byte[] payload = b.trailing();
        // payloadType 1 is pic_timing; payloadSize is a single byte, so the payload must stay
        // under 255 bytes; 0x80 is the SEI RBSP trailing bits.
        return cat(new byte[]{1, (byte) payload.length}, payload, new byte[]{(byte) 0x80});
    }

    public static byte[] slice(int size) {
        byte[] slice = new byte[size];
        // 0x5A never forms a 00 00 0x run, so slices need no emulation prevention and contain no
        // false start code.
        Arrays.fill(slice, (byte) 0x5A);
        return slice;
    }

    /** Annex B: 4-byte start code, NAL header, the RBSP with emulation prevention bytes. */
    public static byte[] nal(int header, byte[] rbsp) {
        ByteArray body = new ByteArray(rbsp);
        body.addEmulationPreventionThreeByte();
        return cat(new byte[]{0, 0, 0, 1, (byte) header}, body.mByte);
    }

    // --- AAC ---

    public static byte[] adts(int payloadSize) {
        int frameLength = 7 + payloadSize;
        Bits b = new Bits();
        // Syncword, ID 0 (MPEG-4), layer 0, protection_absent 1, which makes the header 7 bytes
        // with no CRC.
        b.u(12, 0xFFF).u(1, 0).u(2, 0).u(1, 1);         // MPEG-4, no CRC
        b.u(2, 1).u(4, 3).u(1, 0).u(3, 2).u(4, 0);      // AAC LC, 48 kHz, stereo
        // frame_length includes the header; 0x7FF buffer fullness; 0 means one raw data block.
        b.u(13, frameLength).u(11, 0x7FF).u(2, 0);
        byte[] payload = new byte[payloadSize];
        // The 0x21 fill contains no 0xFF, so no sync word can appear inside the payload.
        Arrays.fill(payload, (byte) 0x21);
        return cat(b.bytes(), payload);
    }

    // --- MPEG-2 TS ---

    public static byte[] pes(int streamId, long pts, Long dts, byte[] es) {
        byte[] header = dts == null
                ? cat(new byte[]{(byte) 0x80, (byte) 0x80, 5}, timestamp(2, pts))
                : cat(new byte[]{(byte) 0x80, (byte) 0xC0, 10}, timestamp(3, pts), timestamp(1, dts));
        // The audio length counts everything after the length field: the 8 header bytes + 2 × 17 =
        // 42 here.
        int length = streamId == 0xE0 ? 0 : header.length + es.length; // 0: unbounded video PES
        return cat(new byte[]{0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length}, header, es);
    }

    /** 33-bit time stamp with marker bits: 4-bit prefix, 3 + 15 + 15 bits. */
    private static byte[] timestamp(int prefix, long t) {
        // Bits 32..30 go to bits 3..1 of the first byte; for 900000 with prefix 2, the first byte
        // is 0x21.
        return new byte[]{(byte) ((prefix << 4) | ((t >> 29) & 0x0E) | 1), (byte) (t >> 22),
                (byte) (((t >> 14) & 0xFE) | 1), (byte) (t >> 7), (byte) (((t << 1) & 0xFE) | 1)};
    }

    /** PAT, PMT (H.264 on VIDEO_PID, ADTS on AUDIO_PID), then the video PES, then audio PES. */
    public static byte[] stream(byte[]... pesList) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // section_length 13 = 5 (tsid, version, section numbers) + 4 (program 1 → PMT_PID) + 4 CRC
        // bytes, which psi() fills in.
        byte[] pat = {0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0,
                0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0};
        // section_length 23 = 5 + 4 (PCR_PID, program_info_length) + 2 × 5 ES entries + 4 CRC;
        // 0x1B is H.264, 0x0F is ADTS AAC.
        byte[] pmt = {0x02, (byte) 0xB0, 23, 0, 1, (byte) 0xC1, 0, 0,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0, 0, 0, 0, 0};
        packets(ts, 0, psi(pat));
        packets(ts, PMT_PID, psi(pmt));
        for (byte[] pes : pesList) {
            // The PID is chosen from the stream_id at byte 3: 0xE0 goes to video and anything else
            // to audio.
            packets(ts, (pes[3] & 0xFF) == 0xE0 ? VIDEO_PID : AUDIO_PID, pes);
        }
        return ts.toByteArray();
    }

    /** 188-byte packets; the last one is filled up by an adaptation field of stuffing. */
    private static void packets(ByteArrayOutputStream ts, int pid, byte[] payload) {
        int counter = 0;
        for (int pos = 0; pos < payload.length; counter++) {
            int length = Math.min(184, payload.length - pos);
            ts.write(0x47);
            // payload_unit_start_indicator is set only on the packet that begins each payload.
            ts.write((pos == 0 ? 0x40 : 0) | (pid >> 8));
            ts.write(pid);
            // 0x10 is payload only; 0x30 adds an adaptation field for a short last packet.
            ts.write((length == 184 ? 0x10 : 0x30) | (counter & 0x0F));
            if (length < 184) {
                // The length byte plus the field fill 184 - length; for a 40-byte tail that is
                // 143, then a flags byte, 142 stuffing bytes and 40 payload bytes. At 183 the
                // field is just its length byte 0.
                ts.write(183 - length);
                if (length < 183) {
                    ts.write(0);
                    for (int i = 0; i < 182 - length; i++) {
                        ts.write(0xFF);
                    }
                }
            }
            ts.write(payload, pos, length);
            pos += length;
        }
    }

    /**
     * pointer_field 0, the section with its CRC_32 (MPEG-2: polynomial 0x04C11DB7, register
     * starting all ones, no reflection) in its last 4 bytes, then 0xFF to the end of the packet.
     */
    private static byte[] psi(byte[] section) {
        int crc = -1;
        for (int i = 0; i < section.length - 4; i++) {
            crc ^= (section[i] & 0xFF) << 24;
            // MSB first: shift left and XOR in the polynomial when the top bit falls out.
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        // The CRC is written big-endian into the section array itself, overwriting its last 4
        // bytes.
        for (int i = 0; i < 4; i++) section[section.length - 4 + i] = (byte) (crc >>> 24 - 8 * i);
        byte[] payload = new byte[184];
        Arrays.fill(payload, (byte) 0xFF);
        // pointer_field 0 puts the section right after it; at 184 bytes, each PSI fills exactly
        // one packet.
        payload[0] = 0;
        System.arraycopy(section, 0, payload, 1, section.length);
        return payload;
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Writes bits most significant first, with ue(v) Exp-Golomb codes as H.264 9.1 reads them. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current = 0;
        private int count = 0;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(long value) {
            // value + 1 written in length bits after length - 1 zeros: ue(0) is "1", ue(3) is 4 →
            // "00100".
            int length = 64 - Long.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        /** rbsp_trailing_bits (or the SEI payload's alignment): a one, then zeros. */
        byte[] trailing() {
            u(1, 1);
            // Pads with zeros up to the next byte boundary.
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
