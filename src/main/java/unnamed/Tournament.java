/*
 * Holds the game's competition state in static fields that the screens share; constructing an
 * instance only clears canAdvance.
 */
package unnamed;

/**
 * Datos de todo el juego.
 */
public final class Tournament
{

	public static byte[] pairBuf = new byte[4];

	public static byte[] order;

	public static byte[] groupSlots;

	public static byte currentStage;

	public static byte slotCount;

	public static byte maxRound;

	public static byte myTeam;

	public static byte timeLimit;

	public static byte difficulty;

	public static byte roundCount;

	public static byte round;

	public static byte splitPoint;

	public static byte myGroup;

	public static byte gameMode;

	public static byte side;

	public static int[][] schedule;

	/**
	 * Indexed [group][round][match], with index 8 holding the knockout rounds; each int packs home
	 * team << 24, away team << 16, home goals << 8 and away goals.
	 */
	public static int[][][] scheduleTable;

	public static byte[] matchup =
		{
			2, 2
		};

	public static int[] advanceFlags;

	public static boolean finished;

	public static boolean playing;

	public static byte[] points;

	public static byte wins[];

	public static byte draws[];

	public static byte[] losses;

	public static short[] goalDiff;

	public static byte state;

	public static boolean canAdvance = false;

	public static byte[] abilities;

	public Tournament()
	{
		canAdvance = false;
	}
}
