package ip1.ex14;

import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * The FTP client program: the root JFtpThread, which starts the transfers
 * and keeps the thread tree current, and what its window asks for
 */
public class JFtp extends JFtpThread {
	// command line arguments
	public String argUrl = "ftp://localhost/";
	public boolean argPassive = false;
	public int argMaxThreads = 5;

	// the window, the browsing connection and the local directory
	protected JFtpWindow window;
	protected JFtpControl control = null;
	protected File localDir = new File("").getAbsoluteFile();

	/**
	 * Constructor, reads the command line [-p] [-t N] [URL]
	 *
	 * @param args the command line arguments
	 */
	public JFtp(String[] args) {
		super(null, "JFtp", true);

		for(int i=0; i < args.length; i++) {
			if(args[i].equals("-p")) {
				argPassive = true;
			} else if(args[i].equals("-t") && i+1 < args.length) {
				argMaxThreads = Math.max(1, Math.min(20, Integer.parseInt(args[++i])));
			} else {
				argUrl = args[i];
			}
		}
	}

	/**
	 * Start the program
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Create the JFtp and its window, and start the root thread
	 *
	 * @param args the command line arguments
	 *
	 * @return the running JFtp
	 */
	static JFtp launch(String[] args) {
		JFtp jftp = new JFtp(args);
		jftp.window = new JFtpWindow(jftp);
		jftp.start();
		return jftp;
	}

	/**
	 * Open the browsing connection to a URL and list it, closing the
	 * previous one
	 *
	 * @param url the URL to connect to
	 */
	public void connect(URL url) {
		if(control != null) {
			control.shutdown();
		}
		control = new JFtpControl(this, url);
		addChild(control);
		control.queueList();
		control.start();
	}

	/**
	 * Print a debug message, also in the window's debug output
	 *
	 * @param s the thing to print
	 */
	protected void debug(String s) {
		super.debug(s);
		if(window != null) {
			window.logArea.append(type+"["+id+"] "+s+"\n");
		}
	}

	/**
	 * Delete a local file, or queue the deletion of a remote one
	 *
	 * @param entry the file to delete
	 */
	public void delete(JFtpEntry entry) {
		if(entry.location == JFtpEntry.LOCAL) {
			new File(localDir, entry.name).delete();
		} else if(control != null) {
			control.queueDelete(entry);
		}
	}

	/**
	 * Get the browsing connection
	 *
	 * @return the browsing connection, null if not connected
	 */
	public JFtpControl getControl() {
		return control;
	}

	/**
	 * Change the local directory and list it
	 *
	 * @param name the directory's name in the current local directory
	 */
	public void localCwd(String name) {
		localDir = new File(localDir, name).toPath().normalize().toFile();
		refreshLocalList();
	}

	/**
	 * Queue the download of a remote file
	 *
	 * @param entry the remote file
	 */
	public void queueDownload(JFtpEntry entry) {
		addQueue(new QueueItem(QueueItem.DOWNLOAD, entry));
	}

	/**
	 * Queue the upload of a local file
	 *
	 * @param entry the local file, its URL the remote directory
	 */
	public void queueUpload(JFtpEntry entry) {
		addQueue(new QueueItem(QueueItem.UPLOAD, entry));
	}

	/**
	 * List the local directory in the window
	 */
	public void refreshLocalList() {
		showList(window.localList, JFtpEntry.makeLocalList(localDir));
	}

	/**
	 * Queue a listing of the remote directory
	 */
	public void refreshRemoteList() {
		if(control != null) {
			control.queueList();
		}
	}

	/**
	 * Drop the queued transfers, close all connections and empty the
	 * remote list
	 */
	synchronized protected void reset() {
		super.reset();
		control = null;
		showList(window.remoteList, new Vector());
	}

	/**
	 * Root thread's main loop: start queued transfers while fewer than
	 * argMaxThreads run, keep the thread tree current, and close the window
	 * once shut down and all children have left
	 */
	public void run() {
		refreshLocalList();

		while(state != STATE_SHUTDOWN || isBusy()) {
			synchronized(this) {
				int transfers = children.size() - (children.contains(control) ? 1 : 0);
				if(peekQueue() != null && transfers < argMaxThreads) {
					QueueItem cmd = readQueue();
					JFtpControl transfer = new JFtpControl(this, cmd.getEntry().url);
					addChild(transfer);
					transfer.addQueue(cmd);
					transfer.queueShutdown();
					transfer.start();
				}
			}

			refreshThreadView();

			try {
				sleep(10);
			} catch (InterruptedException e) {
			}
		}

		window.dispose();
		state = STATE_EXITED;
	}

	/**
	 * Show entries in one of the window's lists, from the event thread
	 *
	 * @param list the list
	 * @param entries the JFtpEntry instances to show
	 */
	protected void showList(JList list, Vector entries) {
		SwingUtilities.invokeLater(() -> list.setListData(entries));
	}

	/**
	 * Use passive or active data connections from now on
	 *
	 * @param passive true for passive mode
	 */
	public void setPassive(boolean passive) {
		argPassive = passive;
	}
}
