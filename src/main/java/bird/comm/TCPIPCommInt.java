/*
 * TCP client link with the same buffered-receive design as the serial link. open connects a socket
 * to the stored host and port, builds its streams through createDataStreams, and starts a listener
 * thread that copies incoming bytes into a circular buffer, which the receive methods poll. Unlike
 * the serial listener, this one stops on end of stream or on any read error and clears isOpen_, so
 * later send or receive calls throw "Not Open!".
 */
package bird.comm;

import bird.util.CircBuf;
import bird.util.Dbg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPIPCommInt 
	implements CommInt, Runnable {
		
	private InetAddress hostIP_;
	private int hostPort_;
	
	private Socket clientSocket_;
	private TCPIPDataInputStream dis_;
	private TCPIPDataOutputStream dos_;
	/**
	 * Volatile because the listener thread clears it when the connection breaks while other
	 * threads read it.
	 */
	private volatile boolean isOpen_;

	private Thread tcpipListenerTh_;
	private volatile boolean mustStop_; 

	private CircBuf inBuf_;
	private int recvBufSize_;

	private boolean isIOPending_;
		
	public TCPIPCommInt(InetAddress hostIP, int hostPort, int nbufelements) {
		
		hostIP_ = hostIP;
		hostPort_ = hostPort;

		clientSocket_ = null;
		dis_= null;
		dos_ = null;
		isOpen_ = false;
		isIOPending_ = false;
		
		mustStop_ = true;

		inBuf_ = new CircBuf(nbufelements);
		
		tcpipListenerTh_ = new Thread(this, "TCPIPComm");

	}

	public synchronized void open()
		throws CommExc {
	   
		if (isOpen_ == true)  {
			throw new CommExc("TCPIP aleady open!");
		}

		try {
			clientSocket_ = new Socket(hostIP_, hostPort_);
	
			// Goes through a protected hook, so an override decides which stream objects dis_ and
			// dos_ hold.
			createDataStreams(clientSocket_);
		
		} catch (Exception e)  {

			try  {
				// Closes the socket if it was created; isOpen_ is still false, so listener
				// shutdown is skipped.
				close();
			}
			catch (Exception ee)  {
				// ignore
			}
		
			throw new CommExc(
			  "Cannot open socket (" + hostIP_.toString() + ":" + hostPort_ + ")", e);
			  
		}

		isOpen_ = true;
		isIOPending_ = false;

		inBuf_.clear(true, 0);

		// Cleared before start because mustStop_ starts true; the listener would otherwise exit
		// immediately.
		setMustStop(false);

		tcpipListenerTh_.start();
		
	}
	
	public synchronized void close()  {
		
		isIOPending_ = false;

		// Also false after the listener has ended on a broken link; in that case only the socket
		// and streams are closed below.
		if (isOpen_ == true)  {
			
			isOpen_ = false;

			try {
			   
				// clear all buffers
			   
				inBuf_.clear(true, 0);

	    	 	// tell the listener to stop gracefully

				if (tcpipListenerTh_.isAlive() == true)  {
					
					setMustStop(true);
				
					wakeupTh();

					try {
						tcpipListenerTh_.join(1000);
					}
					catch (Exception e)  {
					}
				
				}
			   	
		   	
			} catch (Exception e)  {} 

		}

		try {
			if (clientSocket_ != null)  {
				// Closing the socket makes a read still blocked in the listener throw, which ends
				// run through its catch.
				clientSocket_.close();
				clientSocket_ = null;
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

		// Holds the object lock while spinning, so other synchronized calls wait up to timeout ms;
		// the listener fills inBuf_ without this lock.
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

		// Never requests more than either the array or the buffer holds.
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
			
			// pos is the delimiter's index from findElement; pos+1 bytes, delimiter included, are
			// taken, or null is returned on timeout.
			if ((pos = inBuf_.findElement(delim)) != -1)  {
				foundit = true;
				break;
			}
			
			if (System.currentTimeMillis() > timetogiveup)  {
				break;
			}
			
			Thread.yield();
			
		}
				
		if (foundit == false)
			return result;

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
		
		// Read chunk sized to the circular buffer's capacity.
		byte buf[] = new byte[inBuf_.getSize()];
		int nread = 0;
		
		while (getMustStop() == false) {

			try {

				// get rid of any previous data

				Arrays.fill(buf, (byte)0);

				// read 1 byte first (this will block if there is no data)

				nread = dis_.read(buf, 0, 1);

				// End of stream: the peer closed the link.
				if (nread < 0)  {
					isOpen_ = false;
					break;
				}
				 
				inBuf_.addElements(buf, nread);
				
				// check for data

				nread = Math.min(dis_.available(), buf.length);
				
				// No more bytes are ready, so the loop goes back to the blocking one-byte read.
				if (nread <= 0)
					continue;

				// read whatever else is available

				if ((nread = dis_.read(buf, 0, nread)) > 0)  {
					inBuf_.addElements(buf, nread);
				}

			} catch (Exception e)  {
				// The socket failed or was closed, so the link is broken.
				isOpen_ = false;
				break;
			}

		}

	 	Dbg.getInst().log("Stopped gracefully.", Dbg.LVL_SYS);

	}

	/**
	 * Wraps the socket's input and output in the buffered filter streams; open calls it, and
	 * subclasses can override it.
	 */
	protected void createDataStreams(Socket s)
		throws IOException  {
			
		dis_ = new TCPIPDataInputStream(s);
		dos_ = new TCPIPDataOutputStream(s);

	}

	/**
	 * These setters and getters let subclasses replace or reach the streams used by send and the
	 * listener.
	 */
	protected void setDataInputStream(TCPIPDataInputStream dis)  {
		dis_ = dis;
	}

	protected void setDataOutputStream(TCPIPDataOutputStream dos)  {
		dos_ = dos;
	}

	protected TCPIPDataInputStream getDataInputStream()  {
		return dis_;
	}

	protected TCPIPDataOutputStream getDataOutputStream()  {
		return dos_;
	}

	private synchronized void setMustStop(boolean ms) {
		mustStop_ = ms;
	}
	
	private boolean getMustStop() {
		return mustStop_;
	}
	
	private synchronized void wakeupTh()  {

		try {
			tcpipListenerTh_.interrupt();
		}
		catch (Exception e)  {
			;
		}
		
		Thread.yield();
		
	}

}
