/*
 * Stand-in for the game server's script interface: the server calls these when it loads, reloads
 * and stops a script.
 */
package l2.gameserver.scripts;

public interface ScriptFile
{
	void onLoad();

	void onReload();

	void onShutdown();
}
