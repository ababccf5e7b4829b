import bird.gui.IPAddrEditPanel;
import bird.util.Dbg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class BPMESetup extends JFrame implements ActionListener, WindowListener 
{
	public BPMESetup(String title)
	{
		// Frame init and close operation.
		super(title);

		// Start the Worker Thread
		workerTh_ = new WorkerThread(1);
		workerTh_.start();

		// Sub panel init
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createFilesPanel(),BorderLayout.NORTH);
		getContentPane().add(createNetworkPanel(),BorderLayout.CENTER);
		getContentPane().add(Status.getInst().createGUI(),BorderLayout.SOUTH);

		// Shift+Alt+F9 in the status area opens the files dialog. All other keys are consumed.
		Status.getInst().addKeyListener(new StatusKeyAdapter(this));

		// Closing is handled in windowClosing, so a running operation can be confirmed and
		// cancelled before the program exits.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		pack();
	} // End Constructor

	public void actionPerformed(ActionEvent evt)
	{
		String cmde = evt.getActionCommand();
		if(btnLaunchWebPg_.getActionCommand().equals(cmde))
		{
			handle_launchWebPage();
		}
		else if(btnSetupDefault_.getActionCommand().equals(cmde))
		{
			handle_setDefaultSettings();
		}
		else if(btnFindBPME_.getActionCommand().equals(cmde))
		{
			handle_findBPME();
		}
	} // End ActionPerformed

	public void windowClosing(WindowEvent evt)
	{
		boolean isReady = true;

		if(!isExecuting_)
		{
			isReady = true;
		}
		else
		{
			try
			{
				isReady = (JOptionPane.showConfirmDialog(this, "This will cancel the current operation!\nDo you wish to continue?",
														 "BPME Setup", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION);
			}
			catch(Exception e) {}
		}

		if(isReady)
		{
			/* First, cancel the operation
				 Second, tell worker thread stop
				 Note: this needs to occur in order, because
				 the worker thread may be waiting on
				 something and will see the ops cancelled (shouldn't
				 matter as we are closing all the comm objects).
			*/

			/* Cancel the operation */
			setOperationCanceled(true);

			/* Tell the worker thread to stop */
			workerTh_.setMustStop(true);
			workerTh_.wakeup();

			/* Close all the comm objects */
			closeUDP();

			// let worker thread die
			try{workerTh_.join(3000);} catch(Exception e){}

			dispose();
			System.exit(0);
		}
	} // End windowClosing

	public void windowClosed(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	public void computeCRCValues()
	{
		setWaitCursor();

		workerTh_.addCmd(new GUIWorkerCmd() {
			@Override
			public void execute() { computeCRCs(); }

			@Override
			public void onFinished() { restoreCursor(); }
			});
	} // End computeCRCValues

	private void computeCRCs()
	{
		String inFileStr;
		Status.getInst().log("Computing CRC values...");

		// firmware file & crc
		inFileStr = SetupProperties.getInst().getProperty("firmware");
		File firmwarefile = new File(inFileStr);

		// An empty path shows the unknown file name and a CRC of 0000. A missing key gives null,
		// so inFileStr.length() would throw.
		if(inFileStr.length() > 0)
		{
			lblFileNameFirmware_.setText(firmwarefile.getName());
			lblCRCFirmware_.setText(formatCRC16(computeCRC(firmwarefile)));
		}
		else
		{
			lblFileNameFirmware_.setText(TXT_UNKNOWN_FILE_NAME);
			lblCRCFirmware_.setText(formatCRC16(0));
		}
		// webIn file & crc
		inFileStr = SetupProperties.getInst().getProperty("webIn");
		File webfile = new File(inFileStr);
		// Compute the crc of the web contents
		if(inFileStr.length() > 0)
		{
			// Set file name and crc label to the web contents and crc
			lblFileNameWeb_.setText(webfile.getName());
			lblCRCWeb_.setText(formatCRC16(computeCRC(webfile)));
		}
		else
		{
			// No web content loaded, clear the labels.
			lblFileNameWeb_.setText(TXT_UNKNOWN_FILE_NAME);
			lblCRCWeb_.setText(formatCRC16(0));
		}

		Status.getInst().append("OK.\n");
	} // End computeCRCs

	private JPanel createFilesPanel()
	{
		JPanel filesPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		Font lblFont = new Font(null, Font.BOLD, 14);

		// filesPanel GUI Elements definitions
		gbc.insets = new Insets(2,2,2,2);
		gbc.weightx = 1.0;

		// [x,y,a,f]
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JLabel firmware = new JLabel("Firmware:");
		firmware.setForeground(COLOR_FG);
		filesPanel.add(firmware, gbc);

		gbc.gridx = 1;
		lblFileNameFirmware_ = new JLabel(TXT_UNKNOWN_FILE_NAME);
		lblFileNameFirmware_.setForeground(COLOR_FG);
		lblFileNameFirmware_.setFont(lblFont);
		filesPanel.add(lblFileNameFirmware_, gbc);

		gbc.gridx = 2;
		JLabel fwCRC = new JLabel("CRC:");
		fwCRC.setForeground(COLOR_FG);
		filesPanel.add(fwCRC, gbc);

		gbc.gridx = 3;
		lblCRCFirmware_ = new JLabel(formatCRC16(0));
		lblCRCFirmware_.setForeground(COLOR_FG);
		lblCRCFirmware_.setFont(lblFont);
		filesPanel.add(lblCRCFirmware_, gbc);
		// [/x,y,a,f]

		// [x,y,a,f]
		gbc.gridy = 1;
		gbc.gridx = 0;
		JLabel web = new JLabel("Web:");
		web.setForeground(COLOR_FG);
		filesPanel.add(web, gbc);

		gbc.gridx = 1;
		lblFileNameWeb_ = new JLabel(TXT_UNKNOWN_FILE_NAME);
		lblFileNameWeb_.setForeground(COLOR_FG);
		lblFileNameWeb_.setFont(lblFont);
		filesPanel.add(lblFileNameWeb_, gbc);

		gbc.gridx = 2;
		JLabel webCRC = new JLabel("CRC:");
		webCRC.setForeground(COLOR_FG);
		filesPanel.add(webCRC, gbc);

		gbc.gridx = 3;
		lblCRCWeb_ = new JLabel(formatCRC16(0));
		lblCRCWeb_.setForeground(COLOR_FG);
		lblCRCWeb_.setFont(lblFont);
		filesPanel.add(lblCRCWeb_, gbc);

		// Adjust borders and layouts now
		filesPanel.setBorder(BorderFactory.createTitledBorder("Files"));

		return filesPanel;
	} // End createFilesPanel();

	private JPanel createNetworkPanel()
	{
		JPanel networkPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(2,2,2,2);

		gbc.gridy = 0; gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		networkPanel.add(createFindBPMEPanel(), gbc);

		gbc.gridy = 1; gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel availIPs = new JLabel("BPMEs found on Network:");
		availIPs.setForeground(COLOR_FG);
		networkPanel.add(availIPs, gbc);

		// Add the JList
		gbc.gridy = 2; gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		availIPsList_ = new DefaultListModel();
		lbAvailIPs_ = new JList(availIPsList_);
		lbAvailIPs_.setVisibleRowCount(7);
		lbAvailIPs_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// add scroller
		JScrollPane scroller = new JScrollPane(lbAvailIPs_, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setPreferredSize(new Dimension(250,100));
		availIPsList_.addElement("This box will fill with the ip");
		availIPsList_.addElement("addresses and names of units");
		availIPsList_.addElement("on your network");
		lbAvailIPs_.setEnabled(false);

		networkPanel.add(scroller, gbc);

		gbc.gridy = 3; gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		networkPanel.add(createCtrlPanel(), gbc);

		// Add border
		networkPanel.setBorder(BorderFactory.createTitledBorder(""));

		return networkPanel;
	}

	private JPanel createFindBPMEPanel()
	{
		JPanel findBPMEPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets (2,2,2,2);

		gbc.gridy = 0; gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel subnetMask = new JLabel("Subnet Mask:");
		subnetMask.setForeground(COLOR_FG);
		findBPMEPanel.add(subnetMask, gbc);
		
		gbc.gridy = 0; gbc.gridx = 1;
		// Add the subnet mask field.
		ipSubnetMask_ = new IPAddrEditPanel();
		ipSubnetMask_.setText("255.255.252.0");
		findBPMEPanel.add(ipSubnetMask_, gbc);

		gbc.gridy = 0; gbc.gridx = 2;
		gbc.fill = GridBagConstraints.NONE;
		// Add the find BPMEs button here.
		btnFindBPME_ = new JButton("Find BPMEs");
		btnFindBPME_.addActionListener(this);
		btnFindBPME_.setActionCommand("btnFindBPME_Click");
		findBPMEPanel.add(btnFindBPME_, gbc);

		return findBPMEPanel;
	} // End createFindBPMEPanel

	private JPanel createCtrlPanel()
	{
		GridBagLayout ctrlPanGBLayout = new GridBagLayout();
		JPanel ctrlPanel = new JPanel(ctrlPanGBLayout);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(2,10,2,2);

		gbc.anchor = GridBagConstraints.EAST;
		btnSetupDefault_ = new JButton("Set Defaults");
		btnSetupDefault_.addActionListener(this);
		btnSetupDefault_.setActionCommand("btnSetupDefault_Click");
		ctrlPanel.add(btnSetupDefault_, gbc);

		btnLaunchWebPg_ = new JButton("Launch Unit Webpage");
		btnLaunchWebPg_.addActionListener(this);
		btnLaunchWebPg_.setActionCommand("btnLaunchWebPg_Click");
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		ctrlPanel.add(btnLaunchWebPg_, gbc);

		return ctrlPanel;
	} // createCtrlPanel

	/**
	 * Only the first nested caller saves the cursor, so the first restoreCursor call brings back
	 * the normal cursor even if several jobs are still queued.
	 */
	private synchronized void setWaitCursor()
	{
		if(oldCursor_ == null)
		{
			oldCursor_ = this.getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	} // End setWaitCursor

	private synchronized void restoreCursor()
	{
		if(oldCursor_ != null)
		{
			setCursor(oldCursor_);
		}
		oldCursor_ = null;
	} // End restoreCursor

	private boolean uploadWebandFirmware(InetAddress ip)
	{//====================================================================
	 // Uploads Webpage & firmware	
		String firmwareFileName = "";
		String intFirmwareFileName = "";

		try
		{
			SetupProperties.getInst().load();
		}
		catch(Exception e)
		{
			// Error getting the file names to upload
			Status.getInst().log("Unable to load properties file!\n");
			return false;
		}

		// First Do the firmware update .....................................

		if(SetupProperties.getInst().getProperty("isFirmwareEnabled").toLowerCase().equals("true"))
		{
			// get the firmware file name
			firmwareFileName = SetupProperties.getInst().getProperty("firmware");

			// Upload the firmware to the Xport
			if(!uploadToXPORT(firmwareFileName, "X5", ip))
			{
				// only if upload to 5 failed.
				// check if trying different version then
				if(SetupProperties.getInst().getProperty("isIntFirmwareEn").toLowerCase().equals("true"))
				{
					// go fetch the intermediate firmware
					intFirmwareFileName = SetupProperties.getInst().getProperty("intFirmware");

					Status.getInst().log("Trying different Version\n");

					// upload the intermediate firmware
					if(!uploadToXPORT(intFirmwareFileName, "X2", ip))
					{
						// failure -> prevent upload of firmware
						return false;
					}
					else // Successfully upload of the intermediate firmware
					{
						// Just sleep for a while
						Status.getInst().log("Intermediate Firmware loaded\n");
						Status.getInst().log("Xport is rebooting (~90 secs)...");
						goToSleep(90000);
						Status.getInst().append("OK.\n");
					}

					// Success of intermediate firmware upload.
					// Now can finally upload the regular version
					if(!uploadToXPORT(firmwareFileName, "X5", ip))
					{
						// Couldn't upload firmware after upload of intermediate firmware.
						// Cancelling!
						return false;
					}
				}
				else
				{
					// failure -> prevent upload of firmware
					return false;
				}				
			}
			// Successful firmware update, wait for the reboot.......................

			Status.getInst().log("Xport is rebooting (~30 sec)...");
			// A successful firmware load is always followed by a 30 second reboot wait before the
			// web content is sent.
			goToSleep(30000);
			Status.getInst().append("OK.\n");
		}//End Firmware Upload

		// Upload the Web Content ......................................................

		if(SetupProperties.getInst().getProperty("isWebContentEnabled").toLowerCase().equals("true"))
		{
			if(!uploadWebContent(ip))
			{
				return false;
			}
		} // End Web Content upload

		Status.getInst().log("Web and/or firmware loaded\n");

		return true;
	} // end uploadWebandFirmware

	private void launchWebPage()
	{
		int ind = lbAvailIPs_.getSelectedIndex();
		if(ind == -1)
		{
			// nothin selected
			return;
		}

		int[] selectedInds = new int[1];
		boolean browserOpen = true;
		String availIP = "";
		String ipOnly  = "";

		selectedInds[0] = ind;

		// The loop runs over one chosen index only. It stops early when the operation is
		// cancelled.
		for(int i = 0; i < selectedInds.length && !isOperationCanceled(); ++i)
		{
			availIP = getAvailIP(selectedInds[i]);
			// The entry must contain a space. The placeholder text, or an empty string from
			// getAvailIP for a stale index, makes substring throw here.
			ipOnly = availIP.substring(0, availIP.indexOf(' '));

			String[] command = new String[2];

			command[0] = "iexplore";
			command[1] = "http://" + ipOnly;

			Runtime rt = Runtime.getRuntime();
			try
			{
				// The browsers are tried in order: iexplore, then netscp, then firefox. Only an
				// exec failure falls through to the next one, and a browser that starts and then
				// fails is not detected.
				rt.exec(command);
				Status.getInst().log("Opening Internet Explorer...\n");
			}
			catch (Exception e1)
			{
				try
				{
					// Try netscape
					command[0] = "netscp";
					rt.exec(command);
					Status.getInst().log("Opening Netscape Navigator...\n");
				}
				catch (Exception e2)
				{
					try
					{
						command[0] = "firefox";
						rt.exec(command);
						Status.getInst().log("Opening Mozilla Firefox...\n");
					}
					catch (Exception e3)
					{
						// Couldn't launch any browser...
						browserOpen = false;
						break;
					}
				}
			}
			goToSleep(1000);
		}

		if(!browserOpen)
		{
			String message = "";

			if(ipOnly.length() > 0)
			{
				message =
					"Enter the following URL in the address bar of your web browser:\n" +
					"http://" + ipOnly;
			}
			else
			{
				message =
					"Enter the IP address of the desired BPME in the address bar of your web browser.";
			}

			try
			{
				JOptionPane.showMessageDialog(this,
											  "Unable to find a web browser in your system path.\n" + message,
											  "BPME Setup", JOptionPane.ERROR_MESSAGE);
			}
			catch(Exception e) {};
			Status.getInst().log("Error opening browser\n");
		}
	} // End launchWebPage

	private void handle_launchWebPage()
	{
		workerTh_.addCmd(new WorkerCmd() {
			@Override
			public void execute() { launchWebPage(); }
			@Override
			public void finished() {}
			});
	} // end handle_launchWebPage

	private void setDefaultSettings()
	{
		// Set address and port variables
		InetAddress hostFound;
		String availIP = "";
		String ipOnly  = "";
		int ind = lbAvailIPs_.getSelectedIndex();
		if(ind == -1)
		{
			// nothing selected
			return;
		}

		int[] selectedInds = new int[1];

		selectedInds[0] = ind;

		// Loop through the Available IPs and set defaults
		for(int i = 0; i < selectedInds.length && !isOperationCanceled(); ++i)
		{
			availIP = getAvailIP(selectedInds[i]);
			ipOnly = availIP.substring(0, availIP.indexOf(' '));

			Status.getInst().log("Setting defaults for BPME at " + ipOnly + "...\n");
			
			// Clear the IP addresses
			hostFound = null;
			
			// Set the IP address
			try
			{
				hostFound = InetAddress.getByName(ipOnly);
			}
			catch(UnknownHostException ue)
			{
				Status.getInst().log("IP address couldn't be found\n");
				break; // don't redo loop
			}
			
			// Unlock the XPort ports
			if(!unlockXport(hostFound))
			{
				break;
			}
			
			// setSetupRecords is never called in this flow. Only the unlock and then the
			// web/firmware upload run.
			if(!uploadWebandFirmware(hostFound))
			{
				break;
			}
		} // end loop
		
		// reset the Found IPs
		if(!isOperationCanceled())
		{
			// The list is refreshed after the loop ends, even when it stopped on an error, unless
			// the operation was cancelled.
			findBPME();
		} 
	} // End setDefaults

	private void handle_setDefaultSettings()
	{
		// Set the cursor to indicate execution is taking place.
		setWaitCursor();

		btnSetupDefault_.setEnabled(false);
		btnFindBPME_.setEnabled(false);
		btnLaunchWebPg_.setEnabled(false);

		// Send the command to the worker thread
		workerTh_.addCmd(new GUIWorkerCmd() {
			@Override
			public void execute()
			{
				setExecuting(true);
				setDefaultSettings();
			}
			@Override
			public void onFinished()
			{
				setExecuting(false);

				btnSetupDefault_.setEnabled(true);
				btnFindBPME_.setEnabled(true);
				btnLaunchWebPg_.setEnabled(true);

				// set cursor back
				restoreCursor();
			}});
	} // end handle_setDefaultSettings

	private void findBPME()
	{
		InetAddress broadcastAddr; // Holds the broadcast address
		try
		{
			// Get the local ip address.
			InetAddress localHost = InetAddress.getLocalHost();
			Dbg.getInst().log("main Local IP Address : " + localHost.getHostAddress(), Dbg.LVL_SYS);

			// This array contains the mask to and the local ip address to be or'd together
			// to get the broadcast address.
			byte[] broadcastFields = new byte[4];

			// This gets the local ip address
			byte[] localFields = localHost.getAddress();
			// This contains the subnet mask field
			int[] maskFields = new int[4];
			ipSubnetMask_.getFields(maskFields);

			// Compute the broadcast address.
			for (int i=0; i<4; i++)
			{
				broadcastFields[i] = (byte) ((localFields[i] & maskFields[i]) |(~(maskFields[i]) & 0x000000FF));  
			}

			// Get the broadcast Internet address
			broadcastAddr = InetAddress.getByAddress(broadcastFields);
			Dbg.getInst().log("Broadcast IP Address : " + broadcastAddr.getHostAddress(), Dbg.LVL_SYS);

			// The discovery query goes to UDP port 30718 with function code 0xE5 in byte 3 of an
			// 18 byte packet. All other bytes stay zero.
			port_ = 30718;
			cmd_ = (byte)0xE5;

			// An already open udp_ is reused as it is, even if it was opened for a different
			// address. closeUDP at the end of this method resets it for the next search.
			if(broadcastAddr != null && udp_ == null)
			{
				udp_ = new udpip(broadcastAddr, port_);
				if(udp_.s == null)
				{
					Status.getInst().log("Connecting to " + broadcastAddr.getHostAddress() + ":" + port_ + " failed!\n");
					return;
				}
			}
			
			lbAvailIPs_.setEnabled(true);
			clearAvailIPs();
			
			// Setup the commuication string for the UDP packet
			this.cmdStr_ = new byte[18];
			// Put in the function code
			this.cmdStr_[3] = cmd_;

			// Send the UDP packet
			udp_.send(this.cmdStr_, cmdStr_.length);
			
			boolean done = false;
			while(!isOperationCanceled() && !done)
			{
				// Each reply is read into a 130 byte buffer with a 3 second timeout. A null result
				// ends the loop, so the search ends after 3 seconds with no new reply, or when the
				// operation is cancelled.
				this.resp_ = this.udp_.receive(130, 3000);
				if(this.resp_ == null)
				{
					done = true;
				}
				else
				{
					// Get the machine name. Its starts at byte 106 and is a null terminated string.
					String tmpMachineName = new String(this.resp_).substring(106);
					String machineName = "";
					if(tmpMachineName.indexOf('\0') == -1)
					{
						// No machine name
						machineName = "";
					}
					else
					{
						// extract out the node name
						machineName = tmpMachineName.substring(0, tmpMachineName.indexOf('\0'));
					}

					// add the ip address and machine name to list 
					addAvailIP(udp_.rcvaddr.getHostAddress() + " " + machineName);
					
					Thread.yield();
				}
			}
		}
		catch(UnknownHostException e1)
		{
			Status.getInst().log("IP address couldn't be found\n");
		}
		catch(Exception e)
		{
			Status.getInst().log("Error while finding BPMEs!\n");
		}

		// This runs on every path that reaches the end, including both catch blocks, so the
		// broadcast socket never stays open. An early return on a failed connect skips it, but
		// udp_ holds a socket with no s in that case.
		closeUDP();
	} // end findBPME

	private void handle_findBPME()
	{
		setWaitCursor();
		btnSetupDefault_.setEnabled(false);
		btnFindBPME_.setEnabled(false);
		btnLaunchWebPg_.setEnabled(false);

		workerTh_.addCmd(new GUIWorkerCmd() {
			@Override
			public void execute()
			{			
				setExecuting(true);
				findBPME();
			}
			@Override
			public void onFinished()
			{
				setExecuting(false);
				btnSetupDefault_.setEnabled(true);
				btnFindBPME_.setEnabled(true);
				btnLaunchWebPg_.setEnabled(true);
				restoreCursor();
			}});
	} // end handle_findBPME

	private boolean uploadToXPORT(String inFile, String outFile, InetAddress theIP)
	{
		// Uploads a file to the XPORT with the a TFTP command

		boolean status = true;

		String[] command = new String[6];

		// the TFTP command
		command[0] = "tftp";
		command[1] = "-i";
		command[2] = theIP.getHostAddress();
		command[3] = "PUT";
		command[4] = inFile;
		command[5] = outFile;

		// set up the command
		Runtime rt = Runtime.getRuntime();
		Process proc = null;
		try
		{
			// Upload the file
			Status.getInst().log("Uploading " + inFile + "...");
			proc = rt.exec(command);
			BufferedInputStream bIn = new BufferedInputStream(proc.getErrorStream());
			int firstByte = bIn.read();
			if(firstByte!=-1)
			{
				byte[] byteBuf   = new byte[40];

				// Keep the first byte and read the rest of the TFTP error
				byteBuf[0] = (byte) firstByte;
				bIn.read(byteBuf, 1, 39);
				Dbg.getInst().log("Error uploading" + inFile + ": " +  new String (byteBuf), Dbg.LVL_SYS);
				throw new Exception();
			}
			Status.getInst().append("OK.\n");
		}
		catch (Exception e)
		{
			Status.getInst().log("FAILED!\n");
			status = false;
		}
		finally
		{
			// Releases the tftp process's pipes on every path.
			if(proc != null)
			{
				try
				{
					proc.getOutputStream().close();
					proc.getInputStream().close();
					proc.getErrorStream().close();
				}
				catch(Exception e) {}
			}
		}
		return status;
	} // end uploadToXPORT

	private boolean uploadWebContent(InetAddress theIP)
	{
		// Uploads the Web Page content to the XPORT
		boolean isOK = true;

		int n;
		int cnt = 0;
		int retry;

		// Directory the web content is extracted to
		String webOutDirStr;

		try
		{
			String webInFileStr = SetupProperties.getInst().getProperty("webIn");
			webOutDirStr = SetupProperties.getInst().getProperty("webOutDir");
			
			// First extract the web file into the web folder
			Status.getInst().log("Exctracting " + webInFileStr + "...");
			
			try
			{
				WebContent webContent = new WebContent(webInFileStr);
				webContent.extract(webOutDirStr);
				// numWebFiles is written here and read back below, so the upload count always
				// comes from the extraction that just ran.
				SetupProperties.getInst().setProperty("numWebFiles", Integer.toString(webContent.getNumFiles()));
				
				for(int i = 0; i < webContent.getNumFiles(); ++i)
				{
					WebContentFile entry = webContent.getFile(i);
					if(entry != null)
					{
						SetupProperties.getInst().setWebContentFileName(i, entry.getDestination(), entry.getAbsolutePath());
						Thread.yield();
					}
				}
			}
			catch(IOException ie)
			{
				Status.getInst().append("FAILED!\n");
				throw ie;
			}
			Status.getInst().append("OK.\n");

			// Get the number of web content files to be uploaded			
			n = Integer.parseInt(SetupProperties.getInst().getProperty("numWebFiles"));

			// Send all files in the Web folder to the XPORT
			retry = 0;

			for(; cnt < n; ++cnt)
			{
				// Get the file name to upload
				String fileToUp = SetupProperties.getInst().getWebContentFileDest(cnt);

				if(!uploadToXPORT(SetupProperties.getInst().getWebContentFileName(cnt), fileToUp, theIP))
				{
					// Only one retry is allowed for the whole upload, not one per file. The first
					// failure unlocks the unit again and repeats the same file by stepping cnt
					// back. A second failure on any file returns false.
					if(retry == 0)
					{ // Unlock the XPort again and resend once
						retry++;
						Status.getInst().log("Trying Again...\n");
						if(!unlockXport(theIP))
						{
							return false;
						}
						else
						{
							--cnt;
						}
					}
					else
					{
						return false;
					}
				}

				// A 500 ms pause runs after every file, including the one before a retry.
				goToSleep(500); // sleep between attempts
			}
		}
		catch(Exception e)
		{
			isOK = false;
		}

		return isOK;
	} // End uploadWebContent

	private int computeCRC(File inFile)
	{
		if(inFile == null)
		{
			Dbg.getInst().log("inFile is null!", 2);
			return 0;
		}

		int bytesRead;     // bytes read in on each iteration
		long bytesToRead;                // total bytes to read from file
		int blockSize;       // size of each block (bytes read in on each iteration)
		int numBlocks;       // total blocks to read from file
		byte[] buffer;     // storage for the bytes read

		int crc16 = 0;     // current crc16 calculation

		int blockCnt;
		FileInputStream inFileStream = null;

		try
		{
			inFileStream = new FileInputStream(inFile);

			// make sure there is file to read and
			// calculate how much data to read on each pass
			bytesToRead = inFile.length();
			if(bytesToRead == 0)
			{
				Dbg.getInst().log("inFile is EMPTY!", 2);
				// An empty or unreadable file falls through to the catch and returns a CRC of 0,
				// the same value shown when no file is set. The finally block closes the file.
				throw new Exception();
			}
			else
			{
				// calculate the block size, based on the file size.
				// Files of less than 200 bytes will read 1 byte at a time
				blockSize = Math.max((int)Math.min(bytesToRead/100, 32768), 1);
				numBlocks = (int)(bytesToRead/blockSize);

				// add one block if there is a remainder
				if(bytesToRead%blockSize != 0)
				{
					numBlocks++;
				}
				Dbg.getInst().log("bytesToRead=" + bytesToRead + "; " +
								  "blockSize=" + blockSize + "; " +
								  "numBlocks=" + numBlocks,2);
			}
			// create the buffer to store data
			buffer = new byte[blockSize];

			// compute the CRC of the file.
			CRC.startRollingCRC();
			// If the operation is cancelled, the loop stops and a partial CRC is returned.
			for(blockCnt = 0; !isOperationCanceled(); ++blockCnt)
			{
				Arrays.fill(buffer, (byte)0);
				bytesRead = inFileStream.read(buffer, 0, blockSize);
				for(int i = 0; i < bytesRead && !isOperationCanceled(); ++i)
				{
					CRC.rollingCRC(buffer[i]);
				}

				// Read was not a full record then we are done
				if(bytesRead != blockSize)
				{
					break;
				}
				Thread.yield();
			}
			crc16 = CRC.finishRollingCRC();

			// report what we've done so far
			Dbg.getInst().log("crc16=" + crc16, 2);

			// close the file and release all associated resources
			try
			{
				inFileStream.close();
			}
			catch(Exception e) {}
			inFileStream = null;
		}
		catch(Exception e)
		{
			e.printStackTrace(Dbg.getInst().getPrintStream());
		}
		finally
		{
			try
			{
				if(inFileStream != null)
				{
					inFileStream.close();
				}
			}
			catch(Exception e) {}
		}
		return crc16;
	} // End computeCRC

	private synchronized boolean unlockXport(InetAddress ip)
	{
		// XPORT WEB SERVER UNLOCK PORTS PROCEDURE

		int r;

		// Stick data into socket.
		port_ = 10004;

		// Connect to an XPORT's unlock ports TCP port
		encTcp = new EncryptedTCPIPCommInt(ip, port_, 1024);

		// Open unless there was a problem
		try
		{
			encTcp.open();
		}
		catch(Exception e)
		{
			// Connection failed.
			Status.getInst().log("TCP Connection to " + ip.getHostAddress() + ":" + port_ + " failed!\n");
			Status.getInst().log("   - Can ignore if a virgin part\n");
			Dbg.getInst().log("TCP Connection to " + ip.getHostAddress() + ":" + port_ + " failed!", Dbg.LVL_SYS);
			Dbg.getInst().log("socket is Null", Dbg.LVL_SYS);

			encTcp.close();
			encTcp = null;

			// A failed connect returns true on purpose so the upload can still go ahead. As the
			// log line above says, this is expected on a unit with no configuration yet.
			return true; /* either the web server is up, or we have a virgin XPort */
		}

		// Connected, continue with protocol
		try
		{
			String sNetInfo = "unlock all ports";
			byte[] outData = sNetInfo.getBytes();

			// The exact unlock text is sent with a 1 second timeout. Success needs the full length
			// sent and then exactly 8 reply bytes within 5 seconds.
			r = encTcp.send(outData, outData.length, 1000);
			if(r != outData.length)
			{
				throw new Exception();
			}

			byte[] incomingbuf = new byte[8];

			r = encTcp.receive(incomingbuf, incomingbuf.length, 5000);
			if(r != incomingbuf.length)
			{
				throw new Exception();
			}
		}
		catch(Exception e)
		{
			// unable or unwilling to execute command/protocol error
			Status.getInst().log("TCP Connection to " + ip.getHostAddress() + ":" + port_ + " failed!\n");
			Dbg.getInst().log("TCP Connection to " + ip.getHostAddress() + ":" + port_ + " failed!", Dbg.LVL_SYS);
			Dbg.getInst().log("No Response from command", Dbg.LVL_SYS);

			encTcp.close();
			encTcp = null;

			return false;
		}

		// The only truly successful result
		encTcp.close();
		return true;
	} // End unlockXport

	private boolean setSetupRecords(InetAddress theIP)
	{//====================================================================
	 // Restores the setup records to default values set in the code
		boolean everythingOK = true;

		try
		{
			byte[] bytes;

			// Use UDP to set the setup records
			// setup port
			port_ = 30718;

			// Check the IP Address
			if(theIP == null)
			{
				throw new Exception();
			}

			// Create a datagram object to write with
			if(udp_ == null)
			{
				udp_ = new udpip(theIP, port_);
				if(udp_.s == null)
				{
					Status.getInst().log("Connecting to " + theIP.getHostAddress() + ":" + port_ + " failed!\n");
					throw new Exception();
				}
			}

			// Send the command to the specified XPORT and get confirmation
			for(byte i = 0; i <= 7;++i)
			{
				Thread.yield();
				// Setup records 0 to 7 use function codes 0xC0 to 0xC7. Record 0 is 124 bytes and
				// the rest are 130 bytes. Records 2 and 4 are skipped by the continue below, so
				// only six packets are sent.
				cmd_ = (byte)(0xC0 + i);

				// Set the length of the command based on the record.
				if(i == 0)
				{
					this.cmdStr_ = new byte[124];
				}
				else
				{
					this.cmdStr_ = new byte[130];
				}
				// Add the command
				this.cmdStr_[3] = cmd_;
				// Add the success mask
				this.cmdStr_[1] = 1;

				if(i == 0 || i == 1) {/* Do nothing */}
				else if(i == 2){continue; /* Record not sent */}
				else if(i == 3)
				{
					this.cmdStr_[117] = 25;
				}
				else if(i == 4){continue; /* Record not sent */}
				else if(i == 5)
				{
					// The default machine Name
					bytes = "bpmeDefault".getBytes();
					for(int j = 0; j < bytes.length; ++j)
					{
						this.cmdStr_[106 + j] = bytes[j];
					}
				}
				else if(i == 6)
				{
					// Default SMTP Server
					bytes = "mail.example".getBytes();
					for(int j = 0; j < bytes.length; ++j)
					{
						this.cmdStr_[4 + j] = bytes[j];
					}
					// default account and password
					this.cmdStr_[29] = 6;
					bytes = "mailuser".getBytes();
					for(int j = 0; j < bytes.length; ++j)
					{
						// The same account string is written at offsets 30 and 80. Byte 29 is set
						// to 6 just before it.
						this.cmdStr_[30 + j] = this.cmdStr_[80 + j] = bytes[j];
					}
				}
				else if(i == 7)
				{
					// SNMP Write community
					bytes = "public".getBytes();
					for(int j = 0; j < bytes.length; ++j)
					{
						// The community string is written at offsets 50 and 36.
						this.cmdStr_[50 + j] = this.cmdStr_[36 + j] = bytes[j];
					}
				}

				// Send the UDP packet
				udp_.send(this.cmdStr_, cmdStr_.length);

				// Get the response from the server.
				this.resp_ = this.udp_.receive(4, 3000);

				// Check response (4 bytes)
				if(this.resp_ == null)
				{
					Status.getInst().log("Couldn't set setup record " + i + "\n");
					everythingOK = false;
					break;
				}
				else
				{
					Status.getInst().log("Setup record " + i + " set to defaults\n");
				}
			}
		}
		catch(Exception e)
		{
			closeUDP();
			return false;
		}

		// Timeout or no response
		closeUDP();

		if(everythingOK)
		{
			Status.getInst().log("Setup records set successfully!\n");
		}
		else
		{
			Status.getInst().log("All setup records not set!\n");
		}
		return everythingOK;
	} // End setSetupRecords

	private synchronized void closeUDP()
	{
		try
		{
			if(udp_ != null)
			{
				udp_.disconnect();
				udp_ = null;
			}
		}
		catch(Exception e){}
		finally
		{
			udp_ = null;
		}
	} // End closeUDP

	private synchronized boolean isUDPOpen()
	{
		return (udp_ != null);
	} // End isUDPOpen

	private synchronized void goToSleep(int timeToSleep)
	{
		try
		{
			// wait() with this lock held lets other threads take the monitor while it sleeps.
			// Nothing here calls notify, so the full timeout always passes.
			wait(timeToSleep);
		}
		catch(Exception e) {}
	} // End goToSleep

	private synchronized void setOperationCanceled(boolean val)
	{
		isOperationCanceled_ = val;
	} // end setOperationCanceled

	/**
	 * Worker loops poll this volatile flag, and windowClosing sets it through the setter.
	 */
	private boolean isOperationCanceled()
	{
		return isOperationCanceled_;
	} // end isOperationCanceled

	private void setExecuting(boolean val)
	{
		isExecuting_ = val;
	} // end setExecuting

	private synchronized void addAvailIP(final String ipAddress)
	{
		// The worker finds the units; the list model is changed on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					availIPsList_.addElement(ipAddress);
				}
				catch(Exception e) {}
			}
		});
	} // end addAvailIP

	private synchronized String getAvailIP(int ind)
	{
		String val = "";
		try
		{
			val = (String)availIPsList_.elementAt(ind);
		}
		catch(Exception e) {}
		return val;
	} // end getAvailIP


	private synchronized void clearAvailIPs()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					availIPsList_.clear();
				}
				catch(Exception e) {}
			}
		});
	} // end clearAvailIPs

	static class StatusKeyAdapter extends KeyAdapter
	{
		final private BPMESetup owner_;

		StatusKeyAdapter(BPMESetup owner)
		{
			owner_ = owner;
		}

		public void keyPressed(KeyEvent evt)
		{
			// Both Shift and Alt must be held. Extra modifiers such as Ctrl are not rejected.
			int modCntl = InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK;

			// Shift+Alt+F9 opens the files dialog
			if((evt.getKeyCode() == KeyEvent.VK_F9) && ((evt.getModifiersEx() & modCntl) == modCntl))
			{
				SetupProperties.getInst().loadAndRestore();

				FilesDialog w  = new FilesDialog(null, "Files");
				w.show();

				try
				{
					// The properties are stored before the CRCs are recomputed. computeCRCs reads
					// back the firmware and webIn paths that were just chosen.
					SetupProperties.getInst().store();
					// Compute the crc values for the web and firmware
					owner_.computeCRCValues();
				}
				catch(Exception e)
				{
					Status.getInst().log("Couldn't write to props file.\n");
				}
			}
			else
			{
				evt.consume();
			}
		}
	} // End StatusKeyAdapter

	private static String formatCRC16(int crc)
	{
		String crcStr = Integer.toHexString(crc).toUpperCase();
		// Hex strings longer than 4 digits keep only the characters from index 4 onward. Shorter
		// ones are padded with leading zeros, so 0x1A3 gives "01A3".
		if(crcStr.length() > 4)
		{
			crcStr = crcStr.substring(4, crcStr.length());
		}
		int fillZeros = 4-crcStr.length();
		for(int i = 0; i < fillZeros; ++i)
		{
			crcStr = "0" + crcStr;
		}
		return crcStr;
	} // End formatCRC16

	EncryptedTCPIPCommInt encTcp = null;

	// UDP link
	private udpip udp_ = null;

	// Connection variables
	private int port_ = 0;
	private byte cmd_ = 0;
	private byte[] cmdStr_;
	private byte[] resp_ = new byte[512];

	private IPAddrEditPanel ipSubnetMask_;
	private JButton btnFindBPME_;
	private JButton btnSetupDefault_;
	private JButton btnLaunchWebPg_;
	private JLabel lblFileNameWeb_;
	private JLabel lblCRCWeb_;
	private JLabel lblFileNameFirmware_;
	private JLabel lblCRCFirmware_;
	private JList lbAvailIPs_;
	private DefaultListModel availIPsList_;

	private WorkerThread workerTh_;
	private volatile boolean isExecuting_ = false;
	private volatile boolean isOperationCanceled_ = false;

	private Cursor oldCursor_ = null;
	private final static Color COLOR_BG = new Color(0x0066ff);
	private final static Color COLOR_FG = Color.black;

	private final static String TXT_UNKNOWN_FILE_NAME = "---- UNKNOWN FILE ----";

	public static void main(String args[])
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
			});
		}
		catch(Exception e)
		{
			System.out.println("FATAL ERROR - Unable to create GUI!");
			e.printStackTrace(System.out);
			System.exit(0);
		}
	} // End Main

	private static void createAndShowGUI()
	{
		Dbg.getInst().init(Dbg.LVL_SYS);

		BPMESetup bpmeSetupGUI = new BPMESetup("BPME Setup v1.3");

		// set the size of the GUI
		bpmeSetupGUI.setSize(440, 480);
		// Don't allow re-size
		bpmeSetupGUI.setResizable(false);
		// Show the GUI
		bpmeSetupGUI.show();

		// load the setup properties
		SetupProperties.getInst().loadAndRestore();
		// compute CRC values
		bpmeSetupGUI.computeCRCValues();
	} // End createAndShowGUI();

} // end class
