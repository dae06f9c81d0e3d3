/*
 * Writes a GIF89a file in call order. init records the first frame and its size. start writes the
 * header, the 256-entry palette and the loop extension, then that first frame. addFrame writes
 * each later frame, and finish writes the trailer and closes the file. Each frame is mapped to
 * palette indexes and LZW-compressed through BitPacker into length-prefixed sub-blocks. A failed
 * start leaves out null, after which addFrame and finish do nothing.
 */
package com.zentano.pcuikit.gif;

import android.graphics.Bitmap;

import com.zentano.pclogger.Logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an endlessly looping animated GIF: init with the first frame (which sets the size), start
 * with the file path, addFrame for each further frame, then finish. Colours are reduced to a
 * fixed 6x6x6 palette; frames of another size are scaled to the first one.
 */
public class GIFEncoder {
    /**
     * Frame delay in hundredths of a second: 20 shows each frame for 0.2 s.
     */
    private static final int DELAY_CS = 20;

    private Bitmap firstFrame;
    private int width;
    private int height;
    private OutputStream out;

    public void init(Bitmap first) {
        firstFrame = first;
        width = first.getWidth();
        height = first.getHeight();
    }

    public void start(String path) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(width);
            writeShort(height);
            // Flags a colour table with colour resolution 7 and size field 7, giving 2^(7+1) = 256
            // entries. The next two bytes are the background index and the aspect ratio.
            out.write(0xF7); // global colour table of 256 entries
            out.write(0);
            out.write(0);
            for (int i = 0; i < 256; i++) {
                // Entry i has red level i / 36, green level i / 6 % 6 and blue level i % 6, each
                // times 51. For example, entry 45 is (51, 51, 153). Entries 216 to 255 are black.
                out.write(i < 216 ? (i / 36) * 51 : 0);
                out.write(i < 216 ? (i / 6 % 6) * 51 : 0);
                out.write(i < 216 ? (i % 6) * 51 : 0);
            }
            // NETSCAPE2.0 extension: loop forever
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            // Sub-block of 3 bytes: id 1, then loop count 0 low byte first (meaning forever), then
            // the terminator.
            out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00});
            if (firstFrame != null) {
                // The first frame is written here, so callers give addFrame only the frames after
                // it.
                addFrame(firstFrame);
            }
        } catch (IOException e) {
            Logger.e("GIFEncoder start exception = " + e.toString());
            out = null;
        }
    }

    public void addFrame(Bitmap bitmap) {
        if (out == null || bitmap == null) {
            return;
        }
        try {
            Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height
                    ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] indexed = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                // Rounds each channel to the nearest of six levels and ignores alpha: 200 gives
                // (1000 + 127) / 255 = 4, shown as 204. The index r * 36 + g * 6 + b follows the
                // palette order.
                int r = (((c >> 16) & 0xFF) * 5 + 127) / 255;
                int g = (((c >> 8) & 0xFF) * 5 + 127) / 255;
                int b = ((c & 0xFF) * 5 + 127) / 255;
                indexed[i] = (byte) (r * 36 + g * 6 + b);
            }
            // graphic control extension with the frame delay
            out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
            writeShort(DELAY_CS);
            out.write(new byte[]{0x00, 0x00});
            // image descriptor over the whole canvas, using the global colour table
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // No local colour table and no interlacing.
            out.write(0);
            writeLzw(indexed);
        } catch (IOException e) {
            Logger.e("GIFEncoder addFrame exception = " + e.toString());
        }
    }

    public void finish() {
        if (out == null) {
            return;
        }
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException e) {
            Logger.e("GIFEncoder finish exception = " + e.toString());
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        out = null;
    }

    private void writeShort(int value) throws IOException {
        // Writes low byte first: 300 becomes 0x2C, 0x01.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    // LZW image data with 8-bit minimum code size, in sub-blocks of at most 255 bytes
    private void writeLzw(byte[] pixels) throws IOException {
        // With an 8-bit minimum code size, codes 0 to 255 are pixels, 256 clears and 257 ends, so
        // new strings start at 258 with 9-bit codes.
        final int clearCode = 256;
        final int endCode = 257;
        out.write(8);
        BitPacker packer = new BitPacker();
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int next = 258;
        packer.write(clearCode, codeSize);
        int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xFF;
            // A string is keyed by its code and the next pixel. Codes stay below 4096, so the key
            // fits in an int.
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            packer.write(prefix, codeSize);
            // Once the next code no longer fits, codes widen by one bit, for example to 10 bits
            // when next reaches 512, up to 12 bits.
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            // When all 4096 codes are used, a clear code is sent instead, and the table and the
            // code width restart.
            if (next < 4096) {
                table.put(key, next++);
            } else {
                packer.write(clearCode, codeSize);
                table.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = k;
        }
        packer.write(prefix, codeSize);
        if (next >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        packer.write(endCode, codeSize);
        packer.flush();
        // Zero-length block ending the image data.
        out.write(0);
    }

    private class BitPacker {
        private final byte[] block = new byte[255];
        private int blockSize;
        private int bits;
        private int bitCount;

        void write(int code, int size) throws IOException {
            // Codes are packed low bit first. Fewer than 8 bits remain between calls, so a 12-bit
            // code fits in the int.
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                addByte(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        void flush() throws IOException {
            if (bitCount > 0) {
                addByte(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            // Writes out the last partial byte and the last partial block; this must come before
            // writeLzw's terminator.
            if (blockSize > 0) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockSize++] = (byte) b;
            // A block is written with its length byte as soon as it reaches the 255-byte limit.
            if (blockSize == 255) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }
    }
}
