package ip1.ex14;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An JFtpResponse represents an FTP response from the server
 */
public class JFtpResponse {
	// response data
	int code;
	int type;
	String msg = "";
	String args = "";

	// basic constructor
	private JFtpResponse(int type, String desc) {
		this.type = type;
		code = type * 100;
		args = desc;
	}


	/**
	 * Create a new JFtpResponse -- a response from the server
	 * 
	 * @param control the JFtpControl instance we're using
	 * @param in the socket we're reading the server response from
	 */
	public JFtpResponse(JFtpControl control, BufferedReader in) throws IOException {
		String line = "";
		boolean stillLines = false;

		// read line (blocking operation)
		msg = in.readLine();
		if(msg == null) {
			throw new IOException("connection closed");
		}
		control.debug("<--- "+msg);

		// parse response type and code
		type = Integer.parseInt(msg.substring(0,1));
		code = Integer.parseInt(msg.substring(0,3));

		// look for multiline responses
		args = msg.substring(4);
		stillLines = (msg.charAt(3) == '-');
		while(stillLines) {
			// read another line
			line = in.readLine();
			if(line == null) {
				throw new IOException("connection closed");
			}

			// skip empty lines; lines between the first and the last one,
			// which starts with the code and a space, may be plain text
			if(line.length() > 0) {
				msg += line+'\n';
				control.debug("<--- "+line);
				stillLines = !line.startsWith(code+" ");
				args += (!stillLines || line.startsWith(code+"-")) ? line.substring(4) : line;
			}
		}
	}

	/**
	 * Create a default error JFtpResponse when some IO error occurs
	 */
	static public JFtpResponse ioFailure() {
		return new JFtpResponse(9, "Socket I/O error");
	}

	/**
	 * Is this response an acknowledgement ?
	 */
	public boolean isAck() {
		return (type == 1 || type == 2);
	}

	/**
	 * Does this response ask for more information ?
	 */
	public boolean isIncomplete() {
		return (type == 3);
	}

	/**
	 * Get a String describing this JFtpResponse
	 */
	public String toString() {
		String s = "FTP response : " + code + " " + args+"\n";
		switch(type) {
		case 0:
			s += "000 These replies are purely informative and constitute neither a\npositive nor a negative acknowledgment.";
			break;
		case 1:
			s += "1xx Informative replies to status inquiries.  These constitute a\npositive acknowledgment to the status command.";
			break;
		case 2:
			s += "2xx Positive acknowledgment of previous command or other success-\nful action.";
			break;
		case 3:
			s += "3xx Incomplete information.  Activity cannot proceed without\nfurther specification and input.";
			break;
		case 4:
			s += "4xx Unsuccessful reply.  The request is correctly specified but\nthe server is unsuccessful in correctly fulfilling it.";
			break;
		case 5:
			s += "5xx Incorrect or illegal command.  The command or its parameters\nwere invalid or incomplete from a syntactic viewpoint, or the\ncommand is inconsistent with a previous command.  The command\nin question has been completely ignored.";
			break;
		}

		return s;
	}

	/**
	 * Get an InetSocketAddress corresponding to a JFtpResponse
	 * 
	 * @return the InetSocketAddress corresponding to this response
	 */
	public InetSocketAddress getAddr() throws UnknownHostException {
		int begin, end, port;
		byte [] addr = new byte[4];
		String [] addrStr;

		// look for the parenthesized address
		begin = args.indexOf('(');
		end = args.lastIndexOf(')');
		if(begin == -1 || end == -1 || end <= begin) {
			throw new UnknownHostException();
		}
		addrStr = args.substring(begin+1,end).split(",");
		if(addrStr.length != 6) {
			throw new UnknownHostException();
		}

		// convert elements of array to int
		for(int i=0; i < 4; i++) {
			addr[i] = (byte) Integer.parseInt(addrStr[i]);
		}

		// convert the last two elements to a port
		port = Integer.parseInt(addrStr[4])*256 + Integer.parseInt(addrStr[5]);

		return new InetSocketAddress(InetAddress.getByAddress(addr), port);
	}
}
