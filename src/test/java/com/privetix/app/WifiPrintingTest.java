/*
 * Covers PrinterBridge over Wi-Fi end to end. Each test connects the bridge to a TsplPrinter on a
 * loopback port, calls bridge methods as the page would, and checks both the JSON message returned
 * and the TSPL lines, payloads and files the TsplPrinter recorded. Because the bridge writes on
 * other threads, tests wait for a distinctive line with await before checking the rest of the log.
 * The cases run from connecting and its failures through test and template labels, packet
 * splitting, RFID, raw commands, fonts, printer storage and status bytes.
 */
package com.privetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.TsplPrinter;

/** Jobs 4-14 over Wi-Fi, through the PrinterBridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPrintingTest extends AppTest {

    @Test
    public void connectWifiReportsTheConnectionAndItsErrors() throws Exception {
        assertEquals("IP 地址为空", json(printer.connectWifi("", 9100)).getString("message"));
        // Binding and closing a socket yields a port that nothing listens on, so the connect below
        // is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertFalse(json(printer.connectWifi("127.0.0.1", closedPort)).getBoolean("success"));
        assertFalse(json(printer.getConnectedMac()).getBoolean("success"));

        TsplPrinter stub = connectWifiPrinter();
        // Connecting sends the ESC ! ? status query, so waiting for it shows the link is up.
        await(stub, "ESC !?");
        JSONObject mac = json(printer.getConnectedMac());
        // For Wi-Fi, the connected address is reported as ip:port in place of a MAC.
        assertTrue(mac.getString("message").startsWith("127.0.0.1:"));
        assertEquals("wifi", json(printer.debugInfo()).getString("mode"));
        // a new attempt that fails leaves no connection behind, not the released one
        assertFalse(json(printer.connectWifi("127.0.0.1", closedPort)).getBoolean("success"));
        assertFalse(json(printer.getConnectedMac()).getBoolean("success"));
        assertEquals("未连接", json(printer.printLabel("A1", "", "")).getString("message"));
    }

    @Test
    public void printLabelSendsTheTestLabel() throws Exception {
        assertEquals("未连接", json(printer.printLabel("A1", "", "")).getString("message"));
        TsplPrinter stub = connectWifiPrinter();
        assertTrue(json(printer.printLabel("A-001", "", "")).getBoolean("success"));
        await(stub, "PRINT 1, 1");
        // The test label is 54 by 34 mm and shows the code both as a size-6 QR at 10,10 and as
        // TSS16 text at 10,180.
        assertTrue(stub.lines.contains("SIZE 54 mm, 34 mm"));
        assertTrue(stub.lines.contains("QRCODE 10,10,M,6,A,0,\"A-001\""));
        assertTrue(stub.lines.contains("TEXT 10,180,\"TSS16.BF2\",0,1,1,\"A-001\""));
    }

    @Test
    public void templateLabelGoesAsOneWifiPacketWithPlaceholdersBitmapAndRfid() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        // The path is relative, so this test must run with the project root as the working
        // directory.
        String template = new String(Files.readAllBytes(Paths.get("stubs/templates/api/public/label-template")), "UTF-8");
        // After the template come DS-2 and Hik, printed together as one text, then three more text
        // fields, the RFID data 255 and the id gid:77.
        String result = printer.printLabelWithTemplateFull("A-001", "Camera", "Ops", template,
                "DS-2", "Hik", "Room 3", "IT", "In use", "255", "gid:77");
        assertTrue(result, json(result).getBoolean("success"));
        assertTrue(result, json(result).getString("message").contains("RFID"));
        await(stub, "PRINT 1, 1");
        assertTrue(stub.lines.contains("SIZE 54 mm, 34 mm"));
        assertTrue(stub.lines.contains("GAP 2 mm, 0 mm"));
        // An id with the gid: prefix gives gid=77 in the QR address, while the plain 42 in the
        // next test gives id=42.
        assertTrue(stub.lines.contains("QRCODE 10,10,M,4,A,0,\"https://www.asset-labels.example/asset-detail?gid=77\""));
        assertTrue(stub.lines.contains("BARCODE 150,120,\"128\",50,0,0,2,2,\"A-001\""));
        // readable text under the barcode: 5 chars * 11 + 35 modules * 2 dots = 180 wide, text 60
        assertTrue(stub.lines.contains("TEXT 210,174,\"TSS24.BF2\",0,1,1,\"A-001\""));
        assertTrue(stub.lines.contains("TEXT 232,80,\"TSS16.BF2\",0,1,1,\"DS-2 Hik\""));
        // Four fields are joined with single spaces into one TEXT line in printer font 3.
        assertTrue(stub.lines.contains("TEXT 10,230,\"3\",0,1,1,\"Ops Room 3 IT In use\""));
        assertTrue(stub.lines.contains("BOX 4,4,424,264,2"));
        assertTrue(stub.lines.contains("BAR 140,110,280,3"));
        assertTrue(stub.lines.contains("UHF WRITE H,2,6,E,\"FF\""));
        // the Chinese text went as a bitmap with dark dots, not as printer-font TEXT
        assertTrue(await(stub, "BITMAP 150,10,").endsWith(",0, <" + stub.payloads.get(0).length + " bytes>"));
        // The CJK name's raster must contain dark dots, so the text was actually drawn.
        assertTrue(hasDarkDots(stub.payloads.get(0)));
    }

    @Test
    public void qrAddressUsesTheAssetIdWhenThereIsOne() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        String template = "{\"elements\":[{\"type\":\"qrcode\",\"content\":\"#QRURL#\"}]}";
        printer.printLabelWithTemplateFull("A-1", "", "", template, "", "", "", "", "", "", "42");
        await(stub, "QRCODE 10,10,M,4,A,0,\"https://www.asset-labels.example/asset-detail?id=42\"");
    }

    @Test
    public void assetFieldsThePageLeavesOutPrintEmpty() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        String template = "{\"elements\":[{\"type\":\"text\",\"content\":\"#NAME#|#UNIT#|#MODEL#|#BRAND#\"}]}";
        // Nulls from the page print as empty strings, so the four placeholders leave only their
        // separators; with no x and y, the text goes at 10,10.
        String result = printer.printLabelWithTemplateFull("A-1", null, null, template, null, null, null, null, null, null, null);
        assertTrue(result, json(result).getBoolean("success"));
        await(stub, "TEXT 10,10,\"TSS24.BF2\",0,1,1,\"|||\"");
    }

    @Test
    public void largeBitmapLabelsAreSplitAtBitmapBlocksIntoPacketsOfAtMost8000Bytes() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        JSONArray elements = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Three CJK lines at sx 2, each 560 dots wide, make a bitmap label large enough to
            // need several packets.
            elements.put(new JSONObject().put("type", "text").put("x", 10).put("y", 10 + 60 * i)
                    .put("sx", 2).put("w", 560).put("content", "资产名称半球摄像头" + i));
        }
        String template = new JSONObject().put("bitmapMode", true).put("elements", elements).toString();
        assertTrue(json(printer.printLabelWithTemplate("A-9", "", "", template)).getBoolean("success"));
        await(stub, "PRINT 1, 1");
        // Each text element goes as its own BITMAP, so three payloads arrive.
        assertEquals(3, stub.payloads.size());

        String log = json(printer.readLogFile()).getString("message");
        // Each packet is logged with index/total and its byte size; group 1 is the total and group
        // 2 the size.
        Matcher packets = Pattern.compile("v667 包\\d+/(\\d+): (\\d+)字节").matcher(log);
        int count = 0, total = 0;
        while (packets.find()) {
            count++;
            total = Integer.parseInt(packets.group(1));
            assertTrue(packets.group(), Integer.parseInt(packets.group(2)) <= 8000);
        }
        // There must be at least two packets, each at most 8000 bytes, and as many logged packet
        // lines as the announced total.
        assertTrue(log, total >= 2);
        assertEquals(total, count);
    }

    @Test
    public void rfidDigitsHexAndTextAreWrittenAsHex() throws Exception {
        assertEquals("未连接打印机", json(printer.testRFID("1")).getString("message"));
        TsplPrinter stub = connectWifiPrinter();
        assertEquals("请输入RFID数据", json(printer.testRFID("")).getString("message"));
        // Digits are read as a decimal number (4095 to 0FFF) and hex letters as hex padded to even
        // length (abc to 0ABC). Anything else becomes its ASCII bytes in hex, so Hi-1234567
        // becomes 48692D31323334353637.
        assertTrue(json(printer.testRFID("4095")).getBoolean("success"));
        assertTrue(json(printer.testRFID("abc")).getBoolean("success"));
        assertTrue(json(printer.testRFID("Hi-1234567")).getBoolean("success"));
        await(stub, "UHF WRITE H,2,10,E,\"48692D31323334353637\"");
        assertTrue(stub.lines.contains("UHF WRITE H,2,6,E,\"0FFF\""));
        assertTrue(stub.lines.contains("UHF WRITE H,2,6,E,\"0ABC\""));
        // Each RFID write also prints one label.
        assertEquals(3, stub.lines.stream().filter("PRINT 1, 1"::equals).count());
    }

    @Test
    public void readRfidAnswersTheTagOrNoTag() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        // Before any write, the TsplPrinter answers a read with its no-tag reply, which the bridge
        // reports as no tag present.
        assertEquals("沒有標籤存在", json(printer.readRFID()).getString("message"));
        printer.testRFID("C0FFEE");
        assertTrue(json(printer.readRFID()).getString("message").contains("C0FFEE"));
        assertTrue(stub.lines.contains("UHF READ H,2,6,E"));
    }

    @Test
    public void calibrateAndRawCommands() throws Exception {
        assertEquals("未连接", json(printer.sendRawCommand("CLS")).getString("message"));
        TsplPrinter stub = connectWifiPrinter();
        assertTrue(json(printer.calibrateLabel()).getBoolean("success"));
        assertEquals("指令为空", json(printer.sendRawCommand("")).getString("message"));
        assertEquals("指令为空", json(printer.sendRawCommandEncoded("", "GBK")).getString("message"));
        // The embedded newline ends CLS, so FEED 8 reaches the printer as its own line, as checked
        // below.
        assertTrue(json(printer.sendRawCommand("CLS\nFEED 8")).getString("message").contains("13字符"));
        // Sent in GB2312, the Chinese arrives intact because the TsplPrinter decodes each line as
        // GB2312.
        assertTrue(json(printer.sendRawCommandEncoded("TEXT 1,1,\"TSS24.BF2\",0,1,1,\"资产\"", "GB2312")).getBoolean("success"));
        await(stub, "TEXT 1,1,\"TSS24.BF2\",0,1,1,\"资产\"");
        assertTrue(stub.lines.contains("&CALIBRATE,A,R"));
        assertTrue(stub.lines.contains("FEED 8"));
    }

    @Test
    public void chineseTestPrintsInPrinterFontAndAsBitmapLines() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        assertTrue(json(printer.testSingleChar()).getBoolean("success"));
        // testSingleChar prints CJK characters in the printer's own TSS24 font.
        await(stub, "TEXT 30,200,\"TSS24.BF2\",0,1,1,\"一二三四五六七八九十汉测字\"");
        // testBitmapSingle with 9 sends three bitmap elements, each one payload with dark dots.
        assertTrue(json(printer.testBitmapSingle("9")).getString("message").contains("位图3元素"));
        await(stub, "BITMAP 24,170,");
        assertEquals(3, stub.payloads.size());
        for (byte[] p : stub.payloads) assertTrue(hasDarkDots(p));
    }

    @Test
    public void ttfIsDownloadedThenFourTestLabels() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        // An empty argument still downloads the bundled CJK.ttf and prints four test labels with
        // it.
        String result = printer.downloadTtfAndTest("");
        assertTrue(result, json(result).getString("message").contains("4/4"));
        long size = Files.size(Paths.get("src/main/assets/fonts/CJK.ttf"));
        await(stub, "DOWNLOAD F,\"CJK.ttf\"," + size + ",");
        // The file is stored on the printer whole, its byte count equal to the asset's size.
        assertEquals(size, stub.files.get("CJK.ttf").length);
        await(stub, "TEXT 10,230,\"CJK\",0,2,2,");
        // These labels end with PRINT 1,1, without the space found in the other labels' PRINT 1,
        // 1.
        assertEquals(4, stub.lines.stream().filter("PRINT 1,1"::equals).count());
    }

    @Test
    public void printerStorageIsListedAndCleaned() throws Exception {
        TsplPrinter stub = connectWifiPrinter();
        stub.files.put("CJK.ttf", new byte[1]);
        stub.files.put("LOGO.BMP", new byte[1]);
        // delttf removes CJK.ttf only; files then leaves LOGO.BMP as the one file, and delall
        // clears the rest.
        assertTrue(json(printer.cleanPrinterStorage("delttf")).getBoolean("success"));
        await(stub, "DEL \"CJK.ttf\"");
        assertTrue(json(printer.cleanPrinterStorage("files")).getBoolean("success"));
        assertEquals(1, stub.files.size());
        assertTrue(json(printer.cleanPrinterStorage("delall")).getBoolean("success"));
        assertTrue(stub.files.isEmpty());
        // Only two of the three clean-ups sent the FILES listing query.
        assertEquals(2, stub.lines.stream().filter("FILES"::equals).count());
    }

    @Test
    public void printerStatusComesWithItsMeaning() throws Exception {
        assertEquals("未连接", json(printer.getPrinterStatus()).getString("message"));
        TsplPrinter stub = connectWifiPrinter();
        // Status 0x04 maps to the paper-out text with a warning.
        stub.status = 0x04;
        assertEquals("打印机状态[04]: 缺纸 ⚠️请处理", json(printer.getPrinterStatus()).getString("message"));
        stub.status = 0x07; // no code the SDK knows
        assertTrue(json(printer.getPrinterStatus()).getString("message").startsWith("状态查询失败"));
        stub.status = 0;
        assertEquals("打印机状态[00]: 正常 ✓正常", json(printer.getPrinterStatus()).getString("message"));
    }

    /**
     * A byte other than 0xFF means at least one dark dot, so an all-0xFF raster counts as blank
     * and an empty raster gives false.
     */
    static boolean hasDarkDots(byte[] raster) {
        for (byte b : raster) if (b != (byte) 0xFF) return true;
        return false;
    }
}
