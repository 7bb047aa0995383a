/*
 * Growable circular FIFO of floats: write appends at writePos and wraps to index 0, while read and
 * peek copy from readPos, with peek leaving readPos unchanged. Equal positions mean empty.
 * getSize yields the number of floats stored and getFreeSpace the room left for writing. write
 * grows the array through ensureCapacity when the data would fill the room.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

public class FloatRingBuffer {

    private float[] buffer;
    private int readPos;
    private int writePos;

    public FloatRingBuffer(int capacity) {
        buffer = new float[capacity];
    }

    /**
     * Doubles the length until it reaches newCapacity (length 8 needing 9 becomes 16), then
     * unrolls the stored data so it starts at index 0.
     */
    private int ensureCapacity(int newCapacity) {
        if (newCapacity <= buffer.length) {
            return buffer.length;
        }
        int tmp = buffer.length;
        while (tmp < newCapacity) {
            tmp *= 2;
        }

        float[] tmpBuffer = new float[tmp];
        if (readPos == writePos) {
            readPos = writePos = 0;
        } else if (readPos < writePos) {
            int size = getSize();
            System.arraycopy(buffer, readPos, tmpBuffer, 0, size);
            readPos = 0;
            writePos = size;
        } else {
            // Wrapped case, e.g. length 8, readPos 6, writePos 2: elements 6–7 move to 0–1 and
            // elements 0–1 move to 2–3, leaving readPos 0 and writePos 4.
            int copied = buffer.length - readPos;
            System.arraycopy(buffer, readPos, tmpBuffer, 0, copied);
            System.arraycopy(buffer, 0, tmpBuffer, copied, writePos);
            writePos += copied;
            readPos = 0;
        }
        buffer = tmpBuffer;
        return buffer.length;
    }

    public void clear() {
        readPos = writePos = 0;
    }

    public int peek(float[] buff, int offset, int length) {
        return read(buff, offset, length, true);
    }

    public int read(float[] buff, int offset, int length, boolean peek) {
        if (buff == null || buff.length == 0 || length == 0) {
            return 0;
        }
        if (offset < 0 || length < 0 || offset >= buff.length) {
            throw new IllegalArgumentException(String.format("params error , offset = %s,length = %s,buff.length = %s", offset, length, buff.length));
        }

        // Clamps to the stored count and to the room after offset in buff, so a request for more
        // than is available returns fewer floats.
        length = Math.min(getSize(), length);
        length = Math.min(buff.length - offset, length);

        if (length > 0) {
            if (readPos <= writePos) {
                System.arraycopy(buffer, readPos, buff, offset, length);
                if (!peek) {
                    readPos += length;
                }
            } else if (readPos > writePos) {
                int tmp = Math.min(buffer.length - readPos, length);
                System.arraycopy(buffer, readPos, buff, offset, tmp);
                if (!peek) {
                    readPos += tmp;
                }
                // The rest of the data lies at the array start; readPos ends just past the part
                // taken from there.
                if (tmp < length) {
                    System.arraycopy(buffer, 0, buff, offset + tmp, length - tmp);
                    if (!peek) {
                        readPos = length - tmp;
                    }
                }
            }
        }
        return length;
    }

    public int getSize() {
        return buffer.length - getFreeSpace();
    }

    public int getFreeSpace() {
        // E.g. length 8, readPos 2, writePos 6: 4 floats are stored, so this returns 8 - 4 = 4
        // writable slots.
        return readPos <= writePos ? buffer.length - (writePos - readPos) : readPos - writePos;
    }

    public int write(float[] data, int offset, int length) {
        if (data == null || data.length == 0 || length == 0) {
            return 0;
        }
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException(String.format("params error , offset = %s,length = %s,data.length = %s", offset, length, data.length));
        }
        // Since equal positions mean empty, filling all the free space would look empty,
        // so the shortfall plus one free slot is added before growing.
        int freeSize = getFreeSpace();
        if (length >= freeSize) {
            ensureCapacity(buffer.length + (length - freeSize) + 1);
        }
        // E.g. length 8, readPos 2, writePos 6, writing 3: two floats go to 6–7 and one to 0,
        // leaving writePos 1.
        if (readPos <= writePos) {
            //拷贝第一段
            int first = Math.min(buffer.length - writePos, length);
            System.arraycopy(data, offset, buffer, writePos, first);
            writePos += first;

            //拷贝第二段
            if (length > first) {
                System.arraycopy(data, offset + first, buffer, 0, length - first);
                writePos = length - first;
            }
        } else {
            System.arraycopy(data, offset, buffer, writePos, length);
            writePos += length;
        }
        return length;
    }
}
