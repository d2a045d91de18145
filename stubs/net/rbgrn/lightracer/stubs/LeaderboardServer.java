// Stand-in for the game's leaderboard server (LightRacerConstants.LEADERBOARD_SERVER_URL can't be had here).
package net.rbgrn.lightracer.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's leaderboard server (LightRacerConstants.LEADERBOARD_SERVER_URL), which
 * is not rebuilt here. It speaks the protocol of net.rbgrn.lightracer.leaderboard.LeaderboardGateway
 * and serves the scores of a plain data file, on 127.0.0.1 only.
 * <p>
 * Start: java -cp target/classes net.rbgrn.lightracer.stubs.LeaderboardServer PORT DATA_FILE [MIN_CLIENT_VERSION]
 * and point the client at it with the system property
 * lightracer.leaderboard.url=http://127.0.0.1:PORT/lightracer (PORT 0 picks a free port).
 * <p>
 * Data file: one score a line, name,score,date with the date as yyyy-MM-dd (the name may hold
 * commas); blank lines and lines starting with # are skipped. The file is read at each request.
 * <p>
 * GET .../scores?dateType=D&amp;clientVersion=V answers 200 text/plain (UTF-8), one line per
 * score, rank TAB name TAB score, highest score first. D is 0 for this week (today and the 6 days
 * before), 1 for this month (today and the 29 days before), 2 for all time. A client version
 * below MIN_CLIENT_VERSION (default 1) gets 426 Upgrade Required; a bad request gets 400.
 */
public class LeaderboardServer {
	private final HttpServer server;
	private final File dataFile;
	private final int minClientVersion;

	public LeaderboardServer(int port, File dataFile, int minClientVersion) throws IOException {
		this.dataFile = dataFile;
		this.minClientVersion = minClientVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public void start() {
		server.start();
	}

	/** The port it listens on, also when started with port 0. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			if (!exchange.getRequestURI().getPath().endsWith("/scores")) {
				send(exchange, 404, "Not Found\n");
				return;
			}
			int dateType = -1;
			int clientVersion = -1;
			String query = exchange.getRequestURI().getQuery();
			if (query != null) {
				for (String param : query.split("&")) {
					String[] kv = param.split("=", 2);
					if (kv.length == 2 && kv[0].equals("dateType")) {
						dateType = parse(kv[1]);
					} else if (kv.length == 2 && kv[0].equals("clientVersion")) {
						clientVersion = parse(kv[1]);
					}
				}
			}
			if (clientVersion < minClientVersion) {
				send(exchange, 426, "Upgrade Required\n");
				return;
			}
			if (dateType < 0 || dateType > 2) {
				send(exchange, 400, "Bad Request\n");
				return;
			}
			LocalDate today = LocalDate.now();
			LocalDate from = dateType == 0 ? today.minusDays(6) : dateType == 1 ? today.minusDays(29) : LocalDate.MIN;
			List<String[]> rows = new ArrayList<String[]>();
			for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int dateComma = line.lastIndexOf(',');
				int scoreComma = line.lastIndexOf(',', dateComma - 1);
				String name = line.substring(0, scoreComma).trim().replace('\t', ' ');
				String score = String.valueOf(Integer.parseInt(line.substring(scoreComma + 1, dateComma).trim()));
				LocalDate date = LocalDate.parse(line.substring(dateComma + 1).trim());
				if (!date.isBefore(from)) {
					rows.add(new String[] { name, score });
				}
			}
			Collections.sort(rows, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1]));
				}
			});
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < rows.size(); i++) {
				body.append(i + 1).append('\t').append(rows.get(i)[0]).append('\t').append(rows.get(i)[1]).append('\n');
			}
			send(exchange, 200, body.toString());
		} catch (RuntimeException e) {
			// a bad line in the data file
			send(exchange, 500, "Server Error\n");
		}
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: LeaderboardServer PORT DATA_FILE [MIN_CLIENT_VERSION]");
			System.exit(2);
		}
		int minVersion = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		LeaderboardServer s = new LeaderboardServer(Integer.parseInt(args[0]), new File(args[1]), minVersion);
		s.start();
		System.out.println("Leaderboard stand-in on http://127.0.0.1:" + s.getPort() + "/lightracer serving " + args[1]);
	}
}
