/*
 * Sends one AuthRecord request by HTTP POST to the NAMCO-HISCORE-HTML URL, decodes the reply into
 * AuthRecord's queue, applies it, clears busy and then reports to AppState.onLeaderboardResult:
 * 1 when the reply was applied, 2 when no HTTP 200 reply came, 3 when the reply was refused or
 * could not be applied. Exactly one result is reported per request, through Display.callSerially:
 * AppState sends a request in paint and shows its wait screen (31) later in the same paint call,
 * and it keeps a result only while that screen shows, so a quick failure (server down) reported
 * at once would be lost.
 *
 * Wire format, UTF-8 text. A message is one line: the type, then its values, all separated by
 * tabs. A value is I<decimal int>, S<text> (no tab or newline) or A<count> followed by that
 * many values. The request body is one message. The reply body is a status line (0 = ok, any
 * other text = refused) followed by one message per reply record.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public final class RequestThread extends Thread {
	private AuthRecord owner;

	private Request request;

	private String[] tokens;

	private int pos;

	RequestThread(AuthRecord owner, Request request) {
		this.owner = owner;
		this.request = request;
	}

	public void run() {
		int result = 2;
		Request[] records = null;
		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			StringBuffer sb = new StringBuffer();
			sb.append((int) request.type);
			for (int i = 0; i < request.data.length; i++) {
				encode(sb, request.data[i]);
			}
			byte[] body = sb.append('\n').toString().getBytes("UTF-8");

			conn = (HttpConnection) Connector.open(AuthRecord.getHiscoreUrl(owner), Connector.READ_WRITE, true);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			out = conn.openOutputStream();
			out.write(body);
			out.close();
			out = null;

			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				in = conn.openInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[512];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				// from here on a failure means the reply was unusable
				result = 3;
				String[] lines = split(new String(buf.toByteArray(), "UTF-8"), '\n');
				if ("0".equals(lines[0].trim())) {
					Vector v = new Vector();
					for (int i = 1; i < lines.length; i++) {
						if (lines[i].length() > 0) {
							v.addElement(decodeMessage(lines[i]));
						}
					}
					records = new Request[v.size()];
					v.copyInto(records);
				}
			}
		} catch (Throwable ex) {
			records = null;
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
				if (conn != null) conn.close();
			} catch (Throwable ex) {
			}
		}

		synchronized (owner) {
			if (records != null) {
				try {
					AuthRecord.setQueue(owner, records);
					if (AuthRecord.processQueue(owner)) {
						result = 1;
					}
				} catch (Throwable ex) {
				}
				// type 0 is a login: keep the new player id and code at once
				if (result == 1 && request.type == 0) {
					owner.saveRecord(false);
				}
			}
			AuthRecord.clearBusy(owner);
			owner.notifyAll();
		}
		final int code = result;
		Display.getDisplay(App.midlet).callSerially(new Runnable() {
			public void run() {
				AppState.onLeaderboardResult(code);
			}
		});
	}

	private static void encode(StringBuffer sb, Object value) {
		sb.append('\t');
		if (value instanceof Integer) {
			sb.append('I').append(((Integer) value).intValue());
		} else if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			sb.append('A').append(a.length);
			for (int i = 0; i < a.length; i++) {
				encode(sb, a[i]);
			}
		} else {
			sb.append('S').append(value);
		}
	}

	private Request decodeMessage(String line) {
		tokens = split(line, '\t');
		pos = 1;
		Vector v = new Vector();
		while (pos < tokens.length) {
			v.addElement(decode());
		}
		Object[] data = new Object[v.size()];
		v.copyInto(data);
		return new Request((byte) Integer.parseInt(tokens[0]), data);
	}

	private Object decode() {
		String s = tokens[pos++];
		switch (s.charAt(0)) {
		case 'I':
			return new Integer(Integer.parseInt(s.substring(1)));
		case 'S':
			return s.substring(1);
		case 'A':
			Object[] a = new Object[Integer.parseInt(s.substring(1))];
			for (int i = 0; i < a.length; i++) {
				a[i] = decode();
			}
			return a;
		default:
			throw new IllegalArgumentException(s);
		}
	}

	private static String[] split(String s, char sep) {
		Vector v = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		v.addElement(s.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
