package ip1.ex14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.junit.Test;

/**
 * The parsing rules the jobs rest on: LIST lines, replies, sizes
 */
public class JFtpParseTest {
	private static final URL DIR = newUrl("ftp://localhost/d/");

	private static URL newUrl(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Read one reply as the control connection does */
	private static JFtpResponse reply(BufferedReader in) throws Exception {
		return new JFtpResponse(new JFtpControl(new JFtp(new String[0]), DIR), in);
	}

	@Test
	public void entryParsesUnixMsAndUnparseableLines() {
		JFtpEntry dir = new JFtpEntry("drwxr-xr-x   2 user  group   4096 Dec 17 20:10 my  dir", DIR);
		assertEquals(JFtpEntry.DIR, dir.type);
		assertEquals("my dir", dir.name);
		JFtpEntry file = new JFtpEntry("-rw-r--r--   1 user  group   1234 Dec 17  2026 f.txt", DIR);
		assertEquals(JFtpEntry.FILE, file.type);
		assertEquals(1234, file.size);
		assertEquals(JFtpEntry.REMOTE, file.location);

		assertEquals(JFtpEntry.DIR, new JFtpEntry("12-17-26  08:10PM       <DIR>          sub", DIR).type);
		JFtpEntry ms = new JFtpEntry("12-17-26  08:10PM     5 a b.txt", DIR);
		assertEquals(JFtpEntry.FILE, ms.type);
		assertEquals("a b.txt", ms.name);

		JFtpEntry bad = new JFtpEntry("total 12", DIR);
		assertEquals(JFtpEntry.BAD, bad.type);
		assertEquals("<badfile>", bad.name);
	}

	@Test
	public void remoteListPutsDotsThenDirectoriesThenFiles() {
		Vector list = JFtpEntry.makeRemoteList(DIR, new String[] {
			"-rw-r--r-- 1 u g 5 Dec 17 20:10 f.txt",
			"drwxr-xr-x 2 u g 0 Dec 17 20:10 .",
			"drwxr-xr-x 2 u g 0 Dec 17 20:10 sub",
			"drwxr-xr-x 2 u g 0 Dec 17 20:10 .."});
		assertEquals("[[d] ., [d] .., [d] sub, [-] f.txt  ( 5 B) ]", list.toString());
	}

	@Test
	public void responseJoinsMultiLineReplyAndReadsNext() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(
			"220-Welcome\r\n\r\n  to here\r\nok\r\n220-and\r\n220 ready\r\n331 password\r\n"));
		JFtpResponse first = reply(in);
		assertEquals(220, first.code);
		assertTrue(first.isAck());
		assertEquals("Welcome  to hereokandready", first.args);
		assertTrue(reply(in).isIncomplete());
	}

	@Test
	public void passiveAddressIsReadFromParentheses() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(
			"227 Entering passive mode (127,0,0,1,4,1).\r\n227 Entering passive mode\r\n"));
		assertEquals(new InetSocketAddress("127.0.0.1", 1025), reply(in).getAddr());
		try {
			reply(in).getAddr();
			assertTrue("no address in the reply", false);
		} catch (UnknownHostException e) {
		}
	}

	@Test
	public void formatSizeAtUnitEdges() {
		assertEquals("1023 B", JFtpEntry.formatSize(1023));
		assertEquals("1.0 kB", JFtpEntry.formatSize(1024));
		assertEquals("1023.9 kB", JFtpEntry.formatSize(1024 * 1024 - 1));
		assertEquals("1.0 MB", JFtpEntry.formatSize(1024 * 1024));
		assertEquals("1.0 GB", JFtpEntry.formatSize(1024L * 1024 * 1024));
	}
}
