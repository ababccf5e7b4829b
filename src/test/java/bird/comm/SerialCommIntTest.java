/*
 * Opens SerialCommInt on loopback ports. An open port drops out of the available list, and a
 * second open of it fails until the port is closed. Bytes sent on a port come back through both
 * receive calls.
 */
package bird.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Over the serial stand-in's loopback ports loop0 and loop1, named in the pom. */
public class SerialCommIntTest {

  @Test
  public void anOpenPortIsNotAvailableToASecondOpen() throws Exception {
    SerialCommInt link = new SerialCommInt( "loop0", 64, "test" );
    link.open();
    try {
      assertArrayEquals( new String[] { "loop1" }, SerialCommInt.getAvailSerialPorts() );
      try {
        new SerialCommInt( "loop0", 64, "other" ).open();
        fail( "opened twice" );
      }
      catch ( CommExc e ) {}
    }
    finally {
      link.close();
    }
    // Closing frees loop0, so it is listed again.
    assertArrayEquals( new String[] { "loop0", "loop1" }, SerialCommInt.getAvailSerialPorts() );
  }

  @Test
  public void bytesSentComeBackThroughReceiveUntilDelimAndReceive() throws Exception {
    SerialCommInt link = new SerialCommInt( "loop1", 64, "test" );
    link.open();
    byte[] out = "AB;CD".getBytes();
    assertEquals( 5, link.send( out, out.length, 1000 ) );
    // The result runs up to and including the delimiter and leaves "CD" in the buffer. With no
    // further ';', the call gives null after its timeout.
    assertArrayEquals( "AB;".getBytes(), link.receiveUntilDelim( (byte)';', 2000 ) );
    assertNull( link.receiveUntilDelim( (byte)';', 300 ) );
    byte[] in = new byte[4];
    // receive returns how many bytes it got, here 2 of the 4 asked for.
    assertEquals( 2, link.receive( in, 4, 300 ) );
    assertEquals( "CD", new String( in, 0, 2 ) );

    link.close();
    try {
      // After close, both receive and send throw CommExc.
      link.receive( in, 1, 100 );
      fail( "receive on a closed link" );
    }
    catch ( CommExc e ) {}
    try {
      link.send( out, 1, 100 );
      fail( "send on a closed link" );
    }
    catch ( CommExc e ) {}
  }
}
