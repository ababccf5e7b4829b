/*
 * Socket input stream wrapped in buffering and a DataInputStream, then in a filter whose reads
 * pass straight through to that chain.
 */
package bird.comm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

public class TCPIPDataInputStream
	extends FilterInputStream {

	public TCPIPDataInputStream(Socket s)
		throws IOException {
			
		super(new DataInputStream(new BufferedInputStream(s.getInputStream())));

	}
	
}
