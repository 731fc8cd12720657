/*
 * Stand-in TV for runs and tests (not part of the app): the TV-return session on TCP 8553 and its stream.
 * The phone sends "CONNECT <model>", the TV answers "<code> <url>" ("0 http://<ip>:<http port>/stream", or
 * --tvreturn-code N with url "-") and keeps the connection until the phone's "EXIT", EOF, or the control
 * command "tvreturn-close". The stream (HTTP /stream): a line "1920 1080", then a chunk every 100 ms until
 * the session ends, the client goes away, or --tvreturn-stream-seconds pass.
 */
package tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

final class TvReturn {
	private final StandInTv tv;
	private volatile Socket session;

	TvReturn(StandInTv tv) {
		this.tv = tv;
	}

	void serve(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String line = in.readLine();
		if (line == null || !line.startsWith("CONNECT")) {
			tv.log("tvreturn bad request \"" + line + "\"");
			return;
		}
		tv.log("tvreturn " + line);
		String url = tv.tvreturnCode == 0
				? "http://" + s.getLocalAddress().getHostAddress() + ":" + tv.httpPort + "/stream" : "-";
		session = s; // before the answer: once the phone has it, "tvreturn-close" finds the session
		OutputStream out = s.getOutputStream();
		out.write((tv.tvreturnCode + " " + url + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		tv.log("tvreturn answer " + tv.tvreturnCode + " " + url);
		try {
			for (String l; (l = in.readLine()) != null;) {
				if (l.trim().equals("EXIT")) {
					tv.log("tvreturn EXIT");
					return;
				}
				tv.log("tvreturn \"" + l + "\"");
			}
			tv.log("tvreturn closed by phone");
		} catch (Exception e) {
			if (!s.isClosed())
				throw e;
		} finally {
			if (session == s)
				session = null;
			s.close();
		}
	}

	void closeSession() {
		Socket s = session;
		if (s == null) {
			tv.log("tvreturn no session");
			return;
		}
		tv.log("tvreturn closed by tv");
		StandInTv.close(s);
	}

	void contexts(HttpServer http) {
		http.createContext("/stream", x -> {
			Socket s = session;
			long end = tv.streamSeconds > 0 ? System.currentTimeMillis() + tv.streamSeconds * 1000L : Long.MAX_VALUE;
			tv.log("stream start to " + x.getRemoteAddress().getAddress().getHostAddress());
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(200, 0);
			long n = 0;
			String why = "time limit";
			try (OutputStream o = x.getResponseBody()) {
				o.write("1920 1080\n".getBytes(StandardCharsets.US_ASCII));
				byte[] chunk = new byte[1024];
				while (System.currentTimeMillis() < end) {
					if (!tv.running() || s != null && s.isClosed()) {
						why = "session ended";
						break;
					}
					o.write(chunk);
					o.flush();
					n += chunk.length;
					Thread.sleep(100);
				}
			} catch (Exception e) {
				why = "client gone";
			}
			tv.log("stream end " + n + " bytes (" + why + ")");
		});
	}
}
