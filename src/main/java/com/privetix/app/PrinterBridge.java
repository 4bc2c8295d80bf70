/*
 * Exposes label-printer, RFID, log, template-fetch and small HTTP helper operations to a WebView's
 * JavaScript, and returns every result as a JSON string with a success flag. A connection must
 * first be made through connect (Bluetooth, via GTSPLActivity) or connectWifi (TCP, via
 * GTSPLWIFIActivity). connectionMode, currentMac and the two SDK instances are the shared state,
 * and the private underscore wrappers send each printer command to whichever instance isWifiMode
 * selects. Template printing substitutes asset fields into each element, then either sends one
 * assembled TSPL stream over WiFi or issues SDK calls element by element. A socket listener stores
 * the latest posted callback body, which the page reads with m9PollCallback and acknowledges with
 * m9AckCallback.
 */
package com.privetix.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.prideza.gtspl_sdk.BitmapUtility;
import com.prideza.gtspl_sdk.GTSPLActivity;
import com.prideza.gtspl_sdk.GTSPLWIFIActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS桥: 标签打印机(蓝牙/WiFi)打印、RFID读写、M9 HTTP代理与回调服务。
 */
public class PrinterBridge {

    /** 模板接口与 Web 应用所在服务器 */
    public static String SERVER_URL = "https://www.asset-labels.example";

    /**
     * Used for SDK calls, app directories, assets, the clipboard and receiver registration, and
     * kept for the bridge's whole lifetime.
     */
    private Context context;
    /**
     * Null on devices without Bluetooth; scanPrinters checks for this before starting any scan.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created only inside connect, before the port is opened, so a failed connect still leaves an
     * instance. Every Bluetooth-side wrapper dereferences it, so those paths assume connect has
     * run at least once.
     */
    private GTSPLActivity gtspl;
    /**
     * Replaced on every connectWifi and set back to null when the reachability check fails;
     * isWifiMode treats null as not being in WiFi mode.
     */
    private GTSPLWIFIActivity gtsplWifi;

    /**
     * Acts as the connected flag for every printing method: null means not connected. Otherwise it
     * holds the Bluetooth MAC, or "ip:port" for a WiFi connection.
     */
    private String currentMac = null;
    /**
     * Commands go over WiFi only when this is "wifi" and gtsplWifi is non-null; any other state
     * sends them to gtspl.
     */
    private String connectionMode = "bt"; // "wifi" or "bt"
    private String wifiIp = null;
    /**
     * Overwritten by connectWifi once the printer has answered a status query.
     */
    private int wifiPort = 9100;
    private int cjkBmpSeq = 0;
    /**
     * Reassigned from the template's bitmapMode on each successful parse. When true, text elements
     * that contain CJK characters are rendered as bitmaps instead of printer fonts. A call whose
     * template is absent or fails to parse keeps the previous call's value.
     */
    private boolean tplBitmapMode = false; // 模板级位图模式
    private static final boolean RFID_QUIET_MODE = true;
    private static final boolean FONT_ONLY_MODE = false;

    /**
     * A copy-on-write list, because the broadcast receiver appends on the main thread while
     * scanPrinters clears and iterates the list on the thread that called it.
     */
    private List<Map<String, String>> discoveredDevices = new CopyOnWriteArrayList<>();
    /**
     * Polled by scanPrinters' wait loop and cleared by the receiver when discovery finishes.
     */
    private boolean isScanning = false;

    /**
     * Collects devices reported during discovery. It skips devices without a name and any MAC
     * already in the list, so paired devices that scanPrinters added first are not listed twice.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getName() != null) {
                    String name = device.getName();
                    String mac = device.getAddress();
                    boolean exists = false;
                    for (Map<String, String> d : discoveredDevices) {
                        if (d.get("mac").equals(mac)) { exists = true; break; }
                    }
                    if (!exists) {
                        Map<String, String> item = new HashMap<>();
                        item.put("name", name);
                        item.put("mac", mac);
                        discoveredDevices.add(item);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !bluetoothAdapter.isDiscovering()) {
                // Setting this to false ends scanPrinters' wait early. The isDiscovering check
                // stops a finish broadcast that arrives while a newer discovery is still running
                // from ending that wait.
                isScanning = false;
            }
        }
    };

    /**
     * Registers the discovery receiver immediately, so found devices are collected during any
     * discovery. The SDK instances are created later, by connect and connectWifi.
     */
    public PrinterBridge(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        gtspl = null; // lazy init - connectWifi用WIFI SDK, connect用BT SDK
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Appends one timestamped line to printer_log.txt in internal storage and reopens the file on
     * every call. Any I/O failure is swallowed, so logging never interrupts a print.
     */
    private void logToFile(String msg) {
        try {
            File logFile = new File(context.getFilesDir(), "printer_log.txt");
            FileWriter fw = new FileWriter(logFile, true);
            // Timestamps carry only the time of day, so entries from different days can be told
            // apart only by their order in the file.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            String timestamp = sdf.format(new Date());
            fw.write(timestamp + " " + msg + "\n");
            fw.close();
        } catch (Exception e) { }
    }

    /**
     * Returns paired devices plus those discovered within about 12 seconds, as
     * {"success":true,"devices":[{"name","mac"}]}. The calling thread is blocked for the whole
     * wait, and discovery is cancelled afterwards so the adapter is not left scanning.
     */
    @JavascriptInterface
    public String scanPrinters() {
        // Clearing first means each call reports only this scan's results, although the receiver
        // may keep adding to the same list until discovery stops.
        discoveredDevices.clear();
        if (bluetoothAdapter == null) return jsonError("设备不支持蓝牙");
        if (!bluetoothAdapter.isEnabled()) return jsonError("蓝牙未开启");

        // STEP 1: 加入已配对的设备（无需等扫描）
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice d : pairedDevices) {
                if (d.getName() != null) {
                    Map<String, String> item = new HashMap<>();
                    item.put("name", d.getName());
                    item.put("mac", d.getAddress());
                    discoveredDevices.add(item);
                }
            }
        }

        // STEP 2: 启动蓝牙扫描（发现未配对的附近设备）
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Set before startDiscovery so that the finish broadcast for this scan can clear it.
        isScanning = true;
        bluetoothAdapter.startDiscovery();

        // STEP 3: 等待最长12秒或扫描结束
        int waitCount = 0;
        try {
            // 120 polls of 100 ms give the 12-second ceiling. An interrupt ends the wait early and
            // restores the thread's interrupt flag.
            while (isScanning && waitCount < 120) {
                Thread.sleep(100);
                waitCount++;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Stops discovery if the 12 seconds ran out before the finish broadcast arrived.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // STEP 4: 返回发现的所有设备（已配对 + 扫描发现的）
        try {
            JSONArray arr = new JSONArray();
            for (Map<String, String> d : discoveredDevices) {
                JSONObject obj = new JSONObject();
                obj.put("name", d.get("name"));
                obj.put("mac", d.get("mac"));
                arr.put(obj);
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("devices", arr);
            return result.toString();
        } catch (Exception e) {
            return jsonError("扫描失败: " + e.getMessage());
        }
    }

    /**
     * Opens a Bluetooth port to the given MAC. Only on success does it switch routing to Bluetooth
     * and record the MAC; a failed open leaves connectionMode and currentMac as they were.
     */
    @JavascriptInterface
    public String connect(String mac) {
        if (mac == null || mac.isEmpty()) return jsonError("MAC 地址为空");
        logToFile("connect[蓝牙] 尝试: " + mac);
        try {
            // One GTSPLActivity is reused across all later connects and is never recreated here.
            if (gtspl == null) gtspl = new GTSPLActivity();
            if (!gtspl.GTSPL_openPort(mac)) {
                logToFile("connect[蓝牙] 失败: " + mac);
                return jsonError("连接失败: " + mac);
            }
            // Send mode "P" and the buffer clear are applied only after a successful open, before
            // any label is built.
            gtspl.GTSPL_setCmdSendMode("P");
            gtspl.GTSPL_clearBuffer(context);
            // Setting the mode to "bt" makes isWifiMode false even if a WiFi instance still
            // exists, so later commands go to this port.
            connectionMode = "bt";
            currentMac = mac;
            logToFile("connect[蓝牙] 成功: " + mac);
            return jsonSuccess("已连接(BT): " + mac);
        } catch (Exception e) {
            logToFile("connect[蓝牙] 失败: " + mac + " " + e.getMessage());
            return jsonError("连接失败: " + e.getMessage());
        }
    }

    /**
     * Connects over TCP, then confirms a printer is really answering by requesting its status.
     * Only then does it switch routing to WiFi and set currentMac to "ip:port". Any earlier WiFi
     * instance is closed first; if it was the active channel, the bridge drops to a disconnected
     * Bluetooth state, so a failed attempt then leaves currentMac null.
     */
    @JavascriptInterface
    public String connectWifi(String ip, int port) {
        if (ip == null || ip.isEmpty()) return jsonError("IP 地址为空");
        logToFile("connectWifi 尝试: " + ip + ":" + port);
        try {
            // Release ALL old resources first
            if (gtsplWifi != null) {
                try { gtsplWifi.GTSPL_closePort(); } catch (Exception e) {}
                gtsplWifi = null;
                if ("wifi".equals(connectionMode)) { connectionMode = "bt"; currentMac = null; wifiIp = null; }
            }
            gtsplWifi = new GTSPLWIFIActivity();
            gtsplWifi.GTSPL_setCmdSendMode("P");
            // The third argument is a timeout handed to the SDK. A successful open shows only that
            // the TCP connection was accepted, which is why the status check follows.
            boolean ok = gtsplWifi.GTSPL_openPort(ip, port, 4000);
            if (!ok) {
                logToFile("connectWifi 失败: " + ip + ":" + port);
                return jsonError("WiFi连接失败: " + ip + ":" + port);
            }
            // 在赋值 connectionMode/wifiIp/wifiPort 之前验证打印机可达
            String verifySt = null;
            // An exception from the status query counts the same as an empty reply.
            try { verifySt = gtsplWifi.GTSPL_printersStatus(500); } catch (Exception ve) { verifySt = null; }
            if (verifySt == null || verifySt.trim().isEmpty()) {
                // TCP open 成功但打印机无响应 → 假连接
                logToFile("connectWifi 假连接(状态无响应): " + ip + ":" + port);
                try { gtsplWifi.GTSPL_closePort(); } catch (Exception ce) {}
                gtsplWifi = null; // 丢弃失败实例
                return jsonError("WiFi连接失败: 打印机无响应(可能IP错误/未开机/网络不通): " + ip + ":" + port);
            }
            // These fields are assigned only after the status check, so an unverified socket never
            // becomes the active channel.
            connectionMode = "wifi";
            wifiIp = ip;
            wifiPort = port;
            currentMac = ip + ":" + port;
            logToFile("connectWifi 成功: " + ip + ":" + port + " (状态:" + verifySt.trim() + ")");
            return jsonSuccess("已连接(WiFi): " + ip + ":" + port);
        } catch (Exception e) {
            logToFile("connectWifi 异常: " + ip + ":" + port + " " + e.getMessage());
            return jsonError("WiFi连接失败: " + e.getMessage());
        }
    }

    /**
     * Prints a fixed test label: a QR code of the asset code with the same code as text below it.
     * A null code prints an empty QR code and empty text.
     */
    @JavascriptInterface
    public String printLabel(String assetCode, String assetName, String unitName) {
        logToFile("=== printLabel(测试页) START === code=" + assetCode + " currentMac=" + currentMac);
        if (currentMac == null) { logToFile("printLabel 未连接(currentMac=null)"); return jsonError("未连接"); }
        if (assetCode == null) assetCode = "";
        try {
            // In _setup's parameter order these are width 54, height 34, speed 3, density 10,
            // sensor 0, gap 4 and direction 0.
            _setup(54, 34, 3, 10, 0, 4, 0);
            _clearBuffer();
            _qrcode(10, 10, "M", 6, "A", 0, assetCode);
            _printerFont(10, 180, "TSS16.BF2", 0, 1, 1, assetCode);
            _printLabel(1, 1);
            logToFile("printLabel(测试页) 已发 printLabel(1,1), 返回成功");
            return jsonSuccess("打印成功: " + assetCode);
        } catch (Exception e) {
            logToFile("printLabel(测试页) 异常: " + e.getMessage());
            return jsonError("打印异常: " + e.getMessage());
        }
    }

    /**
     * JS远程日志: 把前端JS层事件写入日志文件
     */
    @JavascriptInterface
    public String logAction(String msg) {
        // The "JS:" prefix separates page-side entries from native ones in the shared log.
        logToFile("JS:" + msg);
        return jsonSuccess("ok");
    }

    @JavascriptInterface
    public String printLabelWithTemplate(String assetCode, String assetName, String unitName, String templateJson) {
        // Passes every extra asset field as empty, so placeholders such as #MODEL# print as
        // nothing, and the QR link is built from the asset code because assetId is empty.
        return printLabelWithTemplateFull(assetCode, assetName, unitName, templateJson, "", "", "", "", "", "", "");
    }

    @JavascriptInterface
    public String printLabelWithTemplateFull(String assetCode, String assetName, String unitName, String templateJson, String assetModel, String assetBrand, String assetLocation, String assetDepartment, String assetStatus, String assetRfid, String assetId) {
        // Prints one label from a JSON template whose elements are qrcode, barcode, text, box and
        // line, after substituting asset fields into each element's content. Over WiFi it first
        // sends the whole label as one TSPL stream with CJK bitmaps spliced in. If a packet is
        // rejected or that stage throws, it rebuilds the label through the per-element SDK
        // wrappers, which is also the only path for Bluetooth. RFID data is written before the
        // print command when the template mentions #RFID#.
        logToFile("=== v632 print START === assetCode=" + assetCode + " mac=" + currentMac);
        // A null currentMac means neither connect nor connectWifi has succeeded since the last
        // disconnect.
        if (currentMac == null) return jsonError("未连接");
        if (assetCode == null) assetCode = "";
        try {
            // These defaults apply on both paths when the template is missing, unparsable or lacks
            // a key: a 54 by 34 mm label, a 2 mm gap and density 6, which is raised to 10 when
            // sent.
            int w = 54, h = 34, gap = 2, density = 6;
            JSONArray elements = null;
            String rfidMsg = "";
            boolean needRfid = false;

            // === 解析模板 ===
            if (templateJson != null && !templateJson.equals("null") && !templateJson.isEmpty()) {
                try {
                    JSONObject tpl = new JSONObject(templateJson);
                    w = tpl.optInt("w_mm", 54);
                    h = tpl.optInt("h_mm", 34);
                    gap = tpl.optInt("gap_mm", 2);
                    density = tpl.optInt("density", 6);
                    elements = tpl.optJSONArray("elements");
                    // RFID writing is triggered by #RFID# appearing anywhere in the raw template
                    // text, not only in an element's content; the placeholder itself always prints
                    // as empty.
                    needRfid = templateJson.contains("#RFID#");
                    tplBitmapMode = tpl.optBoolean("bitmapMode", false); // 模板级位图开关
                    logToFile("v649 通道: bitmapMode=" + tplBitmapMode);
                } catch (Exception e) {
                    logToFile("v632 模板解析失败: " + e.getMessage());
                }
            }

            // WiFi: 整张标签组成TSPL指令后分包发送
            if (isWifiMode()) {
                // Each CJK bitmap is represented in the string by a {{BMPn}} marker whose n
                // indexes bmpBlocks. The markers are replaced by the binary BITMAP bytes when
                // packets are built, so text and binary data keep the element order.
                logToFile("v650 WiFi单包模式: w=" + w + ",h=" + h + ",gap=" + gap);
                StringBuilder tspl = new StringBuilder();
                tspl.append("SIZE ").append(w).append(" mm, ").append(h).append(" mm\r\n");
                tspl.append("GAP ").append(gap).append(" mm, 0 mm\r\n");
                // Density is never sent below 10: a template density of 6 becomes 10, while 12 is
                // sent as 12.
                tspl.append("DENSITY ").append(Math.max(density, 10)).append("\r\n");
                tspl.append("SPEED 3\r\n");
                tspl.append("CLS\r\n");
                List<byte[]> bmpBlocks = new ArrayList<byte[]>(); // 有序位图块, 与{{BMPn}}占位符对应
                String wifiRfidMsg = "";
                if (elements != null) {
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject el = elements.getJSONObject(i);
                        String type = el.optString("type", "text");
                        int x = el.optInt("x", 10), y = el.optInt("y", 10);
                        String rawContent = el.optString("content", "");
                        // Each element's content is expanded separately, so one element may mix
                        // literal text with several placeholders.
                        String content = replaceAllPlaceholders(rawContent, assetCode, assetName, unitName, assetModel, assetBrand, assetLocation, assetDepartment, assetStatus, assetRfid, assetId);
                        // Double quotes in the content get a backslash before it is placed inside
                        // a quoted TSPL argument, so a"b becomes a\"b.
                        String ec = content == null ? "" : content.replace("\"", "\\\"");
                        if ("qrcode".equals(type)) {
                            // Emits QRCODE x,y,level,cell,A,0 with level defaulting to M and cell
                            // size to 4. The A and rotation 0 match what the per-element path
                            // passes to _qrcode.
                            tspl.append("QRCODE ").append(x).append(",").append(y).append(",")
                                .append(el.optString("level", "M")).append(",").append(el.optInt("size", 4))
                                .append(",A,0,\"").append(ec).append("\"\r\n");
                        } else if ("barcode".equals(type)) {
                            // Code 128 is emitted with the printer's readable text off (the 0
                            // after the height) and rotation 0. When readable is true, a separate
                            // TSS24.BF2 TEXT line is added under the bars instead.
                            boolean wantReadable = el.optBoolean("readable", true); int bcHeight = el.optInt("height", 60); int bcNarrow = el.optInt("narrow", 2); int bcWide = el.optInt("wide", 2);
                            tspl.append("BARCODE ").append(x).append(",").append(y).append(",\"128\",")
                                .append(bcHeight).append(",").append(0).append(",0,")
                                .append(bcNarrow).append(",").append(bcWide).append(",\"").append(ec).append("\"\r\n");
                            if (wantReadable && content != null && !content.isEmpty()) {
                                boolean allDigits = true; for (int j=0;j<content.length();j++) if(!Character.isDigit(content.charAt(j))){allDigits=false;break;}
                                // Estimated width in modules: for the all-digit "12345" it is
                                // ((5+1)/2)*11+35 = 68; for "AB-1" it is 4*11+35 = 79. Multiplied
                                // by narrow (default 2) these give 136 and 158 dots.
                                int modules = allDigits ? (((content.length()+1)/2)*11 + 35) : (content.length()*11 + 35);
                                int bcW = modules * bcNarrow; int textW = el.optInt("w", 0); if (textW>0 && textW<bcW) bcW=textW;
                                int textPx = 0; for (int j=0;j<content.length();j++) textPx += (content.charAt(j)>127?24:12);
                                // Text width is guessed at 24 dots per character above 127 and 12
                                // otherwise. For "12345" (60 dots) under 136-dot bars, tx = x+38,
                                // and ty sits 4 dots below the bars. Text wider than the bars
                                // starts at x.
                                int tx = x + Math.max(0, (bcW - textPx)/2); int ty = y + bcHeight + 4;
                                tspl.append("TEXT ").append(tx).append(",").append(ty).append(",\"TSS24.BF2\",0,1,1,\"").append(ec).append("\"\r\n");
                            }
                        } else if ("text".equals(type)) {
                            String font = el.optString("font", "TSS24.BF2");
                            // Only the two TSS font names and the single digits 1 to 5 pass this
                            // check; anything else, including an empty string, becomes TSS24.BF2.
                            if (!font.equals("TSS24.BF2") && !font.equals("TSS16.BF2") && !font.matches("[1-5]")) font = "TSS24.BF2";
                            // Scales are rounded, then clamped to 1..10, so 0.4 becomes 1 and 2.5
                            // becomes 3.
                            int sx = Math.max(1, Math.min(10, (int) Math.round(el.optDouble("sx", 1.0))));
                            int sy = Math.max(1, Math.min(10, (int) Math.round(el.optDouble("sy", 1.0))));
                            int textW = el.optInt("w", 0); String align = el.optString("align", "left");
                            // center 时按估算像素宽(中文24dot, 其他12dot)手动居中
                            int drawX = x;
                            // Centering example: "资产" with sx=2 and w=200 gives px = (24+24)*2 =
                            // 96 and drawX = x+52. Other align values print at x on this branch.
                            if ("center".equalsIgnoreCase(align) && textW > 0) {
                                int px = 0;
                                for (int j=0;j<content.length();j++) px += (content.charAt(j)>127 ? 24 : 12);
                                px *= sx;
                                drawX = x + Math.max(0, (textW - px)/2);
                            }
                            // The bitmap renderer gets the raw x and the unrounded sx rather than
                            // drawX, because alignment is done inside the bitmap using w and
                            // align.
                            if (tplBitmapMode && hasCjk(content)) {
                                // 含CJK→{{BMPn}}占位符(保序), 渲染失败→TEXT字库
                                double bsx = el.optDouble("sx", 1.0); int boxW = el.optInt("w", 0); int boxH = el.optInt("h", 0);
                                byte[] blk = _renderCjkToBitmapBytes(x, y, bsx, content, boxW, boxH, align);
                                if (blk != null) {
                                    // The marker index is the block's position in bmpBlocks at the
                                    // moment it is added, which keeps markers and blocks paired
                                    // one to one.
                                    tspl.append("{{BMP").append(bmpBlocks.size()).append("}}");
                                    bmpBlocks.add(blk);
                                } else {
                                    tspl.append("TEXT ").append(drawX).append(",").append(y).append(",\"").append(font).append("\",0,").append(sx).append(",").append(sy).append(",\"").append(ec).append("\"\r\n");
                                }
                            } else {
                                tspl.append("TEXT ").append(drawX).append(",").append(y).append(",\"").append(font).append("\",0,").append(sx).append(",").append(sy).append(",\"").append(ec).append("\"\r\n");
                            }
                        } else if ("box".equals(type)) {
                            // Emits BOX x,y,w,h,thickness with defaults of 100, 50 and 2.
                            tspl.append("BOX ").append(x).append(",").append(y).append(",").append(el.optInt("w",100)).append(",").append(el.optInt("h",50)).append(",").append(el.optInt("thickness",2)).append("\r\n");
                        } else if ("line".equals(type)) {
                            // A line is drawn as a filled BAR 3 dots high; h and thickness are
                            // ignored for lines on this path.
                            tspl.append("BAR ").append(x).append(",").append(y).append(",").append(el.optInt("w",100)).append(",3\r\n");
                        }
                    }
                }
                // 分包发送: 单包≤8000字节, 超限时在位图块边界切包
                try {
                    // Splitting example with MAX_PKT 8000: if the pending packet holds 3000 bytes
                    // and the next text-plus-bitmap pair is 6000, then 9000 > 8000, so the 3000
                    // bytes go out alone and the pair starts the next packet. A single pair larger
                    // than 8000 is still written whole into an empty packet. A split never falls
                    // inside a bitmap block.
                    String tsplFinal = tspl.toString();
                    Pattern bmpPlaceholder = Pattern.compile("\\{\\{BMP(\\d+)\\}\\}");
                    Matcher m = bmpPlaceholder.matcher(tsplFinal);
                    List<byte[]> cmdPackets = new ArrayList<byte[]>();
                    final int MAX_PKT = 8000;
                    ByteArrayOutputStream packet = new ByteArrayOutputStream();
                    int textStart = 0;
                    while (m.find()) {
                        // Text between markers is encoded as GB2312, so Chinese characters in TEXT
                        // arguments are sent as double-byte codes. Characters the charset cannot
                        // represent are replaced rather than raising an error.
                        byte[] textPart = tsplFinal.substring(textStart, m.start()).getBytes("GB2312");
                        byte[] bmpPart = bmpBlocks.get(Integer.parseInt(m.group(1)));
                        // 若加入这段超限且当前包非空 → 先切包
                        if (packet.size() + textPart.length + bmpPart.length > MAX_PKT && packet.size() > 0) {
                            cmdPackets.add(packet.toByteArray());
                            packet = new ByteArrayOutputStream();
                        }
                        packet.write(textPart); packet.write(bmpPart);
                        textStart = m.end();
                    }
                    // Whatever follows the last marker, or the whole string when there are no
                    // bitmaps, is always appended, so cmdPackets is never empty.
                    byte[] tailPart = tsplFinal.substring(textStart).getBytes("GB2312");
                    packet.write(tailPart);
                    cmdPackets.add(packet.toByteArray());
                    logToFile("v667 分包: " + cmdPackets.size() + "包, 总" + tsplFinal.length() + "字符+" + bmpBlocks.size() + "位图块");

                    // 逐包 sendCommand, 首个失败即停止; 包间间隔300ms
                    boolean allOk = true;
                    // Packets are sent in order with a 300 ms pause between them and none after
                    // the last. The first false stops sending, and the label is then rebuilt
                    // element by element after whatever packets were already accepted.
                    for (int pi = 0; pi < cmdPackets.size(); pi++) {
                        boolean ok = gtsplWifi.GTSPL_sendCommand(context, cmdPackets.get(pi));
                        logToFile("v667 包" + (pi+1) + "/" + cmdPackets.size() + ": " + cmdPackets.get(pi).length + "字节 返回=" + ok);
                        if (!ok) { allOk = false; break; }
                        if (pi < cmdPackets.size()-1) { try { Thread.sleep(300); } catch (InterruptedException ie) {} }
                    }
                    if (!allOk) { logToFile("v667 某包false, 回退逐元素"); }
                    else {
                    // RFID 写入(先写再打印)
                    if (needRfid && assetRfid != null && !assetRfid.isEmpty()) {
                        String rfidData = assetRfid;
                        try {
                            // Example: assetRfid "123456" becomes hex 1E240, padded to even length
                            // as 01E240 (3 bytes), so the count passed to _writeUHF is raised to
                            // the minimum of 6. Non-digit values are sent unchanged.
                            if (assetRfid.matches("\\d+")) { rfidData = new BigInteger(assetRfid).toString(16).toUpperCase(); if (rfidData.length()%2!=0) rfidData="0"+rfidData; }
                            int rbs = rfidData.length()/2; if (rbs<6) rbs=6;
                            // Only a successful write adds a note to the message. A failed write
                            // is logged, but the label still prints and the reply does not mention
                            // the failure.
                            boolean rfidWritten = _writeUHF("H", 2, rbs, "E", rfidData); if (rfidWritten) wifiRfidMsg = " (RFID已写入)";
                            logToFile("v667 RFID: "+(rfidWritten?"OK":"失败")+" hex="+rfidData);
                        } catch (Exception e2) { logToFile("v667 RFID异常: "+e2.getMessage()); }
                    }
                    // The print command is issued only after the RFID write has returned.
                    _printLabel(1, 1);
                    logToFile("v667 printLabel已调用");
                    // The message says how many bitmap blocks were sent, or that only printer
                    // fonts were used.
                    return jsonSuccess("打印成功(WiFi" + (bmpBlocks.size()>0 ? "位图×"+bmpBlocks.size()+"包" : "字库") + "): " + assetCode + wifiRfidMsg);
                    }
                } catch (Exception e2) {
                    // Any exception here, such as an SDK error or a failed encoding, falls through
                    // to the element-by-element path instead of failing the call.
                    logToFile("v667 异常, 回退逐元素: " + e2.getMessage());
                }
            }
            // 非WiFi或发送失败: 逐元素打印

            _setup(w, h, 3, Math.max(density,10), 0, gap, 0);
            _clearBuffer();

            int cnt = 0;
            if (elements != null) {
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject el = elements.getJSONObject(i);
                    String type = el.optString("type", "text");
                    int x = el.optInt("x", 10);
                    int y = el.optInt("y", 10);
                    String rawContent = el.optString("content", "");
                    // Content is substituted as on the WiFi path, but quotes are not escaped
                    // because it is passed to the SDK as a separate argument.
                    String content = replaceAllPlaceholders(rawContent, assetCode, assetName, unitName, assetModel, assetBrand, assetLocation, assetDepartment, assetStatus, assetRfid, assetId);

                    if ("qrcode".equals(type)) {
                        _qrcode(x, y, el.optString("level", "M"), el.optInt("size", 4), "A", 0, content);
                        cnt++;
                    } else if ("barcode".equals(type)) {
                        // 条码(不带内置可读文字) + content 下方居中手动补充可读文字
                        boolean wantReadable = el.optBoolean("readable", true);
                        int bcHeight = el.optInt("height", 60);
                        int bcNarrow = el.optInt("narrow", 2);
                        int bcWide = el.optInt("wide", 2);
                        // readable is passed as 0 so that only bars are drawn; the readable text,
                        // when wanted, is added separately below.
                        _barcode(x, y, "128", bcHeight, 0, 0, bcNarrow, bcWide, content);
                        cnt++;
                        if (wantReadable && content != null && !content.isEmpty()) {
                            // Code128 模块数粗估: 纯数字 11*((n+1)/2)+35, 其他 11*n+35
                            boolean allDigits = true;
                            for (int ci = 0; ci < content.length(); ci++) if (!Character.isDigit(content.charAt(ci))) { allDigits = false; break; }
                            int modules = allDigits ? (((content.length()+1)/2)*11 + 35) : (content.length()*11 + 35);
                            int bcW = modules * bcNarrow;
                            int textW = el.optInt("w", 0);
                            if (textW > 0 && textW < bcW) bcW = textW; // 不超过元素宽度
                            int textPx = 0;
                            for (int ci = 0; ci < content.length(); ci++) textPx += (content.charAt(ci) > 127 ? 24 : 12);
                            int tx = x + Math.max(0, (bcW - textPx) / 2); // 在条码下方水平居中
                            int ty = y + bcHeight + 4; // 条码正下方4dot
                            _printerFont(tx, ty, "TSS24.BF2", 0, 1, 1, content);
                        }
                    } else if ("text".equals(type)) {
                        String font = el.optString("font", "TSS24.BF2");
                        if (!font.equals("TSS24.BF2") && !font.equals("TSS16.BF2") && !font.matches("[1-5]")) font = "TSS24.BF2";
                            int sx = Math.max(1, Math.min(10, (int) Math.round(el.optDouble("sx", 1.0))));
                            int sy = Math.max(1, Math.min(10, (int) Math.round(el.optDouble("sy", 1.0))));
                            int textW = el.optInt("w", 0);
                            int textH = el.optInt("h", 0);
                            String align = el.optString("align", "left"); // left | center | right
                            // In bitmap mode, CJK text goes through _printCjkBitmap, which writes
                            // a BMP file, downloads it to the printer and prints it by name,
                            // unlike the inline BITMAP bytes used on the WiFi path. The unrounded
                            // sx lets the font size scale by fractions: 1.5 gives 24 px.
                            if (tplBitmapMode && hasCjk(content)) {
                                // 含中文: 渲染为位图后下载打印
                                double bsx = el.optDouble("sx", 1.0); double bsy = el.optDouble("sy", 1.0);
                                _printCjkBitmap(x, y, bsx, bsy, content, textW, textH, align);
                                logToFile("v649 bitmap text: sx=" + bsx + " '" + (content.length()>12?content.substring(0,12):content) + "'");
                            } else {
                                // center 时按估算像素宽手动居中
                                int drawX = x;
                                if ("center".equalsIgnoreCase(align) && textW > 0) {
                                    int px = 0;
                                    for (int j=0;j<content.length();j++) px += (content.charAt(j)>127 ? 24 : 12);
                                    px *= sx;
                                    drawX = x + Math.max(0, (textW - px)/2);
                                }
                                // sx and sy are already whole numbers here, so the rounding inside
                                // _printerFont changes nothing.
                                _printerFont(drawX, y, font, 0, sx, sy, content);
                            }
                            logToFile("v632 text: font=" + font + " sx=" + sx + " '" + (content.length()>12?content.substring(0,12):content) + "'");
                        // cnt counts issued elements and is used only in the log line.
                        cnt++;
                    } else if ("box".equals(type) || "line".equals(type)) {
                        // Both box and line become a BOX command with the same defaults, whereas
                        // the WiFi path draws a line as BAR.
                        _sendCommand("BOX " + x + "," + y + "," + el.optInt("w", 100) + "," + el.optInt("h", 50) + "," + el.optInt("thickness", 2) + "\r\n");
                        cnt++;
                    }
                }
            } else {
                // 无elements
                _qrcode(10, 10, "M", 6, "A", 0, assetCode);
                // Reached with no template, a failed parse or a template without elements: a QR
                // code at 10,10 with cell size 6, plus TSS24.BF2 text at y=180.
                _printerFont(10, 180, "TSS24.BF2", 0, 1, 1, assetCode);
                cnt = 2;
            }

            // RFID写入
            if (needRfid && assetRfid != null && !assetRfid.isEmpty()) {
                String rfidData = assetRfid;
                try {
                    if (assetRfid.matches("\\d+")) {
                        rfidData = new BigInteger(assetRfid).toString(16).toUpperCase();
                        if (rfidData.length() % 2 != 0) rfidData = "0" + rfidData;
                    }
                    // Gives the same minimum of 6 bytes: 01E240 yields 3, which is raised to 6.
                    int rfidByteSize = Math.max(6, rfidData.length() / 2);
                    boolean rfidOk = _writeUHF("H", 2, rfidByteSize, "E", rfidData);
                    rfidMsg = rfidOk ? " (RFID已写入)" : " (⚠RFID写入失败)";
                    logToFile("v632 RFID: " + (rfidOk ? "OK" : "FAIL") + " hex=" + rfidData);
                } catch (Exception e) { logToFile("v632 RFID异常: " + e.getMessage()); }
            }

            // The label prints even when the RFID write failed.
            _printLabel(1, 1);
            logToFile("=== v632 print END === " + cnt + "元素" + rfidMsg);
            return jsonSuccess("打印成功: " + assetCode + rfidMsg);
        } catch (Exception e) {
            logToFile("v632 异常: " + e.getMessage());
            return jsonError("打印异常: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String testRFID(String data) {
        // Writes data to a tag and prints one label only if the write succeeds. Digits-only input
        // is converted as a decimal number, so "1234" becomes 4D2, padded to 04D2, and is not read
        // as hex. Other hex strings are upper-cased and padded: "abc" becomes 0ABC. Anything else
        // is encoded character by character: "A-1" becomes 412D31.
        if (currentMac == null) return jsonError("未连接打印机");
        if (data == null || data.isEmpty()) return jsonError("请输入RFID数据");
        try {
            logToFile("=== testRFID START === data=" + data);
            String rfidData = data;
            if (data.matches("\\d+")) {
                rfidData = new BigInteger(data).toString(16).toUpperCase();
                if (rfidData.length() % 2 != 0) rfidData = "0" + rfidData;
            } else if (data.matches("[0-9A-Fa-f]+")) {
                rfidData = data.toUpperCase();
                if (rfidData.length() % 2 != 0) rfidData = "0" + rfidData;
            } else {
                StringBuilder hex = new StringBuilder();
                // Each character contributes its code value as at least two uppercase hex digits.
                for (char c : data.toCharArray()) hex.append(String.format("%02X", (int) c));
                rfidData = hex.toString();
            }
            // byteSize is half the hex length, with a minimum of 6; for 0ABC that is 2, raised to
            // 6.
            int byteSize = rfidData.length() / 2;
            if (byteSize < 6) byteSize = 6;
            logToFile("Writing RFID hex=" + rfidData + " byteSize=" + byteSize);
            boolean ok = _writeUHF("H", 2, byteSize, "E", rfidData);
            if (ok) {
                _printLabel(1, 1);
                logToFile("=== testRFID END (OK) ===");
                return jsonSuccess("RFID写入成功: " + data);
            } else {
                logToFile("=== testRFID END (FAIL) ===");
                return jsonError("RFID写入失败");
            }
        } catch (Exception e) {
            logToFile("testRFID exception: " + e.getMessage());
            return jsonError("RFID异常: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String readRFID() {
        // Reads using the same first, second and fourth arguments as the writes, with a fixed
        // third argument of 6. A null result is reported as a success with a "not read" message
        // rather than as an error.
        if (currentMac == null) return jsonError("未连接");
        try {
            String result = _readUHF("H", 2, 6, "E");
            return jsonSuccess(result != null ? result : "未读取到RFID");
        } catch (Exception e) {
            return jsonError("RFID读取失败: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String calibrateLabel() {
        // Starts the SDK's label calibration on the active channel; a success reply means only
        // that the command was issued.
        if (currentMac == null) return jsonError("未连接打印机");
        try {
            _labelCalibration();
            return jsonSuccess("标签校准已启动");
        } catch (Exception e) {
            return jsonError("校准失败: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String disconnect() {
        // Closes whichever channel is active and resets to a disconnected Bluetooth state. Errors
        // while closing are ignored and the call always reports success. The WiFi instance stays
        // assigned, but with the mode reset to "bt", isWifiMode no longer selects it.
        try {
            if (isWifiMode() && gtsplWifi != null) gtsplWifi.GTSPL_closePort();
            else if (gtspl != null) _closePort();
            connectionMode = "bt";
            currentMac = null;
            wifiIp = null;
        } catch (Exception e) {}
        return jsonSuccess("已断开");
    }

    @JavascriptInterface
    public String getConnectedMac() {
        // For a WiFi connection the returned value is "ip:port", not a MAC.
        return currentMac != null ? jsonSuccess(currentMac) : jsonError("未连接");
    }

    /**
     * 发送原始TSPL指令(换行统一为 CRLF), 走当前通道(WiFi或蓝牙), 返回字符数和 sendCommand 结果。
     */
    @JavascriptInterface
    public String sendRawCommand(String tspl) {
        if (currentMac == null) return jsonError("未连接");
        if (tspl == null || tspl.isEmpty()) return jsonError("指令为空");
        try {
            // TSPL 行分隔统一为 \r\n
            String normalized = tspl.replace("\r\n", "\n").replace("\n", "\r\n");
            if (!normalized.endsWith("\r\n")) normalized += "\r\n";
            String ch = isWifiMode() ? "WiFi" : "BT";
            boolean ok = false;
            if (isWifiMode()) {
                ok = gtsplWifi.GTSPL_sendCommand(context, normalized);
            } else {
                // This branch depends on connect having created gtspl; otherwise the exception is
                // returned as a send failure.
                ok = gtspl.GTSPL_sendCommand(context, normalized);
            }
            logToFile("v646 sendRaw(" + normalized.length() + "字符) 通道=" + ch + " 返回=" + ok);
            // A false return from the SDK still yields success:true, with the failure stated in
            // the message text, so callers must read the message.
            return jsonSuccess((ok?"已发送✓":"发送失败(打印机拒收)") + " " + normalized.length()+"字符 通道=" + ch);
        } catch (Exception e) {
            return jsonError("发送失败: " + e.getMessage());
        }
    }

    /**
     * 编码测试: 按指定 charset 编码原始TSPL指令后发送("plain"或空=平台默认编码)。
     */
    @JavascriptInterface
    public String sendRawCommandEncoded(String tspl, String charset) {
        if (currentMac == null) return jsonError("未连接");
        if (tspl == null || tspl.isEmpty()) return jsonError("指令为空");
        try {
            String normalized = tspl.replace("\r\n", "\n").replace("\n", "\r\n");
            if (!normalized.endsWith("\r\n")) normalized += "\r\n";
            String ch = isWifiMode() ? "WiFi" : "BT";
            byte[] bytes;
            // An empty charset or "plain" uses the platform default encoding. An unknown charset
            // name throws, and that is reported as a send failure.
            if (charset == null || charset.isEmpty() || charset.equals("plain")) {
                bytes = normalized.getBytes();
            } else {
                bytes = normalized.getBytes(charset);
            }
            boolean ok;
            if (isWifiMode()) ok = gtsplWifi.GTSPL_sendCommand(context, bytes);
            else ok = gtspl.GTSPL_sendCommand(context, bytes);
            logToFile("v646 编码测试: charset=" + charset + " 字节=" + bytes.length + " 通道=" + ch + " 返回=" + ok);
            return jsonSuccess((ok?"已发送(":"发送失败(") + charset + ", " + bytes.length + "字节, 通道="+ch + ")");
        } catch (Exception e) {
            return jsonError("发送失败: " + e.getMessage());
        }
    }

    /**
     * 中文验证: 用 TSS24.BF2 字库打印2行中文。
     */
    @JavascriptInterface
    public String testSingleChar() {
        if (currentMac == null) return jsonError("未连接");
        try {
            // This setup uses speed 2, density 6 and gap 2, unlike the template path's speed 3 and
            // density of at least 10.
            _setup(54, 34, 2, 6, 0, 2, 0);
            _clearBuffer();
            // 行1: 标签常用字
            _printerFont(30, 100, "TSS24.BF2", 0, 1, 1, "资产编号名称规格型号部门地点扫描查看");
            // 行2: 中文数字 + 测试字
            _printerFont(30, 200, "TSS24.BF2", 0, 1, 1, "一二三四五六七八九十汉测字");
            // A single print command for both lines, so they appear on the same label.
            _printLabel(1, 1);
            logToFile("v638 中文验证2行: 行1=标签实际用字 行2=数字+汉测字");
            return jsonSuccess("已打印2行: 行1=资产编号名称规格型号部门地点扫描查看 行2=一二三四五六七八九十汉测字");
        } catch (Exception e) { return jsonError("异常: " + e.getMessage()); }
    }

    // ================== TTF 字体下载+测试 ==================

    /**
     * 准备 CJK.ttf(不存在或过小时从 assets 拷到外部目录), 下载到打印机,
     * 再用4种字体名/编码组合各发一张测试标签。
     */
    @JavascriptInterface
    public String downloadTtfAndTest(String unused) {
        if (currentMac == null) return jsonError("未连接");
        try {
            // (1) 准备外部目录下的 CJK.ttf
            File extDir = context.getExternalFilesDir(null);
            File ttfFile = new File(extDir, "CJK.ttf");
            // A file under 100000 bytes is treated as incomplete and copied again from assets. A
            // copy failure is only logged, so the download below may then fail.
            if (!ttfFile.exists() || ttfFile.length() < 100000) {
                copyAssetToFile("fonts/CJK.ttf", ttfFile);
            }
            logToFile("v621 字体就绪: " + ttfFile.getAbsolutePath() + " (" + ttfFile.length() + "字节)");
            // (2) 下载字体到打印机
            boolean downloaded = false;
            if (isWifiMode()) {
                // The SDK receives only the file name and the context, not a path.
                downloaded = gtsplWifi.GTSPL_downloadTTF("CJK.ttf", context);
            } else {
                downloaded = gtspl.GTSPL_downloadTTF("CJK.ttf", context);
            }
            logToFile("v621 downloadTTF(CJK.ttf) 返回=" + downloaded);
            if (!downloaded) return jsonError("字体下载失败(返回false)");
            // A two-second pause between the font download and the test labels.
            try { Thread.sleep(2000); } catch (InterruptedException ie) {}
            // (3) 多组合发 TEXT 打印测试
            int okCount = 0;
            // Four labels, at y 20, 90, 160 and 230, try the font name with and without its
            // extension, each encoded as GBK and as UTF-8. okCount counts sends the SDK accepted,
            // not correct output.
            okCount += sendTtfTest("CJK.ttf", "GBK",   "资产编号名称规格", 20);
            okCount += sendTtfTest("CJK.ttf", "UTF-8", "资产编号名称规格", 90);
            okCount += sendTtfTest("CJK",     "GBK",   "资产编号名称规格", 160);
            okCount += sendTtfTest("CJK",     "UTF-8", "资产编号名称规格", 230);
            return jsonSuccess("字体已下载, 已发4张测试标签(" + okCount + "/4发送成功)");
        } catch (Exception e) {
            logToFile("v621 downloadTtfAndTest异常: " + e.getMessage());
            return jsonError("异常: " + e.getMessage());
        }
    }

    /**
     * Sends one complete label job, including SIZE, CLS and PRINT, with the whole text encoded in
     * the given charset. Returns 1 if the SDK accepted it and 0 on false or any exception, always
     * after a 500 ms pause so consecutive jobs are spaced out.
     */
    private int sendTtfTest(String fontName, String charset, String content, int y) {
        try {
            // TEXT is placed at x=10 with scale 2,2 and the font name as the quoted font argument.
            String tspl = "SIZE 54 mm,34 mm\r\n"
                + "GAP 4 mm,0 mm\r\n"
                + "DENSITY 10\r\n"
                + "SPEED 3\r\n"
                + "DIRECTION 1\r\n"
                + "CLS\r\n"
                + "TEXT 10," + y + ",\"" + fontName + "\",0,2,2,\"" + content + "\"\r\n"
                + "PRINT 1,1\r\n";
            byte[] bytes = tspl.getBytes(charset);
            boolean ok;
            if (isWifiMode()) ok = gtsplWifi.GTSPL_sendCommand(context, bytes);
            else ok = gtspl.GTSPL_sendCommand(context, bytes);
            logToFile("v621 TTF测试 font=" + fontName + " charset=" + charset + " y=" + y + " 返回=" + ok);
            try { Thread.sleep(500); } catch (InterruptedException ie) {}
            return ok ? 1 : 0;
        } catch (Exception e) {
            logToFile("v621 TTF测试异常 font=" + fontName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Copies an asset in 8 KB chunks, overwriting outFile. Failures are logged and not rethrown,
     * so a caller can detect a failed copy only from the file's size.
     */
    private void copyAssetToFile(String assetPath, File outFile) {
        try {
            InputStream is = context.getAssets().open(assetPath);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            fos.close();
            is.close();
            logToFile("v621 copyAssetToFile OK: " + assetPath + " -> " + outFile.length() + "字节");
        } catch (Exception e) {
            logToFile("v621 copyAssetToFile失败: " + e.getMessage());
        }
    }

    // ================== 打印机内存清理 ==================
    /**
     * mode:
     *  files  = 发 FILES 读打印机内部文件列表(返回, 写入日志)
     *  delall = 发 DEL "*.*" 清空内部文件(慎用,会删已存资源), 再发 FILES 确认
     *  delttf = 发 DEL "CJK.ttf" 删除下载的TTF残留
     *  返回: success message 含 FILES 原始响应
     */
    @JavascriptInterface
    public String cleanPrinterStorage(String mode) {
        if (currentMac == null) return jsonError("未连接");
        try {
            StringBuilder report = new StringBuilder();
            // The FILES reply is read through the SDK's status query with a 1000 timeout after a
            // 1.5 s pause, so it holds whatever the printer returned in that window.
            if ("files".equals(mode)) {
                _sendCommand("FILES\r\n");
                try { Thread.sleep(1500); } catch (InterruptedException ie) {}
                String st = isWifiMode() ? (gtsplWifi != null ? gtsplWifi.GTSPL_printersStatus(1000) : "") : (gtspl != null ? gtspl.GTSPL_printersStatus(1000) : "");
                report.append("FILES回复: ").append(st != null ? st.trim() : "(空)");
                logToFile("v627 FILES回复: " + (st != null ? st.trim() : "空"));
            } else if ("delall".equals(mode)) {
                _sendCommand("DEL \"*.*\"\r\n");
                try { Thread.sleep(1000); } catch (InterruptedException ie) {}
                // delete后再FILES确认
                _sendCommand("FILES\r\n");
                try { Thread.sleep(1500); } catch (InterruptedException ie) {}
                String st = isWifiMode() ? (gtsplWifi != null ? gtsplWifi.GTSPL_printersStatus(1000) : "") : (gtspl != null ? gtspl.GTSPL_printersStatus(1000) : "");
                report.append("已发DEL *.* ; 清理后FILES: ").append(st != null ? st.trim() : "(空)");
                logToFile("v627 DEL *.* 后FILES: " + (st != null ? st.trim() : "空"));
            } else if ("delttf".equals(mode)) {
                _sendCommand("DEL \"CJK.ttf\"\r\n");
                report.append("已发 DEL CJK.ttf (删除TTF下载尝试残留)");
                logToFile("v627 DEL CJK.ttf");
            }
            // An unrecognised mode sends nothing and returns success with an empty message.
            return jsonSuccess(report.toString());
        } catch (Exception e) {
            logToFile("v627 cleanPrinterStorage异常: " + e.getMessage());
            return jsonError("异常: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String readLogFile() {
        // Returns the log with lines joined by \n, trimmed so the newest entries are kept; a
        // missing file is reported as a success with a placeholder message.
        try {
            File logFile = new File(context.getFilesDir(), "printer_log.txt");
            if (!logFile.exists()) return jsonSuccess("暂无日志");
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append("\n");
            reader.close();
            String content = sb.toString();
            // Keeps the last 30000 characters: a 45000-character log is returned from character
            // 15000 onward.
            if (content.length() > 30000) content = content.substring(content.length()-30000);
            return jsonSuccess(content);
        } catch (Exception e) {
            return jsonError("读取失败: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String clearLogFile() {
        try {
            // Deleting the file is enough, because logToFile recreates it on its next append.
            File logFile = new File(context.getFilesDir(), "printer_log.txt");
            if (logFile.exists()) logFile.delete();
            return jsonSuccess("日志已清空");
        } catch (Exception e) {
            return jsonError("清空失败: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String debugInfo() {
        // Reports the connection fields and whether the label-template endpoint answered. The HTTP
        // request blocks, with 5 s connect and read timeouts. "sdk" shows only whether the
        // Bluetooth instance exists.
        try {
            JSONObject info = new JSONObject();
            info.put("connected", currentMac != null);
            info.put("mode", connectionMode);
            info.put("wifiIp", wifiIp != null ? wifiIp : "");
            info.put("mac", currentMac != null ? currentMac : "");
            info.put("sdk", gtspl != null);
            // 测试 /api/public/label-template 是否可达
            String tplJson = fetchFromServer("/api/public/label-template");
            // null covers both transport failures and any non-200 status; both are reported as a
            // network failure.
            if (tplJson == null) {
                info.put("templateOk", false);
                info.put("templateError", "网络请求失败");
            } else {
                try {
                    JSONObject tpl = new JSONObject(tplJson);
                    info.put("templateOk", true);
                    JSONArray elems = tpl.optJSONArray("elements");
                    info.put("templateElements", elems != null ? elems.length() : 0);
                    info.put("templateW", tpl.optInt("w_mm", 0));
                    info.put("templateH", tpl.optInt("h_mm", 0));
                } catch (Exception e2) {
                    info.put("templateOk", false);
                    info.put("templateError", "JSON解析失败");
                }
            }
            return info.toString();
        } catch (Exception e) { return jsonError("调试信息获取失败: " + e.getMessage()); }
    }

    /**
     * 查询打印机实时状态(两位十六进制码, 含义见 printerStatusDesc)
     */
    @JavascriptInterface
    public String getPrinterStatus() {
        if (currentMac == null) return jsonError("未连接");
        try {
            String st;
            if (isWifiMode()) {
                if (gtsplWifi == null) return jsonError("未连接(WiFi实例未初始化)");
                st = gtsplWifi.GTSPL_printersStatus(500);
            } else {
                if (gtspl == null) return jsonError("未连接(蓝牙实例未初始化)");
                st = gtspl.GTSPL_printersStatus(500);
            }
            // An empty reply counts as not really connected, the same test connectWifi uses to
            // reject a socket with no printer answering.
            if (st == null || st.trim().isEmpty()) {
                logToFile("PrinterStatus 无返回(可能未真正连接)");
                return jsonError("状态查询失败: 打印机无响应(可能未真正连接)");
            }
            st = st.trim();
            String desc = printerStatusDesc(st);
            logToFile("PrinterStatus=" + st + " (" + desc + ")");
            // Only "00" is marked normal; every other code, listed or not, asks the user to take
            // action.
            return jsonSuccess("打印机状态[" + st + "]: " + desc + (st.equals("00") ? " ✓正常" : " ⚠️请处理"));
        } catch (Exception e) {
            logToFile("PrinterStatus查询异常: " + e.getMessage());
            return jsonError("状态查询失败: " + e.getMessage());
        }
    }

    /**
     * Maps single status codes to descriptions; any code not listed, such as "03", is described as
     * unknown.
     */
    private String printerStatusDesc(String code) {
        if (code == null) return "未知";
        switch (code) {
            case "00": return "正常";
            case "01": return "开盖";
            case "02": return "卡纸";
            case "04": return "缺纸";
            case "08": return "无碳带";
            case "10": return "暂停";
            case "20": return "打印中";
            case "80": return "其他";
            default: return "未知";
        }
    }

    @JavascriptInterface
    public String fetchTemplate() {
        // Returns the server body unchanged on HTTP 200 and otherwise an error object, so the page
        // receives one of two different JSON shapes.
        String tpl = fetchFromServer("/api/public/label-template");
        return tpl != null ? tpl : jsonError("获取模板失败");
    }

    @JavascriptInterface
    public String fetchTemplates() {
        String list = fetchFromServer("/api/public/label-templates?raw=1");
        return list != null ? list : jsonError("获取模板列表失败");
    }

    /**
     * Sends a GET to SERVER_URL plus apiPath and returns the body decoded as UTF-8 with line
     * breaks removed. Any non-200 status or exception gives null, and the connection is always
     * disconnected in finally.
     */
    private String fetchFromServer(String apiPath) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SERVER_URL + apiPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("PrinterBridge", "HTTP失败 " + apiPath + ": " + e.getMessage());
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception e) {}
        }
        return null;
    }

    // ==================== M9 HTTP代理(由Android发出请求) ====================
    @JavascriptInterface
    public String m9Request(final String method, final String path, final String jsonBody) {
        // Runs _m9Http on a new thread and waits at most 12 s; the one-element array carries the
        // result back. If the wait ends first, the worker keeps running but its result is
        // discarded and a timeout error is returned. An interrupt during the wait is swallowed.
        final String[] out = new String[1]; // 工作线程的结果
        Thread t = new Thread(new Runnable() {
            public void run() {
                out[0] = _m9Http(method, path, jsonBody);
            }
        });
        t.start();
        try { t.join(12000); } catch (InterruptedException e) {} // 最多等12秒
        if (out[0] == null) return jsonError("请求超时或线程异常");
        return out[0];
    }

    /**
     * Non-null while the callback listener runs. m9StopCallbackServer nulls it before closing, so
     * the accept loop's condition fails as well.
     */
    private ServerSocket _m9CbServer = null;
    private Thread _m9CbThread = null;
    /**
     * Default listening port. Any positive port passed to m9StartCallbackServer replaces it, and
     * the new value is kept for later starts.
     */
    private int _m9CbPort = 64033;
    /**
     * Only the most recent callback body is kept, so a newer post overwrites an unread one. It is
     * read and written together with _m9CbLastTs under the bridge's monitor.
     */
    private String _m9CbLastJson = null;       // 最新回调JSON
    private long _m9CbLastTs = 0;              // 最新回调时间
    /**
     * Time of the page's last acknowledgement; a stored callback counts as new only if it arrived
     * after this time.
     */
    private long _m9LastAckTs = 0;             // web上次ack时间

    // ==================== M9回调服务(本机HTTP监听) ====================
    @JavascriptInterface
    public String m9StartCallbackServer(int port) {
        // Starts a listener on the given or previous port that accepts any HTTP request, stores
        // its body as the latest callback and answers 200 "ok", handling each connection on its
        // own thread. If a listener is already running, its port is returned and the argument is
        // ignored.
        try {
            if (_m9CbServer != null && !_m9CbServer.isClosed()) {
                JSONObject r0 = new JSONObject();
                r0.put("success", true); r0.put("port", _m9CbPort);
                return r0.toString();
            }
            if (port > 0) _m9CbPort = port;
            _m9CbServer = new ServerSocket(_m9CbPort);
            _m9CbThread = new Thread(new Runnable() {
                public void run() {
                    while (_m9CbServer != null && !_m9CbServer.isClosed()) {
                        try {
                            final Socket sock = _m9CbServer.accept();
                            new Thread(new Runnable() { public void run() {
                                try {
                                    sock.setSoTimeout(5000);
                                    InputStream is = sock.getInputStream();
                                    // 读HTTP请求头(到\r\n\r\n)
                                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                                    int b; int contentLen = 0;
                                    // 逐字节读头: 读到 \r\n\r\n 或流结束
                                    while ((b = is.read()) >= 0) {
                                        head.write(b);
                                        byte[] hb = head.toByteArray();
                                        int n = hb.length;
                                        // Checking the last four bytes after each byte stops
                                        // exactly at the blank line, which leaves the body unread
                                        // in the stream for the length-based read below.
                                        if (n >= 4 && hb[n-4]=='\r'&&hb[n-3]=='\n'&&hb[n-2]=='\r'&&hb[n-1]=='\n') break;
                                    }
                                    String headers = new String(head.toByteArray(), "UTF-8");
                                    for (String line : headers.split("\r\n")) {
                                        // Header names are matched case-insensitively.
                                        // "content-length:" is 15 characters, so the value starts
                                        // at index 15; an unparsable value leaves the length at 0
                                        // and the body empty.
                                        if (line.toLowerCase().startsWith("content-length:")) {
                                            try { contentLen = Integer.parseInt(line.substring(15).trim()); } catch (Exception e2) {}
                                        }
                                    }
                                    String body = "";
                                    // Bodies of 65536 bytes or more are not read and are stored as
                                    // "{}". A body cut short by end of stream keeps the bytes
                                    // received, while a read timeout throws and nothing is stored.
                                    if (contentLen > 0 && contentLen < 65536) {
                                        byte[] buf = new byte[contentLen];
                                        int got = 0; int r2;
                                        while (got < contentLen && (r2 = is.read(buf, got, contentLen - got)) >= 0) got += r2;
                                        body = new String(buf, 0, got, "UTF-8");
                                    }
                                    // An empty post is stored as "{}", so it still registers as a
                                    // new callback.
                                    if (body.trim().isEmpty()) body = "{}";
                                    // Synchronised on the bridge so that m9PollCallback always
                                    // sees the body and its timestamp as a matching pair.
                                    synchronized (PrinterBridge.this) {
                                        _m9CbLastJson = body;
                                        _m9CbLastTs = System.currentTimeMillis();
                                    }
                                    logToFile("m9 回调收到: " + body);
                                    // 回200给M9
                                    String resp = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";
                                    sock.getOutputStream().write(resp.getBytes("UTF-8"));
                                    sock.getOutputStream().flush();
                                } catch (Exception e) { logToFile("m9 回调连接处理失败: " + (e.getMessage()==null?e.getClass().getSimpleName():e.getMessage())); }
                                finally { try { sock.close(); } catch (Exception e3) {} }
                            }}).start();
                        } catch (IOException e) { break; }
                    }
                }
            });
            // A daemon thread, so the accept loop does not on its own keep the JVM from exiting.
            _m9CbThread.setDaemon(true);
            _m9CbThread.start();
            JSONObject r = new JSONObject(); r.put("success", true); r.put("port", _m9CbPort);
            logToFile("m9 回调服务已启动 端口 " + _m9CbPort);
            return r.toString();
        } catch (Exception e) {
            String emsg = (e.getMessage()==null ? e.getClass().getSimpleName() : e.getMessage());
            logToFile("m9 回调服务启动失败: " + emsg);
            return jsonError("回调服务启动失败: " + emsg);
        }
    }

    @JavascriptInterface
    public String m9StopCallbackServer() {
        // Clears the field before closing so the accept loop sees null; the close makes the
        // blocked accept throw, which ends the loop. Stopping when nothing is running still
        // reports success.
        try { if (_m9CbServer != null) { ServerSocket s = _m9CbServer; _m9CbServer = null; try { s.close(); } catch (Exception e) {} } return jsonSuccess("已停止"); }
        catch (Exception e) { return jsonError("停止失败: " + e.getMessage()); }
    }

    // web 轮询最新回调
    @JavascriptInterface
    public String m9PollCallback() {
        // hasNew is true only for a callback newer than the last acknowledgement and received
        // within the last 120000 ms. For example, a callback received at time T with no ack is
        // returned on every poll until T+120 s, while an ack at T+5 s hides it immediately.
        JSONObject r = new JSONObject();
        try {
            synchronized (this) {
                boolean hasNew = false;
                if (_m9CbLastJson != null && _m9CbLastTs > _m9LastAckTs
                    && (System.currentTimeMillis() - _m9CbLastTs) < 120000) { // 2分钟内的新回调
                    hasNew = true;
                }
                r.put("success", true); r.put("hasNew", hasNew);
                if (hasNew) r.put("json", _m9CbLastJson);
            }
            // 注意: 不在这里更新 _m9LastAckTs, 由 ack 确认后才更新
        } catch (Exception e) { return jsonError("轮询失败: " + e.getMessage()); }
        return r.toString();
    }

    // web 处理完后调用, 确认已消费
    @JavascriptInterface
    public String m9AckCallback() {
        // Stores the current time rather than the callback's own time, so everything received up
        // to now counts as consumed.
        _m9LastAckTs = System.currentTimeMillis();
        return jsonSuccess("ack");
    }

    /**
     * Sends a request to the full URL given in path, writing jsonBody as UTF-8 JSON when it is
     * non-empty, and wraps the outcome as {"success":true,"status":...,"body":...}. HTTP error
     * statuses still return success:true with the error body, so callers must check status; only
     * exceptions produce success:false.
     */
    private String _m9Http(String method, String path, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // The method defaults to GET and is upper-cased, so "post" also works.
            conn.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            if (jsonBody != null && !jsonBody.isEmpty()) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.getOutputStream().write(jsonBody.getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            // getErrorStream can return null for an error with no body; an empty stream is read in
            // that case.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                body != null ? body : new ByteArrayInputStream(new byte[0]), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            JSONObject r = new JSONObject();
            r.put("success", true); r.put("status", status); r.put("body", sb.toString());
            // Logs at most the first 120 characters of the body.
            logToFile("m9 " + method + " " + path + " -> " + status + " " + sb.toString().substring(0,Math.min(120,sb.length())));
            return r.toString();
        } catch (Exception e) {
            String emsg = e.getMessage()==null ? e.getClass().getSimpleName() : e.getMessage();
            logToFile("m9 "+method+" "+path+" 失败: "+emsg);
            return jsonError("M9请求失败: " + emsg);
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception e) {}
        }
    }

    @JavascriptInterface
    public String copyToClipboard(String text) {
        // Puts text on the clipboard under the label "printer_log"; a null text ends in the error
        // branch when its length is read.
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("printer_log", text);
            cm.setPrimaryClip(clip);
            return jsonSuccess("已复制 (" + text.length() + "字)");
        } catch (Exception e) { return jsonError("复制失败: " + e.getMessage()); }
    }

    /**
     * Builds {"success":true,"message":...}; the catch produces the same shape by string
     * concatenation.
     */
    private String jsonSuccess(String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("success", true);
            obj.put("message", message);
            return obj.toString();
        } catch (Exception e) { return "{\"success\":true,\"message\":\"" + message + "\"}"; }
    }

    /**
     * The failure counterpart of jsonSuccess, with success false; every bridge method reports its
     * errors through it.
     */
    private String jsonError(String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("success", false);
            obj.put("message", message);
            return obj.toString();
        } catch (Exception e) { return "{\"success\":false,\"message\":\"" + message + "\"}"; }
    }

    // 资产编号URL编码
    private String encodeAssetCode(String code) {
        // Form-encodes with UTF-8, so "A 1/2" becomes "A+1%2F2"; null becomes an empty string.
        if (code == null) return "";
        try { return URLEncoder.encode(code, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return code; }
    }
    /** 全占位符替换: #QRURL#=扫码网址; #ASSETNO#=资产编号文字; #NAME#等资产字段; #RFID#替换为空 */
    private String replaceAllPlaceholders(String content, String assetCode, String assetName, String unitName, String assetModel, String assetBrand, String assetLocation, String assetDepartment, String assetStatus, String assetRfid, String assetId) {
        // Builds the QR link from assetId when present: "gid:42" gives a gid parameter of 42, any
        // other non-empty id gives an id parameter, and otherwise the encoded asset code is used.
        // Each placeholder is then replaced in turn, with null fields becoming empty. assetCode
        // must be non-null, which both print paths ensure before calling.
        if (content == null) return "";
        String qrUrl;
        if (assetId != null && assetId.startsWith("gid:")) {
            qrUrl = "https://www.asset-labels.example/asset-detail?gid=" + assetId.substring(4);
        } else if (assetId != null && !assetId.isEmpty()) {
            qrUrl = "https://www.asset-labels.example/asset-detail?id=" + assetId;
        } else {
            qrUrl = "https://www.asset-labels.example/asset-detail?code=" + encodeAssetCode(assetCode);
        }
        return content
            .replace("#QRURL#", qrUrl)
            .replace("#ASSETNO#", assetCode)
            .replace("#NAME#", assetName == null ? "" : assetName)
            .replace("#UNIT#", unitName == null ? "" : unitName)
            .replace("#MODEL#", assetModel == null ? "" : assetModel)
            .replace("#BRAND#", assetBrand == null ? "" : assetBrand)
            .replace("#LOCATION#", assetLocation == null ? "" : assetLocation)
            .replace("#DEPARTMENT#", assetDepartment == null ? "" : assetDepartment)
            .replace("#STATUS#", assetStatus == null ? "" : assetStatus)
            .replace("#RFID#", "");
    }

    // ================== SDK封装 ==================
    private boolean isWifiMode() {
        // Requires both the mode flag and a live instance, so a WiFi instance left over after
        // switching to Bluetooth is never used.
        return "wifi".equals(connectionMode) && gtsplWifi != null;
    }

    private void _setup(int w, int h, int speed, int density, int sensor, int gap, int direction) {
        // This wrapper and those below choose the channel again on every call, so a connection
        // change between calls redirects all later commands.
        if (isWifiMode()) gtsplWifi.GTSPL_setup(w, h, speed, density, sensor, gap, direction, context);
        else gtspl.GTSPL_setup(w, h, speed, density, sensor, gap, direction, context);
    }

    private void _clearBuffer() {
        if (isWifiMode()) gtsplWifi.GTSPL_clearBuffer(context);
        else gtspl.GTSPL_clearBuffer(context);
    }

    /**
     * ecc, cell size, mode and rotation are passed through unchanged; all callers use mode "A" and
     * rotation 0.
     */
    private void _qrcode(int x, int y, String ecc, int cell, String mode, int rot, String content) {
        if (isWifiMode()) gtsplWifi.GTSPL_qrcode(x, y, ecc, cell, mode, rot, content, context);
        else gtspl.GTSPL_qrcode(x, y, ecc, cell, mode, rot, content, context);
    }

    private void _printerFont(int x, int y, String font, int rot, double sx, double sy, String content) {
        // SDK的放大倍数为int, 四舍五入
        int isx = (int) Math.round(sx);
        int isy = (int) Math.round(sy);
        if (isWifiMode()) gtsplWifi.GTSPL_printerFont(x, y, font, rot, isx, isy, content, context);
        else gtspl.GTSPL_printerFont(x, y, font, rot, isx, isy, content, context);
    }

    /** 判断字符串是否含中文(CJK)字符 — Unicode 脚本为HAN, 或落在基本区/扩展A/扩展B */
    private boolean hasCjk(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            // A supplementary character is examined at both of its indices; the second index
            // yields only the low surrogate, which matches neither test.
            int cp = s.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) return true;
            if ((cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0x20000 && cp <= 0x2A6DF)) return true;
        }
        return false;
    }

    /**
     * 位图测试: 渲染n(1-3)行中文位图, 拼成一次sendCommand发送后打印。
     */
    @JavascriptInterface
    public String testBitmapSingle(String nStr) {
        // Renders 1 to 3 fixed sample lines as inline BITMAP commands at 70-dot steps from y=30,
        // sends them after DENSITY, SPEED and CLS in a single command, then prints. An unparsable
        // count means 1, and the count is clamped, so "5" gives 3.
        if (currentMac == null) return jsonError("未连接");
        int n = 1; try { n = Integer.parseInt(nStr); } catch (Exception ne) {}
        if (n < 1) n = 1; if (n > 3) n = 3;
        try {
            String[] texts = { "资产编号:扫描二维码查看", "资产名称:半球摄像头", "规格型号:海康威视" };
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write("DENSITY 10\r\nSPEED 3\r\nCLS\r\n".getBytes("GB2312"));
            int totalLen = 0;
            for (int i = 0; i < n; i++) {
                // Each line uses scale 2.0, which gives a 32 px font, in a 570-dot box with no
                // height limit, left-aligned.
                byte[] bmpBlock = _renderCjkToBitmapBytes(24, 30 + i * 70, 2.0, texts[i], 570, 0, "left");
                if (bmpBlock == null) return jsonError("第"+(i+1)+"行渲染失败");
                bos.write(bmpBlock);
                totalLen += bmpBlock.length;
            }
            byte[] payload = bos.toByteArray();
            logToFile("v664 位图" + n + "元素测试: " + payload.length + "字节 sendCommand");
            boolean sent;
            if (isWifiMode()) sent = gtsplWifi.GTSPL_sendCommand(context, payload);
            else sent = gtspl.GTSPL_sendCommand(context, payload);
            logToFile("v664 位图"+n+"元素 sendCommand 返回=" + sent);
            if (!sent) return jsonError("sendCommand false");
            _printLabel(1, 1);
            return jsonSuccess("已发位图" + n + "元素测试("+payload.length+"字节)+printLabel");
        } catch (Exception e) { return jsonError("异常: " + e.getMessage()); }
    }

    /** 将中文content整体渲染为多行单色位图, 返回 BITMAP 指令字节(供统一sendCommand发送)。失败返回null回退字库。 */
    private byte[] _renderCjkToBitmapBytes(int x, int y, double sx, String content, int boxW, int boxH, String align) {
        // Uses the same layout as _printCjkBitmap but returns the BITMAP command as bytes: the
        // header "BITMAP x,y,rowBytes,height,0," followed by the raw rows and a CRLF, ready to be
        // inserted into a larger command stream. Returns null on any failure so the caller can
        // fall back to a TEXT command.
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansCJKsc-Regular.otf");
            // Font size is 16 px times sx. A non-positive sx uses 0.3, giving round(4.8) = 5 px,
            // and sx=2.0 gives 32 px.
            double sxv = sx <= 0 ? 0.3 : sx;
            int fontSize = (int) Math.round(16 * sxv);
            int wrapW = boxW > 0 ? boxW : 560;
            // 缩小字号直到单字宽度≤wrapW
            Paint tmpP = new Paint(); tmpP.setTypeface(tf); tmpP.setTextSize(fontSize);
            float wFull = tmpP.measureText("国");
            int guard = 0;
            // Shrinks by 8% per step, at most 20 steps, and only while one wide glyph is wider
            // than wrapW and the size is above 16. At 16 px or below, no shrinking happens even in
            // a very narrow box.
            while (wFull > wrapW && fontSize > 16 && guard < 20) { fontSize = (int)(fontSize*0.92); tmpP.setTextSize(fontSize); wFull = tmpP.measureText("国"); guard++; }
            Paint p = new Paint(); p.setTypeface(tf); p.setTextSize(fontSize); p.setAntiAlias(false); p.setStyle(Paint.Style.FILL); p.setColor(Color.BLACK); p.setTextAlign(Paint.Align.LEFT);
            // 按wrapW字符级换行
            List<String> lines = new ArrayList<String>();
            for (String seg : content.split("\n")) {
                String cur = "";
                for (int i = 0; i < seg.length(); i++) {
                    // The extra i++ skips the low surrogate, so a supplementary character is added
                    // to the line as one unit.
                    String ch = String.valueOf(Character.toChars(seg.codePointAt(i)));
                    if (seg.codePointAt(i) > 0xFFFF) i++;
                    String nxt = cur + ch;
                    // Wraps by character: a line breaks when the next character would push it past
                    // wrapW, but a line always takes at least one character, even one wider than
                    // wrapW.
                    if (tmpP.measureText(nxt) > wrapW && !cur.isEmpty()) { lines.add(cur); cur = ch; } else cur = nxt;
                }
                lines.add(cur);
            }
            Paint.FontMetrics fm = p.getFontMetrics();
            // Line height is the font's ascent-to-descent height plus 4 px of spacing.
            int lineH = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            int drawLines = lines.size();
            // With a box height, only the whole lines that fit are kept, with a minimum of one;
            // extra lines are dropped, not shrunk. Example: boxH 100 with lineH 38 allows 2 lines.
            if (boxH > 0) { int maxh = Math.max(1, boxH / lineH); if (drawLines > maxh) drawLines = maxh; }
            String longest = "";
            for (String l : lines) if (l.length() > longest.length()) longest = l;
            // With a box, the width is the larger of wrapW and the longest line plus 8, where
            // "longest" means most characters, not widest. Without a box, it is the width of the
            // whole content, newlines included, plus 8.
            int bmpW = boxW > 0 ? Math.max(wrapW, (int) Math.ceil(tmpP.measureText(longest)) + 8) : (int) Math.ceil(tmpP.measureText(content)) + 8;
            if (bmpW < 40) bmpW = 40;
            int bmpH = lineH * drawLines + 6;
            Bitmap bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            cv.drawColor(Color.WHITE);
            // The baseline sits 3 px below the top of the first line, and bmpH adds 6 px so there
            // is also a margin below the last line.
            float base = -fm.ascent + 3;
            boolean alignCenter = "center".equalsIgnoreCase(align), alignRight = "right".equalsIgnoreCase(align);
            for (int ln = 0; ln < drawLines; ln++) {
                String s = lines.get(ln);
                float tw = p.measureText(s);
                float dx = 4;
                if (alignCenter) dx = Math.max(0, (bmpW - tw) / 2f);
                else if (alignRight) dx = Math.max(0, bmpW - tw - 4);
                cv.drawText(s, dx, ln * lineH + base, p);
            }
            // 转1bit数据: 每行(bmpW+7)/8字节, 暗像素(灰度<128)位为0, 其余为1
            int wb = (bmpW + 7) / 8;
            ByteArrayOutputStream bmpOut = new ByteArrayOutputStream();
            int[] px = new int[bmpW];
            for (int ry = 0; ry < bmpH; ry++) {
                bmp.getPixels(px, 0, bmpW, 0, ry, bmpW, 1);
                for (int bx = 0; bx < wb; bx++) {
                    int b = 0xFF;
                    for (int bi = 0; bi < 8; bi++) {
                        int pxX = bx * 8 + bi;
                        if (pxX < bmpW) {
                            int c = px[pxX];
                            // A plain average of the RGB channels; with anti-aliasing off, pixels
                            // are essentially either black or white.
                            int gray = ((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3;
                            if (gray < 128) b &= ~(0x80 >> bi);
                        }
                    }
                    bmpOut.write(b);
                }
            }
            // The pixel data has already been copied into bmpOut, so the bitmap can be released
            // before the command is assembled.
            bmp.recycle();
            byte[] d = bmpOut.toByteArray();
            // The numbers in the header are ASCII text; the width field is in bytes (wb), not
            // dots, and mode 0 follows it.
            byte[] hb = ("BITMAP " + x + "," + y + "," + wb + "," + bmpH + ",0,").getBytes("GB2312");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(hb);
            out.write(d);
            out.write("\r\n".getBytes("GB2312"));
            logToFile("v663 bitmap二进制块: x=" + x + " y=" + y + " w=" + bmpW + "(" + wb + "B) h=" + bmpH + " data=" + d.length + "字节 fs=" + fontSize);
            return out.toByteArray();
        } catch (Exception e) {
            logToFile("v663 bitmap二进制块异常: " + e.getMessage());
            return null;
        }
    }

    /** 原生CJK位图打印:
     * 把 content 用Canvas渲染成位图 → BitmapUtility转单色BMP → 写入应用目录 → 下载到打印机并打印 */
    private void _printCjkBitmap(int x, int y, double sx, double sy, String content, int boxW, int boxH, String align) {
        // Uses the same font sizing, wrapping and line-limit rules as _renderCjkToBitmapBytes.
        // Here the bitmap is converted by BitmapUtility into a BMP file, which is downloaded to
        // the printer and placed by name with _printBMP. The temporary file is named after the
        // current time in milliseconds and deleted after both calls return. Empty content prints
        // nothing.
        if (content == null || content.isEmpty()) return;
        try {
            Typeface cjkTf = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansCJKsc-Regular.otf");
            double sxv = (sx <= 0) ? 0.3 : sx; // 默认按小号
            int fontSize = (int) Math.round(16 * sxv); // 基准16px
            int wrapW = (boxW > 0 ? boxW : 560); // 每行最大宽度(dot)
            // 1) 缩小字号直到单字宽度≤wrapW
            Paint tmp = new Paint(); tmp.setTypeface(cjkTf); tmp.setTextSize(fontSize);
            float wFull = tmp.measureText("国");
            int guard = 0;
            while (wFull > wrapW && fontSize > 16 && guard < 20) { fontSize = (int)(fontSize * 0.92); tmp.setTextSize(fontSize); wFull = tmp.measureText("国"); guard++; }
            // 2) 自动换行(字符级): 把content按wrapW宽度切成多行
            Paint p = new Paint(); p.setTypeface(cjkTf); p.setTextSize(fontSize); p.setAntiAlias(false); p.setStyle(Paint.Style.FILL); p.setColor(Color.BLACK); p.setTextAlign(Paint.Align.LEFT);
            List<String> lines = new ArrayList<String>();
            for (String seg : content.split("\n")) {
                String cur = "";
                for (int i = 0; i < seg.length(); ) {
                    // Advances by 2 for supplementary code points, so each character is taken
                    // whole.
                    int cp = seg.codePointAt(i); String ch = String.valueOf(Character.toChars(cp)); if(cp>0xFFFF) i+=2; else i+=1;
                    String test = cur + ch;
                    if (tmp.measureText(test) > wrapW && !cur.isEmpty()) { lines.add(cur); cur = ch; } else cur = test;
                }
                lines.add(cur);
            }
            Paint.FontMetrics fm = p.getFontMetrics();
            int lineH = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            int totalLines = lines.size();
            // 按 boxH 计算可容纳行数, 超出的行丢弃(防止位图溢出矩形)
            int drawLines = totalLines;
            if (boxH > 0) { int maxLinesByH = Math.max(1, boxH / lineH); if (drawLines > maxLinesByH) drawLines = maxLinesByH; }
            // bitmap宽度: 有boxW时取 max(wrapW, 最长行宽), 否则按整段content宽
            int bmpW = (boxW > 0) ? Math.max(wrapW, (int) Math.ceil(tmp.measureText(longestLine(lines))) + 8) : (int) Math.ceil(tmp.measureText(content)) + 8;
            if (bmpW < 40) bmpW = 40;
            int bmpH = lineH * drawLines + 6;
            Bitmap bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            // 逐行绘制 (align: left/center/right, 在位图内对齐)
            float baseY = (-fm.ascent + 3);
            boolean alignCenter = "center".equalsIgnoreCase(align), alignRight = "right".equalsIgnoreCase(align);
            for (int ln = 0; ln < drawLines; ln++) {
                String lineStr = lines.get(ln);
                float lw = p.measureText(lineStr);
                float drawX = 4;
                if (alignCenter) drawX = Math.max(0, (bmpW - lw) / 2f);
                else if (alignRight) drawX = Math.max(0, bmpW - lw - 4);
                c.drawText(lineStr, drawX, baseY + ln * lineH, p);
            }
            // 3) bitmap → 单色BMP(BitmapUtility), 写入应用外部文件目录(无则内部目录)
            byte[] bmpBytes = BitmapUtility.changeToMonochromeBitmap(bmp);
            File root = context.getExternalFilesDir(null);
            // Falls back to internal storage when external files are not available.
            if (root == null) root = context.getFilesDir();
            String fname = "cjk_" + System.currentTimeMillis() + ".bmp";
            File bmpFile = new File(root, fname);
            FileOutputStream fos = new FileOutputStream(bmpFile); fos.write(bmpBytes); fos.flush(); fos.close();
            // 4) 下载到打印机 + BITMAP打印
            int printWidth = ((bmpW + 7) / 8) * 8; // 按8点对齐
            // The download must come before _printBMP, which refers to the file only by name.
            _downloadBMP(fname);
            _printBMP(x, y, printWidth, bmpH, 0, fname);
            logToFile("CJK bitmap(v570): x=" + x + " y=" + y + " w=" + bmpW + " h=" + bmpH + " box=" + boxW + "x" + boxH + " lines=" + drawLines + "/" + totalLines + " fs=" + fontSize);
            if (bmpFile.exists()) bmpFile.delete();
            bmp.recycle();
        } catch (Exception e) {
            // Any failure falls back to TSS16.BF2 text at the same position, with scale at least 1
            // before _printerFont rounds it: sx 0.5 becomes 1 and 1.6 becomes 2.
            logToFile("CJK bitmap error: " + e.getMessage());
            // 降级: 用 TSS16.BF2 字库打印文字
            _printerFont(x, y, "TSS16.BF2", 0, Math.max(1, sx), Math.max(1, sy), content);
        }
    }

    /**
     * Returns the first line with the most characters, or "" for an empty list.
     */
    private String longestLine(List<String> lines){ String lg=""; for (String l:lines) if (l.length()>lg.length()) lg=l; return lg; }

    private void _downloadBMP(String filename) {
        // _downloadBMP and _printBMP each choose the channel separately, so both must run without
        // a connection change in between.
        if (isWifiMode()) gtsplWifi.GTSPL_downloadBMP(filename, context);
        else gtspl.GTSPL_downloadBMP(filename, context);
    }

    private void _printBMP(int x, int y, int w, int h, int bitmapmode, String filename) {
        if (isWifiMode()) gtsplWifi.GTSPL_printBMP(x, y, w, h, bitmapmode, filename, context);
        else gtspl.GTSPL_printBMP(x, y, w, h, bitmapmode, filename, context);
    }

    private void _barcode(int x, int y, String codeType, int height, int readable, int rotate, int narrow, int wide, String content) {
        // Arguments are passed to the SDK unchanged; the print paths use readable 0 and rotation
        // 0.
        if (isWifiMode()) gtsplWifi.GTSPL_barcode(x, y, codeType, height, readable, rotate, narrow, wide, content, context);
        else gtspl.GTSPL_barcode(x, y, codeType, height, readable, rotate, narrow, wide, content, context);
    }

    private void _printLabel(int qty, int copies) {
        // Every label job ends here; the print paths and tests all pass 1,1.
        if (isWifiMode()) gtsplWifi.GTSPL_printLabel(qty, copies, context);
        else gtspl.GTSPL_printLabel(qty, copies, context);
    }

    private boolean _wifiSendWithReconnect(Function<GTSPLWIFIActivity, Boolean> sendFn) {
        // WiFi发送失败时关闭旧连接, 重连后重试一次
        try { if (gtsplWifi != null && sendFn.apply(gtsplWifi)) return true; } catch (Exception e1) {}
        logToFile("v651 WiFi发送失败,自动重连重试: " + wifiIp + ":" + wifiPort);
        try { if (gtsplWifi != null) gtsplWifi.GTSPL_closePort(); } catch (Exception ce) {}
        gtsplWifi = null;
        try {
            gtsplWifi = new GTSPLWIFIActivity();
            gtsplWifi.GTSPL_setCmdSendMode("P");
            boolean reopened = gtsplWifi.GTSPL_openPort(wifiIp, wifiPort, 4000);
            if (!reopened) { logToFile("v651 重连失败"); return false; }
            boolean retryOk = sendFn.apply(gtsplWifi);
            logToFile("v651 重连后发送: " + retryOk);
            return retryOk;
        } catch (Exception e2) { logToFile("v651 重连异常: " + e2.getMessage()); return false; }
    }

    private void _sendCommand(String tspl) {
        // Used for FILES, DEL and BOX commands, where the SDK's return value is not needed.
        if (isWifiMode()) gtsplWifi.GTSPL_sendCommand(context, tspl);
        else gtspl.GTSPL_sendCommand(context, tspl);
    }

    private void _sendCommandBytes(byte[] data) {
        if (isWifiMode()) gtsplWifi.GTSPL_sendCommand(context, data);
        else gtspl.GTSPL_sendCommand(context, data);
    }

    private boolean _writeUHF(String api, int bank, int address, String length, String data) {
        // Returns the SDK's result so callers can report a failed write. All callers pass "H", 2
        // and "E", with the byte count as the third argument.
        if (isWifiMode()) return gtsplWifi.GTSPL_writeUHF(api, bank, address, length, data, context);
        else return gtspl.GTSPL_writeUHF(api, bank, address, length, data, context);
    }

    private String _readUHF(String api, int bank, int address, String length) {
        // May return null, which readRFID reports as no tag read.
        if (isWifiMode()) return gtsplWifi.GTSPL_readUHF(api, bank, address, length, context);
        else return gtspl.GTSPL_readUHF(api, bank, address, length, context);
    }

    private void _closePort() {
        // Called only from disconnect, on its Bluetooth branch.
        if (isWifiMode()) gtsplWifi.GTSPL_closePort();
        else gtspl.GTSPL_closePort();
    }

    private void _setRFIDPorcedure(int start, int status, int channel, int id, String arg1, int arg2, int arg3, String arg4) {
        if (isWifiMode()) gtsplWifi.GTSPL_Set_RFIDPorcedure(start, status, channel, id, arg1, arg2, arg3, arg4, context);
        else gtspl.GTSPL_Set_RFIDPorcedure(start, status, channel, id, arg1, arg2, arg3, arg4, context);
    }

    private void _labelCalibration() {
        // Called by calibrateLabel on the currently selected channel.
        if (isWifiMode()) gtsplWifi.GTSPL_LabelCalibration(context);
        else gtspl.GTSPL_LabelCalibration(context);
    }
}
