/*
 * The jobs of part 001, run as the server runs the script: VoteProcessor over the stand-in game
 * server, MariaDB and the stand-in vote site.
 */
package calnenor;

import static calnenor.VoteTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import l2.gameserver.database.DatabaseFactory;

class VoteProcessorTest
{
	/**
	 * Every queued reward is one row in items_delayed, so this counts all rewards handed out so
	 * far.
	 */
	private static final String ITEMS = "SELECT COUNT(*) FROM items_delayed";

	@BeforeEach
	void setUp() throws Exception
	{
		// Each test starts with empty tables, no votes table, no log, an empty votes file and the
		// default settings loaded.
		reset();
	}

	@Test
	void onLoadRunsTheFirstCycleAfterFiveSeconds() throws Exception
	{
		// Only written here, not loaded, so the 57:3 reward asserted below shows that the new
		// settings get loaded on the onLoad path.
		writeSettings("POLLING_DELAY_MINUTES=60", "L2VoteRewardItemId=57:3");
		vote(1, "Alice");
		vote(2, "Bob");
		new VoteProcessor().onLoad();
		// After 3 seconds the first run must not have queued anything yet.
		Thread.sleep(3000);
		assertEquals(0, count(ITEMS));
		// The votes table exists once an item is queued; the run ends by flagging the rows.
		for (int i = 0; i < 100 && (count(ITEMS) < 1 || count("SELECT COUNT(*) FROM votes WHERE reward_given = TRUE") < 2); i++)
		{
			// Polls every 200 ms, up to 100 times (about 20 seconds), and stops as soon as an item
			// is queued and both votes are flagged.
			Thread.sleep(200);
		}
		assertEquals(2, count("SELECT COUNT(*) FROM votes WHERE reward_given = TRUE"));
		assertEquals(2, count(ITEMS));
		// Each vote queues exactly one row of 3 of item 57 for its own character: 1001 for Alice
		// and 1002 for Bob.
		assertEquals(2, count("SELECT COUNT(*) FROM items_delayed WHERE owner_id IN (1001, 1002) AND item_id = 57 AND count = 3 AND description = 'Calnenor'"));
		String log = log();
		assertTrue(log.contains("INFO Добавлен новый голос: id=1, charName=Alice"), log);
		assertTrue(log.contains("INFO Выдача награды игроку (ID: 57, Name: Bob)"), log);
		assertTrue(log.contains("INFO Выдан бонус игроку Alice"), log);
	}

	@Test
	void wrongApiKeyEndsTheRunAndTheNextRunGoesOn() throws Exception
	{
		vote(1, "Alice");
		settings("ApiKey=wrong");
		assertTrue(output(new VoteProcessor()::start).contains("401"));
		assertEquals(0, count("SELECT COUNT(*) FROM votes"));
		// Calling settings with no lines restores the right key, and a fresh run then stores the
		// vote.
		settings();
		new VoteProcessor().start();
		assertEquals(1, count("SELECT COUNT(*) FROM votes"));
	}

	@Test
	void votesAreStoredOnce() throws Exception
	{
		vote(1, "Alice");
		new VoteProcessor().start();
		vote(2, "Bob");
		new VoteProcessor().start();
		assertEquals(2, count("SELECT COUNT(*) FROM votes"));
		// Splitting on the message and subtracting one counts the log lines. A count of 2 means
		// vote 1 wasn't logged again by the second run.
		assertEquals(2, log().split("Добавлен новый голос").length - 1);
		// With the default settings each rewarded vote queues two rows, so two votes give 4 and
		// none is given twice.
		assertEquals(4, count(ITEMS));
	}

	@Test
	void oneRewardADay() throws Exception
	{
		// With multiple rewards off, Alice's second vote of the day gets a message instead of
		// items, leaving only the first vote's 2 rows.
		settings("ALLOW_MULTIPLE_REWARDS=false");
		vote(1, "Alice");
		vote(2, "Alice");
		String said = output(new VoteProcessor()::start);
		assertTrue(said.contains("[Alice] Вы уже сегодня голосовали на этот ник"), said);
		assertEquals(2, count(ITEMS));
		// A later run on the same day doesn't reward a third vote of Alice either.
		vote(3, "Alice");
		new VoteProcessor().start();
		assertEquals(2, count(ITEMS));
	}

	@Test
	void oneRewardAVote() throws Exception
	{
		vote(1, "Alice");
		vote(2, "Alice");
		new VoteProcessor().start();
		assertEquals(4, count(ITEMS));
		assertEquals(2, count("SELECT COUNT(*) FROM votes WHERE reward_given = TRUE"));
		vote(3, "Alice");
		new VoteProcessor().start();
		// Multiple rewards are on by default, so each vote adds its two rows: 4 after two votes,
		// then 6 after the third.
		assertEquals(6, count(ITEMS));
	}

	@Test
	void voteOfAnotherDayIsLeftAlone() throws Exception
	{
		// Calls DatabaseManager directly with a vote dated on a past day. giveRewards then queues
		// nothing and leaves reward_given false.
		try (DatabaseManager db = new DatabaseManager(DatabaseFactory.getInstance().getConnection()))
		{
			db.createTableIfNotExists();
			db.addVote("Alice", "2020-01-01 10:00:00", 1);
			db.giveRewards(false);
		}
		assertEquals(0, count(ITEMS));
		assertEquals(0, count("SELECT COUNT(*) FROM votes WHERE reward_given = TRUE"));
	}

	@Test
	void randomRewardQueuesOneEntryAndAMissingCharacterIsLogged() throws Exception
	{
		settings("L2VoteRewardItemRandom=true", "L2VoteRewardItemId=57:5;4037:2");
		// Object id 0 is no character to the server, though the row gives an account.
		sql("INSERT INTO characters VALUES (0, 'Ghost', 'alice', 0)");
		vote(1, "Alice");
		vote(2, "Ghost");
		new VoteProcessor().start();
		// The random option queues only one of the two listed pairs for Alice's vote. Ghost's vote
		// finds no character and is logged as an error.
		assertEquals(1, count(ITEMS));
		assertEquals(1, count("SELECT COUNT(*) FROM items_delayed WHERE owner_id = 1001 AND (item_id = 57 AND count = 5 OR item_id = 4037 AND count = 2)"));
		assertTrue(log().contains("ERROR Ошибка при выдаче наград: Игрок с ником - Ghost не найден!"), log());
	}

	@Test
	void ipAndHwidAreRewardedOnceADay() throws Exception
	{
		settings("EnableCheckIp=true", "EnableCheckHwid=true");
		// Setting every lastIP alike makes Bob share Alice's IP, and Carol's account shares
		// Alice's HWID; Dave has no account.
		sql("UPDATE accounts SET lastIP = '10.2.0.1'", "INSERT INTO accounts VALUES ('carol', '10.2.0.3', 'hw-alice')");
		sql("INSERT INTO characters VALUES (1003, 'Carol', 'carol', 1), (1004, 'Dave', NULL, 0)");
		vote(1, "Alice");
		vote(2, "Bob");
		vote(3, "Carol");
		vote(4, "Dave");
		String said = output(new VoteProcessor()::start);
		assertEquals(2, count("SELECT COUNT(*) FROM items_delayed WHERE owner_id = 1001"));
		assertEquals(2, count(ITEMS));
		// Only Alice's vote is rewarded, with her two rows, yet all four votes end up flagged.
		assertEquals(4, count("SELECT COUNT(*) FROM votes WHERE reward_given = TRUE"));
		assertTrue(said.contains("[Bob] Вы уже сегодня голосовали на этот IP или HWID"), said);
		assertTrue(said.contains("[Carol] Вы уже сегодня голосовали на этот IP или HWID"), said);
	}
}
