/*
 * Runs the vote cycle as a server script. On load it reads settings and schedules start to repeat,
 * and each run opens a pooled connection, ensures the votes table, stores newly fetched votes and
 * starts the reward pass. One connection and one DatabaseManager serve a whole run, and both close
 * when it ends.
 */
package calnenor;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import l2.gameserver.ThreadPoolManager;
import l2.gameserver.database.DatabaseFactory;
import l2.gameserver.scripts.ScriptFile;

public class VoteProcessor implements ScriptFile {
    private String today;

    public VoteProcessor() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        today = sdf.format(new Date()); // Получаем текущую дату
    }

    public void start() {
        // Both resources close at the end of each run, and the manager closes the same connection
        // again.
        try (Connection connection = DatabaseFactory.getInstance().getConnection();
             DatabaseManager dbManager = new DatabaseManager(connection)) {
            dbManager.createTableIfNotExists();
            ApiClient apiClient = new ApiClient();
            List<Vote> votes = apiClient.fetchVotes();
            for (Vote vote : votes) {
                // addVote returns false for ids already stored, so only new votes are logged.
                if (dbManager.addVote(vote.getCharName(), vote.getVoteTime(), vote.getId())) {
                    LogManagerVote.getInstance().info("Добавлен новый голос: " + vote);
                }
            }

            // Runs after all inserts, so today's newly stored votes are included in the pass.
            dbManager.giveRewards(Config.ALLOW_MULTIPLE_REWARDS); // Передаем флаг для выдачи наград

        } catch (Exception e) {
            // Any failure is printed and kept inside start, so it does not propagate out of the
            // scheduled task.
            e.printStackTrace();
        }
    }


    public void onLoad() {
        Config.loadSettings();
        // Settings load first because start reads Config; the first run comes after the 5000
        // delay, then repeats with Config.POLLING_DELAY_MILLIS as the period.
        ThreadPoolManager.getInstance().scheduleAtFixedRate(this::start, 5000L, Config.POLLING_DELAY_MILLIS);
    }

    public void onReload() {
    }

    public void onShutdown() {
    }
}
