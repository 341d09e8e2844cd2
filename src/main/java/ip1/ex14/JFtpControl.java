package ip1.ex14;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * A JFtpControl holds one FTP control connection and runs its queue of
 * commands
 */
public class JFtpControl extends JFtpThread {
	// the program, and the current remote directory (first the URL we
	// connect to)
	protected JFtp jftp;
	public URL remoteUrl;

	// control connection
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	/**
	 * A negative reply, which ends the command it answers
	 */
	static class Failure extends IOException {
		JFtpResponse response;

		/**
		 * Constructor
		 *
		 * @param response the negative reply
		 */
		Failure(JFtpResponse response) {
			this.response = response;
		}
	}

	/**
	 * Constructor
	 *
	 * @param jftp the program, parent of this thread
	 * @param url the URL to connect to
	 */
	public JFtpControl(JFtp jftp, URL url) {
		super(jftp, "JFtpControl");
		this.jftp = jftp;
		remoteUrl = url;
	}

	/**
	 * Send a command and read its reply
	 *
	 * @param cmd the command, without end of line
	 *
	 * @return the positive reply
	 */
	private JFtpResponse command(String cmd) throws IOException {
		debug("---> "+(cmd.startsWith("PASS ") ? "PASS ****" : cmd));
		out.write(cmd+"\r\n");
		out.flush();
		return reply();
	}

	/**
	 * Copy a stream into another, stopping when this thread shuts down
	 *
	 * @param from the stream to read
	 * @param to the stream to write
	 */
	private void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buf = new byte[8192];
		int n;

		try {
			while((n = from.read(buf)) != -1) {
				if(state == STATE_SHUTDOWN) {
					throw new IOException("transfer stopped");
				}
				to.write(buf, 0, n);
			}
		} finally {
			from.close();
			to.close();
		}
	}

	/**
	 * Change to a remote directory and keep its URL as the current one
	 *
	 * @param dir the URL of the directory
	 */
	private void cwd(URL dir) throws IOException {
		String path = dir.getPath();
		if(!path.endsWith("/")) {
			path += "/";
		}
		command("CWD "+path);
		remoteUrl = new URL(dir, path);
	}

	/**
	 * Run a queued command
	 *
	 * @param cmd the command to run
	 */
	private void execute(QueueItem cmd) throws IOException {
		JFtpEntry entry = cmd.getEntry();

		switch(cmd.action) {
		case QueueItem.CWD:
			cwd(new URL(entry.url, entry.name+"/"));
			break;
		case QueueItem.LIST:
			BufferedReader data = new BufferedReader(new InputStreamReader(
				openData("LIST").getInputStream(), "UTF-8"));
			Vector lines = new Vector();
			String line;
			while((line = data.readLine()) != null) {
				lines.add(line);
			}
			data.close();
			reply();
			jftp.showList(jftp.window.remoteList, JFtpEntry.makeRemoteList(
				remoteUrl, (String[]) lines.toArray(new String[0])));
			break;
		case QueueItem.DELETE:
			command("DELE "+new URL(entry.url, entry.name).getPath());
			break;
		case QueueItem.DOWNLOAD:
			copy(openData("RETR "+entry.name).getInputStream(),
				new FileOutputStream(new File(jftp.localDir, entry.name)));
			reply();
			jftp.refreshLocalList();
			break;
		case QueueItem.UPLOAD:
			copy(new FileInputStream(new File(jftp.localDir, entry.name)),
				openData("STOR "+entry.name).getOutputStream());
			reply();
			jftp.refreshRemoteList();
			break;
		case QueueItem.SHUTDOWN:
			try {
				if(socket != null) {
					try {
						command("QUIT");
					} finally {
						socket.close();
					}
				}
			} finally {
				parent.removeChild(this);
				state = STATE_EXITED;
			}
		}
	}

	/**
	 * Log the failure that ended a command
	 *
	 * @param e the negative reply or the I/O failure
	 */
	private void fail(Exception e) {
		if(e instanceof Failure) {
			debug(((Failure) e).response.toString());
		} else {
			debug(JFtpResponse.ioFailure()+e.toString());
		}
	}

	/**
	 * Connect, log in, switch to binary and go to the URL's path
	 */
	private void login() throws IOException {
		String user = "anonymous";
		String password = "anonymous@";

		socket = new Socket(remoteUrl.getHost(), remoteUrl.getPort() == -1 ? 21 : remoteUrl.getPort());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		reply();

		if(remoteUrl.getUserInfo() != null) {
			String[] info = remoteUrl.getUserInfo().split(":", 2);
			user = info[0];
			password = (info.length > 1 ? info[1] : "");
		}
		if(command("USER "+user).isIncomplete()) {
			command("PASS "+password);
		}
		command("TYPE I");
		cwd(remoteUrl);
	}

	/**
	 * Open a data connection, passive or active as the window says, for a
	 * command, and send the command
	 *
	 * @param cmd the command that uses the data connection
	 *
	 * @return the open data connection
	 */
	private Socket openData(String cmd) throws IOException {
		if(jftp.argPassive) {
			Socket data = new Socket();
			try {
				data.connect(command("PASV").getAddr());
				command(cmd);
			} catch (IOException e) {
				data.close();
				throw e;
			}
			return data;
		}

		ServerSocket listen = new ServerSocket(0, 1, socket.getLocalAddress());
		try {
			byte[] addr = listen.getInetAddress().getAddress();
			int port = listen.getLocalPort();
			command("PORT "+(addr[0] & 255)+","+(addr[1] & 255)+","+(addr[2] & 255)+","
				+(addr[3] & 255)+","+(port >> 8)+","+(port & 255));
			command(cmd);
			return listen.accept();
		} finally {
			listen.close();
		}
	}

	/**
	 * Queue a change of the remote directory
	 *
	 * @param entry the directory to change to
	 */
	public void queueCwd(JFtpEntry entry) {
		addQueue(new QueueItem(QueueItem.CWD, entry));
	}

	/**
	 * Queue the deletion of a remote file
	 *
	 * @param entry the file to delete
	 */
	public void queueDelete(JFtpEntry entry) {
		addQueue(new QueueItem(QueueItem.DELETE, entry));
	}

	/**
	 * Queue a listing of the remote directory into the window
	 */
	public void queueList() {
		addQueue(new QueueItem(QueueItem.LIST, null));
	}

	/**
	 * Read a reply from the server
	 *
	 * @return the reply, if positive
	 */
	private JFtpResponse reply() throws IOException {
		JFtpResponse response = new JFtpResponse(this, in);
		if(!response.isAck() && !response.isIncomplete()) {
			throw new Failure(response);
		}
		return response;
	}

	/**
	 * Thread's main loop: log in, then run the queue until shut down
	 */
	public void run() {
		QueueItem cmd;

		try {
			login();
		} catch (Exception e) {
			fail(e);
			shutdown();
		}

		while(state != STATE_EXITED) {
			cmd = peekQueue();
			if(cmd == null) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			}

			try {
				execute(cmd);
			} catch (Exception e) {
				fail(e);
			}

			// the command may have been dropped by a reset meanwhile
			synchronized(this) {
				if(peekQueue() == cmd) {
					readQueue();
				}
			}
		}
	}

	/**
	 * Drop the queued commands, stop a running transfer and queue a
	 * shutdown
	 */
	protected void shutdown() {
		super.shutdown();
		queueShutdown();
	}
}
