/*
 * Turns an Android Bitmap into printer data. convertToSingleColor thresholds each pixel into a
 * packed 1-bit raster, and changeToMonochromeBitmap wraps that same raster in a BMP file.
 * compressData deflates a raster for compressed BITMAP commands, and resizeBitmap scales an image
 * beforehand. No state is kept, so the methods can be called in any order.
 */
package com.prideza.gtspl_sdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

/**
 * 打印机图像处理: 单色BMP文件、缩放、BITMAP指令点阵、点阵压缩。
 * 暗像素(RGB平均灰度<128)为黑点, 其余为白。
 */
public class BitmapUtility {

    /**
     * The header is 62 bytes: a 14-byte file header, a 40-byte info header and two 4-byte palette
     * entries; pixel rows start right after it.
     */
    private static final int BMP_HEADER_SIZE = 14 + 40 + 8; // 文件头 + 信息头 + 2色调色板

    /**
     * 1bit BMP 文件字节(可 DOWNLOAD 到打印机): 调色板0=黑,1=白, 暗像素为0位,
     * 行自下而上, 每行补齐到4字节。
     */
    public static byte[] changeToMonochromeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Raster rows are packed with no gap, while BMP rows are padded to a multiple of 4 bytes:
        // for a 10-pixel width, bytesInRow is 2 and stride is 4.
        int bytesInRow = (width + 7) / 8;
        int stride = (bytesInRow + 3) / 4 * 4;
        // The BMP reuses the printer raster, so dark pixels are 0 bits here too, which palette
        // entry 0 turns into black.
        byte[] raster = convertToSingleColor(bitmap, false);
        // allocate zero-fills the buffer, so the pad bytes skipped below stay 0; BMP header fields
        // are little-endian.
        ByteBuffer bmp = ByteBuffer.allocate(BMP_HEADER_SIZE + stride * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(BMP_HEADER_SIZE);
        // A positive height tells readers the rows are stored bottom-up, matching the loop below.
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(stride * height).putInt(2835).putInt(2835).putInt(2).putInt(0);
        // Entry 0 is black and entry 1 white, each written as blue, green, red and a zero byte.
        bmp.putInt(0x000000).putInt(0xFFFFFF);
        // Rows go in last to first; after each row the position skips stride minus bytesInRow pad
        // bytes, so it ends exactly at the capacity.
        for (int y = height - 1; y >= 0; y--) {
            bmp.put(raster, y * bytesInRow, bytesInRow);
            bmp.position(bmp.position() + stride - bytesInRow);
        }
        return bmp.array();
    }

    /** 缩放到 width x height */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // With filter false, pixels are sampled rather than blended, so black and white edges stay
        // hard; the aspect ratio is not kept, and the result is exactly width x height.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * BITMAP x,y,widthBytes,height,mode, 之后的点阵: 每行(width+7)/8字节, 自上而下,
     * 暗像素为0位, 亮像素及行尾补位为1。
     *
     * @param compress true 表示点阵随后交给 {@link #compressData} (BITMAP 模式3)。
     *                 打印机解压后得到的正是同一点阵, 所以两种情况输出相同。
     */
    public static byte[] convertToSingleColor(Bitmap bitmap, boolean compress) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int bytesInRow = (width + 7) / 8;
        byte[] raster = new byte[bytesInRow * height];
        // Starting every bit at 1 makes light pixels, and the pad bits after the last column,
        // white without touching them.
        Arrays.fill(raster, (byte) 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // One row at a time is read into a reused buffer, so memory holds one row of ints plus
            // the raster.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // Dark means the plain average of red, green and blue is below 128, with alpha
                // ignored: grey 100 is dark, grey 200 is light, and a fully transparent black
                // pixel still prints black.
                if (((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3 < 128) {
                    // Pixel x sits in byte x/8 of its row, most significant bit first: for x = 9
                    // that is byte 1, mask 0x40, turning 0xFF into 0xBF.
                    raster[y * bytesInRow + x / 8] &= (byte) ~(0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }

    /** BITMAP 模式3的数据: zlib(deflate)压缩 */
    public static byte[] compressData(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the deflate output, which is why out
        // is read only after the block; the default Deflater writes zlib format with header and
        // checksum.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        } catch (IOException e) {
            // The checked exception is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
