/*
 * Serves the app's web calls from in-memory state. start reloads accounts from the accounts file
 * on every call but builds the HTTPS server only the first time. Each request is handled under the
 * class lock: /report.php goes to report, and any other path dispatches on its last segment to
 * api. A null answer becomes 403 and any exception a 400 JSON error. hw_gentoken issues tokens,
 * hw_login turns them into sessions, and the remaining calls need a live session.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the agent's web API (a test fixture, not the real service): one HTTPS server on
 * 127.0.0.1:443 that answers every host the app calls (stubs/hosts maps them here) with the key in
 * stubs/webapi.p12. Accounts come from stubs/accounts.txt; tokens, sessions, agent settings,
 * devices and queued edits live in memory. Paths under /v200/rest/ are the API; /report.php is the
 * online report: GET lists an account's devices, POST queues an edit for getupdate. Both take the
 * account's email and password as parameters.
 */
public class WebApiStandIn {
	private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpsServer server;

	/** An account's state; tokens and sessions point at it. */
	public static class Account {
		public final String password;
		public JSONObject agent;
		public JSONArray subnets;
		public final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
		final List<JSONObject> updates = new ArrayList<JSONObject>();

		Account(String password) {
			this.password = password;
		}
	}

	/** publictoken -> {privatetoken, agentkey, email} */
	private static final Map<String, String[]> tokens = new HashMap<String, String[]>();
	/** sessionid -> publictoken */
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, Account> accounts = new HashMap<String, Account>();

	/** Starts the server once, and forgets every token, session and kept device. */
	public static synchronized void start() throws Exception {
		tokens.clear();
		sessions.clear();
		accounts.clear();
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && !line.startsWith("#")) {
				accounts.put(parts[0], new Account(parts[1]));
			}
		}
		if (server != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "standin".toCharArray();
		FileInputStream in = new FileInputStream("stubs/webapi.p12");
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", WebApiStandIn::handle);
		server.start();
	}

	public static synchronized Account account(String email) {
		return accounts.get(email);
	}

	/** The account a session belongs to, or null once the server no longer knows the session. */
	public static synchronized Account accountOfSession(String sessionid) {
		String publictoken = sessions.get(sessionid);
		return publictoken == null ? null : accounts.get(tokens.get(publictoken)[2]);
	}

	public static synchronized void forgetSessions() {
		sessions.clear();
	}

	private static String random(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		try {
			synchronized (WebApiStandIn.class) {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/report.php")) {
					answer = report(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(), body);
					if (answer == null) {
						status = 403;
						answer = "Sign in with your email and password.";
					}
				} else {
					String name = path.substring(path.lastIndexOf('/') + 1);
					JSONObject reply = api(name, body);
					if (reply == null) {
						status = 403;
						reply = new JSONObject().put("code", "403").put("error", "Unknown session.");
					}
					answer = reply.toString();
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = "{\"code\":\"400\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JSONObject refused(String error) throws Exception {
		return new JSONObject().put("code", "403").put("error", error);
	}

	/** The reply to an API call; null means HTTP 403 for an unknown session. */
	private static JSONObject api(String name, String body) throws Exception {
		if (name.equals("sync_savechanges")) {
			JSONArray request = new JSONArray(body);
			Account account = accountOfSession(request.getString(0));
			if (account == null) {
				return null;
			}
			JSONObject edit = request.getJSONObject(1);
			String mac = edit.getString("macaddress").toUpperCase();
			JSONObject device = account.devices.get(mac);
			if (device == null) {
				device = new JSONObject().put("macaddress", mac).put("ipv4", edit.optString("ipaddress"))
						.put("hostname", edit.optString("netbios"));
				account.devices.put(mac, device);
			}
			device.put("desc", edit.getString("desc")).put("known", edit.getString("known"));
			return new JSONObject().put("code", "200");
		}
		JSONObject request = new JSONObject(body);
		if (name.equals("hw_gentoken")) {
			Account account = accounts.get(request.optString("email"));
			if (account == null || !account.password.equals(request.optString("password"))) {
				return refused("Wrong email address or password.");
			}
			String agentkey = request.optString("agentkey").trim();
			if (agentkey.equals("")) {
				agentkey = random(32);
			}
			String publictoken = random(40);
			String privatetoken = random(64);
			tokens.put(publictoken, new String[] {privatetoken, agentkey, request.getString("email")});
			return new JSONObject().put("code", "200").put("agentkey", agentkey)
					.put("publictoken", publictoken).put("privatetoken", privatetoken);
		}
		if (name.equals("hw_remtoken") || name.equals("hw_login")) {
			String publictoken = request.optString("publictoken");
			String[] token = tokens.get(publictoken);
			if (token == null || !token[0].equals(request.optString("privatetoken"))
					|| !token[1].equals(request.optString("agentkey"))) {
				return refused("Unknown agent or token.");
			}
			if (name.equals("hw_login")) {
				String sessionid = random(45);
				sessions.put(sessionid, publictoken);
				return new JSONObject().put("code", "200").put("sessionid", sessionid);
			}
			tokens.remove(publictoken);
			sessions.values().removeIf(publictoken::equals);
			return new JSONObject().put("code", "200").put("error", "");
		}
		Account account = accountOfSession(request.optString("sessionid"));
		if (account == null) {
			return null;
		}
		if (name.equals("config_network")) {
			account.agent = request.getJSONObject("agent");
			account.subnets = request.getJSONArray("subnets");
		} else if (name.equals("log_network")) {
			JSONArray devices = request.getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++) {
				account.devices.put(devices.getJSONObject(i).getString("macaddress"), devices.getJSONObject(i));
			}
		} else if (name.equals("getupdate")) {
			JSONArray updates = new JSONArray(account.updates);
			account.updates.clear();
			return new JSONObject().put("updates", updates);
		} else {
			throw new IllegalArgumentException("No such call: " + name);
		}
		return new JSONObject().put("code", "200");
	}

	/** The report page's answer; null when the email and password don't match an account. */
	private static String report(String method, String query, String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Account account = accounts.get(form.get("email"));
		if (account == null || !account.password.equals(form.get("password"))) {
			return null;
		}
		if (method.equals("POST")) {
			String fieldname = form.get("fieldname");
			if (!fieldname.equals("desc") && !fieldname.equals("known")) {
				throw new IllegalArgumentException("Only desc and known can be edited.");
			}
			account.updates.add(new JSONObject().put("fieldname", fieldname)
					.put("macaddress", form.get("macaddress")).put("newval", form.get("newval")));
			return "Queued: " + fieldname + " of " + form.get("macaddress") + " = " + form.get("newval");
		}
		StringBuilder page = new StringBuilder("macaddress\tipv4\thostname\tdesc\tknown\n");
		for (JSONObject device : account.devices.values()) {
			page.append(device.optString("macaddress")).append('\t').append(device.optString("ipv4")).append('\t')
					.append(device.optString("hostname")).append('\t').append(device.optString("desc")).append('\t')
					.append(device.optString("known")).append('\n');
		}
		return page.toString();
	}
}
