/*
 * Plays stage 1 (phase 0) in the running emulator: the new-game path, walking and collisions, each
 * weapon slot and its ammo, the weapon choice, the tank, the soldiers, the items, pause and death.
 * Tests reach play through playStage when soldiers matter and through startWithNoSoldiers when
 * they would get in the way, move the player with place and read the game back by reflection.
 * Shots are int arrays in world's projectiles Vector, with element 8 the weapon type, 2 the
 * direction and 1 the y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Stage 1 (phase 0): the map, the player, the weapons, the tank, the soldiers and the items */
public class PlayTest
{
	static Object player() throws Exception
	{
		return Emulator.player();
	}

	/**
	 * Each row of weapons is one slot, with the ammo in element 1, as Emulator.setAmmo writes it.
	 */
	static int ammo(int slot) throws Exception
	{
		return ((byte[][]) Emulator.get(Emulator.world(), "weapons"))[slot][1];
	}

	@Test
	public void newGameGoesThroughTheDialogAndTheBriefingToPlay() throws Exception
	{
		Emulator.toMenu();
		Emulator.pick(0);
		assertTrue(Emulator.waitScene(10, 1000));
		// A new game opens dialog 0 with no music.
		assertEquals(0, Emulator.num("MainCanvas.taskIndex"));
		assertEquals(-1, Emulator.track());
		Emulator.frames(6);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitFor(() -> Emulator.num("MainCanvas.charOffset") == 2, 2000));
		Emulator.readDialog();
		assertEquals(1, Emulator.scene());
		assertEquals(3, Emulator.num("MainCanvas.lineIndex"));
		Emulator.waitFor(() -> Emulator.num("MainCanvas.frameCounter") == 17, 5000);
		// When the briefing is ready, record 1 of store kbz holds 0 in byte 1.
		RecordStore store = RecordStore.openRecordStore("kbz", false);
		assertEquals(0, store.getRecord(1)[1]);
		store.closeRecordStore();
		assertEquals(40, ((int[]) Emulator.get(Emulator.get(Emulator.world(), "level"), "mapSize"))[0]);
		Emulator.press(Emulator.SOFT_LEFT);
		// The left soft key leads through scenes 14 and 16 to play (7), with the walk-in ending at
		// x 255 and y below 1800, and track 1 playing.
		assertTrue(Emulator.waitScene(14, 1000));
		assertTrue(Emulator.waitScene(16, 2000));
		assertTrue(Emulator.waitScene(7, 5000));
		assertEquals(255, Emulator.num(player(), "posX"));
		assertTrue(Emulator.num(player(), "posY") < 1800);
		assertEquals(1, Emulator.track());
	}

	@Test
	public void walkingFollowsTheKeyAndStopsAtWallsObjectsAndTheMapsEdge() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		// Holding up for a second moves both the player and the camera up; three frames after
		// release the player is in state 9.
		Emulator.place(300, 1000, 2);
		int cameraY = Emulator.num("TileScene.cameraY");
		Emulator.press(Emulator.UP, 1000);
		assertTrue(Emulator.num(player(), "posY") < 960);
		assertTrue(Emulator.num("TileScene.cameraY") < cameraY);
		Emulator.frames(3);
		assertEquals(9, Emulator.num(player(), "state"));
		// From y 480 a wall stops the walk up at y 424, from (50, 1120) an object stops it at
		// 1060, and walking left from x 30 stops at the map's edge, x 0.
		Emulator.place(300, 480, 2);
		Emulator.press(Emulator.UP, 1500);
		assertEquals(424, Emulator.num(player(), "posY"));
		Emulator.place(50, 1120, 2);
		Emulator.press(Emulator.UP, 1500);
		assertEquals(1060, Emulator.num(player(), "posY"));
		Emulator.place(30, 800, 0);
		Emulator.press(Emulator.LEFT, 1000);
		assertEquals(0, Emulator.num(player(), "posX"));
	}

	@Test
	public void eachWeaponFiresItsShotUntilItsAmmoIsGone() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		Emulator.place(300, 1000, 2);
		// For each of the six slots, one round gives a shot of type slot heading up (direction 2)
		// and empties the slot, and a second fire gives none.
		for (int slot = 0; slot < 6; slot++)
		{
			Emulator.set(player(), "slot", slot);
			Emulator.setAmmo(slot, 1);
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.shots("projectiles", 1200).contains(" " + slot + ":2 "));
			assertEquals(0, ammo(slot));
			// Waiting for the list to empty keeps the first shot from being counted again by the
			// second shots call.
			assertTrue(Emulator.waitFor(() -> ((java.util.Vector<?>) Emulator.get(Emulator.world(), "projectiles")).isEmpty(), 3000));
			Emulator.frames(10);
			Emulator.press(Emulator.FIRE);
			assertEquals(" ", Emulator.shots("projectiles", 800));
			assertEquals(0, ammo(slot));
		}
		Emulator.set(player(), "slot", 0);
		Emulator.setAmmo(0, 5);
		Emulator.place(300, 1000, 2);
		// Key '3' fires a shot in direction 3, the up-right diagonal, while the player keeps
		// facing 2; with no ammo it leaves the facing as it was.
		Emulator.press('3');
		assertTrue(Emulator.shots("projectiles", 800).contains(" 0:3 "));
		assertEquals(2, Emulator.num(player(), "dir"));
		Emulator.setAmmo(0, 0);
		Emulator.press('3');
		Emulator.frames(3);
		assertEquals(2, Emulator.num(player(), "dir"));
		Emulator.set(player(), "slot", 5);
		Emulator.setAmmo(5, 5);
		// '1' leaves slot 5's ammo at 5, and '0' takes slot 5 to 2 and then back to 5.
		Emulator.press('1');
		assertEquals(5, ammo(5));
		Emulator.press('0');
		assertEquals(2, Emulator.num(player(), "slot"));
		Emulator.press('0');
		assertEquals(5, Emulator.num(player(), "slot"));
		// A shot fired up at the wall (y 384 to 415) stops there while a newer one flies on
		Emulator.set(player(), "slot", 2);
		Emulator.setAmmo(2, 2);
		Emulator.place(300, 640, 2);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.num(player(), "state") == 9, 2000);
		Emulator.press('9');
		// A smaller y is higher on the map, so the least y of any upward shot over 2 s must not
		// pass 384, the wall's top.
		int highest = 640;
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			for (Object shot : ((java.util.Vector<?>) Emulator.get(Emulator.world(), "projectiles")).toArray())
			{
				highest = ((int[]) shot)[2] == 2 ? Math.min(highest, ((int[]) shot)[1]) : highest;
			}
		}
		assertTrue(highest >= 384);
	}

	@Test
	public void walkingIntoTheWeaponSignOpensTheWeaponChoice() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		Emulator.place(425, 1360, 2);
		// Walking up into the sign opens scene 11; right moves the choice to slot 1, and fire
		// returns to play keeping it.
		assertTrue(Emulator.hold(Emulator.UP, () -> Emulator.scene() == 11, 2000));
		Emulator.frames(3);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Emulator.num(player(), "slot"));
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitScene(7, 2000));
		assertEquals(1, Emulator.num(player(), "slot"));
	}

	@Test
	public void theTankDrivesFiresRunsOverSoldiersAndLetsThePlayerOut() throws Exception
	{
		Emulator.toMenu();
		Emulator.playStage(0);
		Emulator.place(40, 1485, 2);
		// The '0' press sits inside the check, so it repeats until the static Player2.inTank turns
		// true; boarding puts the player at x 31.
		assertTrue(Emulator.waitFor(() -> {
			Emulator.press('0');
			return (Boolean) Emulator.get("Player2.inTank");
		}, 3000));
		assertEquals(31, Emulator.num(player(), "posX"));
		// In the tank, right drives on and turns to facing 4, and fire makes a type 4 shot heading
		// right.
		Emulator.press(Emulator.RIGHT, 1000);
		Emulator.frames(2);
		assertEquals(4, Emulator.num(player(), "dir"));
		assertTrue(Emulator.num(player(), "posX") > 60);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.shots("projectiles", 800).contains(" 4:4 "));
		// Moving soldier 0 onto the tank must bring its health to exactly 10 within a second.
		Object soldier = ((Object[]) Emulator.get(Emulator.world(), "enemies"))[0];
		Emulator.set(soldier, "posX", Emulator.num(player(), "posX"));
		Emulator.set(soldier, "posY", Emulator.num(player(), "posY"));
		assertTrue(Emulator.waitFor(() -> Emulator.num(soldier, "health") == 10, 1000));
		Emulator.frames(8);
		Emulator.press('0');
		assertFalse((Boolean) Emulator.get("Player2.inTank"));
		// Getting out leaves element 3 of the first tank entry at 0.
		short[] tank = ((short[][]) Emulator.get(Emulator.get(Emulator.world(), "level"), "tanks"))[0];
		assertEquals(0, tank[3]);
	}

	@Test
	public void soldiersChaseShootAndDieUnderFire() throws Exception
	{
		Emulator.toMenu();
		Emulator.playStage(0);
		// Soldier 3 must walk down past y 710 toward the player and wound it; then the player,
		// healed and given 99 rounds, fires up every 6 frames until the soldier reaches state 11
		// with no health left.
		Object soldier = ((Object[]) Emulator.get(Emulator.world(), "enemies"))[3];
		Emulator.place(260, 820, 2);
		assertTrue(Emulator.waitFor(() -> Emulator.num(soldier, "posY") > 710, 3000));
		assertTrue(Emulator.waitFor(() -> Emulator.num(player(), "health") < 99, 5000));
		Emulator.set(player(), "health", 99);
		Emulator.setAmmo(0, 99);
		assertTrue(Emulator.waitFor(() -> {
			Emulator.set(player(), "dir", 2);
			Emulator.set(player(), "nextDir", 2);
			Emulator.press(Emulator.FIRE);
			Emulator.frames(6);
			return Emulator.num(soldier, "state") == 11;
		}, 20000));
		assertTrue(Emulator.num(soldier, "health") <= 0);
	}

	@Test
	public void aSoldierOutOfSightStandsWithoutEnd() throws Exception
	{
		Emulator.toMenu();
		Emulator.playStage(0);
		Object soldier = ((Object[]) Emulator.get(Emulator.world(), "enemies"))[3];
		Emulator.place(260, 900, 2);
		// A step of 127 must be back within 0 to 19 after five frames, with the soldier standing
		// in state 9.
		Emulator.set(soldier, "step", 127);
		Emulator.frames(5);
		assertEquals(9, Emulator.num(soldier, "state"));
		int step = Emulator.num(soldier, "step");
		assertTrue(step >= 0 && step < 20);
	}

	@Test
	public void itemsHealAndRefill() throws Exception
	{
		Emulator.startWithNoSoldiers(0);
		// Element 5 of an item turns 1 once it is taken: the first heals a player at 50 to above
		// 60, the second lifts slot 0 from 10 to 59 and slot 3 from 2 to 7.
		short[][] items = (short[][]) Emulator.get(Emulator.world(), "triggers");
		Emulator.set(player(), "health", 50);
		Emulator.place(205, 1645, 2);
		assertTrue(Emulator.waitFor(() -> items[0][5] == 1, 1000));
		assertTrue(Emulator.num(player(), "health") > 60);
		Emulator.set(player(), "slot", 0);
		Emulator.setAmmo(0, 10);
		Emulator.setAmmo(3, 2);
		Emulator.place(205, 1395, 2);
		assertTrue(Emulator.waitFor(() -> items[1][5] == 1, 1000));
		assertEquals(59, ammo(0));
		assertEquals(7, ammo(3));
	}

	@Test
	public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception
	{
		Emulator.toMenu();
		Emulator.playStage(0);
		// The right soft key pauses (scene 9) and stops the music, and pressed again resumes with
		// track 1; hideNotify pauses the same way, and after showNotify the game stays paused
		// until the key.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(9, Emulator.scene());
		assertEquals(-1, Emulator.track());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(7, Emulator.scene());
		assertTrue(Emulator.waitFor(() -> Emulator.track() == 1, 2000));
		Object canvas = Emulator.canvas();
		Emulator.call(canvas, "hideNotify");
		assertEquals(9, Emulator.scene());
		assertEquals(-1, Emulator.track());
		Emulator.call(canvas, "showNotify");
		assertTrue(Emulator.waitFor(() -> !(Boolean) Emulator.get(canvas, "pendingRedraw"), 2000));
		assertEquals(9, Emulator.scene());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(7, Emulator.scene());
	}

	@Test
	public void deathFadesToTheRetryChoiceThenRetryOrTheMenu() throws Exception
	{
		Emulator.toMenu();
		for (int choice = 0; choice < 2; choice++)
		{
			Emulator.playStage(0);
			Emulator.set(player(), "health", 5);
			Emulator.place(260, 770, 2);
			assertTrue(Emulator.waitScene(15, 10000));
			assertTrue(Emulator.waitScene(13, 5000));
			Emulator.press(Emulator.LEFT);
			assertEquals(1, Emulator.num("MainCanvas.frameCounter"));
			Emulator.press(Emulator.RIGHT);
			assertEquals(0, Emulator.num("MainCanvas.frameCounter"));
			if (choice == 0)
			{
				Emulator.press(Emulator.FIRE);
				Emulator.briefingToPlay();
				assertEquals(0, Emulator.num(Emulator.world(), "phase"));
				assertEquals(99, Emulator.num(player(), "health"));
			}
			else
			{
				Emulator.press(Emulator.RIGHT);
				Emulator.press(Emulator.FIRE);
				assertEquals(2, Emulator.scene());
			}
		}
	}
}
