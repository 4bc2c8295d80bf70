/*
 * Drives the three SDK classes through the same work and checks what a TsplPrinter stub received.
 * GTSPLWIFIActivity talks over a localhost socket, GTSPLActivity over Bluetooth to the stub from
 * BluetoothPrintingTest, and GTSPLUsbActivity through Robolectric's USB connection, whose outgoing
 * pipe feeds a stub. Before each test, files() writes the image, PCX and font files the downloads
 * name, and clears the USB reply. In send mode "F" the same calls write to files under the Cmd
 * directory instead, which files() reads back. ShadowDirectedUsbConnection makes USB reads and
 * slow writes behave as on a device.
 */
package com.prideza.gtspl_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.privetix.app.AppTest;
import com.privetix.app.BluetoothPrintingTest;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import stubs.TsplPrinter;

/** Jobs 21-24: the SDK over Wi-Fi, Bluetooth and USB, and printing to file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SdkTransportTest.ShadowDirectedUsbConnection.class)
public class SdkTransportTest {

    /**
     * As on a device, a bulk transfer on an IN endpoint reads the printer's reply (by default
     * nothing arrives) instead of writing, and a full-speed link moves about 1000 bytes a
     * millisecond: a write that can't finish within its timeout fails.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDirectedUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Shared by every connection. It is volatile so a value set on the test thread is seen on
         * whatever thread the SDK reads from, and it is reset before each test so one test's reply
         * never reaches the next.
         */
        static volatile byte[] reply;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // An IN endpoint answers with the whole reply copied into buffer, or -1 when no reply
            // is set, like a device read that gets nothing.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                byte[] answer = reply;
                if (answer == null) return -1;
                System.arraycopy(answer, 0, buffer, 0, answer.length);
                return answer.length;
            }
            // A write fails with -1 when length exceeds timeout x 1000 bytes: a 300000-byte write
            // needs a timeout of at least 300 ms, and timeout 0 has no limit. Other writes go to
            // the Robolectric shadow, whose pipe openUsb reads.
            return timeout > 0 && length > timeout * 1000 ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    private Context ctx;
    private byte[] bmp;

    @Before
    public void files() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ShadowDirectedUsbConnection.reply = null;
        File dir = ctx.getExternalFilesDir(null);
        // At 16 pixels wide with the first four of row 0 black, the raster is 2 bytes a row and 4
        // in all, the 'BITMAP 0,0,2,2,0, <4 bytes>' that assertLabelJob expects.
        Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 4; x++) image.setPixel(x, 0, Color.BLACK);
        bmp = BitmapUtility.changeToMonochromeBitmap(image);
        Files.write(new File(dir, "img.bmp").toPath(), bmp);
        // Only these files' sizes matter: assertLabelJob checks the stub got 4 and 300 bytes under
        // the same names.
        Files.write(new File(dir, "logo.pcx").toPath(), new byte[]{10, 5, 1, 1});
        Files.write(new File(dir, "font.ttf").toPath(), new byte[300]);
    }

    /** What a label job through any transport must have sent. */
    private void assertLabelJob(TsplPrinter stub) throws Exception {
        // Waiting for the PRINT line first means every command sent before it has reached the
        // stub, so the contains checks below see the whole job.
        AppTest.await(stub, "PRINT 1, 1");
        // With 1 as the fifth argument of GTSPL_setup, the gap line is BLINE 3 mm, 1 mm;
        // printToFile's setup, with 0, 2, 0 there, yields GAP 2 mm, 0 mm instead.
        assertTrue(stub.lines.contains("SIZE 50 mm, 30 mm"));
        assertTrue(stub.lines.contains("BLINE 3 mm, 1 mm"));
        assertTrue(stub.lines.contains("TEXT 10,40,\"TSS24.BF2\",0,1,1,\"资产\""));
        assertTrue(stub.lines.contains("BARCODE 10,80,\"128\",40,1,0,2,2,\"A-1\""));
        assertTrue(stub.lines.contains("&CALIBRATE,A,R"));
        assertTrue(stub.lines.contains("UHF WRITE H,2,3,E,\"A1B2C3\""));
        assertTrue(stub.lines.contains("BITMAP 0,0,2,2,0, <4 bytes>"));
        // The stub stores each DOWNLOAD body under its file name, so the BMP must arrive at its
        // full length.
        assertEquals(bmp.length, stub.files.get("img.bmp").length);
        assertEquals(4, stub.files.get("logo.pcx").length);
        assertEquals(300, stub.files.get("font.ttf").length);
        // The compressed bitmap's line carries a length that depends on deflate, so only its
        // prefix is matched.
        AppTest.await(stub, "BITMAP 0,0,2,2,3,");
    }

    @Test
    public void wifi() throws Exception {
        TsplPrinter stub = new TsplPrinter();
        int port = stub.listen(0);
        GTSPLWIFIActivity sdk = new GTSPLWIFIActivity();
        // Before openPort nothing can be sent: printLabel fails and the status reads -1.
        assertFalse(sdk.GTSPL_printLabel(1, 1, ctx));
        assertEquals("-1", sdk.GTSPL_printersStatus(0));
        assertTrue(sdk.GTSPL_openPort("127.0.0.1", port, 2000));
        sdk.GTSPL_setup(50, 30, 4, 8, 1, 3, 1, ctx);
        sdk.GTSPL_clearBuffer(ctx);
        sdk.GTSPL_printerFont(10, 40, "TSS24.BF2", 0, 1, 1, "资产", ctx);
        sdk.GTSPL_barcode(10, 80, "128", 40, 1, 0, 2, 2, "A-1", ctx);
        assertTrue(sdk.GTSPL_downloadPCX("logo.pcx", ctx));
        assertTrue(sdk.GTSPL_downloadBMP("img.bmp", ctx));
        assertTrue(sdk.GTSPL_downloadTTF("font.ttf", ctx));
        assertTrue(sdk.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_printBMP_Compression(0, 0, 16, 2, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_LabelCalibration(ctx));
        // Before any write, a read gives back this text rather than tag data.
        assertEquals("沒有標籤存在", sdk.GTSPL_readUHF("H", 2, 3, "E", ctx));
        assertTrue(sdk.GTSPL_writeUHF("H", 2, 3, "E", "A1B2C3", ctx));
        // After the write the stub holds A1B2C3, and each read style below returns data starting
        // with it.
        assertTrue(sdk.GTSPL_readUHF("H", 2, 3, "E", ctx).startsWith("A1B2C3"));
        assertTrue(sdk.GTSPL_readUHFQ("Q", 0, 0, ctx).startsWith("A1B2C3"));
        assertEquals("A1B2C3", sdk.GTSPL_readGJB("H", 0, 3, "UII", "000000000000", ctx).substring(0, 6));
        assertTrue(sdk.GTSPL_writeHF("A", 1, 4, "TAG1", ctx));
        // This goes out as SET RFID 1,80,1,3,1,2,3 (checked at the end): 10 appears as 80, and the
        // final "203" is not in the line.
        assertTrue(sdk.GTSPL_Set_RFIDPorcedure(1, 10, 1, 3, "1", 2, 3, "203", ctx));
        sdk.GTSPL_printLabel(1, 1, ctx);
        // The status is the stub's status byte as two hex digits: 0x10 gives "10", and 0x05 in the
        // Bluetooth test gives "05".
        stub.status = 0x10;
        assertEquals("10", sdk.GTSPL_printersStatus(300));
        // Closing before assertLabelJob is fine, since the stub keeps everything it received.
        assertTrue(sdk.GTSPL_closePort());
        assertLabelJob(stub);
        assertTrue(stub.lines.contains("HF WRITE A,1,4,\"TAG1\""));
        assertTrue(stub.lines.contains("SET RFID 1,80,1,3,1,2,3"));
    }

    @Test
    public void bluetooth() throws Exception {
        TsplPrinter stub = BluetoothPrintingTest.bluetoothPrinter();
        GTSPLActivity sdk = new GTSPLActivity();
        assertTrue(sdk.GTSPL_openPort(BluetoothPrintingTest.MAC));
        sdk.GTSPL_setup(50, 30, 4, 8, 1, 3, 1, ctx);
        sdk.GTSPL_clearBuffer(ctx);
        sdk.GTSPL_printerFont(10, 40, "TSS24.BF2", 0, 1, 1, "资产", ctx);
        sdk.GTSPL_barcode(10, 80, "128", 40, 1, 0, 2, 2, "A-1", ctx);
        assertTrue(sdk.GTSPL_downloadPCX("logo.pcx", ctx));
        assertTrue(sdk.GTSPL_downloadBMP("img.bmp", ctx));
        assertTrue(sdk.GTSPL_downloadTTF("font.ttf", ctx));
        assertTrue(sdk.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_printBMP_Compression(0, 0, 16, 2, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_LabelCalibration(ctx));
        assertTrue(sdk.GTSPL_writeUHF("H", 2, 3, "E", "A1B2C3", ctx));
        assertTrue(sdk.GTSPL_readUHF("H", 2, 3, "E", ctx).startsWith("A1B2C3"));
        // Over Bluetooth, readGJB returns exactly these 12 characters, while the Wi-Fi test checks
        // only the first six.
        assertEquals("A1B2C3000000", sdk.GTSPL_readGJB("H", 0, 3, "UII", "000000000000", ctx));
        sdk.GTSPL_printLabel(1, 1, ctx);
        stub.status = 0x05;
        assertEquals("05", sdk.GTSPL_printersStatus(300));
        assertTrue(sdk.GTSPL_closePort());
        assertLabelJob(stub);
    }

    /** Opens sdk on a USB printer whose interface lists these endpoint addresses; returns what it is sent. */
    private TsplPrinter openUsb(GTSPLUsbActivity sdk, int... addresses) {
        // A printer-class interface with bulk endpoints of 64-byte packets. Bit 0x80 of an address
        // marks an IN endpoint, so 0x01 is OUT and 0x81 is IN.
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        UsbEndpoint[] endpoints = new UsbEndpoint[addresses.length];
        for (int i = 0; i < addresses.length; i++) endpoints[i] = new UsbEndpoint(addresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        intf.setEndpoints(endpoints);
        // An empty UsbDevice is made through Shadow.newInstanceOf and given this one interface by
        // setting its private array.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[]{intf});
        assertTrue(sdk.GTSPL_openPort((UsbManager) ctx.getSystemService(Context.USB_SERVICE), device));
        // The SDK keeps its connection in a static field, so every GTSPLUsbActivity shares it, and
        // the test reaches the shadow through it.
        UsbDeviceConnection connection = ReflectionHelpers.getStaticField(GTSPLUsbActivity.class, "mUsbConnection");
        TsplPrinter stub = new TsplPrinter();
        // The stub reads what the SDK writes from the shadow's outgoing pipe, wrapped by
        // AppTest.polling. Its own answers are discarded, since USB reads are served from reply
        // instead.
        stub.serve(AppTest.polling(ReflectionHelpers.getField(shadowOf(connection), "outgoingDataPipedInputStream")), OutputStream.nullOutputStream());
        return stub;
    }

    @Test
    public void usb() throws Exception {
        GTSPLUsbActivity sdk = new GTSPLUsbActivity();
        // The status is -1 before openPort, and again after closePort.
        assertEquals("-1", sdk.GTSPL_printersStatus(0));
        TsplPrinter stub = openUsb(sdk, 0x01, 0x81);
        sdk.GTSPL_setup(50, 30, 4, 8, 1, 3, 1, ctx);
        sdk.GTSPL_clearBuffer(ctx);
        sdk.GTSPL_printerFont(10, 40, "TSS24.BF2", 0, 1, 1, "资产", ctx);
        sdk.GTSPL_barcode(10, 80, "128", 40, 1, 0, 2, 2, "A-1", ctx);
        assertTrue(sdk.GTSPL_downloadPCX("logo.pcx", ctx));
        assertTrue(sdk.GTSPL_downloadBMP("img.bmp", ctx));
        assertTrue(sdk.GTSPL_downloadTTF("font.ttf", ctx));
        assertTrue(sdk.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_printBMP_Compression(0, 0, 16, 2, "img.bmp", ctx));
        assertTrue(sdk.GTSPL_LabelCalibration(ctx));
        assertTrue(sdk.GTSPL_writeUHF("H", 2, 3, "E", "A1B2C3", ctx));
        sdk.GTSPL_printLabel(1, 1, ctx);
        // reply is null here, so the IN read gets -1, yet while connected the SDK reports "00".
        assertEquals("00", sdk.GTSPL_printersStatus(500));
        assertTrue(sdk.GTSPL_closePort());
        assertEquals("-1", sdk.GTSPL_printersStatus(0));
        assertLabelJob(stub);
    }

    @Test
    public void printToFileWritesTheCommandsInsteadOfSendingThem() throws Exception {
        TsplPrinter stub = new TsplPrinter();
        GTSPLWIFIActivity wifi = new GTSPLWIFIActivity();
        wifi.GTSPL_openPort("127.0.0.1", stub.listen(0), 2000);
        GTSPLActivity bluetooth = new GTSPLActivity();
        GTSPLUsbActivity usb = new GTSPLUsbActivity();
        File cmd = ctx.getExternalFilesDir("Cmd");

        wifi.GTSPL_setCmdSendMode("F");
        wifi.GTSPL_setup(50, 30, 4, 8, 0, 2, 0, ctx);
        wifi.GTSPL_printerFont(10, 40, "1", 0, 1, 1, "wifi", ctx);
        assertTrue(wifi.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx));
        assertTrue(wifi.GTSPL_printLabel(1, 1, ctx));
        // Text commands are written, each ending in CRLF, to files named with " cmdPrintToFile",
        // while the BITMAP with its binary raster goes to " filePrintToFileCmd" files.
        assertTrue(files(cmd, " cmdPrintToFile").contains("SIZE 50 mm, 30 mm\r\nSPEED 4\r\nDENSITY 8\r\nGAP 2 mm, 0 mm\r\nTEXT 10,40,\"1\",0,1,1,\"wifi\"\r\n\r\nPRINT 1, 1\r\n"));
        assertTrue(files(cmd, " filePrintToFileCmd").startsWith("BITMAP 0,0,2,2,0,"));

        // Files from the previous transport are deleted so each check sees only this transport's
        // output.
        for (File f : cmd.listFiles()) f.delete();
        bluetooth.GTSPL_setCmdSendMode("F");
        bluetooth.GTSPL_clearBuffer(ctx);
        bluetooth.GTSPL_qrcode(1, 2, "M", 4, "A", 0, "bt", ctx);
        assertTrue(bluetooth.GTSPL_downloadTTF("font.ttf", ctx));
        assertTrue(bluetooth.GTSPL_printBMP_Compression(0, 0, 16, 2, "img.bmp", ctx));
        assertTrue(files(cmd, " cmdPrintToFile").startsWith("CLS\r\nQRCODE 1,2,M,4,A,0,\"bt\"\r\n"));

        for (File f : cmd.listFiles()) f.delete();
        usb.GTSPL_setCmdSendMode("F");
        usb.GTSPL_clearBuffer(ctx);
        usb.GTSPL_writeUHF("H", 2, 3, "E", "A1B2C3", ctx);
        assertTrue(usb.GTSPL_downloadBMP("img.bmp", ctx));
        assertTrue(files(cmd, " cmdPrintToFile").startsWith("CLS\r\nUHF WRITE H,2,3,E,\"A1B2C3\"\r\n"));
        // The DOWNLOAD header is followed straight by the BMP bytes, which begin with BM.
        assertTrue(files(cmd, " filePrintToFileCmd").startsWith("DOWNLOAD F,\"img.bmp\"," + bmp.length + ",BM"));
        // Although Wi-Fi was connected, nothing reached the stub in file mode.
        assertTrue(stub.lines.isEmpty());
    }

    @Test
    public void tagReadsEndWhenThePrinterDoesNotAnswer() throws Exception {
        // These let bluetooth.GTSPL_openPort succeed with no stub printer behind it, so its reads
        // get no answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GTSPLActivity bluetooth = new GTSPLActivity();
        assertTrue(bluetooth.GTSPL_openPort(BluetoothPrintingTest.MAC));
        GTSPLUsbActivity usb = new GTSPLUsbActivity();
        openUsb(usb, 0x01, 0x81);
        // The socket never accepts, so the Wi-Fi connect completes through the backlog, but no
        // reply ever comes.
        try (ServerSocket silent = new ServerSocket(0)) {
            GTSPLWIFIActivity wifi = new GTSPLWIFIActivity();
            assertTrue(wifi.GTSPL_openPort("127.0.0.1", silent.getLocalPort(), 2000));
            // All reads run on another thread under a 30-second bound, so a read that waits
            // forever fails the test instead of hanging it.
            List<String> tags = CompletableFuture.supplyAsync(() -> Arrays.asList(
                    bluetooth.GTSPL_readUHF("H", 2, 3, "E", ctx), bluetooth.GTSPL_readUHFQ("Q", 0, 0, ctx),
                    wifi.GTSPL_readUHF("H", 2, 3, "E", ctx), wifi.GTSPL_readUHFQ("Q", 0, 0, ctx),
                    usb.GTSPL_readUHF("H", 2, 3, "E", 50, ctx),
                    bluetooth.GTSPL_readGJB("A", 0, 3, "UII", "000000000000", ctx),
                    wifi.GTSPL_readGJB("A", 0, 3, "UII", "000000000000", ctx))).get(30, TimeUnit.SECONDS);
            // The five UHF reads must each return an empty string; the two GJB reads only have to
            // return.
            assertEquals(Arrays.asList("", "", "", "", ""), tags.subList(0, 5));
        }
        assertTrue(usb.GTSPL_closePort());
    }

    @Test
    public void usbStatusIsTheReplyToThisQuery() throws Exception {
        GTSPLUsbActivity sdk = new GTSPLUsbActivity();
        openUsb(sdk, 0x01, 0x81);
        // The status query's reply is the byte 0x05, read even with timeout 0.
        ShadowDirectedUsbConnection.reply = new byte[]{0x05};
        assertEquals("05", sdk.GTSPL_printersStatus(0));
        ShadowDirectedUsbConnection.reply = null;
        assertEquals("00", sdk.GTSPL_printersStatus(500));
        assertTrue(sdk.GTSPL_closePort());
    }

    @Test
    public void usbDownloadsAFontOfOrdinarySizeWhole() throws Exception {
        // At 300000 bytes, a single write under the shadow's rule needs a timeout of 300 ms or
        // more, or 0.
        Files.write(new File(ctx.getExternalFilesDir(null), "cjk.ttf").toPath(), new byte[300_000]);
        GTSPLUsbActivity sdk = new GTSPLUsbActivity();
        TsplPrinter stub = openUsb(sdk, 0x01, 0x81);
        assertTrue(sdk.GTSPL_downloadTTF("cjk.ttf", ctx));
        // The stub must see one DOWNLOAD carrying all 300000 bytes, however the SDK splits its
        // writes.
        AppTest.await(stub, "DOWNLOAD F,\"cjk.ttf\",300000, <300000 bytes>");
        assertTrue(sdk.GTSPL_closePort());
    }

    @Test
    public void usbWritesGoToTheOutEndpointWhereverItIsListed() throws Exception {
        GTSPLUsbActivity sdk = new GTSPLUsbActivity();
        // IN is listed first (0x82) and OUT second (0x02), so writes must pick the endpoint by
        // direction, not by position.
        TsplPrinter stub = openUsb(sdk, 0x82, 0x02);
        assertTrue(sdk.GTSPL_clearBuffer(ctx));
        assertTrue(sdk.GTSPL_printLabel(1, 1, ctx));
        AppTest.await(stub, "PRINT 1, 1");
        assertTrue(stub.lines.contains("CLS"));
        assertTrue(sdk.GTSPL_closePort());
    }

    @Test
    public void usbSendFileSendsTheWholeFileAndSaysSo() throws Exception {
        Files.write(new File(ctx.getExternalFilesDir(null), "job.prn").toPath(), "CLS\r\nBOX 1,1,9,9,1\r\nPRINT 1, 1\r\n".getBytes(StandardCharsets.US_ASCII));
        GTSPLUsbActivity sdk = new GTSPLUsbActivity();
        TsplPrinter stub = openUsb(sdk, 0x01, 0x81);
        assertTrue(sdk.GTSPL_sendFile("job.prn", ctx));
        AppTest.await(stub, "PRINT 1, 1");
        // The file's lines arrive unchanged, with nothing added before or after them.
        assertEquals(Arrays.asList("CLS", "BOX 1,1,9,9,1", "PRINT 1, 1"), stub.lines);
        assertTrue(sdk.GTSPL_closePort());
    }

    @Test
    public void wifiReportsNotConnectedAfterClose() throws Exception {
        int port = new TsplPrinter().listen(0);
        GTSPLWIFIActivity sdk = new GTSPLWIFIActivity();
        assertTrue(sdk.GTSPL_openPort("127.0.0.1", port, 2000));
        assertTrue(sdk.GTSPL_closePort());
        // After closePort the status is -1 and a tag read returns "Disconnection", yet the same
        // port can be opened again.
        assertEquals("-1", sdk.GTSPL_printersStatus(300));
        assertEquals("Disconnection", sdk.GTSPL_readUHF("H", 2, 3, "E", ctx));
        assertTrue(sdk.GTSPL_openPort("127.0.0.1", port, 2000));
        // closePort(0) disconnects as well.
        assertTrue(sdk.GTSPL_closePort(0));
        assertEquals("-1", sdk.GTSPL_printersStatus(300));
    }

    @Test
    public void bluetoothAfterPrintActionSwitchesTheChosenModeOnLast() throws Exception {
        TsplPrinter stub = BluetoothPrintingTest.bluetoothPrinter();
        GTSPLActivity sdk = new GTSPLActivity();
        assertTrue(sdk.GTSPL_openPort(BluetoothPrintingTest.MAC));
        assertTrue(sdk.GTSPL_setAfterPrintAction(1, ctx));
        assertTrue(sdk.GTSPL_setAfterPrintAction(2, ctx));
        // Awaiting the last line makes sure all ten have arrived before the exact list is
        // compared.
        AppTest.await(stub, "SET PEEL ON");
        // Mode 1 turns REWIND, PEEL, CUTTER and PARTIAL_CUTTER off, then TEAR on. Mode 2 turns
        // TEAR and the rest off, then PEEL on last. Each call sends the other modes' OFF lines
        // before its own ON.
        assertEquals(Arrays.asList("SET REWIND OFF", "SET PEEL OFF", "SET CUTTER OFF", "SET PARTIAL_CUTTER OFF", "SET TEAR ON",
                "SET TEAR OFF", "SET REWIND OFF", "SET CUTTER OFF", "SET PARTIAL_CUTTER OFF", "SET PEEL ON"), stub.lines);
        assertTrue(sdk.GTSPL_closePort());
    }

    @Test
    public void printToFileKeepsEveryDownloadAndBitmap() throws Exception {
        GTSPLWIFIActivity wifi = new GTSPLWIFIActivity();
        wifi.GTSPL_openPort("127.0.0.1", new TsplPrinter().listen(0), 2000);
        GTSPLActivity bluetooth = new GTSPLActivity();
        GTSPLUsbActivity usb = new GTSPLUsbActivity();
        wifi.GTSPL_setCmdSendMode("F");
        bluetooth.GTSPL_setCmdSendMode("F");
        usb.GTSPL_setCmdSendMode("F");
        File cmd = ctx.getExternalFilesDir("Cmd");
        // The same three calls run for each transport in file mode, with the Cmd directory emptied
        // first.
        for (Runnable job : new Runnable[]{
                () -> assertTrue(wifi.GTSPL_downloadBMP("img.bmp", ctx) && wifi.GTSPL_downloadTTF("font.ttf", ctx) && wifi.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx)),
                () -> assertTrue(bluetooth.GTSPL_downloadBMP("img.bmp", ctx) && bluetooth.GTSPL_downloadTTF("font.ttf", ctx) && bluetooth.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx)),
                () -> assertTrue(usb.GTSPL_downloadBMP("img.bmp", ctx) && usb.GTSPL_downloadTTF("font.ttf", ctx) && usb.GTSPL_printBMP(0, 0, 16, 2, 0, "img.bmp", ctx))}) {
            for (File f : cmd.listFiles()) f.delete();
            job.run();
            String written = files(cmd, " filePrintToFileCmd");
            assertTrue(written, written.startsWith("DOWNLOAD F,\"img.bmp\"," + bmp.length + ",BM"));
            assertTrue(written, written.contains("DOWNLOAD F,\"font.ttf\",300,"));
            // The BITMAP must come after the font download, so the file output keeps call order.
            assertTrue(written, written.indexOf("BITMAP 0,0,2,2,0,") > written.indexOf("font.ttf"));
        }
    }

    /** The contents of the Cmd files with this prefix, oldest first. */
    private static String files(File dir, String prefix) throws Exception {
        StringBuilder all = new StringBuilder();
        // Only names starting with the prefix are read, sorted by path name. ISO-8859-1 maps every
        // byte to one char, so binary payloads keep their length, and the BM and command prefixes
        // compare as text.
        File[] list = dir.listFiles((d, name) -> name.startsWith(prefix));
        Arrays.sort(list);
        for (File f : list) all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        return all.toString();
    }
}
