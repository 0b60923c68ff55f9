/*
 * Stand-in for the game's online high-score server, for testing the online high scores (J6)
 * without the real service. It speaks the plain text format RequestThread uses (see there):
 * one POST per request, the body one tab-separated message "type<TAB>values...", the reply a
 * status line ("0" = ok, "1" = refused) and one message per reply record.
 *
 * It registers players (type 0), stores each player's best time per table and score key
 * (type 1, the key is "Track<stage>/<car>"), and answers score lists (type 2) and friends lists
 * (type 5) ranked by time from what was stored; type 4 only checks the connection. A GET with
 * ?player=CODE&friend=CODE makes two players friends; a plain GET lists what is stored.
 *
 * Run: java stubs/HiscoreServer.java [port] [data file]   (or -Dhiscore.port=, -Dhiscore.data=)
 * It listens on 127.0.0.1 only; port 0 picks a free port. Without a data file it keeps
 * everything in memory. Start it in-process with HiscoreServer.start(port, dataFileOrNull).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public final class HiscoreServer {

	static final class Player {
		int id;
		String code;
		String lang;
		String name = "";
		Set<Integer> friends = new HashSet<Integer>();
	}

	static final class Row {
		String table;
		String key;
		int player;
		int time;
		long seq;
	}

	private final HttpServer server;
	private final File dataFile;
	private final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	private final Map<String, Row> rows = new LinkedHashMap<String, Row>();
	private final Random random = new Random();
	private int nextId = 1;
	private long nextSeq = 1;

	private HiscoreServer(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		if (dataFile != null && dataFile.exists()) {
			load();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static HiscoreServer start(int port, File dataFile) throws IOException {
		return new HiscoreServer(port, dataFile);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("hiscore.port", "8080"));
		String data = args.length > 1 ? args[1] : System.getProperty("hiscore.data");
		HiscoreServer s = start(port, data == null ? null : new File(data));
		System.out.println("high-score stand-in on http://127.0.0.1:" + s.getPort() + "/hiscore");
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				reply = answer(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			} else {
				reply = admin(ex.getRequestURI().getRawQuery());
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

	/** Answers one request message; any malformed request is refused with status 1. */
	synchronized String answer(String body) {
		int nl = body.indexOf('\n');
		String[] t = (nl >= 0 ? body.substring(0, nl) : body).split("\t", -1);
		int type = Integer.parseInt(t[0]);
		switch (type) {
		case 0: { // login: {table, lang} -> (0, {id, code})
			Player p = newPlayer(nextId, str(t, 2));
			save();
			return "0\n0\tI" + p.id + "\tS" + p.code + "\n";
		}
		case 4: // connection check: {table, 1}
			str(t, 1);
			return "0\n";
		case 1: { // submit: {table, key, id, name, time, check, param, 3}
			String table = str(t, 1), key = str(t, 2), name = str(t, 4);
			int id = num(t, 3), time = num(t, 5);
			if (id < 1 || time <= 0 || key.indexOf('%') >= 0 || !str(t, 6).equals("" + id + time + name)) {
				return "1\n";
			}
			Player p = players.get(id);
			if (p == null) { // a player this server never saw (e.g. wiped data) is adopted
				p = newPlayer(id, "");
			}
			p.name = clean(name).trim();
			String k = table + "\t" + key + "\t" + id;
			Row r = rows.get(k);
			if (r == null) {
				r = new Row();
				r.table = table;
				r.key = key;
				r.player = id;
				rows.put(k, r);
			} else if (r.time <= time) {
				save();
				return "0\n";
			}
			r.time = time;
			r.seq = nextSeq++;
			save();
			return "0\n";
		}
		case 2: // list: {table, keyPattern, 1, namePattern, bestPerPlayer, count}
			return list(str(t, 1), str(t, 2), str(t, 4), num(t, 5) != 0, Math.min(num(t, 6), 100), null);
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

	private String list(String table, String keyPattern, String namePattern, boolean bestPerPlayer, int count, Set<Integer> only) {
		Pattern keys = like(keyPattern), names = like(namePattern);
		List<Row> found = new ArrayList<Row>();
		for (Row r : rows.values()) {
			Player p = players.get(r.player);
			if (r.table.equals(table) && keys.matcher(r.key).matches() && names.matcher(p.name).matches()
					&& (only == null || only.contains(r.player))) {
				found.add(r);
			}
		}
		Collections.sort(found, (a, b) -> a.time != b.time ? Integer.compare(a.time, b.time) : Long.compare(a.seq, b.seq));
		if (bestPerPlayer) {
			Set<Integer> seen = new HashSet<Integer>();
			List<Row> best = new ArrayList<Row>();
			for (Row r : found) {
				if (seen.add(r.player)) {
					best.add(r);
				}
			}
			found = best;
		}
		int n = Math.max(0, Math.min(count, found.size()));
		StringBuilder sb = new StringBuilder("0\n1\tA").append(2 + 3 * n).append("\tI").append(found.size()).append("\tI").append(n);
		for (int i = 0; i < n; i++) {
			Row r = found.get(i);
			sb.append("\tI").append(i + 1).append("\tS").append(players.get(r.player).name).append("\tI").append(r.time);
		}
		return sb.append('\n').toString();
	}

	/** GET ?player=CODE&friend=CODE links two players; a plain GET lists players and times. */
	private synchronized String admin(String query) {
		Map<String, String> q = new HashMap<String, String>();
		if (query != null) {
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					try {
						q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
					} catch (IOException e) {
						throw new IllegalArgumentException(e);
					}
				}
			}
		}
		if (q.containsKey("player") && q.containsKey("friend")) {
			Player a = byCode(q.get("player")), b = byCode(q.get("friend"));
			if (a == null || b == null || a == b) {
				return "1\n";
			}
			a.friends.add(b.id);
			b.friends.add(a.id);
			save();
			return "0\n";
		}
		StringBuilder sb = new StringBuilder("0\n");
		for (Player p : players.values()) {
			sb.append("player\t").append(p.id).append('\t').append(p.code).append('\t').append(p.name).append('\t').append(p.friends).append('\n');
		}
		for (Row r : rows.values()) {
			sb.append("time\t").append(r.table).append('\t').append(r.key).append('\t').append(r.player).append('\t').append(r.time).append('\n');
		}
		return sb.toString();
	}

	private Player byCode(String code) {
		for (Player p : players.values()) {
			if (p.code.equals(code)) {
				return p;
			}
		}
		return null;
	}

	private Player newPlayer(int id, String lang) {
		Player p = new Player();
		p.id = id;
		p.lang = clean(lang);
		do {
			StringBuilder c = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				c.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			}
			p.code = c.toString();
		} while (byCode(p.code) != null);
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

	private static String clean(String s) {
		return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	/** SQL LIKE with % as the only wildcard, case-insensitive. */
	private static Pattern like(String pattern) {
		StringBuilder re = new StringBuilder();
		for (String part : pattern.split("%", -1)) {
			if (re.length() > 0 || pattern.startsWith("%")) {
				re.append(".*");
			}
			re.append(Pattern.quote(part));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	private void load() throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("P")) {
				Player p = new Player();
				p.id = Integer.parseInt(f[1]);
				p.code = f[2];
				p.lang = f[3];
				p.name = f[4];
				players.put(p.id, p);
				nextId = Math.max(nextId, p.id + 1);
			} else if (f[0].equals("F")) {
				players.get(Integer.parseInt(f[1])).friends.add(Integer.parseInt(f[2]));
			} else if (f[0].equals("R")) {
				Row r = new Row();
				r.table = f[1];
				r.key = f[2];
				r.player = Integer.parseInt(f[3]);
				r.time = Integer.parseInt(f[4]);
				r.seq = Long.parseLong(f[5]);
				rows.put(r.table + "\t" + r.key + "\t" + r.player, r);
				nextSeq = Math.max(nextSeq, r.seq + 1);
			}
		}
	}

	private void save() {
		if (dataFile == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Player p : players.values()) {
			sb.append("P\t").append(p.id).append('\t').append(p.code).append('\t').append(p.lang).append('\t').append(p.name).append('\n');
			for (Integer f : p.friends) {
				sb.append("F\t").append(p.id).append('\t').append(f).append('\n');
			}
		}
		for (Row r : rows.values()) {
			sb.append("R\t").append(r.table).append('\t').append(r.key).append('\t').append(r.player).append('\t').append(r.time).append('\t').append(r.seq).append('\n');
		}
		try {
			Files.write(dataFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("high-score stand-in: cannot write " + dataFile + ": " + e);
		}
	}
}
