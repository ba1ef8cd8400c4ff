// Stand-in for the sign-in server (not the real service): POST /login with the form fields userName and password
// answers 200 with a new random token when they match an account it was started with, else 403.
// Run alone: java stubs/loginserver/LoginServer.java PORT USER:PASSWORD...
package loginserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginServer {

	public static HttpServer start(int port, String... accounts) throws IOException {
		Map<String, String> users = new HashMap<>();
		for (String account : accounts) {
			int pos = account.indexOf(':');
			users.put(account.substring(0, pos), account.substring(pos + 1));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", ex -> {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int pos = field.indexOf('=');
				if (pos > 0) {
					form.put(field.substring(0, pos), URLDecoder.decode(field.substring(pos + 1), StandardCharsets.UTF_8));
				}
			}
			String password = users.get(form.get("userName"));
			boolean ok = "POST".equals(ex.getRequestMethod()) && password != null && password.equals(form.get("password"));
			byte[] body = (ok ? UUID.randomUUID().toString() : "用户名或密码错误").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(ok ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_FORBIDDEN, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("sign-in stand-in on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/login");
	}
}
