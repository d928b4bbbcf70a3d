/*
 * Drives up to four serial ports, plus one separately configured default device path, from Android
 * code. Port settings are applied by running a `busybox stty` command through the shell and
 * waiting for it to finish, and text is written by opening the device file for each call. Received
 * text travels from a per-port `UartReader` thread through `mDisplayHandler` to the `TextView`
 * registered for that port. Byte-level access opens the device as a `RandomAccessFile` and passes
 * each new descriptor's raw number to the native `setNewFd`. `readb` pauses the reader of the port
 * last opened with `openFD(int)` and then starts a fresh one.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.Channels;

public class uart {
	/**
	 * Set only by `openFD(int)` and stays -1 until then; `readb` uses it to choose which reader to
	 * pause and which device path to reopen, so `openFD(int)` must run before `readb`.
	 */
	private int current_uart_numer = -1;
	/**
	 * Stream for the default-path mode: `openFD()` opens it and `closeFD()` closes it and clears
	 * it.
	 */
	private  RandomAccessFile mStream;
	private  String m_device_path;
	
	/**
	 * These four arrays all have length 4 and are indexed by port number, so every port argument
	 * must be 0 to 3 or the array access throws `ArrayIndexOutOfBoundsException`.
	 */
	private  RandomAccessFile[] stream;
	private  UartReader[] uart_reader;
	private  TextView[] mDisplayView;
	/**
	 * Maps a port index to its device node; index 3 maps to `ttymxc4`, not `ttymxc3`.
	 */
	private String[] uart_device_path;

	// Reads the raw descriptor number through the hidden FileDescriptor.getInt$ method
	public static int asInt(FileDescriptor fd) {
        try {
            // Any reflection failure is rethrown as an unchecked `RuntimeException`, so callers
            // never get a fallback number.
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            return (Integer) getInt.invoke(fd);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Bound to the library loaded in the static block; if that load failed, calling either method
	 * throws `UnsatisfiedLinkError` at call time.
	 */
	public native int getCTSstatus();
	public native void setNewFd(int fd);
	
	// Shows each received line on the view registered for its port (msg.what)
	Handler mDisplayHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String MsgString = (String)msg.obj;
			int index = msg.what;
			mDisplayView[index].setText(MsgString);
		}
	};
	
	/**
	 * Runs once when the class is loaded; a load failure is only logged, so construction still
	 * succeeds.
	 */
	static
	{ 
		try
		{ 
			Log.w("jdoe","load jnicts");
			System.loadLibrary("jnicts"); 
		} 
		catch(UnsatisfiedLinkError ule)
		{ 
			Log.e("jdoe", "ERROR:" + ule.toString()); 
		} 
	} 
	
	/**
	 * One thread per port that reads text lines from the device file and posts each non-empty line
	 * to `mDisplayHandler`, tagged with its port index.
	 */
	class UartReader extends Thread
	{
		File device_file;
		int view_index;
		UartReader(int port_index,File f)
		{
			device_file=f;
			view_index=port_index;
		}
		public void run()
		{  
			try 
			{
				// The outer loop reopens the device whenever the inner loop ends on an empty line
				// or end of stream, so the thread keeps listening until it is interrupted or hits
				// an `IOException`.
				while(!isInterrupted())
				{
					// Read through a channel, so that interrupt() also ends a read that is waiting.
					InputStream is = Channels.newInputStream(new FileInputStream(device_file).getChannel());
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String line = null;
					
					Log.w("ZZZ","COM" + (view_index + 1) +" wait for input ...");
					
					// The interrupt flag is checked before every `readLine`, so an interrupt set
					// between lines stops the loop without another read.
					while(!isInterrupted() && ((line = br.readLine()) != null))
					{
						Log.w("ZZZ","COM" + (view_index + 1) +" input length="+line.length());
						// An empty line is not posted; it ends the inner loop, which closes the
						// streams and reopens the device.
						if(line.length()==0)
							break;
						Log.w("ZZZ","COM" + (view_index + 1) +" input (length=" + line.length() + ")> " +line);
						Message uart_msg = new Message();
						uart_msg.what = view_index;
						uart_msg.obj = line;
						mDisplayHandler.sendMessage(uart_msg);
					}
					br.close();
					isr.close();
					is.close();
				}
			} 
			catch(IOException ioe)
			{
				Log.w("ZZZ","IOException:" + ioe.getMessage());
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * The default path is set to the port 0 node, so the no-port methods act on port 0 unless the
	 * `String` constructor is used.
	 */
	public uart()
	{
		stream = new RandomAccessFile[4];
		uart_reader = new UartReader[4];
		mDisplayView = new TextView[4];
		uart_device_path = new String[4];
		uart_device_path[0]="/dev/ttymxc0";
		uart_device_path[1]="/dev/ttymxc1";
		uart_device_path[2]="/dev/ttymxc2";
		uart_device_path[3]="/dev/ttymxc4";

		m_device_path = "/dev/ttymxc0";
	}
	/**
	 * Example: `config(1, 9600, 8, 1)` runs `busybox stty -F /dev/ttymxc1 9600 cs8 -cstopb -echo`.
	 * A `stopBits` of 0 or less adds no stop-bit option. The caller blocks until the command
	 * exits, and its exit status is not checked.
	 */
	public void config(int uart_number,int baud,int dataBits,int stopBits)
	{
		Log.w("ZZZ","set baud="+baud+", data bits="+dataBits+", stop bits="+stopBits);
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		try
		{					
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number] + " " + baud + " cs" + dataBits ;
			if(stopBits >= 2)
				cmdStr = cmdStr + " cstopb";
			else if(stopBits == 1)
				cmdStr = cmdStr + " -cstopb";
			cmdStr = cmdStr + " -echo";
			Log.w("ZZZ",cmdStr);
			cmdArray[2] = cmdStr;

			// The whole command is one string handed to `sh -c`, so the shell splits it into
			// arguments.
			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("ZZZ","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException:" + ioe.getMessage());
		}
	}
	/**
	 * The Java literal keeps the backslash sequences as text, and the single quotes pass them to
	 * the shell unchanged; turning them into bytes is left to the shell's `echo`.
	 */
	public void initPrinter(int uart_number)
	{
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		
		try
		{
			String cmdStr = "echo '\\x1B\\x40' > "+ uart_device_path[uart_number] ;
			Log.w("jdoe",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("jdoe","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("jdoe","IOException:" + ioe.getMessage());
		}
	}
	
	/**
	 * Same as `initPrinter(int)`, but targets `m_device_path`.
	 */
	public void initPrinter()
	{
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		
		try
		{
			String cmdStr = "echo  '\\x1B\\x40' > "+ m_device_path;
			Log.w("jdoe",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("jdoe","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("jdoe","IOException:" + ioe.getMessage());
		}
	}
	/**
	 * The view is stored before the reader starts, because the reader's messages index
	 * `mDisplayView` by port as soon as a line arrives.
	 */
	public void showInputOnView(int uart_number,TextView v)
	{
		Log.w("ZZZ","uart::showInputOnView, view="+v);
		mDisplayView[uart_number] = v;

		File uart_device_node = new File(uart_device_path[uart_number]); 
		try
		{
			uart_reader[uart_number] = new UartReader(uart_number,uart_device_node);
			uart_reader[uart_number].start();
		}
		catch(Exception e)
		{
			Log.w("ZZZ","Exception: "+e.getMessage());
		}
	}
	/**
	 * Opens the device, writes the text in the platform default charset and closes it on every
	 * call. The logged length counts characters, which can differ from the byte count for
	 * non-ASCII text.
	 */
	public void write(int uart_number,String text)
	{
		File uart_device_node = new File(uart_device_path[uart_number]);
		FileOutputStream out = null;
		byte[] theByteArray = null;
		try
		{
			out = new FileOutputStream(uart_device_node);
			theByteArray = text.getBytes();
			out.write(theByteArray,0,theByteArray.length);
			Log.w("ZZZ","COM" + (uart_number + 1) +" output (length=" + text.length() + ")> " + text);
			out.close();
		}
		catch(IOException ioe)
		{ 
			Log.w("ZZZ","IOException: "+ioe.getMessage());		
		}
	}
	/**
	 * `flowControl` and `parity` index three-entry tables and must be 0 to 2; any other value
	 * throws `ArrayIndexOutOfBoundsException`, which is not caught here. Example: `flowControl` 2
	 * and `parity` 1 append ` crtscts parenb parodd` before ` -echo`.
	 */
	public void config( int uart_number,int baud, int dataBits, int stopBits, int flowControl, int parity)
	{
		Log.w("ZZZ","set baud="+baud+", data bits="+dataBits+", stop bits="+stopBits);
		Log.w("ZZZ","set flow control="+flowControl+", parity ="+parity);
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		//flowControl:0=none,1=soft,2=hard
		String[] FlowControlOption={" -ixon -crtscts"," ixon"," crtscts"};
		//parity:0=none,1=odd,2=even
		String[] ParityOption={" -parenb"," parenb parodd"," parenb -parodd"};
		try
		{			
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number] + " " + baud + " cs" + dataBits ;
			if(stopBits >= 2)
				cmdStr = cmdStr + " cstopb";
			else if(stopBits == 1)
				cmdStr = cmdStr + " -cstopb";
			cmdStr = cmdStr + FlowControlOption[flowControl] + ParityOption[parity];
			cmdStr = cmdStr + " -echo";
			Log.w("ZZZ",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("ZZZ","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException:" + ioe.getMessage());
		}

	}
	
	/**
	 * Switches the port between `stty raw` and `-raw`; this runs as a separate process and waits
	 * for it to finish.
	 */
	public void setBinaryMode(int uart_number,boolean binary_mode)
	{
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		try
		{
			String cmdStr = "busybox stty -F " + uart_device_path[uart_number];
			if(binary_mode)
				cmdStr = cmdStr + " raw";
			else
				cmdStr = cmdStr + " -raw";
			Log.w("ZZZ",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("ZZZ","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException:" + ioe.getMessage());
		}
		
	}
	/**
	 * Records the port as current for `readb`, then opens the device with mode `rwd` (read-write,
	 * with content writes synchronous). The descriptor is returned, or null if the open failed.
	 */
	public FileDescriptor openFD(int uart_number)
	{
		File uart_device_node = new File(uart_device_path[uart_number]);
		current_uart_numer=uart_number;
		FileDescriptor fd=null;
		try
		{
			// Assigning here replaces any stream stored earlier for the same port.
			stream[uart_number] = new RandomAccessFile(uart_device_node, "rwd");
			fd = stream[uart_number].getFD();
		}
		catch (IOException e1)
		{
			Log.w("ZZZ","IOException: "+e1.getMessage());
		}
		// `setNewFd` is told only about a successfully opened descriptor, so after a failed open
		// it keeps the previous value.
		if(fd != null)
		{
			
			setNewFd(asInt(fd));
		}
		return fd;
	}
	/**
	 * Opens `m_device_path` and leaves `current_uart_numer` unchanged.
	 */
	public FileDescriptor openFD()
	{
		File uart_device_node = new File(m_device_path);
		FileDescriptor fd=null;
		try
		{
			mStream = new RandomAccessFile(uart_device_node, "rwd");
			fd = mStream.getFD();
		}
		catch (IOException e1)
		{
			Log.w("ZZZ","IOException: "+e1.getMessage());
		}
		if(fd != null)
		{
			setNewFd(asInt(fd));
		}
		return fd;
	}
	public void closeFD(int uart_number)
	{
		try
		{
			if(stream[uart_number] != null)
			{
				stream[uart_number].close();
				// Clearing the slot makes a second `closeFD` for the same port do nothing.
				stream[uart_number] = null;
			}
		}
		catch(IOException ioe)
		{ 
			Log.w("ZZZ","IOException: "+ioe.getMessage());
		}
	}
	public void closeFD()
	{
		try
		{
			if(mStream != null)
			{
				mStream.close();
				mStream = null;
			}
		}
		catch(IOException ioe)
		{ 
			Log.w("ZZZ","IOException: "+ioe.getMessage());
		}
	}
	/**
	 * Writes the whole array in one call to the given descriptor.
	 */
	public void writeb(FileDescriptor fd,byte[] data)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(fd);
			out.write(data,0,data.length);
			out.close();	
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException: "+ioe.getMessage()); 
		}
	}
	

	/**
	 * Blocks until `data` is full or the stream ends, while the port's line reader is kept from
	 * consuming the same bytes.
	 */
	public void readb(FileDescriptor fd,byte[] data)
	{
		FileInputStream in = null;
		try
		{
			Log.w("ZZZ", "current_uart_numer:" + current_uart_numer);
			// Stop the line reader so it does not consume the bytes read here
			if(uart_reader[current_uart_numer] != null)
			{
				uart_reader[current_uart_numer].interrupt();
			}
			
			in = new FileInputStream(fd);
			int count = 0;
			// Keeps reading until the buffer is full or the stream ends; each read may return fewer
			// bytes than requested.
			while(count < data.length)
			{
			// Example: with `data.length` 4, reads returning 3 and then 1 raise `count` to 3 and
			// then 4, which ends the loop; a return of -1 ends it early, leaving the rest of
			// `data` untouched.
			int tmp=in.read(data, count, data.length-count);
			if(tmp < 0)
				break;
			 // `count` has not yet advanced, so this logs the first byte of the chunk just read.
			 Log.w("ZZZ","data["+count+"] = "+"0x"+Integer.toHexString(data[count]));
			 count = count+tmp;
			 Log.w("ZZZ","tmp="+tmp); 
			 Log.w("ZZZ","count="+count+", data.length="+data.length);
			}

			in.close();

			// The summary logs the first three bytes and is skipped for shorter buffers.
			if(data.length >= 3)
				Log.w("ZZZ","read complete:0x"+ Integer.toHexString(data[0])+",0x"+ Integer.toHexString(data[1])+",0x"+ Integer.toHexString(data[2]));
			
			File uart_device_node = new File(uart_device_path[current_uart_numer]);
			// A finished Thread cannot be started again, so a fresh reader replaces the
			// interrupted one once the read is done; it runs only for a port whose view shows input.
			uart_reader[current_uart_numer] = new UartReader(current_uart_numer,uart_device_node);
			
			if(mDisplayView[current_uart_numer] != null)
			{
				uart_reader[current_uart_numer].start();
				
			}
			Log.w("ZZZ",".............");
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException: "+ioe.getMessage()); 
		}

	}
	/**
	 * Returns true exactly when `openFD(int)` obtained a descriptor.
	 */
	public boolean open(int port)
	{
		FileDescriptor fd =this.openFD(port);
		if(fd != null)
		{
			return true;
		}
		return false;
	}
	public void close(int port)
	{
		this.closeFD(port);
	}
	public boolean open()
	{
		FileDescriptor fd =this.openFD();
		if(fd != null)
		{
			return true;
		}
		return false;
	}
	public void close()
	{
		this.closeFD();
	}
	/**
	 * Each call opens a new stream through `openFD(int)`, so the input and output streams for a
	 * port use separate descriptors. `setNewFd` holds whichever was opened last.
	 */
	public InputStream getInputStream(int port)
	{	
		FileDescriptor fd = this.openFD(port);
		return (fd != null) ? new FileInputStream(fd) : null;
	}
	public OutputStream getOutputStream(int port)
	{
		FileDescriptor fd = this.openFD(port);
		return (fd != null) ? new FileOutputStream(fd) : null;
	}
		
	
	/**
	 * Default-path methods use `dev_path`; the per-port tables are set up exactly as in the
	 * no-argument constructor.
	 */
	public uart(String dev_path)
	{
		m_device_path = dev_path;
		current_uart_numer=-1;
		stream = new RandomAccessFile[4];
		uart_reader = new UartReader[4];
		mDisplayView = new TextView[4];
		uart_device_path = new String[4];
		uart_device_path[0]="/dev/ttymxc0";
		uart_device_path[1]="/dev/ttymxc1";
		uart_device_path[2]="/dev/ttymxc2";
		uart_device_path[3]="/dev/ttymxc4";
	}
	
	/**
	 * Same command building as the per-port `config`, applied to `m_device_path`.
	 */
	public void config(int baud, int dataBits, int stopBits, int flowControl, int parity)
	{
		Log.w("ZZZ","set baud="+baud+", data bits="+dataBits+", stop bits="+stopBits);
		Log.w("ZZZ","set flow control="+flowControl+", parity ="+parity);
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		//flowControl:0=none,1=soft,2=hard
		String[] FlowControlOption={" -ixon -crtscts"," ixon"," crtscts"};
		//parity:0=none,1=odd,2=even
		String[] ParityOption={" -parenb"," parenb parodd"," parenb -parodd"};
		try
		{			
			String cmdStr = "busybox stty -F " + m_device_path + " " + baud + " cs" + dataBits ;
			if(stopBits >= 2)
				cmdStr = cmdStr + " cstopb";
			else if(stopBits == 1)
				cmdStr = cmdStr + " -cstopb";
			cmdStr = cmdStr + FlowControlOption[flowControl] + ParityOption[parity];
			cmdStr = cmdStr + " -echo";
			Log.w("ZZZ",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("ZZZ","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException:" + ioe.getMessage());
		}

	}
	
	public void setBinaryMode(boolean binary_mode)
	{
		String[] cmdArray = new String[3];
		cmdArray[0] = "/system/bin/sh";
		cmdArray[1] = "-c";
		cmdArray[2] = "?";
		try
		{
			String cmdStr = "busybox stty -F " + m_device_path;
			if(binary_mode)
				cmdStr = cmdStr + " raw";
			else
				cmdStr = cmdStr + " -raw";
			Log.w("ZZZ",cmdStr);
			cmdArray[2] = cmdStr;

			Process proc = Runtime.getRuntime().exec(cmdArray);
			proc.waitFor();
		}
		catch(InterruptedException ie)
		{
			Log.w("ZZZ","InterruptedException:" + ie.getMessage());
		}
		catch(IOException ioe)
		{
			Log.w("ZZZ","IOException:" + ioe.getMessage());
		}
		
	}
	/**
	 * The `RandomAccessFile` opened here is not kept in `mStream`, so `closeFD()` does not close
	 * it.
	 */
	public InputStream getInputStream()
	{
		FileDescriptor fd = null;
		File uart_device_node = new File(m_device_path);
		try
		{
			RandomAccessFile raf = new RandomAccessFile(uart_device_node, "rwd");
			fd = raf.getFD();
		}
		catch (IOException e1)
		{
			Log.w("ZZZ","IOException: "+e1.getMessage());
		}
		InputStream input = null;
		if(fd != null)
		{
			input = new FileInputStream(fd);
			setNewFd(asInt(fd));
		}
		return input;
	}
	
	public OutputStream getOutputStream()
	{
		FileDescriptor fd = null;
		File uart_device_node = new File(m_device_path);
		try
		{
			RandomAccessFile raf = new RandomAccessFile(uart_device_node, "rwd");
			fd = raf.getFD();
		}
		catch (IOException e1)
		{
			Log.w("ZZZ","IOException: "+e1.getMessage());
		}
		OutputStream output = null;
		if(fd != null)
		{
			output = new FileOutputStream(fd);
			setNewFd(asInt(fd));
		}
		return output;
	}
	
	public int getCTSStatus(int port)
	{
		return getCTSstatus();
	}
	
	/**
	 * Returns 1 without calling native code when no default path is set (null or empty).
	 */
	public int getCTSStatus()
	{
		if((m_device_path == null) || (m_device_path.length() == 0))
		{
			return 1;
		}
		else
		{
			return getCTSstatus();
		}
	}
}
