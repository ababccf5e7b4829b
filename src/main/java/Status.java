import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The status area at the bottom of each window. log() starts a new message and append() adds
 * to the current one; both may be called from any thread.
 */
public class Status
{
	public static synchronized Status getInst()
	{
		if(inst_ == null)
		{
			inst_ = new Status();
		}
		return inst_;
	}

	public JComponent createGUI()
	{
		// createGUI() must run before log, append or addKeyListener, which all use text_.
		text_ = new JTextArea(5, 30);
		text_.setEditable(false);
		text_.setLineWrap(true);
		return new JScrollPane(text_, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public void addKeyListener(KeyListener listener)
	{
		text_.addKeyListener(listener);
	}

	public void log(String msg)
	{
		show(msg, true);
	}

	public void append(String msg)
	{
		show(msg, false);
	}

	private void show(final String msg, final boolean isNewMsg)
	{
		// Every change goes through the event thread. This is what lets log and append be called
		// from any thread and keeps messages in call order.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String text = text_.getText();
				// A new message starts on its own line unless the area is empty or already ends in
				// a newline.
				if(isNewMsg && text.length() > 0 && !text.endsWith("\n"))
				{
					text_.append("\n");
				}
				text_.append(msg);
				// Moving the caret to the end keeps the latest text scrolled into view.
				text_.setCaretPosition(text_.getDocument().getLength());
			}
		});
	}

	private static Status inst_ = null;

	private JTextArea text_;
}
