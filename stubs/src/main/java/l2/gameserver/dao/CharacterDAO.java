/*
 * Stand-in for the game server's character lookup: the object id of a name in the characters
 * table, 0 when there is none.
 */
package l2.gameserver.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import l2.gameserver.database.DatabaseFactory;

public class CharacterDAO
{
	private static final CharacterDAO INSTANCE = new CharacterDAO();

	public static CharacterDAO getInstance()
	{
		return INSTANCE;
	}

	public int getObjectIdByName(String name)
	{
		try (Connection con = DatabaseFactory.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT obj_Id FROM characters WHERE char_name = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return 0;
		}
	}
}
