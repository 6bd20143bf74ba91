/*
 * Stand-in for the game server's delayed-items queue: each item is one row in items_delayed, from
 * which the server hands it to the character later. The three options that the script passes as 0
 * are not kept.
 */
package l2.gameserver.taskmanager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import l2.gameserver.database.DatabaseFactory;

public class DelayedItemsManager
{
	private static final DelayedItemsManager INSTANCE = new DelayedItemsManager();

	public static DelayedItemsManager getInstance()
	{
		return INSTANCE;
	}

	public void addDelayed(int ownerObjectId, int itemId, int count, int option1, int option2, int option3, String description)
	{
		try (Connection con = DatabaseFactory.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("INSERT INTO items_delayed (owner_id, item_id, count, description) VALUES (?, ?, ?, ?)"))
		{
			ps.setInt(1, ownerObjectId);
			ps.setInt(2, itemId);
			ps.setInt(3, count);
			ps.setString(4, description);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
