/*
 * Sends a made-up KEY_TYPED event to every key listener on a field and counts the key as dropped
 * when a listener consumed the event. This checks the digit filter and the hex filter, and the
 * length cap at the column count.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bird.gui.NumericTextField;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

/**
 * Which typed keys NumericTextField and the MAC address fields drop, and their cap at the
 * column count.
 */
public class TypedKeysTest
{
	@Test
	public void numericTextFieldTakesDigitsUpToItsColumns()
	{
		NumericTextField field = new NumericTextField("", 3);
		assertTrue(isDropped(field, 'a'));
		assertFalse(isDropped(field, '5'));
		field.setText("123");
		assertTrue(isDropped(field, '4'));
		assertFalse(isDropped(field, '\b'));
		// The test expects the key through when all the text is selected, even though the field
		// already holds three characters.
		field.selectAll();
		assertFalse(isDropped(field, '4'));
	}

	@Test
	public void macTextFieldTakesHexDigitsUpToItsColumns()
	{
		macTextField field = new macTextField("", 2);
		assertFalse(isDropped(field, 'a'));
		assertFalse(isDropped(field, 'F'));
		assertFalse(isDropped(field, '9'));
		assertTrue(isDropped(field, 'g'));
		assertTrue(isDropped(field, ':'));
		field.setText("FF");
		assertTrue(isDropped(field, 'A'));
		// Control characters such as tab are not dropped, even when the field is full.
		assertFalse(isDropped(field, '\t'));
	}

	/**
	 * The listeners are called directly, so the field needs no window and no focus.
	 */
	private static boolean isDropped(Component field, char ch)
	{
		KeyEvent evt = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch);
		for(KeyListener l : field.getKeyListeners())
		{
			l.keyTyped(evt);
		}
		return evt.isConsumed();
	}
}
