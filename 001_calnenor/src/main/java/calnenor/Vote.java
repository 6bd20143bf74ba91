/*
 * One vote as the vote site's API lists it: the vote's id, the character name voted for and the
 * vote time as yyyy-MM-dd HH:mm:ss text, which addVote binds into the DATETIME column.
 */
package calnenor;

public class Vote
{
	private int id;
	private String charName;
	private String voteTime;

	public int getId()
	{
		return id;
	}

	public String getCharName()
	{
		return charName;
	}

	public String getVoteTime()
	{
		return voteTime;
	}

	@Override
	public String toString()
	{
		return "id=" + id + ", charName=" + charName + ", voteTime=" + voteTime;
	}
}
