package com.prideza.gtspl_sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Each GTSPL_ method builds a text command ending in CR LF. It is then sent either over the TCP
 * socket or to a time-stamped file under the app's external "Cmd" directory, depending on
 * mCommandSendMode. Network work runs on a short-lived thread that the caller joins, so every call
 * blocks the caller until it finishes.
 */
public class GTSPLWIFIActivity extends Activity {
    /**
     * Only this value is compared, in the routing methods. Every other value sends to the printer.
     */
    private final String PRINT_TO_FILE_MODE = "F";
    private final String PRINTER_MODE = "P";
    private String TAG = "GTSPLWIFISDK";                //Log tag
    private Socket mSocket = null;                      //we have to have this object to establish TCPIP
    private boolean mConnected = false;                 //Check the Connected status
    private InputStream mInputStream = null;            //receive the data from Printer
    private OutputStream mOutputStream = null;          //send the data to Printer
    private String mCommandSendMode = PRINTER_MODE;     //This can select the Image and Postcript Command send to print to file or Printer
    /**
     * The worker thread writes this and the caller reads it after join. Each send overwrites the
     * value, so it only reflects the latest call.
     */
    private boolean mIsSendOK;                          //Check the Post Script, Image and File has sent to printer successfully
    /**
     * This is static, so all instances share it. It is replaced with a fresh one-byte array at the
     * start of each status query.
     */
    private static byte[] mReadBuffer;                  //receive the data from the printer

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Establish a TCPIP connection
     *
     * @param ip      The Printer IP address
     * @param port    The TCP port
     * @param timout  The Connented TimeOut time,the unit is 1 ms
     * @return Connection result
     */
    public boolean GTSPL_openPort(String ip, int port, int timout) {
        // An open connection is closed before the new one is made.
        GTSPL_closePort();
        //Connection setup for network communication
        //we must have Thread to use network
        Thread OpenPort = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new socket is made on every call. The timeout is in milliseconds, and 0 means
                // connect waits with no limit.
                mSocket = new Socket();
                try {
                    //Connect the TCPIP
                    mSocket.connect(new InetSocketAddress(ip, port), timout);
                    //Create InputStream to get response from printer
                    mInputStream = mSocket.getInputStream();
                    //Create OutputStream to send data to printer
                    mOutputStream = mSocket.getOutputStream();
                    // Only reached once both streams exist, so the true value means reads and
                    // writes can proceed.
                    mConnected = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    mConnected = false;
                }
            }
        });
        //Thread start
        OpenPort.start();
        // The join makes opening synchronous. The caller's thread waits until the connection
        // succeeds, fails, or the timeout runs out.
        try {
            //wait for Thread work finish.
            OpenPort.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the wait is interrupted, this returns whatever mConnected held at that moment.
        return mConnected;
    }

    /**
     * Close the TCPIP connection
     *
     * @return Close the result
     */
    public boolean GTSPL_closePort() {
        //Close network connect for network communication
        if (!mConnected) {
            // There is nothing to close when the last open attempt did not succeed.
            return false;
        }
        try {
            mConnected = false;
            mSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Close the TCPIP connection
     *
     * @param timeout The delay time to close
     * @return Close the result
     */
    public boolean GTSPL_closePort(int timeout) {
        //Close network connect for network communication
        try {
            // This sleeps on the caller's thread before closing. An interrupt shortens the wait,
            // but the close still happens.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!mConnected) {
            return false;
        }
        try {
            mConnected = false;
            mSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Set the PS command to file or print
     *
     * @param mode The using can choose to the send script command to print to file or send to printer
     */
    public void GTSPL_setCmdSendMode(String mode) {
        // Only "F" is checked. Any other value, including "P", sends to the printer, and a null
        // mode throws at the first send.
        mCommandSendMode = mode;
    }

    /**
     * Clear the image and format buffer
     *
     * @return Execution result
     */
    public boolean GTSPL_clearBuffer(Context context) {
        // There is no connection check here. In file mode this works offline, and in printer mode
        // the send reports false when no streams exist.
        String command = "CLS\r\n";
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return sendToFile(context, command);
        } else {
            return sendToPrinter(command);
        }
    }

    /**
     * Set label size, sensor type and related value
     *
     * @param width            print label Width, the unit is mm
     * @param height           print label Height, the unit is mm
     * @param speed            print Speed, the unit is ips
     * @param density          print darkness
     * @param sensor           Paper types, 0:gap paper, 1:When Black Mark, 2:When continuous paper
     * @param sensorDistance   When using gap paper or Black mark paper is the paper length, the unit is mm., When using continuous paper, it is the label gap
     * @param sensorOffset     When using gap paper or Black mark paper, it is offset length,It may be negative. The uint is mm
     * @param context          Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setup(int width, int height, int speed, int density, int sensor, int sensorDistance, int sensorOffset, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        //Set label size
        String size = "SIZE " + width + " mm, " + height + " mm";
        //Set print speed
        String speed_value = "SPEED " + speed;
        //Set print density
        String density_value = "DENSITY " + density;
        String sensor_value = "";
        // Sensor values other than 0 and 1 leave the sensor line empty. For example, (40, 30, 4,
        // 8, 2, ...) sends "SIZE 40 mm, 30 mm", "SPEED 4", "DENSITY 8", and then a bare CR LF.
        if (sensor == 0) {
            sensor_value = "GAP " + sensorDistance + " mm, " + sensorOffset + " mm";
        } else if (sensor == 1) {
            sensor_value = "BLINE " + sensorDistance + " mm, " + sensorOffset + " mm";
        }
        command = size + "\r\n" +
                speed_value + "\r\n" +
                density_value + "\r\n" +
                sensor_value + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Set label size, sensor type and related value
     * Accept double data type to support precision
     *
     * @param width            print label Width, the unit is mm
     * @param height           print label Height, the unit is mm
     * @param speed            print Speed, the unit is ips
     * @param density          print darkness
     * @param sensor           Paper types, 0:gap paper, 1:When Black Mark, 2:When continuous paper
     * @param sensorDistance   When using gap paper or Black mark paper is the paper length, the unit is mm., When using continuous paper, it is the label gap
     * @param sensorOffset     When using gap paper or Black mark paper, it is offset length,It may be negative. The uint is mm
     * @param context          Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setup(Double width, Double height, int speed, int density, int sensor, Double sensorDistance, Double sensorOffset, Context context) {
        if (!mConnected) {
            return false;
        }
        // Double values print through Double.toString, so 40.0 becomes "SIZE 40.0 mm" and 40.5
        // becomes "40.5". A null argument prints as "null".
        String command = "";
        //Set label size
        String size = "SIZE " + width + " mm, " + height + " mm";
        //Set print speed
        String speed_value = "SPEED " + speed;
        //Set print density
        String density_value = "DENSITY " + density;
        String sensor_value = "";
        if (sensor == 0) {
            sensor_value = "GAP " + sensorDistance + " mm, " + sensorOffset + " mm";
        } else if (sensor == 1) {
            sensor_value = "BLINE " + sensorDistance + " mm, " + sensorOffset + " mm";
        }
        command = size + "\r\n" +
                speed_value + "\r\n" +
                density_value + "\r\n" +
                sensor_value + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Draw bar code
     *
     * @param x              Starting point of X axis
     * @param y              Starting point of Y axis
     * @param type           The barcode type, please check the programming manual for the comparison table.
     * @param height         The barcode heihgt
     * @param human_readable Is there human readability?
     * @param rotation       rotation, 0:0° 90:90° 180:180° 270:270°
     * @param narrow         Narrow bar signal of barcode.
     * @param wide           Wide bar signal of barcode.
     * @param string         Barcode lable
     * @param context        Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_barcode(int x, int y, String type, int height, int human_readable, int rotation, int narrow, int wide, String string, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        String barcode = "BARCODE ";
        String position = x + "," + y;
        String mode = "\"" + type + "\"";
        String height_value = "" + height;
        String human_value = "" + human_readable;
        String rota = "" + rotation;
        String narrow_value = "" + narrow;
        String wide_value = "" + wide;
        // The value is placed between double quotes as given, so it must not contain a double
        // quote itself.
        String string_value = "\"" + string + "\"";

        // For example, (10, 20, "128", 50, 1, 0, 2, 2, "ABC") gives BARCODE
        // 10,20,"128",50,1,0,2,2,"ABC" followed by CR LF.
        command = barcode + position + "," + mode + "," + height_value + "," + human_value + "," + rota + "," + narrow_value + "," + wide_value + "," + string_value + "\r\n";
        return GTSPL_sendCommand(context,command);
    }


    /**
     * Print the printer internal Font
     * @param x              X-axis space on the label.
     * @param y              Y-axis space on the label.
     * @param size           Font type,Please check the document to select the font size
     * @param rotation       Font rotation angle,(0,90,180,270)
     * @param x_scale        Font X-axis zoom ratio,1 - 10 points
     * @param y_scale        Font Y-axis zoom ratio,1 - 10 points
     * @param string         Printed characters
     * @param context        the Activity context.
     * @return               Execution result
     */
    public boolean GTSPL_printerFont(int x,int y,String size,int rotation,int x_scale,int y_scale,String string,Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        String text = "TEXT ";
        String position = x + "," + y;
        String size_value = "\"" + size + "\"";
        String rota = "" + rotation;
        String x_value = "" + x_scale;
        String y_value = "" + y_scale;
        String string_value = "\"" + string + "\"";

        // For example, (10, 10, "3", 0, 1, 1, "Hi") gives TEXT 10,10,"3",0,1,1,"Hi" followed by CR
        // LF.
        command = text + position + "," + size_value + "," + rota + "," + x_value + "," + y_value + "," + string_value + "\r\n";
        byte[] cmdBuffer = null;
        try {
            // The whole line is encoded to match the font. TSS24/TSS16 use GB2312, TST24/TST16 use
            // Big5, and all others use the platform default charset, which is UTF-8 on Android.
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
        return GTSPL_sendCommand(context,cmdBuffer);

    }

    /**
     * Print multi-line text.
     *
     * @param x        Starting point of X axis
     * @param y        Starting point of Y axis
     * @param width    The width of the text block
     * @param height   The Height of the text block
     * @param fontname Font type selection, The Arial and Times New Roman fonts include different styles (regular, bold, italic, and bold italic)
     * @param rotation rotation, 0:0° 90:90° 180:180° 270:270°
     * @param x_scale  1-10 points
     * @param y_scale  1-10 points
     * @param space    The space between lines
     * @param align    Alignment： L : Left , C: Center , R: Right
     * @param content  content
     * @param context  Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_printFontBlock(String x, String y, String width, String height, String fontname, String rotation, String x_scale, String y_scale, String space, String align, String content, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        // Every argument is a string and is inserted as given. Only fontname and content are
        // quoted, and nothing is range-checked.
        command = "BLOCK " + x + "," + y + "," + width + "," + height + "," + "\"" + fontname + "\"" + "," +
                rotation + "," + x_scale + "," + y_scale + "," + space + "," + align + "," + "\"" + content + "\"" + "\r\n";

        byte[] cmdBuffer = null;
        try {
            // This is the same font-to-charset choice as GTSPL_printerFont, keyed on fontname.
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
        return GTSPL_sendCommand(context,cmdBuffer);
    }

    /**
     * Print the current label. If S is specified, the label is printed S copies immediately.
     *
     * @param set     Total number of printed labels
     * @param copy    Number of copies of each printed label
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_printLabel(int set, int copy, Context context) {
        if (!mConnected) {
            return false;
        }
        // For example, (2, 3) gives "PRINT 2, 3" followed by CR LF.
        String command = "PRINT " + set + ", " + copy + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Feeds labels to the next Label position.
     *
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_formFeed(Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "FORMFEED\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * This function is supported when the distance of label gap to black mark detection
     *
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_noBackFeed(Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "SET TEAR OFF\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Printer output the generic text files to printer
     *
     * @param filename File name,E.g:test.txt,the files need to save in external storage path of APK.
     * @param context  Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_sendFile(String filename,Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            // For a local file, available() gives the bytes left to read, so the buffer normally
            // holds the whole file. An empty file gives a zero-length buffer. read then returns 0,
            // and the loop ends without writing anything.
            byte[] data = new byte[fis.available()];
            int readSize;
            boolean sent = true;
            while (sent && (readSize = fis.read(data)) > 0) {
                // This writes to the socket on a worker thread, like every other command. It does
                // not check mCommandSendMode, so file mode does not apply to this method.
                sent = sendToPrinter(Arrays.copyOf(data, readSize));
            }
            fis.close();
            return sent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Download PCX files to printer
     *
     * @param filename External storage path
     * @param context  the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_downloadPCX(final String filename,Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            byte[] data = new byte[fis.available()];
            // The size in the header must match the number of bytes that follow. For example, a
            // 1200-byte "logo.pcx" gives DOWNLOAD F,"logo.pcx",1200, followed by the 1200 raw
            // bytes.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            return sendCommandAndFile(fis, context, downloadCmd, data);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Download a BMP file to printer
     *
     * @param filename BMP files must be 1-bit Depth, and used to download directly.
     * @param context  Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_downloadBMP(String filename,Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            byte[] data = new byte[fis.available()];
            // Same layout as the PCX download. The header length comes from the buffer that will
            // receive the file's bytes.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            return sendCommandAndFile(fis, context, downloadCmd, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Printer Download Non-1 Bit Depth BMP File
     *
     * @param filename External storage path
     * @param context  the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_download_Not1BitDepthBMP(String filename, Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            final Bitmap bitmap;
            byte[] data;
            String downloadCmd;

            // decodeStream reads the whole stream. The size sent in the header is the length of
            // the monochrome data, not the size of the source file.
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            //If the picture bit depth is not 1-bit, we have to update her in to monochrome
            data = BitmapUtility.changeToMonochromeBitmap(bitmap);
            //Printer will wait the user send the data to Printer, when Printer receive the file name and file size.
            downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";

            //Send the download command and the data
            boolean dataSent = sendCommandAndFile(context, downloadCmd, data);

            //Terminate the download command line
            return GTSPL_sendCommand(context,"\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Download a TTF/OTF files to printer
     *
     * @param filename External storage path
     * @param context  the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_downloadTTF(String filename,Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            byte[] data = new byte[fis.available()];
            // Same layout as the PCX download, with the font file's bytes following the header.
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            return sendCommandAndFile(fis, context, downloadCmd, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check the current printer state.
     *
     * @param delayTime Delay time in ms before reading the printer response
     * @return Response code
     */
    public String GTSPL_printersStatus(final int delayTime) {
        // These three bytes are ESC, '!' and '?'. The reply is one byte, decoded below.
        final byte[] command = {0x1b, '!', '?'};
        String respondString = "";
        // A fresh zeroed one-byte buffer is made on each call. If the printer sends nothing within
        // delayTime, the byte stays 0x00 and the result is "00".
        mReadBuffer = new byte[1];
        if (!mConnected) {
            return "-1";
        } else if (mOutputStream == null || mInputStream == null) {
            return "-1";
        } else {
            try {
                Thread readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //command send to check the printer status
                            mOutputStream.write(command);
                            //sleep the given milliseconds
                            Thread.sleep(delayTime);
                            //receive the status code and store to mReadBuffer
                            while (mInputStream.available() > 0) {
                                // Every read lands in the same single byte, so when several bytes
                                // are waiting only the last one received is kept.
                                mInputStream.read(mReadBuffer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                //thread start
                readThread.start();
                //wait for thread run over.
                readThread.join();
            } catch (Exception e) {
                return "-1";
            }


            /* the receive code is
             *    '0'(0x00) Printer is idle, error free.
             *    '1'(0x01) Printer is in partial format.
             *    '2'(0x02) Printer is in corrupt RAM.
             *    '3'(0x03) Printer is under cutter error.
             *    '4'(0x04) Printer's cover is open.
             *    '5'(0x05) Printer is out of paper.
             *    '8'(0x08) RFID module detect error.
             *    '9'(0x09) RFID Tag read / write quantity error.
             *    'A'(0x0a) RFID Tag data lock error.
             *    'B'(0x0b) RFID Tag is unknown.
             *    'C'(0x0c) RFID Tag blocked.
             *    'D'(0x0d) RFID Tag can't be encoded.
             *    '@'(0x10) Printer cutter missing.
             *     ' '(0x20) Printer detected label size error.
             *    '‰'(0x80) Filament not loaded or is broken or printer is error to detection black mark paper or gap paper.
             */
            if (mReadBuffer[0] == 0x00) {
                respondString = "00";
            } else if (mReadBuffer[0] == 0x01) {
                respondString = "01";
            } else if (mReadBuffer[0] == 0x02) {
                respondString = "02";
            } else if (mReadBuffer[0] == 0x03) {
                respondString = "03";
            } else if (mReadBuffer[0] == 0x04) {
                respondString = "04";
            } else if (mReadBuffer[0] == 0x05) {
                respondString = "05";
            } else if (mReadBuffer[0] == 0x08) {
                respondString = "08";
            } else if (mReadBuffer[0] == 0x09) {
                respondString = "09";
            } else if (mReadBuffer[0] == 0x0a) {
                respondString = "0A";
            } else if (mReadBuffer[0] == 0x0b) {
                respondString = "0B";
            } else if (mReadBuffer[0] == 0x0c) {
                respondString = "0C";
            } else if (mReadBuffer[0] == 0x0d) {
                respondString = "0D";
            } else if (mReadBuffer[0] == 0x10) {
                respondString = "10";
            } else if (mReadBuffer[0] == 0x20) {
                respondString = "20";
            } else if ((mReadBuffer[0] & 0xFF) == 0x80) {
                respondString = "80";
            }

            // The result is the code as two uppercase hex digits, for example 0x0a gives "0A". A
            // byte not in the table gives "", and the earlier exits give "-1".
            return respondString;
        }
    }

    /**
     * Get the SDK Version
     *
     * @param returnWay Return to String or toast, 0: also show a toast
     * @return SDK version
     */
    public String GTSPL_getSDKVersion(int returnWay, Context context) {
        String version = "2.2.13";
        if (returnWay == 0) {
            Toast.makeText(context, "SDK Version:" + version, Toast.LENGTH_SHORT).show();
        }
        return version;
    }


    /**
     * Draw qrcode
     *
     * @param x              Starting point of X axis
     * @param y              Starting point of Y axis
     * @param ECCLevel       ECC level，L:7% M:15% Q:25% H:30%.
     * @param cellWidth      Modules in horizontal direction: 1-10
     * @param mode           Automatic and manual mode, A:Automatic  M:Manual
     * @param rotation       Rotation , there is no “rotation” in manual form，0:0° 90:90° 180:180° 270:270°
     * @param content        qrcode content
     * @param context        Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_qrcode(int x, int y, String ECCLevel, int cellWidth, String mode, int rotation, String content, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        String qrcode = "QRCODE ";
        String position = x + "," + y;
        String content_value = "\"" + content + "\"";
        // ECCLevel and mode are inserted without quotes, and only content is quoted.
        command = qrcode + position + "," + ECCLevel + "," + cellWidth + "," + mode + "," + rotation + "," + content_value + "\r\n";
        return GTSPL_sendCommand(context,command);
    }


    /**
     * Set the printing direction and mirror printing
     *
     * @param direction Printing direction, 0:Normal direction, 1:Reverse direction.
     * @param mirror    Mirror Image, 0:Normal printing, 1:Mirror printing.
     * @param context   Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setDirectionAndMirror(int direction, int mirror,Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "DIRECTION ";
        // A direction other than 0 or 1 is sent as 0.
        switch (direction) {
            case 0:
                direction = 0;
                command += direction;
                break;
            case 1:
                direction = 1;
                command += direction;
                break;
            default:
                direction = 0;
                command += direction;
                break;
        }
        // A mirror value other than 0 or 1 is left out entirely. For example, (7, 1) sends
        // "DIRECTION 0,1", while (1, 5) sends "DIRECTION 1".
        switch (mirror) {
            case 0:
                mirror = 0;
                command += "," + mirror + "\r\n";
                break;
            case 1:
                mirror = 1;
                command += "," + mirror + "\r\n";
                break;
            default:
                command += "\r\n";
                break;
        }
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Set shift value
     *
     * @param shiftY  Y-Shift mm.
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setShift(int shiftY, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "SHIFT " + shiftY + "\r\n";
        return GTSPL_sendCommand(context,command);

    }

    /**
     * Draw reversed window.Negative images require an X,Y forces location.
     * From this point the area is driven to X + Y + WIDTH dots in the X direction and Y + HEIGHT dots in the Y direction.
     * Any BARCODE, TEXT, BLOCK, BAR or BOX instruction thereafter is printed as a white box with a black font.
     *
     * @param x_start X-axis coordinates
     * @param y_start y-axis coordinates
     * @param x_width Window width
     * @param y_height Window height
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_printReverse(int x_start, int y_start, int x_width, int y_height, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "REVERSE ";
        command = command + x_start + "," + y_start + "," + x_width + "," + y_height + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     *Set the label offset to meet the bind paper and stamped paper
     *
     * @param offset Unit is mm
     * @return Execution result
     */
    public boolean GTSPL_setOffset(double offset, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "OFFSET ";
        // The double prints through Double.toString, so 2 becomes "OFFSET 2.0 mm" and -1.5 becomes
        // "OFFSET -1.5 mm".
        command = command + offset + " mm\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * If the printer is set to Cutter mode, This command is only applie to Gap mode or Black mark mode.
     *
     * @param mode    0: Partial cutter , 1 : Cutter
     * @param piece   'piece' instructs the printer how many label to print before cutting the label stream.
     *                '0' is equivalent to 'OFF'.
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setCutMode(int mode, int piece, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        // Each mode first turns off the other after-print modes, then enables its own cutter with
        // the piece count. Any mode other than 0 behaves like 1.
        switch (mode) {
            case 0:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER " + piece + "\r\n";
                break;
            case 1:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET CUTTER " + piece + "\r\n";
                break;
            default:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET CUTTER " + piece + "\r\n";
                break;
        }
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Set the action of printer after print
     *
     * @param mode 0:fastly print  1:tear mode 2:peel mode  3:cutter mode
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_setAfterPrintAction(int mode, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";
        // Each case clears the other modes first and switches on the chosen one last. Unknown
        // modes fall back to tear mode, the same as mode 1.
        switch (mode) {
            case 0:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n";
                break;
            case 1:
                command = "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET TEAR ON\r\n";
                break;
            case 2:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET PEEL ON\r\n";
                break;
            case 3:
                command = "SET TEAR OFF\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET CUTTER 1\r\n";
                break;
            default:
                command = "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n" +
                        "SET TEAR ON\r\n";
                break;
        }
        return GTSPL_sendCommand(context,command);
    }


    /**
     * Restore all parameters of the Setup variables to the factory default setting
     *
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_genericDefault(Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "&DEFAULT,n\r\n";
        return GTSPL_sendCommand(context,command);
    }


    /**
     * Restore all parameters of the Sensor variables to the factory default setting
     *
     * @return Execution result
     */
    public boolean GTSPL_sensorDefault(Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "&DEFAULT,s\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Restore all parameters of the RFID setup to the factory default setting
     *
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_rfidSetupDefault(Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "&DEFAULT,i\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Set the Wifi Frequency band
     *
     * @param Frequency 0:Frequency 2.4Ghz 1:Frequency 5Ghz
     * @param context Select the status of the prompt
     * @return Execution result
     */
    public boolean GTSPL_WifiFrequency(String Frequency,Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "WLAN FB " + Frequency + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Print the picture saved in the external storage path.
     * Because too long image may cause print errors, we recommend the user not pass high to avoid printing errors.
     *
     * @param x        Starting point of X axis
     * @param y        Starting point of Y axis
     * @param width    The width of picture
     * @param height   The height of picture
     * @param mode     Image processing mode,0:OVERWRITE mode 1:OR mode  2:XOR mode
     * @param filename image file name
     * @param context  the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_printBMP(int x, int y, int width, int height, int mode, String filename, Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            // The whole file is read into memory before decoding. The printed size comes from
            // resizeBitmap, not from the file itself.
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Use BitmapUtility to resize the bitmap
            Bitmap resizedBitmap = BitmapUtility.resizeBitmap(originalBitmap, width, height);
            byte[] bitmapBytes = BitmapUtility.convertToSingleColor(resizedBitmap, false);

            //x_width will be the Image width divide by 8
            int bytesInRow = (resizedBitmap.getWidth() + 7) / 8;
            // The header ends with a comma, and the bitmap bytes follow with no separator. The
            // line is closed by the CR LF sent afterwards.
            String command = "BITMAP " + x + "," + y + "," + bytesInRow + "," + resizedBitmap.getHeight() + "," + mode + ",";
            boolean dataSent = sendCommandAndFile(context,command, bitmapBytes);

            return GTSPL_sendCommand(context,"\r\n") && dataSent;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Print the compressed image saved in External storage path
     *
     * @param x        Starting point of X axis
     * @param y        Starting point of Y axis
     * @param width    The width of picture
     * @param height   The height of picture
     * @param filename image file name
     * @param context  the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_printBMP_Compression(int x, int y, int width, int height, String filename, Context context) {
        if (!mConnected) {
            return false;
        }
        try {
            FileInputStream fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            byte[] compressBitmap;
            byte[] bitmapBytes;
            String command;
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Use BitmapUtility to resize the bitmap
            Bitmap resizedBitmap = BitmapUtility.resizeBitmap(originalBitmap, width, height);
            bitmapBytes = BitmapUtility.convertToSingleColor(resizedBitmap, true);
            compressBitmap = BitmapUtility.compressData(bitmapBytes);

            int bytesInRow = (resizedBitmap.getWidth() + 7) / 8;
            // Mode "3" here is followed by the compressed byte count. Only this variant tells the
            // printer how many data bytes follow, for example ...,3,850, before 850 bytes.
            command = "BITMAP " + x + "," + y + "," + bytesInRow + "," + resizedBitmap.getHeight() + "," + "3" + "," + compressBitmap.length + ",";
            boolean dataSent = sendCommandAndFile(context,command, compressBitmap);
            return GTSPL_sendCommand(context,"\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * write the data to the UHF RFID tags.
     * @param dataFormat      Format option，A/H：ASCII text，B：HEX text，C：ASCII，D：HEX
     * @param startBlockNo    Start location of writting memory bank
     * @param byteSize        Write size
     * @param Gen2MemoryBank  GEN2MemoryBank option，EPC/TID/USER
     * @param datastring      Data
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_writeUHF(String dataFormat, int startBlockNo, int byteSize, String Gen2MemoryBank, String datastring,Context context){
        if (!mConnected) {
            return false;
        }
        String command="UHF WRITE "+dataFormat+","+startBlockNo+","+byteSize+","+Gen2MemoryBank+",\""+datastring+"\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * read  the UHF RFID tags data.
     * @param dataFormat      Format option，A/H：ASCII text，B：HEX text
     * @param startBlockNo    Start location of writting memory bank
     * @param byteSize        Read size
     * @param Gen2MemoryBank  GEN2MemoryBank option，EPC/TID/USER
     * @param context         the Activity context.
     * @return Execution result
     */
    public String GTSPL_readUHF(String dataFormat, int startBlockNo, int byteSize, String Gen2MemoryBank,Context context) {
        if (!mConnected) {
            return "Disconnection";
        }
        switch (dataFormat){
            case "A":
            case "H":
                // The size is capped at 12 in the command only, so a request for 20 reads 12.
                // Formats other than "A" and "H" return "Error Format" without sending anything.
                String cmd = "UHF READ " +dataFormat+","+startBlockNo+","+(byteSize>12?12:byteSize)+","+Gen2MemoryBank+"\r\n";
                GTSPL_sendCommand(context,cmd);
                // A single read fills at most 40 bytes. Anything the printer sends beyond that
                // stays in the socket stream and is picked up by the next read on it.
                final byte[] byteData = new byte[40];
                final int[] dataRead = new int[1];
                if (mOutputStream != null && mInputStream != null) {
                    try {
                        Thread rfidThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // There are up to 8 tries, 200 ms apart. A try reads only what
                                // has arrived, so a printer that does not answer ends the loop
                                // after about 1.6 s.
                                for(int i=0;i<8;i++) {
                                    try {
                                        Thread.sleep(200);
                                        int dataSize = mInputStream.available() > 0 ? mInputStream.read(byteData) : 0;
                                        if (dataSize > 0) {
                                            dataRead[0] = dataSize;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        rfidThread.start();
                        rfidThread.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String result="";
                // A reply whose first byte is in 0x64..0x6F and whose second byte is 0x00 maps to
                // a fixed message. Every code in that range has its own branch.
                if(byteData[0] == 0x6c && byteData[1] == 0x00){
                    result = "沒有標籤存在";
                }else if(byteData[0] == 0x6d && byteData[1] == 0x00){
                    result = "指令格式錯";
                }else if(byteData[0] == 0x64 && byteData[1] == 0x00){
                    result = "其他錯誤";
                }else if(byteData[0] == 0x65 && byteData[1] == 0x00){
                    result = "超過記憶體空間";
                }else if(byteData[0] == 0x66 && byteData[1] == 0x00){
                    result = "記憶體被鎖住";
                }else if(byteData[0] == 0x67 && byteData[1] == 0x00){
                    result = "讀取功率不足";
                }else if(byteData[0] == 0x68 && byteData[1] == 0x00){
                    result = "非特定的錯誤";
                }else if(byteData[0] == 0x69 && byteData[1] == 0x00){
                    result = "CRC錯誤";
                }else if(byteData[0] == 0x6A && byteData[1] == 0x00){
                    result = "寫入中若發生錯誤時，回覆已寫入多少words數";
                }else if(byteData[0] == 0x6B && byteData[1] == 0x00){
                    result = "寫入中若Tag標簽回覆錯誤時，錯誤碼加上已寫入多少words數";
                }else if(byteData[0] == 0x6E && byteData[1] == 0x00){
                    result = "設定電源強度失敗";
                }else if(byteData[0] == 0x6F && byteData[1] == 0x00){
                    result = "設定法規失敗";
                }else {
                    // Any other reply decodes the bytes read as UTF-8. With no reply at all, the
                    // result is empty.
                    try {
                        result = new String(byteData, 0, dataRead[0], "UTF-8");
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
     * Return the UHF RFID tags data
     * @param dataFormat      Format option， Q：EPCData， R：TID Data， S：USER Data
     * @param PCReturnStatus  Return PC State option， 0：不回傳，1：HEX value
     * @param CRCReturnStatus Return CRC16 State option， 0：不回傳，1：HEX value
     * @param context         the Activity context.
     * @return Execution result
     */
    public String GTSPL_readUHFQ(String dataFormat, int PCReturnStatus, int CRCReturnStatus,Context context){
        if (!mConnected) {
            return "Disconnection";
        }
        // dataFormat and both status flags are sent as given, without the format check that
        // GTSPL_readUHF does.
        String cmd = "UHF QUERY " +dataFormat+","+PCReturnStatus+","+CRCReturnStatus+"\r\n";
        GTSPL_sendCommand(context,cmd);
        final byte[] byteData = new byte[40];
        final int[] dataRead = new int[1];
        if (mOutputStream != null && mInputStream != null) {
            try {
                Thread rfidThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This is the same polling as in GTSPL_readUHF: up to 8 reads of what has
                        // arrived, 200 ms apart, stopping at the first read that returns bytes.
                        for(int i=0;i<8;i++) {
                            try {
                                Thread.sleep(200);
                                int dataSize = mInputStream.available() > 0 ? mInputStream.read(byteData) : 0;
                                if (dataSize > 0) {
                                    dataRead[0] = dataSize;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                rfidThread.start();
                rfidThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String result="";
        // The error mapping matches GTSPL_readUHF. Any other reply becomes the bytes read decoded
        // as UTF-8.
        if(byteData[0] == 0x6c && byteData[1] == 0x00){
            result = "沒有標籤存在";
        }else if(byteData[0] == 0x6d && byteData[1] == 0x00){
            result = "指令格式錯";
        }else if(byteData[0] == 0x64 && byteData[1] == 0x00){
            result = "其他錯誤";
        }else if(byteData[0] == 0x65 && byteData[1] == 0x00){
            result = "超過記憶體空間";
        }else if(byteData[0] == 0x66 && byteData[1] == 0x00){
            result = "記憶體被鎖住";
        }else if(byteData[0] == 0x67 && byteData[1] == 0x00){
            result = "讀取功率不足";
        }else if(byteData[0] == 0x68 && byteData[1] == 0x00){
            result = "非特定的錯誤";
        }else if(byteData[0] == 0x69 && byteData[1] == 0x00){
            result = "CRC錯誤";
        }else if(byteData[0] == 0x6A && byteData[1] == 0x00){
            result = "寫入中若發生錯誤時，回覆已寫入多少words數";
        }else if(byteData[0] == 0x6B && byteData[1] == 0x00){
            result = "寫入中若Tag標簽回覆錯誤時，錯誤碼加上已寫入多少words數";
        }else if(byteData[0] == 0x6E && byteData[1] == 0x00){
            result = "設定電源強度失敗";
        }else if(byteData[0] == 0x6F && byteData[1] == 0x00){
            result = "設定法規失敗";
        }else {
            try {
                result = new String(byteData, 0, dataRead[0], "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, ex.toString());
            }
        }

        return  result;

    }

    /**
     * set the UHF EPC Area Password Access
     * @param action          setting option，L：Locked，O：Open，P：Permanent Locked，U：Permanent Open
     * @param password        Password saved in USA Tags format 0~8 code HEX value，Number 1 is MSB and 0 is LSB
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_EPCPWD_Action(String action, String password, Context context) {
        if (!mConnected) {
            return false;
        }
        // action and password are sent as given. Only the password is quoted.
        String command = "UHF GEN2 EPC " + action + ",\"" + password + "\"" + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * set the UHF TID Area Password Access
     * @param action          setting option，L：Locked，O：Open，P：Permanent Locked，U：Permanent Open
     * @param password        Password saved in USA Tags format 0~8 code HEX value，Number 1 is MSB and 0 is LSB
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_TIDPWD_Action(String action, String password, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "UHF GEN2 TID " + action + ",\"" + password + "\"" + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * set the UHF USER Area Password Access
     * @param action          setting option，L：Locked，O：Open，P：Permanent Locked，U：Permanent Open
     * @param password        Password saved in USA Tags format 0~8 code HEX value，Number 1 is MSB and 0 is LSB
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_USERPWD_Action(String action, String password, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "UHF GEN2 USER " + action + ",\"" + password + "\"" + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * set the UHF ACCESS Password Access
     * @param action          setting option，L：Locked，O：Open，P：Permanent Locked，U：Permanent Open
     * @param password        Password saved in USA Tags format 0~8 code HEX value，Number 1 is MSB and 0 is LSB
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_AccessPWD_Action(String action, String password, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "UHF GEN2 ACCESS " + action + ",\"" + password + "\"" + "\r\n";
        return GTSPL_sendCommand(context,command);
    }


    /**
     * set the UHF KILL Password Access
     * @param action          setting option，L：Locked，O：Open，P：Permanent Locked，U：Permanent Open
     * @param password        Password saved in USA Tags format 0~8 code HEX value，Number 1 is MSB and 0 is LSB
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_KillPWD_Action(String action, String password, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "UHF GEN2 KILL " + action + ",\"" + password + "\"" + "\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * 設定 UHF 標籤讀寫成功或失敗的後續動做比如暫停後繼續或作廢不列印
     *
     * @param tagType             A(auto detect), U(ucode 8), G(GS1 96), 7(ISO18000-6C)
     * @param rw_position         讀取標籤時Label之前進字元或點數，取決於SET RFID <dpi>
     * @param void_printout       Void printout option
     * @param tryEncodie_times    1..3  A:復歸, A:改印Warning Label並淚非法訊息  , B:復歸, B:FORMFEED Label並淚非法訊息 , C:復歸, C:改印Warning Label內容及SN  , D:復歸, D:FORMFEED Label內容及SN
     * @param error_handle        A     Try again and then Void the print  ,   B   Ignore and still print ,
     * @param speed               印速ips
     * @param retry_times         重試次數(1~3次)
     * @return Execution result
     */
    public boolean GTSPL_Set_RFIDPorcedure(int tagType, int rw_position, int void_printout, int tryEncodie_times, String error_handle, int speed, int retry_times, Context context) {
        if (!mConnected) {
            return false;
        }
        // All values are sent as given, with rw_position used directly and no unit conversion.
        String command = "SET RFID " + tagType + "," + rw_position + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";

        return GTSPL_sendCommand(context,command);
    }


    /**
     * 設定 UHF 標籤讀寫成功或失敗的後續動做比如暫停後繼續或作廢不列印
     *
     * @param tagType             A(auto detect), U(ucode 8), G(GS1 96), 7(ISO18000-6C)
     * @param rw_position         讀取標籤時Label之前進字元或點數，取決於SET RFID <dpi>
     * @param void_printout       Void printout option
     * @param tryEncodie_times    1..3  A:復歸, A:改印Warning Label並淚非法訊息  , B:復歸, B:FORMFEED Label並淚非法訊息 , C:復歸, C:改印Warning Label內容及SN  , D:復歸, D:FORMFEED Label內容及SN
     * @param error_handle        A     Try again and then Void the print  ,   B   Ignore and still print ,
     * @param speed               印速ips
     * @param retry_times         重試次數(1~3次)
     * @param dpi                 Gettint the printer dpi value,the value is 203, 300, 600
     * @return Execution result
     */
    public boolean GTSPL_Set_RFIDPorcedure(int tagType, int rw_position, int void_printout, int tryEncodie_times, String error_handle, int speed, int retry_times, String dpi, Context context) {
        if (!mConnected) {
            return false;
        }
        String command = "";

        // rw_position is given in mm and converted to dots for the printer resolution
        switch (dpi) {
            case "203":
                // rw_position is multiplied by dpi and divided by 25.4 mm per inch, then rounded
                // to the nearest dot. For 10 mm: 203 dpi gives 79.92 → 80, 300 dpi gives 118.11 →
                // 118, and 600 dpi gives 236.22 → 236.
                command = "SET RFID " + tagType + "," + (Math.round(rw_position * 203 / 25.4)) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";

                break;
            case "300":
                command = "SET RFID " + tagType + "," + (Math.round(rw_position * 300 / 25.4)) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
                break;
            case "600":
                command = "SET RFID " + tagType + "," + (Math.round(rw_position * 600 / 25.4)) + "," + void_printout + "," + tryEncodie_times + "," + error_handle + "," + speed + "," + retry_times + "\r\n";
                break;
            default:
                // Any dpi other than "203", "300" or "600" throws instead of returning false. The
                // exception is not caught in this method.
                throw new IllegalStateException("Unexpected value: " + dpi);
        }
        return GTSPL_sendCommand(context,command);
    }

    /**
     * write the data to the HF RFID tags
     * @param dataFormat      Format option，A：ASCII text，H：HEX text
     * @param startBlockNo    Start location of writting memory bank
     * @param byteSize        Write size
     * @param datastring      Data
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_writeHF(String dataFormat, int startBlockNo, int byteSize, String datastring,Context context){
        if (!mConnected) {
            return false;
        }
        String command="HF WRITE "+dataFormat+","+startBlockNo+","+byteSize+",\""+datastring+"\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Label Calibration ，Test Interactive and Save
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_LabelCalibration(Context context){
        if (!mConnected) {
            return false;
        }
        String command="&CALIBRATE,A,R\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Write Data to the Chinese GJB tags
     * @param dataFormat       Data Format， A/H：ASCII text，D：HEX
     * @param startBlockNo     Start location of writting memory bank
     * @param byteSize         Writting size
     * @param GJBMemoryBank    GEN2MemoryBank option，FPC / AFI / UII / TID
     * @param datastring       Data
     * @param writePWD         write Password 12個字元
     * @param context          the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_writeGJB(String dataFormat, int startBlockNo, int byteSize, String GJBMemoryBank, String datastring, String writePWD, Context context){
        // The GJB write, password, status and kill methods do not check mConnected. They still
        // send in file mode, and in printer mode they report false when no streams exist.
        String command="UHF GJB WRITE "+dataFormat+","+startBlockNo+","+byteSize+","+GJBMemoryBank+",\""+datastring+"\",\""+writePWD+"\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Read data to the Chinese GJB tags
     * @param dataFormat       Data Format A/H：ASCII text，D：HEX
     * @param startBlockNo     Start location of writting memory bank
     * @param byteSize         Read size
     * @param GJBMemoryBank    GEN2MemoryBank option，FPC / AFI / UII / TID
     * @param ReadPWD          read Password 12個字元
     * @param context          the Activity context.
     * @return Execution result
     */
    public String GTSPL_readGJB(String dataFormat, int startBlockNo, int byteSize, String GJBMemoryBank, String ReadPWD,Context context) {
        String respondString = "";
        String temp;
        switch (dataFormat){
            case "A":
            case "H":
                // The size is capped before it is used in both the command and the hex conversion
                // below. For example, 20 becomes 12, and in "H" format 24 bytes are converted.
                byteSize=(byteSize>12?12:byteSize);
                String cmd = "UHF GJB READ " +dataFormat+","+startBlockNo+","+byteSize+","+GJBMemoryBank+",\""+ReadPWD+"\"\r\n";
                GTSPL_sendCommand(context,cmd);
                final byte[] byteData = new byte[24];
                Thread readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOutputStream != null && mInputStream != null) {
                            try {
                                Thread.sleep(500);
                                if (mInputStream.available() > 0) mInputStream.read(byteData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                readThread.start();
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reply codes 0x6c and 0x6d are returned as their decimal values, "108" and "109".
                if(byteData[0] == 0x6c && byteData[1] == 0x00){
                    respondString="108";
                }else if(byteData[0] == 0x6d && byteData[1] == 0x00){
                    respondString="109";
                }else{
                    // "H" doubles the number of reply bytes turned into hex. "A" uses byteSize as
                    // is. With the cap of 12, "H" reads at most 24 bytes, which exactly fills the
                    // 24-byte reply buffer.
                    switch (dataFormat){
                        case "H":
                            byteSize*=2;
                            break;
                        case "A":
                            break;
                        default:
                            return "No format";
                    }
                    StringBuilder hexString =new StringBuilder();
                    for (int i=0;i<byteSize;i++){
                        // Masking gives 0..255, so toHexString returns one or two lowercase
                        // digits. A single digit is padded, for example 0x0A becomes "0a" and then
                        // "0A" after the upper-casing loop. Bytes {0x1F, 0xA0} give "1FA0".
                        temp=Integer.toHexString(byteData[i]&0xFF);
                        if (temp.length()==1){
                            hexString.append('0');
                            hexString.append(temp);
                        }else {
                            hexString.append(temp);
                        }
                    }
                    temp=hexString.toString();
                    StringBuilder hexResult=new StringBuilder();
                    for (int i=0;i<temp.length();i++) {
                        hexResult.append(Character.toUpperCase(temp.charAt(i)));
                    }
                    respondString=hexResult.toString();
                }
                return respondString;
            default:
                return "Error Format";
        }
    }


    /**
     * set Password to the Chinese GJB tags
     * @param pwdArea         Password type，L：Locked，U：Unlocked
     * @param action          setting option，A：Access Password，K：Kill Password
     * @param pwdSet          PWD value
     * @param writePWD        Unlock PWD value
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_Set_GJB_Pwd(String pwdArea, String action, String pwdSet, String writePWD, Context context){
        String command="UHF GJB SET "+pwdArea+","+action+",\""+pwdSet+"\",\""+writePWD+"\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * set the Chinese GJB tag memory bank als Locked or UnLocked
     * @param GJBMemoryBank   GEN2MemoryBank option，FPC / AFI / UII / TID
     * @param action          setting option，L：locked / U：unlock
     * @param statusPWD       write Password 12個字元
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_Set_GJB_Status(String GJBMemoryBank, String action, String statusPWD,Context context) {
        String command = "UHF GJB STATUS " + GJBMemoryBank + "," + action + ",\"" + statusPWD + "\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * kill the Chinese GJB tag,make it no reactive
     * @param kill_PWD        kill password
     * @param context         the Activity context.
     * @return Execution result
     */
    public boolean GTSPL_Kill_GJB_Tag(String kill_PWD,Context context) {
        String command = "UHF GJB KILL " + "\"" + kill_PWD + "\"\r\n";
        return GTSPL_sendCommand(context,command);
    }

    /**
     * Send the formatted postscript command to file
     *
     * @param cmdContent Postscript Command
     * @param context    the Activity context
     * @return Send to file status
     */
    public boolean sendToFile(Context context, String cmdContent) {
        // Define the send format string file path.
        String fileName = " cmdPrintToFile";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            // The result of mkdirs is not checked. If the directory cannot be made, opening the
            // file below throws, and the method returns false.
            dir.mkdirs();
        }
        // We save the filepath
        try {
            // A new formatter is made per call, so no instance is shared across threads. The stamp
            // has 14 digits and follows the name, including its leading space, with ".txt" added.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // We try to open the file through FileOutputStream.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                // This file is opened in append mode. The name is stamped only to the second, so
                // string commands sent within the same second are collected in one file in order.
                output.write(cmdContent.getBytes());
            }
            return true;
        } catch (Exception e) {
            // If the file open fails, the file path may not exist.
            Log.e(TAG, e.toString());
            return false;
        }
    }



    /**
     * Transfer the formatted postscript command to printer.
     *
     * @param cmdContent PS Command
     * @return Send result
     */
    public boolean sendToPrinter(String cmdContent) {
        // Encode the command with the default charset.
        final byte[] cmdBuffer = cmdContent.getBytes();
        // We have to run in Thread,because has use the network connect and we can't run on the main thread
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both streams must be present even though only the output stream is written. A
                // port that was never opened reports false here.
                if (mOutputStream == null || mInputStream == null) {
                    mIsSendOK = false;
                } else {
                    try {
                        mOutputStream.write(cmdBuffer);
                        mIsSendOK = true;
                    } catch (IOException e1) {
                        mIsSendOK = false;
                    }
                }
            }
        });

        sendThread.start();

        try {
            // join makes the send synchronous for the caller. It also guarantees that the worker's
            // write to mIsSendOK is visible when it is read on the next line.
            sendThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mIsSendOK;
    }

    /**
     * Send the PS command.
     *
     * @param context   the Activity context.
     * @param cmdbuffer the Bytes data.
     * @return Return the Boolean Value
     */
    public boolean GTSPL_sendCommand(Context context, byte[] cmdbuffer) {
        // The same routing as the String overload, except the bytes are written unchanged.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return sendToFile(context, cmdbuffer);
        } else {
            return sendToPrinter(cmdbuffer);
        }
    }

    /**
     * Send the PS command.
     *
     * @param context the Activity context.
     * @param command the Command data.
     * @return Return the Boolean Value
     */
    public boolean GTSPL_sendCommand(Context context, String command) {
        // The string is encoded later with the default charset. Commands that need GB2312 or Big5
        // use the byte[] overload.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return sendToFile(context, command);
        } else {
            return sendToPrinter(command);
        }
    }

    /**
     * Send the postscript command to printer.
     *
     * @param cmdBuffer the Command data.
     * @return the Status of sending Postscript
     */
    public boolean sendToPrinter(byte[] cmdBuffer) {
        // The buffer is sent as it is, so callers who need GB2312 or Big5 encode before calling.
        // We have to run in "Thread",  because has use the network connect and we can't run on the main thread
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mOutputStream == null || mInputStream == null) {
                    mIsSendOK = false;
                } else {
                    try {
                        mOutputStream.write(cmdBuffer);
                        mIsSendOK = true;
                    } catch (IOException e1) {
                        mIsSendOK = false;
                    }
                }
            }
        });

        sendThread.start();

        try {
            // If the wait is interrupted, the previous mIsSendOK value may be returned before the
            // worker has finished.
            sendThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mIsSendOK;
    }

    /**
     * Send the PS command to file.
     *
     * @param cmdBuffer the Command data.
     * @param context   the Activity context.
     * @return Return the Status of sending Postscript
     */
    public boolean sendToFile(Context context, byte[] cmdBuffer) {
        // Define the send format string file path.
        String fileName = " cmdPrintToFile";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // We save the filepath
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // We try to open the file through FileOutputStream.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdBuffer);
            }
            return true;
        } catch (Exception e) {
            // If the file open fails, the file path may not exist.
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Write the command and the file data to a file.
     *
     * @param cmdContent PS Command
     * @return Send result
     */
    public boolean fileSendToFile(FileInputStream fis, Context context, String cmdContent, byte[] fileData) {
        // Define the send format string file path.
        String fileName = " filePrintToFileCmd";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // We save the filepath
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            // Header-plus-data writes go to files with their own " filePrintToFileCmd" prefix.
            // They are kept apart from plain commands, which go to " cmdPrintToFile" files.
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // Read the file into fileData; repeats only while the read reports end of stream.
            while (fis.read(fileData) == -1) ;
            fis.close();
            // We try to open the file through FileOutputStream.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                // We write the PS command in the filepath.
                output.write(cmdContent.getBytes());
                // We write the PostScript file which has the Image in the filepath.
                output.write(fileData);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Transfer the formatted postscript command to printer.
     *
     * @param cmdContent Postscript Command
     * @return Send result
     */
    public boolean fileSendToPrinter(FileInputStream fis, String cmdContent, byte[] fileData) {
        //We have been connected the Printer, we send  the Postscript command.
        final byte[] cmdBuffer;
        cmdBuffer = cmdContent.getBytes();
        // We have to run in Thread,because has use the network connect and we can't run on the main thread
        Thread sendFile = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mOutputStream == null || mInputStream == null) {
                    mIsSendOK = false;
                } else {
                    try {
                        // Read the file into fileData; repeats only while the read reports end of stream.
                        while (fis.read(fileData) == -1) ;
                        // The download header must go before the data, and the data is flushed in
                        // one go. The caller's file stream is closed here after its single read.
                        mOutputStream.write(cmdBuffer);
                        mOutputStream.write(fileData);
                        mOutputStream.flush();
                        fis.close();
                        mIsSendOK = true;
                    } catch (IOException e1) {
                        mIsSendOK = false;
                    }
                }
            }
        });

        sendFile.start();

        try {
            // join blocks the caller until the file read and both writes finish or fail.
            sendFile.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mIsSendOK;
    }

    /**
     * Send the command and file to printer.
     *
     * @param fis      file input stream.
     * @param context  the Activity context.
     * @param command  the PS Command.
     * @param fileData the Bytes.
     * @return Send result
     */
    public boolean sendCommandAndFile(FileInputStream fis, Context context, String command, byte[] fileData) {
        // The stream passed in is read inside the chosen method. Callers pass it unread, together
        // with a buffer sized by available().
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return fileSendToFile(fis, context, command, fileData);
        } else {
            return fileSendToPrinter(fis, command, fileData);
        }
    }

    /**
     * Send the byte data to file.
     *
     * @param cmdContent api command.
     * @param context    the Activity context.
     * @param fileData   the data need to print.
     * @return Result
     */
    public boolean fileSendToFile(Context context, String cmdContent, byte[] fileData) {
        // Define the send format string file path.
        String fileName = " filePrintToFileCmd";
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // We save the filepath
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath() + "/" + fileName + nowTime + ".txt";
            File file = new File(pathName);
            // We try to open the file through FileOutputStream.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                // We write the PS command in the filepath.
                output.write(cmdContent.getBytes());
                // We write the PS file into the send command file path.
                output.write(fileData);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Transfer data
     *
     * @param cmdContent api command.
     * @param fileData   the data need to transfer.
     * @return the status of send data to printer.
     */
    public boolean fileSendToPrinter(String cmdContent, byte[] fileData) {
        // Change the string to bytes.
        final byte[] cmdBuffer;
        cmdBuffer = cmdContent.getBytes();
        // We have to run in Thread,because has use the network connect and we can't run on the main thread
        Thread sendFile = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mOutputStream == null || mInputStream == null) {
                    mIsSendOK = false;
                } else {
                    try {
                        // We write the command and data in to the OutputStream to send data to printer.
                        mOutputStream.write(cmdBuffer);
                        mOutputStream.write(fileData);
                        // The data is flushed before the thread ends, so the printer has it before
                        // the caller's closing CR LF is written.
                        mOutputStream.flush();
                        mIsSendOK = true;
                    } catch (IOException e1) {
                        mIsSendOK = false;
                    }
                }
            }
        });

        sendFile.start();

        // mIsSendOK is only read once the worker has finished, unless the wait was interrupted.
        try {
            // Wait for the send to finish.
            sendFile.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mIsSendOK;
    }

    /**
     * Send the command/file to printer/file.
     *
     * @param context  the Activity context
     * @param command  the PS Command.
     * @param fileData the transfer Bytes.
     * @return Operation result
     */
    public boolean sendCommandAndFile(Context context, String command, byte[] fileData) {
        // In file mode, this writes the header and data to one file. Callers then send the closing
        // CR LF through GTSPL_sendCommand, which puts it in a separate " cmdPrintToFile" file.
        if (mCommandSendMode.equals(PRINT_TO_FILE_MODE)) {
            return fileSendToFile(context, command, fileData);
        } else {
            return fileSendToPrinter(command, fileData);
        }
    }

}
