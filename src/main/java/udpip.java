/*
 * UDP endpoint tied to one destination. The constructor opens a datagram socket on a free local
 * port with broadcast enabled and stores the destination address and port. send addresses each
 * packet there, and receive waits up to a timeout for one packet and records its sender. If the
 * socket cannot be created, the constructor returns early and s stays null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class udpip {
	
    protected DatagramSocket  s = null;

	protected InetAddress     dstaddr;
	protected int             dstport;
	protected InetAddress     rcvaddr;

	public DataInputStream    dis = null;
	protected DataOutputStream   dos = null;

	public synchronized void disconnect()  {

		if (s != null)
		{
			s.close();

				s.disconnect();

		}
		
		s = null;
		
	}

	public synchronized void send(byte[] buffer, int nbytes) {
		
		try 
		{
			s.send(new DatagramPacket(buffer, nbytes, dstaddr, dstport));
		} 
		catch (IOException e) 
		{
			System.out.println("Error sending data : "+e.toString());
			System.out.println();
		}
	}

	public synchronized byte[] receive(int nbytes, int timeout) {
		
		byte buffer[] = new byte[nbytes];
		// A datagram larger than nbytes is cut to nbytes.
		DatagramPacket p = new DatagramPacket(buffer, buffer.length);

		try {
			// Timeout is in milliseconds; zero means wait without limit.
			s.setSoTimeout(timeout);
			s.receive(p);
		}
			
		catch (IOException e) 
		{
			// A timeout or I/O error returns null, and rcvaddr keeps its earlier value.
			return null;
		}

		rcvaddr = p.getAddress();
		
		return buffer;
	}

	public udpip(InetAddress dstaddr, int dstport) 
	{
		DatagramSocket ret = null;
		
		try 
		{
			ret = new DatagramSocket();
		} 
		catch (IOException e) 
		{
			return;
		}
	
		s = ret;
		
		try
		{
			// Lets dstaddr be a broadcast address; a failure here is only printed, and the socket
			// is kept.
			s.setBroadcast(true);
		}
		
		catch (SocketException e)
		{
			System.out.println("Couldn't set to Broadcast");
			System.out.println();					
		}

		this.dstaddr = dstaddr;
		this.dstport = dstport;
	}

}
