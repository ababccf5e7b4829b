/*
 * Points the shared Dbg at an in-memory stream with LVL_SYS enabled. A LVL_FULL message must print
 * nothing, and a LVL_SYS one must end in "-->" followed by the text.
 */
package bird.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DbgTest {

  @Test
  public void aMessageAboveTheEnabledLevelPrintsNothing() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Dbg.getInst().init( new PrintStream( out, true ), Dbg.LVL_SYS );
    Dbg.getInst().log( "detail", Dbg.LVL_FULL );
    assertEquals( "", out.toString() );
    Dbg.getInst().log( "system", Dbg.LVL_SYS );
    assertTrue( out.toString().endsWith( "-->system" + System.lineSeparator() ) );
  }
}
