/*
 * Drives MrctTransDetails end to end against a GatewayServer child process that is started once
 * for the whole class. Each test writes its own key.properties into a temporary folder, pointing
 * the verification and bulk URLs at that server and the log file into the same folder, then
 * compares the returned strings. gatewayUrl is set only in startGateway, so the server must be up
 * before any key file is written. Other cases swap in an invalid URL, a closed port or an
 * in-process server whose reply is not a String, to reach the error replies.
 */
package com.tp.pg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the jobs against the gateway stand-in, started once as the README starts it.
 */
public class MrctTransDetailsTest {

	/**
	 * The reply expected for transaction 12345. The bulk test expects it before RECORD_12346
	 * because the server joins matching lines in file order.
	 */
	private static final String RECORD_12345 = "MERCHANT_ID=01|MERCHANT_TX_ID=12345|MERCHANT_TX_AMT=1.00|TX_DATE=15 Jun 2011|TPSL_TX_ID=100001|TXN_STATUS=S";

	private static final String RECORD_12346 = "MERCHANT_ID=01|MERCHANT_TX_ID=12346|MERCHANT_TX_AMT=250.50|TX_DATE=15 Jun 2011|TPSL_TX_ID=100002|TXN_STATUS=F";

	private static Process gateway;

	private static String gatewayUrl;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startGateway() throws Exception {
		// Runs the server with this JVM's java launcher as a single-file program. target/classes
		// must already hold the compiled CryptoLibrary, port 0 takes any free port, and stderr is
		// merged into stdout so the first line read is the listening message.
		gateway = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				"target/classes", "stubs/GatewayServer.java", "0", "stubs/transactions.txt").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		gatewayUrl = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1) + "/PaymentGateway/";
	}

	@AfterClass
	public static void stopGateway() {
		// The server keeps running after its main returns, so the child process has to be ended
		// here.
		gateway.destroy();
	}

	/**
	 * A null mrcturl leaves the MRCTURL entry out entirely, which the referer-URL case needs.
	 */
	private String keyFile(String tpslurl, String mrcturl) throws Exception {
		File dir = tmp.newFolder();
		File key = new File(dir, "key.properties");
		String text = "TPSLURL=" + tpslurl + "\nTPSLURLBULKDET=" + gatewayUrl + "Bulk.jsp\nMRCTLOGPATH=" + new File(dir, "logs/Log.txt") + "\n";
		Files.write(key.toPath(), (mrcturl == null ? text : text + "MRCTURL=" + mrcturl + "\n").getBytes());
		return key.getPath();
	}

	private String keyFile() throws Exception {
		return keyFile(gatewayUrl + "Verify.jsp", "http://localhost/merchant.jsp");
	}

	@Test
	public void verificationReturnsTheRecordAndLogsTheCall() throws Exception {
		String key = keyFile();
		// The empty TPSL transaction ID acts as a wildcard on the server, so only merchant,
		// transaction ID, amount and date have to match.
		assertEquals(RECORD_12345, new MrctTransDetails().getTransVerification(key, "01", "12345", "", "15 Jun 2011", "1.00"));

		String log = new String(Files.readAllBytes(new File(new File(key).getParent(), "logs/Log.txt").toPath()));
		// The logged request keeps the empty TPSL_TX_ID field and ends with a newline.
		assertTrue(log.contains("REQUEST: MERCHANT_ID=01|MERCHANT_TX_ID=12345|MERCHANT_TX_AMT=1.00|TX_DATE=15 Jun 2011|TPSL_TX_ID=\n"));
		assertTrue(log.contains("RESPONSE: " + RECORD_12345));
		assertTrue(log.endsWith("---------VERIFICATION PROCESS END.-----------\n"));
	}

	@Test
	public void bulkDetailsReturnEveryMatchingRecord() throws Exception {
		// The verification URL is not a URL here, so a correct result shows that the bulk call
		// uses only TPSLURLBULKDET.
		String key = keyFile("not a url", "http://localhost/merchant.jsp");
		// The empty transaction ID, TPSL ID and status match every record of merchant 01 on that
		// date.
		assertEquals(RECORD_12345 + "\n" + RECORD_12346, new MrctTransDetails().getBulkTransDetails(key, "01", "", "", "15 Jun 2011", ""));
		assertEquals(RECORD_12346, new MrctTransDetails().getBulkTransDetails(key, "01", "", "", "15 Jun 2011", "F"));
	}

	@Test
	public void mainPrintsTheRecord() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is restored in finally, so a failing main cannot leave later tests printing
		// into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			MrctTransDetails.main(new String[] { keyFile() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("TSR" + RECORD_12345));
	}

	@Test
	public void rejectedRequestsAndBrokenSettingsGiveTheirMessages() throws Exception {
		String key = keyFile();
		assertEquals(" MERCHANT CODE IS MANDATORY", new MrctTransDetails().getTransVerification(key, "", "12345", "", "15 Jun 2011", "1.00"));
		assertEquals(" MERCHANT TRANSACTION ID SHOULD BE ALPHANUMERIC", new MrctTransDetails().getTransVerification(key, "01", "12-345", "", "15 Jun 2011", "1.00"));
		assertEquals(" AMOUNT SHOULD BE NUMERIC", new MrctTransDetails().getTransVerification(key, "01", "12345", "", "15 Jun 2011", "1,00"));
		assertEquals(" MERCHANT TRANSACTION DATE SHOULD BE ALPHANUMERIC", new MrctTransDetails().getBulkTransDetails(key, "01", "", "", "2011-06-15", ""));
		// A null field is expected to give plain ERROR rather than one of the validation messages
		// above.
		assertEquals("ERROR", new MrctTransDetails().getTransVerification(key, "01", "12345", null, "15 Jun 2011", "1.00"));
		assertEquals("ERROR", new MrctTransDetails().getBulkTransDetails(key, "01", null, "", "15 Jun 2011", ""));
		assertEquals(" INVALID KEY PATH PARAMETER", new MrctTransDetails().getTransVerification(new File(tmp.getRoot(), "none.properties").getPath(), "01", "12345", "", "15 Jun 2011", "1.00"));
		assertEquals(" INVALID REFERER URL PARAMETER", new MrctTransDetails().getTransVerification(keyFile(gatewayUrl, null), "01", "12345", "", "15 Jun 2011", "1.00"));
	}

	@Test
	public void unreachableOrWrongGatewaysGiveTheirErrors() throws Exception {
		// The port is bound and then released, so connecting to it is expected to be refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		HttpServer integerReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		integerReply.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of 0 sends a chunked body, which allows any length.
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
			out.writeObject(Integer.valueOf(7));
			out.close();
		});
		integerReply.start();
		try {
			assertEquals("INVALID TPSL VERIFICATION URL", verifyAgainst("not a url"));
			assertEquals("ERROR DUE TO PORT IS NOT ENABLED", verifyAgainst("http://localhost:" + closedPort + "/"));
			String reply = verifyAgainst("http://localhost:" + integerReply.getAddress().getPort() + "/");
			// The reply is passed as the assertion message, so a failure shows what actually came
			// back.
			assertTrue(reply, reply.startsWith("ERROR WHILE RECEIVING DATA") && reply.contains("java.lang.Integer"));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			integerReply.stop(0);
		}
	}

	private String verifyAgainst(String tpslurl) throws Exception {
		// The merchant URL and all fields are valid, so only the verification URL decides the
		// outcome.
		return new MrctTransDetails().getTransVerification(keyFile(tpslurl, "http://localhost/merchant.jsp"), "01", "12345", "", "15 Jun 2011", "1.00");
	}
}
