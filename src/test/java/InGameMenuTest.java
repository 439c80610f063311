/*
 * Opens the in-game menu (scene 3) with the left soft key during stage 1 and goes through its
 * items: resume (0) back to play, help (1, scene 5), sound (3, scene 4), main menu (2) and exit
 * (4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameMenuTest
{
	/**
	 * Steps down until the cursor reaches the item, which relies on down wrapping from 4 to 0,
	 * then waits for the menu's frame clock before firing.
	 */
	static void choose(int item) throws Exception
	{
		while (Emulator.num("MainCanvas.menuIndex") != item)
		{
			Emulator.press(Emulator.DOWN, 20);
		}
		Emulator.menuReady();
		Emulator.confirm();
	}

	@Test
	public void theMenuResumesShowsHelpSetsTheSoundGoesToTheMainMenuAndExits() throws Exception
	{
		Emulator.toMenu();
		Emulator.playStage(0);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(3, Emulator.scene());
		assertEquals(-1, Emulator.track());
		Emulator.set("MainCanvas", "menuIndex", 0);
		// Up from the first item wraps to the last, 4, and down wraps back to 0.
		Emulator.press(Emulator.UP);
		assertEquals(4, Emulator.num("MainCanvas.menuIndex"));
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Emulator.num("MainCanvas.menuIndex"));
		choose(0);
		assertEquals(7, Emulator.scene());
		assertTrue(Emulator.waitFor(() -> Emulator.track() == 1, 2000));
		Emulator.press(Emulator.SOFT_LEFT);
		choose(1);
		assertEquals(5, Emulator.scene());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.scene());
		choose(3);
		assertEquals(4, Emulator.scene());
		// Down then fire in the sound screen mutes, so the next resume plays no track.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, Emulator.scene());
		choose(0);
		assertEquals(7, Emulator.scene());
		Emulator.frames(5);
		assertEquals(-1, Emulator.track());
		Emulator.press(Emulator.SOFT_LEFT);
		choose(2);
		assertEquals(2, Emulator.scene());
		Emulator.playStage(0);
		Emulator.press(Emulator.SOFT_LEFT);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		choose(4);
		Emulator.waitFor(() -> midlet != MIDletBridge.getCurrentMIDlet(), 3000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
