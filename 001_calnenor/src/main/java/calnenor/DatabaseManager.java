/*
 * Stores votes from the remote list in a votes table and turns today's unrewarded votes into
 * delayed item grants for the matching characters. The caller passes in one Connection, which
 * every query shares and which close() closes. createTableIfNotExists should run before addVote
 * and giveRewards. giveRewards walks today's unflagged rows and uses per-character or per-vote
 * state to decide whether a reward is due. It filters by account IP and HWID through
 * CheckIpAndHwid, queues items with grantReward, and then flags the character's rows for the day
 * with markRewardAsGiven, or only the vote's row with markVoteAsGiven when every vote is rewarded.
 * Online players get a chat message when a reward is refused.
 */
package calnenor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Random;

import l2.gameserver.dao.CharacterDAO;
import l2.gameserver.instancemanager.ServerVariables;
import l2.gameserver.model.GameObjectsStorage;
import l2.gameserver.model.Player;
import l2.gameserver.taskmanager.DelayedItemsManager;

public class DatabaseManager implements AutoCloseable
{
    /**
     * Every method uses this connection and expects it to stay open until close() is called.
     */
    private Connection connection;

    public DatabaseManager(Connection connection)
    {
        this.connection = connection;
    }

    public void addReward(String charName)
    {
    }

    /**
     * The table is keyed by the vote id, and reward_given defaults to false. IF NOT EXISTS leaves
     * an existing table unchanged, so this can run on every poll.
     */
    public void createTableIfNotExists() throws SQLException
    {
        String query = "CREATE TABLE IF NOT EXISTS votes (";
        query += "id INT NOT NULL, ";
        query += "char_name VARCHAR(255) NOT NULL, ";
        query += "vote_time DATETIME NOT NULL, ";
        query += "reward_given BOOLEAN DEFAULT FALSE, ";
        query += "PRIMARY KEY(id))";
        try (Statement stmt = connection.createStatement())
        {
            stmt.execute(query);
        }
    }

    /**
     * Inserts a vote only when its id is not already stored. It returns false for an id already
     * present and true after inserting. voteTime is bound as a string, so the database must accept
     * its format for a DATETIME column.
     */
    public boolean addVote(String charName, String voteTime, int id) throws SQLException
    {
        // Проверка на существование записи
        String checkQuery = "SELECT 1 FROM votes WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(checkQuery))
        {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                return false; // Запись уже существует
            }
        }

        // Вставка записи
        String insertQuery = "INSERT INTO votes (id, char_name, vote_time, reward_given) VALUES (?, ?, ?, FALSE)";
        try (PreparedStatement ps = connection.prepareStatement(insertQuery))
        {
            ps.setInt(1, id);
            ps.setString(2, charName);
            ps.setString(3, voteTime);
            ps.executeUpdate();
        }
        return true; // Запись успешно добавлена
    }

    /**
     * today is the local date in ISO yyyy-MM-dd form, which is the form the DATE(vote_time)
     * comparisons below are bound against.
     */
    public void giveRewards(boolean allowMultipleRewards) throws SQLException
    {
        String today = LocalDate.now().toString();
        String selectQuery = allowMultipleRewards ? "SELECT char_name, id FROM votes WHERE reward_given = FALSE AND DATE(vote_time) = ?" : "SELECT char_name, id FROM votes WHERE reward_given = FALSE AND DATE(vote_time) = ?";
        
        try (PreparedStatement ps = connection.prepareStatement(selectQuery))
        {
            ps.setString(1, today);
            ResultSet rs = ps.executeQuery();
            // Each row is one unflagged vote dated today. A character with several votes appears
            // once per vote, and the checks below decide whether that row still leads to a reward.
            while (rs.next())
            {
                String charName = rs.getString("char_name");
                int voteId = rs.getInt("id");
                
                // Проверка наличия записи для этого персонажа за текущий день
                String checkPlayerQuery = "SELECT COUNT(*) FROM votes WHERE char_name = ? AND DATE(vote_time) = ?";
                try (PreparedStatement checkPlayerPs = connection.prepareStatement(checkPlayerQuery))
                {
                    checkPlayerPs.setString(1, charName);
                    checkPlayerPs.setString(2, today);
                    ResultSet checkPlayerRs = checkPlayerPs.executeQuery();
                    // A zero count means the character has no row for today, so a row dated today
                    // is inserted before the IP/HWID check decides whether the reward is granted.
                    if (checkPlayerRs.next() && checkPlayerRs.getInt(1) == 0)
                    {
                        // Если у игрока нет записи за сегодня, добавляем её
                        String insertQuery = "INSERT INTO votes (char_name, vote_time, reward_given) VALUES (?, ?, FALSE)";
                        try (PreparedStatement insertPs = connection.prepareStatement(insertQuery))
                        {
                            insertPs.setString(1, charName);
                            insertPs.setString(2, today);
                            insertPs.executeUpdate();
                        }
                        
                        if (CheckIpAndHwid(charName))
                        {
                            grantReward(charName);
                        }
                        else
                        {
                            int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
                            if (obj_id >0 && GameObjectsStorage.getPlayer(obj_id) != null)
                            {
                                Player player = GameObjectsStorage.getPlayer(obj_id);
                                player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                            }
                            
                        }
                        // Flagging happens even when the check refused the reward, so a refused
                        // vote is not examined again on the next poll.
                        markRewardAsGiven(charName, today);
                    }
                    else if (!allowMultipleRewards)
                    {
                        String checkRewardQuery = "SELECT COUNT(*) FROM votes WHERE char_name = ? AND DATE(vote_time) = ? AND reward_given = TRUE";
                        try (PreparedStatement checkPs = connection.prepareStatement(checkRewardQuery))
                        {
                            checkPs.setString(1, charName);
                            checkPs.setString(2, today);
                            ResultSet checkRs = checkPs.executeQuery();
                            // A zero count of flagged rows means no reward has gone to this
                            // character today.
                            if (checkRs.next() && checkRs.getInt(1) == 0)
                            {
                                if (CheckIpAndHwid(charName))
                                {
                                    grantReward(charName);
                                }
                                else
                                {
                                    int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
                                    if (obj_id >0 && GameObjectsStorage.getPlayer(obj_id) != null)
                                    {
                                        Player player = GameObjectsStorage.getPlayer(obj_id);
                                        player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                                    }
                                    
                                }
                                // After this flag, later rows for the same character today find a
                                // flagged row and reach the nickname message instead.
                                markRewardAsGiven(charName, today);
                            }
                            else
                            {
                            	int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
                                if (obj_id >0 && GameObjectsStorage.getPlayer(obj_id) != null)
                                {
                                    Player player = GameObjectsStorage.getPlayer(obj_id);
                                    player.sendMessage("Вы уже сегодня голосовали на этот ник, попробуйте после 00:00");
                                }
                                // Flagged too, so the next poll does not select this vote and send
                                // the message again.
                                markRewardAsGiven(charName, today);
                            }
                        }
                    }
                    else
                    {
                        // With multiple rewards allowed, eligibility is checked per vote id, so
                        // each unflagged vote gets its own IP/HWID check and grant.
                        String checkVoteQuery = "SELECT COUNT(*) FROM votes WHERE id = ? AND reward_given = TRUE";
                        try (PreparedStatement checkVotePs = connection.prepareStatement(checkVoteQuery))
                        {
                            checkVotePs.setInt(1, voteId);
                            ResultSet checkVoteRs = checkVotePs.executeQuery();
                            if (checkVoteRs.next() && checkVoteRs.getInt(1) == 0)
                            {
                                if (CheckIpAndHwid(charName))
                                {
                                    grantReward(charName);
                                }
                                else
                                {
                                    int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
                                    if (obj_id >0 && GameObjectsStorage.getPlayer(obj_id) != null)
                                    {
                                        Player player = GameObjectsStorage.getPlayer(obj_id);
                                        player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                                    }
                                    
                                }
                                // Only this vote's row is flagged, so the character's other
                                // votes today keep their own reward.
                                markVoteAsGiven(voteId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the character's account, reads its lastIP and lastHWID, and compares each enabled
     * value against a date stored in server variables. It returns false when the account is
     * missing, when an enabled check finds today's date, or on any non-SQL exception; SQL
     * exceptions are printed and rethrown. A passing check stores today's date under its key, so
     * only the first character from an address or device passes each day. The IP date is written
     * before the HWID check runs, so a vote refused on HWID has still recorded the IP for today.
     */
    public boolean CheckIpAndHwid(String charName) throws SQLException
    {
        String ip = null;
        String hwid = null;

        String getAccountNameQuery = "SELECT account_name FROM characters WHERE char_name = ?";
        String getAccountDetailsQuery = "SELECT lastIP, lastHWID FROM accounts WHERE login = ?";

        // Fails fast with an unchecked exception, which is thrown before the try block and so is
        // not turned into false.
        if (connection == null || connection.isClosed())
        {
            throw new IllegalStateException("Database connection is not initialized or closed.");
        }

        try
        {
            // Получаем имя аккаунта по имени персонажа
            String accountName = null;
            try (PreparedStatement ps1 = connection.prepareStatement(getAccountNameQuery))
            {
                ps1.setString(1, charName);
                try (ResultSet rs1 = ps1.executeQuery())
                {
                    if (rs1.next())
                    {
                        accountName = rs1.getString("account_name");
                    }
                }
            }

            // A false result here makes giveRewards send the "already voted on this IP or HWID"
            // message and still flag the rows.
            if (accountName == null)
            {
                System.err.println("Account name not found for character: " + charName);
                return false;
            }

            // Получаем lastIP и lastHWID для аккаунта
            try (PreparedStatement ps2 = connection.prepareStatement(getAccountDetailsQuery))
            {
                ps2.setString(1, accountName);
                try (ResultSet rs2 = ps2.executeQuery())
                {
                    // If the account has no row, ip and hwid stay null, both checks are skipped,
                    // and the method returns true.
                    if (rs2.next())
                    {
                        ip = rs2.getString("lastIP");
                        hwid = rs2.getString("lastHWID");
                    }
                }
            }

            // Если включена проверка IP, выполняем её
            if (Config.ENABLE_CHECK_IP && ip != null)
            {
                String key = "calnenor_ip_" + ip;
                // The string "null" is the default for a missing key. Any other stored value must
                // parse as an ISO date, and a parse failure falls through to the generic catch,
                // which returns false.
                String storedDate = ServerVariables.getString(key, "null");
                if (storedDate != null && !storedDate.equals("null"))
                {
                    LocalDate lastVoteDate = LocalDate.parse(storedDate);
                    if (lastVoteDate.equals(LocalDate.now()))
                    {
                        return false; // IP уже проголосовал сегодня
                    }
                }
                // Overwrites the key with today's date, so a date stored on an earlier day is
                // replaced and this IP is blocked for the rest of today.
                ServerVariables.set(key, LocalDate.now().toString());
            }

            // Если включена проверка HWID, выполняем её
            if (Config.ENABLE_CHECK_HWID && hwid != null)
            {
                String key = "calnenor_hwid_" + hwid;
                String storedDate = ServerVariables.getString(key, "null");
                if (storedDate != null && !storedDate.equals("null"))
                {
                    LocalDate lastVoteDate = LocalDate.parse(storedDate);
                    if (lastVoteDate.equals(LocalDate.now()))
                    {
                        return false; // HWID уже проголосовал сегодня
                    }
                }
                // Same rule as the IP key: the first passing character of the day records the
                // date, and later characters on this HWID are refused until the date changes.
                ServerVariables.set(key, LocalDate.now().toString());
            }

            // Если все проверки пройдены успешно
            return true;

        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves the character's object id and queues items through DelayedItemsManager.addDelayed
     * under the "Calnenor" label. Without the random option, every configured "id:count" entry is
     * queued. With it, exactly one entry is chosen.
     */
    private void grantReward(String charName)
    {
        int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
        if (obj_id > 0)
        {
            if (!Config.CalneNorRewardItemRandom)
            {
                for (String rewardEntry : Config.CalneNorRewardItemId)
                {
                    String[] parts = rewardEntry.split(":");
                    int id = Integer.parseInt(parts[0]);
                    // The entry "4037:1" gives id 4037 and count 1. A malformed entry throws a
                    // runtime exception that propagates out of giveRewards to the caller's catch.
                    int count = Integer.parseInt(parts[1]);
                    DelayedItemsManager.getInstance().addDelayed(obj_id, id, count, 0, 0, 0, "Calnenor");
                    LogManagerVote.getInstance().info("Выдача награды игроку (ID: " + id + ", Name: " + charName + ")");
                }
            }
            else
            {
                Random random = new Random();
                // The index lies in 0 to length-1; with the two default entries it is 0 or 1, each
                // with equal chance.
                int index = random.nextInt(Config.CalneNorRewardItemId.length);
                String[] parts = Config.CalneNorRewardItemId[index].split(":");
                int id = Integer.parseInt(parts[0]);
                int count = Integer.parseInt(parts[1]);
                DelayedItemsManager.getInstance().addDelayed(obj_id, id, count, 0, 0, 0, "Calnenor");
                LogManagerVote.getInstance().info("Выдача награды игроку (ID: " + id + ", Name: " + charName + ")");
            }
        }
        else
        {
            // A missing character is only logged, and the caller still flags the vote afterwards.
            LogManagerVote.getInstance().error("Ошибка при выдаче наград: Игрок с ником - " + charName + " не найден!");
        }
        // This runs on both paths, including the path where no character was found.
        LogManagerVote.getInstance().info("Выдан бонус игроку " + charName);
    }

    /**
     * Flags rows by character name and date rather than by vote id, so every vote the character
     * has today is marked at once.
     */
    private void markRewardAsGiven(String charName, String today) throws SQLException
    {
        String updateQuery = "UPDATE votes SET reward_given = TRUE WHERE char_name = ? AND DATE(vote_time) = ?";
        try (PreparedStatement ps = connection.prepareStatement(updateQuery))
        {
            ps.setString(1, charName);
            ps.setString(2, today);
            ps.executeUpdate();
        }
    }

    private void markVoteAsGiven(int voteId) throws SQLException
    {
        String updateQuery = "UPDATE votes SET reward_given = TRUE WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(updateQuery))
        {
            ps.setInt(1, voteId);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() throws SQLException
    {
        if (connection != null)
        {
            connection.close();
        }
    }

}
