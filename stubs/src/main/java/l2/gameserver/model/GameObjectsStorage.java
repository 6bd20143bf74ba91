/*
 * Stand-in for the game server's store of live objects: a character whose online column in the
 * characters table is 1 is an online Player; any other gives null.
 */
package l2.gameserver.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import l2.gameserver.database.DatabaseFactory;

public class GameObjectsStorage
{
	public static Player getPlayer(int objectId)
	{
		try (Connection con = DatabaseFactory.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT char_name FROM characters WHERE obj_Id = ? AND online = 1"))
		{
			ps.setInt(1, objectId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new Player(rs.getString(1)) : null;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
