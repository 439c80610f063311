/*
 * Plays looping MIDI music through the MIDP media API: the constructor loads track 0 without
 * starting it, and play stops and closes the current Player before loading and starting another.
 * The static player and state are shared by every caller, and play does nothing unless state is 0.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer
{
	/**
	 * A track number is its index here; the name is looked up from the resource root.
	 */
	static String[] trackNames =
	{ "bg.mid", "rank1.mid", "rank2.mid", "rank3.mid" };
	static String[] mimeTypes =
	{ "audio/midi", "audio/midi", "audio/midi", "audio/midi" };
	static Player player; // MIDI player
	static int state = 0, currentTrack = 0;

	public MusicPlayer()
	{
		loadTrack(0);
	}

	public static void loadTrack(int track)
	{
		InputStream is = "".getClass().getResourceAsStream("/" + trackNames[track]);
		try
		{
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats the track indefinitely.
			player.setLoopCount(-1);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			System.out.println("music");
		}
	}

	public static void play(int track)
	{
		if (state == 0)
		{
			stopPlayer();
			loadTrack(track);
			try
			{
				player.start();
			}
			catch (MediaException exception)
			{
			}
			catch (Exception exception2)
			{
			}
		}
	}

	// Stop and close player
	public static final void stopPlayer()
	{
		try
		{
			player.stop();
			player.deallocate(); // release player system resources
			player.close(); // remove player
		}
		catch (Exception e)
		{
		}
	}

	// Close player
	public final void close()
	{
		player.close();
	}
}
