/*
 * Checks PwrConv's conversions between power, rho, VSWR and return loss on values worked by hand,
 * and what each gives at the ends of its range.
 */
package bird.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PwrConvTest {

  @Test
  public void conversionsOnKnownValues() {
    // Worked examples: sqrt(25/100) = 0.5, (1 + 0.5)/(1 - 0.5) = 3, 20·log10(0.1) = -20, and 1 W
    // is 30 dBm.
    assertEquals( 0.5, PwrConv.compRho( 100, 25 ), E );
    assertEquals( 30.0, PwrConv.Watts2dBm( 1 ), E );
    assertEquals( 0.5, PwrConv.mRho2Rho( 500 ), E );
    assertEquals( 3.0, PwrConv.Rho2VSWR( 0.5 ), E );
    assertEquals( -20.0, PwrConv.Rho2RL( 0.1 ), E );
    assertEquals( 0.5, PwrConv.VSWR2Rho( 3 ), E );
    assertEquals( -6.0206, PwrConv.VSWR2RL( 3 ), 1e-4 );
    assertEquals( 0.1, PwrConv.RL2Rho( -20 ), E );
    assertEquals( 1.1 / 0.9, PwrConv.RL2VSWR( -20 ), E );
    assertEquals( 75.0, PwrConv.calcTransPwr( 100, 25 ), E );
  }

  @Test
  public void limits() {
    assertEquals( 1.0, PwrConv.compRho( 0, 5 ), E );
    assertEquals( 0.0, PwrConv.calcTransPwr( 0, 5 ), E );
    assertEquals( -60.0, PwrConv.Watts2dBm( 0 ), E );
    // Where rho 1 would make VSWR infinite, 99.99 is expected. A negative rho gives the minimum
    // VSWR of 1.
    assertEquals( 99.99, PwrConv.Rho2VSWR( 1.0 ), E );
    assertEquals( 1.0, PwrConv.Rho2VSWR( -0.5 ), E );
    assertEquals( 0.0, PwrConv.VSWR2Rho( 0.5 ), E );
    assertEquals( -60.0, PwrConv.Rho2RL( 0 ), E );
    assertEquals( 0.99999, PwrConv.RL2Rho( 10 ), E );
  }

  private static final double E = 1e-9;
}
