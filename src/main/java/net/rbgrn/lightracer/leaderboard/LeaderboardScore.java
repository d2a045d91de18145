/*
 * Holds one parsed leaderboard row as final public fields. LeaderboardGateway creates one for each
 * valid server line.
 */
package net.rbgrn.lightracer.leaderboard;

/**
 * One row of a leaderboard as the server sends it: rank, player name and score.
 */
public class LeaderboardScore {
	public final int rank;
	public final String name;
	public final int score;

	public LeaderboardScore(int rank, String name, int score) {
		this.rank = rank;
		this.name = name;
		this.score = score;
	}
}
