/*
 * getMixer gives a new SilentMixer for INFO, and its getLine gives a new SilentLine each call,
 * whose writes wait on a buffer that the clock empties at the format's frame rate.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, on machines that have none: one mixer with one output line that
 * takes samples and drops them, taking as long as they would take to play. The JDK's MIDI
 * synthesizer, which MicroEmulator plays the game's music with, needs such a line to start.
 * It is on the classpath of the emulator only, never in the game's jar.
 */
public class SilentMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "A sound card that plays nothing", "1.0")
	{
	};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != INFO)
		{
			throw new IllegalArgumentException(String.valueOf(info));
		}
		return new SilentMixer();
	}

	/** Checks and listeners that every line and mixer here answers the same way */
	static abstract class SilentLineBase implements Line
	{
		boolean open;

		public boolean isOpen()
		{
			return open;
		}

		public Control[] getControls()
		{
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException(String.valueOf(control));
		}

		/**
		 * Listeners are dropped, so unlike Java Sound lines no OPEN, START, STOP or CLOSE events
		 * reach them.
		 */
		public void addLineListener(LineListener listener)
		{
		}

		public void removeLineListener(LineListener listener)
		{
		}
	}

	static class SilentMixer extends SilentLineBase implements Mixer
	{
		static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

		public Mixer.Info getMixerInfo()
		{
			return INFO;
		}

		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info)
		{
			return info.getLineClass().isAssignableFrom(SilentLine.class);
		}

		public Line getLine(Line.Info info)
		{
			if (!isLineSupported(info))
			{
				throw new IllegalArgumentException(String.valueOf(info));
			}
			return new SilentLine();
		}

		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines)
		{
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}

		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		public void open()
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}
	}

	/** Counts the frames written against the clock: a write waits while the buffer is full. */
	static class SilentLine extends SilentLineBase implements SourceDataLine
	{
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		int bufferSize;
		boolean running;
		long written;
		long startNanos;

		public void open(AudioFormat format, int bufferSize)
		{
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() / 2 * format.getFrameSize();
			open = true;
			written = 0;
			startNanos = System.nanoTime();
		}

		public void open(AudioFormat format)
		{
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open()
		{
			open(format);
		}

		public void close()
		{
			open = false;
			running = false;
		}

		long played()
		{
			// Frames count as played by the time since open even while the line is stopped, unlike
			// a real line, which plays nothing before start.
			return Math.min(written, (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()));
		}

		public int write(byte[] data, int offset, int length)
		{
			if (!open)
			{
				return 0;
			}
			written += length / format.getFrameSize();
			while (open && (written - played()) * format.getFrameSize() > bufferSize)
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			return length;
		}

		public int available()
		{
			return (int) Math.max(0, bufferSize - (written - played()) * format.getFrameSize());
		}

		public void drain()
		{
			while (open && played() < written)
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

		public void flush()
		{
			written = played();
		}

		public void start()
		{
			running = true;
		}

		public void stop()
		{
			running = false;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isActive()
		{
			return running;
		}

		public AudioFormat getFormat()
		{
			return format;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}

		public int getFramePosition()
		{
			return (int) played();
		}

		public long getLongFramePosition()
		{
			return played();
		}

		public long getMicrosecondPosition()
		{
			return (long) (played() * 1e6 / format.getFrameRate());
		}

		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo()
		{
			return new DataLine.Info(SourceDataLine.class, format);
		}
	}
}
