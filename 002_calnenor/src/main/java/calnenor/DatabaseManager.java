/*
 * Stores fetched votes in a votes table and hands out rewards for them, all over one JDBC
 * connection supplied by the caller and closed by close(). A caller first ensures the table
 * exists, then inserts votes with addVote, then calls giveRewards. giveRewards reads today's
 * unrewarded rows and passes each character through CheckIpAndHwid, which keeps per-IP and
 * per-HWID dates in ServerVariables. It then queues items through DelayedItemsManager and sets
 * reward_given on that character's rows for the day, or on the vote's own row when every vote is
 * rewarded. Every statement shares the one connection, so the calls run one after another on it.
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

public class DatabaseManager implements AutoCloseable {
    /**
     * The only connection every query here uses; close() closes it.
     */
    private Connection connection;

    public DatabaseManager(Connection connection) {
        this.connection = connection;
    }

    /**
     * IF NOT EXISTS lets this run on every polling pass, and an existing table is left as it is.
     */
    public void createTableIfNotExists() throws SQLException {
        // id is the primary key and holds the vote's external id, so each vote can be stored once;
        // reward_given starts false.
        String query = "CREATE TABLE IF NOT EXISTS votes (" +
                "id INT NOT NULL, " +
                "char_name VARCHAR(255) NOT NULL, " +
                "vote_time DATETIME NOT NULL, " +
                "reward_given BOOLEAN DEFAULT FALSE, " + // Добавляем флаг для отслеживания выданных наград
                "PRIMARY KEY(id))";
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(query);
        }
    }

    /**
     * Returns false without writing when a row with this id already exists, and true after
     * inserting a new unrewarded row, so re-fetching the same votes on each poll adds nothing
     * twice. voteTime goes in as a string for the database to convert to DATETIME.
     */
    public boolean addVote(String charName, String voteTime, int id) throws SQLException {
        String checkQuery = "SELECT 1 FROM votes WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(checkQuery)) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Если запись с таким id уже существует, возвращаем false
                return false;
            }
        }

        // Если записи нет, добавляем новую
        String insertQuery = "INSERT INTO votes (id, char_name, vote_time, reward_given) VALUES (?, ?, ?, FALSE)";
        try (PreparedStatement ps = connection.prepareStatement(insertQuery)) {
            ps.setInt(1, id);
            ps.setString(2, charName);
            ps.setString(3, voteTime);
            ps.executeUpdate();
            return true;
        }
    }

    public void addReward(String charName) {

    }

    /**
     * Runs the reward pass for votes dated today by the server's local clock. For each unrewarded
     * row it counts the character's votes for today. A zero count takes the first-vote path;
     * otherwise allowMultipleRewards picks between a per-character daily limit and a per-vote
     * check. Every path that goes through CheckIpAndHwid ends in markRewardAsGiven, or in
     * markVoteAsGiven for the per-vote check, so a refused vote is flagged too and is not retried
     * on a later pass.
     */
    public void giveRewards(boolean allowMultipleRewards) throws SQLException {
        // LocalDate.toString gives the ISO year-month-day text that DATE(vote_time) is compared
        // with in SQL.
        String today = LocalDate.now().toString(); // Получаем текущую дату
        String selectQuery;

        // Both branches build the same query; the flag only changes how rows are handled further
        // down.
        if (allowMultipleRewards) {
            // Выбираем всех игроков, которые проголосовали сегодня, но еще не получили награду
            selectQuery = "SELECT char_name, id FROM votes WHERE reward_given = FALSE AND DATE(vote_time) = ?";
        } else {
            // Тот же запрос: повторные голоса отсеиваются ниже
            selectQuery = "SELECT char_name, id FROM votes WHERE reward_given = FALSE AND DATE(vote_time) = ?";
        }

        try (PreparedStatement ps = connection.prepareStatement(selectQuery)) {
            ps.setString(1, today);
            ResultSet rs = ps.executeQuery();

            // The follow-up statements for each row run on the same connection while this result
            // set is still being read.
            while (rs.next()) {
                String charName = rs.getString("char_name");
                int voteId = rs.getInt("id");
                // Проверяем, голосовал ли игрок уже сегодня ранее
                String checkPlayerQuery = "SELECT COUNT(*) FROM votes WHERE char_name = ? AND DATE(vote_time) = ?";
                try (PreparedStatement checkPlayerPs = connection.prepareStatement(checkPlayerQuery)) {
                    checkPlayerPs.setString(1, charName);
                    checkPlayerPs.setString(2, today);
                    ResultSet checkPlayerRs = checkPlayerPs.executeQuery();
                    // A count of zero selects the first-vote path; any other count falls to the
                    // else branch.
                    if (checkPlayerRs.next() && checkPlayerRs.getInt(1) == 0) { // Если это первый голос сегодня
                        // Добавляем запись в базу данных о голосовании за сегодняшний день
                        String insertQuery = "INSERT INTO votes (char_name, vote_time, reward_given) VALUES (?, ?, FALSE)";
                        try (PreparedStatement insertPs = connection.prepareStatement(insertQuery)) {
                            insertPs.setString(1, charName);
                            insertPs.setString(2, today);
                            insertPs.executeUpdate();
                        }
                        // CheckIpAndHwid both tests and records the IP and HWID dates, so calling
                        // it is what uses up today's allowance for that address and device.
                        if (CheckIpAndHwid(charName)) {
                            grantReward(charName);
                        } else {
                            // Only an online player is told of a refusal: the name resolves to an
                            // object id, and a non-positive id or no live Player means no message.
                            int objId = CharacterDAO.getInstance().getObjectIdByName(charName);
                            if (objId > 0 && GameObjectsStorage.getPlayer(objId) != null) {
                                Player player = GameObjectsStorage.getPlayer(objId);
                                player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                            }
                        }
                        // Runs whether or not the reward was granted, and flags every row of this
                        // character for today, not just the current one.
                        markRewardAsGiven(charName, today); // Отмечаем, что награда выдана
                    } else {
                        // With multiple rewards off, a character is paid at most once a day: any
                        // row already flagged today blocks the reward.
                        if (!allowMultipleRewards) {
                            // Если это не первый голос, и награды за повторные голоса не выдаются
                            // Проверяем, получил ли уже игрок награду сегодня
                            String checkRewardQuery = "SELECT COUNT(*) FROM votes WHERE char_name = ? AND DATE(vote_time) = ? AND reward_given = TRUE";
                            try (PreparedStatement checkPs = connection.prepareStatement(checkRewardQuery)) {
                                checkPs.setString(1, charName);
                                checkPs.setString(2, today);
                                ResultSet checkRs = checkPs.executeQuery();
                                // Zero flagged rows today means this character has not been
                                // rewarded today.
                                if (checkRs.next() && checkRs.getInt(1) == 0) { // Если награда еще не выдана
                                    if (CheckIpAndHwid(charName)) {
                                        grantReward(charName);
                                    } else {
                                        int objId = CharacterDAO.getInstance().getObjectIdByName(charName);
                                        if (objId > 0 && GameObjectsStorage.getPlayer(objId) != null) {
                                            Player player = GameObjectsStorage.getPlayer(objId);
                                            player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                                        }
                                    }
                                    markRewardAsGiven(charName, today); // Отмечаем, что награда выдана
                                } else {
                                    // Already rewarded today, so the online player gets the
                                    // per-name message, and the vote is flagged so that the next
                                    // pass does not send it again.
                                    int objId = CharacterDAO.getInstance().getObjectIdByName(charName);
                                    if (objId > 0 && GameObjectsStorage.getPlayer(objId) != null) {
                                        Player player = GameObjectsStorage.getPlayer(objId);
                                        player.sendMessage("Вы уже сегодня голосовали на этот ник, попробуйте после 00:00");
                                    }
                                    markRewardAsGiven(charName, today);
                                }
                            }
                        } else {
                            // ALLOW_MULTIPLE_REWARDS = true, значит выдаем награды за каждый голос
                            String checkVoteQuery = "SELECT COUNT(*) FROM votes WHERE id = ? AND reward_given = TRUE";
                            // With multiple rewards on, only this vote's own row is checked, by
                            // id.
                            try (PreparedStatement checkVotePs = connection.prepareStatement(checkVoteQuery)) {
                                checkVotePs.setInt(1, voteId);
                                ResultSet checkVoteRs = checkVotePs.executeQuery();
                                if (checkVoteRs.next() && checkVoteRs.getInt(1) == 0) { // Если награда за этот голос еще не выдана
                                    if (CheckIpAndHwid(charName)) {
                                        grantReward(charName);
                                    } else {
                                        int objId = CharacterDAO.getInstance().getObjectIdByName(charName);
                                        if (objId > 0 && GameObjectsStorage.getPlayer(objId) != null) {
                                            Player player = GameObjectsStorage.getPlayer(objId);
                                            player.sendMessage("Вы уже сегодня голосовали на этот IP или HWID, попробуйте после 00:00");
                                        }
                                    }
                                    // Unlike the other paths, this flags only this vote's row, so
                                    // the character's other votes today keep their own reward.
                                    markVoteAsGiven(voteId); // Отмечаем, что награда выдана
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the character's account may get today's reward, and records today's date
     * for its last IP and last HWID in ServerVariables. It resolves char_name to account_name in
     * characters, then reads lastIP and lastHWID from accounts. Each enabled check refuses when
     * its stored date equals today. The IP date is written before the HWID check runs, so a
     * refusal on HWID still leaves the IP marked for today. SQL errors are printed and rethrown;
     * any other exception is printed and gives false.
     */
    public boolean CheckIpAndHwid(String charName) throws SQLException {
        String ip = null, hwid = null, accountName = null;
        String getAccountNameQuery = "SELECT account_name FROM characters WHERE char_name = ?";
        String getAccountDetailsQuery = "SELECT lastIP, lastHWID FROM accounts WHERE login = ?";
        // Checked before any query, so a missing or closed connection fails with a clear message
        // instead of an SQL error.
        if (connection == null || connection.isClosed()) {
            throw new IllegalStateException("Database connection is not initialized or closed.");
        }
        // Получаем account_name по имени персонажа
        try {
            try (PreparedStatement accountNamePs = connection.prepareStatement(getAccountNameQuery)) {
                accountNamePs.setString(1, charName);
                try (ResultSet accountNameRs = accountNamePs.executeQuery()) {
                    if (accountNameRs.next()) {
                        accountName = accountNameRs.getString("account_name");
                    }
                }
            }

            // No character row has that name, so nothing is recorded and the reward is refused.
            if (accountName == null) {
                System.err.println("Account name not found for character: " + charName);
                return false;
            }

            // Получаем данные об аккаунте по account_name
            try (PreparedStatement accountDetailsPs = connection.prepareStatement(getAccountDetailsQuery)) {
                accountDetailsPs.setString(1, accountName);
                try (ResultSet accountDetailsRs = accountDetailsPs.executeQuery()) {
                    // With no accounts row, ip and hwid stay null and both checks below are
                    // skipped, which allows the reward.
                    if (accountDetailsRs.next()) {
                        ip = accountDetailsRs.getString("lastIP");
                        hwid = accountDetailsRs.getString("lastHWID");
                    }
                }
            }

            // Проверка для IP
            if (Config.ENABLE_CHECK_IP && ip != null) {
                // One variable per address, holding the last day a reward was let through for it.
                String key = "calnenor_ip_" + ip;
                // "null" is the default for an unset key, so both a real null and that text mean
                // there is no earlier date.
                String storedDate = ServerVariables.getString(key, "null");

                if (storedDate != null && !storedDate.equals("null")) {
                    // LocalDate.parse expects ISO text, which is what the set calls here write;
                    // any other stored text throws, lands in the generic catch and gives false.
                    LocalDate localDate = LocalDate.parse(storedDate);
                    // Only an exact match with today blocks; a date from any earlier day is
                    // overwritten below.
                    if (localDate.equals(LocalDate.now())) {
                        return false; // Блокируем выдачу награды
                    }
                }
                // Обновляем значение даты для IP
                ServerVariables.set(key, LocalDate.now().toString());
            }

            // Проверка для HWID
            if (Config.ENABLE_CHECK_HWID && hwid != null) {
                // Same scheme as the IP check, keyed by hardware id.
                String key = "calnenor_hwid_" + hwid;
                String storedDate = ServerVariables.getString(key, "null");

                if (storedDate != null && !storedDate.equals("null")) {
                    LocalDate localDate = LocalDate.parse(storedDate);
                    if (localDate.equals(LocalDate.now())) {
                        return false; // Блокируем выдачу награды
                    }
                }
                // Обновляем значение даты для HWID
                ServerVariables.set(key, LocalDate.now().toString());
            }

            return true; // Разрешаем выдачу награды
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // Rethrown so giveRewards stops its pass instead of treating a database error as a
            // refusal.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only through the generic catch.
        return false;
    }

    /**
     * Queues items through DelayedItemsManager by object id instead of touching a live Player, so
     * the character need not be online. Each Config.CalneNorRewardItemId entry is parsed as
     * itemId:count; for example "10:3" queues 3 of item 10. With CalneNorRewardItemRandom off every
     * entry is queued; with it on exactly one is picked.
     */
    private void grantReward(String charName) {
        int obj_id = CharacterDAO.getInstance().getObjectIdByName(charName);
        int id;
        int count;

        // A non-positive object id means no character has that name, so only an error is logged.
        if (obj_id > 0) {
            if (!Config.CalneNorRewardItemRandom) {
                for (String entry : Config.CalneNorRewardItemId) {
                    String[] parts = entry.split(":");
                    id = Integer.parseInt(parts[0]);
                    count = Integer.parseInt(parts[1]);
                    DelayedItemsManager.getInstance().addDelayed(obj_id, id, count, 0, 0, 0, "Calnenor");
                    LogManagerVote.getInstance().info("Выдача награды игроку (ID: " + id + ", Name: " + charName + ")");
                }
            } else {
                Random random = new Random(); // Генератор случайных чисел
                // nextInt(length) gives an index from 0 to length-1; an empty array makes it throw
                // IllegalArgumentException.
                int index = random.nextInt(Config.CalneNorRewardItemId.length); // Выбираем случайный индекс
                String[] parts = Config.CalneNorRewardItemId[index].split(":");
                id = Integer.parseInt(parts[0]);
                count = Integer.parseInt(parts[1]);
                DelayedItemsManager.getInstance().addDelayed(obj_id, id, count, 0, 0, 0, "Calnenor");
                LogManagerVote.getInstance().info("Выдача награды игроку (ID: " + id + ", Name: " + charName + ")");
            }
        } else {
            LogManagerVote.getInstance().error("Ошибка при выдаче наград: Игрок с ником - " + charName + " не найден!");
        }

        // Written on both branches, after any per-item lines.
        LogManagerVote.getInstance().info("Выдан бонус игроку " + charName);
    }

    // Метод для отметки, что награда была выдана
    private void markRewardAsGiven(String charName, String today) throws SQLException {
        // Matches by name and calendar day, so it flags all of the character's rows for today in
        // one update.
        String updateQuery = "UPDATE votes SET reward_given = TRUE WHERE char_name = ? AND DATE(vote_time) = ?";
        try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
            ps.setString(1, charName);
            ps.setString(2, today);
            ps.executeUpdate();
        }
    }

    private void markVoteAsGiven(int voteId) throws SQLException {
        String updateQuery = "UPDATE votes SET reward_given = TRUE WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
            ps.setInt(1, voteId);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() throws SQLException {
        // The null check makes close() harmless for a manager built without a connection.
        if (connection != null) {
            connection.close();
        }
    }
}
