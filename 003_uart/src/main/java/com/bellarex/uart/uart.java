/*
 * Drives serial ports on Android through their device nodes. Settings are applied by running
 * busybox stty in a shell, and text or raw bytes go through plain file streams. For each port
 * shown on a TextView, a background UartReader posts lines to mDisplayHandler, which sets the text
 * on the Handler's thread. openFD records current_uart_numer, which readb later uses to pause and
 * restart that port's reader, so openFD must run for the right port before readb. The no-argument
 * constructor fills the four-port tables used by the indexed methods. The path constructor sets
 * only m_device_path, which the methods without a port number use.
 */
package com.bellarex.uart;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

public class uart {
	
	/**
	 * Port last passed to openFD, set even when the open fails; readb picks which reader to pause
	 * and restart from this value, not from its fd argument.
	 */
	private int current_uart_numer;
	/**
	 * One RandomAccessFile per port index 0..3, kept in this array so its descriptor stays open
	 * until closeFD closes the stream and clears the slot.
	 */
	private RandomAccessFile[] stream;
	/**
	 * Display target per port; a non-null entry is what makes readb start the port's reader again.
	 */
	private TextView[] mDisplayView;
	
	/**
	 * Port index to device node; index 3 maps to /dev/ttymxc4.
	 */
	private String[] uart_device_path;
	private UartReader[] uart_reader;
	/**
	 * Reads text lines from one port and posts each to mDisplayHandler with the port index as
	 * msg.what.
	 */
	class UartReader extends Thread {
		File device_file;
		int view_index;
		
		UartReader(int port_index, File f) {
			device_file = f;
			view_index = port_index;
		}

		public void run() {
			InputStream is;
			InputStreamReader isr;
			BufferedReader br;
			String line;
			
			try {
				// Reopens the device each time the inner loop ends, so the thread keeps listening
				// until interrupted or an IOException ends run.
				while(true) {
					if(isInterrupted())
						break;

					// Read through a channel, so that interrupt() also ends a read that is waiting.
					is = Channels.newInputStream(new FileInputStream(device_file).getChannel());
					isr = new InputStreamReader(is);
					br = new BufferedReader(isr);
					line = null;

					Log.w("ZZZ", "COM" + (view_index + 1) + " wait for input ..." );
					// readLine drops the line terminator, so an empty line arrives as length 0.
					while( !isInterrupted() && ((line = br.readLine()) != null)) {
						Log.w("ZZZ", "COM" + (view_index + 1) + " input length=" + line.length() );
						// An empty line closes this stream and falls back to the outer loop, which
						// opens the device again.
						if( line.length() == 0)
							break;

						Log.w("ZZZ","COM" + (view_index + 1) + " input (length=" + line.length() + ")> " + line);
						Message uart_msg = new Message();
						// The port index selects mDisplayView[index] in handleMessage.
						uart_msg.what = view_index;
						uart_msg.obj = line;
						// The Handler was built with no Looper argument, so it handles messages on
						// the thread that created this uart object; that thread needs a Looper,
						// and setText runs there rather than on this reader thread.
						mDisplayHandler.sendMessage(uart_msg);
					}
					br.close();
					isr.close();
					is.close();
				}
			}
			catch( IOException ioe ) {
				Log.w("ZZZ", "IOException:" + ioe.getMessage() );
				ioe.printStackTrace();
			}
		}
	}

	Handler mDisplayHandler = new Handler() {
		public void handleMessage(Message msg) {
			String MsgString = (String) msg.obj;
			int index = msg.what;
			// Replaces the text, so the view shows only the latest line.
			mDisplayView[index].setText( MsgString );
		}
	};

	public uart() {
		stream = new RandomAccessFile[4];
		uart_reader = new UartReader[4];
		mDisplayView = new TextView[4];
		uart_device_path = new String[4];
		uart_device_path[0] = "/dev/ttymxc0";
		uart_device_path[1] = "/dev/ttymxc1";
		uart_device_path[2] = "/dev/ttymxc2";
		uart_device_path[3] = "/dev/ttymxc4";
		// Port-less methods such as setBinaryMode(boolean) then act on /dev/ttymxc0.
		m_device_path = "/dev/ttymxc0";
	}

	/**
	 * Builds one stty command, e.g. port 1, 115200, 8, 1 gives "busybox stty -F /dev/ttymxc1
	 * 115200 cs8 -cstopb -echo"; a stopBits of 0 or less adds no stop-bit flag.
	 */
	public void config(int uart_number, int baud, int dataBits, int stopBits) {
		Log.w("ZZZ", "set baud=" + baud + ", data bits=" + dataBits + ", stop bits=" + stopBits );
		String[] cmdArray = {"/system/bin/sh", "-c", "?"};
		try {				
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number] + " " + baud + " cs" + dataBits;			
			if( stopBits >= 2)
				cmdStr += " cstopb";
			else if( stopBits == 1)
				cmdStr += " -cstopb";

			cmdStr += " -echo";
			Log.w("ZZZ", cmdStr);
			cmdArray[2] = cmdStr;

            // Running through sh -c lets the shell split the whole string; waitFor blocks until
            // stty exits, and its exit status is not read.
            Process proc = Runtime.getRuntime().exec(cmdArray);
            proc.waitFor();

		}
		catch( InterruptedException e2 ) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage() );			
		} 
		catch( IOException e1 ) {
			Log.w("ZZZ", "IOException:" + e1.getMessage() );			
		}
	}
	
	/**
	 * The view is stored before the reader starts, so the first posted line already has a target.
	 */
	public void showInputOnView(int uart_number, TextView v) {
		Log.w("ZZZ", "uart::showInputOnView, view="+v);
        mDisplayView[uart_number] = v;

		File uart_device_node = new File(uart_device_path[uart_number]);
    	try {
			uart_reader[uart_number]= new UartReader(uart_number, uart_device_node);
			uart_reader[uart_number].start();
    	} 
    	catch(Exception e) {
    		Log.w("ZZZ", "Exception: " + e.getMessage());
    	}		
	}

    /**
     * Opens a fresh stream per call and encodes with the platform default charset; the logged
     * length counts characters, not bytes.
     */
    public void write(int uart_number, String text) {
		File uart_device_node = new File( uart_device_path[uart_number] );
    	byte[] theByteArray = null;  
    	FileOutputStream out = null;
    	  
    	try {  
            out = new FileOutputStream(uart_device_node);            
            theByteArray = text.getBytes();               
            out.write(theByteArray, 0, theByteArray.length);                      
            Log.w("ZZZ", "COM" + (uart_number + 1 ) + " output (length=" + text.length() + ")> " + text );
            out.close();                        
    	}  
    	catch (IOException e) {  
    		Log.w("ZZZ", "IOException: " + e.getMessage());
    	}  		
	}
        		
	/**
	 * flowControl 0, 1, 2 selects none, ixon or crtscts; parity 0 adds nothing, 1 adds parodd, 2
	 * adds -parodd. Flow 2 and parity 1 give "... cs8 -cstopb crtscts parodd -echo". An index
	 * outside 0..2 throws ArrayIndexOutOfBoundsException, which these catch blocks do not handle.
	 */
	public void config( int uart_number, int baud, int dataBits, int stopBits, int flowControl, int parity ) {
		Log.w("ZZZ", "set baud=" + baud + ", data bits=" + dataBits + ", stop bits=" + stopBits );
		Log.w("ZZZ", "set flow control=" + flowControl + ", parity =" + parity );
		String[] cmdArray = {"/system/bin/sh", "-c", "?"};
		String[] FlowControlOption = {" -ixon -crtscts", " ixon", " crtscts"};
		String[] ParityOption = {"", " parodd", " -parodd"};
		try {				
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number] + " " + baud + " cs" + dataBits;			
			if( stopBits >= 2)
				cmdStr += " cstopb";
			else if( stopBits == 1)
				cmdStr += " -cstopb";
			
			cmdStr += FlowControlOption[flowControl] + ParityOption[parity];
			cmdStr += " -echo";
			Log.w("ZZZ", cmdStr);
			cmdArray[2] = cmdStr;
			
	        Process proc = Runtime.getRuntime().exec(cmdArray);
	        proc.waitFor();

		}
		catch( InterruptedException e2 ) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage() );			
		} 
		catch( IOException e1 ) {
			Log.w("ZZZ", "IOException:" + e1.getMessage() );			
		}
	}	
	/**
	 * true sends "stty raw" and false sends "stty -raw" for the indexed port.
	 */
	public void setBinaryMode( int uart_number, boolean binary_mode ) {
		String[] cmdArray = {"/system/bin/sh", "-c", "?"};
		try {				
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number];			
			if( binary_mode == true )
				cmdStr += " raw";
			else
				cmdStr += " -raw";
			
			Log.w("ZZZ", cmdStr);
			cmdArray[2] = cmdStr;				
	        Process proc = Runtime.getRuntime().exec(cmdArray);
	        proc.waitFor();
		}
		catch( InterruptedException e2 ) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage() );			
		} 
		catch( IOException e1 ) {
			Log.w("ZZZ", "IOException:" + e1.getMessage() );			
		}		
	}
	/**
	 * Mode "rwd" opens the node for reading and writing; the method returns null if the open
	 * fails.
	 */
	public FileDescriptor openFD(int uart_number) {
		File uart_device_node = new File( uart_device_path[uart_number] );		
		FileDescriptor fd = null;
		current_uart_numer  = uart_number;
    	try {  
		    	stream[uart_number] = new RandomAccessFile(uart_device_node, "rwd");
		    	fd = stream[uart_number].getFD();    		
    			    	
    	} catch (IOException e1) {
    		Log.w("ZZZ", "IOException: " + e1.getMessage());
    	}		
		return fd;
	}
	public void closeFD(int uart_number) 
	{
		try {
			if(stream[uart_number] !=null ) 
			{
				stream[uart_number].close();
				stream[uart_number] = null;
			}
		} 
		catch (IOException e1) 
		{
			Log.w("ZZZ", "IOException: " + e1.getMessage());
		}
	}
    
    /**
     * Writes all of data in one call through a new stream on the given descriptor.
     */
    public void writeb(FileDescriptor fd, byte[] data) {

		FileOutputStream out = null;
		
    	try {
            out = new FileOutputStream(fd);
            out.write(data, 0, data.length);
            out.close();
    	}
    	catch (IOException e1) {
    		Log.w("ZZZ", "IOException: " + e1.getMessage());
    	}
	}
    
    /**
     * Interrupts the line reader of the port last opened by openFD, fills data fully or until end
     * of stream, then starts a new reader on that port if a view shows its input.
     */
    public void readb(FileDescriptor fd, byte[] data) {

    				
			// Number of bytes filled so far; it is also the offset of the next read.
			int count = 0;
	    	try {
	    		FileInputStream in =  null;
				Log.w("ZZZ","current_uart_numer:"+ current_uart_numer);	
				// stop the line reader of this port while reading raw bytes
				 if( uart_reader[current_uart_numer]!=null) {
					 uart_reader[current_uart_numer].interrupt();
				 }    		    		    	
	    		in =  new FileInputStream(fd);
	            // read may return fewer bytes than asked, so loop until count reaches data.length or
	            // the stream ends.
	            while(count < data.length)
	    		{
	    			// Blocks until at least one byte arrives or the stream ends.
	    			int tmp =in.read(data, count, data.length-count);
	    			// On end of stream the loop stops with data only partly filled, and the caller
	    			// is not told how many bytes arrived.
	    			if(tmp < 0)
	    				break;
	    			// Logs the first byte of the chunk just read, since count has not been
	    			// advanced yet.
	    			Log.w("ZZZ","data["+count+"] = "+"0x"+Integer.toHexString(data[count]));
	    			count += tmp;
	    			
	    			Log.w("ZZZ","tmp="+tmp);
	    			Log.w("ZZZ","count="+count+ ", data.length="+data.length);

	    		}
	            in.close();
	            // The guard keeps the log from indexing past a buffer shorter than three bytes.
	            if(data.length >= 3)
		            Log.w("ZZZ", "read complete:" + "0x"+Integer.toHexString(data[0]) +"," + "0x"+Integer.toHexString(data[1])+"," +"0x"+Integer.toHexString(data[2]));
		    	
				// restart the line reader for this port
				File uart_device_node = new File(uart_device_path[current_uart_numer]);
		    	 // A new reader object is always stored, but it is started only when a view is set
		    	 // for the port.
		    	 uart_reader[current_uart_numer] = new UartReader(current_uart_numer, uart_device_node);	     	    		    
		    	 if( mDisplayView[current_uart_numer]!=null) {
					 uart_reader[current_uart_numer].start();
				 }    		    		    	
		    	Log.w("ZZZ",".............");  
	}
	catch (IOException e1) {  
			Log.w("ZZZ", "IOException: " + e1.getMessage());
	}  
    	   	 		
	}
    
    /**
     * Success means only that openFD got a descriptor; the stream stays in stream[port] until
     * close.
     */
    public boolean open(int port) {
    	
    	FileDescriptor fd = openFD(port);
    	if( fd!=null ) {
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    	
    }
    
    public void close(int port) {
    	closeFD(port);
    }
    
    /**
     * Each call goes through openFD again, which sets current_uart_numer and replaces
     * stream[port].
     */
    public InputStream getInputStream(int port) {
    	FileDescriptor fd = openFD(port);
    	return (fd != null) ? new FileInputStream(fd) : null;
    }
    
    public OutputStream getOutputStream(int port) {
    	FileDescriptor fd = openFD(port);
    	return (fd != null) ? new FileOutputStream(fd) : null;
    }
    
    private String m_device_path;
    /**
     * Sets only the path; the port tables stay null, so only the methods without a port number
     * apply.
     */
    public uart( String dev_path ) {
    	m_device_path = dev_path;
    }
    
	/**
	 * Same command layout and index tables as the indexed config, but aimed at m_device_path.
	 */
	public void config( int baud, int dataBits, int stopBits, int flowControl, int parity ) {
		Log.w("ZZZ", "set baud=" + baud + ", data bits=" + dataBits + ", stop bits=" + stopBits );
		Log.w("ZZZ", "set flow control=" + flowControl + ", parity =" + parity );
		String[] cmdArray = {"/system/bin/sh", "-c", "?"};
		String[] FlowControlOption = {" -ixon -crtscts", " ixon", " crtscts"};
		String[] ParityOption = {"", " parodd", " -parodd"};
		try {				
			String cmdStr = "busybox stty -F " + m_device_path + " " + baud + " cs" + dataBits;			
			if( stopBits >= 2)
				cmdStr += " cstopb";
			else if( stopBits == 1)
				cmdStr += " -cstopb";
			
			cmdStr += FlowControlOption[flowControl] + ParityOption[parity];
			cmdStr += " -echo";
			Log.w("ZZZ", cmdStr);
			cmdArray[2] = cmdStr;
			
	        Process proc = Runtime.getRuntime().exec(cmdArray);
	        proc.waitFor();

		}
		catch( InterruptedException e2 ) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage() );			
		} 
		catch( IOException e1 ) {
			Log.w("ZZZ", "IOException:" + e1.getMessage() );			
		}
	}
	
	/**
	 * Applies raw or -raw to m_device_path, as the indexed setBinaryMode does for a table entry.
	 */
	public void setBinaryMode( boolean binary_mode ) {
		String[] cmdArray = {"/system/bin/sh", "-c", "?"};
		try {				
			String cmdStr = "busybox stty -F " + m_device_path;			
			if( binary_mode == true )
				cmdStr += " raw";
			else
				cmdStr += " -raw";
			
			Log.w("ZZZ", cmdStr);
			cmdArray[2] = cmdStr;				
	        Process proc = Runtime.getRuntime().exec(cmdArray);
	        proc.waitFor();
		}
		catch( InterruptedException e2 ) {
			Log.w("ZZZ", "InterruptedException:" + e2.getMessage() );			
		} 
		catch( IOException e1 ) {
			Log.w("ZZZ", "IOException:" + e1.getMessage() );			
		}		
	}
	
    public InputStream getInputStream() {
		File uart_device_node = new File( m_device_path );
		FileDescriptor fd = null;
    	try {
	    	// my_stream is kept only in this local, unlike openFD, which stores its stream in the
	    	// per-port array.
	    	RandomAccessFile my_stream = new RandomAccessFile(uart_device_node, "rwd");
	    	fd = my_stream.getFD();    		
						    	
    	} catch (IOException e1) {    		
    		Log.w("ZZZ", "IOException: " + e1.getMessage());
    	}    	
    	return (fd != null) ? new FileInputStream(fd) : null;
    }
    
    public OutputStream getOutputStream() {
		File uart_device_node = new File( m_device_path );
		FileDescriptor fd = null;
    	try {  
	    	RandomAccessFile my_stream = new RandomAccessFile(uart_device_node, "rwd");
	    	fd = my_stream.getFD();    		
						    	
    	} catch (IOException e1) {    		
    		Log.w("ZZZ", "IOException: " + e1.getMessage());
    	}    	
    	return (fd != null) ? new FileOutputStream(fd) : null;
    }

}
