package bird.reflect;

import bird.exc.Exc;

/**
 * Exception class extended from <code>Exc</code> which is thrown when trying to load
 * a class dynamically using a class loader.
 */

public class ClassLoaderExc
  extends Exc 
  {
  public ClassLoaderExc( Throwable rootCause ) {
    // Wraps whatever failure occurred while loading or instantiating the class.
    super( rootCause );
  }
}
