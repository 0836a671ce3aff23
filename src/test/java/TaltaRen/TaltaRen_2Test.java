/*
 * Exercises TaltaRen_2 end to end. Each test starts an Apache FtpServer on a free loopback port
 * whose user home holds a practice folder with OutTray and InTray, and points user.dir at a
 * scratch work folder. It then runs main with six arguments or with a TaltaRen.conf, and checks
 * the activity log, the PMS folder and both trays. Input files are made with EncryptFile under
 * CODE, and the uploaded acknowledgement is read back with DecryptFile. The helpers need the port
 * and paths that setUp fills in, and tearDown restores user.dir and stops the server.
 */
package TaltaRen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

/**
 * Runs TaltaRen_2.main against an in-process FTP server (and an HTTP proxy) on 127.0.0.1.
 */
class TaltaRen_2Test {
	static final String CODE = "Ren42";
	static final String PRACTICE = "P123";
	/**
	 * Mixes CRLF and LF endings, so a transfer that rewrote line endings would fail the
	 * byte-for-byte comparison.
	 */
	static final byte[] TEXT = "Results for patient 1\r\nHb 135 g/L\n".getBytes();
	/**
	 * Filled in setUp with each value 0 to 255 once, so round trips cover every byte value,
	 * including CR and LF.
	 */
	static final byte[] BINARY = new byte[256];

	@TempDir Path cTmp;
	Path cWork, cPms, cOutTray, cInTray;
	FtpServer cServer;
	int cPort;
	String cSavedUserDir;

	@BeforeEach
	void setUp() throws Exception {
		for (int li = 0; li < 256; li++) { BINARY[li] = (byte) li; }
		cWork = Files.createDirectories(cTmp.resolve("work"));
		cPms = Files.createDirectories(cTmp.resolve("pms"));
		Path lRoot = cTmp.resolve("ftproot");
		cOutTray = Files.createDirectories(lRoot.resolve(PRACTICE + "/OutTray"));
		cInTray = Files.createDirectories(lRoot.resolve(PRACTICE + "/InTray"));

		FtpServerFactory lFactory = new FtpServerFactory();
		ListenerFactory lListener = new ListenerFactory();
		lListener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the real one is read back after start.
		lListener.setPort(0);
		lFactory.addListener("default", lListener.createListener());
		BaseUser lUser = new BaseUser();
		lUser.setName("practice");
		lUser.setPassword("secret");
		lUser.setHomeDirectory(lRoot.toString());
		List<Authority> lAuth = new ArrayList<>();
		// Write permission lets the run remove files from OutTray and upload the acknowledgement
		// to InTray, which AssertDelivered checks.
		lAuth.add(new WritePermission());
		lUser.setAuthorities(lAuth);
		lFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		lFactory.getUserManager().save(lUser);
		cServer = lFactory.createServer();
		cServer.start();
		cPort = lFactory.getListener("default").getPort();

		cSavedUserDir = System.getProperty("user.dir");
		// The tests read ActivityLog.log, TaltaRen.conf and Temp from cWork, so user.dir is
		// switched there and restored in tearDown.
		System.setProperty("user.dir", cWork.toString());
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.dir", cSavedUserDir);
		cServer.stop();
	}

	/** A practice key that GetNumStringDec/GetEncryptionCodeFromByteArray turn into pCode. */
	static String Key(String pCode) {
		String lDigits = "";
		// Each character becomes three digits: its code plus 65 plus its index. For "Ren42", 'R'
		// (82) at index 0 gives 147 and 'e' (101) at index 1 gives 167, so the digits are
		// 147167177120119 before the check digit is appended.
		for (int li = 0; li < pCode.length(); li++) { lDigits += String.format("%03d", pCode.charAt(li) + 65 + li); }
		return lDigits + TaltaRen_2.GetCheckDigit(lDigits);
	}

	/** Puts one text and one binary file, encrypted with CODE, in the OutTray. */
	void PutOutTrayFiles() throws Exception {
		Path lSrc = Files.createDirectories(cTmp.resolve("src"));
		Files.write(lSrc.resolve("report.txt"), TEXT);
		Files.write(lSrc.resolve("scan.bin"), BINARY);
		// A return of 0 is taken as success; any other value fails setup before main runs.
		assertEquals(0, TaltaRen_2.EncryptFile(CODE, lSrc + "/report.txt", cOutTray + "/report.enc", true));
		assertEquals(0, TaltaRen_2.EncryptFile(CODE, lSrc + "/scan.bin", cOutTray + "/scan.enc", true));
	}

	String Log() throws Exception {
		return new String(Files.readAllBytes(cWork.resolve("ActivityLog.log")));
	}

	String[] Args(String pServer, String pPassword, String pKey, String pPms) {
		return new String[] { pServer, "practice", pPassword, PRACTICE, pKey, pPms };
	}

	void WriteConf(String pExtra) throws Exception {
		Files.writeString(cWork.resolve("TaltaRen.conf"), "server=127.0.0.1:" + cPort + "\nusername=practice\npassword=secret\npracticeid=" + PRACTICE
				+ "\npracticekey=" + Key(CODE) + "\npmsfolder=" + cPms + "\n" + pExtra);
	}

	void AssertDelivered() throws Exception {
		assertTrue(Log().contains("Process Completed, no errors"), Log());
		assertArrayEquals(TEXT, Files.readAllBytes(cPms.resolve("report.txt")));
		assertArrayEquals(BINARY, Files.readAllBytes(cPms.resolve("scan.bin")));
		// Delivered files must be gone from the server's OutTray, not just copied.
		assertEquals(0, cOutTray.toFile().list().length);
		File[] lAcks = cInTray.toFile().listFiles();
		assertEquals(1, lAcks.length);
		assertTrue(lAcks[0].getName().endsWith(".asq"));
		Path lOut = Files.createDirectories(cTmp.resolve("ackout"));
		// DecryptFile returns the name of the file it wrote into the output folder, here the .scf
		// listing.
		String lScf = TaltaRen_2.DecryptFile(CODE, lAcks[0].getPath(), lOut + "/", false);
		assertTrue(lScf.endsWith(".scf"), lScf);
		String lList = Files.readString(lOut.resolve(lScf));
		// The listing separates fields with character code 2, and each entry ends with a last
		// field of 2 and a newline.
		char lRS = (char) 2;
		assertTrue(lList.contains(PRACTICE + lRS + "report.txt" + lRS + cPms + lRS + "2\n"), lList);
		assertTrue(lList.contains(PRACTICE + lRS + "scan.bin" + lRS + cPms + lRS + "2\n"), lList);
	}

	@Test
	void sixArgumentsDeliverFilesAndUploadAck() throws Exception {
		PutOutTrayFiles();
		TaltaRen_2.main(Args("127.0.0.1:" + cPort, "secret", Key(CODE), cPms.toString()));
		assertTrue(Log().contains("Entering local passive mode"));
		AssertDelivered();
	}

	@Test
	void fileItCannotDecryptIsKeptAndFailedDownloadIsDropped() throws Exception {
		PutOutTrayFiles();
		Files.write(cTmp.resolve("other.txt"), TEXT);
		// A file encrypted with another code cannot be opened with Key(CODE), so it is expected to
		// stay behind in Temp.
		assertEquals(0, TaltaRen_2.EncryptFile("Other", cTmp + "/other.txt", cOutTray + "/other.enc", true));
		// A folder in OutTray makes its retrieve fail, which is logged but still ends with "no
		// errors".
		Files.createDirectories(cOutTray.resolve("archive"));
		TaltaRen_2.main(Args("127.0.0.1:" + cPort, "secret", Key(CODE), cPms.toString()));
		assertTrue(Log().contains("Error retrieving file: archive"), Log());
		assertTrue(Log().contains("Process Completed, no errors"), Log());
		assertArrayEquals(TEXT, Files.readAllBytes(cPms.resolve("report.txt")));
		// Only the undecryptable file is left in Temp, so successfully decrypted files do not
		// remain there.
		assertArrayEquals(new String[] { "other.enc" }, cWork.resolve("Temp").toFile().list());
	}

	@Test
	void configFileActiveModeDelivers() throws Exception {
		PutOutTrayFiles();
		WriteConf("passive=false\n");
		TaltaRen_2.main(new String[0]);
		assertTrue(Log().contains("Entering local active mode"));
		AssertDelivered();
	}

	@Test
	void configFileProxyDeliversThroughProxy() throws Exception {
		List<String> lSeen = new ArrayList<>();
		HttpProxyServer lProxy = DefaultHttpProxyServer.bootstrap()
				.withAddress(new InetSocketAddress("127.0.0.1", 0))
				.withProxyAuthenticator(new ProxyAuthenticator() {
					public boolean authenticate(String pUser, String pPassword) {
						lSeen.add(pUser + ":" + pPassword);
						return pUser.equals("puser") && pPassword.equals("ppass");
					}
					public String getRealm() { return "test"; }
				}).start();
		try {
			PutOutTrayFiles();
			WriteConf("proxyhost=127.0.0.1\nproxyport=" + lProxy.getListenAddress().getPort() + "\nproxyuser=puser\nproxyPassword=ppass\n");
			TaltaRen_2.main(new String[0]);
		} finally {
			lProxy.stop();
		}
		assertTrue(lSeen.contains("puser:ppass"), lSeen.toString());
		AssertDelivered();
	}

	@Test
	void errorPathsAbortWithNothingDelivered() throws Exception {
		PrintStream lSavedOut = System.out;
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		// Captures standard output to check that the usage text is printed for a call with too few
		// arguments.
		System.setOut(new PrintStream(lOut, true));
		try {
			TaltaRen_2.main(new String[] { "127.0.0.1", "practice" });
		} finally {
			System.setOut(lSavedOut);
		}
		assertTrue(lOut.toString().contains(TaltaRen_2.USAGE));
		assertTrue(Log().contains("Usage: TaltaRen"));

		PutOutTrayFiles();
		int lClosedPort;
		// The socket is bound and then closed, which gives a port that is known to have nothing
		// listening and produces "Could not connect".
		try (ServerSocket lSocket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { lClosedPort = lSocket.getLocalPort(); }
		String[][] lCases = {
				Args("127.0.0.1:" + cPort, "secret", "", cPms.toString()),
				Args("127.0.0.1:" + cPort, "secret", Key(CODE), cTmp + "/nopms"),
				Args("127.0.0.1:" + cPort, "wrong", Key(CODE), cPms.toString()),
				Args("127.0.0.1:" + lClosedPort, "secret", Key(CODE), cPms.toString()) };
		// Matched by index with lCases. The empty string always matches, so the blank-key case
		// checks only the abort message.
		String[] lWhy = { "", "does not exist", "Login failed", "Could not connect" };
		for (int li = 0; li < lCases.length; li++) {
			// Deleting the log lets each case's checks see only that run's lines.
			Files.deleteIfExists(cWork.resolve("ActivityLog.log"));
			TaltaRen_2.main(lCases[li]);
			assertTrue(Log().contains("Process Aborted with errors"), Log());
			assertTrue(Log().contains(lWhy[li]), Log());
			assertEquals(0, cPms.toFile().list().length);
			// Both files from PutOutTrayFiles must still be in OutTray after every aborted run.
			assertEquals(2, cOutTray.toFile().list().length);
		}
	}

	@Test
	void encryptDecryptRoundTripsAndRefusesAnotherCode() throws Exception {
		Path lOut = Files.createDirectories(cTmp.resolve("out"));
		Path lText = cTmp.resolve("note.txt");
		Files.write(lText, TEXT);
		assertEquals(0, TaltaRen_2.EncryptFile("Kx9", lText.toString(), cTmp + "/note.enc", false));
		assertEquals("note.txt", TaltaRen_2.DecryptFile("Kx9", cTmp + "/note.enc", lOut + "/", false));
		assertArrayEquals(TEXT, Files.readAllBytes(lOut.resolve("note.txt")));

		// a source path of 128 to 255 characters: its length is one unsigned header byte
		Path lDeep = Files.createDirectories(cTmp.resolve("d".repeat(200 - cTmp.toString().length() - 10)));
		Path lBin = lDeep.resolve("scan.bin");
		assertTrue(lBin.toString().length() > 127 && lBin.toString().length() < 256);
		Files.write(lBin, BINARY);
		assertEquals(0, TaltaRen_2.EncryptFile(CODE, lBin.toString(), cTmp + "/scan.enc", false));
		assertEquals("scan.bin", TaltaRen_2.DecryptFile(CODE, cTmp + "/scan.enc", lOut + "/", false));
		assertArrayEquals(BINARY, Files.readAllBytes(lOut.resolve("scan.bin")));

		Files.delete(lOut.resolve("scan.bin"));
		// With the wrong code, decryption returns an empty name and writes no output file.
		assertEquals("", TaltaRen_2.DecryptFile("Other", cTmp + "/scan.enc", lOut + "/", false));
		assertFalse(Files.exists(lOut.resolve("scan.bin")));
	}
}
