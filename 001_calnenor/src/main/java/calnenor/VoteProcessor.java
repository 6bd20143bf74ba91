/*
 * Loads the settings when the script loads and schedules start to run repeatedly. Each run takes a
 * pooled connection, makes sure the votes table exists, fetches the vote list from the remote API,
 * stores unseen votes and hands out rewards. try-with-resources closes the connection and
 * DatabaseManager at the end of every run. Any exception is printed, and the next scheduled run
 * still happens.
 */
package calnenor;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import l2.gameserver.ThreadPoolManager;
import l2.gameserver.database.DatabaseFactory;
import l2.gameserver.scripts.ScriptFile;

public class VoteProcessor implements ScriptFile
{
    private String today;

    public VoteProcessor()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.today = sdf.format(new Date());
    }

    public void start()
    {
        try (Connection connection = DatabaseFactory.getInstance().getConnection(); DatabaseManager dbManager = new DatabaseManager(connection))
        {
            dbManager.createTableIfNotExists();

            // Запрос к API
            ApiClient apiClient = new ApiClient();
            List<Vote> votes = apiClient.fetchVotes();

            // Добавление голосов в базу данных
            for (Vote vote : votes)
            {
                // addVote returns false for an id already stored, so only newly seen votes are
                // logged.
                if (dbManager.addVote(vote.getCharName(), vote.getVoteTime(), vote.getId()))
                {
                    LogManagerVote.getInstance().info("Добавлен новый голос: " + vote);
                }
            }

            // Выдача наград
            dbManager.giveRewards(Config.ALLOW_MULTIPLE_REWARDS);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoad()
    {
        Config.loadSettings();
        // The first run starts after 5000 ms, then runs every POLLING_DELAY_MILLIS milliseconds,
        // a value Config has already converted from minutes. loadSettings must come first
        // because the period is read here.
        ThreadPoolManager.getInstance().scheduleAtFixedRate(this::start, 5000L, Config.POLLING_DELAY_MILLIS);
    }

    @Override
    public void onReload()
    {
    }

    @Override
    public void onShutdown()
    {
    }
}
