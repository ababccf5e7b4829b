/*
 * Serial link over the javax.comm API. open looks up a free serial port by name, opens it with the
 * stored line settings, wraps its streams and starts a listener thread. The listener in run blocks
 * on the input stream and appends what it reads to a shared circular buffer. receive, receiveAvail
 * and receiveUntilDelim drain that buffer, spinning with Thread.yield until there is enough data
 * or the timeout passes. send writes to the output stream and flushes it directly, and close sets
 * the stop flag, interrupts the listener, waits up to a second for it, then closes the port and
 * streams.
 */
package bird.comm;

import bird.util.CircBuf;
import bird.util.Dbg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class SerialCommInt 
	implements CommInt, Runnable {

	private DataInputStream dis_;
	private DataOutputStream dos_;
	/**
	 * Set only at the end of a successful open and cleared first in close; send and the receive
	 * methods throw "Not Open!" while it is false.
	 */
	private boolean isOpen_;

	private Thread commListenerTh_;
	/**
	 * Starts true and is cleared just before the listener starts; volatile so run sees a stop set
	 * by close without taking the lock.
	 */
	private volatile boolean mustStop_; 

	/**
	 * Filled only by the listener thread and drained by the receive methods and purge; its
	 * capacity also sizes the listener's read chunk.
	 */
	private CircBuf inBuf_;

	private boolean isIOPending_;
		
	private SerialPort serialPort_;

	private String portName_;

	private int paramBaud_;
	private int paramDataBits_;
	private int paramStopBits_;
	private int paramParity_;

	private String appOwnerName_;

	public SerialCommInt(String portName, int nbufelements, String appOwnerName) {

		// Defaults: 9600 baud, 8 data bits, 1 stop bit, parity 0.
		this(portName, 9600, 8, 1, 0, nbufelements, appOwnerName);

	}
	
	public SerialCommInt(
		String portName, 
		int baud, 
		int dataBits, 
		int stopBits,
		int parity, 
		int nbufelements, 
		String appOwnerName)  {
		
		appOwnerName_ = appOwnerName;

		serialPort_ = null;
		
		portName_ = portName;

		paramBaud_ = baud;
		paramDataBits_ = dataBits;
		paramStopBits_ = stopBits;
		paramParity_ = parity;
		
		dis_= null;
		dos_ = null;
		isOpen_ = false;
		isIOPending_ = false;
		
		mustStop_ = true;

		inBuf_ = new CircBuf(nbufelements);
		
		commListenerTh_ = new Thread(this, "CommListener");

	}

	public synchronized void open()
		throws CommExc {

		CommPortIdentifier portId;
		
		if (isOpen_ == true)  {
			throw new CommExc("Aleady open!");
		}

		// lookup the port
	   
		portId = null;

		Enumeration pids = CommPortIdentifier.getPortIdentifiers();

		// portId is cleared at the end of each pass that does not match, so after the loop it is
		// non-null only when an unowned serial port named portName_ was found.
		while (pids.hasMoreElements())  {

			portId = (CommPortIdentifier) pids.nextElement();

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)  {

				if (portId.isCurrentlyOwned() == false)  {
					if (portId.getName().equals(portName_))  {
						break;
		   	  		}
		  		}

			}

			// null it out since we did not find the port we were looking for yet.

			portId = null;

		 }

		if (portId == null)  {
			throw new CommExc(portName_ + " not available.");
		}
		
		try {
		
			// Waits up to 2000 ms for ownership, registering appOwnerName_ as the owner.
			serialPort_ = (SerialPort) portId.open(appOwnerName_, 2000);

			serialPort_.setSerialPortParams(paramBaud_, paramDataBits_, paramStopBits_, paramParity_);

			dis_ = new DataInputStream(new BufferedInputStream(serialPort_.getInputStream()));
			dos_ = new DataOutputStream(new BufferedOutputStream(serialPort_.getOutputStream()));
		
		} catch (Exception e)  {

			try  {
				// Releases whatever was partly opened; isOpen_ is still false, so close skips
				// listener shutdown and only closes the port and streams.
				close();
			}
			catch (Exception ee)  {
				// ignore
			}
		
			throw new CommExc("Unable to open " + portName_ + "!", e);
		
		}

		isOpen_ = true;
		isIOPending_ = false;

		inBuf_.clear(true, 0);

		// Must come before start: mustStop_ starts true, so the listener loop would otherwise exit
		// at once.
		setMustStop(false);

		commListenerTh_.start();
		
	}
	
	public synchronized void close()  {
		
		isIOPending_ = false;

		if (isOpen_ == true)  {
			
			isOpen_ = false;

			try {
			   
				// clear all buffers
			   
				inBuf_.clear(true, 0);

	    	 	// tell the listener to stop gracefully

				if (commListenerTh_.isAlive() == true)  {
					
					// Flag first, then interrupt, so the listener sees the stop when it wakes;
					// join gives it at most one second.
					setMustStop(true);
				
					wakeupTh();

					try {
						commListenerTh_.join(1000);
					}
					catch (Exception e)  {
					}
				
				}
			   	
		   	
			} catch (Exception e)  {} 

		}

		try {
			if (serialPort_ != null)  {
				serialPort_.close();
				serialPort_ = null;
			}
		} catch (Exception e)  {}

		try {
			if (dis_ != null)  {
				dis_.close();
				dis_ = null;
			}
		} catch (Exception e)  {}

		try {
			if (dos_ != null)  {
				dos_.close();
				dos_ = null;
			}
		} catch (Exception e)  {}

	}

	public void purge()  {
		inBuf_.clear(true, 0);
	}

	public synchronized int send(byte buf[], int nelements, int timeout)
		throws CommExc {
			
		int nbytessent;

		if (isOpen_ == false)
			throw new CommExc("Not Open!");

		isIOPending_ = true;

		nbytessent = 0;

		try  {
				
			// write data

			dos_.write(buf, 0, nelements);
			
			dos_.flush();
				
			nbytessent = nelements;
		
			isIOPending_ = false;
		
			Thread.yield();

		} catch (Exception e)  {
		 	isIOPending_ = false;
			throw new CommExc(e);
		}

  		return nbytessent;

	}
	
	public synchronized int receive(byte buf[], int nelements, int timeout)
		throws CommExc {
			
		int nbytesrecv;
		long timetogiveup;

		if (isOpen_ == false)
			throw new CommExc("Not Open!");

		nbytesrecv = 0;

	 	timetogiveup = System.currentTimeMillis() + timeout;

		// Spins while holding this object's lock, so send, close and other receives on other
		// threads wait until it returns, while the listener still fills inBuf_ because run does
		// not take this lock. Example: with nelements 10, timeout 500 and 4 bytes buffered, after
		// about 500 ms it returns whatever getElements gives for 10.
		while ((inBuf_.getLength() < nelements) && (System.currentTimeMillis() <= timetogiveup))
			Thread.yield();

		nbytesrecv += inBuf_.getElements(buf, nelements);
		
		return nbytesrecv;
		
	}

	public synchronized int receiveAvail(byte buf[])
		throws CommExc 	{
		
		if (isOpen_ == false)
			throw new CommExc("Not Open!");

		if (buf == null)
			return 0;

		// Requests the smaller of the array length and the buffered count; for example, a 64-byte
		// array with 10 bytes buffered asks for 10.
		return inBuf_.getElements(buf, Math.min(buf.length, inBuf_.getLength()));
		
		}
	
	public synchronized byte[] receiveUntilDelim(byte delim, int timeout)
		throws CommExc {

		if (isOpen_ == false)
			throw new CommExc("Not Open!");
				
		/// set up the result

 		byte result[] = null;
		long timetogiveup = System.currentTimeMillis() + timeout;	

		// wait for delim ...

		int pos;
		boolean foundit = false;

		while (true)  {
			
			// findElement gives -1 until the delimiter is buffered; the loop ends on a match or
			// once the timeout has passed.
			if ((pos = inBuf_.findElement(delim)) != -1)  {
				foundit = true;
				break;
			}
			
			if (System.currentTimeMillis() > timetogiveup)  {
				break;
			}
			
			Thread.yield();
			
		}
				
		// A timeout without the delimiter yields null and leaves the buffered bytes in place.
		if (foundit == false)
			return result;

		// Sized pos+1 so the delimiter is taken too; for example, a delimiter at index 2 gives a
		// 3-byte result.
		result = new byte[pos+1];
		
		Arrays.fill(result, (byte)0);
		
		inBuf_.getElements(result, pos + 1);
		
		return result;
		
	}	
	
	public int numBytesAvail()  {
		return inBuf_.getLength();
	}
	
	public boolean isOpen()  {
		return isOpen_;
	}
	
	public boolean isIOPending()  {
		return isIOPending_;
	}

	public void run() {

		Dbg.getInst().log("Started.", Dbg.LVL_SYS);
		
		byte buf[] = new byte[inBuf_.getSize()];
		int nread = 0;
		
		while (getMustStop() == false) {

			try {

				// get rid of any previous data

				Arrays.fill(buf, (byte)0);

				// read 1 byte first (this will block if there is no data)

				nread = dis_.read(buf, 0, 1);
				 
				inBuf_.addElements(buf, nread);
				
				// check for data

				nread = Math.min(dis_.available(), buf.length);
				
				if (nread <= 0)
					continue;

				// read whatever else is available

				if ((nread = dis_.read(buf, 0, nread)) > 0)  {
					inBuf_.addElements(buf, nread);
				}

			} catch (Exception e)  {
				// Errors do not end the loop; only the stop flag does, so run keeps retrying until
				// close.
				Thread.yield();
			}

		}

	 	Dbg.getInst().log("Stopped gracefully.", Dbg.LVL_SYS);

	}

	private synchronized void setMustStop(boolean ms) {
		mustStop_ = ms;
	}
	
	private boolean getMustStop() {
		return mustStop_;
	}
	
	private synchronized void wakeupTh()  {

		try {
			commListenerTh_.interrupt();
		}
		catch (Exception e)  {
			;
		}
		
		Thread.yield();
		
	}

	/**
	 * Lists the names of serial ports not currently owned; returns null, not an empty array, when
	 * there are none.
	 */
	public static String[] getAvailSerialPorts()  {
		
		String ports[] = null;
		CommPortIdentifier portId;
		Vector v = new Vector(10);
		int nports;
		
		Enumeration pids = CommPortIdentifier.getPortIdentifiers();

		while (pids.hasMoreElements())  {

			portId = (CommPortIdentifier) pids.nextElement();

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)  {
				if (portId.isCurrentlyOwned() == false)  {
					v.add(portId.getName());
		   	  	}
			}
		}
		
		if ((nports = v.size()) > 0)  {
			ports = new String[nports];
			try {
				v.copyInto(ports);
			}
			catch (IndexOutOfBoundsException e)  {
				;
			}
		}
		
		return ports;

	}
	
}
