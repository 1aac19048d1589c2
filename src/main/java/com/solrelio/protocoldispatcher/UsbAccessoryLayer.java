/*
 * Moves bytes between the app and a connected USB accessory through the descriptor that UsbManager
 * opens. open starts a background thread that fills a 16 KB buffer from the input stream and
 * signals listeners; readData drains that buffer from the front. writeDataInternal sends outgoing
 * data to the output stream in chunks. The reading thread, readData, open and closeConnection
 * share the buffer, its fill count and the streams, using the instance monitor as the lock. When
 * the reading thread ends or a write fails, closeConnection releases everything, and it reports
 * the close only if a descriptor was open.
 */
package com.solrelio.protocoldispatcher;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.utils.ByteUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements a physical data transport layer over USB (android accessory)
 */
public class UsbAccessoryLayer extends MCSDataLayerBase
{
    /** The tag to use when logging to the LogCat */
    private final static String TAG = "UsbAccessoryLayer";

	/** The accessory object used by the data layer */
	private UsbAccessory m_accessory;
	
	/** The input stream used for reading data */
	private FileInputStream m_inputStream = null;
	
	/** The output stream used for writing data */
	private FileOutputStream m_outputStream = null;
	
	/** The file descriptor used for reading / writing data */
    private ParcelFileDescriptor m_fileDescriptor = null;
    
    /** The thread used for reading data from the data source */
    private Thread m_readingThread;
    
    /** The intermediate buffer used for reading data from the input stream */
    private byte[] m_buffer;
    
    /** The count of data in the buffer */
    private int m_bytesAvail;
    
    /** The root class of the USB API */
	private UsbManager m_usbManager = null;
	
	/**
	 * When true, incoming bytes are logged and dumped as they arrive, and each outgoing chunk size
	 * is logged.
	 */
	private boolean m_dumpInfo = false;
	
	/**
	 * Set once, to the byte count of the first successful read after construction; closeConnection
	 * does not reset it.
	 */
	private int m_firstDataReadLength = 0;
	
    /**
     * The public constructor of the class
     * @param usbManager - root class of the USB API
     */
	public UsbAccessoryLayer(UsbManager usbManager)
	{
		 // Kept for open, which needs it to obtain the accessory's file descriptor.
		 m_usbManager = usbManager;
	}
	
    /**
     * Get the USB accessory object that the data layer was connected to
     * @return USB accessory object if the connection is open and NULL otherwise
     */
	public UsbAccessory getAccessory()
	{
		// Null before a successful open and again after closeConnection.
		return m_accessory;
	}
	
	/**
	 * Opens a connection to a USB accessory
	 * @param accessory - the accessory to be connected to 
	 * @return TRUE if the open was successful and FALSE otherwise
	 */
	public synchronized boolean open(UsbAccessory accessory)
	{
		// Stays false when openAccessory returns null or anything below throws.
		boolean result = false;
		
		try
		{
			m_fileDescriptor = m_usbManager.openAccessory(accessory);
			if (m_fileDescriptor != null)
			{
			    // One descriptor backs both streams, so closing it ends both reading and writing.
			    FileDescriptor fd = m_fileDescriptor.getFileDescriptor();
			    m_accessory = accessory;
	            m_inputStream = new FileInputStream(fd);
	            m_outputStream = new FileOutputStream(fd);
	            // The reading thread allocates the buffer itself, so readData returns 0 until the
	            // thread has started.
	            m_buffer = null;
	            m_bytesAvail = 0;
	            
	            // Start reading thread
	            m_readingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            m_buffer = new byte[16384];
                            int ret = 0;

                            // The loop exits on interrupt, on a negative read result (end of
                            // stream), or on an IOException. Thread.sleep throwing
                            // InterruptedException reaches the outer Throwable catch and also ends
                            // the thread.
                            while (!Thread.interrupted() && ret >= 0)
                            {
                                try
                                {
                                    FileInputStream inputStream;
                                    boolean notify = false;
                                    byte[] buffer;
                                    int bytesAvail;
                                    // Fields are copied under the lock so the blocking read below
                                    // runs without holding it; otherwise readData,
                                    // writeDataInternal and closeConnection would wait for
                                    // incoming data.
                                    synchronized (UsbAccessoryLayer.this)
                                    {
                                        inputStream = m_inputStream;
                                        buffer = m_buffer;
                                        bytesAvail = m_bytesAvail;
                                    }
                                    
                                    // A new read starts only once readData has drained the buffer,
                                    // so each read can use the whole 16384 bytes from index 0.
                                    if (bytesAvail == 0)
                                    {
                                        MCSLogger.log(TAG, " Lock for read m_bytesAvail=" + bytesAvail);
                                        ret = inputStream.read(
                                                buffer,
                                                0,
                                                buffer.length);
                                        MCSLogger.log(TAG, "Read " + ret + " bytes");
                                        synchronized (UsbAccessoryLayer.this)
                                        {
                                            // Data is dropped if closeConnection nulled the buffer
                                            // or a later open replaced it while this read was
                                            // blocked. Because bytesAvail was 0 when the read
                                            // began, adding ret gives exactly the bytes just read.
                                            if (ret >= 0 && m_buffer == buffer)
                                            {
                                                if ( m_dumpInfo)
                                                {
                                                	MCSLogger.log(TAG, ret + "bytes received");
                                                	ByteUtils.dumpBuffer(m_buffer, m_bytesAvail, ret);
                                                }
                                                m_bytesAvail += ret;
                                                notify = true;
                                                if (m_firstDataReadLength == 0)
                                                	m_firstDataReadLength = ret;
                                            }
                                        }
                                        MCSLogger.log(TAG, " Unlock in reading thread");
                                    }
                                    else
                                    {
                                        // Data is still waiting, so listeners are signalled again
                                        // every 10 ms until readData drains it.
                                        MCSLogger.log(TAG, m_bytesAvail + " bytes pending");
                                        notifyForData();
                                        Thread.sleep(10);
                                    }

                                    if (notify)
                                    {
                                        notifyForData();
                                    }
                                }
                                catch (IOException e)
                                {
                                    MCSLogger.log(TAG, "IOException in main ADK thread");
                                    break;
                                }
                            }
                        }                        
                        catch (Throwable t)
                        {
                            MCSLogger.log(TAG, "Exception in main ADK thread", t);
                        }
                        
                        // Cleared before the call below so closeConnection, run from this thread,
                        // does not interrupt it. It also lets stopReadingThread see that the
                        // thread finished.
                        m_readingThread = null;
                        try
                        {
                            MCSLogger.log(TAG, "ADK read thread finished");
                            closeConnection();
                        }
                        catch (Throwable t)
                        {
                            MCSLogger.log(TAG, "Exception during connection closing after main ADK thread exited", t);
                        }
                    }
                }, 
                "ADK reading thread");
	            
	            m_readingThread.start(); 
	            result = true;
	            
	            MCSLogger.log(TAG, "Accessory opened successfully");
			}
		}
		catch (Throwable t)
		{
			// Only the descriptor is closed here; streams or the thread assigned before the
			// failure stay as they are.
			MCSLogger.log(TAG, "Error opening USB Accessory", t);
		    if (m_fileDescriptor != null)
		    {
	            try {
	                m_fileDescriptor.close();
	            }
	            catch(Throwable tt)
	            {
	                MCSLogger.log(TAG, "Error colsing USB Accessory file descriptor", tt);
	            }
	            
	            m_fileDescriptor = null;
		    }
		}
		
		return result;
	}
	
	/**
	 * Close the connection to the USB accessory
	 */
	@Override
	public synchronized void closeConnection()
	{
	    // True only when a descriptor was open, so repeated calls send the close notification at
	    // most once.
	    boolean wasClosed = false;
	    try
        {
            if (m_fileDescriptor != null)
            {
                wasClosed = true;
                m_fileDescriptor.close();
                MCSLogger.log(TAG, "Accessory closed");
            }
            
            if (m_readingThread != null)
            {
                // The reading thread sees the interrupt at its next loop check or sleep.
                m_readingThread.interrupt();
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // Resetting in finally clears state even when closing the descriptor throws.
            m_inputStream = null;
            m_outputStream = null;
            m_fileDescriptor = null;
            m_accessory = null;
            m_bytesAvail = 0;
            m_buffer = null;
            m_readingThread = null;
        }
	    
	    if (wasClosed)
	    {
    	    // Listeners are told about the close first and then removed, so later events reach no
    	    // one.
    	    notifyForConnectionClosed();
    	    // Ensure that no more notification are sent
    	    clearNotifiables();
	    }
	}
	
    @Override
    public boolean isReady()
    {
        // True only while a connection opened by open is still in place; every close path resets
        // these fields.
        return  m_readingThread != null &&
                m_fileDescriptor != null && 
                m_accessory != null &&
                m_inputStream != null &&
                m_outputStream != null;
    }
    
	@Override
	public synchronized int readData(byte[] buffer, int nBytesToRead)
	{
        int nRetBytes = 0;
        // Returns 0 when no connection is open, nothing is buffered, or the request is not
        // positive.
        if (m_buffer != null && m_bytesAvail > 0 && nBytesToRead > 0)
        {
            nRetBytes = Math.min(m_bytesAvail, nBytesToRead);

            System.arraycopy(m_buffer, 0, buffer, 0, nRetBytes);
            
            if (m_bytesAvail > nRetBytes)
            {
                // Unread bytes move to the front, keeping the buffer packed from index 0. For
                // example, with 100 bytes buffered and 30 requested, 30 are copied out, the other
                // 70 shift down, and m_bytesAvail becomes 70.
                System.arraycopy(m_buffer, nRetBytes, m_buffer, 0, m_bytesAvail - nRetBytes);
            }
            
            m_bytesAvail -= nRetBytes;
        }
        
        return nRetBytes;
	}
    
    @Override
    public void registerNotification(final IMCSDataLayerNotification notification)
    {
        super.registerNotification(notification);
        // A listener added while data is already buffered is told about it from a separate thread
        // after 10 ms, rather than waiting for the reading thread's next signal.
        if (notification != null && m_bytesAvail > 0)
        {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (Exception e) {}
                        notification.onDataReceived(UsbAccessoryLayer.this);
                    }
                    catch (Throwable t)
                    {
                        MCSLogger.log(TAG, "Exception in registerNotification.run()", t);
                    }
                }
            }).start();
        }
    }

	@Override
	protected synchronized void writeDataInternal(byte[] pData, int nLength) {
	    
	    // Writes after closeConnection are silently ignored.
	    if (m_outputStream == null)
	    {
	        return;
	    }
	    
		int offset = 0;
		while (nLength > 0)
		{
			try
			{
				// break the data up into chunks of at most 5000 bytes.
				int count = Math.min(5000, nLength);

                // avoid chunk sizes that are exact multiples of 512 bytes
                if ((count % 512) == 0) {
                    // For example, 1024 bytes go out as 767 and then 257. 5120 bytes go out as
                    // 5000 and then 120, since 5000 is not a multiple of 512.
                    count -= 257;
                }

				if ( m_dumpInfo)
					MCSLogger.log(TAG, "Writing " + count + " bytes." );				
				m_outputStream.write(pData, offset, count);
				nLength -= count;
				offset += count;
			} 
			catch (Exception e)
			{
				MCSLogger.log(TAG, "FAILED", e);
				// A failed write closes the whole connection, and the rest of the data is not
				// sent.
				closeConnection();
				// any exception is unrecoverable - so just return.
				return;
			}
		}
	}	
    /**
     * Returns whether byte dumping is enabled for reads and writes.
     */
    public boolean getDumpInfo()
    {
    	return m_dumpInfo;
    }
    public void setDumpInfo(boolean dumpInfo)
    {
    	m_dumpInfo = dumpInfo;
    }
    
    /**
     * Returns 0 until the first successful read.
     */
    public int getFirstDataReadLength()
    {
    	return m_firstDataReadLength;
    }
    
    public void stopReadingThread()
    {
   	 if (m_readingThread != null)
   	 {
   		 MCSLogger.log(TAG, " Trying to interrupt the ADK reading thread");
   		 // The interrupt is noticed only at the loop check or sleep, so a thread blocked in read
   		 // may not react.
   		 m_readingThread.interrupt();
   		 try {
			// Gives the thread up to one second to exit and clear its own field.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
   		 
   		 // A non-null field means the thread has not reached its exit path, so it is stopped
   		 // forcibly.
   		 if (m_readingThread != null)
   		 {
   			 MCSLogger.log(TAG, " ADK reading thread NOT interrupted yet. Trying to kill it!");
   			 
   			 try
   			 {
   				 m_readingThread.stop();
   				 MCSLogger.log(TAG, " ADK reading thread stopped");
   			 }
   			 catch (Throwable t)
   			 {
   				MCSLogger.log(TAG, "Exception while stopping the ADK reading thread", t);
   			 }
   			 
   			 // Cleared here because a forcibly stopped thread may never run its own cleanup.
   			 m_readingThread = null;
   		 }
   		 else
   		 {
   			 MCSLogger.log(TAG, " ADK reading thread stopped");
   		 }
   		 
   	 }
    }
}
