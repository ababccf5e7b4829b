package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the Java Communications API's serial port, with only the members that
 * bird.comm.SerialCommInt calls: a loopback plug, whatever is written to it comes back to be
 * read.
 */
public class SerialPort {

  SerialPort( CommPortIdentifier id ) {
    id_ = id;
    try {
      in_ = new PipedInputStream( 4096 );
      out_ = new PipedOutputStream( in_ );
    }
    catch ( IOException e ) {
      throw new IllegalStateException( e );
    }
  }

  /**
   * Ignores the settings; the real port applies them or throws.
   */
  public void setSerialPortParams( int baud, int dataBits, int stopBits, int parity ) {
  }

  public InputStream getInputStream() {
    return in_;
  }

  public OutputStream getOutputStream() {
    return out_;
  }

  public void close() {
    try {
      out_.close();
      in_.close();
    }
    catch ( IOException e ) {}
    id_.release();
  }

  private final CommPortIdentifier id_;
  private final PipedInputStream in_;
  private final PipedOutputStream out_;
}
