package javax.comm;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Java Communications API's port identifier, with only the members that
 * bird.comm.SerialCommInt calls. Its serial ports are the comma-separated names in the system
 * property javax.comm.ports; each is a loopback plug (see SerialPort).
 */
public class CommPortIdentifier {

  public static final int PORT_SERIAL = 1;

  public static synchronized Enumeration getPortIdentifiers() {
    for ( String name : System.getProperty( "javax.comm.ports", "" ).split( "," ) ) {
      if ( name.length() > 0 && !ports_.containsKey( name ) )
        ports_.put( name, new CommPortIdentifier( name ) );
    }
    return java.util.Collections.enumeration( ports_.values() );
  }

  private CommPortIdentifier( String name ) {
    name_ = name;
  }

  public int getPortType() {
    return PORT_SERIAL;
  }

  public String getName() {
    return name_;
  }

  public synchronized boolean isCurrentlyOwned() {
    return owner_ != null;
  }

  /** Marks the port owned until the returned port is closed. */
  public synchronized SerialPort open( String owner, int timeout ) {
    // Never checks ownership or waits out the timeout, unlike the real API's PortInUseException.
    owner_ = owner;
    return new SerialPort( this );
  }

  synchronized void release() {
    owner_ = null;
  }

  private static final Map<String, CommPortIdentifier> ports_ = new LinkedHashMap<String, CommPortIdentifier>();

  private final String name_;
  private String owner_ = null;
}
