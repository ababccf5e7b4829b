package bird.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
 * Limits input of <code>JTextField</code> to numeric digits only.
 */
public class NumericTextField
  extends JTextField
  implements KeyListener 
  {
  /**
   * Constructs a <code>NumericTextField</code> with no text, and a default width.
   */
  public NumericTextField() {
    this("");
  }


  /**
   * Constructs a <code>NumericTextField</code> to hold a specific number of columns,
   * and with a default width.
   * 
   * @param columns number of columns to hold in the text field.
   */
  public NumericTextField(int columns) {
    this("", columns);
  }


  /**
   * Constructs a <code>NumericTextField</code> to initialize its content, but with a
   * default width.
   * 
   * @param str the initializing content.
   */
  public NumericTextField(String str) {
    this(str, DEFAULT_WIDTH);
  }


  /**
   * Constructs a <code>NumericTextField</code> to initialize its content, and separately
   * specify the number of columns.
   * 
   * @param str the initializing content.
   * @param colms specifies the number of columns to hold in the text field.
   */
  public NumericTextField(String str, int colms) {
    super(str, colms);
    addKeyListener(this);
  }


  /**
   * Backspace, enter, tab and delete pass through unfiltered; all other non-digits are dropped.
   */
  public void keyTyped(KeyEvent evt) {
    char ch = evt.getKeyChar();
    switch (ch) {
      case BS_CHAR:
      case LF_CHAR:
      case TAB_CHAR:
      case DEL_CHAR:
        break;
      default:
        if (!Character.isDigit(ch)) {
          evt.consume();
        }
        else {
          // When text is selected, the typed digit replaces it, so the length cap is skipped.
          if (getSelectedText() == null) { // Check for max characters
            // Uses the column count as the maximum number of characters, e.g. 3 columns allows at
            // most 3 digits.
            if (getText().length() > (getColumns() - 1)) {
              evt.consume();
            }
          }
        }
        break;
    }
  }


  public void keyPressed(KeyEvent evt) {}


  public void keyReleased(KeyEvent evt) {}


  // Constants
  private static final int BS_CHAR = 8;
  private static final int LF_CHAR = 10;
  private static final int TAB_CHAR = 9;
  private static final int DEL_CHAR = 127;

  private static final int DEFAULT_WIDTH = 30;
}
