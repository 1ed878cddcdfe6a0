import com.alverex.util.game.AlverexStartGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends AlverexStartGame 
{
	public static GameMIDlet instance;
	
	SiegeGame canvas;
	Display display;
	SoundPlayer sound = new SoundPlayer();
	GameSettings settings;
	
	public static boolean soundEnabled = true;
	
	public GameMIDlet()
	{
		// Must be set before exitGame below, which calls destroyApp through instance.
		instance = this;
		
		settings = new GameSettings();
		settings.load();
		
		soundEnabled = settings.isSoundOn();
		
		// Shifting by 20 turns bytes into whole megabytes, e.g. 7,340,032 bytes gives 7, which is
		// above 6 and exits the game.
		long total = Runtime.getRuntime().totalMemory() >> 20;
		
		if (total > 6)
		{
			exitGame();
		}
	}
	
	/**
	 * Shows the game canvas, creating it and starting its thread on first use.
	 */	 
	public final void initGame() throws MIDletStateChangeException {
        
		display = Display.getDisplay(this);
		
		try {
			
			// The canvas and its thread are created only when canvas is null, so after releaseGame() the
			// next call builds a fresh canvas and starts another thread.
			if (canvas == null)
			{
				canvas = new SiegeGame();
				new Thread(canvas).start();
			}
			
			display.setCurrent(canvas);
		}catch(Exception ex){
		}
    }
	
	protected final void pauseApp() {}
	
	/**
	 * Drops the game canvas so it can be garbage collected.
	 */
	public final void releaseGame() throws MIDletStateChangeException
	{
		canvas = null;
		System.gc();
	}
	
	public static void exitGame()
	{
		try {
			instance.destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
	}
	
	

}
