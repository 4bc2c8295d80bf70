/*
 * Drives the Bluetooth paths of PrinterBridge under Robolectric: discovery of paired and
 * broadcast-found printers, the answers when Bluetooth is off or absent, connect and disconnect,
 * and printing a test label and a template label. bluetoothPrinter prepares the shadow socket for
 * MAC and wires a TsplPrinter to its two pipe ends before the bridge connects. Everything the SDK
 * writes is then logged by the TsplPrinter, and its replies reach the SDK; each test waits on that
 * log with await.
 */
package com.privetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.TsplPrinter;

/** Jobs 2, 3, 5 and 6 over Bluetooth, through the PrinterBridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothPrintingTest extends AppTest {

    public static final String MAC = "00:11:22:33:44:55";

    /** The printer stand-in on the Bluetooth socket that the SDK will open to MAC. */
    public static TsplPrinter bluetoothPrinter() throws Exception {
        // Permissions and an enabled adapter come first; with the adapter off, the bridge answers
        // with the Bluetooth-off message, as the scan test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This is the standard Serial Port Profile UUID.
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        TsplPrinter stub = new TsplPrinter();
        // The sink holds what the app writes and the feeder is what the app reads, so the
        // TsplPrinter reads the sink through polling and answers into the feeder.
        stub.serve(polling(shadow.getOutputStreamSink()), shadow.getInputStreamFeeder());
        return stub;
    }

    @Test
    public void scanListsPairedAndDiscoveredPrinters() throws Exception {
        // Permissions are granted but the adapter is still off, so the first scan returns at once
        // with the Bluetooth-off message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals("蓝牙未开启", json(printer.scanPrinters()).getString("message"));
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(MAC);
        shadowOf(paired).setName("GT-Paired");
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("GT-Found");
        // Only the paired device is bonded; the other can appear only through an ACTION_FOUND
        // broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        // The page's call runs on the WebView's bridge thread while broadcasts arrive on the main one.
        CompletableFuture<String> scan = CompletableFuture.supplyAsync(printer::scanPrinters);
        while (!adapter.isDiscovering()) Thread.sleep(10);
        // The same found device is broadcast twice, and the two-entry result below shows the
        // bridge drops the repeat.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        adapter.cancelDiscovery(); // as on a device, discovery has stopped when its end is broadcast
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers the queued broadcasts to their receivers, which lets the
        // pending scan finish.
        shadowOf(Looper.getMainLooper()).idle();
        // get blocks until scanPrinters returns on its own thread; the index checks show paired
        // devices listed before discovered ones.
        JSONArray devices = json(scan.get()).getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals(MAC, devices.getJSONObject(0).getString("mac"));
        assertEquals("GT-Found", devices.getJSONObject(1).getString("name"));
    }

    @Test
    public void scanWithoutBluetooth() throws Exception {
        // The flag is static, so startApp runs again to build the activity and bridge under an
        // adapter that reports no Bluetooth; the one built by @Before saw Bluetooth supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startApp();
        assertEquals("设备不支持蓝牙", json(printer.scanPrinters()).getString("message"));
    }

    @Test
    public void connectReportsTheConnectionAndDisconnects() throws Exception {
        // An empty MAC is rejected with a message before any socket is touched.
        assertEquals("MAC 地址为空", json(printer.connect("")).getString("message"));
        TsplPrinter stub = bluetoothPrinter();
        assertTrue(json(printer.connect(MAC)).getBoolean("success"));
        // Waiting for CLS makes sure the connect traffic reached the TsplPrinter before the
        // connection is queried and torn down.
        await(stub, "CLS");
        assertEquals(MAC, json(printer.getConnectedMac()).getString("message"));
        assertEquals("bt", json(printer.debugInfo()).getString("mode"));
        assertTrue(json(printer.disconnect()).getBoolean("success"));
        assertFalse(json(printer.getConnectedMac()).getBoolean("success"));

        // A fresh socket for the same device is set to fail on connect, so the second attempt must
        // report failure and leave no connected MAC.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("printer out of range"));
        assertFalse(json(printer.connect(MAC)).getBoolean("success"));
        assertFalse(json(printer.getConnectedMac()).getBoolean("success"));
    }

    @Test
    public void testLabelAndStatusOverBluetooth() throws Exception {
        TsplPrinter stub = bluetoothPrinter();
        printer.connect(MAC);
        // Empty arguments still give a label; QR module size 6 belongs to the test label, while
        // template labels use 4.
        assertTrue(json(printer.printLabel("B-7", "", "")).getBoolean("success"));
        await(stub, "QRCODE 10,10,M,6,A,0,\"B-7\"");
        // The bridge maps status byte 0x01 to the cover-open text with a warning.
        stub.status = 0x01;
        assertEquals("打印机状态[01]: 开盖 ⚠️请处理", json(printer.getPrinterStatus()).getString("message"));
    }

    @Test
    public void templateLabelGoesElementByElementWithCjkBitmapAndRfid() throws Exception {
        TsplPrinter stub = bluetoothPrinter();
        printer.connect(MAC);
        // A 40 by 30 mm label with a 3 mm gap and density 12 in bitmapMode; below, the CJK text
        // goes as a bitmap while the ASCII-only text stays as TEXT.
        JSONObject template = new JSONObject("{\"w_mm\":40,\"h_mm\":30,\"gap_mm\":3,\"density\":12,\"bitmapMode\":true,\"elements\":["
                + "{\"type\":\"qrcode\",\"content\":\"#QRURL#\"},"
                + "{\"type\":\"text\",\"x\":20,\"y\":40,\"w\":200,\"content\":\"部门 #DEPARTMENT#\"},"
                + "{\"type\":\"text\",\"x\":20,\"y\":90,\"sx\":2,\"sy\":2,\"font\":\"Arial\",\"content\":\"#NAME##RFID#\"},"
                + "{\"type\":\"line\",\"x\":5,\"y\":5,\"w\":300,\"h\":2}]}");
        // The arguments that matter here are code "A 1/2", name "Desk", the template, department
        // "IT" and RFID data "4095".
        String result = printer.printLabelWithTemplateFull("A 1/2", "Desk", "", template.toString(), "", "", "", "IT", "", "4095", "");
        assertEquals("打印成功: A 1/2 (RFID已写入)", json(result).getString("message"));
        await(stub, "PRINT 1, 1");
        assertTrue(stub.lines.contains("SIZE 40 mm, 30 mm"));
        assertTrue(stub.lines.contains("DENSITY 12"));
        assertTrue(stub.lines.contains("GAP 3 mm, 0 mm"));
        // A qrcode element without x and y lands at 10,10, and #QRURL# becomes the detail address
        // with the code form-encoded: space to + and / to %2F.
        assertTrue(stub.lines.contains("QRCODE 10,10,M,4,A,0,\"https://www.asset-labels.example/asset-detail?code=A+1%2F2\""));
        // The Arial font name is not sent: the ASCII-only text goes in TSS24.BF2 with its sx and
        // sy of 2, and #NAME##RFID# prints as just Desk.
        assertTrue(stub.lines.contains("TEXT 20,90,\"TSS24.BF2\",0,2,2,\"Desk\""));
        assertTrue(stub.lines.contains("BOX 5,5,300,2,2"));
        // Decimal 4095 is written as hex 0FFF.
        assertTrue(stub.lines.contains("UHF WRITE H,2,6,E,\"0FFF\""));
        // The CJK text is also stored on the printer as a .bmp file whose DOWNLOAD name begins
        // with cjk_, and it is the only file there.
        String download = await(stub, "DOWNLOAD F,\"cjk_");
        assertTrue(download, stub.files.keySet().iterator().next().endsWith(".bmp"));
        // The bitmap sits at the element's 20,40 and is 25 bytes wide: the element's 200 dots at 8
        // dots per byte.
        String bitmap = await(stub, "BITMAP 20,40,25,");
        // The last payload is that bitmap's raster, which must contain dark dots.
        byte[] raster = stub.payloads.get(stub.payloads.size() - 1);
        assertTrue(bitmap, WifiPrintingTest.hasDarkDots(raster));
    }
}
