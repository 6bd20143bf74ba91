/*
 * Part 002's own DatabaseManager and VoteProcessor, from a run to the queued rewards, over 001's
 * Config, ApiClient, Vote and LogManagerVote.
 */
package calnenor;

import static calnenor.VoteTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VoteCycleTest
{
	@Test
	void runQueuesTheRewardsOfNewVotes() throws Exception
	{
		// No BeforeEach here, so each test resets the shared state itself.
		reset();
		settings("ALLOW_MULTIPLE_REWARDS=false");
		vote(1, "Alice");
		vote(2, "Alice");
		vote(3, "Bob");
		String said = output(new VoteProcessor()::start);
		// Alice's second vote of the day is refused, while Bob's first vote in the same run is
		// rewarded.
		assertTrue(said.contains("[Alice] Вы уже сегодня голосовали на этот ник"), said);
		vote(4, "Bob");
		new VoteProcessor().start();
		assertEquals(4, count("SELECT COUNT(*) FROM votes"));
		assertEquals(4, log().split("Добавлен новый голос").length - 1);
		// Only Alice's first vote and Bob's first vote are rewarded, two rows each, giving 4.
		// Bob's vote 4 in the second run is refused like Alice's second.
		assertEquals(4, count("SELECT COUNT(*) FROM items_delayed WHERE item_id IN (57, 4037)"));
	}

	@Test
	void eachVoteOfOneRunIsRewarded() throws Exception
	{
		reset();
		vote(1, "Alice");
		vote(2, "Alice");
		new VoteProcessor().start();
		// With the limit off, both of Alice's votes in one run are rewarded, two rows each.
		assertEquals(4, count("SELECT COUNT(*) FROM items_delayed"));
	}
}
