// Stand-in for the wake-up server's wakeonlan.php, on 127.0.0.1 only. It checks macaddr
// and answers, but sends no packet to any address. Run: java stubs/WakeOnLanStub.java <port>
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class WakeOnLanStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/wakeonlan.php", ex -> {
			Map<String, String> params = new HashMap<>();
			String query = ex.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			String mac = params.getOrDefault("macaddr", "");
			boolean ok = mac.matches("\\p{XDigit}{2}([:-]\\p{XDigit}{2}){5}");
			byte[] body = (ok ? "Stand-in: no packet sent for " + mac + " at " + params.get("ipaddr")
					: "Bad macaddr: " + mac).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(ok ? 200 : 400, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
