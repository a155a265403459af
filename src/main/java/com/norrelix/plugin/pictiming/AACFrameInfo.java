/*
 * Public-field holder for one AAC frame's header values, length and raw bytes, with no logic.
 */
package com.norrelix.plugin.pictiming;

public class AACFrameInfo {
    public byte mpegVersion;
    public byte layer;
    public byte protectionAbsent;
    public byte profile;
    public byte samplingFrequencyIndex;
    public byte privateBit;
    public byte channelConfiguration;
    public byte originality;
    public byte home;
    public byte copyrightID1;
    public byte copyrightID2;
    public int frameLength;
    public byte aacFrames;
    public int maxBitReservoir;
    public ByteArray bytes;
    /**
     * Indexed by a 4-bit value 0 to 15: index 4 gives 44100, and 12 to 15 give -1.
     */
    public static int[] aacFreq = {96000, 88200, 64000, 48000, 44100,
            32000, 24000, 22050, 16000, 12000, 11025, 8000, -1, -1, -1, -1};

}
