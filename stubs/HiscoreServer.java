/*
 * Stand-in for the game's online high-score server (the NAMCO-HISCORE-HTML URL), so the online
 * high scores can be played without the real service. It answers the requests AuthRecord sends
 * through RequestThread, in RequestThread's plain text format (see there): one POST per request,
 * the body one tab-separated message "type<TAB>values...", the reply a status line ("0" = ok,
 * "1" = refused) and one message per reply record.
 *
 *   type 0 register:     a new player, answered with its id and code
 *   type 4 check:        answers ok (the game sends it when a login is already stored)
 *   type 1 submit:       keeps the player's best time per table and key ("Track<stage>/<car>")
 *   type 2 list:         the stored times matching a key pattern, ranked by time
 *   type 5 friends list: the same, only for the player and the player's friends
 *
 * The game itself has no way to make friends, so GET ?player=CODE&friend=CODE makes two players
 * friends (codes as the game's "registered" screen shows them).
 *
 * Run: java stubs/HiscoreServer.java [port]   (default 8080; 0 picks a free port)
 * It listens on 127.0.0.1 only and keeps everything in memory. Tests start it in-process with
 * HiscoreServer.start(port) and end it with stop().
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public final class HiscoreServer {

	static final class Player {
		int id;
		String code;
		String name = "";
		Set<Integer> friends = new HashSet<Integer>();
	}

	/** One player's best time for one table and key. */
	static final class Row {
		String table;
		String key;
		Player player;
		int time;
		long seq;
	}

	private final HttpServer server;
	private final Map<Integer, Player> players = new HashMap<Integer, Player>();
	private final Map<String, Row> rows = new HashMap<String, Row>();
	private final Random random = new Random();
	private int nextId = 1;
	private long nextSeq = 1;

	private HiscoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static HiscoreServer start(int port) throws IOException {
		return new HiscoreServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HiscoreServer s = start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
		System.out.println("high-score stand-in on http://127.0.0.1:" + s.getPort() + "/hiscore");
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				reply = answer(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			} else {
				reply = befriend(ex.getRequestURI().getQuery());
			}
		} catch (RuntimeException e) {
			reply = "1\n";
		}
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[512];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	/** Answers one request message; a malformed request is refused with status 1. */
	synchronized String answer(String body) {
		String[] t = body.trim().split("\t", -1);
		switch (Integer.parseInt(t[0])) {
		case 0: { // register: {table, language} -> (0, {id, code})
			Player p = newPlayer(nextId);
			return "0\n0\tI" + p.id + "\tS" + p.code + "\n";
		}
		case 4: // check: {table, 1}
			return "0\n";
		case 1: { // submit: {table, key, id, name, time, check, "param", 3}
			String table = str(t, 1), key = str(t, 2), name = str(t, 4);
			int id = num(t, 3), time = num(t, 5);
			if (id < 1 || time <= 0 || !str(t, 6).equals("" + id + time + name)) {
				return "1\n";
			}
			Player p = players.get(id);
			if (p == null) { // the game kept a login from an earlier run of this server
				p = newPlayer(id);
			}
			p.name = name.trim();
			Row r = rows.get(table + "\t" + key + "\t" + id);
			if (r == null) {
				r = new Row();
				r.table = table;
				r.key = key;
				r.player = p;
				rows.put(table + "\t" + key + "\t" + id, r);
			} else if (r.time <= time) {
				return "0\n";
			}
			r.time = time;
			r.seq = nextSeq++;
			return "0\n";
		}
		case 2: // list: {table, keyPattern, 1, namePattern, bestPerPlayer, count}
			return list(str(t, 1), str(t, 2), str(t, 4), num(t, 5) != 0, num(t, 6), null);
		case 5: { // friends list: {table, keyPattern, 8, "", id}
			Player p = players.get(num(t, 5));
			Set<Integer> who = new HashSet<Integer>();
			if (p != null) {
				who.add(p.id);
				who.addAll(p.friends);
			}
			return list(str(t, 1), str(t, 2), "%", true, 50, who);
		}
		default:
			return "1\n";
		}
	}

	/** The reply to a list request: one type 1 record {total, n, n x (rank, name, time)}. */
	private String list(String table, String keyPattern, String namePattern, boolean bestPerPlayer, int count, Set<Integer> only) {
		Pattern keys = like(keyPattern), names = like(namePattern);
		List<Row> found = new ArrayList<Row>();
		for (Row r : rows.values()) {
			if (r.table.equals(table) && keys.matcher(r.key).matches() && names.matcher(r.player.name).matches()
					&& (only == null || only.contains(r.player.id))) {
				found.add(r);
			}
		}
		// by time; of equal times the earlier submit ranks first
		found.sort((a, b) -> a.time != b.time ? Integer.compare(a.time, b.time) : Long.compare(a.seq, b.seq));
		if (bestPerPlayer) {
			Set<Player> seen = new HashSet<Player>();
			found.removeIf(r -> !seen.add(r.player));
		}
		int n = Math.min(count, found.size());
		StringBuilder sb = new StringBuilder("0\n1\tA").append(2 + 3 * n).append("\tI").append(found.size()).append("\tI").append(n);
		for (int i = 0; i < n; i++) {
			Row r = found.get(i);
			sb.append("\tI").append(i + 1).append("\tS").append(r.player.name).append("\tI").append(r.time);
		}
		return sb.append('\n').toString();
	}

	/** GET ?player=CODE&friend=CODE makes the two players friends. */
	private synchronized String befriend(String query) {
		Map<String, Player> q = new HashMap<String, Player>();
		for (String part : query.split("&")) {
			String[] kv = part.split("=", 2);
			for (Player p : players.values()) {
				if (p.code.equals(kv[1])) {
					q.put(kv[0], p);
				}
			}
		}
		Player a = q.get("player"), b = q.get("friend");
		if (a == null || b == null || a == b) {
			return "1\n";
		}
		a.friends.add(b.id);
		b.friends.add(a.id);
		return "0\n";
	}

	private Player newPlayer(int id) {
		Player p = new Player();
		p.id = id;
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			c.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		p.code = c.toString();
		players.put(id, p);
		nextId = Math.max(nextId, id + 1);
		return p;
	}

	/** Value i of a request message, which must be a string (S...). */
	private static String str(String[] t, int i) {
		if (!t[i].startsWith("S")) {
			throw new IllegalArgumentException(t[i]);
		}
		return t[i].substring(1);
	}

	/** Value i of a request message, which must be an int (I...). */
	private static int num(String[] t, int i) {
		if (!t[i].startsWith("I")) {
			throw new IllegalArgumentException(t[i]);
		}
		return Integer.parseInt(t[i].substring(1));
	}

	/** SQL LIKE with % as the only wildcard, case-insensitive. */
	private static Pattern like(String pattern) {
		StringBuilder re = new StringBuilder();
		String[] parts = pattern.split("%", -1);
		for (int i = 0; i < parts.length; i++) {
			re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}
}
