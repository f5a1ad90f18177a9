package pop2;

/*******************************************************************
 * Static flags used for the configuration of the gameplay
 *******************************************************************/
public class GameFlags
{
	public static boolean paused         = false;
	public static boolean muted          = false;
}
