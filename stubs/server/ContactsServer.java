package server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the provider's contacts API: an HTTP server whose /contacts?users=a,b,c answers
 * the users of the contacts file (lines "name:status") that were asked for, as "name:status,...";
 * without users it answers them all. The file is read on each request.
 * Start: java -cp CLASSES server.ContactsServer [port [file]] (default 7072 and stubs/server/contacts.txt, on 127.0.0.1).
 */
public class ContactsServer
{
	public final HttpServer http;

	public ContactsServer(int port, String file) throws Exception
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
		http.createContext("/contacts", ex -> {
			String query = ex.getRequestURI().getQuery();
			List<String> asked = query != null && query.startsWith("users=") ? Arrays.asList(query.substring(6).split(",")) : null;
			StringBuilder sb = new StringBuilder();
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.length() < 1 || line.startsWith("#") || asked != null && !asked.contains(line.split(":")[0])) continue;
				sb.append(sb.length() > 0 ? "," : "").append(line);
			}
			byte[] answer = sb.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
			System.out.println("ContactsServer: " + query + " -> " + sb);
		});
	}

	public static void main(String[] args) throws Exception
	{
		ContactsServer server = new ContactsServer(args.length > 0 ? Integer.parseInt(args[0]) : 7072, args.length > 1 ? args[1] : "stubs/server/contacts.txt");
		server.http.start();
		System.out.println("ContactsServer: listening on " + server.http.getAddress());
	}
}
