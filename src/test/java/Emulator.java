import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once for all tests as the README's start command does, through MicroEmulator's
 * MIDlet class loader but with no window, then presses its keys and reads what it holds.
 */
public class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static ClassLoader loader;

	static synchronized void start() throws Exception
	{
		if (loader != null)
		{
			return;
		}
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GameMIDlet" });
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
		{
			Thread.sleep(100);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** A static field, "MainCanvas.currentScene", or a field of an object: get(player, "health") */
	static Object get(Object owner, String name) throws Exception
	{
		Field field = field(owner, name);
		return field.get(field.getDeclaringClass() == owner ? null : owner);
	}

	static Object get(String path) throws Exception
	{
		int dot = path.lastIndexOf('.');
		return get(loader.loadClass(path.substring(0, dot)), path.substring(dot + 1));
	}

	static int num(Object owner, String name) throws Exception
	{
		return ((Number) get(owner, name)).intValue();
	}

	static int num(String path) throws Exception
	{
		return ((Number) get(path)).intValue();
	}

	static void set(String className, String name, Object value) throws Exception
	{
		set(loader.loadClass(className), name, value);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		Field field = field(owner, name);
		if (field.getType() == byte.class)
		{
			value = Byte.valueOf(((Number) value).byteValue());
		}
		else if (field.getType() == short.class)
		{
			value = Short.valueOf(((Number) value).shortValue());
		}
		field.set(field.getDeclaringClass() == owner ? null : owner, value);
	}

	static Field field(Object owner, String name)
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object call(Object owner, String name, Object... args) throws Exception
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					return method.invoke(owner instanceof Class ? null : owner, args);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object canvas() throws Exception
	{
		return get("MainCanvas.instance");
	}

	static Object world() throws Exception
	{
		return get(canvas(), "gameLogic");
	}

	static Object player() throws Exception
	{
		return get(world(), "player");
	}

	static int scene() throws Exception
	{
		return num("MainCanvas.currentScene");
	}

	/** Holds the key for ms milliseconds, as a person would */
	static void press(int key, int ms) throws Exception
	{
		Object canvas = canvas();
		call(canvas, "keyPressed", key);
		Thread.sleep(ms);
		call(canvas, "keyReleased", key);
	}

	static void press(int key) throws Exception
	{
		press(key, 100);
	}

	/** Waits for the scene, up to the given milliseconds; false when it doesn't come */
	static boolean waitScene(int scene, int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			if (scene() == scene)
			{
				return true;
			}
		}
		return false;
	}

	/** Holds the key until the check holds, for up to ms milliseconds */
	static boolean hold(int key, Check check, int ms) throws Exception
	{
		Object canvas = canvas();
		call(canvas, "keyPressed", key);
		boolean held = waitFor(check, ms);
		call(canvas, "keyReleased", key);
		return held;
	}

	static void frames(int count) throws InterruptedException
	{
		Thread.sleep(count * 85L);
	}

	static boolean waitFor(Check check, int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			if (check.holds())
			{
				return true;
			}
		}
		return false;
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	/** From the start through the splashes and the intro to the main menu, ready for a pick; from
	 * any other scene straight to the menu */
	static void toMenu() throws Exception
	{
		start();
		for (int i = 0; i < 100 && (scene() <= 0 || scene() == 12); i++)
		{
			press(FIRE, 20);
			frames(1);
		}
		if (scene() != 2)
		{
			call(canvas(), "setScene", (byte) 2);
		}
		menuReady();
	}

	/** Waits until the menu on screen takes a pick: its frame clock is past 7 */
	static void menuReady() throws Exception
	{
		waitFor(() -> num("MainCanvas.frameCounter") > 7, 5000);
	}

	/** Moves the main menu's cursor to the item and picks it */
	static void pick(int item) throws Exception
	{
		menuReady();
		for (int i = 0; i < 5; i++)
		{
			press(UP, 20);
		}
		for (int i = 0; i < item; i++)
		{
			press(DOWN, 20);
		}
		confirm();
	}

	/** Presses fire and waits for the menu on screen to act on it */
	static void confirm() throws Exception
	{
		press(FIRE);
		waitFor(() -> !(Boolean) get(canvas(), "fireRequested"), 2000);
	}

	/** Presses fire through a speech box until it closes */
	static void readDialog() throws Exception
	{
		for (int i = 0; i < 60 && scene() == 10; i++)
		{
			press(FIRE, 20);
			frames(6);
		}
	}

	/** From the briefing (scene 1) through its loading, the iris and the walk-in, to play */
	static void briefingToPlay() throws Exception
	{
		waitScene(1, 5000);
		waitFor(() -> num("MainCanvas.frameCounter") == 17, 5000);
		press(SOFT_LEFT);
		waitScene(7, 10000);
	}

	/** Starts the stage as the game does when the one before it ends: its dialog, briefing, walk-in */
	static void playStage(int phase) throws Exception
	{
		set(world(), "phase", phase);
		call(world(), "startStage", phase);
		waitScene(10, 2000);
		readDialog();
		briefingToPlay();
	}

	/** Starts the stage as playStage does, then takes its soldiers away */
	static void startWithNoSoldiers(int phase) throws Exception
	{
		toMenu();
		playStage(phase);
		set(world(), "enemies", null);
	}

	/** Sets the ammo of a weapon slot */
	static void setAmmo(int slot, int ammo) throws Exception
	{
		((byte[][]) get(world(), "weapons"))[slot][1] = (byte) ammo;
	}

	/** Puts the player at x, y facing dir, with the camera on it */
	static void place(int x, int y, int dir) throws Exception
	{
		Object player = player();
		set(player, "posX", x);
		set(player, "posY", y);
		set(player, "dir", dir);
		set(player, "nextDir", dir);
		call(get(world(), "level"), "followCamera", x, y);
		frames(2);
	}

	/** Type:direction of the shots in the list, gathered while ms pass */
	static String shots(String list, int ms) throws Exception
	{
		StringBuilder seen = new StringBuilder(" ");
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			for (Object shot : ((Vector<?>) get(world(), list)).toArray())
			{
				String type = ((int[]) shot)[8] + ":" + ((int[]) shot)[2] + " ";
				if (seen.indexOf(" " + type) < 0)
				{
					seen.append(type);
				}
			}
		}
		return seen.toString();
	}

	/** The playing track, 0 bg.mid to 3 rank3.mid (told apart by their lengths), or -1 for none */
	static int track() throws Exception
	{
		Player player = (Player) get("MusicPlayer.player");
		if (player == null || player.getState() != Player.STARTED || !((Sequencer) get(player, "sequencer")).isRunning())
		{
			return -1;
		}
		return (int) (((Sequence) get(player, "sequence")).getTickLength() / 96) - 4;
	}
}
