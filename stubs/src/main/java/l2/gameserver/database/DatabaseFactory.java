/*
 * Stand-in for the game server's connection pool: a new MariaDB connection for each call. The
 * system properties db.url, db.user and db.password point it at a database; the defaults are the
 * local test database as root with no password.
 */
package l2.gameserver.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseFactory
{
	private static final DatabaseFactory INSTANCE = new DatabaseFactory();

	public static DatabaseFactory getInstance()
	{
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test"), System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}
}
