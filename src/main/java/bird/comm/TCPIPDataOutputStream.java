/*
 * Socket output stream wrapped in buffering and a DataOutputStream; writes land in the buffer, so
 * flush is needed to push them to the socket.
 */
package bird.comm;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TCPIPDataOutputStream
	extends FilterOutputStream {

	public TCPIPDataOutputStream(Socket s)
		throws IOException {

		super(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
	
	}
	
}
