import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Online high scores when the JAD names no online lists (no NAMCO-HISCORE-VIEW): after
 * registering, hub item 0 still shows the ranked list of the current stage.
 */
public class LeaderboardViewJobTest extends GameJob {
	@Test
	public void stageScoresWithoutAViewProperty() throws Exception {
		HiscoreServer server = HiscoreServer.start(0);
		try {
			boot("NAMCO-HISCORE-HTML", "http://127.0.0.1:" + server.getPort() + "/hiscore", "High-Scores-Table", "racer");
			LeaderboardJobTest.toHub();
			choose("leaderboardMenu", 0);
			waitScreen(33);
			assertEquals(0, ((ScoreEntry[]) get("listedScores")).length);
		} finally {
			server.stop();
		}
	}
}
