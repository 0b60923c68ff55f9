/*
 * One row of a high-score list: the rank, the player's name and the race time in milliseconds.
 */
public final class ScoreEntry {
	int rank;

	String name;

	int score;

	ScoreEntry(int rank, String name, int score) {
		this.rank = rank;
		this.name = name;
		this.score = score;
	}
}
