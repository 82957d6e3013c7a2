/*
 * Runs the game: startApp creates the canvas, shows it, tries to turn the lights up, then runs the
 * canvas on its own thread; destroyApp drops these references and ends the MIDlet.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TutanhamonMIDlet extends MIDlet 
{
	public GameCanvas screen;
	/**
	 * Set by the constructor so other code can reach the MIDlet through getInstance.
	 */
	public static TutanhamonMIDlet instance;
	public Thread gameThread;

	public TutanhamonMIDlet() {
		instance = this;
	}
	public static TutanhamonMIDlet getInstance() {
		return instance;
	}
	public void startApp()
	{
		
		// Every startApp call, including a resume after pauseApp, builds a fresh canvas and
		// thread.
		screen = new GameCanvas();
		gameThread = new Thread(screen);
		Display.getDisplay(this).setCurrent(screen);
		try { 
			  DeviceControl.setLights(0, 100); 
		} catch (Exception e) {
			// light control may not be supported; ignore
		}
		gameThread.start();
	}

	public void pauseApp()
	{
	}
	
	public void exit() {
		destroyApp(true);
	}

	public void destroyApp(boolean unconditional)
	{
		screen = null;
                gameThread = null;
                Runtime.getRuntime().gc();
		notifyDestroyed();
	}
}
