/*
 * Builds text commands for a label printer, such as label size, text, barcodes, bitmaps, file
 * downloads and RFID tag reads and writes, and delivers them as bytes. GTSPL_openPort opens a
 * Bluetooth RFCOMM socket and keeps its input and output streams in fields that every later call
 * shares. Every builder ends in GTSPL_sendCommand or GTSPL_sendCommandAndFile, which check
 * mCommandSendMode and either write to those streams or append to a timestamped file under the
 * app's external "Cmd" directory. In printer mode, GTSPL_openPort must succeed before any send, or
 * the sends return false. The status and tag-read methods write a command and then poll the same
 * input stream for the reply.
 */
package com.prideza.gtspl_sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Only the helper methods matter, since onCreate adds nothing beyond the superclass call. The
 * socket, the streams and the send mode are per-instance state, so the instance that opened the
 * port must also be the one that sends and closes.
 */
public class GTSPLActivity extends Activity {
	
	

    private String TAG = "GTSPLSDK"; //Self-defined Label
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBTSocket = null;
    /**
     * Static, so every instance shares this status reply buffer. GTSPL_printersStatus only ever
     * inspects byte 0.
     */
    private static byte[] mReadBuffer = new byte[1024];
    /**
     * Written by the open and close methods but never read by any method shown here.
     */
    private boolean mConnected = false;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private  final String PRINT_TO_FILE_MODE = "F";
    private  final String PRINTER_MODE = "P";
    /**
     * Only the exact string "F" (PRINT_TO_FILE_MODE) routes output to files. Any other value,
     * including "P", goes to the socket streams.
     */
    private String  mCommandSendMode = PRINTER_MODE;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	/**
	 * Returns true only when the socket connects and both streams are obtained. On that success,
	 * every printer-mode send writes to the streams stored here.
	 */
	public  boolean GTSPL_openPort(String MacAddress)
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.isEnabled())
		{
			// Follows whether the adapter is enabled, set before any connection attempt, so it
			// does not record whether the socket is connected.
			mConnected = true;
		}
		else
		{
			mConnected = false;
		}
	    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MacAddress);
	    // A fixed service UUID handed to createRfcommSocketToServiceRecord. The printer must
	    // advertise a matching service record, or connect() throws and the method returns false.
	    UUID BluetoothInterface_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	    try
	    {
	    	mBTSocket = device.createRfcommSocketToServiceRecord(BluetoothInterface_UUID);
	    } 
	    catch (IOException e1) 
	    {
	    	return false;
	    } 
	    // Discovery is cancelled before connect() because an ongoing discovery slows down a
	    // Bluetooth connection.
	    mBluetoothAdapter.cancelDiscovery();
	    
	    try 
	    {
	    	mBTSocket.connect();
			mInputStream = mBTSocket.getInputStream();
			mOutputStream = mBTSocket.getOutputStream();
		} 
	    catch (IOException e4) 
	    {
	    	// Closes the half-opened socket so it does not leak when connect or getting a stream
	    	// fails. Any error from close itself is ignored.
	    	try { mBTSocket.close(); } catch (IOException e5) {}
	    	return false;
		}
	    
	    try
        {
            // Waits a short fixed pause after connecting before the caller starts sending.
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
	    return true;
	}

	
	/**
	 * Closes the socket only when it reports connected and returns false otherwise. The stream
	 * fields are left set after closing, so a later send goes on to write to the closed streams.
	 */
	public  boolean GTSPL_closePort()
	{
		if (mBTSocket.isConnected())
		{
			try
			{
				mConnected = false;
				mBTSocket.close();
			} 
			catch (IOException e) 
			{
				return false;
			}
			try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e){}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sleeps `timeout` milliseconds before checking and closing. This gives data already written
	 * time to leave before the socket goes away. For example, GTSPL_closePort(500) waits half a
	 * second and then behaves like the no-argument version.
	 */
	public  boolean GTSPL_closePort(int timeout)
    {
	    try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
		if (mBTSocket.isConnected())
		{
			try
			{
				mConnected = false;
				mBTSocket.close();
			} 
			catch (IOException e) 
			{
				return false;
			}
			try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
			return true;
		}
		
		return false;
	}

    /**
     * No validation: any string is stored, and only "F" switches to file output.
     */
    public void GTSPL_setCmdSendMode(String mode)
    {
        mCommandSendMode = mode;
    }

    /**
     * Repeats the mode dispatch of GTSPL_sendCommand by hand, so it follows the same routing rule.
     */
    public  boolean GTSPL_clearBuffer(Context context)
    {
        String command = "CLS\r\n";
        if(mCommandSendMode.equals(PRINT_TO_FILE_MODE))
        {
            return sendToFile(context, command);
        }else{
            return sendToPrinter(command);
        }
    }
		
	
	/**
	 * Builds four CRLF-terminated lines in one send. For example, (50, 30, 4, 8, 0, 2, 0) gives
	 * "SIZE 50 mm, 30 mm", "SPEED 4", "DENSITY 8" and "GAP 2 mm, 0 mm". Sensor 1 uses BLINE
	 * instead of GAP. Any other sensor value leaves sensor_value empty, so a bare "\r\n" is sent
	 * as the fourth line.
	 */
	public  boolean GTSPL_setup(int width,int height,int speed,int density,int sensor,int sensorDistance,int sensorOffset,  Context context)
	{
		String cmdNewline = "\r\n";
		String size = "SIZE " + width + " mm" + ", " + height + " mm";
		String speed_value = "SPEED " + speed;
		String density_value = "DENSITY " +density;
		String sensor_value = "";
		String command;
		if(sensor == 0)
		{
			sensor_value = "GAP " + sensorDistance + " mm" + ", " + sensorOffset + " mm";
		}
		else if(sensor == 1)
		{
			sensor_value = "BLINE " + sensorDistance + " mm" + ", " + sensorOffset + " mm";
		}
		command = size + cmdNewline + speed_value + cmdNewline + density_value + cmdNewline + sensor_value + cmdNewline;
        return GTSPL_sendCommand(context, command);
	}

    /**
     * Same layout as the int overload, but the Double values print through their toString. A width
     * of 50.0 becomes "SIZE 50.0 mm", and a null Double prints as "null".
     */
    public  boolean GTSPL_setup(Double width, Double height, int speed, int density, int sensor, Double sensorDistance, Double sensorOffset, Context context)
    {
        String cmdNewline = "\r\n";
        String size = "SIZE " + width + " mm" + ", " + height + " mm";
        String speed_value = "SPEED " + speed;
        String density_value = "DENSITY " +density;
        String sensor_value = "";
        String command;
        if(sensor == 0)
        {
            sensor_value = "GAP " + sensorDistance + " mm" + ", " + sensorOffset + " mm";
        }
        else if(sensor == 1)
        {
            sensor_value = "BLINE " + sensorDistance + " mm" + ", " + sensorOffset + " mm";
        }
        command = size + cmdNewline + speed_value + cmdNewline + density_value + cmdNewline + sensor_value + cmdNewline;
        return GTSPL_sendCommand(context, command);
    }
	
    
    /**
     * Joins all fields with commas and quotes only the type and the data. For example, (10, 20,
     * "128", 50, 1, 0, 2, 2, "ABC") sends BARCODE 10,20,"128",50,1,0,2,2,"ABC" followed by CRLF.
     * Quotes inside `string` are not escaped.
     */
    public  boolean GTSPL_barcode(int x, int y, String type, int height, int human_readable, int rotation, int narrow, int wide, String string, Context context)
    {
	  String tab=",";
	  String cmdNewline = "\r\n";
	  String BARCODE = "BARCODE ";
	  String position = x + tab + y;
	  String mode = "\"" + type + "\"";
	  String height_value = height +"";
	  String human_value = human_readable +"";
	  String rota = rotation +"";
	  String narrow_value = narrow +"";
	  String wide_value = wide +"";
	  String string_value = "\"" + string + "\"";
	  String command = BARCODE + position + tab + mode + tab + height_value + tab + human_value + tab + rota + tab + narrow_value + tab + wide_value + tab  + string_value + cmdNewline;
      return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_printerFont(int x, int y, String size, int rotation, int x_scale, int y_scale, String string, Context context)
    {
	  String tab=",";
	  String cmdNewline = "\r\n";
	  String TEXT = "TEXT ";
	  String position = x + tab + y;
	  String size_value = "\"" + size + "\"";
	  String rota = rotation +"";
	  String x_value = x_scale +"";
	  String y_value = y_scale +"";
	  String string_value = "\"" + string + "\"";
	  String command = TEXT + position + tab + size_value + tab + rota + tab + x_value + tab + y_value + tab + string_value + cmdNewline;
      byte[] cmdBuffer = null;
      try {
          // The font name chooses the byte encoding of the whole command. The TSS fonts are
          // encoded as GB2312, the TST fonts as Big5, and every other font uses the platform
          // default charset. If encoding throws, cmdBuffer stays null and is still passed on.
          if((size.equals("TSS24.BF2"))||(size.equals("TSS16.BF2")))
          {
              cmdBuffer = command.getBytes("GB2312");
          }else if((size.equals("TST24.BF2"))||(size.equals("TST16.BF2"))){
              cmdBuffer = command.getBytes("Big5");
          }else{
              cmdBuffer = command.getBytes();
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return GTSPL_sendCommand(context, cmdBuffer);
    }

    /**
     * Every argument is a String inserted verbatim. Only fontname and content are wrapped in
     * quotes, so numeric fields must already be formatted as the printer expects.
     */
    public  boolean GTSPL_printFontBlock(String x, String y,String width,String height,
                                         String fontname,String rotation,String x_scale,String y_scale,String space,String align,
                                         String  content,Context context)
    {
        String	blockcmd = "BLOCK " + x +","+y+","+width+","+height+",\""+
                fontname+"\","+rotation+","+x_scale+","+y_scale+","+space
                +","+align+",\""+content+"\""+"\r\n";
        byte[] cmdBuffer = null;
        try {
            // The same font-to-charset rule as GTSPL_printerFont, applied to the BLOCK command.
            if((fontname.equals("TSS24.BF2"))||(fontname.equals("TSS16.BF2"))){
                cmdBuffer = blockcmd.getBytes("GB2312");
            }else if ((fontname.equals("TST24.BF2"))||(fontname.equals("TST16.BF2"))){
                cmdBuffer = blockcmd.getBytes("Big5");
            }else{
                cmdBuffer= blockcmd.getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * For example, set 1 and copy 2 produce "PRINT 1, 2" plus CRLF. The space after the comma
     * comes from the mode string.
     */
    public  boolean GTSPL_printLabel(int set,int copy,Context context)
    {
	  String tab=",";
	  String cmdNewline = "\r\n";
	  String PRINT = "PRINT ";
	  String mode = set + tab + " " + copy;
	  String command = PRINT + mode + cmdNewline;
      return GTSPL_sendCommand(context, command);
    }
 
    
    public  boolean GTSPL_formFeed(Context context)
    {
	  String cmdNewline = "\r\n";
	  String FORMFEED = "FORMFEED";
	  String command =  FORMFEED + cmdNewline;
      return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_noBackFeed(Context context)
    {
	  String cmdNewline = "\r\n";
	  String TEAR_MODE = "SET TEAR OFF";
	  String command = TEAR_MODE + cmdNewline;
	  return GTSPL_sendCommand(context, command);
    }

    
    /**
     * Sends the file's raw bytes straight to mOutputStream and ignores the send mode, so file mode
     * does not capture this output. If the port is not open, the null stream fails inside the try
     * and the method returns false.
     */
    public  boolean GTSPL_sendFile(String filename,Context context)
    {
        try (FileInputStream fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename))
        {
              // The buffer is sized from available(), and one read fills what it can. True is
              // returned even when the read hits end of stream and nothing is written.
              byte[] data = new byte[fis.available()];
          
              if (fis.read(data) != -1) 
              {
                  mOutputStream.write(data);
              }
              fis.close();
              return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    
    
	 /**
	  * The header has the form DOWNLOAD F,"name",length, and the file bytes follow it directly,
	  * with no trailing CRLF. Both the reading and the closing of fis happen inside
	  * GTSPL_sendCommandAndFile.
	  */
	 public  boolean GTSPL_downloadPCX(String filename,Context context)
	    {
		  	FileInputStream fis = null;
	        try
	        {
	              fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
	              byte[] data = new byte[fis.available()];
	              // The length written into the header is the available() count used to size the
	              // buffer. The payload sent is that same buffer, so the header and the payload
	              // agree in size.
	              String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length+",";
	              return GTSPL_sendCommandAndFile(fis,context,downloadCmd,data);
	        }
	        catch (Exception e)
	        {
	        	
	            return false;
	        }
	    }
    
	 /**
	  * Same flow as GTSPL_downloadPCX: the file is sent as-is under a DOWNLOAD header.
	  */
	 public  boolean GTSPL_downloadBMP(String filename,Context context)
	    {
		 	FileInputStream fis = null;
	        try
	        {
	              fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
	              byte[] data = new byte[fis.available()];
	              String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length+",";
	              return GTSPL_sendCommandAndFile(fis,context,downloadCmd,data);
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }

    /**
     * Unlike the other download methods, this one decodes the image and sends the bytes returned
     * by BitmapUtility.changeToMonochromeBitmap. The DOWNLOAD header carries that converted
     * length, not the file size.
     */
    public  boolean GTSPL_download_Not1BitDepthBMP(String filename,Context context) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            byte[] data = BitmapUtility.changeToMonochromeBitmap(bitmap);
            String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length + ",";
            boolean dataSent = GTSPL_sendCommandAndFile(context, downloadCmd, data);
            // The closing CRLF is sent first and always, even when the payload send failed. Either
            // failure makes the result false.
            return GTSPL_sendCommand(context,"\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }

	 /**
	  * Same flow as GTSPL_downloadPCX, applied to a font file.
	  */
	 public  boolean GTSPL_downloadTTF(String filename,Context context)
	    {
		 	FileInputStream fis = null;
	        try
	        {
	              fis = new FileInputStream(context.getExternalFilesDir("") + "/" + filename);
	              byte[] data = new byte[fis.available()];
	              String downloadCmd = "DOWNLOAD F,\"" + filename + "\"," + data.length+",";
	              return GTSPL_sendCommandAndFile(fis,context,downloadCmd,data);
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }
	    
	 
	 /**
	  * Returns "-1" when the port is not open or I/O fails. Otherwise it returns a two-character
	  * hex code taken from the first reply byte, or "" when that byte matches none of the listed
	  * values. delayTime is the only wait for the reply.
	  */
	 public String GTSPL_printersStatus(int delayTime)
	 {           
		 	byte[] command = new byte[]{0x1b,0x21,0x3f};
		 	String respondString= "";
	        if ((mOutputStream == null) || (mInputStream == null))
	        {
	            return "-1";
	        }        
	        try
	        {
	            // Byte 0 is cleared before the query is sent. With no reply at all, the method
	            // then returns "00", which cannot be told apart from a reply whose first byte is
	            // zero.
	            mReadBuffer[0] = 0x00;
	            mOutputStream.write(command);
	            Thread.sleep(delayTime);              
	            // Each read refills mReadBuffer from index 0. When the reply arrives in several
	            // chunks, byte 0 holds the start of the last chunk read.
	            while(mInputStream.available()>0)
	            {
	                mInputStream.read(mReadBuffer);              
	            }            
	        }
	        catch (Exception e)
	        {
	            return "-1";
	        }
	        // parser respond
	     
	        if(mReadBuffer[0] == 0x00)
	        {
	        	respondString = "00";
	        }
	        else if(mReadBuffer[0] == 0x01)
	        {
	        	respondString = "01";
	        }
	        else if(mReadBuffer[0] == 0x02)
	        {
	        	respondString = "02";
	        }
	        else if(mReadBuffer[0] == 0x03)
	        {
	        	respondString = "03";
	        }
	        else if(mReadBuffer[0] == 0x04)
	        {
	        	respondString = "04";
	        }
	        else if(mReadBuffer[0] == 0x05)
	        {
	        	respondString = "05";
	        }
	        else if(mReadBuffer[0] == 0x08)
	        {
	        	respondString = "08";
	        }
	        else if(mReadBuffer[0] == 0x09)
	        {
	        	respondString = "09";
	        }
	        else if(mReadBuffer[0] == 0x0a)
	        {
	        	respondString = "0A";
	        }
	        else if(mReadBuffer[0] == 0x0b)
	        {
	        	respondString = "0B";
	        }
	        else if(mReadBuffer[0] == 0x0c)
	        {
	        	respondString = "0C";
	        }
	        else if(mReadBuffer[0] == 0x0d)
	        {
	        	respondString = "0D";
	        }
	        else if(mReadBuffer[0] == 0x10)
	        {
	        	respondString = "10";
	        }
	        else if(mReadBuffer[0] == 0x20)
	        {
	        	respondString = "20";
	        }
	        else if(mReadBuffer[0] == (byte) 0x80 )
	        {
	        	respondString = "80";
	        }
	        
	        return respondString;  
	    }
	 	    

    
    /**
     * Passing returnWay 0 also shows the version in a short Toast, which must run on a thread with
     * a Looper. Any other value only returns the string.
     */
    public String  GTSPL_getSDKVersion(int returnWay ,Context context)
    {
    	 String SDK_Version = "2.2.13";
    	
    	 if(returnWay == 0)//Return in Toast way
    	 {
    		 Toast.makeText(context, "SDK Version:" + SDK_Version, Toast.LENGTH_SHORT).show();
    	 }
    	return SDK_Version;
    	
    }
    
    /**
     * ECCLevel and mode are inserted without quotes, and only the content is quoted. The platform
     * default charset encodes the command.
     */
    public  boolean  GTSPL_qrcode(int x, int y, String ECCLevel, int cellWidth, String mode, int rotation,String content, Context context)
    {
	   String tab=",";
	   String cmdNewline = "\r\n";
	   String QRCODE = "QRCODE ";
	   String position = x + tab + y;
	   String content_value = "\"" + content + "\"";
	   String command;
	   command = QRCODE + position + tab + ECCLevel + tab + cellWidth + tab + mode + tab + rotation + tab + content_value + cmdNewline;
	   byte[] cmdBuffer = command.getBytes();
	   return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * An unknown direction falls back to 0. An unknown mirror value drops the mirror field
     * altogether, so (1, 5) sends "DIRECTION 1" followed by CRLF.
     */
    public  boolean  GTSPL_setDirectionAndMirror(int direction,int mirror,Context context)
    {
	   String command = "DIRECTION ";
	   switch (direction)
	   {
       case 0 :
    	  command = command + "0";
           break;
       case 1 :
    	  command = command + "1";
           break;
       default :
    	  command = command + "0";
	   }
	   
	   switch (mirror)
       {
       case 0 :
    	  command = command + ","+"0"+ "\r\n";
           break;
       case 1 :
    	  command = command + ","+"1"+ "\r\n";
           break;
       default :
    	  command = command + "\r\n";
       }
	   
	   byte[] cmdBuffer = command.getBytes();
	   return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    public  boolean  GTSPL_setShift(int shiftY,Context context)
    {
	   String command = "SHIFT "+ shiftY+ "\r\n";
	   byte[] cmdBuffer = command.getBytes();
	   return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    public boolean GTSPL_printReverse(int x_start,int y_start,int x_width,int y_height,Context context)
    {
    	String command = "REVERSE ";
    	String tab = ",";
    	String cmdNewline = "\r\n";
    	command = command + x_start  + tab + y_start + tab +  x_width + tab + y_height + cmdNewline;
    	byte[] cmdBuffer = command.getBytes();
    	return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * The double prints through Java's default formatting. For example, 1.5 sends "OFFSET 1.5 mm"
     * and 2 sends "OFFSET 2.0 mm".
     */
    public  boolean  GTSPL_setOffset(double offset,Context context)
    {
    	String command = "OFFSET ";
    	String cmdNewline = " mm" + "\r\n";
    	command = command + offset + cmdNewline;
    	byte[] cmdBuffer = command.getBytes();
    	return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * Both modes first turn tear, rewind and peel off. Mode 0 turns the full cutter off and sets
     * the partial cutter to `piece`. Every other mode turns the partial cutter off and sets the
     * full cutter to `piece`.
     */
    public  boolean  GTSPL_setCutMode(int mode,int piece,Context context)
    {
    	String tearMode = "SET TEAR OFF" + "\r\n";
    	String rewindMode = "SET REWIND OFF" + "\r\n";
    	String  peelMode = "SET PEEL OFF" + "\r\n";
    	String cutMode = "SET CUTTER ";
    	String partialMode = "SET PARTIAL_CUTTER ";
    	String command = "";
    	switch (mode)
    	{
    	case 0 :
    		command = tearMode + rewindMode + peelMode + "SET CUTTER OFF" + "\r\n" + partialMode + piece + "\r\n";
    		break;
    	case 1 :
    		command = tearMode + rewindMode + peelMode + partialMode + "OFF" + "\r\n"  + cutMode + piece + "\r\n";
    		break;
    	default:
    		command = tearMode + rewindMode + peelMode + partialMode + "OFF" + "\r\n"  + cutMode + piece + "\r\n";
    	}
    	byte[] cmdBuffer = command.getBytes();
    	return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * Turns all five actions off and then enables at most one: 1 enables tear, 2 enables peel and
     * 3 sets the cutter to 1. Mode 0 leaves everything off. Unknown modes act like mode 1.
     */
    public  boolean  GTSPL_setAfterPrintAction(int mode ,Context context)
    {
    	String tearMode = "SET TEAR OFF" + "\r\n";
    	String rewindMode = "SET REWIND OFF" + "\r\n";
    	String  peelMode = "SET PEEL OFF" + "\r\n";
    	String cutMode = "SET CUTTER OFF" + "\r\n";
    	String partialMode = "SET PARTIAL_CUTTER OFF" + "\r\n";
    	String command = "";
    	switch (mode)
    	{
    	case 0 :
    		command = tearMode + rewindMode + peelMode + cutMode + partialMode;
    		break;
    	case 1 :
    		command = rewindMode + peelMode + cutMode + partialMode + "SET TEAR ON" + "\r\n";
    		break;
    	case 2 :
    		command = tearMode + rewindMode + cutMode + partialMode + "SET PEEL ON" + "\r\n";
    		break;
    	case 3 :
    		command = tearMode + rewindMode + peelMode + partialMode + "SET CUTTER 1"+ "\r\n";
    		break;
    	default:
    		command = rewindMode + peelMode + cutMode + partialMode + "SET TEAR ON" + "\r\n";
    	}
    	byte[] cmdBuffer = command.getBytes();
    	return GTSPL_sendCommand(context, cmdBuffer);
    }
    
    /**
     * The three default commands below differ only in the single letter after "&DEFAULT,".
     */
    public  boolean  GTSPL_genericDefault(Context context)
    {
    	String command = "&DEFAULT,n" + "\r\n";
    	byte[] cmdBuffer = command.getBytes();
    	return GTSPL_sendCommand(context, cmdBuffer);
    }
    
       public  boolean  GTSPL_sensorDefault(Context context)
       {
       	String command = "&DEFAULT,s" + "\r\n";
       	byte[] cmdBuffer = command.getBytes();
       	return GTSPL_sendCommand(context, cmdBuffer);
       }
       
       public  boolean  GTSPL_rfidSetupDefault(Context context)
       {
       	String command = "&DEFAULT,i" + "\r\n";
       	byte[] cmdBuffer = command.getBytes();
       	return GTSPL_sendCommand(context, cmdBuffer);
       }
       
       public  boolean GTSPL_WifiFrequency(String Frequency,Context context)
       {
    	  String command = "WLAN FB "+ Frequency + "\r\n";
    	  byte[] cmdBuffer = command.getBytes();
          return GTSPL_sendCommand(context, cmdBuffer);
       }

    /**
     * Reads the whole file, decodes it and resizes it to width by height. It then sends the header
     * "BITMAP x,y,bytesInRow,height,mode," followed at once by the raw bitmap bytes, and then
     * CRLF. A file that cannot be decoded fails inside the try, and the method returns false.
     */
    public  boolean GTSPL_printBMP(int x, int y,int width,int height,int mode, String filename,Context context) {
        String command;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap mBitmap = BitmapUtility.resizeBitmap(originalBitmap,width,height);
            byte[] bitmapData = BitmapUtility.convertToSingleColor(mBitmap, false);
            // Rounds up to whole bytes per row. A width of 100 pixels gives (100 + 7) / 8 = 13
            // bytes.
            int bytesInRow = (mBitmap.getWidth() + 7) / 8;
            command = "BITMAP " + x +"," + y + "," +bytesInRow+"," + mBitmap.getHeight() + "," + mode + ",";
            boolean dataSent = GTSPL_sendCommandAndFile(context,command,bitmapData);
            return GTSPL_sendCommand(context,"\r\n") && dataSent;
        } catch (Exception e) {
            return false;
        }
    }


	 /**
	  * Like GTSPL_printBMP, but the bitmap bytes pass through BitmapUtility.compressData, the mode
	  * field is fixed at 3, and the compressed byte count follows the height.
	  */
	 public  boolean GTSPL_printBMP_Compression(int x, int y,int width,int height, String filename,Context context)
	    {
	        String command;
	        FileInputStream fis = null;
	        try
	        {
	              fis = new FileInputStream(context.getExternalFilesDir(null) + "/" + filename);
	              byte[] data = new byte[fis.available()];
	              fis.read(data);
	              fis.close();
                  Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                  Bitmap mBitmap = BitmapUtility.resizeBitmap(originalBitmap,width,height);
                  byte[]  bitmapData = BitmapUtility.convertToSingleColor(mBitmap, true);
                  byte[]  compressBitmap = BitmapUtility.compressData(bitmapData);
                  int bytesInRow = (mBitmap.getWidth() + 7) / 8;
                  // bytesInRow and the height describe the uncompressed image, while the final
                  // field gives the size of the compressed payload sent next.
                  command = "BITMAP " + x +"," + y + "," +bytesInRow+"," + mBitmap.getHeight() + "," + "3" + "," +compressBitmap.length + ",";
                  boolean dataSent = GTSPL_sendCommandAndFile(context,command,compressBitmap);
	              return GTSPL_sendCommand(context,"\r\n") && dataSent;
	        }
	        catch (Exception e)
	        {
	            return false;
	        }
	    }
	 
    public  boolean GTSPL_writeUHF(String dataFormat,int startBlockNo,int byteSize,String Gen2MemoryBank,String datastring,Context context)
    {
    	String tab = ",";
    	String command = "UHF WRITE ";
    	command = command + dataFormat + tab + startBlockNo + tab + byteSize + tab + Gen2MemoryBank + tab + "\"" + datastring +"\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
	
    /**
     * Only the formats "H" and "A" send anything; any other value returns "Error Format" without
     * writing. The result is a fixed message for each known error reply, the reply decoded as
     * UTF-8, or "I、O Error".
     */
    public  String  GTSPL_readUHF(String dataFormat,int startBlockNo,int byteSize,String Gen2MemoryBank,Context context)
    {
    	String tab = ",";
    	String command;
    	 String respondString= "";
    	switch (dataFormat) {
        case "H":
        case "A":
            // Requests are capped at 12 bytes, so 20 becomes 12.
            byteSize = byteSize > 12 ? 12 : byteSize;
        	command = "UHF READ" + " " + dataFormat + tab + startBlockNo + tab + byteSize + tab + Gen2MemoryBank + "\r\n";
        	// The result of the send is ignored. If the write fails, the polling below finds
        	// nothing, and an empty string comes back.
        	GTSPL_sendCommand(context, command);
        	byte[] byteData = new byte[128];
        	int dataSize=0;
        	try 
    		{
    			if ((mOutputStream == null) || (mInputStream == null))
    			{
    			}
    			else
    			{  
    				// Polls up to 8 times, 200 ms apart, about 1.6 s at most, and stops at the
    				// first read that returns data. Only that first chunk, up to 128 bytes, is
    				// used.
    				for(int i = 0; i < 8; i++) 
    				{  
    					Thread.sleep(200); 
    					dataSize = mInputStream.available() > 0 ? mInputStream.read(byteData) : 0;
    					if (dataSize > 0) 
    					{
    					    break; 
    					}
    				}			
    			}
    			


    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    			return "I、O Error";
    		}
        	
        	// Each error reply is a code byte followed by 0x00 and maps to a fixed Chinese
        	// message. Any other first two bytes count as data.
        	if (byteData[0] == 0x6c && byteData[1] == 0x00)
        	{
        		respondString = "沒有標籤存在"; 
        	}
        	else if (byteData[0] == 0x6d && byteData[1] == 0x00)
        	{
        		respondString = "指令格式錯"; 
        	}
        	else if (byteData[0] == 0x64 && byteData[1] == 0x00)
        	{
        		respondString = "其他錯誤"; 
        	}
        	else if (byteData[0] == 0x65 && byteData[1] == 0x00)
        	{
        		respondString = "超過記憶體空間"; 
        	}
        	else if (byteData[0] == 0x66 && byteData[1] == 0x00)
        	{
        		respondString = "記憶體被鎖住"; 
        	}
        	else if (byteData[0] == 0x67 && byteData[1] == 0x00)
        	{
        		respondString = "讀取功率不足"; 
        	}
        	else if (byteData[0] == 0x68 && byteData[1] == 0x00)
        	{
        		respondString = "非特定的錯誤"; 
        	}
        	else if (byteData[0] == 0x69 && byteData[1] == 0x00)
        	{
        		respondString = "CRC錯誤"; 
        	}
        	else if (byteData[0] == 0x6A && byteData[1] == 0x00)
        	{
        		respondString =  "寫入中若發生錯誤時，回覆已寫入多少words數"; 
        	}
        	else if (byteData[0] == 0x6B && byteData[1] == 0x00)
        	{
        		respondString =  "寫入中若Tag標籤回覆錯誤時，錯誤碼加上已寫入多少words數"; 
        	}
        	else if (byteData[0] == 0x6E  && byteData[1] == 0x00)
        	{
        		respondString =  "設定電源強度失敗"; 
        	}
        	else if (byteData[0] == 0x6F   && byteData[1] == 0x00)
        	{
        		respondString =  "設定法規失敗"; 
        	}
        	else
        	{
        		try
        		{
                    // dataSize is 0 when no reply arrived or the streams were null, which gives an
                    // empty string.
                    respondString = new String(byteData, 0, dataSize, "UTF-8");
        		}
        		catch (UnsupportedEncodingException e)
        		{
        			Log.e(TAG, e.toString());
        		}
        	}


        	return respondString;


        default:
        	return "Error Format";
    	}
    	
    	
    }
    
    /**
     * Sends UHF QUERY with no format check and then uses the same polling and error mapping as
     * GTSPL_readUHF.
     */
    public  String  GTSPL_readUHFQ(String dataFormat,int PCReturnStatus,int CRCReturnStatus,Context context)
    {
    	String tab = ",";
    	String command;
    	 String respondString= "";
        	command = "UHF QUERY" + " " + dataFormat + tab + PCReturnStatus + tab + CRCReturnStatus  + "\r\n";
        	GTSPL_sendCommand(context, command);
        	byte[] byteData = new byte[128];
        	int dataSize=0;
        	try 
    		{
    			if ((mOutputStream == null) || (mInputStream == null))
    			{
    			}
    			else
    			{
    				for(int i = 0; i < 8; i++) 
    				{  
    					Thread.sleep(200);
    					dataSize = mInputStream.available() > 0 ? mInputStream.read(byteData) : 0;
    					if (dataSize > 0) 
    					{
    					    break; 
    					}
    				}			
    			}
    	
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    			return "I、O Error";
    		}
        	
        	if (byteData[0] == 0x6c && byteData[1] == 0x00)
        	{
        		respondString = "沒有標籤存在"; 
        	}
        	else if (byteData[0] == 0x6d && byteData[1] == 0x00)
        	{
        		respondString = "指令格式錯"; 
        	}
        	else if (byteData[0] == 0x64 && byteData[1] == 0x00)
        	{
        		respondString = "其他錯誤"; 
        	}
        	else if (byteData[0] == 0x65 && byteData[1] == 0x00)
        	{
        		respondString = "超過記憶體空間"; 
        	}
        	else if (byteData[0] == 0x66 && byteData[1] == 0x00)
        	{
        		respondString = "記憶體被鎖住"; 
        	}
        	else if (byteData[0] == 0x67 && byteData[1] == 0x00)
        	{
        		respondString = "讀取功率不足"; 
        	}
        	else if (byteData[0] == 0x68 && byteData[1] == 0x00)
        	{
        		respondString = "非特定的錯誤"; 
        	}
        	else if (byteData[0] == 0x69 && byteData[1] == 0x00)
        	{
        		respondString = "CRC錯誤"; 
        	}
        	else if (byteData[0] == 0x6A && byteData[1] == 0x00)
        	{
        		respondString =  "寫入中若發生錯誤時，回覆已寫入多少words數"; 
        	}
        	else if (byteData[0] == 0x6B && byteData[1] == 0x00)
        	{
        		respondString =  "寫入中若Tag標籤回覆錯誤時，錯誤碼加上已寫入多少words數"; 
        	}
        	else if (byteData[0] == 0x6E  && byteData[1] == 0x00)
        	{
        		respondString =  "設定電源強度失敗"; 
        	}
        	else if (byteData[0] == 0x6F   && byteData[1] == 0x00)
        	{
        		respondString =  "設定法規失敗"; 
        	}
        	else
        	{
        		try
        		{
					respondString = new String(byteData, 0, dataSize, "UTF-8");
				}
        		catch (UnsupportedEncodingException e) 
				{
					Log.e(TAG,e.toString());
				}
        	}


        	return respondString;
    }
    
    /**
     * The five GEN2 password methods differ only in the memory-area keyword. Each sends the action
     * unquoted and the password in quotes, for example UHF GEN2 EPC action,"password" followed by
     * CRLF.
     */
    public  boolean GTSPL_EPCPWD_Action(String action,String password,Context context)
    {
    	String command = "UHF GEN2 EPC "  + action  + "," + "\"" + password + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_TIDPWD_Action(String action,String password,Context context)
    {
    	String command = "UHF GEN2 TID "  + action  + "," + "\"" + password + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_USERPWD_Action(String action,String password,Context context)
    {
    	String command = "UHF GEN2 USER "  + action  + "," + "\"" + password + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_AccessPWD_Action(String action,String password,Context context)
    {
    	String command = "UHF GEN2 ACCESS "  + action  + "," + "\"" + password + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    
    public  boolean GTSPL_KillPWD_Action(String action,String password,Context context)
    {
    	String command = "UHF GEN2 KILL "  + action  + "," + "\"" + password + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    /**
     * Sends all seven fields in argument order, separated by commas. rw_position goes out
     * unchanged, so the caller supplies it in the printer's own units.
     */
    public  boolean GTSPL_Set_RFIDPorcedure(int tagType,int rw_position,int void_printout,int tryEncodie_times,String error_handle, int speed,int retry_times, Context context)
    {
    	String tab = ",";
    	String command = "SET RFID " + tagType + tab + rw_position + tab + void_printout + tab + tryEncodie_times +tab + error_handle + tab +speed + tab + retry_times + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    // rw_position is given in mm and converted to dots for the printer resolution
    public  boolean GTSPL_Set_RFIDPorcedure(int tagType,int rw_position,int void_printout,int tryEncodie_times,String error_handle, int speed,int retry_times,String dpi, Context context)
    {
    	String tab = ",";
    	String command;
    	switch (dpi)
		 {
			case "203":
				// rw_position * 203 is integer arithmetic, and it is then divided by 25.4 and
				// rounded. For example, 10 mm gives 2030 / 25.4 = 79.9, which rounds to 80 dots.
				command = "SET RFID " + tagType + tab + Math.round(rw_position * 203/25.4) + tab + void_printout + tab + tryEncodie_times +tab + error_handle + tab +speed + tab + retry_times + "\r\n";
				break;
	        case "300":
	        	command = "SET RFID " + tagType + tab + Math.round(rw_position * 300/25.4) + tab + void_printout + tab + tryEncodie_times +tab + error_handle + tab +speed + tab + retry_times + "\r\n";
	            break;
			case "600":
				command = "SET RFID " + tagType + tab + Math.round(rw_position * 600/25.4) + tab + void_printout + tab + tryEncodie_times +tab + error_handle + tab +speed + tab + retry_times + "\r\n";
				break;
			default:
				// Any dpi other than "203", "300" or "600" throws instead of returning false, so
				// nothing is sent.
				throw new IllegalStateException("Unexpected value: " + dpi);
		 }
    	return GTSPL_sendCommand(context, command);
    }
    
    
    /**
     * Same field layout as the UHF write, but without a memory bank.
     */
    public  boolean GTSPL_writeHF(String dataFormat,int startBlockNo,int byteSize,String datastring,Context context)
    {
    	String tab = ",";
    	String command = "HF WRITE ";
    	command = command + dataFormat + tab + startBlockNo + tab + byteSize + tab + "\"" + datastring + "\"" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }
    
    public  boolean GTSPL_LabelCalibration(Context context)
    {
    	String command = "&CALIBRATE,A,R" + "\r\n";
    	return GTSPL_sendCommand(context, command);
    }

   /**
    * Both the data and the write password are quoted and come after the memory bank.
    */
   public  boolean GTSPL_writeGJB(String dataFormat,int startBlockNo,int byteSize,String GJBMemoryBank,String datastring, String writePWD,Context context)
   {
   	String tab = ",";
   	String command = "UHF GJB WRITE ";
   	command = command + dataFormat + tab + startBlockNo + tab + byteSize + tab + GJBMemoryBank + tab + "\"" + datastring + "\"" + tab + "\"" + writePWD + "\""+ "\r\n";
   	return GTSPL_sendCommand(context, command);
   }
   
   /**
    * Reads into a 24-byte buffer. It returns "108" or "109" for those two error replies; otherwise
    * it returns the first bytes of the reply as uppercase hex. "Error Format" comes back for
    * formats other than "H" and "A".
    */
   public  String  GTSPL_readGJB(String dataFormat,int startBlockNo,int byteSize,String GJBMemoryBank,String ReadPWD,Context context)
   {
   	String tab = ",";
   	String command;
   	 String respondString= "";
       	switch (dataFormat) {
           case "H":
           case "A":
               byteSize = byteSize > 12 ? 12 : byteSize;
               command = "UHF GJB READ" + " " + dataFormat + tab + startBlockNo + tab + byteSize + tab + GJBMemoryBank + tab + "\"" + ReadPWD + "\""+ "\r\n";
               GTSPL_sendCommand(context, command);
               byte[] byteData = new byte[24];
               try
               {
                   if ((mOutputStream == null) || (mInputStream == null))
                   {
                   }
                   else
                   {
                       int dataSize=0;
                       for(int i = 0; i < 8; i++)
                       {
                           Thread.sleep(200);
                           dataSize = mInputStream.available() > 0 ? mInputStream.read(byteData) : 0;
                           if (dataSize > 0)
                           {
                               break;
                           }
                       }
                   }

               }
               catch (Exception e)
               {
                   e.printStackTrace();
                   return "I、O Error";
               }

               if (byteData[0] == 0x6c && byteData[1] == 0x00)
               {
                   respondString = "108";
               }
               else if (byteData[0] == 0x6d && byteData[1] == 0x00)
               {
                   respondString = "109";
               }
               else
               {

                   int formatIndex=-1;

                   switch (dataFormat){
                       case "H":
                           formatIndex=0;
                           break;
                       case "A":
                           formatIndex=1;
                           break;
                       default:
                   }

                   // hex output has two characters per byte
                   switch (formatIndex) {
                       case 0:
                           byteSize=byteSize*2;
                           break;
                       case 1:
                           break;
                       default:
                           return "No format";
                   }
                   StringBuilder hexBuilder = new StringBuilder();

                   for (int i = 0; i < byteSize; i++)
                   {
                       // Masking with 0xFF turns negative bytes into 0 to 255. A single digit is
                       // padded, so 0x0A becomes "0a", and the loop below then uppercases it to
                       // "0A".
                       String hexString = Integer.toHexString(byteData[i] & 0xFF);
                       if (hexString.length() == 1)
                       {
                           hexBuilder.append('0');
                           hexBuilder.append(hexString);
                       }
                       else
                       {
                           hexBuilder.append(hexString);
                       }
                   }

                   String hexString = hexBuilder.toString();
                   StringBuilder hexResult = new StringBuilder();
                   for (int j = 0; j < hexString.length(); j++) {
                   // 使用charAt(int n) 方法获取指定位置的字符
                    hexResult.append(Character.toUpperCase(hexString.charAt(j)));
                }

                respondString = hexResult.toString();
               }

               return respondString;
           default:
               return "Error Format";
       }
   }
   
   public  boolean GTSPL_Set_GJB_Pwd(String pwdArea,String action,String pwdSet,String writePWD,Context context)
   {
	   String tab = ",";
	   String command = "UHF GJB SET "+ pwdArea + tab + action + tab + "\"" + pwdSet + "\"" + tab + "\"" + writePWD + "\"" + "\r\n";
	   return GTSPL_sendCommand(context, command);
   }
   
   public boolean GTSPL_Set_GJB_Status(String GJBMemoryBank,String action,String statusPWD,Context context)
   {
    String tab = ",";
 	String command = "UHF GJB STATUS " + GJBMemoryBank + tab+ action + tab + "\"" + statusPWD + "\"" + "\r\n";
 	return GTSPL_sendCommand(context, command);
   }

   public  boolean GTSPL_Kill_GJB_Tag(String kill_PWD,Context context)
   {
	   String command = "UHF GJB KILL " + "\"" + kill_PWD + "\"" +"\r\n";
	   return GTSPL_sendCommand(context, command);
   }
    
    /**
     * Appends the command bytes to a file whose name ends with a timestamp to the second. Calls
     * made within the same second therefore append to the same file, in call order. Returns false
     * and logs when writing fails.
     */
    public  boolean sendToFile(Context context,String cmdContent) 
    {
        String fileName = " cmdPrintToFile" ;
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if(!dir.exists())
        	dir.mkdirs();
        try
        {
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");       
            Date   curDate    =   new Date(System.currentTimeMillis());//获取当前时间       
            String nowTime = formatter.format(curDate);
	    	String pathName = dir.getAbsolutePath()+ "/"+ fileName + nowTime + ".txt";
	    	File file = new File(pathName);
	    	try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write( cmdContent.getBytes() );
	    	}
        } 
        catch(Exception e) 
        {
            Log.e(TAG, e.toString());
            return false;
        } 
        return true;
    }

    /**
     * Returns false when the port was never opened, and false on a write error. The platform
     * default charset encodes the string.
     */
    public boolean sendToPrinter(String cmdContent) 
    {
        byte[] cmdBuffer = cmdContent.getBytes();
        if ((mOutputStream == null) || (mInputStream == null)) 
        {
            return false;
        }        
        try
        {
            mOutputStream.write(cmdBuffer);
        } 
        catch (IOException e) 
        {
            return false;
        } 
        return true;
    }

    /**
     * The single routing point for String commands. All builders that send text go through here,
     * so a change to the mode check affects every one of them.
     */
    public  boolean GTSPL_sendCommand(Context context,String command)
    {
        if(mCommandSendMode.equals(PRINT_TO_FILE_MODE))
        {
            return sendToFile(context,command);
        }
        else
        {
            return sendToPrinter(command);
        }
    }

    /**
     * The byte-array route, used where the command was already encoded with a chosen charset.
     */
    public  boolean GTSPL_sendCommand(Context context,byte[] cmdbuffer)
    {
        if(mCommandSendMode.equals(PRINT_TO_FILE_MODE))
        {
            return sendToFile(context,cmdbuffer);
        }
        else
        {
            return sendToPrinter(cmdbuffer);
        }
    }

    public boolean sendToPrinter(byte[] cmdBuffer)
    {
        if ((mOutputStream == null) || (mInputStream == null))
        {
            return false;
        }
        try
        {
            mOutputStream.write(cmdBuffer);
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * The same timestamped, append-mode file naming as the String overload.
     */
    public boolean sendToFile(Context context,byte[] cmdBuffer)
    {
        String fileName = " cmdPrintToFile" ;
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if(!dir.exists())
            dir.mkdirs();
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date   curDate    =   new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath()+ "/"+ fileName + nowTime + ".txt";
            File file = new File(pathName);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write( cmdBuffer );
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Reads the file into fileData and closes fis. It then writes the command header followed by
     * the file bytes into one timestamped file, whose name differs from the plain command files.
     */
    public boolean fileSendToFile(FileInputStream fis, Context context,String cmdContent,byte[] fileData)
    {
        String fileName = " filePrintToFileCmd" ;
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if(!dir.exists())
            dir.mkdirs();
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date   curDate    =   new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath()+ "/"+ fileName + nowTime + ".txt";
            File file = new File(pathName);
            // The loop repeats only while read returns -1. The bytes land in fileData, which the
            // caller sized from available().
            while (fis.read(fileData) == -1){
                ;
            }
            fis.close();
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdContent.getBytes());
                output.write(fileData);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * The order is fixed: the file is read first, then the header and the payload are written back
     * to back and flushed. The printer sees the length field immediately followed by exactly that
     * many bytes. fis is closed on success and when the port is not open.
     */
    public boolean fileSendToPrinter(FileInputStream fis, String cmdContent,byte[] fileData)
    {
        byte[] cmdBuffer = cmdContent.getBytes();
        if ((mOutputStream == null) || (mInputStream == null))
        {
            try { fis.close(); } catch (IOException e) {}
            return false;
        }
        try
        {
            while (fis.read(fileData) == -1){
                ;
            }
            mOutputStream.write(cmdBuffer);
            mOutputStream.write(fileData);
            mOutputStream.flush();
            fis.close();
        }
        catch (IOException e)
        {
            return false;
        }
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Used by the download methods that pass an open FileInputStream. This method takes over
     * reading and closing that stream.
     */
    public boolean GTSPL_sendCommandAndFile(FileInputStream fis, Context context, String command, byte[] fileData)
    {
        if(mCommandSendMode.equals(PRINT_TO_FILE_MODE))
        {
            return fileSendToFile(fis,context,command,fileData);
        }
        else
        {
            return fileSendToPrinter(fis,command,fileData);
        }
    }

    /**
     * Used for bitmaps that are already in memory. It writes the header and the data into one
     * timestamped file with no stream to read.
     */
    public boolean fileSendToFile(Context context,String cmdContent, byte[] fileData)
    {
        String fileName = " filePrintToFileCmd" ;
        File dir = new File(String.valueOf(context.getExternalFilesDir("Cmd")));
        if(!dir.exists())
            dir.mkdirs();
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date   curDate    =   new Date(System.currentTimeMillis());//获取当前时间
            String nowTime = formatter.format(curDate);
            String pathName = dir.getAbsolutePath()+ "/"+ fileName + nowTime + ".txt";
            File file = new File(pathName);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(cmdContent.getBytes());
                output.write(fileData);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Writes on a new thread and joins it, so the caller still blocks until the write ends. sent
     * is a one-element array because the anonymous Runnable can only change state it reaches
     * through a final reference. sent[0] stays false on an IOException or if the join is
     * interrupted.
     */
    public boolean fileSendToPrinter( String cmdContent, byte[] fileData)
    {
        byte[] cmdBuffer = cmdContent.getBytes();
        boolean[] sent = new boolean[1];
        if ((mOutputStream == null) || (mInputStream == null)) {
            return false;
        }else{
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        mOutputStream.write(cmdBuffer);
                        mOutputStream.write(fileData);
                        mOutputStream.flush();
                        sent[0] = true;
                    }
                    catch (IOException e)
                    {

                    }
                }
            });
            thread.start();
            try{
                thread.join();
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return sent[0];
    }

    /**
     * The in-memory counterpart of the FileInputStream overload, used by the bitmap print methods
     * and the monochrome download.
     */
    public boolean GTSPL_sendCommandAndFile( Context context, String command, byte[] fileData)
    {
        if(mCommandSendMode.equals(PRINT_TO_FILE_MODE))
        {
            return fileSendToFile(context,command,fileData);
        }
        else
        {
            return fileSendToPrinter(command,fileData);
        }
    }

}
