/*
 * Compiles a small Hello class into a temporary folder with the system Java compiler. It then
 * loads the class by name through an ExtClass subclass and calls greet by reflection. A class name
 * that is not there must make the constructor throw ClassLoaderExc.
 */
package bird.reflect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtClassTest {

  /** A caller's subclass, binding the loaded class's greet method. */
  static class Greeter extends ExtClass {
    Greeter( String className, URL location ) throws ClassLoaderExc {
      super( className, location );
    }

    /**
     * ExtClass calls this itself, since greet_ is set by the time greet runs. Wrapping
     * NoSuchMethodException as ClassLoaderExc reports a missing method through the loader's own
     * exception.
     */
    protected void loadMethods() throws ClassLoaderExc {
      try {
        greet_ = getClassInst().getMethod( "greet" );
      }
      catch ( NoSuchMethodException e ) {
        throw new ClassLoaderExc( e );
      }
    }

    String greet() throws Exception {
      // getInst gives the loaded instance to call the method on.
      return (String)greet_.invoke( getInst() );
    }

    private Method greet_;
  }

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  @Test
  public void loadsANamedClassFromAFolderURLAndBindsItsMethods() throws Exception {
    File src = tmp_.newFile( "Hello.java" );
    Files.write( src.toPath(), "public class Hello { public String greet() { return \"hello\"; } }".getBytes() );
    // A result of 0 means success. Without -d, Hello.class is written next to the source, in the
    // folder the URL points at.
    assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, src.getPath() ) );

    Greeter greeter = new Greeter( "Hello", tmp_.getRoot().toURI().toURL() );
    assertEquals( "Hello", greeter.getClassName() );
    assertEquals( "hello", greeter.greet() );
  }

  @Test( expected = ClassLoaderExc.class )
  public void aNameThatIsNotThereIsAClassLoaderExc() throws Exception {
    new Greeter( "Missing", tmp_.getRoot().toURI().toURL() );
  }
}
