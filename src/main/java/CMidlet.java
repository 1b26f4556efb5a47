/*
 * Builds one GameCanvas, shows it and runs it on its own thread, passing pause and resume to it; a
 * static instance lets shutdown end the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	private static CMidlet instance;
	private GameCanvas screen;

	public CMidlet() {
		// Only the first MIDlet built sets up the canvas.
		if (instance != null) {
			return;
		}
		instance = this;
		screen = new GameCanvas();
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	protected void startApp() {
		if (instance != null) {
			screen.showNotify();
		}
	}

	protected void pauseApp() {
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		instance = null;
	}

	public static void shutdown() {
		CMidlet midlet = instance;
		// destroyApp clears the static instance before the system is told to destroy.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
