/*
 * Fetches one leaderboard over HTTP and parses it into LeaderboardScore rows. The server address
 * is fixed when the gateway is constructed, so a property change affects only gateways created
 * later. getScores builds the query URL, maps status 426 and any other non-200 status to
 * exceptions, and reads the body line by line. It throws on the first malformed line rather than
 * returning a partial list.
 */
package net.rbgrn.lightracer.leaderboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.rbgrn.lightracer.LightRacerConstants;

/**
 * Client of the leaderboard server.
 * <p>
 * Protocol: GET {server}/scores?dateType=D&amp;clientVersion=V, where D is 0 (this week), 1 (this
 * month) or 2 (all time) and V is ONLINE_CLIENT_VERSION. The server answers 200 with UTF-8 plain
 * text, one score per line in rank order: rank TAB name TAB score. A client older than the server
 * accepts gets 426 (Upgrade Required).
 * <p>
 * The server address is LEADERBOARD_SERVER_URL unless the system property
 * lightracer.leaderboard.url names another (for example http://127.0.0.1:8080/lightracer); an
 * empty value counts as unset.
 */
public class LeaderboardGateway implements LightRacerConstants {
	public static final String PROPERTY_SERVER_URL = "lightracer.leaderboard.url";
	public static final int DATE_TYPE_WEEK = 0;
	public static final int DATE_TYPE_MONTH = 1;
	public static final int DATE_TYPE_ALL_TIME = 2;
	public static final int HTTP_UPGRADE_REQUIRED = 426;
	/**
	 * Used for both connecting and reading, in milliseconds, so a stalled server cannot block the
	 * caller indefinitely.
	 */
	private static final int TIMEOUT = 10000;

	private final String serverUrl;

	public LeaderboardGateway() {
		String url = System.getProperty(PROPERTY_SERVER_URL);
		// An empty property value falls back to the built-in address just as a missing one does.
		serverUrl = url == null || url.length() == 0 ? LEADERBOARD_SERVER_URL : url;
	}

	/**
	 * Fetches one board. Blocks on the network, so it must not run on the UI thread.
	 * 
	 * @throws ClientUpgradeRequiredException if the server no longer serves this client version
	 * @throws GatewayException on any other failure; its cause is the IOException when the
	 *             server could not be reached or read
	 */
	public ArrayList<LeaderboardScore> getScores(int dateType) throws GatewayException {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverUrl + "/scores?dateType=" + dateType + "&clientVersion="
					+ ONLINE_CLIENT_VERSION);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request and waits for the status line. It is bounded by
			// the timeouts set just above, which must therefore be set first.
			int code = conn.getResponseCode();
			if (code == HTTP_UPGRADE_REQUIRED) {
				throw new ClientUpgradeRequiredException("Client version " + ONLINE_CLIENT_VERSION
						+ " is too old");
			} else if (code != HttpURLConnection.HTTP_OK) {
				throw new GatewayException("Server answered " + code);
			}
			ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
			// The body is decoded explicitly as UTF-8, so player names do not depend on the
			// platform's default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// Blank lines, such as a trailing one, are skipped rather than treated as
					// malformed.
					if (line.length() == 0) {
						continue;
					}
					// A name containing a tab, or a line with an empty trailing field that split
					// drops, gives a field count other than 3 and is rejected. For example,
					// "3\tAnn\t1200" becomes rank 3, name "Ann", score 1200.
					String[] fields = line.split("\t");
					if (fields.length != 3) {
						throw new GatewayException("Bad score line: " + line);
					}
					try {
						scores.add(new LeaderboardScore(Integer.parseInt(fields[0]), fields[1],
								Integer.parseInt(fields[2])));
					} catch (NumberFormatException e) {
						throw new GatewayException("Bad score line: " + line);
					}
				}
			} finally {
				in.close();
			}
			return scores;
		} catch (IOException e) {
			throw new GatewayException("Leaderboard server unreachable", e);
		} finally {
			// Runs on success and on every failure path, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
