/*
 * What the tests of both parts share: the stand-in tables in MariaDB, the stand-in vote site on a
 * free port with its votes file, the settings file and the vote log, all in the working folder
 * (target/).
 */
package calnenor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import l2.gameserver.database.DatabaseFactory;
import votesite.VoteSite;

public class VoteTestSupport
{
	private static final Path VOTES_FILE = Paths.get("votes.txt");
	private static final Path LOG_FILE = Paths.get("log", "calnenor.log");
	private static HttpServer site;

	/** Empty tables, log and votes file, the default settings, and Alice and Bob online on their own accounts. */
	public static void reset() throws Exception
	{
		if (site == null)
		{
			for (String statement : Files.readString(Paths.get(System.getProperty("basedir"), "..", "stubs", "server.sql")).split(";"))
			{
				if (!statement.isBlank())
				{
					sql(statement);
				}
			}
			site = VoteSite.start(0, "test-key", VOTES_FILE);
		}
		sql("DROP TABLE IF EXISTS votes", "DELETE FROM characters", "DELETE FROM accounts", "DELETE FROM items_delayed");
		sql("INSERT INTO characters VALUES (1001, 'Alice', 'alice', 1), (1002, 'Bob', 'bob', 1)", "INSERT INTO accounts VALUES ('alice', '10.1.0.1', 'hw-alice'), ('bob', '10.1.0.2', 'hw-bob')");
		Files.deleteIfExists(LOG_FILE);
		Files.writeString(VOTES_FILE, "");
		settings();
	}

	/** Writes config/calnenor.properties and loads it. */
	public static void settings(String... lines) throws Exception
	{
		writeSettings(lines);
		Config.loadSettings();
	}

	/** Writes config/calnenor.properties pointing at the stand-in vote site, with these lines added. */
	public static void writeSettings(String... lines) throws Exception
	{
		List<String> all = new ArrayList<>(List.of("API_URL_TEMPLATE=http://127.0.0.1:" + site.getAddress().getPort() + "/api/votes/server/%s/votes/today", "ApiKey=test-key", "ServerId=159"));
		all.addAll(List.of(lines));
		Files.createDirectories(Paths.get("config"));
		Files.write(Paths.get("config", "calnenor.properties"), all);
	}

	/** Adds a vote of now for server 159 to the vote site's file. */
	public static void vote(int id, String charName) throws Exception
	{
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Files.writeString(VOTES_FILE, id + ";159;" + charName + ";" + now + "\n", StandardOpenOption.APPEND);
	}

	public static void sql(String... statements) throws Exception
	{
		try (Connection con = DatabaseFactory.getInstance().getConnection(); Statement st = con.createStatement())
		{
			for (String statement : statements)
			{
				st.execute(statement);
			}
		}
	}

	public static int count(String query) throws Exception
	{
		try (Connection con = DatabaseFactory.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	public static String log() throws Exception
	{
		return Files.exists(LOG_FILE) ? Files.readString(LOG_FILE) : "";
	}

	/** Runs the task and returns what it printed to System.out and System.err. */
	public static String output(Runnable task)
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		try
		{
			task.run();
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
