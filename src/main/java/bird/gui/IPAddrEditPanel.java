package bird.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Provides a convenient input for IP addresses */
public class IPAddrEditPanel
extends JPanel {
    
  /** Construct */
  public IPAddrEditPanel() {
    // The layout is fetched back from the panel so constraints can be set on the same
    // GridBagLayout instance.
    super( new GridBagLayout() );
    GridBagLayout gbl = (GridBagLayout)getLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = 0;
    gbc.gridx = 0;
    
    // Construct text fields
    tfIPFields_ = new NumericTextField [NUM_FIELDS];
    // gridx is incremented before each add, so fields and dot labels occupy columns 1 to 7 with
    // column 0 left empty.
    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      // Three columns also caps typed input at three digits, through NumericTextField's
      // column-based limit.
      tfIPFields_[i] = new NumericTextField( "", 3 );
      ++gbc.gridx;
      gbl.setConstraints( tfIPFields_[i], gbc );
      add( tfIPFields_[i] ); 
      
      // Separator
      if ( i < ( NUM_FIELDS - 1 ) ) {
        JLabel label = new JLabel( "." );
        ++gbc.gridx;
        gbl.setConstraints( label, gbc );
        add( label ); 
      }      
    }
  }

  
  /** Get the string contained in the panel */
  public String getText() {
    String str = "";

    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      String s = tfIPFields_[i].getText();

      // Make sure entire string is formated with leading zeros
      if ( ( s == null ) || ( s.equals( "" ) ) || ( s.length() > 3 ) )
        s = "000";
      else {
        // Left-pads each part to three digits, e.g. "7" becomes "007", so getText always yields
        // the EMPTY_IP layout.
        for ( int j = s.length(); j < 3; ++j ) {
          s = "0" + s;
        }
      }
      str = str + s;

      if ( i < ( NUM_FIELDS - 1 ) )
        str = str + ".";
    }
    
    return str;
  }
  
  
  /** Set the string for the panel */
  public void setText( String ip ) {
    int pos1 = 0;
    int pos2 = 0;
    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      // With fewer than four dot-separated parts, the loop breaks early and the remaining fields
      // keep their previous text.
      pos2 = ip.indexOf( '.', pos1 );
      if ( pos2 == -1 )
        pos2 = ip.length();
      
      // Read string character
      String ch = ip.substring( pos1, pos2 );
      // Any part that is non-numeric or longer than three characters is shown as "0".
      if ( !isIPStrDivValid( ch ) )
        ch = "0";
      
      // This removes any leading zeros except the last zero
      while( ( ch.length() <= 3 ) && ( ch.length() > 1 ) &&
             ( ch.startsWith( "0" ) ) ) {
        // Strips leading zeros but keeps one digit, e.g. "007" becomes "7" and "000" becomes "0".
        ch = ch.substring( 1 );
      }
      tfIPFields_[i].setText( ch );
      
      pos1 = ( pos2 + 1 );
      if ( pos1 >= ip.length() )
        break;
    }
  }


  /** Set the panel enabled or disabled */
  public void setEnabled( boolean enabled ) {
    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      tfIPFields_[i].setEnabled( enabled );
    }
  }
  
  
  /** Request focus for the panel */
  public void requestFocus() {
    tfIPFields_[0].requestFocus();    
  }
  
  
  /** Return individual address fields as integers */
  public void getFields( int[] fields ) {
    if ( ( fields == null ) || ( fields.length < NUM_FIELDS ) )
      return;
    
    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      String s = tfIPFields_[i].getText();
      // An empty field counts as 0; digits only can reach here because NumericTextField filters
      // typed keys.
      fields[i] = ( ( s.length() > 0 ) ? Integer.parseInt( s ) : 0 );
    }
  }
  
  
  /**
   *  Validates an IP address 
   *  Returns:
   *    true  If address is valid
   *    false If address is not valid
   */
  private static boolean isIPStrDivValid( String ip ) {
    boolean bValid = false;
    
    // An empty string passes as valid, since the digit loop never runs.
    if ( ( ip != null ) && ( ip.length() <= 3 ) ) {
      bValid = true;
      for ( int i = 0; i < ip.length(); ++i ) {
        if ( !Character.isDigit( ip.charAt( i ) ) ) {
          bValid = false;
          break;
        }
      }
    }
    
    return bValid;
  }
  
  
  /** Format an IP address string */
  public static String formatIPStr( String ip ) {
    String str = "";
    
    int pos1 = 0;
    int pos2 = 0;
    for ( int i = 0; i < NUM_FIELDS; ++i ) {
      pos2 = ip.indexOf( '.', pos1 );
      if ( pos2 == -1 )
        pos2 = ip.length();
      
      // Read string character
      String ch = ip.substring( pos1, pos2 );
      
      // Make sure entire string is formated with leading zeros
      if ( ( ch == null ) || ( ch.equals( "" ) ) || ( ch.length() > 3 ) )
        ch = "000";
      else {
        // Padding happens before validation, so a non-digit part such as "a" becomes "00a" and is
        // then replaced with "000".
        for ( int j = ch.length(); j < 3; ++j ) {
          ch = "0" + ch;
        }
      }
      
      // Ensure valid IP address string character
      if ( !isIPStrDivValid( ch ) )
        ch = "000";
      
      str = str + ch;
      
      if ( i < ( NUM_FIELDS - 1 ) )
        str = str + ".";
      
      pos1 = ( pos2 + 1 );
      // Stops once the input is used up; a short input then gives a shorter result, which the
      // length check below resets.
      if ( pos1 >= ip.length() )
        break;
    }
    
    // Ensure IP address is properly formatted 
    if ( str.length() != EMPTY_IP.length() )
      str = EMPTY_IP;
    
    return str;
  }
  
  
  private NumericTextField tfIPFields_[] = null;
  
  public static final int NUM_FIELDS = 4;
  
  public static final String EMPTY_IP = "000.000.000.000";
    
}
