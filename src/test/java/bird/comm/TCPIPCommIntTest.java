/*
 * Runs TCPIPCommInt against a ServerSocket bound to loopback on a free port, and the accepted
 * socket acts as the peer. The tests cover timed receive, reading only what is buffered, purge,
 * send, a refused connect, and a peer that closes or resets.
 */
package bird.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Against a server socket on loopback. */
public class TCPIPCommIntTest {

  @Test
  public void receiveGivesWhatArrivedByItsTimeoutThenReceiveAvailAndPurge() throws Exception {
    try ( ServerSocket server = new ServerSocket( 0, 1, LOOPBACK ) ) {
      TCPIPCommInt link = new TCPIPCommInt( LOOPBACK, server.getLocalPort(), 64 );
      link.open();
      try ( Socket peer = server.accept() ) {
        peer.getOutputStream().write( "hello".getBytes() );
        byte[] buf = new byte[10];
        // Only 5 bytes arrive within 500 ms, although 10 were asked for.
        assertEquals( 5, link.receive( buf, 10, 500 ) );
        assertEquals( "hello", new String( buf, 0, 5 ) );

        peer.getOutputStream().write( "abc".getBytes() );
        long end = System.currentTimeMillis() + 2000;
        // Polls for up to two seconds, because receiveAvail takes only bytes that are already
        // buffered.
        while ( link.numBytesAvail() < 3 && System.currentTimeMillis() < end )
          Thread.sleep( 10 );
        byte[] two = new byte[2];
        // Takes at most the array's length, 2 of the 3 bytes. purge then drops "c", so the next
        // call gives 0.
        assertEquals( 2, link.receiveAvail( two ) );
        assertEquals( "ab", new String( two ) );
        link.purge();
        assertEquals( 0, link.receiveAvail( two ) );

        assertEquals( 2, link.send( "ok".getBytes(), 2, 100 ) );
        byte[] got = new byte[2];
        new DataInputStream( peer.getInputStream() ).readFully( got );
        assertEquals( "ok", new String( got ) );
      }
      finally {
        link.close();
      }
    }
  }

  @Test( expected = CommExc.class )
  public void aRefusedConnectionThrows() throws Exception {
    // The port is bound and then freed, so nothing listens on it and open must throw.
    int port;
    try ( ServerSocket closed = new ServerSocket( 0, 1, LOOPBACK ) ) {
      port = closed.getLocalPort();
    }
    new TCPIPCommInt( LOOPBACK, port, 64 ).open();
  }

  @Test
  public void aLinkThePeerClosesOrResetsNoLongerReportsOpen() throws Exception {
    for ( boolean reset : new boolean[] { false, true } ) {
      try ( ServerSocket server = new ServerSocket( 0, 1, LOOPBACK ) ) {
        TCPIPCommInt link = new TCPIPCommInt( LOOPBACK, server.getLocalPort(), 64 );
        link.open();
        Socket peer = server.accept();
        if ( reset )
          peer.setSoLinger( true, 0 );
        peer.close();
        long end = System.currentTimeMillis() + 2000;
        while ( link.isOpen() && System.currentTimeMillis() < end )
          Thread.sleep( 10 );
        assertFalse( "reset " + reset, link.isOpen() );
        link.close();
      }
    }
  }

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
}
