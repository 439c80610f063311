/*
 * Builds the canvas and one frame thread on the first startApp, then repaints and counts a frame
 * about every 80 ms until destroyApp clears the thread field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows MainCanvas and drives it one frame about every 80 ms on its own thread.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
	static GameMIDlet midlet;
	/** Frames drawn since the start */
	static int tickCount = 0;
	MainCanvas canvas;
	Thread thread;

	public GameMIDlet()
	{
		midlet = this;
	}

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		thread = null;
		MusicPlayer.stopPlayer();
	}

	public void run()
	{
		// Setting thread to null ends the loop after the current frame.
		while (thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			tickCount++;
			// A 30 ms frame sleeps 50 ms; a 75 ms frame would sleep 5 but sleeps the 10 ms floor.
			long wait = 80 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 10 ? wait : 10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public static void exitGame()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
