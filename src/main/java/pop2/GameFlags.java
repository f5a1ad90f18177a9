package pop2;

/*******************************************************************
 * Static flags used for the configuration of the gameplay
 *******************************************************************/
public class GameFlags
{
	/**
	 * When true, hurt events still stun and knock back but never lower strikes, so damage cannot
	 * reach the death animation.
	 */
	public static boolean invincible     = false;
	public static boolean showFps        = false;
}
