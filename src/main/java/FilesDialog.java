/*
 * Builds a modal form from two pairs of parallel arrays: one text field per path key and one check
 * box per flag key, each filled from SetupProperties and named after its key. OK copies every
 * editor back into the shared SetupProperties in memory and then closes. Cancel and the close box
 * only dispose. Nothing here writes the settings file.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that edits the file settings; OK puts them into SetupProperties, Cancel changes
 * nothing.
 */
public class FilesDialog extends JDialog implements ActionListener
{
	public FilesDialog(Frame owner, String title)
	{
		// Passing true makes the dialog modal, so a caller's setVisible(true) does not return
		// until the dialog is disposed.
		super(owner, title, true);

		// Zero rows lets the grid add one row for each label and editor pair, two columns wide.
		JPanel fieldsPanel = new JPanel(new GridLayout(0, 2, 4, 4));
		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		for(int i = 0; i < PATH_KEYS_.length; ++i)
		{
			fieldsPanel.add(new JLabel(PATH_LABELS_[i]));
			// A key missing from the settings shows as an empty field.
			pathFields_[i] = new JTextField(SetupProperties.getInst().getProperty(PATH_KEYS_[i], ""), 25);
			// Naming the editor after its key lets code find it by settings key, as the tests'
			// editFiles does.
			pathFields_[i].setName(PATH_KEYS_[i]);
			fieldsPanel.add(pathFields_[i]);
		}
		for(int i = 0; i < FLAG_KEYS_.length; ++i)
		{
			fieldsPanel.add(new JLabel(FLAG_LABELS_[i]));
			// Only "true", in any case, ticks the box; a missing key gives null, which
			// equalsIgnoreCase counts as false.
			flagBoxes_[i] = new JCheckBox("", "true".equalsIgnoreCase(SetupProperties.getInst().getProperty(FLAG_KEYS_[i])));
			flagBoxes_[i].setName(FLAG_KEYS_[i]);
			fieldsPanel.add(flagBoxes_[i]);
		}

		JPanel btnPanel = new JPanel();
		btnOK_ = new JButton("OK");
		btnOK_.addActionListener(this);
		btnPanel.add(btnOK_);
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);
		btnPanel.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent evt)
	{
		// Any other source, which here is Cancel, skips the copy and only disposes.
		if(evt.getSource() == btnOK_)
		{
			for(int i = 0; i < PATH_KEYS_.length; ++i)
			{
				SetupProperties.getInst().setProperty(PATH_KEYS_[i], pathFields_[i].getText());
			}
			for(int i = 0; i < FLAG_KEYS_.length; ++i)
			{
				SetupProperties.getInst().setProperty(FLAG_KEYS_[i], Boolean.toString(flagBoxes_[i].isSelected()));
			}
		}
		dispose();
	}

	/**
	 * Each key array is indexed alongside its label array, so each pair must have the same length
	 * and order.
	 */
	private static final String[] PATH_KEYS_ = {"firmware", "intFirmware", "webIn", "webOutDir"};
	private static final String[] PATH_LABELS_ = {"Firmware file:", "Intermediate firmware file:", "Web content archive:", "Web output folder:"};
	private static final String[] FLAG_KEYS_ = {"isFirmwareEnabled", "isIntFirmwareEn", "isWebContentEnabled"};
	private static final String[] FLAG_LABELS_ = {"Upload firmware", "Use intermediate firmware", "Upload web content"};

	private JTextField[] pathFields_ = new JTextField[PATH_KEYS_.length];
	private JCheckBox[] flagBoxes_ = new JCheckBox[FLAG_KEYS_.length];
	private JButton btnOK_;
}
