/*
 * Checks that IPAddrEditPanel pads each part to three digits, and that parts such as "x" or "2222"
 * come back as 000. formatIPStr and getFields are checked as well.
 */
package bird.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPAddrEditPanelTest {

  @Test
  public void setTextShowsEachPartAndGetTextPadsThem() {
    IPAddrEditPanel panel = new IPAddrEditPanel();
    panel.setText( "192.168.001.7" );
    assertEquals( "192.168.001.007", panel.getText() );
    panel.setText( "10.x.2222.3" );
    assertEquals( "010.000.000.003", panel.getText() );
  }

  @Test
  public void formatIPStrOnGoodShortAndNonNumericInput() {
    assertEquals( "001.002.003.004", IPAddrEditPanel.formatIPStr( "1.2.3.4" ) );
    // With fewer than four parts the whole result is EMPTY_IP, while one bad part only zeroes that
    // part.
    assertEquals( IPAddrEditPanel.EMPTY_IP, IPAddrEditPanel.formatIPStr( "1.2" ) );
    assertEquals( "001.000.003.004", IPAddrEditPanel.formatIPStr( "1.a.3.4" ) );
  }

  @Test
  public void getFieldsGivesTheMaskAsTheSearchUsesIt() {
    IPAddrEditPanel panel = new IPAddrEditPanel();
    panel.setText( "255.255.252.0" );
    int[] fields = new int[4];
    panel.getFields( fields );
    assertArrayEquals( new int[] { 255, 255, 252, 0 }, fields );
    // An array shorter than four is left unchanged.
    int[] tooShort = { 9 };
    panel.getFields( tooShort );
    assertArrayEquals( new int[] { 9 }, tooShort );
  }
}
