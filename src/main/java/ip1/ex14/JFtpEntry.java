package ip1.ex14;

import java.io.File;
import java.net.URL;
import java.util.Vector;

/**
 * An JFtpEntry represents an entry in a FTP directory.
 */
public class JFtpEntry {
	// locations and file types
    public static final int REMOTE = 10;
	public static final int LOCAL = 20;
	public static final int FILE = 30;
	public static final int DIR = 40;
	public static final int BAD = 50;
	

	// file information
	public String name;
	public int location;
	public int type;
	public URL url;
	public long size = 0;

	// size printing code
	private static long kB = 1024;
	private static long MB = kB * kB;
	private static long GB = MB * kB;

	/**
	 * Create a new JFtpEntry
	 * 
	 * @param file the File of the local file
	 */
	public JFtpEntry(File file) {
		name = file.getName();
		location = LOCAL;
		if(file.isDirectory()) {
			type = DIR;
		} else {
			type = FILE;
		}
		size = file.length();
		url = null;
	}

	/**
	 * Create a new JFtpEntry
	 * 
	 * @param name the file's name
	 * @param location REMOTE or LOCAL
	 * @param type FILE, DIR or BAD
	 * @param url the absolute URL of the file
	 */
	public JFtpEntry(String name, int location, int type, URL url) {
		this.name = name;
		this.location = location;
		this.type = type;
		this.url = url;
	}

	/**
	 * Create a new JFtpEntry
	 * 
	 * @param line a line sent by the server, corresponding to an entry in
	 *            a remote directory
	 * @param url the URL of the remote directory
	 */
	public JFtpEntry(String line, URL url) {
		String [] args;
		this.url = url;
		this.location = REMOTE;

		// split the line on whitespace
		args = line.split("\\s+");
		
		if(args.length >= 9) {
			if(args[0].charAt(0) == 'd') {
				type = DIR;
			} else {
				type = FILE;
			}
			size = Long.parseLong(args[4]);
			name= args[8];
			for(int i=9; i < args.length; i++) {
				name = name + " " + args[i];
			}
		} else if(args.length >= 4) {
			// looks like this may be a MS style listing
			if(args[2].equals("<DIR>")) {
				type = DIR;
			} else {
				type = FILE;
			}
			name = args[3];
			for(int i=4; i < args.length; i++) {
				name += " " + args[i];
			}
		} else {
			type = BAD;
			name = "<badfile>";
			System.out.println("could not parse : " + line);
		}
	}

	/**
	 * Format the size of a file
	 * 
	 * @param size the size we want formatted
	 * 
	 * @return pretty printed file size
	 */
	public static String formatSize(long size) {
		float realSize;

		if(size < kB) {
			return ""+size+" B";
		}

		if(size < MB) {
			realSize = (float) (size*10/kB) / 10;
			return ""+realSize+" kB";
		}

		if(size < GB) {
			realSize = (float) (size*10/MB) / 10;
			return ""+realSize+" MB";
		}

		realSize = (float) (size*10/GB) / 10;
		return ""+realSize+" GB";
	}

	/**
	 * Contruct a list of entries for a local directory
	 * 
	 * @param directory the File instance of the local directory
	 */
	public static Vector makeLocalList(File directory) {
		JFtpEntry newEntry;
		String [] files = null;
		Vector localList = new Vector();

		// get list of files, none if the directory can't be read
		files = directory.list();
		if(files == null) {
			files = new String[0];
		}

		// add directory entries on top
		localList.addElement(new JFtpEntry(".", LOCAL, DIR, null));
		localList.addElement(new JFtpEntry("..", LOCAL, DIR, null));

		// fill vector
		for (int i=0; i < files.length; i++) {
			newEntry = new JFtpEntry(new File(directory, files[i]));
			if(!newEntry.name.equals(".")) {
				if(!newEntry.name.equals("..")) {
					localList.addElement(newEntry);
				}
			}
		}

		return orderList(localList);
	}

	/**
	 * Construct a list of entries for a remote directory
	 * 
	 * @param directory the current remote directory
	 * @param lines the output of a directory list command
	 */
	public static Vector makeRemoteList(URL directory, String [] lines) {
		JFtpEntry newEntry;
		Vector remoteList = new Vector();

		// add directory entries on top
		remoteList.addElement(new JFtpEntry(".", REMOTE, DIR, directory));
		remoteList.addElement(new JFtpEntry("..", REMOTE, DIR, directory));

		// fill vector
		for (int i=0; i < lines.length; i++) {
			newEntry = new JFtpEntry(lines[i], directory);
			if(!newEntry.name.equals(".")) {
				if(!newEntry.name.equals("..")) {
					remoteList.addElement(newEntry);
				}
			}
		}

		return orderList(remoteList);
	}

	/**
	 * Order a list of JFtpEntry instances
	 * 
	 * @param lastOrder the list to reorder
	 * 
	 * @return a ordered list, with all directories first, and the rest second
	 */
	public static Vector orderList(Vector lastOrder) {
		Vector newOrder = new Vector();
		int i;
		JFtpEntry currentEntry;

		// first directories
		for(i=0; i < lastOrder.size(); i++) {
			currentEntry = (JFtpEntry) lastOrder.elementAt(i);
			if(currentEntry.type == DIR) {
				newOrder.add(currentEntry);
			}
		}

		// then files
		for(i=0; i < lastOrder.size(); i++) {
			currentEntry = (JFtpEntry) lastOrder.elementAt(i);
			if(currentEntry.type != DIR) {
				newOrder.add(currentEntry);
			}
		}

		return newOrder;
	}

	/**
	 * Get information on an entry as a String
	 * 
	 * @return information on an entry
	 */
	public String toString() {
		String s = "[";
		switch(type) {
		case DIR:
			s += 'd';
			break;
		case FILE:
			s += '-';
			break;
		}
		s += "] "+name;

		// print size for files with a known size
		if(type == FILE && size != 0) {
			s += "  ( " + JFtpEntry.formatSize(size) + ") ";
		}

		return s;
	}
}
