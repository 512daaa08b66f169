package unnamed;

/**
 * Datos de todo el juego.
 */
public final class GameData
{

	public static byte[] padBuffer = new byte[4];

	public static byte[] levelData;

	public static byte[] levelFlags;

	public static byte stageIndex;

	public static byte stageCount;

	public static byte lives;

	public static byte score;

	public static byte speed;

	public static byte health;

	public static byte ammo;

	public static byte level;

	public static byte timer;

	public static byte state;

	public static byte mode;

	public static byte phase;

	public static int[][] spriteFrames;

	public static int[][][] animFrames;

	public static byte[] defaultSpeeds =
		{
			2, 2
		};

	public static int[] spawnTable;

	public static boolean paused;

	public static boolean soundOn;

	public static byte[] keyBuffer;

	public static byte pixelBuffer[];

	public static byte colorTable[];

	public static byte[] paletteData;

	public static short[] glyphOffsets;

	public static byte difficulty;

	public static boolean initialized = false;

	public static byte[] extraData;

	public GameData()
	{
		initialized = false;
	}
}
