package ip1.ex14;

import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class JFtpThread extends Thread {
	public static final int STATE_NOTRUNNING = -1000;
	public static final int STATE_SHUTDOWN = 5000;
	public static final int STATE_EXITED = 9000;

	// queued actions
	protected Vector queue = new Vector();

	// child threads
	protected Vector children = new Vector();

	// parent thread (where we print output)
	protected JFtpThread parent = null;

	// tree list with node being worked on
	protected JTree threadTree = null;
	protected boolean threadTreeChanged = true;

	// debug information
	protected String type = "JFtpThread";
	protected static int counter = 0;
	protected int id;

	// state information
	public int state = STATE_NOTRUNNING;

	// node on the threadTree for displaying state
	protected DefaultMutableTreeNode node;
	private DefaultMutableTreeNode idleNode =
		new DefaultMutableTreeNode("(idle)");

	// queue items
	class QueueItem {
		protected int action;
		protected Object arg = new Object();
		public static final int CWD = 1;
		public static final int LIST = 2;
		public static final int DELETE = 3;
		public static final int DOWNLOAD = 4;
		public static final int UPLOAD = 5;
		public static final int SHUTDOWN = 99;
		public DefaultMutableTreeNode node;

		/**
		 * Constructor
		 *
		 * @param action the action to be executed in the future
		 * @param arg arguments for the action to execute
		 */
		public QueueItem(int action, Object arg) {
			this.action = action;
	  
			// argument(s) for the action
			this.arg = arg;

			// JTree node for displaying this command
			this.node = new DefaultMutableTreeNode(this);
		}

		/**
		 * Get the action for this queue item
		 *
		 * @return the action of this queue item
		 */
		public String toString() {
			switch(action) {
			case CWD:
				return "CWD";
			case LIST:
				return "LIST";
			case DELETE:
				return "DELETE";
			case DOWNLOAD:
				return "DOWNLOAD";
			case UPLOAD:
				return "UPLOAD";
			case SHUTDOWN:
				return "SHUTDOWN";
			default:
				debug("JFtpThread : UNKNOWN ACTION");
			}

			return "";
		}
		
		/**
		 * Get the arguments for this queue item as a JFtpEntry
		 *
		 * @return the right content of this queue item as a JFtpEntry
		 */
		public JFtpEntry getEntry() {
			return (JFtpEntry) arg;
		}

		/**
		 * Get the arguments for this queue item as a File
		 *
		 * @return the right content of this queue item as a File
		 */
		public File getFile() {
			return (File) arg;
		}

		/**
		 * Get the arguments for this queue item as a String
		 *
		 * @return the right content of this queue item as a String
		 */
		public String getString() {
			return (String) arg;
		}

		/**
		 * Get the arguments for this queue item as a URL
		 *
		 * @return the right content of this queue item as a URL
		 */
		public URL getUrl() {
			return (URL) arg;
		}

		/**
		 * Get the arguments for this queue item as a Vector
		 *
		 * @return the right content of this queue item as a Vector
		 */
		public Vector getVector() {
			return (Vector) arg;
		}
	}

	
	/**
	 * Basic constructor
	 *
	 * @param parent the parent JFtpThread where we output our debug information
	 */
	public JFtpThread(JFtpThread parent, String type) {
		this(parent, type, false);
	}

	public JFtpThread(JFtpThread newParent, String newType, boolean newdebug) {
		parent = newParent;
		type = newType;
		id = counter++;
		
		node = new DefaultMutableTreeNode(this);

		// create the thread tree view only if requested
		if(newdebug) {
			threadTree = new JTree(node);
		} else {
			threadTree = null;
		}
		
		refreshNode();
	}

	
	/**
	 * Add a child to this thread (in a thread safe manner)
	 *
	 * @param child the child thread
	 */
	synchronized protected void addChild(JFtpThread child){
		int index = 0;

		if(!children.isEmpty()) {
			index = node.getIndex(getChild(children.size()-1).node)+1;
		}

		children.add(child);

		node.insert(child.node, index);

		refreshNode();

		child.debug("firing up..");
	}
	
	/**
	 * Add a command to the queue of this thread (in a thread safe manner)
	 * @param cmd the command to execute in the future
	 */
	synchronized protected QueueItem addQueue(QueueItem cmd){
		queue.add(cmd);

		node.add(cmd.node);

		refreshNode();
		return cmd;
	}

	/**
	 * Print a debug message prefixed with this thread's name, through the
	 * root thread
	 *
	 * @param s the thing to print
	 */
	protected void debug(String s) {
		String msg = type+"["+id+"] "+s;

		if(parent != null) {
			// go recursive here
			parent.debug(msg);
		} else {
			System.out.println(msg);
		}
	}
	
	/**
	 * Dump the queue (in a thread safe manner)
	 */
	synchronized protected void dumpQueue(){
		for(int i=0; i < queue.size(); i++) {
			System.out.println(queue.elementAt(i).toString());
		}
	}

	/**
	 * Get the ith child
	 *
	 * @param i index of the child
	 *
	 * @return JFtpThread ith child
	 */
	protected JFtpThread getChild(int i){
		return (JFtpThread) children.elementAt(i);
	}

	/**
	 * Get the root JFtpThread for a child JFtpThread
	 *
	 * @return this thread's root JFtpThread
	 */
	protected JFtpThread getRoot(){
		if(parent == null) {
			return this;
		} 

		return parent.getRoot();
	}

	/**
	 * Is this thread busy ?
	 *
	 * @return true if this thread has queued commands or child threads
	 */
	protected boolean isBusy(){
		return !(queue.isEmpty() && children.isEmpty());
	}

	/**
	 * Get the queue item we're executing
	 *
	 * @return the currently executing command, null if none
	 */
	protected QueueItem peekQueue(){
		if(queue.isEmpty()) {
			return null;
		}

		return (QueueItem) queue.elementAt(0);
	}

	/**
	 * Mark the thread-monitoring view as changed, up to the root thread
	 */
	public void propagateTreeChange() {
		threadTreeChanged = true;
		if(parent != null) {
			parent.propagateTreeChange();
		}
	}
	
	/**
	 * Add a shutdown to the control queue
	 */
	protected void queueShutdown() {
		addQueue(new QueueItem(QueueItem.SHUTDOWN, null));
	}

	/**
	 * Read the oldest element of the queue and remove it (in a thread safe
	 * manner)
	 *
	 * @return the command in the queue to execute
	 */
	synchronized protected QueueItem readQueue(){
		if(queue.isEmpty()) {
			return null;
		}

		QueueItem cmd = (QueueItem) queue.remove(0);

		node.remove(cmd.node);

		refreshNode();
		return cmd;
	}

	
	/**
	 * Refresh this node's idle/busy state
	 */
	protected void refreshNode() {
		if(isBusy()) {
			if(node.isNodeChild(idleNode)) {
				node.remove(idleNode);
			}
		} else {
			if(!node.isNodeChild(idleNode)) {
				node.add(idleNode);
			}
		}
		
		propagateTreeChange();
	}
	
	/**
	 * Refresh the thread debugging JTree
	 */
	protected void refreshThreadView() {
		if(threadTree != null && threadTreeChanged) {
			synchronized(this) {
				threadTree.setModel(new DefaultTreeModel(node));

				for(int i=0; i < threadTree.getRowCount(); i++) {
					threadTree.expandRow(i);
				}

				threadTreeChanged = false;

				threadTree.repaint();
			}
		}
	}

	/**
	 * Remove a child  (in a thread safe manner)
	 *
	 * @param child the child thread
	 */

	synchronized protected void removeChild(JFtpThread child){
		child.debug("returning.");

		children.remove(child);

		node.remove(child.node);

		refreshNode();
	}

	/**
	 * Execute a reset
	 */
	protected void reset() {
		// empty the queue
		while(readQueue() != null) {
		}

		// tell running tasks to shutdown
		for(int i=0; i < children.size(); i++) {
			getChild(i).shutdown();
		}
	}
	
	/**
	 * Thread's main loop; the base thread exits right away.
	 */
	public void run() {
		this.state = STATE_EXITED;
	}
	
	/**
	 * Reset this thread and mark it as shutting down
	 */
	protected void shutdown() {
		reset();
		state = STATE_SHUTDOWN;
	}
  
	/**
	 * Give status information of thread state
	 */
	public String toString() {
		return (type+"["+id+"] : "+queue.size()+" queued commands, "+children.size()+" child threads");
	}

	/**
	 * Safe waiting for a JFtpThread shutdown
	 * 
	 * @param tmpFtpThread the thread we're waiting to shutdown
	 */
	protected void waitShutdown(JFtpThread tmpFtpThread) {
		while(tmpFtpThread.state != STATE_EXITED) {
			try {
				sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}
}
