/*
 * Drives the main menu (scene 2) and the screens its items open: continue (1) into the briefing
 * (scene 1), help (2, scene 5), about (3, scene 6) and sound (4, scene 4). Each test starts from
 * the menu through Emulator.toMenu, and the checks read MainCanvas's static fields menuIndex,
 * frameCounter and soundMuted, where frameCounter serves as the page or choice on the help and
 * sound screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void cursorStopsAtTheEndsAndPicksOnlyAfterSevenFrames() throws Exception
	{
		Emulator.toMenu();
		// Seven presses either way are more than enough to reach an end, so the cursor must rest
		// at 0 and then at 5 rather than wrap.
		for (int i = 0; i < 7; i++)
		{
			Emulator.press(Emulator.UP, 20);
		}
		assertEquals(0, Emulator.num("MainCanvas.menuIndex"));
		for (int i = 0; i < 7; i++)
		{
			Emulator.press(Emulator.DOWN, 20);
		}
		assertEquals(5, Emulator.num("MainCanvas.menuIndex"));
		Emulator.pick(3);
		assertTrue(Emulator.waitScene(6, 1000));
		Emulator.press(Emulator.FIRE);
		assertEquals(2, Emulator.scene());
		// Down and fire come right after returning from about, before the frame clock passes 7, so
		// fire must not pick: the scene stays 2.
		Emulator.press(Emulator.DOWN, 10);
		Emulator.press(Emulator.FIRE, 10);
		Emulator.frames(3);
		assertEquals(2, Emulator.scene());
		assertEquals(3, Emulator.num("MainCanvas.menuIndex"));
	}

	@Test
	public void helpTurnsThreePagesThenGoesBack() throws Exception
	{
		Emulator.toMenu();
		Emulator.pick(2);
		assertTrue(Emulator.waitScene(5, 1000));
		// Left on the first page stays on page 0, and three rights stop at the last page, 2.
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Emulator.num("MainCanvas.frameCounter"));
		for (int i = 0; i < 3; i++)
		{
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals(2, Emulator.num("MainCanvas.frameCounter"));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(2, Emulator.scene());
	}

	@Test
	public void aboutGoesBack() throws Exception
	{
		Emulator.toMenu();
		Emulator.pick(3);
		assertTrue(Emulator.waitScene(6, 1000));
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(2, Emulator.scene());
	}

	@Test
	public void soundSettingMutesAndUnmutesTheMenuMusic() throws Exception
	{
		Emulator.toMenu();
		Emulator.pick(4);
		assertTrue(Emulator.waitScene(4, 1000));
		assertEquals(-1, Emulator.track());
		// Up sets the choice to 1, which fire saves as muted; later two downs bring it to 0, which
		// the left soft key saves as sound on, restarting menu track 0.
		Emulator.press(Emulator.UP);
		assertEquals(1, Emulator.num("MainCanvas.frameCounter"));
		Emulator.press(Emulator.FIRE);
		assertEquals(2, Emulator.scene());
		assertTrue((Boolean) Emulator.get("MainCanvas.soundMuted"));
		Emulator.frames(5);
		assertEquals(-1, Emulator.track());
		Emulator.frames(5);
		Emulator.pick(4);
		assertTrue(Emulator.waitScene(4, 1000));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Emulator.num("MainCanvas.frameCounter"));
		Emulator.press(Emulator.SOFT_LEFT);
		assertFalse((Boolean) Emulator.get("MainCanvas.soundMuted"));
		assertTrue(Emulator.waitFor(() -> Emulator.track() == 0, 2000));
	}

	@Test
	public void continueStartsTheSavedStageOrTheFirstWithNoSave() throws Exception
	{
		Emulator.toMenu();
		Emulator.pick(1);
		assertTrue(Emulator.waitScene(1, 1000));
		assertEquals(0, Emulator.num(Emulator.world(), "phase"));
		Object canvas = Emulator.canvas();
		// Saves phase 3 and then sets phase back to 0, so a continue that reaches phase 3 can only
		// have read the save.
		Emulator.set(Emulator.world(), "phase", 3);
		Emulator.call(canvas, "writeSaveData");
		Emulator.set(Emulator.world(), "phase", 0);
		Emulator.call(canvas, "setScene", (byte) 2);
		Emulator.pick(1);
		assertTrue(Emulator.waitScene(1, 1000));
		assertEquals(3, Emulator.num(Emulator.world(), "phase"));
		Emulator.briefingToPlay();
		// Stage 4's walk-in ends at x 375 with track 3 playing.
		assertEquals(375, Emulator.num(Emulator.player(), "posX"));
		assertEquals(3, Emulator.track());
	}
}
