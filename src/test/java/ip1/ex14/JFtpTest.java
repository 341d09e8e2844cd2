package ip1.ex14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.RetrCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Each job of the window, driven through its fields and buttons against an
 * FTP server on loopback
 */
public class JFtpTest {
	private static final byte[] BINARY = {0, 1, 2, (byte) 255, 13, 10, 26, 10, (byte) 128};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FakeFtpServer server;
	private FileSystem fs;
	private JFtp jftp;
	private File local;
	private String url;

	@Before
	public void setUp() throws Exception {
		fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/sub"));
		fs.add(new FileEntry("/a.txt", "hello"));
		FileEntry bin = new FileEntry("/sub/b.bin");
		bin.setContents(BINARY);
		fs.add(bin);
		fs.add(new FileEntry("/sub/c.txt", "see"));

		server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.setFileSystem(fs);
		UserAccount anonymous = new UserAccount("anonymous", "", "/");
		anonymous.setPasswordRequiredForLogin(false);
		server.addUserAccount(anonymous);
		server.addUserAccount(new UserAccount("user", "secret", "/"));
		server.start();
		waitFor("server started", server::isStarted);
		url = "ftp://localhost:"+server.getServerControlPort()+"/";

		local = tmp.newFolder("local");
	}

	@After
	public void tearDown() throws Exception {
		if(jftp != null && jftp.state != JFtpThread.STATE_EXITED) {
			jftp.shutdown();
			waitFor("program ended", () -> jftp.state == JFtpThread.STATE_EXITED);
		}
		server.stop();
	}

	/** Start the program as main does, its local directory the test's */
	private void start(String... args) throws Exception {
		jftp = JFtp.launch(args);
		waitFor("local list", () -> jftp.window.localList.getModel().getSize() > 0);
		jftp.localDir = local;
		jftp.localCwd(".");
		waitFor("test's local list", () -> names(jftp.window.localList).size() == 2 + local.list().length);
	}

	/** Get one of the window's private fields */
	private Object field(String name) throws Exception {
		Field f = JFtpWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(jftp.window);
	}

	/** Click a button or tick box of the window */
	private void click(String name) throws Exception {
		AbstractButton button = (AbstractButton) field(name);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Type a URL and press Connect, then wait for the listing */
	private void connect(String address, String listed) throws Exception {
		jftp.window.urlField.setText(address);
		click("btnConnect");
		waitFor(listed+" listed", () -> names(jftp.window.remoteList).contains(listed));
	}

	/** Select entries of a list by name, as a user does */
	private void select(JList list, String... wanted) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			List<String> shown = names(list);
			int[] indices = new int[wanted.length];
			for(int i=0; i < wanted.length; i++) {
				indices[i] = shown.indexOf(wanted[i]);
			}
			list.setSelectedIndices(indices);
		});
	}

	/** The names shown in a list */
	private static List<String> names(JList list) {
		List<String> names = new ArrayList<String>();
		for(int i=0; i < list.getModel().getSize(); i++) {
			names.add(((JFtpEntry) list.getModel().getElementAt(i)).name);
		}
		return names;
	}

	/** The lines of the thread tree, indented by depth */
	private List<String> tree() {
		List<String> lines = new ArrayList<String>();
		addNodes((TreeNode) jftp.threadTree.getModel().getRoot(), "", lines);
		return lines;
	}

	/** Add a node's line and its children's */
	private static void addNodes(TreeNode node, String indent, List<String> lines) {
		lines.add(indent+node);
		for(int i=0; i < node.getChildCount(); i++) {
			addNodes(node.getChildAt(i), indent+"  ", lines);
		}
	}

	/** The debug output tab's text */
	private String log() {
		return jftp.window.logArea.getText();
	}

	/** Make each RETR wait before it answers */
	private void slowRetr() {
		server.setCommandHandler("RETR", new RetrCommandHandler() {
			protected void handle(Command command, Session session) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				super.handle(command, session);
			}
		});
	}

	/** Download /sub's two files with "Maximum theads" at 1, each RETR answered late */
	private void downloadOneAtATime() throws Exception {
		slowRetr();
		start("-t", "1", url+"sub");
		connect(url+"sub", "b.bin");
		select(jftp.window.remoteList, "b.bin", "c.txt");
		click("btnDownload");
	}

	/** Wait until a condition holds, failing after ten seconds */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out waiting for "+what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void startShowsArgumentsCurrentDirectoryAndRootThread() throws Exception {
		jftp = JFtp.launch(new String[] {"-p", "-t", "3", url});
		assertEquals(url, jftp.window.urlField.getText());
		assertTrue(((AbstractButton) field("checkPassive")).isSelected());
		assertEquals(3, ((JSpinner) field("spinnerThreads")).getValue());

		String[] here = new File("").getAbsoluteFile().list();
		waitFor("local list", () -> names(jftp.window.localList).size() == here.length + 2);
		List<String> names = names(jftp.window.localList);
		assertEquals(Arrays.asList(".", ".."), names.subList(0, 2));
		assertTrue(names.containsAll(Arrays.asList(here)));
		int firstFile = names.indexOf("pom.xml");
		assertTrue(names.indexOf("src") < firstFile);
		assertTrue(jftp.window.localList.getModel().getElementAt(firstFile).toString().startsWith("[-] pom.xml  ( "));
		assertTrue(tree().get(0).startsWith("JFtp["));
	}

	@Test
	public void connectButtonLogsInAnonymouslyAndLists() throws Exception {
		start(url);
		connect(url, "a.txt");
		assertTrue(names(jftp.window.remoteList).containsAll(Arrays.asList(".", "..", "sub")));
		assertTrue(log().contains("---> USER anonymous"));
		assertFalse(log().contains("---> PASS"));
	}

	@Test
	public void enterInUrlFieldLogsInWithUserAndGoesToPath() throws Exception {
		start();
		jftp.window.urlField.setText("ftp://user:secret@localhost:"+server.getServerControlPort()+"/sub");
		SwingUtilities.invokeAndWait(jftp.window.urlField::postActionEvent);
		waitFor("sub listed", () -> names(jftp.window.remoteList).contains("b.bin"));
		assertEquals("/sub/", jftp.getControl().remoteUrl.getPath());
	}

	@Test
	public void malformedUrlDoesNothing() throws Exception {
		start();
		jftp.window.urlField.setText("not a url");
		click("btnConnect");
		assertNull(jftp.getControl());
		assertTrue(jftp.children.isEmpty());
	}

	@Test
	public void selectingRemoteDirectoriesChangesToThem() throws Exception {
		start(url);
		connect(url, "a.txt");
		select(jftp.window.remoteList, "sub");
		waitFor("sub listed", () -> names(jftp.window.remoteList).contains("b.bin"));
		assertEquals("/sub/", jftp.getControl().remoteUrl.getPath());
		select(jftp.window.remoteList, "..");
		waitFor("root listed", () -> names(jftp.window.remoteList).contains("a.txt"));
		select(jftp.window.remoteList, ".");
		waitFor("listed again", () -> log().split("---> LIST").length == 4);
		assertTrue(names(jftp.window.remoteList).contains("a.txt"));
		assertEquals("/", jftp.getControl().remoteUrl.getPath());
	}

	@Test
	public void selectingLocalDirectoryListsIt() throws Exception {
		new File(local, "d").mkdir();
		new File(local, "d/f.txt").createNewFile();
		new File(local, "gone").mkdir();
		start();
		select(jftp.window.localList, "d");
		waitFor("d listed", () -> names(jftp.window.localList).contains("f.txt"));
		select(jftp.window.localList, "..");
		waitFor("back", () -> names(jftp.window.localList).contains("d"));
		new File(local, "gone").delete();
		select(jftp.window.localList, "gone");
		waitFor("gone listed empty", () -> names(jftp.window.localList).equals(Arrays.asList(".", "..")));
		select(jftp.window.localList, "..");
		waitFor("back again", () -> names(jftp.window.localList).contains("d"));
		assertEquals(local, jftp.localDir);
	}

	@Test
	public void refreshShowsNewFilesOnBothSides() throws Exception {
		start(url);
		connect(url, "a.txt");
		fs.add(new FileEntry("/new.txt", "n"));
		new File(local, "mine.txt").createNewFile();
		click("btnRemoteRefresh");
		click("btnLocalRefresh");
		waitFor("remote file", () -> names(jftp.window.remoteList).contains("new.txt"));
		waitFor("local file", () -> names(jftp.window.localList).contains("mine.txt"));
	}

	@Test
	public void deleteRemovesSelectedLocalAndRemoteFiles() throws Exception {
		for(String name : new String[] {"x.txt", "y.txt", "z.txt"}) {
			new File(local, name).createNewFile();
		}
		start(url);
		connect(url, "a.txt");
		select(jftp.window.localList, "x.txt", "y.txt");
		click("btnLocalDelete");
		assertArrayEquals(new String[] {"z.txt"}, local.list());
		waitFor("local list", () -> !names(jftp.window.localList).contains("x.txt"));

		select(jftp.window.remoteList, "a.txt");
		click("btnRemoteDelete");
		waitFor("remote list", () -> !names(jftp.window.remoteList).contains("a.txt"));
		assertFalse(fs.exists("/a.txt"));
	}

	@Test
	public void downloadCopiesSelectedFilesIntoLocalDirectory() throws Exception {
		start("-p", url+"sub");
		connect(url+"sub", "b.bin");
		select(jftp.window.remoteList, "b.bin", "c.txt");
		click("btnDownload");
		waitFor("local list", () -> names(jftp.window.localList).containsAll(Arrays.asList("b.bin", "c.txt")));
		waitFor("transfers left", () -> jftp.children.size() == 1);
		assertArrayEquals(BINARY, Files.readAllBytes(new File(local, "b.bin").toPath()));
		assertEquals("see", new String(Files.readAllBytes(new File(local, "c.txt").toPath())));
	}

	@Test
	public void uploadCopiesSelectedFilesIntoCurrentRemoteDirectory() throws Exception {
		Files.write(new File(local, "u.bin").toPath(), BINARY);
		Files.write(new File(local, "u.txt").toPath(), "up".getBytes());
		start(url);
		connect(url, "a.txt");
		select(jftp.window.remoteList, "sub");
		waitFor("sub listed", () -> names(jftp.window.remoteList).contains("b.bin"));
		select(jftp.window.localList, "u.bin", "u.txt");
		click("btnUpload");
		waitFor("remote list", () -> names(jftp.window.remoteList).containsAll(Arrays.asList("u.bin", "u.txt")));
		assertEquals(BINARY.length, fs.getEntry("/sub/u.bin").getSize());
		assertEquals(2, fs.getEntry("/sub/u.txt").getSize());
	}

	@Test
	public void passiveBoxChoosesPasvOrPort() throws Exception {
		start(url);
		connect(url, "a.txt");
		assertTrue(log().contains("---> PORT 127,0,0,1,"));
		assertFalse(log().contains("---> PASV"));
		click("checkPassive");
		fs.add(new FileEntry("/p.txt"));
		click("btnRemoteRefresh");
		waitFor("passive listing", () -> names(jftp.window.remoteList).contains("p.txt"));
		assertTrue(log().contains("---> PASV"));
	}

	@Test
	public void disconnectDropsQueueAndClosesConnections() throws Exception {
		downloadOneAtATime();
		waitFor("a transfer", () -> jftp.children.size() == 2);
		click("btnDisconnect");
		assertTrue(jftp.queue.isEmpty());
		assertNull(jftp.getControl());
		waitFor("connections left", () -> jftp.children.isEmpty());
		waitFor("remote list emptied", () -> jftp.window.remoteList.getModel().getSize() == 0);
		assertEquals(3, log().split("---> QUIT").length);
		assertTrue(local.list().length <= 1);
	}

	@Test
	public void quitButtonClosesConnectionsAndWindow() throws Exception {
		start(url);
		connect(url, "a.txt");
		click("btnQuit");
		waitFor("program ended", () -> jftp.state == JFtpThread.STATE_EXITED);
		assertFalse(jftp.window.isDisplayable());
		assertTrue(log().contains("---> QUIT"));
	}

	@Test
	public void closingWindowQuits() throws Exception {
		start(url);
		connect(url, "a.txt");
		SwingUtilities.invokeAndWait(() -> jftp.window.dispatchEvent(
			new WindowEvent(jftp.window, WindowEvent.WINDOW_CLOSING)));
		waitFor("program ended", () -> jftp.state == JFtpThread.STATE_EXITED);
		assertFalse(jftp.window.isDisplayable());
		assertTrue(log().contains("---> QUIT"));
	}

	@Test
	public void debugOutputShowsCommandsRepliesAndFailures() throws Exception {
		start();
		connect("ftp://user:secret@localhost:"+server.getServerControlPort()+"/", "sub");
		assertTrue(log().contains("---> USER user\n"));
		assertTrue(log().contains("---> PASS ****\n"));
		assertFalse(log().contains("secret"));
		assertTrue(log().contains("<--- 230 "));
		fs.delete("/sub/b.bin");
		fs.delete("/sub/c.txt");
		fs.delete("/sub");
		select(jftp.window.remoteList, "sub");
		waitFor("failure", () -> log().contains("FTP response : 550 "));
	}

	@Test
	public void threadTreeShowsConnectionsAndQueuedCommands() throws Exception {
		downloadOneAtATime();
		waitFor("running and queued download", () -> tree().containsAll(Arrays.asList("  DOWNLOAD", "    DOWNLOAD"))
			&& tree().stream().filter(s -> s.startsWith("  JFtpControl[")).count() == 2);
		waitFor("transfer left", () -> tree().size() == 3);
		assertTrue(tree().get(1).startsWith("  JFtpControl["));
	}

	@Test
	public void transfersKeepMaximumThreads() throws Exception {
		slowRetr();
		start(url+"sub");
		connect(url+"sub", "b.bin");
		JSpinner spinner = (JSpinner) field("spinnerThreads");
		SwingUtilities.invokeAndWait(() -> spinner.setValue(1));
		select(jftp.window.remoteList, "b.bin", "c.txt");
		click("btnDownload");
		int[] most = {0};
		waitFor("both downloaded", () -> {
			most[0] = Math.max(most[0], jftp.children.size() - 1);
			return names(jftp.window.localList).contains("c.txt") && jftp.children.size() == 1;
		});
		assertEquals(1, most[0]);
	}

	@Test
	public void failedTransferIsLoggedAndOthersGoOn() throws Exception {
		new File(local, "up.txt").createNewFile();
		start(url+"sub");
		select(jftp.window.localList, "up.txt");
		click("btnUpload");
		waitFor("no connection", () -> log().contains("Socket I/O error"));

		connect(url+"sub", "b.bin");
		fs.delete("/sub/b.bin");
		select(jftp.window.remoteList, "b.bin", "c.txt");
		click("btnDownload");
		waitFor("c.txt downloaded", () -> names(jftp.window.localList).contains("c.txt"));
		waitFor("failure", () -> log().contains("FTP response : 550 "));
		waitFor("transfers left", () -> jftp.children.size() == 1);
		assertFalse(new File(local, "b.bin").exists());
	}
}
