/*
 * Checks BitmapUtility on a 10 x 2 sample under Robolectric's native graphics. It covers the exact
 * raster bits, the BMP byte layout and that BitmapFactory decodes it back, and scaling with a
 * deflate round trip. Finally it checks that the Wi-Fi SDK turns a BMP file into plain and
 * compressed BITMAP commands on a local stub printer. Every expected byte follows from the
 * sample's three dark pixels.
 */
package com.prideza.gtspl_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.privetix.app.AppTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.InflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.TsplPrinter;

/** Job 25: images for the printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilityTest {

    /** 10 x 2: row 0 has dark pixels at x 0 and 9, row 1 is light but for a dark grey at x 8. */
    private static Bitmap sample() {
        Bitmap b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        // Grey 200 averages above 128, so the background is light; grey 100 at (8,1) averages
        // below 128 and counts as dark.
        b.eraseColor(Color.rgb(200, 200, 200));
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(9, 0, Color.BLACK);
        b.setPixel(8, 1, Color.rgb(100, 100, 100));
        return b;
    }

    @Test
    public void rasterHasADarkPixelAsZeroBitRowByRowPaddedWithOnes() {
        // Each row is two bytes. In row 0, x 0 clears bit 0x80 of byte 0 and x 9 clears bit 0x40
        // of byte 1, giving 7F BF. In row 1, x 8 clears bit 0x80 of byte 1, giving FF 7F. The bits
        // for x 10 to 15 stay 1.
        byte[] expected = {(byte) 0x7F, (byte) 0xBF, (byte) 0xFF, (byte) 0x7F};
        assertArrayEquals(expected, BitmapUtility.convertToSingleColor(sample(), false));
        assertArrayEquals(expected, BitmapUtility.convertToSingleColor(sample(), true));
    }

    @Test
    public void monochromeBmpHasOneBitHeaderPaletteAndBottomUpPaddedRows() {
        byte[] bmp = BitmapUtility.changeToMonochromeBitmap(sample());
        ByteBuffer h = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertEquals(bmp.length, h.getInt(2));
        // Pixel data starts at 62, after both headers and the palette; offsets 18, 22 and 28 hold
        // width, height and bits per pixel.
        assertEquals(62, h.getInt(10));
        assertEquals(10, h.getInt(18));
        assertEquals(2, h.getInt(22));
        assertEquals(1, h.getShort(28));
        // Palette entry 0 at offset 54 is black, and entry 1 at offset 58 is white.
        assertEquals(0, h.getInt(54));
        assertEquals(0xFFFFFF, h.getInt(58));
        assertEquals(62 + 2 * 4, bmp.length);
        // The bottom row comes first: row 1's FF 7F and two zero pad bytes up to the 4-byte
        // stride, then row 0's 7F BF with its padding.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F, 0, 0, 0x7F, (byte) 0xBF, 0, 0},
                Arrays.copyOfRange(bmp, 62, 70));
        // Decoding proves palette order and row direction agree: (9,0) was dark and (1,0) light in
        // the source.
        Bitmap back = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        assertEquals(Color.BLACK, back.getPixel(9, 0));
        assertEquals(Color.WHITE, back.getPixel(1, 0));
    }

    @Test
    public void resizeGivesTheAskedSizeAndCompressionInflatesBack() throws Exception {
        Bitmap resized = BitmapUtility.resizeBitmap(sample(), 33, 7);
        assertEquals(33, resized.getWidth());
        assertEquals(7, resized.getHeight());

        byte[] raster = new byte[4000];
        // Every seventh byte is 0 and the rest 0xFF, a repeating pattern that deflate shrinks
        // below a tenth of its 4000 bytes.
        for (int i = 0; i < raster.length; i++) raster[i] = (byte) (i % 7 == 0 ? 0 : 0xFF);
        byte[] packed = BitmapUtility.compressData(raster);
        assertTrue(packed.length < raster.length / 10);
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
            out.write(packed);
        }
        assertArrayEquals(raster, inflated.toByteArray());
    }

    @Test
    public void sdkPrintsAnImageFileAsBitmapPlainAndCompressed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The SDK print calls take only a file name and the context, so the BMP is written under
        // the external files directory first.
        Files.write(new File(ctx.getExternalFilesDir(null), "sample.bmp").toPath(), BitmapUtility.changeToMonochromeBitmap(sample()));
        TsplPrinter stub = new TsplPrinter();
        GTSPLWIFIActivity sdk = new GTSPLWIFIActivity();
        sdk.GTSPL_openPort("127.0.0.1", stub.listen(0), 2000);

        assertTrue(sdk.GTSPL_printBMP(5, 6, 10, 2, 1, "sample.bmp", ctx));
        assertTrue(sdk.GTSPL_printBMP_Compression(5, 6, 10, 2, "sample.bmp", ctx));
        byte[] raster = BitmapUtility.convertToSingleColor(sample(), false);
        // Width 10 becomes 2 bytes per row, so mode 1 carries the 4 raster bytes, which the stub
        // logs by size.
        AppTest.await(stub, "BITMAP 5,6,2,2,1, <4 bytes>");
        // Mode 3's line goes on with the compressed length, so only its start is awaited here; the
        // full form is checked below.
        String compressed = AppTest.await(stub, "BITMAP 5,6,2,2,3,");
        // payloads holds binary bodies in arrival order: index 0 is the plain raster and index 1
        // the deflated one.
        assertArrayEquals(raster, stub.payloads.get(0));
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
            out.write(stub.payloads.get(1));
        }
        assertArrayEquals(raster, inflated.toByteArray());
        assertTrue(compressed, compressed.startsWith("BITMAP 5,6,2,2,3," + stub.payloads.get(1).length + ","));
    }
}
