/*
 * Checks CircBuf's byte queue: FIFO order when writes wrap round, dropping the oldest byte when
 * full, and finding, peeking and clearing counted from the head.
 */
package bird.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CircBufTest {

  @Test
  public void fifoOrderAcrossTheWrap() {
    CircBuf buf = new CircBuf( 4 );
    buf.addElements( new byte[] { 1, 2, 3 }, 3 );
    byte[] out = new byte[4];
    // Taking 2 of the bytes 1, 2, 3 leaves 3. Adding 4, 5, 6 wraps round to fill all four slots,
    // so asking for 9 gives only the 4 held.
    assertEquals( 2, buf.getElements( out, 2 ) );
    buf.addElements( new byte[] { 4, 5, 6 }, 3 );
    assertEquals( 4, buf.getElements( out, 9 ) );
    assertArrayEquals( new byte[] { 3, 4, 5, 6 }, out );
  }

  @Test
  public void theOldestByteIsDroppedWhenFull() {
    CircBuf buf = new CircBuf( 3 );
    // Five bytes go into three slots, so 1 and 2 are pushed out.
    assertEquals( 3, buf.addElements( new byte[] { 1, 2, 3, 4, 5 }, 5 ) );
    assertEquals( 3, buf.getLength() );
    byte[] out = new byte[3];
    buf.getElements( out, 3 );
    assertArrayEquals( new byte[] { 3, 4, 5 }, out );
  }

  @Test
  public void findElementAndPeekAtCountFromTheHead() {
    CircBuf buf = new CircBuf( 4 );
    buf.addElements( new byte[] { 1, 2, 3 }, 3 );
    buf.getElements( new byte[2], 2 );
    buf.addElements( new byte[] { 7, 8 }, 2 );
    // Once 1 and 2 are taken the contents are 3, 7, 8, so 8 sits at index 2 and 1 is not found.
    assertEquals( 2, buf.findElement( (byte)8 ) );
    assertEquals( CircBuf.BUFF_ERR, buf.findElement( (byte)1 ) );
    assertEquals( 7, buf.peekAt( 1 ) );
    // -1 and 3, one past the last of the three bytes, must both throw.
    for ( int index : new int[] { -1, 3 } ) {
      try {
        buf.peekAt( index );
        fail( "peekAt " + index );
      }
      catch ( IndexOutOfBoundsException e ) {}
    }
  }

  @Test
  public void partialClearRemovesFromTheHead() {
    CircBuf buf = new CircBuf( 8 );
    buf.addElements( new byte[] { 1, 2, 3, 4 }, 4 );
    buf.clear( false, 2 );
    assertEquals( 2, buf.getLength() );
    assertEquals( 3, buf.peekFront() );
    buf.clear( false, 10 );
    assertEquals( 0, buf.getLength() );
  }
}
