/*
 * Stand-in for the payment gateway's verification pages, which cannot be had here. It serves on the
 * loopback address only and answers every POST, on any path, from a transactions file that holds one
 * "KEY=VALUE|..." record a line: the answer is each record whose fields equal every non-empty field
 * of the request, joined by newlines, or "NO RECORDS FOUND". Start it from the root after the build:
 *   java -cp target/classes stubs/GatewayServer.java PORT TRANSACTIONS_FILE
 * Port 0 takes a free port; the port it got is printed once it listens.
 */
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import com.tp.pg.util.CryptoLibrary;

public class GatewayServer {

	public static void main(String[] args) throws Exception {
		List<String> transactions = Files.readAllLines(Paths.get(args[1]));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				CryptoLibrary crypto = new CryptoLibrary();
				String input = (String) new ObjectInputStream(exchange.getRequestBody()).readObject();
				Map<String, String> request = fields(new String(crypto.decrypt(input.substring(input.indexOf("=") + 1))));
				String answer = transactions.stream().filter(line -> matches(request, fields(line)))
						.collect(Collectors.joining("\n"));
				if (answer.isEmpty())
					answer = "NO RECORDS FOUND";
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(body);
				out.writeObject("VERIFICATION_OUTPUT=" + crypto.encrypt(answer.getBytes()));
				out.close();
				exchange.sendResponseHeaders(200, body.size());
				exchange.getResponseBody().write(body.toByteArray());
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("GatewayServer listening on port " + server.getAddress().getPort());
	}

	private static Map<String, String> fields(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String field : text.split("\\|")) {
			int eq = field.indexOf("=");
			if (eq > 0)
				fields.put(field.substring(0, eq), field.substring(eq + 1));
		}
		return fields;
	}

	private static boolean matches(Map<String, String> request, Map<String, String> record) {
		return request.entrySet().stream()
				.allMatch(e -> e.getValue().isEmpty() || e.getValue().equals(record.get(e.getKey())));
	}
}
