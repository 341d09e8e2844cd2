/*
 * Builds the main Swing window: a URL bar, a local and a remote file list each with Refresh and
 * Delete buttons, a middle column of transfer and setting controls, a tabbed debug log, and a pane
 * holding the controller's thread tree. The one window object listens to all its own buttons, the
 * URL field, the checkbox, the spinner, both lists and window events. Its handlers hand the user's
 * choice to the JFtp controller given to the constructor, whose argUrl, argPassive, argMaxThreads
 * and threadTree also set the initial state of the controls. Selected list values are cast to
 * JFtpEntry, so both lists must hold JFtpEntry items.
 */
package ip1.ex14;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Because this one instance is registered on every component, each handler tells its sources apart
 * by comparing the event source with the stored component fields.
 */
public class JFtpWindow
	extends JFrame
	implements ActionListener,
	ListSelectionListener,
	WindowListener,
	ChangeListener {
  
	// task controller
	JFtp jftp;

	// UI components
	protected JTextField urlField;
	protected JTextArea logArea;
	protected JList localList;
	protected JList remoteList;
	private JButton btnConnect, btnDisconnect, btnDownload, btnQuit, btnUpload;
	private JButton btnLocalDelete, btnLocalRefresh, btnRemoteDelete,
		btnRemoteRefresh;
	private JSpinner spinnerThreads;
	private JCheckBox checkPassive;

	/**
	 * Constructor, buils GUI structure for the window
	 * 
	 * @param cJFtp the JFtp instance that manages the task
	 */
	public JFtpWindow(JFtp cJFtp) {
		super("JFtp 0.8.4");

		// Assigned before any component is built, because the URL field, passive checkbox, spinner
		// and thread tree pane read their initial values from it.
		jftp = cJFtp;

		// handle close
		addWindowListener(this);

		// create url stuff
		JPanel urlPanel = new JPanel();
		urlPanel.setLayout(new BoxLayout(urlPanel, BoxLayout.X_AXIS));

		urlPanel.add(Box.createHorizontalStrut(10));
		urlPanel.add(new JLabel("url"));

		urlPanel.add(Box.createHorizontalStrut(10));
		urlField = new JTextField(jftp.argUrl);
		// Pressing Enter in the field fires an action event that takes the same connect path as
		// the Connect button.
		urlField.addActionListener(this);
		urlPanel.add(urlField);

		urlPanel.add(Box.createHorizontalGlue());

		btnConnect = new JButton("Connect");
		btnConnect.addActionListener(this);
		urlPanel.add(btnConnect);
		// BoxLayout stretches a child only up to its maximum size, so the 50 pixel cap keeps the
		// URL bar from growing vertically when the window is enlarged.
		urlPanel.setMaximumSize(new Dimension(2000, 50));

		// create local file-navigator
		localList = new JList();
		// Selecting a directory entry in this list navigates into it, through valueChanged.
		localList.addListSelectionListener(this);
		JScrollPane scrollLocalList = new JScrollPane(localList);

		JPanel localButtonPanel = new JPanel();
		// One row and any number of columns, so the two buttons share the width equally.
		localButtonPanel.setLayout(new GridLayout(1, 0));

		btnLocalRefresh = new JButton("Refresh");
		btnLocalRefresh.addActionListener(this);
		localButtonPanel.add(btnLocalRefresh);

		btnLocalDelete = new JButton("Delete");
		btnLocalDelete.addActionListener(this);
		localButtonPanel.add(btnLocalDelete);
		localButtonPanel.setMaximumSize(new Dimension(1000, 50));

		JPanel localPanel = new JPanel();
		localPanel.setLayout(new BoxLayout(localPanel, BoxLayout.Y_AXIS));
		localPanel.add(scrollLocalList);
		localPanel.add(localButtonPanel);

		// create button panel
		JPanel cmdJPanel = new JPanel();
		cmdJPanel.setLayout(new FlowLayout());

		JPanel buttonJPanel = new JPanel();
		// Zero rows and one column stacks every control in a single column.
		buttonJPanel.setLayout(new GridLayout(0,1));

		btnUpload = new JButton("Upload -->");
		btnUpload.addActionListener(this);
		buttonJPanel.add(btnUpload);

		btnDownload = new JButton("<-- Download");
		btnDownload.addActionListener(this);
		buttonJPanel.add(btnDownload);

		btnDisconnect = new JButton("Disconnect");
		btnDisconnect.addActionListener(this);
		buttonJPanel.add(btnDisconnect);

		btnQuit = new JButton("Quit");
		btnQuit.addActionListener(this);
		buttonJPanel.add(btnQuit);

		// passive tickbox
		checkPassive = new JCheckBox("Passive mode", jftp.argPassive);
		checkPassive.addActionListener(this);
		buttonJPanel.add(checkPassive);
		
		// maximum threads
		JPanel maxThreadsPanel = new JPanel();
		maxThreadsPanel.setLayout(new BoxLayout(maxThreadsPanel, BoxLayout.X_AXIS));
		maxThreadsPanel.add(new JLabel("Maximum theads "));
		// Initial value from the controller, minimum 1, maximum 20, step 1; SpinnerNumberModel
		// throws IllegalArgumentException if the initial value lies outside 1 to 20.
		spinnerThreads = new JSpinner(new SpinnerNumberModel(jftp.argMaxThreads,1,20,1));
		spinnerThreads.addChangeListener(this);
		maxThreadsPanel.add(spinnerThreads);
		buttonJPanel.add(maxThreadsPanel);

		// make sure button panel has good size
		buttonJPanel.setPreferredSize(new Dimension(160, 150));

		cmdJPanel.add(buttonJPanel);

		// create remote filesystem view
		remoteList = new JList();
		remoteList.addListSelectionListener(this);
		JScrollPane scrollRemoteList = new JScrollPane(remoteList);

		JPanel remoteButtonPanel = new JPanel();
		remoteButtonPanel.setLayout(new GridLayout(1, 0));

		btnRemoteRefresh = new JButton("Refresh");
		btnRemoteRefresh.addActionListener(this);
		remoteButtonPanel.add(btnRemoteRefresh);

		btnRemoteDelete = new JButton("Delete");
		btnRemoteDelete.addActionListener(this);
		remoteButtonPanel.add(btnRemoteDelete);
		remoteButtonPanel.setMaximumSize(new Dimension(1000, 50));

		JPanel remoteJPanel = new JPanel();
		remoteJPanel.setLayout(new BoxLayout(remoteJPanel, BoxLayout.Y_AXIS));
		remoteJPanel.add(scrollRemoteList);
		remoteJPanel.add(remoteButtonPanel);

		// create all-in-one navigator panel
		JPanel mainJPanel = new JPanel();
		mainJPanel.setLayout(new BoxLayout(mainJPanel, BoxLayout.X_AXIS));
		mainJPanel.add(localPanel);
		mainJPanel.add(cmdJPanel);
		mainJPanel.add(remoteJPanel);

		// create debug "full-log" output
		logArea = new JTextArea();
		JScrollPane scrollLogArea = new JScrollPane(logArea);
		scrollLogArea.setHorizontalScrollBarPolicy(JScrollPane.
												   HORIZONTAL_SCROLLBAR_NEVER);

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.add("file navigator", mainJPanel);
		tabPane.add("debug output", scrollLogArea);

		tabPane.setPreferredSize(new Dimension(700, 300));

		// add thread monitoring
		JScrollPane scrollThreadTree = new JScrollPane(jftp.threadTree);
		scrollThreadTree.setHorizontalScrollBarPolicy(JScrollPane.
		HORIZONTAL_SCROLLBAR_NEVER);
		scrollThreadTree.setPreferredSize(new Dimension(700, 150));
		
		// create final window layout
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add(urlPanel);
		pane.add(Box.createVerticalStrut(10));
		pane.add(tabPane);
		
		pane.add(scrollThreadTree);

		// pack sizes the frame from the preferred sizes set above, after which the window is
		// shown.
		pack();
		setVisible(true);
	}
  
	/**
	 * getSelectedFiles returns the list of selected files from JList
	 *
	 * @param lsel JList instance to get values from
	 *
	 * @return list of JFtpEntries (after removing directories)
	 */
	public Vector getSelectedFiles(JList lsel) {
		Vector fileList = new Vector();
		Object[] selectedObjects = lsel.getSelectedValues();
		JFtpEntry entry;

		for (int i = 0; i < selectedObjects.length; i++){
			entry = (JFtpEntry) selectedObjects[i];
			// Empty selection slots and directory entries are skipped, so directories are never
			// deleted or transferred from here.
			if(entry != null) {
				if(entry.type != JFtpEntry.DIR) {
					// This writes into the entry held by the list model itself, so a local file
					// selected while a control exists then carries the control's current remote
					// URL; without a control its url keeps its old value, null for entries built
					// from a File.
					if(entry.location == JFtpEntry.LOCAL &&
					   jftp.getControl() != null) {
						// use remote URL for local objects
						entry.url = jftp.getControl().remoteUrl;
					}
					fileList.addElement(entry);
				}
			}
		}

		return fileList;
	}

	/**
	 * Action handlers
	 * 
	 * @param e triggered action event
	 */
	public void actionPerformed(ActionEvent e){
		int i;
		Vector entries;

		// things from text field
		if(e.getSource() == urlField || e.getSource() == btnConnect) {
			// Text that does not parse as a URL raises MalformedURLException, which is caught and
			// ignored, so no connect call is made.
			try {
				jftp.connect(new URL(urlField.getText()));
			} catch (MalformedURLException ee) {
			}
		}

		// disconnect button
		else if(e.getSource() == btnDisconnect) {
			jftp.reset();
		}

		// quit button
		else if(e.getSource() == btnQuit) {
			jftp.shutdown();
		}

		// local_delete button
		else if(e.getSource() == btnLocalDelete) {
			entries = getSelectedFiles(localList);
			for(i=0; i < entries.size(); i++) {
				jftp.delete((JFtpEntry) entries.elementAt(i));
			}
			// The local list is refreshed once, after a delete call has been issued for every
			// selected file.
			jftp.refreshLocalList();
		}

		// local_refresh button
		else if(e.getSource() == btnLocalRefresh) {
			jftp.refreshLocalList();
		}

		// remote_delete button
		else if(e.getSource() == btnRemoteDelete) {
			entries = getSelectedFiles(remoteList);
			for(i=0; i < entries.size(); i++) {
				jftp.delete((JFtpEntry) entries.elementAt(i));
			}
			jftp.refreshRemoteList();
		}

		// remote_refresh button
		else if(e.getSource() == btnRemoteRefresh) {
			jftp.refreshRemoteList();
		}

		// download button
		else if(e.getSource() == btnDownload) {
			// Downloads take their files from the remote list and uploads from the local list, one
			// queued call per selected non-directory entry.
			entries = getSelectedFiles(remoteList);
			for(i=0; i < entries.size(); i++) {
				jftp.queueDownload((JFtpEntry) entries.elementAt(i));
			}
		}

		// upload button
		else if(e.getSource() == btnUpload) {
			entries = getSelectedFiles(localList);
			for(i=0; i < entries.size(); i++) {
				jftp.queueUpload((JFtpEntry) entries.elementAt(i));
			}
		}

		// passive tickbox
		else if(e.getSource() == checkPassive) {
			jftp.setPassive(checkPassive.isSelected());
		}
	}

	/**
	 * Action handler for state changes
	 * 
	 * @param e triggered action event
	 */
	public void stateChanged(ChangeEvent e){
		if (e.getSource() == spinnerThreads) {
			// The value goes straight into the controller's field; the model's bounds keep it
			// within 1 to 20.
			jftp.argMaxThreads = ((SpinnerNumberModel) spinnerThreads.getModel()).getNumber().intValue();
		}
	}
	
	/**
	 * Selection handler for JList selections (i.e. for CD-ing into files)
	 * 
	 * @param e triggered selection event
	 */
	public void valueChanged(ListSelectionEvent e){
		// Intermediate events while the selection is still changing, such as during a mouse drag,
		// are dropped so only the final selection acts.
		if(e.getValueIsAdjusting()) {
			return;
		}

		// change directory in local file tree
		if(e.getSource() == localList){
			if(localList.getSelectedValue() == null) {
				return;
			}

			JFtpEntry entry = (JFtpEntry) localList.getSelectedValue();
			// Plain files are ignored here; the "." and ".." entries are directories, so selecting
			// them navigates too, passing just the name, for example "..", to localCwd.
			if (entry.type != JFtpEntry.DIR) {
				return;
			}

			jftp.localCwd(entry.name);
		}

		// change directory in remote file tree
		else if(e.getSource() == remoteList){
			if(remoteList.getSelectedValue() == null) {
				return;
			}

			JFtpEntry entry = (JFtpEntry) remoteList.getSelectedValue();
			if(entry.type != JFtpEntry.DIR) {
				return;
			}

			// issue a CWD and a LIST on the control thread
			if(jftp.getControl() != null) {
				jftp.getControl().queueCwd(entry);
				jftp.getControl().queueList();
			}
		}
	}

	/**
	 * Window event handlers (to cleanup before leaving)
	 */
	public void windowClosing(WindowEvent e) {
		// Closing the window takes the same shutdown path as the Quit button.
		jftp.shutdown();
	}
	/**
	 * The remaining WindowListener methods are required by the interface and do nothing.
	 */
	public void windowClosed(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
