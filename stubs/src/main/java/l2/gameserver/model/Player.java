/*
 * Stand-in for the game server's online player: a message to it is printed with its name.
 */
package l2.gameserver.model;

public class Player
{
	private final String name;

	public Player(String name)
	{
		this.name = name;
	}

	public void sendMessage(String message)
	{
		System.out.println("[" + name + "] " + message);
	}
}
