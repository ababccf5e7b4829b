/*
 * Contract that SerialCommInt and TCPIPCommInt implement: open before any transfer, read incoming
 * data from buffered input with timeouts, and close to release the link.
 */
package bird.comm;

public interface CommInt {

	public void open()
  		throws CommExc;
	
	public void close();

	public void purge();

	public int send(byte buf[], int nelements, int timeout)
		throws CommExc;
			
	public int receive(byte buf[], int nelements, int timeout)
		throws CommExc;
	
	public int receiveAvail(byte buf[])
		throws CommExc;
	
	public byte[] receiveUntilDelim(byte delim, int timeout)
		throws CommExc;
	
	public int numBytesAvail();
	
	public boolean isOpen();

	public boolean isIOPending();
	
}
