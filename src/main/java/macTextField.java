/*
 * AWT text field that accepts only hexadecimal digits. It listens to its own key events, and
 * keyTyped consumes any other typed character, lets Enter, Delete, Tab and Backspace through, and
 * stops input at the column count.
 */
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class macTextField extends TextField implements KeyListener {

	public macTextField()  {
		
		this("", 30);
		
	}

	public macTextField(int ncols)  {
		
		this("", ncols);
		
	}

	public macTextField(String text)  {
		
		this(text, 30);
		
	}

	public macTextField(String text, int ncols)  {
		
		super(text, ncols);

		addKeyListener(this);
		
	}
	
	public void keyPressed(KeyEvent k)  {
		
	}
	
	public void keyReleased(KeyEvent k)  {
	
	}

	public void keyTyped(KeyEvent k)  {
	
		char key = k.getKeyChar();
	
		switch (key)  {

			case KeyEvent.VK_ENTER : 
			case KeyEvent.VK_DELETE :
			case KeyEvent.VK_TAB :
			case KeyEvent.VK_BACK_SPACE :
			
				break;
				
			default :

				// allow only hex numbers
				if ((Character.isDigit(key)) || 
				    (key == 'a') || (key == 'A') ||  
				    (key == 'b') || (key == 'B') ||  
				    (key == 'c') || (key == 'C') ||  
				    (key == 'd') || (key == 'D') ||  
				    (key == 'e') || (key == 'E') ||  
				    (key == 'f') || (key == 'F'))  {
					
					// With no selection, a hex key is consumed once the text already holds
					// getColumns() characters, for example 30 of 30. With a selection, the whole
					// text is cleared, not just the selected part, and the key is not consumed.
					if (getSelectedText().length() == 0)  {
						if (getText().length() > (getColumns() - 1))
							k.consume();
					}
					else  {
						setText("");
					}
					
				}
				else  { 
					k.consume();
				}
				
				break;
				
		}
		
	} 
	
}
