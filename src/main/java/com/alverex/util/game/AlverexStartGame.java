/*
 * MIDlet base class that sends lifecycle callbacks to overridable hooks: starting runs initGame,
 * and destroying runs releaseGame, clears the display, then reports termination.
 */
package com.alverex.util.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AlverexStartGame extends MIDlet {


	protected void startApp() throws MIDletStateChangeException {
		initGame();
	}
	
	
	/**
	 * Empty default hook that subclasses override; startApp calls it every time the platform
	 * starts or resumes the MIDlet.
	 */
	public void initGame() throws MIDletStateChangeException{
	
	}


	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		  releaseGame();
	      Display.getDisplay(this).setCurrent(null);
	      notifyDestroyed();
	}
	

	public void releaseGame() throws MIDletStateChangeException{
		
	}

}
