/*
 * Each test starts a stage with its enemies array set to null, places the player by hand and holds
 * a direction key until a scene change shows the game reacted: 10 for a speech box, whose kind
 * MainCanvas.taskIndex gives, and 15 when a stage ends. The level's depots, drums and goals arrays
 * are read through level(); element 2 of an entry holds its state, 2 once a depot or drum falls
 * and -1 once a goal is found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tasks of the stages: depots, drums, experts, the reminders, each stage's end, the ending */
public class ObjectiveTest
{
	static Object level() throws Exception
	{
		return Emulator.get(Emulator.world(), "level");
	}

	@Test
	public void theDepotFallsToTntAndUntilThenAReminderStopsThePlayer() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		Emulator.place(20, 280, 2);
		// Holding up here for 4.5 s must not leave play.
		assertFalse(Emulator.hold(Emulator.UP, () -> Emulator.scene() != 7, 4500));
		Emulator.place(170, 360, 4);
		// With the depot standing, walking right opens reminder dialog 9 and holds the player at x
		// 183.
		assertTrue(Emulator.hold(Emulator.RIGHT, () -> Emulator.scene() == 10, 2000));
		assertEquals(9, Emulator.num("MainCanvas.taskIndex"));
		assertEquals(183, Emulator.num(Emulator.player(), "posX"));
		Emulator.readDialog();
		assertEquals(7, Emulator.scene());
		// Slot 5 fired up from below the depot must bring the first depot's state to 2.
		Emulator.set(Emulator.player(), "slot", 5);
		Emulator.setAmmo(5, 5);
		Emulator.place(150, 330, 2);
		Emulator.press(Emulator.FIRE);
		short[] depot = ((short[][]) Emulator.get(level(), "depots"))[0];
		assertTrue(Emulator.waitFor(() -> depot[2] == 2, 4000));
		Emulator.frames(10);
		Emulator.place(170, 360, 4);
		// With the depot down, the same walk passes x 230 and play goes on.
		assertTrue(Emulator.hold(Emulator.RIGHT, () -> Emulator.num(Emulator.player(), "posX") > 230, 3000));
		assertEquals(7, Emulator.scene());
	}

	@Test
	public void theStagesEndLeadsToTheNextStagesDialog() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		Emulator.place(300, 80, 2);
		// Reaching the top of stage 1 ends it (scene 15), sets phase to 1 and opens that stage's
		// dialog, task 1.
		assertTrue(Emulator.hold(Emulator.UP, () -> Emulator.scene() == 15, 2000));
		assertEquals(1, Emulator.num(Emulator.world(), "phase"));
		assertTrue(Emulator.waitScene(10, 5000));
		assertEquals(1, Emulator.num("MainCanvas.taskIndex"));
	}

	@Test
	public void shotDrumsBlowUp() throws Exception
	{
		Emulator.startWithNoSoldiers(1);
		Emulator.set(Emulator.player(), "slot", 0);
		short[] drum = ((short[][]) Emulator.get(level(), "drums"))[0];
		Emulator.place(220, 818, 4);
		// The fire press sits inside the check, so it repeats every 10 frames until the first
		// drum's state is 2, for up to 8 s.
		assertTrue(Emulator.waitFor(() -> {
			Emulator.press(Emulator.FIRE);
			Emulator.frames(10);
			return drum[2] == 2;
		}, 8000));
	}

	@Test
	public void untilItsDepotsFallStage2sReminderStopsThePlayerJustLeftOfItsWall() throws Exception
	{
		Emulator.startWithNoSoldiers(1);
		Emulator.place(900, 820, 4);
		// Stage 2's reminder is the same dialog 9 and holds the player at x 932.
		assertTrue(Emulator.hold(Emulator.RIGHT, () -> Emulator.scene() == 10, 2000));
		assertEquals(9, Emulator.num("MainCanvas.taskIndex"));
		assertEquals(932, Emulator.num(Emulator.player(), "posX"));
	}

	@Test
	public void walkingIntoAnExpertFindsHim() throws Exception
	{
		Emulator.startWithNoSoldiers(5);
		Emulator.place(55, 130, 2);
		assertTrue(Emulator.hold(Emulator.UP, () -> Emulator.scene() == 10, 2000));
		assertEquals(8, Emulator.num("MainCanvas.taskIndex"));
		// Finding the expert marks element 2 of the first goal -1.
		assertEquals(-1, ((short[][]) Emulator.get(level(), "goals"))[0][2]);
	}

	@Test
	public void withEveryExpertFoundTheLastStageEndsInTheEndingThenTheMenu() throws Exception
	{
		Emulator.startWithNoSoldiers(5);
		Emulator.place(570, 100, 4);
		assertTrue(Emulator.hold(Emulator.RIGHT, () -> Emulator.scene() == 10, 2000));
		assertEquals(10, Emulator.num("MainCanvas.taskIndex"));
		Emulator.readDialog();
		// Marking every goal found by hand lets the same walk end the last stage: phase turns -1,
		// then scene 18 and then the menu.
		for (short[] goal : (short[][]) Emulator.get(level(), "goals"))
		{
			goal[2] = -1;
		}
		Emulator.place(570, 100, 4);
		assertTrue(Emulator.hold(Emulator.RIGHT, () -> Emulator.scene() == 15, 2000));
		assertEquals(-1, Emulator.num(Emulator.world(), "phase"));
		assertTrue(Emulator.waitScene(18, 5000));
		assertTrue(Emulator.waitScene(2, 10000));
	}
}
