package bird.reflect;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Provides dynamic methods for making connections to externally provided distributed
 * objects. The URL is specified in the constructor. The java methods to be used are
 * defined in another (extended) class.
 */

public abstract class ExtClass {
 
  /** Initialize this */
  protected ExtClass( String className, URL location ) 
  	throws ClassLoaderExc {
    // Any failure, whether a bad URL, a missing class, no public no-arg constructor, or an error
    // in loadMethods, is rethrown as ClassLoaderExc.
    try {
      class_ = null;
      inst_ = null;

      // Create URL class loader based on URL of the remote distributed object provided
      URL[] cp = new URL[1];
      cp[0] = location;
      ClassLoader cl =
      URLClassLoader.newInstance( cp );
      class_ = cl.loadClass( className );
      
      inst_ = class_.newInstance();
      // Called from the constructor, so a subclass's own field initializers have not run yet when
      // loadMethods executes.
      loadMethods();
    }
    catch( Exception exc ) {
      throw new ClassLoaderExc( exc );
    }
  }
  

  /** Initialize this with a parent class loader */
  protected ExtClass( String className, URL location, ClassLoader parent ) 
  	throws ClassLoaderExc {
    try {
      class_ = null;
      inst_ = null;

      // Create URL class loader based on URL of the remote distributed object provided
      URL[] cp = new URL[1];
      cp[0] = location;
      ClassLoader cl =
        URLClassLoader.newInstance( cp, parent );
      class_ = cl.loadClass( className );
      
      inst_ = class_.newInstance();
      loadMethods();
    }
    catch( Exception exc ) {
      throw new ClassLoaderExc( exc );
    }
  }  
  
  
  /** Return the class name of this loader */
  public final String getClassName() {
    // Returns an empty string when no class is loaded.
    return ( ( class_ != null ) ? class_.getName() : "" );
  }
  
  
  /** Return the currently loaded class */
  protected final Class getClassInst() {
    return class_;
  }
  
  
  /** Return the currently loaded instance */
  protected final Object getInst() {
    return inst_;
  }
  
  
  /** Loads methods of the remote class for use */
  protected abstract void loadMethods() throws ClassLoaderExc;
    

  // Communications class and instance
  private Class class_ = null;
  private Object inst_ = null;

}
