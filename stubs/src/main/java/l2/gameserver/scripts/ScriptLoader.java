/*
 * Stand-in for the game server's script loader, and only that part of the server: creates each
 * class named on the command line as a ScriptFile and calls onLoad, as the server does when it
 * starts. The process then runs until it is stopped.
 */
package l2.gameserver.scripts;

public class ScriptLoader
{
	public static void main(String[] args) throws Exception
	{
		for (String className : args)
		{
			ScriptFile script = (ScriptFile) Class.forName(className).getDeclaredConstructor().newInstance();
			script.onLoad();
			System.out.println("Loaded script " + className);
		}
	}
}
