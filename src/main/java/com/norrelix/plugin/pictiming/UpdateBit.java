/*
 * Edits a ByteArray bit by bit through a cursor (byteIndex, bitIndex; bit 0 is the most
 * significant). changeData overwrites from the cursor, appending zero bytes past the end;
 * insertData shifts the rest right to make room. insertBit totals inserted bits so updateIndex can
 * map pre-insert positions onto the shifted data.
 */
package com.norrelix.plugin.pictiming;

public class UpdateBit {
    public ByteArray bytes;
    public int byteIndex = 0;
    public int bitIndex = 0;
    public int insertBit = 0;

    boolean isUpdate = false;

    public UpdateBit(ByteArray byte8){
        bytes = byte8;
    }

    /**
     * e.g. byteIndex 5, bitIndex 6 and insertBit 3 give bit 9, normalised to byte 6, bit 1.
     */
    public void updateIndex(int byteIndex,int bitIndex) {
        this.byteIndex = byteIndex;
        this.bitIndex = bitIndex + insertBit;
        while (this.bitIndex < 0) {
            this.byteIndex--;
            this.bitIndex += 8;
        }
        while (8 <= this.bitIndex) {
            this.byteIndex++;
            this.bitIndex -= 8;
        }
    }

    static String getU8Radix2 (byte b) {
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }
    static String getU8Radix16 (byte b) {
        return String.format("%02X", b);
    }

    /**
     * Writes value's low bitCount bits MSB first, one byte chunk per pass: at bitIndex 6, 4 bits
     * 1011 put 10 in bits 6-7, then 11 in bits 0-1 of the next byte.
     */
    public void changeData(int bitCount, int value) {
        isUpdate = true;
        for (int n=0,nextBitCount;n<bitCount;n+=nextBitCount){

            //不足追 byte
            while(bytes.size() <= byteIndex) {
                byte[] valueArray = {0};
                bytes.join(new ByteArray(valueArray));
            }

            //看要修改的範圍是不是只在這 bitIndex 裡面
            if(8 < bitIndex + (bitCount-n)) {
                nextBitCount = 8 - bitIndex;
            }else {
                nextBitCount = bitCount - n;
            }

            int nextBitIndex = bitIndex + nextBitCount;

            //將value在nextBitCount範圍以外的bit歸零
            byte insertValue = (byte) (value >> (bitCount-n-nextBitCount));
            for(int j=0;j<8-nextBitCount;j++){
                insertValue &= ~(1<<(7-j));
            }

            insertValue = (byte)(insertValue << (8-nextBitIndex));

            byte keepRange = 0;
            //bitIndex以外的保持不變
            for (int j=0;j<8;j++){
                if(j<bitIndex || nextBitIndex<=j) {
                    keepRange |= 1 << (7-j);
                }
            }

            int newByte = insertValue | (bytes.get(byteIndex) & keepRange);
            bytes.set(byteIndex,(byte) newByte);

            bitIndex += nextBitCount;
            if(8<=bitIndex) {
                byteIndex++;
                bitIndex -= 8;
            }

        }
    }

    /**
     * Saves the tail from the cursor byte, writes value, rewrites the tail after it, then returns
     * the cursor to just after the inserted bits.
     */
    public void insertData(int bitCount, int value) {
        insertBit += bitCount;

        int tempBitIndex = bitIndex;

        ByteArray remainingBytes = bytes.sliceArray(byteIndex,bytes.size());
        if (remainingBytes.size() > 0) {
            // Clears bits before the cursor in the saved first byte, e.g. mask 0x1F at bit 3, so
            // only bits from the cursor on get moved.
            remainingBytes.set(0,(byte)( remainingBytes.get(0) & ( 0xff >> tempBitIndex )));
        }

        changeData(bitCount, value);
        int tempByteIndex = byteIndex;
        int afterBitIndex = bitIndex;

        for(int i=0;i<remainingBytes.size();i++) {
            if(i==0) {
                changeData(8-tempBitIndex,remainingBytes.get(0));
                continue;
            }

            changeData(8, (remainingBytes.get(i)));
        }
        byteIndex = tempByteIndex;
        bitIndex = afterBitIndex;
    }


}
