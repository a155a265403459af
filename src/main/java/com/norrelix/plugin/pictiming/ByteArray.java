/*
 * Mutable byte array wrapper: insert and join replace mByte with a longer copy, so references to
 * the old array go stale.
 */
package com.norrelix.plugin.pictiming;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ByteArray {
    public byte[] mByte;

    public ByteArray(byte[] byte8) {
        mByte = byte8;
    }

    public int size() {
        return mByte.length;
    }

    public byte get(int index) {
        return mByte[index];
    }

    public byte set(int index, byte value) {
        return mByte[index] = value;
    }

    /**
     * Index may equal the size to append at the end; any index outside 0..size returns silently
     * with no change.
     */
    public void insert(int index, byte value) {
        if (index < 0 || mByte.length < index) {
            return;
        }

        byte[] newList = new byte[mByte.length+1];
        if(index > 0) {
            System.arraycopy(mByte, 0, newList, 0, index);
        }
        newList[index] = value;
        System.arraycopy(mByte, index, newList, index+1, mByte.length - index );
        mByte = newList;
    }

    /**
     * Reads the byte as unsigned, so (byte)0xFF gives 255 rather than -1.
     */
    public int getInt(int index) {
        return Utils.intCast(mByte[index]);
    }

    public long getLong(int index) {
        return Utils.longCast(mByte[index]);
    }
    public ByteArray sliceArray(int iFrom, int iTo){
        return new ByteArray(Arrays.copyOfRange(mByte, iFrom, iTo));
    }

    /**
     * On a write error the stack trace prints and mByte stays unchanged.
     */
    public void join(ByteArray joinBat) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(mByte);
            stream.write(joinBat.mByte);
            mByte = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //遇到[0][0]後接[0]~[3]時，會插入節點變成[0][0][3][x]
    public void addEmulationPreventionThreeByte() {
        // Bound is rechecked each pass so inserted bytes are scanned too: 00 00 01 becomes 00 00
        // 03 01, and the next pair 00 03 no longer matches.
        for (int i = 0;i+2<mByte.length;i++) {
            if (mByte[i] == 0 && mByte[i + 1] == 0 &&
                    (mByte[i + 2] == 0 || mByte[i + 2] == 1 || mByte[i + 2] == 2 || mByte[i + 2] == 3)) {
                insert(i + 2, (byte) 3);
            }
        }
    }
    public boolean isEmpty() {
        return mByte.length == 0;
    }
}
