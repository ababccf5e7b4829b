import bird.comm.CommExc;
import bird.gui.IPAddrEditPanel;
import bird.util.Dbg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * BPMEUpd
 * 
 * BPME Updater application.
 *  
 * <p> Title: BPME Updater </p>
 *
 * <p> Description: GUI tool to update firmware and web files in a BPME.</p>
 *
 */

public class BPMEUpd
	extends JFrame
	implements ActionListener, WindowListener		
{
	private macTextField macAddr[];
	private Panel macAddrPanel;   
	
  EncryptedTCPIPCommInt encTcp = null;	
	private udpip udp_ = null;
	private int port_ = 0;
	private byte cmd_ = 0;
	private byte[] cmdStr_; 
	private byte[] resp_ = new byte[512];
		
	private IPAddrEditPanel ipSubnetMask_;
	
	private JButton btnSetupDefault_;
	private JButton btnLaunchWebPg_;	
	
	private JLabel lblFileNameWeb_;
	private JLabel lblCRCWeb_;
	private JLabel lblFileNameFirmware_;
	private JLabel lblCRCFirmware_;
	
  private WorkerThread workerTh_;
  
  private volatile boolean isExecuting_ = false;
  private volatile boolean isOperationCanceled_ = false;
  
  private Cursor oldCursor_ = null;
  
	
	
	private static final Color COLOR_BG = new Color(0, 102, 255);
	private static final Color COLOR_FG = Color.black;
	private static final String TXT_UNKNOWN_FILE_NAME = "---- UNKNOWN FILE ----";
	
	
	/**
   * 
   * StatusKeyAdapter
   * 
   * Keyboard listener that opens the files dialog on Alt+Shift+F9 and swallows all other keys.
   *
   */
	static class StatusKeyAdapter
		extends KeyAdapter
	{
		private final BPMEUpd upd;
		
		StatusKeyAdapter(BPMEUpd upd_)
		{
			super();
			upd = upd_;
		}
		
		public void keyPressed(KeyEvent e)
		{
		  
		  final int mask = KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
		  // Needs both Alt and Shift held with F9. Any other key is consumed, which makes the
		  // status area effectively read-only.
		  if (e.getKeyCode() == KeyEvent.VK_F9 && (e.getModifiersEx() & mask) == mask)
		  {
		    SetupProperties.getInst().loadAndRestore();
		    FilesDialog dlg = new FilesDialog(null, "Files");
		    dlg.show();
		    
		    try
	      {
        // Saves the edited settings first and then recomputes the CRCs, so the labels show the
        // files just chosen.
        SetupProperties.getInst().store();	      
		    upd.computeCRCValues();
		    }
		    catch (Exception ex)
		    {
		      Status.getInst().log("Couldn't write to props file.\n");
		    }
		  }
		  else
		  {		  
		    e.consume();  // Dont process other keys.
		  }
		}
	}
	
	/**
	 * Computes the CRC values of the files as set-up in the properties file.
	 *
	 */
	public void computeCRCValues()
	{
	  GUIWorkerCmd cmd = new GUIWorkerCmd()   
    {
      public void execute()
      {
        computeCRCs();
      }

      public void onFinished()
      {
        restoreCursor();
      }
    };
    
    setWaitCursor();
    workerTh_.addCmd(cmd);
	}
	
	/**
	 * computeCRCs
	 * 
	 * Computes the CRC values of the files as set-up in the properties file.
	 *
	 */
	private void computeCRCs()
	{
	  int crc;
    final SetupProperties props = SetupProperties.getInst();
    
		// Firmware...
		// ----------
		Status.getInst().log("Computing CRC values...");
		String path = props.getProperty("firmware");
		File firmware = new File(path);
		// An empty path shows the placeholder name and CRC "0000" instead of reading a file.
		if (path.length() > 0)
		{
	  	lblFileNameFirmware_.setText(firmware.getName());    
		  crc = computeCRC(firmware);
		  lblCRCFirmware_.setText(formatCRC16(crc));
		} 
		else
		{
		  lblFileNameFirmware_.setText(TXT_UNKNOWN_FILE_NAME);
		  lblCRCFirmware_.setText(formatCRC16(0));
		}
		
		//Web...
		//------
		path = props.getProperty("webIn");
		File web = new File(path);
		if (path.length() > 0)
		{
	  	lblFileNameWeb_.setText(web.getName());    
      crc = computeCRC(web);
      lblCRCWeb_.setText(formatCRC16(crc));
		} 
		else
		{
		  lblFileNameWeb_.setText(TXT_UNKNOWN_FILE_NAME);
		  lblCRCWeb_.setText(formatCRC16(0));
		}
		Status.getInst().append("OK.\n");
	}
	
	/**
	 * 
	 * BPMEUpd
	 * 
	 * Constructor.
	 *
	 * @param title_ String frame title.
	 */
	public BPMEUpd(final String title_)
	{
		super(title_);
		
		// A single worker thread runs every queued command in turn, which keeps the network and
		// file steps off the event thread.
		workerTh_ = new WorkerThread(1);
		workerTh_.start();
		
  		getContentPane().setLayout(new BorderLayout());
  				
  		getContentPane().add(createFilesPanel(), BorderLayout.NORTH);
  		getContentPane().add(createNetworkPanel(), BorderLayout.CENTER);
  		
  		Status status = Status.getInst();
  		getContentPane().add(status.createGUI(), BorderLayout.SOUTH);
  		status.addKeyListener(new StatusKeyAdapter(this));
  		
  		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  		addWindowListener(this);
  		
  		pack();
 	}

	/**
	 * actionPerformed
	 * 
	 * ActionListener implementation.
	 *
	 * @param e ActionEvent
	 */
	public void actionPerformed(final ActionEvent e)
	{
	  final String cmd = e.getActionCommand();
	  
		if(btnLaunchWebPg_.getActionCommand().equals(cmd))
		{
      handle_launchWebPage();
		} else if(btnSetupDefault_.getActionCommand().equals(cmd))
		{
      handle_setDefaultSettings();
		}
	}

	// WindowListener

	/**
	 * windowClosing
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowClosing(final WindowEvent e)
	{
	  
	  boolean exitApp = true;
	  // Asks for confirmation only while an update is running. If the dialog throws, exitApp stays
	  // true and the application closes.
	  if (isExecuting_)
	  {
  	  try
  	  {
  		  int res = JOptionPane.showConfirmDialog
  	      (
  	          this, "This will cancel the current operation!\nDo you wish to continue?", "BPME Updater", 
  	          JOptionPane.YES_NO_OPTION,
  	          JOptionPane.WARNING_MESSAGE
  	      );
  	    exitApp = (res == JOptionPane.YES_OPTION);
  	  }
  	  catch ( final Exception ignore ) { }
	  }
	  
	  if (exitApp)
	  {
  	  // Sets the cancel flag and stops the worker, then waits up to 3 s for it to end before
  	  // exiting the process anyway.
  	  setOperationCanceled(true);
  	  workerTh_.setMustStop(true);
  	  workerTh_.wakeup(); 
  	  closeUDP();
  	  
  	  try
  	  {
  	    // Try to wait for the worker thread to end.
  	    workerTh_.join(3000);
  	  }
  	  catch (final Exception ignore)
  	  {
  	    ;
  	  }
  		
  		this.dispose();
  		System.exit(0);
	  }
	}

	/**
	 * windowClosed
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowClosed(final WindowEvent e) {}

	/**
	 * windowActivated
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowActivated(final WindowEvent e) {}

	/**
	 * windowDeactivated
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowDeactivated(final WindowEvent e) {}

	/**
	 * windowDeiconified
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowDeiconified(final WindowEvent e) {}

	/**
	 * windowIconified
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowIconified(final WindowEvent e) {}

	/**
	 * windowOpened
	 * 
	 * WindowListener implementation
	 *
	 * @param e WindowEvent
	 */
	public void windowOpened(final WindowEvent e) {}
	
	/**
	 * createFilesPanel
	 * 
	 * Creates the panel with the file related data.
	 *
	 * @return JPanel
	 */
	private JPanel createFilesPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		
		GridBagConstraints gc = new GridBagConstraints();
		final Font boldFont = new Font(null, Font.BOLD, 14);
		
		gc.insets = new Insets(2,2,2,2);
		gc.weightx  = 1.0; 
		
		// Line 1
		// ------
		gc.gridx = 0; 
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill   = GridBagConstraints.HORIZONTAL;
		JLabel lbl = new JLabel("Firmware:");
		lbl.setForeground(COLOR_FG);
		panel.add(lbl, gc);
		gc.gridx = 1;
		lblFileNameFirmware_ = new JLabel(TXT_UNKNOWN_FILE_NAME);
		lblFileNameFirmware_.setForeground(COLOR_FG);
		lblFileNameFirmware_.setFont(boldFont);
		panel.add(lblFileNameFirmware_, gc);
		gc.gridx = 2; 
		lbl = new JLabel("CRC:");
		lbl.setForeground(COLOR_FG);
		panel.add(lbl, gc);
		gc.gridx = 3;
		lblCRCFirmware_ = new JLabel(formatCRC16(0));		
		lblCRCFirmware_.setForeground(COLOR_FG);		
		lblCRCFirmware_.setFont(boldFont);
		panel.add(lblCRCFirmware_, gc);
		
		// Line 2
		// ------
		gc.gridy = 1;
		gc.gridx = 0;
		lbl = new JLabel("Web:");
		lbl.setForeground(COLOR_FG);
		panel.add(lbl, gc);
		
		gc.gridx = 1;
    lblFileNameWeb_ = new JLabel(TXT_UNKNOWN_FILE_NAME);
    lblFileNameWeb_.setForeground(COLOR_FG);        
		lblFileNameWeb_.setFont(boldFont);
		panel.add(lblFileNameWeb_, gc);
		
		gc.gridx = 2;
		lbl = new JLabel("CRC:");
    lbl.setForeground(COLOR_FG);        
		panel.add(lbl, gc);
		
		gc.gridx = 3;
    lblCRCWeb_ = new JLabel(formatCRC16(0));    
		lblCRCWeb_.setForeground(COLOR_FG);   
		lblCRCWeb_.setFont(boldFont);
		panel.add(lblCRCWeb_, gc);
		
		panel.setBorder(BorderFactory.createTitledBorder("Files"));
		
		return panel;
	}
	
	/**
	 * createNetworkPanel
	 * 
	 * Creates the panel from where network activity is initiated and set parameters.
	 *
	 * @return JPanel
	 */
	private JPanel createNetworkPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.weightx  = 1.0;
		gc.fill   = GridBagConstraints.NONE;
		
		gc.insets   = new Insets(2,2,2,2);
	  
	  // Line 1
    // ------
		gc.gridy = 0;
		gc.gridx = 0; 
		gc.anchor = GridBagConstraints.WEST;
		
		JPanel scanPanel = createFindBPMEPanel();
		panel.add(scanPanel, gc);
		
		// Line 2
    // ------
		gc.gridy = 3;
		gc.gridx = 0;
	  gc.fill   = GridBagConstraints.HORIZONTAL;
		panel.add( createCtrlPanel(), gc );		
		
		panel.setBorder( BorderFactory.createTitledBorder("") );
		
		return panel;
	}

	/**
	 * createFindBPMEPanel
	 * 
	 * Creates the panel with the MAC address fields and the button that starts the set-up
	 *  and update of a BPME.
	 *
	 * @return JPanel
	 */
	private JPanel createFindBPMEPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.weightx  = 1.0;
		gc.fill   = GridBagConstraints.NONE;
		
		gc.insets   = new Insets(2,2,2,2);
	  
	  // Line 1
    // ------
		JLabel lbl;		
		gc.gridy = 1;
		gc.gridx = 0; 
		gc.anchor = GridBagConstraints.WEST;
		lbl = new JLabel("Enter Mac Address for device:");
		lbl.setForeground(COLOR_FG);
		panel.add(lbl, gc);
		gc.gridx = 1;
		
    macAddrPanel = new Panel();
    GridLayout gl = new GridLayout(1, 6, 0, 0);
    macAddrPanel.setLayout(gl);
    macAddr = new macTextField[6];
    for (int i = 0; i < 6; i++)
    {
      macAddr[i] = new macTextField("FF", 2);  
      macAddrPanel.add(macAddr[i]);
    }
    panel.add(macAddrPanel, gc);
		
		// Line 2
    // ------
    gc.gridy = 2;
    gc.gridx = 1;
    gc.fill   = GridBagConstraints.NONE;

    // Default settings...
    // -------------------    
    btnSetupDefault_ = new JButton("Update Firmware");
    btnSetupDefault_.addActionListener(this);
    btnSetupDefault_.setActionCommand("btnSetupDefault_Click");
    panel.add(btnSetupDefault_, gc);     
		
		return panel;
	}

	/**
	 * createCtrlPanel
	 * 
	 * Creates the control panel holding the button that launches the unit's webpage.
	 *
	 * @return JPanel
	 */
	private JPanel createCtrlPanel()
	{
		GridBagLayout layout    = new GridBagLayout();
		JPanel panel          = new JPanel(layout);
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.fill   = GridBagConstraints.NONE;
		gc.weightx  = 1.0;
		
		gc.gridx = 1;
		gc.gridy = 1;		
		gc.insets = new Insets(25,10,2,2);		
		gc.anchor = GridBagConstraints.CENTER;
		
		btnLaunchWebPg_ = new JButton("Launch Unit Webpage");
		btnLaunchWebPg_.addActionListener(this);
		btnLaunchWebPg_.setActionCommand("btnLaunchWebPg_Click");
    btnLaunchWebPg_.setEnabled(false);
    gc.anchor = GridBagConstraints.CENTER;
		gc.gridx = 1;		
		panel.add(btnLaunchWebPg_, gc);
   
		return panel;
	}
	
  /**
   * setWaitCursor
   * 
   * Stores the original cursor value, if not already stored, and shows the wait cursor.
   */	
  private synchronized void setWaitCursor()
  {    
    // Only the first call saves the cursor, so overlapping commands do not save the wait cursor as
    // the original.
    if (oldCursor_ == null)
    {
      oldCursor_ = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }
  
  /**
   * restoreCursor
   * 
   * Restores the original cursor if previously stored.
   */ 
  private synchronized void restoreCursor()
  {
    if (oldCursor_ != null)
    {
      setCursor(oldCursor_);
    }
    
    // Cleared unconditionally so that the next setWaitCursor saves a fresh original.
    oldCursor_ = null;
  }
  	
	/**
	 * uploadWebandFirmware
	 * 
	 * Uploads the production firmware and web content to the BPME electronics at the specified IP.
	 *  If the production firmware fails to load, the intermediate firmware is loaded first (if enabled).<br>
   * Note: The current electronics is assumed to be a X5 version unless the X5 upload fails.
	 *
	 * @param addr_ desired InetAddress.
	 * @return whether successful or not.
	 */
	private boolean uploadWebandFirmware(final InetAddress addr_)
	{
		try
		{
		  SetupProperties.getInst().load();
		} 
		catch(Exception e)
		{
			Status.getInst().log("Unable to load properties file!\n");
			return false;
		}	
		
		// Upload Production Firmware (may install the Intermediate first)...
		// ---------------------------
		boolean isFirmwareEnabled = SetupProperties.getInst().getProperty("isFirmwareEnabled").toLowerCase().equals("true");
		if(isFirmwareEnabled)
		{
			String inFirmware = SetupProperties.getInst().getProperty("firmware");
			
			// Tries the production firmware first. Only when that fails and the intermediate
			// option is set does it load the intermediate image, reboot, and retry the production
			// image.
			if (!uploadToXPORT(inFirmware, "X5", addr_))
			{
	      // Install intermediate firmware, if enabled; else fails.
	      // -------------------------------------------------------
	      if (SetupProperties.getInst().getProperty("isIntFirmwareEn").toLowerCase().equals("true"))
	      {
	        // Load intermediate firmware
				  Status.getInst().log("Trying different Version\n");
          if (!uploadToXPORT(SetupProperties.getInst().getProperty("intFirmware"), "X2", addr_))
          {
            Status.getInst().log("Intermediate Firmware load failed\n");
            return false;
          } 
          else
          {
            Status.getInst().log("Intermediate Firmware loaded\n");
          }
          
          // Reboot...
          // ---------
          Status.getInst().log("Xport is rebooting (~30 secs)...");
          // A fixed 30 s wait stands in for the reboot, since the device is not polled before the
          // next step.
          goToSleep(30000);
          Status.getInst().append("OK.\n");
          
          // Try again loading production firmware
          if (!uploadToXPORT(inFirmware, "X5", addr_))
          {
            Status.getInst().log("New Firmware load failed\n");
            return false;
          }
	      }
        else
        {
          return false;
        }
			} 
			
	    // Reboot...
      // ---------
      Status.getInst().log("Xport is rebooting (~30 sec)...");
			goToSleep(30000);
      Status.getInst().append("OK.\n");
		}
		
		// Upload Web Content...
		// ---------------------
		boolean isWebContentEnabled = SetupProperties.getInst().getProperty("isWebContentEnabled").toLowerCase().equals("true");
		if(isWebContentEnabled)
		{
			if (!uploadWebContent(addr_))
			{
				Status.getInst().log("New Web load failed\n");
				return false;
			}
		}
		
		Status.getInst().log("Web and firmware loaded\n");
		return true;
	}
	
	/**
	 * Opens a web browser directed to the unit's page (the local IP address plus one).
	 * 
	 */
	private void launchWebPage()
	{
		Runtime r = Runtime.getRuntime();
		boolean found = true;
		InetAddress unitAddr = null;
		String unitAddrStr = "";
		
		try
		{
			byte[] b = InetAddress.getLocalHost().getAddress();
			// Targets the local IPv4 address plus one in the last byte. A last byte of 255 wraps
			// to 0, because the byte is only incremented.
			b[3]++;
			unitAddr = InetAddress.getByAddress(b);
			
			unitAddrStr = unitAddr.getHostAddress();
		}
		catch( final UnknownHostException e ){ return; }
		
		String wPage = "http://" + unitAddrStr;
		String params[] = new String[] {"iexplore", wPage};
		
		try{
			r.exec(params);
			Status.getInst().log("Opening Internet Explorer...\n");
		}
		catch( final Exception e )
		{
			try{
				params[0] = "netscp"; 
				r.exec(params);
				Status.getInst().log("Opening Netscape Navigator...\n");
			}
			catch( final Exception e2 )
			{
				try{
					params[0] = "firefox"; 
					r.exec(params);
					Status.getInst().log("Opening Mozilla Firefox...\n");
				}
				catch( final Exception e3)		{ found = false; }
			}
		}
		goToSleep(1000);

		if(!found)
		{
			String urlMsg = "";
			
			if(unitAddrStr.length() > 0)
			{
				urlMsg = "Enter the following URL in the address bar " +
							"of your web browser:\nhttp://" + unitAddrStr;
			}
			else  
			{
				urlMsg = "Enter the IP address of the " +
							"desired BPME in the address bar of your " +
							"web browser.";
			}
			
			try
			{
				JOptionPane.showMessageDialog
				(
					this, "Unable to find a web browser in your system path.\n"+
					urlMsg, "BPME Updater", JOptionPane.ERROR_MESSAGE
				);
			} catch(final Exception ignore){ }
			Status.getInst().log("Error opening browser\n");
		}
		return;
	}
	
	/**
	 * Queues the launch of the unit's webpage on the worker thread.
	 * 
	 */
	private void handle_launchWebPage()
	{
  
	  WorkerCmd cmd = new WorkerCmd()
    {
      public void execute()
      {
        launchWebPage();
      }

      public void finished()
      {
      }
    };
    
    workerTh_.addCmd(cmd);
	}
	
	/**
	 * Function to send System Commands
	* */
	private int sendSysCmd( final String cmd[] )
	{
		try
		{
			// Create a process for the command
			Runtime r = Runtime.getRuntime();

			// Start the process
			Process p = r.exec(cmd);

			// Wait for the process to complete
			p.waitFor();

			return 1;
		} catch(final Exception ignore)
		{
			System.out.println( "Error"+cmd[0] + cmd[1] );
		}

		return 0;
	}
	
	/**
	 * Sets the default settings for the interface
	 *
	 */
	private void setDefaultSettings()
	{
		InetAddress addr = null;
		InetAddress defaultDstAddr = null;
		int ret = 0;
		
		btnLaunchWebPg_.setEnabled(false);
		
		// This will be the destination address that we will set in the XPort
		try
		{
			addr = InetAddress.getLocalHost( );
			byte b[] = addr.getAddress();
			b[3]++;
			defaultDstAddr = InetAddress.getByAddress(b);
		}
		catch(final UnknownHostException ignore)
		{
			Status.getInst().log("Unable to get IP address");
			return;
		}
		
		// Forming the mac string...
		String mac = macAddr[0].getText()+"-"+
					macAddr[1].getText()+"-"+
					macAddr[2].getText()+"-"+
					macAddr[3].getText()+"-"+
					macAddr[4].getText()+"-"+
					macAddr[5].getText();
		
		// Set the static arp to the XPORT
		String cmd[] = new String[5];
		// A static ARP entry binds the derived address to the typed MAC so that the first TCP
		// packets reach a unit that has no IP yet. It is removed again once the connections have
		// been tried.
		cmd[0] = "arp";
		cmd[1] = "-s";
		cmd[2] = defaultDstAddr.getHostAddress();
		cmd[3] = mac;
		cmd[4] = addr.getHostAddress();
		
		Status.getInst().log("Setting IP address to: "+defaultDstAddr.toString()+"...\n");
		ret = sendSysCmd(cmd);
		
		// Now that we have the arp, establish a connection to the XPORT
		encTcp = new EncryptedTCPIPCommInt( defaultDstAddr, 1, 1024);
		try {
			encTcp.open();
		} 
		catch (CommExc e) { }
	    
	    encTcp.close();
	    
	    encTcp = new EncryptedTCPIPCommInt( defaultDstAddr, 9999, 1024);
		try {
			encTcp.open();
		} 
		catch (CommExc e) { }
	    
	    encTcp.close();
		// Now remove the static arp from the local machine
		cmd = new String[3];
		
		cmd[0] = "arp";
		cmd[1] = "-d";
		cmd[2] = defaultDstAddr.getHostAddress();
		
		ret = sendSysCmd(cmd);
		
		
		cmd = new String[2];
		
		cmd[0] = "ping";
		cmd[1] = defaultDstAddr.getHostAddress();		
		
	    // Unlock all ports; if no failure, then assume that this IP address is free and use it as the device address.
      // -----------------------------------------------------------------------------------------------------------
      ret = unlockXport(defaultDstAddr)?1:0;	

			if(ret == 1 && setIPAddressInSetupRecord(defaultDstAddr))
			{
				Status.getInst().log("IP address successfully changed\n");

				Status.getInst().log("Xport is rebooting (~20 secs)...");
				goToSleep(20000);
	      Status.getInst().append("OK.\n");
	      
				// Upgrade Firmware
				// ================
				Status.getInst().log("Upgrading firmware for BPME at "+defaultDstAddr.toString()+"...\n");
				// A failed unlock is only logged, and the upload still goes ahead.
				ret = (unlockXport(defaultDstAddr))?1:0;
				if(ret==0)
				{
					Status.getInst().log("Unlock failed...\n");
				}
				
				if(uploadWebandFirmware(defaultDstAddr))
				{
	          Status.getInst().log("Launch webpage to set new IP settings\n");
	          Status.getInst().log("\ton Admin page (pwd = PASSWORD)\n");
	          btnLaunchWebPg_.setEnabled(false);
	        }
				else
				{
				  Status.getInst().log("Upload failed\n");
				  return;
				}
			}
			else
			{
				Status.getInst().log("IP address not changed\n");
			}
	}

	/**
	 * setIPAddressInSetupRecord
	 * 
	 * Sets the IP addr in the setup record.
	 *
	 * @param ipAddr_ IP address to set in the device.
	 * @return whether successful or not.
	 */
	private boolean setIPAddressInSetupRecord( final InetAddress ipAddr_ )
	{
		boolean errorCond = false;
		
        // Create connection to the specified BPME...
        // ------------------------------------------
        try
        {
            // Sets the shared port_ field, which unlockXport also overwrites with its own port.
            port_ = 30718;
            
            if(ipAddr_ == null) throw new Exception();
      
            // An existing UDP link is reused, so if udp_ was left open to another address the
            // commands go there. closeUDP at the end of this method always clears it.
            if(udp_ == null) 
            {
                udp_ = new udpip(ipAddr_, port_);
                if(udp_.s == null)	throw new Exception();
            }
      
      		Thread.yield();
      		
      		// Change Dns Name...
      		// ------------------
            cmd_ = -58;
            cmdStr_ = new byte[ 130 ];
            
            // Byte 3 carries the command code and byte 1 a flag. The text fields start at offset
            // 4, and the two copies of the second string start at offsets 30 and 80.
            cmdStr_[3] = cmd_;
            cmdStr_[1] = 1;
      			
            byte byteStr[] = "device.example".getBytes();            
            // The string is copied into a fixed 130-byte frame without a length check, so a string
            // over 25 bytes would run into byte 29.
            for( int i=0; i<byteStr.length; i++ ){ cmdStr_[4+i] = byteStr[i]; }
			
            cmdStr_[29] = 6;
            
            byteStr = "PASSWORD".getBytes();
            for( int i=0; i<byteStr.length; i++ )
			      { 
				       cmdStr_[30+i] = byteStr[i]; 
				       cmdStr_[80+i] = byteStr[i]; 
			      }
            
      		udp_.send(cmdStr_, cmdStr_.length );
  			
      		resp_ = udp_.receive( 4, 3000 );
      		// A missing reply only sets the error flag, and the IP change is still sent. Either
      		// failure makes the method return false.
      		if( null == resp_) { errorCond = true; }

      		Thread.yield();
      		
      		// Change Ip Address...
      		// --------------------
            cmd_ = -64;
            cmdStr_ = new byte[ 124 ];
            
            cmdStr_[3] = cmd_;
            cmdStr_[1] = 0;
      			
            // Assumes an IPv4 address, since exactly four bytes are copied to offsets 4 to 7.
            byte byteIP[] = ipAddr_.getAddress();
            for( int i=0; i<4; i++ )
			      {            
				       cmdStr_[4+i] = byteIP[i];
			      }
            
      		udp_.send(cmdStr_, cmdStr_.length );
  			
      		resp_ = udp_.receive( 4, 3000 );
      		if( null == resp_) { errorCond = true; }
        }
        catch( final Exception e )
        {
            closeUDP();
			System.out.println("Error");
            return false;
        }
        closeUDP();
        if( false == errorCond )
       	{
			System.out.println("Success");
    	    return true;
        }
		System.out.println("Failure");
    return false;
	}
	
	/**
	 * handle_setDefaultSettings
	 * 
   * Worker thread based handler.
	 *
	 */
	private void handle_setDefaultSettings()
	{	  
    GUIWorkerCmd cmd = new GUIWorkerCmd()   
    {
      public void execute()
      {
        // Runs on the worker thread, so windowClosing sees isExecuting_ set only once the command
        // has started.
        setExecuting(true);
        setDefaultSettings();
      }

      public void onFinished()
      {
        // The launch button is enabled here whatever the outcome, which overrides the disable done
        // inside setDefaultSettings.
        setExecuting(false);
        btnSetupDefault_.setEnabled(true);
        btnLaunchWebPg_.setEnabled(true);
        restoreCursor();
      }
    };
    
    setWaitCursor();
    btnSetupDefault_.setEnabled(false);
    btnLaunchWebPg_.setEnabled(false);
    workerTh_.addCmd(cmd);
	}
	
	/**
	 * uploadToXPORT
	 * <p>
	 * Uploads the local file via tftp to the XPORT device found at <i>ip_</i>.
	 * </p>
	 * 
	 * @param localFile_ (I) name of the local file.
	 * @param remoteFile_ (I) name of the remote file.
	 * @param ip_ (I) IP address of the device.
	 * @return whether successful or not.
	 */
	private boolean uploadToXPORT(final String localFile_, final String remoteFile_, final InetAddress ip_)
	{
		// Relies on a tftp client on the system path that takes these arguments: binary mode (-i),
		// host, PUT, local file, remote file.
		String params[] = new String[]{"tftp", "-i", ip_.getHostAddress(), "PUT", 
						localFile_, remoteFile_};	
		Process p = null;
		BufferedInputStream bin;
		int firstByte;
		boolean success = true;
		Runtime r = Runtime.getRuntime();
		
		try
		{
			Status.getInst().log("Uploading " +localFile_+ "...");
			p = r.exec(params);	
			bin = new BufferedInputStream(p.getErrorStream());

			// tftp reports failure on its error stream, so any byte arriving there counts as a
			// failed upload. Up to 40 bytes of that output are logged, and the exit code is never
			// checked.
			firstByte = bin.read();
			if(firstByte != -1)
			{
			    byte[] byteBuf = new byte[40];
			    byteBuf[0] = (byte) firstByte;
			    // The remaining 39 bytes are read once without checking the count, so the logged
			    // text may be cut short or padded with zero bytes.
			    bin.read(byteBuf, 1, byteBuf.length - 1);
			    Dbg.getInst().log("Error uploading" + localFile_ + ": " + new String(byteBuf), Dbg.LVL_SYS);
			    throw new Exception();
			}
			Status.getInst().append("OK.\n");
		}
		
		catch(final Exception e)
		{
			Status.getInst().log("FAILED!\n");
			success = false;
		}
		finally
		{
			// Releases the tftp process's pipes on every path.
			if(p != null)
			{
				try
				{
					p.getOutputStream().close();
					p.getInputStream().close();
					p.getErrorStream().close();
				}
				catch(final Exception e) {}
			}
		}
		return success;
	}
	
	/**
	 *	Unzip web content and upload it to BPME
	 */
	private boolean uploadWebContent( final InetAddress ipAddr_ ) 
	{
		boolean success = true;
		String inWebContentLabel = "";
		String outWebContentLabel = "";
		try
		{
		    inWebContentLabel = SetupProperties.getInst().getProperty("webIn");
		    outWebContentLabel = SetupProperties.getInst().getProperty("webOutDir");
		    WebContent inWebContent;
		    Status.getInst().log("Exctracting " + inWebContentLabel + "...");
		    try
		    {
		        inWebContent = new WebContent(inWebContentLabel);
		        inWebContent.extract(outWebContentLabel);
		        // The count and the per-file names are written into the shared properties, which
		        // the upload loop below reads back by index.
		        SetupProperties.getInst().setProperty("numWebFiles", Integer.toString(inWebContent.getNumFiles()));
			    for (int i = 0 ; i < inWebContent.getNumFiles() ; i++)
			    {
			    	WebContentFile file = inWebContent.getFile(i);
			    	// A null entry is skipped, so its slot keeps whatever name and destination the
			    	// properties held before, and the loop below still uploads that slot.
			    	if (file != null)
			    	{				
			    		SetupProperties.getInst().setWebContentFileName
			    		( 
			    		    i, file.getDestination(), file.getAbsolutePath()
		    		    );
			    		
			    		Thread.yield();
			    	}
			    }
		    }
		    catch (IOException e)
		    {
		        Status.getInst().append("FAILED!\n");
		        throw e;
		    }
		    
		    Status.getInst().append("OK.\n");
		    
		    // The count is read back from the properties set during extraction above, so the
		    // upload loop and the stored file names stay in step.
		    final int numWebFiles = Integer.parseInt(SetupProperties.getInst().getProperty("numWebFiles"));
		    // Only one retry is allowed for the whole upload.
		    boolean retry = false;
		    for (int i = 0; i < numWebFiles ; i++)
		    {
		        String fileRemote = SetupProperties.getInst().getWebContentFileDest(i);
		        if (!uploadToXPORT(SetupProperties.getInst().getWebContentFileName(i), fileRemote, ipAddr_))
		        {
		            if (!retry)
		            {
		                Status.getInst().log("Trying Again...\n");
		                retry = true;
		                if (!(unlockXport(ipAddr_)))
		                {
		                    return false;
		                }
		                // Steps the index back so the same file is uploaded again after the
		                // unlock. Only one retry is allowed for the whole loop, not one per file.
		                i--;
		            }
		            else
		            {
		                return false;
		            }
				    }
				    goToSleep(500);
				}
			}
		catch (Exception e)
		{
	    	success = false;
		}
		return success;
	}
	
	/**
	 * Computes the CRC16 value for the specified file.
	 * 
	 * @param inFile_ File
	 * @return int
	 */
	private int computeCRC(final File inFile_)
	{
		if(inFile_ == null)
		{
			Dbg.getInst().log("inFile is null!", 2);
			return 0;
		}
		
		int crc16 = 0;
		FileInputStream inStream = null;
		
	    try
	    {	      
	      inStream = new FileInputStream(inFile_);	      
				            
		  byte[] inData;
		            
	      long bytesToRead = inFile_.length(); 
	      // An empty file is logged and routed to the catch, so the method returns 0 and the label
	      // shows "0000".
	      if (bytesToRead == 0)
	      {
	        Dbg.getInst().log("inFile is EMPTY!", 2);
	        throw new Exception();
	      }

	      // The block is about 1% of the file, capped at 32768 bytes and at least 1 byte. A
	      // 1,000,000-byte file gives blockSize 10000 and 100 blocks, and a 50-byte file gives
	      // blockSize 1 and 50 blocks.
	      int  blockSize = (int)Math.min((bytesToRead/100L), 32768);
	      blockSize = Math.max(blockSize, 1);
	      // Rounds up so a trailing partial block is counted; e.g. 1050 bytes with blockSize 10
	      // gives 105 blocks, and 1055 bytes gives 106.
	      int numBlocks = (int) (bytesToRead/blockSize); 
	      if (bytesToRead % blockSize != 0)
	      {
	          numBlocks++;
	      }
              
	      Dbg.getInst().log("bytesToRead=" + bytesToRead + "; " +
	                        "blockSize=" + blockSize + "; " + 
	                        "numBlocks=" + numBlocks, 2);
	          
	      inData = new byte[blockSize];

 	      CRC.startRollingCRC();

		  int thisRead;
		  int i;
				
	      // The cancel flag is checked per block and per byte, so closing the window stops a long
	      // CRC run quickly. The partial CRC is still finished and returned in that case.
	      while (!isOperationCanceled())
	      {
  			// Zeroes the buffer before each read, though only the first thisRead bytes are fed to
  			// the CRC.
  			Arrays.fill(inData, (byte)0);     
 			thisRead = inStream.read(inData, 0, blockSize);
	      	   
 			for ( i = 0; i < thisRead && !isOperationCanceled(); i++)
 			{
 				CRC.rollingCRC(inData[i]);
 			}

 			// A short read, or -1 at end of stream, ends the loop. A file whose length is an exact
 			// multiple of blockSize needs one more read, returning -1, before the loop stops.
 			if (thisRead != blockSize)
			{
 				break;
			}
 			Thread.yield();
		  }
		     crc16 = CRC.finishRollingCRC();

	      Dbg.getInst().log("crc16=" + crc16, 2);
	          
	      // Close input stream...
	      // ---------------------
	      try
	      {
 	       inStream.close();
		  } 
	      catch( final Exception ignore ) { }
	    }
	    
	    catch(final Exception ex)  
	    { 
	      ex.printStackTrace(Dbg.getInst().getPrintStream());
	    }	
	    // An empty file or a read error skips the close above.
	    finally
	    {
	      try
	      {
	        if (inStream != null)
	        {
	          inStream.close();
	        }
	      }
	      catch( final Exception ignore ) { }
	    }
	    // Returns 0 when the file is null, empty or unreadable, which looks the same as a real CRC
	    // of 0.
	    return crc16;
	}
	
	/**
	 * Sends a command to the port_ to unlock the XPort.
	 * 
	 * @param ip_ (I) IP address of the device.
	 * @return boolean, whether the operation was successful.
	 */
	private synchronized boolean unlockXport(final InetAddress ip_)
	{
		// Sets the shared port_ field, which setIPAddressInSetupRecord also overwrites with its
		// own port.
		port_ = 10004;
		encTcp = new EncryptedTCPIPCommInt( ip_, port_, 1024);
		try 
		{
			encTcp.open();
		} 
		catch (Exception e) 
		{
			Status.getInst().log("TCP Connection to "+ip_.getHostAddress()+":"+port_+" "+ 
			"failed!\n");
			Status.getInst().log("   - Can ignore if a virgin part\n");
			Dbg.getInst().log("TCP Connection to "+ip_.getHostAddress()+":"+port_+" "+ 
				"failed!", Dbg.LVL_SYS);
			Dbg.getInst().log("socket is Null", Dbg.LVL_SYS);
			encTcp.close();
			encTcp = null;			
			// A failed connection counts as success, because a device that has never been set up
			// may not answer on this port.
			return true;
		} 
		
		try
		{
			byte[] out = "unlock all ports".getBytes();
			// The device must echo a full 8-byte reply within 5 s, or the unlock is treated as
			// failed.
			if(encTcp.send(out, out.length, 1000) != out.length) throw new Exception();

			byte response[] = new byte[8];
			if( encTcp.receive(response, response.length, 5000) != response.length)
				throw new Exception();
		}
		catch(final Exception e)
		{
			Status.getInst().log("TCP Connection to "+ip_.getHostAddress()+":"+port_+" "+
			"failed!\n");
			Dbg.getInst().log("TCP Connection to "+ip_.getHostAddress()+":"+port_+" "+
				"failed!", Dbg.LVL_SYS);
			Dbg.getInst().log("No Response from command", Dbg.LVL_SYS);
			encTcp.close();
			encTcp = null;
			
			return false;
		}
		encTcp.close();
		return true;
	}
	
	/**
	 * Closes UDP socket.
	 *
	 */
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
		catch(final Exception ignore){}
		finally { udp_ = null;	}
	}
	
	/**
	 * Returns true if the UDP is open.
	 *
	 */
	private synchronized boolean isUDPOpen()
	{
	  return (null != udp_);
	}
    
    /**
     * Sleep for the indicated amount of time.
     * 
     * @param ms_ int milliseconds
     */
    private synchronized void goToSleep( final int ms_ )
    {
        // wait() on this object, rather than sleep, releases the monitor. Other synchronized
        // methods can therefore run meanwhile.
        try{ wait( ms_ ); }catch( final Exception e ){}
    }
    
   /**
    * Sets the "operationCanceled"state.
    * 
    * @param isCanceled_ boolean
    */
    private synchronized void setOperationCanceled(boolean isCanceled_)
    {
        this.isOperationCanceled_ = isCanceled_;
    }
    
   /**
    * Returns the "operationCanceled"state.
    * 
    * @return boolean
    */
   private boolean isOperationCanceled() { return isOperationCanceled_; }
   
   /**
    * Sets the "isExecuting_" state.
    * 
    * @param isExecuting_ boolean
    */
   private void setExecuting(boolean isExecuting_)
   {
       this.isExecuting_ = isExecuting_;
   }

	/**
	 * main
	 * 
	 * Application entry point.
	 *
	 * @param args String[]
	 */
	public static void main(final String args[])
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
			    public void run()
				{
					createAndShowGUI();
				}
			});
		} catch( final Exception e )
		{	
			System.out.println("FATAL ERROR - Unable to create GUI!");
			e.printStackTrace(System.out);
			System.exit(0);
		}
	}

	/**
	 * createAndShowGUI
	 * 
	 * Creates the application GUI.
	 */
	private static void createAndShowGUI()
	{
		Dbg.getInst().init(Dbg.LVL_SYS);
		
		BPMEUpd upd = new BPMEUpd("BPME Updater v2.1");
		
		upd.setSize(440, 380);
  		upd.setResizable(false);
		// The CRCs are computed after the window is shown, on the worker thread, so startup does
		// not block on reading the files.
		upd.show();
		
		SetupProperties.getInst().loadAndRestore();
		upd.computeCRCValues();
	}
	
	/**
	 * Formats an int value as a 4 char hexadecimal.
	 *  
	 * @param val_ int 
	 * @return String
	 */
	private static String formatCRC16(final int val_)
	{
    String crcStr = Integer.toHexString(val_);
    
    crcStr = crcStr.toUpperCase();
    // Get only the last 4 digits
    if (crcStr.length() > 4) {
      // Keeps the part after the first four hex digits, so the tail is the low 16 bits only when
      // the hex string is exactly 8 digits long; e.g. 0x1234ABCD gives "1234ABCD" and then "ABCD".
      // A 5 to 7 digit string keeps fewer than four digits, which the padding below fills with
      // leading zeros.
      crcStr = crcStr.substring(4, crcStr.length());
    }
    
    // Left-pads to four digits, so 0 formats as "0000" and 0x1F as "001F".
    int diff = 4 - crcStr.length();
    String zeros = "";
    for (int i = 0; i < diff; i++) {
      zeros = zeros + "0";
    }
    crcStr = zeros + crcStr;
    
    return crcStr;
	}
}
