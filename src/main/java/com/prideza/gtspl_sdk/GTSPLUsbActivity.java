package com.prideza.gtspl_sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that holds the TSPL command builders and USB transport. Every builder ends in
 * GTSPL_sendCommand, so the output target depends only on mCommandSendMode.
 */
public class GTSPLUsbActivity extends Activity {
    private String TAG = "GTSPLUSBSDK";
    public UsbManager mUsbManager;
    public UsbDevice mUsbDevice;
    private UsbInterface mUsbIntf;
    /**
     * Connection and endpoints are static, so every instance shares one open port. Closing it from
     * any instance closes it for all.
     */
    private static UsbDeviceConnection mUsbConnection;
    private static UsbEndpoint mUsbendpoint;
    private static UsbEndpoint usbEndpointIn;
    private static UsbEndpoint usbEndpointOut;
    /**
     * Shared reply buffer for the status query. Only byte 0 is ever inspected and it is never
     * cleared between calls.
     */
    private static byte[] mReadBuffer = new byte[1024];
    private static PendingIntent mPermissionIntent;
    /**
     * Write timeout in ms for every bulk transfer. A single command or file chunk must finish
     * within 100 ms.
     */
    private int mTIMEOUT = 100;
    private int response = 0;
    private final String PRINT_TO_FILE_MODE = "F";
    private final String PRINTER_MODE = "P";
    /**
     * Printer mode is the default. Any value other than "F" routes output to the printer.
     */
    private String mCommandSendMode = PRINTER_MODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * 与打印机连接（USB模式）：
     *
     * @param manager —— UsbManager对象
     * @param device—— UsbDevice对象
     */
    public boolean GTSPL_openPort(UsbManager manager, UsbDevice device) {
        // The device must already have USB permission granted; openDevice returns null otherwise.
        mUsbIntf = device.getInterface(0);
        mUsbConnection = manager.openDevice(device);
        boolean claimed = mUsbConnection.claimInterface(mUsbIntf, true);
        // Sorts endpoints by direction. With several endpoints in one direction, the last one
        // wins.
        for (int i = 0; i < mUsbIntf.getEndpointCount(); i++) {
            UsbEndpoint end = mUsbIntf.getEndpoint(i);
            if (end.getDirection() == UsbConstants.USB_DIR_IN) {
                usbEndpointIn = end;
            } else {
                usbEndpointOut = end;
            }
        }
        mUsbendpoint = usbEndpointOut;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The result is only whether claimInterface succeeded. Endpoint discovery and the 100 ms
        // pause happen either way.
        if (claimed) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 关闭端口，释放接口
     */
    public boolean GTSPL_closePort() {
        // Without an open connection nothing is released and false is returned.
        if (mUsbConnection == null) {
            return false;
        }
        try {
            mUsbConnection.close();
            mUsbConnection.releaseInterface(mUsbIntf);
            // Clears the shared connection and write endpoint. The IN/OUT endpoints keep their
            // values until the next open reassigns them.
            mUsbConnection = null;
            mUsbendpoint = null;
            mUsbManager = null;
            mUsbDevice = null;
            mUsbIntf = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 关闭端口，释放接口
     */
    public boolean GTSPL_closePort(int delayTime) {
        if (mUsbConnection == null) {
            return false;
        }
        try {
            // Waits delayTime ms before closing, giving queued output time to go out first.
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            mUsbConnection.close();
            mUsbConnection.releaseInterface(mUsbIntf);
            mUsbConnection = null;
            mUsbendpoint = null;
            mUsbManager = null;
            mUsbDevice = null;
            mUsbIntf = null;
            return true;

        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * 设置传输模式
     *
     * @param mode — 设置传输模式（P:打印机模式，F:文件模式）
     */
    public void GTSPL_setCmdSendMode(String mode) {
        // Any string is accepted. Only exactly "F" switches to file output.
        mCommandSendMode = mode;
    }

    /**
     * 清除打印机缓存
     *
     * @param context context对象
     */
    public boolean GTSPL_clearBuffer(Context context) {
        String command = "CLS\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置标签参数函数
     *
     * @param width          标签宽度，单位mm
     * @param height         标签高度，单位mm
     * @param speed          打印速度
     * @param density        打印浓度
     * @param sensor         标签类型，0->间隙纸，1->黑标纸，其他->连续纸
     * @param sensor_distance 标签纸间隙的长度
     * @param sensor_offset  标签纸间隙的偏移量
     * @param context        context对象
     */
    public boolean GTSPL_setup(int width, int height, int speed, int density, int sensor, int sensor_distance, int sensor_offset, Context context) {
        String size = "SIZE " + width + " mm" + ", " + height + " mm";
        String speed_value = "SPEED " + speed;
        String density_value = "DENSITY " + density;
        String sensor_value = "";
        // Any sensor value other than 0 or 1 sends no GAP or BLINE line, leaving an empty line
        // after DENSITY.
        if (sensor == 0) {
            sensor_value = "GAP " + sensor_distance + " mm, " + sensor_offset + " mm";
        } else if (sensor == 1) {
            sensor_value = "BLINE " + sensor_distance + " mm, " + sensor_offset + " mm";
        }
        byte[] cmdBuffer = (size + "\r\n" + speed_value + "\r\n" + density_value + "\r\n" + sensor_value + "\r\n").getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置标签参数函数，支持小数
     *
     * @param width          标签宽度，单位mm
     * @param height         标签高度，单位mm
     * @param speed          打印速度
     * @param density        打印浓度
     * @param sensor         标签类型，0->间隙纸，1->黑标纸，其他->连续纸
     * @param sensor_distance 标签纸间隙的长度
     * @param sensor_offset  标签纸间隙的偏移量
     * @param context        context对象
     */
    public boolean GTSPL_setup(Double width, Double height, int speed, int density, int sensor, Double sensor_distance, Double sensor_offset, Context context) {
        // Doubles print via Double.toString, so 60 mm goes out as "60.0 mm".
        String size = "SIZE " + width + " mm" + ", " + height + " mm";
        String speed_value = "SPEED " + speed;
        String density_value = "DENSITY " + density;
        String sensor_value = "";
        if (sensor == 0) {
            sensor_value = "GAP " + sensor_distance + " mm, " + sensor_offset + " mm";
        } else if (sensor == 1) {
            sensor_value = "BLINE " + sensor_distance + " mm, " + sensor_offset + " mm";
        }
        byte[] cmdBuffer = (size + "\r\n" + speed_value + "\r\n" + density_value + "\r\n" + sensor_value + "\r\n").getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 打印条形码
     *
     * @param x             x轴起始位置
     * @param y             y轴起始位置
     * @param type          条码类型
     * @param height        条码高度，单位dot
     * @param human_readable 条形码的可读性
     * @param rotation      条码旋转角度，可选0,90,180,270
     * @param narrow        条码窄条宽度
     * @param wide          条码宽条宽度
     * @param string        条形码字符串
     * @param context       context对象
     */
    public boolean GTSPL_barcode(int x, int y, String type, int height, int human_readable, int rotation, int narrow, int wide, String string, Context context) {
        String barcode = "BARCODE ";
        String position = x + "," + y;
        String mode = "\"" + type + "\"";
        String height_value = height + "";
        String human_value = human_readable + "";
        String rota = rotation + "";
        String narrow_value = narrow + "";
        String wide_value = wide + "";
        // The data is wrapped in double quotes as is, so it must not itself contain a double
        // quote.
        String string_value = "\"" + string + "\"";
        String command = barcode + position + "," + mode + "," + height_value + "," + human_value + "," + rota + "," + narrow_value + "," + wide_value + "," + string_value + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 打印文字（TSS字体按GB2312编码，TST字体按Big5编码）
     *
     * @param x        x轴起始位置
     * @param y        y轴起始位置
     * @param size     字体名称
     * @param rotation 打印成像旋转角度，可选择0,90,180或270
     * @param x_scale  字体在X轴方向上放大倍率
     * @param y_scale  字体在Y轴方向上放大倍率
     * @param string   字符串
     * @param context  context对象
     */
    public boolean GTSPL_printerFont(int x, int y, String size, int rotation, int x_scale, int y_scale, String string, Context context) {
        String text = "TEXT ";
        String position = x + "," + y;
        String size_value = "\"" + size + "\"";
        String rota = rotation + "";
        String x_value = x_scale + "";
        String y_value = y_scale + "";
        String string_value = "\"" + string + "\"";
        String command = text + position + "," + size_value + "," + rota + "," + x_value + "," + y_value + "," + string_value + "\r\n";
        byte[] cmdBuffer = null;
        try {
            // TSS fonts are encoded as GB2312 and TST fonts as Big5. Any other font name uses the
            // platform default charset.
            if (size.equals("TSS24.BF2") || size.equals("TSS16.BF2")) {
                cmdBuffer = command.getBytes("GB2312");
            } else if (size.equals("TST24.BF2") || size.equals("TST16.BF2")) {
                cmdBuffer = command.getBytes("Big5");
            } else {
                cmdBuffer = command.getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 打印文字块
     *
     * @param x         文字块的起始 x 坐标
     * @param y         文字块的起始 y 坐标
     * @param width     文本块的宽度
     * @param height    文本块的高度
     * @param fontname  字体名称，可选内置字体名称也可下载的字库名称
     * @param rotation  文字旋转角度，可选择0,90,180或270
     * @param x_scale   字体倍乘系数，设置打印一个字体基点时候，在x方向上的倍乘
     * @param y_scale   字体倍乘系数，设置打印一个字体基点时候，y方向上的倍乘
     * @param space     字间距
     * @param align     对齐模式，0 居左对齐，1 居中对齐 2 居右对齐
     * @param content   要打印的内容
     * @param context   context对象
     */
    public boolean GTSPL_printFontBlock(String x, String y, String width, String height, String fontname, String rotation, String x_scale, String y_scale, String space, String align, String content, Context context) {
        // All arguments are inserted verbatim. Font name and content are quoted, the rest are not,
        // so numeric strings must already be in printer syntax.
        String command = "BLOCK " + x + "," + y + "," + width + "," + height + ",\"" + fontname + "\"," + rotation + "," + x_scale + "," + y_scale + "," + space + "," + align + ",\"" + content + "\"\r\n";
        byte[] cmdBuffer = null;
        try {
            // Same font-to-charset rule as single-line text, keyed on fontname.
            if (fontname.equals("TSS24.BF2") || fontname.equals("TSS16.BF2")) {
                cmdBuffer = command.getBytes("GB2312");
            } else if (fontname.equals("TST24.BF2") || fontname.equals("TST16.BF2")) {
                cmdBuffer = command.getBytes("Big5");
            } else {
                cmdBuffer = command.getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 快速打印标签指令
     *
     * @param set     打印组数
     * @param copy    每组复制份数
     * @param context context对象
     */

    public boolean GTSPL_printLabel(int set, int copy, Context context) {
        // For example, set 1 and copy 2 sends "PRINT 1, 2": one set with two copies of the label.
        byte[] cmdBuffer = ("PRINT " + set + ", " + copy + "\r\n").getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 标签走纸
     *
     * @param context context对象
     */
    public boolean GTSPL_formFeed(Context context) {
        String command = "FORMFEED\r\n";
        return GTSPL_sendCommand(context, command);
    }

    /**
     * 关闭撕离模式
     *
     * @param context context对象
     */
    public boolean GTSPL_noBackFeed(Context context) {
        String command = "SET TEAR OFF\r\n";
        return GTSPL_sendCommand(context, command);
    }


    /**
     * 对指定文件进行传输
     *
     * @param filename 文件名称
     * @param context  context对象
     */

    public boolean GTSPL_sendFile(String filename, Context context) {
        byte[] data;
        try {

            // Files are resolved relative to the app's external files directory.
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            // The whole file is read into one buffer sized by available() and sent as a single
            // command.
            data = new byte[fis.available()];
            while (fis.read(data) > 0) {
                GTSPL_sendCommand(context, data);
            }
            fis.close();
            return true;
        } catch (Exception ex) {
            return false;
        }


    }

    /**
     * 下载pcx图片
     *
     * @param filename 文件名称
     * @param context  context对象
     */
    public boolean GTSPL_downloadPCX(String filename, Context context) {
        byte[] data;
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            data = new byte[fis.available()];

            // data is sized from available() only to state the length in the header. The bytes
            // themselves are read from fis inside the send routine.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            return GTSPL_sendCommandAndFile(fis, context, downloadCmd, data);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 下载bmp图片
     *
     * @param filename 文件名称
     * @param context  context对象
     */

    public boolean GTSPL_downloadBMP(String filename, Context context) {
        byte[] data;
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);

            data = new byte[fis.available()];
            // Same DOWNLOAD layout as the PCX case: name, byte count, then the raw file bytes
            // right after the trailing comma.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";

            return GTSPL_sendCommandAndFile(fis, context, downloadCmd, data);

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * 不是1bit深度的bmp进行下载
     *
     * @param filename 文件名
     * @param context  context对象
     */
    public boolean GTSPL_download_Not1BitDepthBMP(String filename, Context context) {
        byte[] data;
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            // The payload is the converted monochrome data, so the declared length is that data's
            // size, not the source file's size.
            data = BitmapUtility.changeToMonochromeBitmap(bitmap);
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            boolean dataSent = GTSPL_sendCommandAndFile(context, downloadCmd, data);
            // The line terminator goes out as a separate command after the payload. The returned
            // value reflects both sends.
            return GTSPL_sendCommand(context, "\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 下载TTF字体文件
     *
     * @param filename 文件名称
     * @param context  context对象
     */
    public boolean GTSPL_downloadTTF(String filename, Context context) {
        byte[] data;
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            data = new byte[fis.available()];
            // Same DOWNLOAD layout as the image downloads. The declared length is the file's
            // available() size.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            return GTSPL_sendCommandAndFile(fis, context, downloadCmd, data);
        } catch (Exception e) {

            return false;
        }

    }


    /**
     * 获取打印机状态
     *
     * @param delayTime 延迟时间
     */
    public String GTSPL_printersStatus(int delayTime) {
        // "-1" means no open connection. It is the only case where nothing is sent.
        if (mUsbConnection == null) {
            return "-1";
        }
        String respondString = "";

        // The three-byte status query goes out on the same write endpoint as every other command.
        // Only the first byte of the reply is decoded below.
        final byte[] dataByte = new byte[]{0x1b, 0x21, 0x3f};

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUsbConnection.bulkTransfer(mUsbendpoint, dataByte, dataByte.length, mTIMEOUT);

            }

        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The receive thread is joined after delayTime, so the call lasts at least its 100 ms
        // pause plus the read, up to its 300 ms timeout. The status byte is cleared first.
        mReadBuffer[0] = 0x00;
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Stores the reply in the shared static buffer. response becomes 0 when any
                // bytes arrive and 1 on timeout or error.
                int value = mUsbConnection.bulkTransfer(usbEndpointIn, mReadBuffer, mReadBuffer.length, 300);
                if (value > 0) {
                    response = 0;
                } else {
                    response = 1;
                }
            }
        });
        receiveThread.start();
        try {
            Thread.sleep(delayTime);
            receiveThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // mReadBuffer is static and shared; it holds this call's reply. If none came the status
        // byte is still zero and maps to "00". A byte value not listed below returns an empty
        // string.
        if (mReadBuffer[0] == 0x00) {
            respondString = "00";
        } else if (mReadBuffer[0] == 1) {
            respondString = "01";
        } else if (mReadBuffer[0] == 2) {
            respondString = "02";
        } else if (mReadBuffer[0] == 3) {
            respondString = "03";
        } else if (mReadBuffer[0] == 4) {
            respondString = "04";
        } else if (mReadBuffer[0] == 5) {
            respondString = "05";
        } else if (mReadBuffer[0] == 8) {
            respondString = "08";
        } else if (mReadBuffer[0] == 0x09) {
            respondString = "09";
        } else if (mReadBuffer[0] == 0x0A) {
            respondString = "0A";
        } else if (mReadBuffer[0] == 0x0B) {
            respondString = "0B";
        } else if (mReadBuffer[0] == 0x0C) {
            respondString = "0C";
        } else if (mReadBuffer[0] == 0x0D) {
            respondString = "0D";
        } else if (mReadBuffer[0] == 0x10) {
            respondString = "10";
        } else if (mReadBuffer[0] == 0x20) {
            respondString = "20";
        } else if (mReadBuffer[0] == (byte) 0x80) {
            respondString = "80";
        }
        return respondString;
    }

    /**
     * 获取sdk版本
     *
     * @param returnWay 接口调用方式 0:Toast提示并返回，其他:仅返回值
     * @param context   context对象
     */
    public String GTSPL_getSDKVersion(int returnWay, Context context) {
        String sdkVersion = "2.2.13";
        // Only 0 shows a Toast, which needs a thread with a Looper. Every other value just returns
        // the string.
        if (returnWay == 0) {
            Toast.makeText(context, "SDK Version:" + sdkVersion, Toast.LENGTH_SHORT).show();
        }
        return sdkVersion;
    }

    /**
     * 二维码
     *
     * @param x         二维码起始坐标
     * @param y         二维码起始坐标
     * @param ECCLevel  纠错等级：L M Q H
     * @param cellWidth cell大小
     * @param mode      A = Automatic 自动检测, M = Manual 手动
     * @param rotation  0 90 180 270
     * @param content   二维码数据
     * @param context   context对象
     */
    public boolean GTSPL_qrcode(int x, int y, String ECCLevel, int cellWidth, String mode, int rotation, String content, Context context) {
        String qrcode = "QRCODE ";
        String position = x + "," + y;
        String content_value = "\"" + content + "\"";
        // ECCLevel and mode are inserted unquoted; only the content is quoted.
        String command = qrcode + position + "," + ECCLevel + "," + cellWidth + "," + mode + "," + rotation + "," + content_value + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }


    /**
     * 设置方向和镜像
     *
     * @param direction 打印机打印成像方向：0 或 1，其他值按0处理
     * @param mirror    是否将标签图像镜像打印：0 不镜像，1 镜像，其他值不设置
     * @param context   context对象
     */
    public boolean GTSPL_setDirectionAndMirror(int direction, int mirror, Context context) {
        String command = "DIRECTION ";
        switch (direction) {
            case 0:
                command += "0";
                break;
            case 1:
                command += "1";
                break;
            default:
                // Any direction other than 0 or 1 is sent as 0.
                command += "0";
                break;
        }
        switch (mirror) {
            case 0:
                command += ",0\r\n";
                break;
            case 1:
                command += ",1\r\n";
                break;
            default:
                // Any mirror value other than 0 or 1 omits the mirror field entirely.
                command += "\r\n";
                break;
        }

        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 标签起始位置校正
     *
     * @param shiftY  y轴位移
     * @param context context对象
     */
    public boolean GTSPL_setShift(int shiftY, Context context) {
        String command = "SHIFT " + shiftY + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 反色打印
     *
     * @param x_start 起点的x坐标
     * @param y_start 起点的y坐标
     * @param x_width 反色框的宽度
     * @param y_height 反色框的高度
     * @param context context对象
     */
    public boolean GTSPL_printReverse(int x_start, int y_start, int x_width, int y_height,Context context) {
        String command = "REVERSE " +x_start + "," + y_start + "," + x_width + "," + y_height + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置续打偏移距离
     *
     * @param offset  续打偏移距离，单位mm
     * @param context context对象
     */
    public boolean GTSPL_setOffset(double offset, Context context) {
        // offset is formatted with Double.toString; for example, 1.5 is sent as "OFFSET 1.5 mm".
        String command = "OFFSET " + offset + " mm" + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 切刀模式
     *
     * @param mode    0 --> 设置PARTIAL_CUTTER，其他 --> 设置CUTTER
     * @param piece   切刀参数
     * @param context context对象
     */
    public boolean GTSPL_setCutMode(int mode, int piece, Context context) {
        String command;
        switch (mode) {
            case 0:
                // Mode 0 turns off tear, rewind, peel and the full cutter before enabling the
                // partial cutter with piece.
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER " + piece + "\r\n";
                break;
            case 1:
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET CUTTER " + piece + "\r\n";
                break;
            // Any mode other than 0 behaves exactly like mode 1.
            default:
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET CUTTER " + piece + "\r\n";
                break;
        }
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置标签撕离或者剥离模式
     *
     * @param mode    0 -给纸模式 1 -撕离模式 2 -剥离模式,3 - 开启打印完成后切刀功能
     * @param context context对象
     */
    public boolean GTSPL_setAfterPrintAction(int mode, Context context) {
        String command;
        switch (mode) {
            case 0:
                // Every branch turns off the other after-print modes and leaves one on (none in
                // mode 0).
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\n";
                break;
            case 1:
                command = "SET REWIND OFF\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET TEAR ON\r\n";
                break;
            case 2:
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET PEEL ON\r\n";
                break;
            case 3:
                command = "SET TEAR OFF\r\nSET REWIND OFF\r\nSET PEEL OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET CUTTER 1\r\n";
                break;
            default:
                // Any unlisted mode falls back to tear mode, the same as mode 1.
                command = "SET REWIND OFF\r\nSET PEEL OFF\r\nSET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET TEAR ON\r\n";
                break;
        }
        byte[] cmdBuffer = command.getBytes();

        return GTSPL_sendCommand(context, cmdBuffer);
    }


    /**
     * 将打印机产品参数恢复到默认设置
     *
     * @param context context对象
     */
    public boolean GTSPL_genericDefault(Context context) {
        String command = "&DEFAULT,n\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 将打印机传感器参数恢复到默认参数
     *
     * @param context context对象
     */
    public boolean GTSPL_sensorDefault(Context context) {
        String command = "&DEFAULT,s\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 将打印机RFID Setup参数恢复到默认参数
     *
     * @param context context对象
     */
    public boolean GTSPL_rfidSetupDefault(Context context) {
        String command = "&DEFAULT,i\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置 Wifi 频率
     *
     * @param Frequency 频段参数
     * @param context   context对象
     */
    public boolean GTSPL_WifiFrequency(String Frequency, Context context) {
        String command = "WLAN FB " + Frequency + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 直接打印标签里的图片
     *
     * @param x        打印图片在x方向上的位置
     * @param y        打印图片在y方向上的位置
     * @param width    缩放后的图片宽度
     * @param height   缩放后的图片高度
     * @param mode     打印模式
     * @param filename 图片资源
     * @param context  context对象
     */
    public boolean GTSPL_printBMP(int x, int y, int width, int height, int mode, String filename, Context context) {
        try {
            // Reads the whole file into memory, then scales it to width x height before converting
            // it to one bit per pixel.
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
            int length = fis.available();
            byte[] data = new byte[length];  // 创建合适文件大小的数组
            fis.read(data);  // 读取文件中的内容到data[]数组
            fis.close();
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap resizedBitmap = BitmapUtility.resizeBitmap(originalBitmap, width, height);
            byte[] bitmapBytes = BitmapUtility.convertToSingleColor(resizedBitmap, false);
            // Bytes per row, rounded up to whole bytes. For example, a 100-pixel-wide image gives
            // (100 + 7) / 8 = 13.
            int bytesInRow = (resizedBitmap.getWidth() + 7) / 8;
            String printBmpCmd = "BITMAP " + x + "," + y + "," + bytesInRow + "," + resizedBitmap.getHeight() + "," + mode + ",";
            // BITMAP header, then the raster bytes, then a separate CRLF. Both sends decide the
            // return value.
            boolean dataSent = GTSPL_sendCommandAndFile(context, printBmpCmd, bitmapBytes);
            return GTSPL_sendCommand(context, "\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 直接打印标签里的图片(压缩方式)
     *
     * @param x        打印图片在x方向上的位置
     * @param y        打印图片在y方向上的位置
     * @param width    缩放后的图片宽度
     * @param height   缩放后的图片高度
     * @param filename 图片资源
     * @param context  context对象
     */
    public boolean GTSPL_printBMP_Compression(int x, int y, int width, int height, String filename, Context context) {
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
            int length = fis.available();
            byte[] data = new byte[length];  // 创建合适文件大小的数组
            fis.read(data);  // 读取文件中的内容到data[]数组
            fis.close();
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap resizedBitmap = BitmapUtility.resizeBitmap(originalBitmap, width, height);
            byte[] bitmapBytes = BitmapUtility.convertToSingleColor(resizedBitmap, true);
            byte[] compressBitmap = BitmapUtility.compressData(bitmapBytes);
            int bytesInRow = (resizedBitmap.getWidth() + 7) / 8;
            // Mode is fixed at 3 and the compressed byte count is appended as an extra field, so
            // the header length must match compressBitmap exactly.
            String printBmpCmd = "BITMAP " + x + "," + y + "," + bytesInRow + "," + resizedBitmap.getHeight() + "," + 3 + "," + compressBitmap.length + ",";
            boolean dataSent = GTSPL_sendCommandAndFile(context, printBmpCmd, compressBitmap);
            return GTSPL_sendCommand(context, "\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * UHF 写入
     *
     * @param dataFormat      ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo    写入起始块号
     * @param byteSize        写入字节数
     * @param Gen2MemoryBank  存储区
     * @param datastring      写入的数据
     * @param context         context对象
     */
    public boolean GTSPL_writeUHF(String dataFormat, int startBlockNo, int byteSize, String Gen2MemoryBank, String datastring, Context context) {
        String command = "UHF WRITE " + dataFormat + "," + startBlockNo + "," + byteSize + "," + Gen2MemoryBank + ",\"" + datastring + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * UHF 读取,带返回值
     *
     * @param dataFormat      ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo    起始块号block
     * @param byteSize        读取字节数，超过12按12处理
     * @param Gen2MemoryBank  存储区
     * @param delaytime       设置读取延时时间ms
     * @param context         context对象
     */
    public String GTSPL_readUHF(String dataFormat, int startBlockNo, int byteSize, String Gen2MemoryBank, int delaytime, Context context) {
        // Reports "Disconnection" without sending anything when no port is open.
        if (mUsbConnection == null) {
            return "Disconnection";
        }
        switch (dataFormat) {
            case "A":
            case "H":
                // Reads are limited to 12 bytes per command. Larger requests are silently reduced.
                if (byteSize > 12) {
                    byteSize = 12;
                }
                String cmd = "UHF READ " + dataFormat + "," + startBlockNo + "," + byteSize + "," + Gen2MemoryBank + "\r\n";
                final byte[] dataByte = cmd.getBytes(StandardCharsets.UTF_8);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mUsbConnection.bulkTransfer(mUsbendpoint, dataByte, dataByte.length, mTIMEOUT);
                    }

                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(delaytime);
                } catch (InterruptedException e) {
                }
                String result = "";
                byte[] byteData = new byte[128];
                // Keeps reading until bulkTransfer returns something other than -1, at most 5 more
                // times. Each attempt waits up to delaytime ms, the same value used for the sleep
                // above.
                int resultInt = mUsbConnection.bulkTransfer(usbEndpointIn, byteData, byteData.length, delaytime);
                for (int i = 0; i < 5; i++) {
                    if (resultInt != -1)
                        break;
                    else
                        resultInt = mUsbConnection.bulkTransfer(usbEndpointIn, byteData, byteData.length, delaytime);
                }
                // A two-byte code ending in 0x00 maps to a fixed message. Anything else returns
                // the bytes read decoded as UTF-8.
                if (byteData[0] == 0x6c && byteData[1] == 0x00) {
                    result = "沒有標籤存在";
                } else if (byteData[0] == 0x6d && byteData[1] == 0x00) {
                    result = "指令格式錯";
                } else if (byteData[0] == 0x64 && byteData[1] == 0x00) {
                    result = "其他錯誤";
                } else if (byteData[0] == 0x65 && byteData[1] == 0x00) {
                    result = "超過記憶體空間";
                } else if (byteData[0] == 0x66 && byteData[1] == 0x00) {
                    result = "記憶體被鎖住";
                } else if (byteData[0] == 0x67 && byteData[1] == 0x00) {
                    result = "讀取功率不足";
                } else if (byteData[0] == 0x68 && byteData[1] == 0x00) {
                    result = "非特定的錯誤";
                } else if (byteData[0] == 0x69 && byteData[1] == 0x00) {
                    result = "CRC錯誤";
                } else if (byteData[0] == 0x6a && byteData[1] == 0x00) {
                    result = "寫入中若發生錯誤時，回覆已寫入多少words數";
                } else if (byteData[0] == 0x6b && byteData[1] == 0x00) {
                    result = "寫入中若Tag標簽回覆錯誤時，錯誤碼加上已寫入多少words數";
                } else if (byteData[0] == 0x6e && byteData[1] == 0x00) {
                    result = "設定電源強度失敗";
                } else if (byteData[0] == 0x6f && byteData[1] == 0x00) {
                    result = "設定法規失敗";
                } else {
                    try {
                        result = new String(byteData, 0, Math.max(resultInt, 0), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
                return result;
            default:
                // Any data format other than "A" or "H" sends nothing and returns this text.
                return "Error Format";
        }
    }

    /**
     * 读取 UHF 数据
     *
     * @param dataFormat      ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo    起始块号block
     * @param byteSize        读取字节数，超过12按12处理
     * @param Gen2MemoryBank  存储区
     * @param context         context对象
     */
    public String GTSPL_readUHF(String dataFormat, int startBlockNo, int byteSize, String Gen2MemoryBank, Context context) {
        if (mUsbConnection == null) {
            return "Disconnection";
        }
        switch (dataFormat) {
            case "A":
            case "H":
                // Same 12-byte cap as the delayed read, applied inline.
                String cmd = "UHF READ " + dataFormat + "," + startBlockNo + "," + (byteSize > 12 ? 12 : byteSize) + "," + Gen2MemoryBank + "\r\n";
                final byte[] dataByte = cmd.getBytes(StandardCharsets.UTF_8);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mUsbConnection.bulkTransfer(mUsbendpoint, dataByte, dataByte.length, mTIMEOUT);
                    }

                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String result = "";
                byte[] byteData = new byte[128];
                // Single read with a 300 ms timeout and no extra wait. If the printer has not
                // answered yet, nothing is read and the result is empty.
                int resultInt = mUsbConnection.bulkTransfer(usbEndpointIn, byteData, byteData.length, 300);
                if (byteData[0] == 0x6c && byteData[1] == 0x00) {
                    result = "沒有標籤存在";
                } else if (byteData[0] == 0x6d && byteData[1] == 0x00) {
                    result = "指令格式錯";
                } else if (byteData[0] == 0x64 && byteData[1] == 0x00) {
                    result = "其他錯誤";
                } else if (byteData[0] == 0x65 && byteData[1] == 0x00) {
                    result = "超過記憶體空間";
                } else if (byteData[0] == 0x66 && byteData[1] == 0x00) {
                    result = "記憶體被鎖住";
                } else if (byteData[0] == 0x67 && byteData[1] == 0x00) {
                    result = "讀取功率不足";
                } else if (byteData[0] == 0x68 && byteData[1] == 0x00) {
                    result = "非特定的錯誤";
                } else if (byteData[0] == 0x69 && byteData[1] == 0x00) {
                    result = "CRC錯誤";
                } else if (byteData[0] == 0x6a && byteData[1] == 0x00) {
                    result = "寫入中若發生錯誤時，回覆已寫入多少words數";
                } else if (byteData[0] == 0x6b && byteData[1] == 0x00) {
                    result = "寫入中若Tag標簽回覆錯誤時，錯誤碼加上已寫入多少words數";
                } else if (byteData[0] == 0x6e && byteData[1] == 0x00) {
                    result = "設定電源強度失敗";
                } else if (byteData[0] == 0x6f && byteData[1] == 0x00) {
                    result = "設定法規失敗";
                } else {
                    try {
                        result = new String(byteData, 0, Math.max(resultInt, 0), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
                return result;
            default:
                return "Error Format";
        }

    }

    /**
     * 读取 UHFQ q参数返回
     *
     * @param dataFormat      ASCII 字符串 -- > A, HEX -- > H
     * @param PCReturnStatus  PC返回状态
     * @param CRCReturnStatus CRC返回状态
     * @param context         context对象
     */
    public String GTSPL_readUHFQ(String dataFormat, int PCReturnStatus, int CRCReturnStatus, Context context) {
        // Checks the connection first because the reply is read directly from the USB IN endpoint.
        if (mUsbConnection == null) {
            return "Disconnection";
        }
        String cmd = "UHF QUERY " + dataFormat + "," + PCReturnStatus + "," + CRCReturnStatus + "\r\n";
        GTSPL_sendCommand(context, cmd);
        byte[] byteData = new byte[128];
        int value = 0;
        // Up to 5 attempts, each a 200 ms sleep plus up to a 300 ms read, so a missing reply costs
        // about 2.5 s before the buffer is decoded anyway.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(200);
                value = mUsbConnection.bulkTransfer(usbEndpointIn, byteData, byteData.length, 300);
            } catch (Exception e) {
                e.printStackTrace();
                return "Receive Error";
            }
            if (value > 0) break;
        }
        String result = "";
        if (byteData[0] == 0x6c && byteData[1] == 0x00) {
            result = "沒有標籤存在";
        } else if (byteData[0] == 0x6d && byteData[1] == 0x00) {
            result = "指令格式錯";
        } else if (byteData[0] == 0x64 && byteData[1] == 0x00) {
            result = "其他錯誤";
        } else if (byteData[0] == 0x65 && byteData[1] == 0x00) {
            result = "超過記憶體空間";
        } else if (byteData[0] == 0x66 && byteData[1] == 0x00) {
            result = "記憶體被鎖住";
        } else if (byteData[0] == 0x67 && byteData[1] == 0x00) {
            result = "讀取功率不足";
        } else if (byteData[0] == 0x68 && byteData[1] == 0x00) {
            result = "非特定的錯誤";
        } else if (byteData[0] == 0x69 && byteData[1] == 0x00) {
            result = "CRC錯誤";
        } else if (byteData[0] == 0x6a && byteData[1] == 0x00) {
            result = "寫入中若發生錯誤時，回覆已寫入多少words數";
        } else if (byteData[0] == 0x6b && byteData[1] == 0x00) {
            result = "寫入中若Tag標簽回覆錯誤時，錯誤碼加上已寫入多少words數";
        } else if (byteData[0] == 0x6e && byteData[1] == 0x00) {
            result = "設定電源強度失敗";
        } else if (byteData[0] == 0x6f && byteData[1] == 0x00) {
            result = "設定法規失敗";
        } else {
            try {
                result = new String(byteData, 0, Math.max(value, 0), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return result;
    }

    /**
     * 锁定 UHF EPC 密码
     *
     * @param action   自由访问模式 -- FREE ，永久开锁 -- PERMA_OPEN， 永久锁定 -- PERMA_LOCK，临时开锁-- TEMP_OPEN，临时锁定 -- TEMP_LOCK
     * @param password 密码
     * @param context  context对象
     */
    public boolean GTSPL_EPCPWD_Action(String action, String password, Context context) {
        String command = "UHF GEN2 EPC " + action + ",\"" + password + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 锁定 UHF TID 密码
     *
     * @param action   自由访问模式 -- FREE ，永久开锁 -- PERMA_OPEN， 永久锁定 -- PERMA_LOCK，临时开锁-- TEMP_OPEN，临时锁定 -- TEMP_LOCK
     * @param password 密码
     * @param context  context对象
     */
    public boolean GTSPL_TIDPWD_Action(String action, String password, Context context) {
        String command = "UHF GEN2 TID " + action + ",\"" + password + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 锁定 UHF USER 密码
     *
     * @param action   自由访问模式 -- FREE ，永久开锁 -- PERMA_OPEN， 永久锁定 -- PERMA_LOCK，临时开锁-- TEMP_OPEN，临时锁定 -- TEMP_LOCK
     * @param password 密码
     * @param context  context对象
     */
    public boolean GTSPL_USERPWD_Action(String action, String password, Context context) {
        String command = "UHF GEN2 USER " + action + ",\"" + password + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 锁定 UHF ACCESS 密码
     *
     * @param action   锁定，解锁
     * @param password 密码
     * @param context  context对象
     */
    public boolean GTSPL_AccessPWD_Action(String action, String password, Context context) {
        String command = "UHF GEN2 ACCESS " + action + ",\"" + password + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 锁定 UHF KILL 密码
     *
     * @param action   锁定，解锁
     * @param password 密码
     * @param context  context对象
     */
    public boolean GTSPL_KillPWD_Action(String action, String password, Context context) {
        String command = "UHF GEN2 KILL " + action + ",\"" + password + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置RFID参数
     *
     * @param TagType         标签类型
     * @param rw_position     读写位置
     * @param void_printout   作废打印
     * @param tryEncodie_times 尝试打印次数
     * @param error_handle    Tag出错处理方式
     * @param speed           擦写速度
     * @param retry_times     重试次数
     * @param context         context对象
     */
    public boolean GTSPL_Set_RFIDPorcedure(int TagType, int rw_position, int void_printout, int tryEncodie_times, String error_handle, int speed, int retry_times, Context context) {
        String command = "SET RFID " + TagType + "," + rw_position + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * 设置RFID参数
     *
     * @param TagType         标签类型
     * @param rw_position     读写位置，单位mm，按dpi换算成点
     * @param void_printout   作废打印
     * @param tryEncodie_times 尝试打印次数
     * @param error_handle    Tag出错处理方式
     * @param speed           擦写速度
     * @param retry_times     重试次数
     * @param dpi             dpi，可选 203、300、600
     * @param context         context对象
     */
    public boolean GTSPL_Set_RFIDPorcedure(int TagType, int rw_position, int void_printout, int tryEncodie_times, String error_handle, int speed, int retry_times, String dpi, Context context) {
        String command;
        switch (dpi) {
            case "203":
                // Converts millimetres to dots. For example, 10 mm at 203 dpi gives 10 * 203 /
                // 25.4 = 79.92, rounded to 80.
                command = "SET RFID " + TagType + "," + Math.round(rw_position * 203 / 25.4) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
                break;
            case "300":
                // At 300 dpi, 10 mm gives 118.11, rounded to 118.
                command = "SET RFID " + TagType + "," + Math.round(rw_position * 300 / 25.4) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
                break;
            case "600":
                command = "SET RFID " + TagType + "," + Math.round(rw_position * 600 / 25.4) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
                break;
            default:
                // Only "203", "300" and "600" are accepted. Any other string throws before
                // anything is sent.
                throw new IllegalStateException("Unexpected value: " + dpi);
        }
        byte[] cmdBuffer = command.getBytes();

        return GTSPL_sendCommand(context, cmdBuffer);
    }


    /**
     * HF 写入
     *
     * @param dataFormat   ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo 起始块号block
     * @param byteSize     写入byte数
     * @param datastring   写入的字符
     * @param context      context对象
     */
    public boolean GTSPL_writeHF(String dataFormat, int startBlockNo, int byteSize, String datastring, Context context) {
        String command = "HF WRITE " + dataFormat + "," + startBlockNo + "," + byteSize + ",\"" + datastring + "\"\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }


    /**
     * 标签校准
     *
     * @param context context对象
     */
    public boolean GTSPL_LabelCalibration(Context context) {
        String command = "&CALIBRATE,A,R\r\n";
        byte[] cmdBuffer = command.getBytes();
        return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * UHF GJB 写入
     *
     * @param dataFormat     ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo   起始块号block
     * @param byteSize       写入byte数
     * @param GJBMemoryBank  存储区
     * @param datastring     写入的字符
     * @param writePWD       写入锁定密码
     * @param context        context对象
     */
    public boolean GTSPL_writeGJB(String dataFormat, int startBlockNo, int byteSize, String GJBMemoryBank, String datastring, String writePWD, Context context) {
        String command = "UHF GJB WRITE " + dataFormat + "," + startBlockNo + "," + byteSize + "," + GJBMemoryBank + ",\"" + datastring + "\",\"" + writePWD + "\"\r\n";
        return GTSPL_sendCommand(context, command);
    }

    /**
     * UHF GJB 读取
     *
     * @param dataFormat     ASCII 字符串 -- > A, HEX -- > H
     * @param startBlockNo   起始块号block
     * @param byteSize       读取byte数，超过12按12处理
     * @param GJBMemoryBank  存储区
     * @param ReadPWD        读取锁定密码
     * @param context        context对象
     */
    public String GTSPL_readGJB(String dataFormat, int startBlockNo, int byteSize, String GJBMemoryBank, String ReadPWD, Context context) {
        switch (dataFormat) {
            case "A":
            case "H":
                // Same 12-byte cap; the reply buffer below is sized for it.
                if (byteSize > 12) {
                    byteSize = 12;
                }
                String cmd = "UHF GJB READ " + dataFormat + "," + startBlockNo + "," + byteSize + "," + GJBMemoryBank + ",\"" + ReadPWD + "\"\r\n";
                int value = 0;
                GTSPL_sendCommand(context, cmd);
                // 24 bytes is enough for the largest reply: byteSize is capped at 12 and doubled
                // for "H".
                byte[] byteData = new byte[24];
                // Same retry pattern as the UHF query: 5 attempts of 200 ms sleep plus up to 300
                // ms read. With no open connection the read throws here and "Receive Error" is
                // returned.
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(200);
                        value = mUsbConnection.bulkTransfer(usbEndpointIn, byteData, byteData.length, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "Receive Error";
                    }
                    if (value > 0) break;
                }
                String result = "";
                // 前两个字节为 108/109 加 0 时返回错误码，否则按十六进制大写字符串返回
                if (byteData[0] == 108 && byteData[1] == 0x00) {
                    result = "108";
                } else if (byteData[0] == 109 && byteData[1] == 0x00) {
                    result = "109";
                } else {
                    // "H" doubles the byte count read from the reply. For example, byteSize 12
                    // gives 24 bytes and a 48-character hex string, while "A" with 12 gives 24
                    // characters. The default branch cannot be reached because the outer switch
                    // only admits "A" and "H".
                    switch (dataFormat) {
                        case "H":
                            byteSize = byteSize * 2;
                            break;
                        case "A":
                            break;
                        default:
                            return "No format";
                    }
                    StringBuilder hexString = new StringBuilder();
                    for (int i = 0; i < byteSize; i++) {
                        // Masks to 0..255 and pads to two digits, so the byte 0x0A becomes "0a",
                        // then "0A" after the upper-casing below.
                        String hex = Integer.toHexString(byteData[i] & 0xFF);
                        if (hex.length() == 1) {
                            hexString.append('0');
                            hexString.append(hex);
                        } else {
                            hexString.append(hex);
                        }
                    }
                    String str = hexString.toString();
                    StringBuilder hexResult = new StringBuilder();
                    for (int i = 0; i < str.length(); i++) {
                        hexResult.append(Character.toUpperCase(str.charAt(i)));
                    }
                    result = hexResult.toString();
                }
                return result;
            default:
                return "Error Format";
        }
    }

    /**
     * UHF GJB 密碼設定
     *
     * @param pwdArea  密碼區
     * @param action   動作
     * @param pwdSet   設定的密碼
     * @param writePWD 寫入鎖定密碼
     * @param context  context對象
     */
    public boolean GTSPL_Set_GJB_Pwd(String pwdArea, String action, String pwdSet, String writePWD, Context context) {
        String command = "UHF GJB SET " + pwdArea + "," + action + ",\"" + pwdSet + "\",\"" + writePWD + "\"\r\n";
        return GTSPL_sendCommand(context, command);
    }

    /**
     * UHF設定保護區Lock狀態
     *
     * @param GJBMemoryBank 存儲區
     * @param action        動作
     * @param statusPWD     狀態密碼
     * @param context       context對象
     */
    public boolean GTSPL_Set_GJB_Status(String GJBMemoryBank, String action, String statusPWD, Context context) {
        String command = "UHF GJB STATUS " + GJBMemoryBank + "," + action + ",\"" + statusPWD + "\"\r\n";
        return GTSPL_sendCommand(context, command);
    }

    /**
     * UHF GJB 銷毀標籤
     *
     * @param kill_PWD kill密碼
     * @param context  context對象
     */
    public boolean GTSPL_Kill_GJB_Tag(String kill_PWD, Context context) {
        String command = "UHF GJB KILL \"" + kill_PWD + "\"\r\n";
        return GTSPL_sendCommand(context, command);
    }


    /**
     * cmd命令写入到文件
     *
     * @param context    context对象
     * @param cmdContent 命令内容
     */
    public boolean sendToFile(Context context, String cmdContent) {

        String fileName = " cmdPrintToFile";
        // Creates the Cmd directory on first use. The mkdirs result is not checked.
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            // The file name has one-second resolution. Several string commands within the same
            // second append to one file, because the stream opens in append mode.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";

            File file = new File(pathName);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdContent.getBytes());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * cmd命令写入到文件
     *
     * @param context   context对象
     * @param cmdBuffer 命令内容
     */
    public boolean sendToFile(Context context, byte[] cmdBuffer) {

        String fileName = " cmdPrintToFile";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";

            File file = new File(pathName);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdBuffer);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * cmd命令发送到打印机
     *
     * @param cmdContent 命令内容
     */
    public boolean sendToPrinter(final String cmdContent) {

        if (mUsbConnection == null) {
            return false;
        }
        // Fixed 100 ms pause before the write and 50 ms after. Every command costs at least 150
        // ms.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        // The transfer runs on a separate thread but is joined, so this call still blocks until
        // bulkTransfer returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmdBuffer = cmdContent.getBytes();
                mUsbConnection.bulkTransfer(mUsbendpoint, cmdBuffer, cmdBuffer.length, mTIMEOUT);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The bulkTransfer result is not checked. True reports only that the write call finished
        // and the final pause was not interrupted.
        try {
            Thread.sleep(50);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * cmd命令发送到打印机
     *
     * @param cmdBuffer 命令内容
     */
    public boolean sendToPrinter(final byte[] cmdBuffer) {
        if (mUsbConnection == null) {
            return false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUsbConnection.bulkTransfer(mUsbendpoint, cmdBuffer, cmdBuffer.length, mTIMEOUT);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(50);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * 发送指令选择
     *
     * @param context   context对象
     * @param cmdBuffer 指令
     */
    public boolean GTSPL_sendCommand(Context context, String cmdBuffer) {
        // "F" writes the command to a timestamped file under the app's Cmd directory. Every other
        // mode value sends it over USB.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return sendToFile(context, cmdBuffer);
        } else {
            return sendToPrinter(cmdBuffer);
        }
    }

    /**
     * 发送指令选择
     *
     * @param context   context对象
     * @param cmdbuffer 指令
     */
    public boolean GTSPL_sendCommand(Context context, byte[] cmdbuffer) {
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return sendToFile(context, cmdbuffer);
        } else {
            return sendToPrinter(cmdbuffer);
        }
    }

    /**
     * 写入文件
     *
     * @param fis        写入文件的fis
     * @param context    context对象
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */

    public boolean fileSendToFile(FileInputStream fis, Context context, String cmdContent, byte[] fileData) {

        String fileName = " filePrintToFileCmd";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // Reads the file bytes into fileData before the header and payload are written out.
            while (fis.read(fileData) == -1) {
            }
            fis.close();
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdContent.getBytes());
                output.write(fileData);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * 写入文件
     *
     * @param context    context对象
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */
    public boolean fileSendToFile(Context context, String cmdContent, byte[] fileData) {
        String fileName = " filePrintToFileCmd";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // Header text and payload are written back to back into one file, matching the byte
            // stream sent to the printer.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdContent.getBytes());
                output.write(fileData);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * 文件内容发送打印机
     *
     * @param fis        写入文件的fis
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */
    public boolean fileSendToPrinter(FileInputStream fis, final String cmdContent, final byte[] fileData) {

        if (mUsbConnection == null) {
            try {
                fis.close();
            } catch (IOException e) {
            }
            return false;
        }
        final int[] sent = new int[1];
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        try {
            while (fis.read(fileData) == -1) {
            }
            // The DOWNLOAD header and the file bytes go out as two consecutive transfers on the
            // same thread. The header ends with a comma, and the raw data must follow it directly.
            // The file bytes have no timeout, however long the file, and must all be taken.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] cmdBuffer = cmdContent.getBytes();
                    mUsbConnection.bulkTransfer(mUsbendpoint, cmdBuffer, cmdBuffer.length, mTIMEOUT);
                    sent[0] = mUsbConnection.bulkTransfer(mUsbendpoint, fileData, fileData.length, 0);
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fis.close();

        } catch (IOException e) {
            return false;
        }
        try {
            Thread.sleep(50);
            return sent[0] == fileData.length;
        } catch (InterruptedException e) {
            return false;
        }

    }

    /**
     * 文件内容发送打印机
     *
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */
    public boolean fileSendToPrinter(final String cmdContent, final byte[] fileData) {
        if (mUsbConnection == null) {
            return false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // Header then payload, as two transfers: the header within the 100 ms write timeout, the
        // payload with none, and all of it taken.
        final int[] sent = new int[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmdBuffer = cmdContent.getBytes();
                mUsbConnection.bulkTransfer(mUsbendpoint, cmdBuffer, cmdBuffer.length, mTIMEOUT);
                sent[0] = mUsbConnection.bulkTransfer(mUsbendpoint, fileData, fileData.length, 0);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(50);
            return sent[0] == fileData.length;
        } catch (InterruptedException e) {
            return false;
        }

    }

    /**
     * 文件选择
     *
     * @param fis        写入文件的fis
     * @param context    context对象
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */
    public boolean GTSPL_sendCommandAndFile(FileInputStream fis, Context context, final String cmdContent, final byte[] fileData) {
        // Same mode routing as for plain commands. The stream variant reads fileData from fis,
        // while the other overload takes the bytes already prepared.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return fileSendToFile(fis, context, cmdContent, fileData);
        } else {
            return fileSendToPrinter(fis, cmdContent, fileData);
        }
    }

    /**
     * 文件选择
     *
     * @param context    context对象
     * @param cmdContent 命令内容
     * @param fileData   文件数据
     */
    public boolean GTSPL_sendCommandAndFile(Context context, final String cmdContent, final byte[] fileData) {
        // Used for generated data such as converted bitmaps, which have no backing stream.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return fileSendToFile(context, cmdContent, fileData);
        } else {
            return fileSendToPrinter(cmdContent, fileData);
        }
    }

}
