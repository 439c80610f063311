/*
 * Plays the five later stages one after another in one running game through playStage, going back
 * to the menu only once, before the first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest
{
	/** Stages 2 to 6: the map loaded, the walk-in from the start, and the stage's track */
	@Test
	public void eachStageLoadsItsMapAndPlaysItsTrack() throws Exception
	{
		int[][] maps = { { 64, 60 }, { 50, 32 }, { 52, 40 }, { 50, 32 }, { 40, 90 } };
		int[][] starts = { { 1, 818 }, { 1, 408 }, { 375, 590 }, { 512, 50 }, { 290, 1410 } };
		int[] tracks = { 2, 2, 3, 2, 3 };
		Emulator.toMenu();
		for (int phase = 1; phase <= 5; phase++)
		{
			Emulator.playStage(phase);
			assertEquals(7, Emulator.scene());
			assertArrayEquals(maps[phase - 1], (int[]) Emulator.get(Emulator.get(Emulator.world(), "level"), "mapSize"));
			int[] start = starts[phase - 1];
			// Distance in x plus y from the stage's start: a stage 4 walk-in from (375, 590)
			// ending at (375, 520) gives 70.
			int moved = Math.abs(Emulator.num(Emulator.player(), "posX") - start[0]) + Math.abs(Emulator.num(Emulator.player(), "posY") - start[1]);
			assertTrue(moved > 0 && moved <= 105);
			// The phase read back picks the expected track, 2 or 3, which Emulator.track tells
			// apart by length.
			assertTrue(Emulator.waitFor(() -> Emulator.track() == tracks[Emulator.num(Emulator.world(), "phase") - 1], 2000));
		}
	}
}
