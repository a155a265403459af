package com.norrelix.plugin.pictiming;

/**
 * Reads a byte buffer bit by bit, most significant bit first (big-endian), as the ADTS header and
 * the H.264 syntax elements are written. Bits past the end read as 0 and mark the reader overrun,
 * so a caller can reject a header that was cut short instead of failing on the index.
 */
public class GetBit {
    private ByteArray mBytes;
    private int mBitIndex = 0;
    private boolean mOverrun = false;

    public GetBit(ByteArray byte8) {
        mBytes = byte8;
    }

    /**
     * bitCount is at most 32. For example, the bytes FF F1 read with 12 bits give 0xFFF.
     */
    private long readBits(int bitCount) {
        long value = 0;
        for (int n = 0; n < bitCount; n++) {
            int byteIndex = mBitIndex >> 3;
            int bit = 0;
            if (byteIndex < mBytes.size()) {
                // Bit 7 of each byte comes first. The final & 1 keeps only the wanted bit, even
                // when getInt gives a sign-extended value for bytes of 0x80 and above.
                bit = (mBytes.getInt(byteIndex) >> (7 - (mBitIndex & 7))) & 1;
            } else {
                mOverrun = true;
            }
            value = (value << 1) | bit;
            // The index also moves on past the end, so every later read overruns as well.
            mBitIndex++;
        }
        return value;
    }

    public byte readBit1() {
        return (byte) readBits(1);
    }

    public byte readU8(int bitCount) {
        // Values of 128 and above come back as negative bytes, so callers pass such fields through
        // Utils.intCast.
        return (byte) readBits(bitCount);
    }

    public short readU16(int bitCount) {
        return (short) readBits(bitCount);
    }

    /**
     * With 32 bits the result may be negative; Utils.longCast reads it as unsigned.
     */
    public int readU32(int bitCount) {
        return (int) readBits(bitCount);
    }

    /**
     * ue(v), the unsigned Exp-Golomb code of H.264 9.1: n leading zero bits, a one, then n bits.
     * For example 00111 gives 2^2 - 1 + 3 = 6. More than 31 leading zeros is no valid code and
     * marks the reader overrun.
     */
    public long readUE() {
        int leadingZeroBits = 0;
        while (readBits(1) == 0) {
            // Bits past the end read as 0, so without the overrun test this loop would never end
            // on a cut buffer.
            if (mOverrun || leadingZeroBits >= 31) {
                mOverrun = true;
                return 0;
            }
            leadingZeroBits++;
        }
        return (1L << leadingZeroBits) - 1 + readBits(leadingZeroBits);
    }

    /**
     * se(v), H.264 9.1.1: the codes 1, 2, 3, 4 ... map to 1, -1, 2, -2 ...
     */
    public long readSE() {
        long codeNum = readUE();
        if ((codeNum & 1) == 1) {
            // Odd codes are positive: 3 gives 2, and 4 gives -2.
            return (codeNum + 1) / 2;
        }
        return -(codeNum / 2);
    }

    public boolean isOverrun() {
        return mOverrun;
    }
}
