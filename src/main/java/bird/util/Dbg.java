package bird.util;

import java.io.PrintStream;

public class Dbg {
  
  /** Get/instantiate singleton instance */
  public static synchronized Dbg getInst() {
    if ( inst_ == null )
      inst_ = new Dbg();
    
    return inst_;
  }
  
  
  /** Constructor */
  private Dbg() {
   // Nothing for these diags at this moment 
  }
  
  
  /** Init to System.out */
  public void init( int enabledLvl ) {
    out_ = System.out;
    level_ = enabledLvl;
  }
  
  
  /** Init by providing output stream */
  public void init( PrintStream out, int enabledLvl ) {
    out_ = out;
    level_ = enabledLvl;
  }
  
  
  /** Prints string to output stream */
  public void log( String str, int lvl ) {
    // Prints only when the message level is at or below the enabled level, and LVL_NONE silences
    // all output; nothing prints before init.
    if ( ( lvl <= level_ ) && ( level_ > LVL_NONE ) && ( out_ != null ) ) {
      // The thread name prefix helps separate interleaved output from several threads.
      String thread = Thread.currentThread().getName();
      out_.println( thread + "-->" + str );
      out_.flush();
    }
  }
  
  
  /** Prints char to output stream */
  public void logChar( char ch, int lvl ) {
    if ( ( lvl <= level_ ) && ( level_ > LVL_NONE ) && ( out_ != null ) ) {
      // Unlike log, this adds no prefix and does not flush.
      out_.print( ch );
    }
  }
  
  
  /** Return print stream */
  public PrintStream getPrintStream() {
    return out_;
  }
  
  
  // Member vars
  private static Dbg inst_ = null;
  private int level_ = LVL_NONE;
  private PrintStream out_;
  
  /**
   * These constants are public and not final, so any caller can change them.
   */
  public static int LVL_NONE = 0;
  public static int LVL_SYS = 1;
  public static int LVL_FULL = Integer.MAX_VALUE;
  
}
