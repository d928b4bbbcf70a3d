package com.bellarex.uart;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class uart {

	// device node is UART_DEVICE_PREFIX followed by the port number
	static String UART_DEVICE_PREFIX = "/dev/ttymxc";
	private TextView mDisplayView;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so
	 * create it on the UI thread; handleMessage changes a TextView.
	 */
	Handler mDisplayHandler = new Handler() {
	    public void handleMessage(Message msg) {            	
            Log.w("ZZZ", "handleMessage:" + msg.toString());
            String MsgString = (String) msg.obj; 
           	// Each received line is appended on its own line, and the text grows without limit.
           	mDisplayView.setText(mDisplayView.getText()  + "\n" + MsgString);
	    }
	};	

	
	/*************************************************************
	 * Set port parameters
	 * @param 	uart_number			Device number
	 * @param	baud					Baud rate
	 * @param	dataBits				Number of data bits
	 * @param	stopBits				Number of stop bits
	 */
	public void config(int uart_number, int baud, int dataBits, int stopBits) {		
		Log.w("ZZZ", "set baud="+baud + ", data bits=" + dataBits + ", stop bits=" + stopBits);

		String[] cmdArray = {"/system/bin/sh", "-c", "?"};  
		try {
			String cmdStr;
	    	// For example, config(1, 115200, 8, 1) runs "busybox stty -F /dev/ttymxc1 115200 cs8
	    	// -cstopb".
	    	cmdStr = "busybox stty -F " + UART_DEVICE_PREFIX + uart_number + " " + baud + " cs" + dataBits;

	    	// A stopBits of 2 or more sets two stop bits and 1 sets one. Zero or a negative value
	    	// leaves the port's setting unchanged.
	    	if (stopBits >= 2) {
	    		cmdStr += " cstopb";
	    	} else if (stopBits == 1) {
	    		cmdStr += " -cstopb";
	    	}       		        	
	    	
    		Log.w("ZZZ", cmdStr);
    		cmdArray[2] = cmdStr;
			Process proc = Runtime.getRuntime().exec(cmdArray);  
			// Blocks the caller until stty exits.
			proc.waitFor();  
		} catch (InterruptedException e2) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage());
		} catch (IOException e1) {
			Log.w("ZZZ", "IOException:" + e1.getMessage());
		}  	
	}
	
	
	private UartReader uart_reader;
	
	/*************************************************************
	 * Displays data received from the port
	 * @param	uart_number			Device number
	 * @param	v						TextView that we will use to display data
	 */	
	// Use this method once when activity starts to display serial port input on screen
	public void showInputOnView(int uart_number, TextView v) {
		Log.w("ZZZ", "uart::showInputOnView, view="+v);
		// save the view in the class
		mDisplayView = v;
		File uart_device_node = new File(UART_DEVICE_PREFIX + uart_number);
		FileInputStream in = null;
		// try to open device for reading
		try {
			in = new FileInputStream(uart_device_node);
			uart_reader = new UartReader(in);
			// Every call starts another reader thread, and the field keeps only the latest one.
			uart_reader.start();							 
		} catch (IOException e1) {
			Log.w("ZZZ", "IOException: " + e1.getMessage());
		}		
	}
	
	// reads lines from the port and passes each one to the handler
	class UartReader extends Thread  {
        InputStream is;
        UartReader(InputStream is) {
            this.is = is;
        }
        public void run() {
        	try {
                // Use readLine to read FULL lines! 
                // Otherwise, some lines may come broken (for example, "Hello th" and "are you there?")   
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);    
                String line=null;    
                // readLine returns lines without the terminator and null at end of stream, which
                // ends the thread.
                while ((line=br.readLine()) != null) {
                	Log.w("ZZZ", "UART input> "+ line);
                	
                	// and here we send the message to the handler
	              	Message uart_msg = new Message();
	              	uart_msg.what = 1;
	              	uart_msg.obj = line;
	              	mDisplayHandler.sendMessage(uart_msg);
                }
            } catch (IOException ioe) {
                Log.w("ZZZ", "IOException:" + ioe.getMessage());
                ioe.printStackTrace();
            }
            
        }
    }
	
	

	

	/*************************************************************
	 * Send data to the port
	 * @param	uart_number			Device number
	 * @param text					Text to send
	 */	
	// send data to the port
	public void write(int uart_number, String text) {
		FileOutputStream out = null;
		byte[] theByteArray = null;
		File uart_device_node = new File(UART_DEVICE_PREFIX + uart_number);
		
		// try to open device for writing
		try {
			out = new FileOutputStream(uart_device_node);
			// Uses the platform default charset; the device is opened and closed on every write.
			theByteArray = text.getBytes();
			out.write(theByteArray, 0, theByteArray.length);
			out.close();
		} catch (IOException e1) {
			Log.w("ZZZ", "IOException: " + e1.getMessage());
		}	
	}
}
