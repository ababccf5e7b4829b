package bird.util;

/** Circular buffer used for implementing a circular, FIFO queue */
public class CircBuf {
  // Error return
  public static final int BUFF_ERR = -1;


  /** Constructor. */
  public CircBuf( int size ) {
    buf_ = new byte[size];
    size_ = size;
    length_ = 0;
    i_tail_ = 0;
    i_head_ = 0;

    // Clear the buffer
    for ( int i = 0; i < size_; ++i )
      buf_[i] = 0;
  }


  /** Add elements to the buffer, dropping the oldest ones on overflow. Returns
      the number of elements added, at most the buffer size. */
  public synchronized int addElements( byte[] elements, int numElements ) {
    for ( int i = 0; i < numElements; ++i ) {
      push( elements[i] );
    }

    // Reports at most size_ because older bytes pushed in this same call are overwritten once the
    // buffer is full.
    return Math.min( numElements, size_ );
  }
  
  
  /** Push a single element into the buffer */
  public synchronized void pushElement( byte element ) {
    push( element );
  }

  
  /** Reads elements from the buffer in a fifo fashion. Returns number of
      elements read. */
  public synchronized int getElements( byte[] elements, int numElements ) {
    // Reads no more than the bytes held; the caller's array must hold at least this many entries.
    numElements = Math.min( numElements, length_ );
    for ( int i = 0; i < numElements; ++i ) {
      elements[i] = pop();
    }

    return numElements;
  }
  
  
  /** Returns a single element from the head of the buffer */
  public synchronized byte popElement() {
    // Popping an empty buffer returns 0, since cleared slots are zeroed, and does not throw.
    return pop();
  }

  
  /** Returns the front element in the queue without removing it */
  public synchronized byte peekFront() {
    // Returns 0 when the buffer is empty, which looks the same as a stored zero byte.
    return buf_[i_head_];
  }
  
  /** Returns the element at the specified index without removing elements */
  public synchronized byte peekAt( int index ) {

    if (( index < 0) || (index >= length_))
      throw new IndexOutOfBoundsException();

    // Walks forward from the head with wraparound, e.g. size 4, head 3, index 2 gives slot 1.
    int i = i_head_;
    for (int k=0; k < index; k++)
        i = incIndex( i , size_ );
    return buf_[i];
  }

  
  /** Clears buffer. Can clear all or partial set of elements. Partial clearing
      removes from the head of the buffer. */
  public synchronized void clear( boolean all, int numElements ) {

    if ( all ) {
      // Clear the buffer
      for ( int i = 0; i < size_; ++i )
        buf_[i] = 0;
      length_ = 0;
      i_tail_ = 0;
      i_head_ = 0;
    }

    else {
      // Partial clear removes from the head, up to the current length.
      numElements = Math.min( numElements, length_ );
      for ( int i = 0; i < numElements; ++i ) {
        pop();
      }
    }
  }


  /** Return current used length of the buffer */
  public synchronized int getLength() {
    return length_;
  }


  /** Return size of the buffer */
  public synchronized int getSize() {
    return size_;
  }


  /**
   * Find element in the buffer. Returns offset of the element in the buffer
   * from the head or BUFF_ERR if the element cannot be found.
   */
  public synchronized int findElement( byte element ) {
    int retVal = BUFF_ERR;
    try {
      int i = i_head_;
      for ( int n = 0; n < length_; ++n ) {
        if ( element == buf_[i] ) {
          retVal = n;
          break;
        }
        i = incIndex( i, size_ );
      }
    }
    catch ( Exception exc ) {
      retVal = BUFF_ERR;
    }

    return retVal;
  }


  /** Add a single byte */
  protected void push( byte b ) {

    // Shift out oldest element
    if ( length_ == size_ )
      pop();

    // Push in new element
    buf_[i_tail_] = b;
    // When full, pop above has already reduced length_, so this restores it to size_.
    if ( length_ < size_ )
      ++length_;
    i_tail_ = incIndex( i_tail_, size_ );
  }


  /** Read a single byte */
  protected byte pop() {

    byte retVal = buf_[i_head_];
    buf_[i_head_] = 0;
    i_head_ = incIndex( i_head_, size_ );

    // Guarded so that popping an empty buffer never drives length_ below zero.
    if ( length_ > 0 )
      --length_;

    // Resets both indices once empty, so the next push starts again at slot 0.
    if ( length_ == 0 ) {
      i_tail_ = 0;
      i_head_ = 0;
    }

    return retVal;
  }


  private int incIndex( int index, int max ) {
    // Wraps to 0 at max, e.g. index 3 with max 4 gives 0.
    return( index + 1 < max ? index + 1 : 0 );
  }


  // Class member vars
  private byte buf_[];
  private int i_tail_;
  private int i_head_;
  private int length_;
  private int size_;
}
