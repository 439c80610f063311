import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once for all tests as the README's start command does, through MicroEmulator's
 * MIDlet class loader but with no window, then presses its keys and reads what it holds.
 */
public class Emulator
{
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
		synchronized (canvas)
		{
			call(canvas, "keyPressed", key);
		}
		Thread.sleep(ms);
		synchronized (canvas)
		{
			call(canvas, "keyReleased", key);
		}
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

	static void frames(int count) throws InterruptedException
	{
		Thread.sleep(count * 85L);
	}
}
