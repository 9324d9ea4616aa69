/*
 * Runs the MIDlet lifecycle: the first startApp builds a GameCanvas(this, 0) and calls start2,
 * counting starts in static startCount so later startApp calls only reach the empty resumeGame.
 * startGameThread, also reached by restartGame, installs a new GameCanvas as the current display
 * and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GerSang extends MIDlet {
	private GameCanvas canvas;
	public static int startCount = 0;

	public final void startApp() {
		if (startCount == 0) {
			new GameCanvas(this, 0).start2();
			startCount++;
			return;
		}
		resumeGame();
	}

	public final void pauseApp() {
	}

	public final void requestExit() {
		canvas.exitRequested = true;
		canvas.stopMusic();
	}

	public final void quit() {
		destroyApp(true);
	}

	public final void destroyApp(boolean z) {
		notifyDestroyed();
	}

	public void startGameThread() {
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		Thread thread = new Thread(canvas);
		thread.start();

	}

	public void resumeGame() {
	}

	public void restartGame() {
		startGameThread();
	}

	public void resumeApp() {
		resumeGame();
	}
}
