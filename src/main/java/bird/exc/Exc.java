package bird.exc;

/** Base exception for bird package */
public class Exc
extends Exception {
  
  /** Basic constructor */
  public Exc() {
    // Checked exception, so every method that throws a subclass must declare it or catch it.
    super();
  }
 
  /** Construct with message */
  public Exc( String msg ) {
    super( msg );
  }
 
  /** Construct with message and root cause */
  public Exc( String msg, Throwable rootCause ) {
    super( msg, rootCause );
  }

  /** Construct with root cause */
  public Exc( Throwable rootCause ) {
    super( rootCause );
  }
  
}
