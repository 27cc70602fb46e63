/*
 * Not game code: the desktop start for MicroEmulator's window (org.microemu.app.Main), with the
 * same arguments. MicroEmulator exits on its window's close box without calling the MIDlet's
 * destroyApp, so a shutdown hook calls it, as a phone does when the player closes the game.
 */
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

public class Emulator
{
	public static void main(String[] args)
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				MIDletAccess midlet = MIDletBridge.getMIDletAccess();

				try
				{
					if (midlet != null)
					{
						midlet.destroyApp(true);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		Main.main(args);
	}
}
