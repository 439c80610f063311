/*
 * Runs the player's per-tick state machine, moves it through the tile map with probe-based
 * collision, and queues its sprites with RenderQueue. Input handlers only act while the player is
 * alive and idle in state 9. They call setState and setDirection, which set nextState and nextDir;
 * update applies these at the start of the next tick and then picks frame, drawX and drawY, which
 * draw renders. Attacks use up counts in game.weapons, spawn projectiles through game.addEntry,
 * and return to the facing saved in lastDirection. The static inTank flag selects between the
 * on-foot tables and the tank tables, and leaveTank and key 0 exchange the tank's pose through
 * level.tanks[0].
 */
import javax.microedition.lcdui.Canvas;

/**
 * Player controlled in two modes chosen by the static inTank flag. update, draw and handleKey
 * dispatch on it, and moveBy uses a different hitbox, frame table and probe height for each mode.
 */
public final class Player2 extends Actor {
	boolean paused = false;
	/**
	 * Pixels per tick for walking in state 23, both on foot and in the tank; the walk cases negate
	 * it for facings 0 and 2.
	 */
	public static byte moveStep = 5;
	/**
	 * Static and written by each constructor call, so the world given to the most recently built
	 * Player2 is the one every instance uses.
	 */
	public static GameWorld game;
	/**
	 * Written by moveBy: false when a probe stopped an axis, true when the offset was applied. The
	 * Y axis runs second and overwrites the X result, unless resolveCollision handled that axis,
	 * which leaves the value as it was.
	 */
	public static boolean moved = false;
	byte[][] animTable; 	// per frame: anchor x, anchor y, width, height

	/**
	 * Source rectangles for frames 28 to 69, indexed by frame - 28 in drawSprite and read as
	 * unsigned bytes.
	 */
	byte[][] frames;
	byte[][] spriteRects; 	// source rectangles of the sprite parts
	/**
	 * Hit cooldown. takeDamage sets it to 10 after a survived hit and ignores damage until update
	 * has counted it back to 0.
	 */
	byte delay;
	/**
	 * Frame number. On foot its range selects the drawing path in drawSprite: below 28, 28 to 69,
	 * 70 to 78 and 79 upward. In the tank it is 0 to 15 for drawTank.
	 */
	byte frame;
	byte[][] partRects;		// per frame: groups of five bytes (part, x offset, y offset, mirrored x offset, flip)

	/**
	 * Indexed by frame - 70 for frames 70 to 78; its nine rows cover the idle frames 70 + 0 to 70
	 * + 8 in image 72.
	 */
	static byte[][] digitRects = { { 0, 0, 15, 25 }, { 16, 0, 15, 25 }, { 32, 0, 16, 25 }, { 0, 26, 16, 19 },
			{ 17, 26, 15, 18 }, { 33, 26, 16, 18 }, { 0, 46, 18, 18 }, { 18, 46, 18, 17 }, { 36, 46, 17, 18 } };
	/**
	 * Tank parts in image 78, chosen by the first byte of each group in drawTank. Rows 3 and 4 are
	 * only used as overlays on parts 2 and 1 while the tank walks.
	 */
	byte[][] tankRects = { { 0, 0, 42, 26 },
			{ 43, 0, 38, 38 },
			{ 1, 27, 36, 10 },
			{ 1, 38, 36, 10 },
			{ 1, 49, 38, 6 },
			{ 62, 39, 20, 32 },
			{ 83, 31, 30, 29 },
			{ 0, 55, 41, 22 },
			{ 82, 0, 31, 30 },
			{ 41, 39, 21, 34 } };

	/**
	 * Facing saved by setState when an attack state 0 to 5 begins. The attack cases restore it
	 * when they end, which undoes a diagonal turn from keys 1, 3, 7 and 9.
	 */
	byte lastDirection;
	/**
	 * Read when a tank turn in state 20 finishes: true goes to idle 9, false goes to walk 23.
	 * Starting a turn clears it and setReady sets it.
	 */
	boolean ready;
	/**
	 * Static, so every Player2 shares it. initLevel does not reset it.
	 */
	static boolean inTank = false;
	/**
	 * Facing shown while the tank turns. State 20 steps it by one per tick until it equals dir.
	 */
	byte prevDirection;
	/**
	 * When true, tank frames come from 8 to 15 instead of 0 to 7. Up and down keys set it, left
	 * and right keys clear it, and key 0 on foot restores it from tanks[0][4].
	 */
	boolean flipped;

	/**
	 * Index into game.weapons. In this class only key 0 changes it, moving it between 0 to 2 and 3
	 * to 5.
	 */
	byte slot;
	boolean extra;

	/**
	 * Indexed by frame - 79 for frames 79 and up. Its 15 rows cover the death frames 83, 88 and 92
	 * and the knockback frames 79 to 93.
	 */
	byte[][] numRects = {
{ 0, 0, 15, 21 }, { 15, 0, 15, 21 }, { 30, 0, 19, 18 }, { 49, 0, 24, 14 }, { 73, 0, 28, 16 }, { 0, 21, 17, 19 },
{ 17, 21, 17, 19 }, { 34, 18, 17, 17 }, { 52, 14, 18, 23 }, { 70, 17, 17, 15 }, { 0, 40, 17, 20 },
{ 17, 40, 17, 20 }, { 35, 36, 17, 24 }, { 53, 37, 20, 23 }, { 73, 34, 18, 27 } };

	/**
	 * Only stores the world. animTable, frames, partRects and spriteRects stay null here and must
	 * be assigned before loadAnim or drawSprite reads them.
	 */
	public Player2(GameWorld game) {
		Player2.game = game;
	}

	/**
	 * Puts the player in idle state 9 with nextState equal to state, so the next update does not
	 * see a change. It then places the player for the given level and refills ammo, health (99 of
	 * a maximum of 100) and lives (3).
	 */
	public void initLevel(int lvl) {
		state = 9;
		nextState = 9;
		frame = 10;
		delay = 0;

		// Values outside 0 to 5 match no case and keep the previous position and facing.
		switch (lvl) {
		case 0:
			posX = 255;
			posY = 1800;
			dir = 2;
			nextDir = dir;
			break;
		case 1:
			posX = 1;
			posY = 818;
			dir = 4;
			nextDir = dir;
			break;
		case 2:
			posX = 1;
			posY = 408;
			dir = 4;
			nextDir = dir;
			break;
		case 3:
			posX = 375;
			posY = 590;
			dir = 2;
			nextDir = dir;
			break;
		case 4:
			posX = 512;
			posY = 50;
			dir = 6;
			nextDir = dir;
			break;
		case 5:
			posX = 290;
			posY = 1410;
			dir = 2;
			nextDir = dir;
			break;
		}

		ammo = 99;
		maxHealth = 100;
		health = 99;
		lives = 3;
	}

	/**
	 * Moves the X axis first, then the Y axis. For each axis, resolveCollision is asked first. If
	 * it allows the move, the leading edge is probed with canStand; the first blocked point snaps
	 * posX or posY to the tile edge, and if nothing blocks, the offset is added. Many states call
	 * it with (0, 0) so that collision, pushEnemies and the bounds clamp still run without moving.
	 */
	public void moveBy(int oX, int oY) {
		TileScene level = game.level;

		// Refreshes width before probing: 38 in the tank from loadTankFrame, 10 live from
		// loadAnim.
		if (inTank)
			this.loadTankFrame(frame);
		else
			loadAnim(frame);

		// Probes treat posY as the lower edge of the player and posY - extraheight as its top.
		int extraheight = inTank ? 30 : 8;

		// probe offsets: leading edge in the direction of movement
		int probeX = ((oX > 0) ? width : 0) + oX;
		// Moving up probes above the top, and moving down probes at the new posY. For example, on
		// foot with posY 100 and oY -5, the probe row is 100 - 8 - 5 = 87.
		int probeY = ((oY < 0) ? -extraheight : 0) + oY;

		// X-Achse hin und herschieben
		if (!level.resolveCollision((posX + oX), (posY + oY), width, inTank ? 30 : 2, this)) {
			// When resolveCollision returns false, the position comes from level.moveY and
			// level.moveX, the X probes are skipped and moved is not written.
			this.posX = level.moveY;
			this.posY = level.moveX;
		} else if (!level.canStand((posX + probeX), (posY - extraheight / 2))) {
			// The X axis is probed at mid height first, then at posY, then at the top. Any blocked
			// point stops the move with the same snap rule.
			moved = false;

			// Moving left puts posX at the first pixel of the tile after the blocked one. With a
			// tile width of 16 and a probe at 35, posX becomes 32 + 16 = 48.
			if ((oX < 0))
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth + TileScene.tileWidth);
			else if ((oX > 0)) {
				// Moving right leaves the right edge one pixel short of the blocked tile. With a
				// tile width of 16, a probe at 50 and width 10, this gives 48-10-1 = 37.
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth - width - 1);
			}
		} else if (!level.canStand((posX + probeX), posY)) {
			moved = false;
			if ((oX < 0)) {
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth + TileScene.tileWidth);
			} else if ((oX > 0)) {
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth - width - 1);
			}
		} else if (!level.canStand((posX + probeX), (posY - extraheight))) {
			moved = false;
			if ((oX < 0)) {
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth + TileScene.tileWidth);
			} else if ((oX > 0)) {
				posX = (short) (((posX + probeX) / TileScene.tileWidth) * TileScene.tileWidth - width - 1);
			}
		} else {
			posX += oX;
			moved = true; // latch that moving happened
		}

		// Y-Achse hin und herschieben
		if (!level.resolveCollision((posX + oX), (posY + oY), width, inTank ? 30 : 2, this)) {
			this.posX = level.moveY;
			this.posY = level.moveX;
		} else if (!level.canStand(((posX + (width / 3))), (posY + probeY))) {
			// The Y axis is probed at width / 3, (width / 3) * 2, the left edge and the right
			// edge. On foot, width 10 gives columns posX + 3, + 6, + 0 and + 10.
			moved = false;

			// Moving up puts the top just below the blocked tile. With the probe at 87, a tile
			// height of 16 and extraheight 8, posY becomes 80 + 16 + 8 = 104. Moving down places
			// posY one pixel above the blocked tile's top.
			if ((oY < 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight + TileScene.tileHeight
						+ extraheight);
			else if ((oY > 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight - 1);

		} else if (!level.canStand(((posX + ((width / 3) * 2))), (posY + probeY))) {
			moved = false;

			if ((oY < 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight + TileScene.tileHeight
						+ extraheight);
			else if ((oY > 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight - 1);

		} else if (!level.canStand((posX), (posY + probeY))) {
			moved = false;

			if ((oY < 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight + TileScene.tileHeight
						+ extraheight);
			else if ((oY > 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight - 1);

		} else if (!level.canStand((posX + width), (posY + probeY))) {
			moved = false;

			if ((oY < 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight + TileScene.tileHeight
						+ (extraheight));
			else if ((oY > 0))
				posY = (short) ((((posY + probeY)) / TileScene.tileHeight) * TileScene.tileHeight - 1);

		} else {
			posY += oY;
			moved = true;
		}

		// Enemies are pushed only on foot, by the requested offset cast to byte, even when the
		// move was blocked or zero.
		if (!inTank)
			game.pushEnemies((byte) oX, (byte) oY);

		// The map is measured in units of 16 pixels here. For example, mapSize[0] = 40 and
		// width 10 keep posX at or below 630, and posY never goes below 10.
		if (MainCanvas.currentScene == MainCanvas.SCENE_GAMEPLAY) {
			// bounds checks
			posX = (short) Math.max(0, posX);
			posX = (short) Math.min(posX, level.mapSize[0] * 16 - width);
			posY = (short) Math.max(10, posY);
			posY = (short) Math.min(posY, level.mapSize[1] * 16 - 1);
		}
	}

	public void update() {
		if (inTank)
			updateTank();
		else
			updateLive();
	}

	/**
	 * Applies the queued state and facing, runs the case for the current state to set frame and a
	 * base draw position, then adjusts drawX and drawY with the anchor loaded for that frame. Most
	 * cases add posX and posY to the zeroed drawX and drawY; cases 8, 19 and 23 assign them.
	 */
	public void updateLive() {
		// react to state change
		if (nextState != state) {
			// Cases index animSeq by stateTime, so a new state must start at 0.
			stateTime = 0;
			state = nextState;
		}
		if (nextDir != dir) {
			dir = nextDir;
		}

		drawX = 0;
		drawY = 0;
		int sX = 0;
		int sY = 0;

		if (delay > 0)
			delay--;

		// actual update logic
		switch (state) {
		// States 0, 2 and 4 are the weapons of slots 0 to 2. They share 8-tick sequences chosen by
		// facing and differ only in when shots spawn and how fast they fly: one shot at speed 10,
		// four shots at speed 8, or one shot at speed 14.
		case 0:
		case 2:
		case 4: {
			int iconX = 0;
			int iconY = 0;
			int icon = 0;
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 20, 21, 20, 21, 20, 21, 20, 20 };
				// sX and sY offset the projectile spawn from posX and posY. iconX, iconY and icon
				// place the overlay drawn by drawIcon. Paired facings (0/4, 1/3, 5/7) share a
				// sequence and differ only in their X offsets.
				iconX = dir == 4 ? 19 : -24;
				iconY = -11;
				icon = 3;
				sX = dir == 0 ? -2 : 10;
				sY = -12;
				break;
			case 1:
			case 3:
				animSeq = new byte[] { 24, 25, 24, 25, 24, 25, 24, 24 };
				iconX = dir == 3 ? 13 : -12;
				iconY = -23;
				icon = 2;
				sX = dir == 3 ? 12 : -7;
				sY = -4;
				break;
			case 2:
				animSeq = new byte[] { 18, 19, 18, 19, 18, 19, 18, 18 };
				iconX = 3;
				iconY = -26;
				icon = 0;
				sX = 4;
				sY = -6;
				break;
			case 5:
			case 7:
				animSeq = new byte[] { 26, 27, 26, 27, 26, 27, 26, 26 };
				iconX = dir == 5 ? 11 : -9;
				iconY = 0;
				icon = 4;
				sX = dir == 5 ? 13 : -7;
				sY = -5;
				break;
			case 6:
				animSeq = new byte[] { 22, 23, 22, 23, 22, 23, 22, 22 };
				iconX = 0;
				iconY = 7;
				icon = 1;
				sX = 1;
				sY = -5;
				break;
			}
			switch (state) {
			case 0:
				if (stateTime == 1) {
					// Projectile speed is getDirectionOffset for each axis times a per-weapon
					// factor, here 10.
					game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 10),
							(GameWorld.getDirectionOffset(dir, 1) * 10), 5, 5, 0, 0, 10, 0, game.projectiles);
					drawIcon(posX + iconX, posY + iconY, icon, dir != 0 && dir != 7 && dir != 1, posY + 30);
				}
				break;
			case 2:
				// Odd ticks 1, 3, 5 and 7 of the 8-tick sequence spawn four shots in total.
				if (stateTime % 2 == 1) {
					game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 8),
							(GameWorld.getDirectionOffset(dir, 1) * 8), 5, 5, 0, 1, 10, 0, game.projectiles);
					drawIcon(posX + iconX, posY + iconY, icon, dir != 0 && dir != 7 && dir != 1, posY + 30);
				}
				break;
			case 4:
				if (stateTime == 1) {
					game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 14),
							(GameWorld.getDirectionOffset(dir, 1) * 14), 5, 5, 0, 2, 10, 0, game.projectiles);
					drawIcon(posX + iconX, posY + iconY, icon, dir != 0 && dir != 7 && dir != 1, posY + 30);
				}
				break;
			}
			// Frames 18 to 27 are below 28, so drawSprite builds them from partRects.
			frame = animSeq[stateTime];
			moveBy(0, 0);
			drawX += posX;
			drawY += posY;

			// On the last frame, the player returns to idle and the facing saved by setState is
			// restored.
			if (++stateTime >= animSeq.length) {
				setState((byte) 9);
				setDirection(lastDirection);
			}
			break;
		}

		// Slot 3 close attack. Six-tick sequences plus 28 give frames 28 to 47, and a shot at
		// speed 8 spawns on tick 3. For facings 1, 3, 5, 6 and 7, sX and sY stay 0, so the shot
		// spawns at posX, posY.
		case 1:
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 8, 9, 9, 10, 11, 11 };
				sX = 15;
				sY = -10;
				break;
			case 1:
			case 3:
				animSeq = new byte[] { 12, 13, 13, 14, 15, 15 };
				break;
			case 2:
				animSeq = new byte[] { 0, 1, 1, 2, 3, 3 };
				sX = 5;
				sY = -10;
				break;
			case 5:
			case 7:
				animSeq = new byte[] { 16, 17, 17, 18, 19, 19 };
				break;
			case 6:
				animSeq = new byte[] { 4, 5, 5, 6, 7, 7 };
				break;
			}
			// close shoot
			if (stateTime == 3) {
				game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 8),
						(GameWorld.getDirectionOffset(dir, 1) * 8), 5, 5, 0, 3, 10, 0, game.projectiles);
			}

			frame = (byte) (animSeq[stateTime] + 28);
			moveBy(0, 0);
			drawX += posX;
			drawY += posY;

			// update state time
			if (++stateTime >= animSeq.length) {
				setState((byte) 9);
				setDirection(lastDirection);
			}
			break;

		// Slot 4 attack. Frames 60 to 69 play, and one shot at speed 20 spawns on tick 4 after the
		// draw position is set.
		case 3:
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 36, 36, 36, 36, 37, 37, 36, 36 };
				sX = 3;
				sY = -12;
				break;
			case 1:
			case 3:
				animSeq = new byte[] { 38, 38, 38, 38, 39, 39, 38, 38 };
				sX = 1;
				sY = -10;
				break;
			case 2:
				animSeq = new byte[] { 32, 32, 32, 32, 33, 33, 32, 32 };
				sX = 3;
				sY = -12;
				break;
			case 5:
			case 7:
				animSeq = new byte[] { 40, 40, 40, 40, 41, 41, 40, 40 };
				sX = 1;
				sY = -12;
				break;
			case 6:
				animSeq = new byte[] { 34, 34, 34, 34, 35, 35, 34, 34 };
				sX = -1;
				sY = -4;
				break;
			}
			frame = (byte) (animSeq[stateTime] + 28);
			moveBy(0, 0);
			drawX += posX;
			drawY += posY;
			if (stateTime == 4) {
				game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 20),
						(GameWorld.getDirectionOffset(dir, 1) * 20), 5, 5, 0, 4, 10, 0, game.projectiles);
			}

			// update state time
			if (++stateTime >= animSeq.length) {
				setState((byte) 9);
				setDirection(lastDirection);
			}
			break;

		// Slot 5 attack. Only facings 0, 2, 4 and 6 have sequences, and the diagonal keys refuse
		// slot 5 for that reason. The shot spawns when the sequence ends, and the facing is not
		// restored.
		case 5:
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 24, 25, 26, 27, 27 };
				sX = (dir == 0) ? -15 : 15;
				sY = 2;
				break;
			case 2:
				animSeq = new byte[] { 20, 21, 22, 23, 23 };
				sX = -1;
				sY = -8;
				break;
			case 6:
				animSeq = new byte[] { 28, 29, 30, 31, 31 };
				sX = -1;
				sY = 10;
				break;
			}
			frame = (byte) (animSeq[stateTime] + 28);
			moveBy(0, 0);
			drawX += posX;
			drawY += posY;

			if (++stateTime >= animSeq.length) {
				setState((byte) 9);
				game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 8),
						(GameWorld.getDirectionOffset(dir, 1) * 8), 5, 5, 0, 5, 0, 0, game.projectiles);
			}
			break;

		// Death state. One frame is picked by facing; adding 79 gives 83, 88 or 92 from numRects.
		// After 8 ticks the canvas switches to the fade-out scene.
		case 8:
			switch (dir) {
			case 0:
			case 4:
				frame = 4;
				break;
			case 1:
			case 2:
			case 3:
				frame = 9;
				break;
			case 5:
			case 6:
			case 7:
				frame = 13;
				break;
			}

			frame += 79;

			drawX = posX;
			drawY = posY;

			// hack to do flashing
			if (game.animFrame % 2 == 0) {
				// Placing the sprite off to the left on even animation frames hides it every other
				// tick.
				drawX = -100;
			}

			// update state time
			if (++stateTime >= 8) {
				MainCanvas.setScene(MainCanvas.SCENE_FADE_OUT);
			}
			break;

		// stateTime % 22 keeps the index inside the 22-entry sequences, so idle loops while state
		// stays 9. Frames 70 to 78 come from digitRects.
		case 9:
			// idle animation
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 8, 8, 8 };
				break;
			case 2:
				animSeq = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2 };
				break;
			case 6:
				animSeq = new byte[] { 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5 };
				break;
			}
			frame = (byte) (70 + animSeq[stateTime % 22]);
			moveBy(0, 0);
			drawX += posX;
			drawY += posY;
			stateTime++;
			break;

		// The player moves 2 pixels per tick away from the facing: facing 0 moves right, facings 1
		// to 3 move down and facings 5 to 7 move up. Over the five ticks this gives 10 pixels.
		// Frames 79 to 93 are drawn from numRects.
		case 19:
			// knocked back while hurt
			switch (dir) {
			case 0:
			case 4:
				animSeq = new byte[] { 0, 1, 2, 3, 4 };
				moveBy((dir == 0) ? 2 : -2, 0);
				break;
			case 1:
			case 2:
			case 3:
				animSeq = new byte[] { 5, 6, 7, 8, 9 };
				moveBy(0, 2);
				break;
			case 5:
			case 6:
			case 7:
				animSeq = new byte[] { 10, 11, 12, 13, 14 };
				moveBy(0, -2);
				break;
			}

			frame = (byte) (animSeq[stateTime] + 79);
			drawX = posX;
			drawY = posY;

			// update state time
			if (++stateTime >= animSeq.length) {
				setState((byte) 9);
			}
			break;

		// The walk loops, resetting stateTime after six frames, and keeps moving until another
		// state is set, for example by setReady.
		case 23: {
			byte dx = 0, dy = 0;

			switch (dir) {
			case 0:
				animSeq = new byte[] { 12, 13, 14, 15, 16, 17 };
				dx = (byte) -moveStep;
				dy = 0;
				break;
			case 2:
				animSeq = new byte[] { 0, 1, 2, 3, 4, 5 };
				dx = 0;
				dy = (byte) -moveStep;
				break;
			case 4:
				animSeq = new byte[] { 12, 13, 14, 15, 16, 17 };
				dx = moveStep;
				dy = 0;
				break;
			case 6:
				animSeq = new byte[] { 6, 7, 8, 9, 10, 11 };
				dx = 0;
				dy = moveStep;
				break;
			}
			frame = animSeq[stateTime];
			this.moveBy(dx, dy);
			drawX = posX;
			drawY = posY;

			// update state time
			if (++stateTime >= animSeq.length) {
				stateTime = 0;
			}
			break;
		}
		}
		// Besides the anchor, this resets width to 10 for the next moveBy. Facings other than 0, 1
		// and 7 shift drawX by -anchorX, and 0, 1 and 7 shift it by -anchorY.
		loadAnim(frame);
		drawX += (dir != 0 && dir != 7 && dir != 1) ? -anchorX : -anchorY;
		drawY += spriteHeight;
	}

	/**
	 * Uses only values set by update. On foot, an arc sized width + anchorX + anchorY is queued
	 * before the sprite at depth drawY + 2.
	 */
	public void draw() {
		if (inTank)
			drawTank(drawX, drawY, frame, drawY + 2);
		else {
			RenderQueue.queueArc(drawX, drawY, width + anchorX + anchorY, 8);
			drawSprite(drawX, drawY, frame, drawY + 2, 2);
		}
		
	}

	public void handleKey(int key) {
		if (inTank)
			handleTankKey(key);
		else
			handleKeyPress(key);
	}

	/**
	 * Ignored while dead or while state is not 9, so actions are never queued behind a running
	 * one. Each negative key code is paired with the number key for the same action.
	 */
	public void handleKeyPress(int key) {
		if (this.health <= 0)
			return;

		if (this.state != 9)
			return;

		if (key == -5 || key == Canvas.KEY_NUM5) {
			useItem();
		} else if (key == -4 || key == Canvas.KEY_NUM6) {
			// The facing is set before state 23, and update applies both on the next tick.
			setDirection((byte) 4);
			setState((byte) 23);
		} else if (key == -3 || key == Canvas.KEY_NUM4) {
			setDirection((byte) 0);
			setState((byte) 23);
		} else if (key == -2 || key == Canvas.KEY_NUM8) {
			setDirection((byte) 6);
			setState((byte) 23);
		} else if (key == -1 || key == Canvas.KEY_NUM2) {
			setDirection((byte) 2);
			setState((byte) 23);
		} else if (key == Canvas.KEY_NUM0) {
			// Key 0 either enters the tank, restoring position, frame, flip and facing from
			// tanks[0], or swaps the slot between banks 0–2 and 3–5. For example, slot 4
			// becomes 1 and slot 2 becomes 5.
			if (game.level.tryEnterTank()) {
				// tanks[0] holds x, y and frame in columns 0 to 2, the flip flag in column 4 and
				// the facing in column 5.
				posX = game.level.tanks[0][0];
				posY = game.level.tanks[0][1];
				frame = (byte) game.level.tanks[0][2];
				inTank = true;
				this.flipped = (game.level.tanks[0][4] != 0);
				this.setDirection((byte) game.level.tanks[0][5]);
			} else {
				if (slot + 3 > 5) {
					slot -= 3;
				} else {
					slot += 3;
				}
			}
		} else if (key == Canvas.KEY_NUM1) {
			// Slot 5 has no diagonal sequences, so diagonal keys do nothing while it is selected.
			if (state == 5 || slot == 5)
				return;
			// The facing turns only when the item is used. setState inside useItem records the old
			// facing as lastDirection.
			if (useItem())
				setDirection((byte) 1);
		} else if (key == Canvas.KEY_NUM3) {
			if (state == 5 || slot == 5)
				return;
			if (useItem())
				setDirection((byte) 3);
		} else if (key == Canvas.KEY_NUM7) {
			if (state == 5 || slot == 5)
				return;
			if (useItem())
				setDirection((byte) 7);
		} else if (key == Canvas.KEY_NUM9) {
			if (state == 5 || slot == 5)
				return;
			if (useItem())
				setDirection((byte) 5);
		}
	}

	/**
	 * game.weapons[slot][1] counts remaining uses; at zero nothing happens and false is
	 * returned. Slots 0 to 5 map to states 0, 2, 4, 1, 3, 5.
	 */
	public boolean useItem() {
		if (game.weapons[slot][1] > 0) {
			game.weapons[slot][1]--;
			switch (slot) {
			case 0:
				setState((byte) 0);
				break;
			case 1:
				setState((byte) 2);
				break;
			case 2:
				setState((byte) 4);
				break;
			case 3:
				setState((byte) 1);
				break;
			case 4:
				setState((byte) 3);
				break;
			case 5:
				setState((byte) 5);
				break;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Stops a walk, and makes a turn in the tank end in idle instead of walking.
	 */
	public void setReady() {
		if (this.state == 23 || this.nextState == 23)
			setState((byte) 9);
		// ready stays true until a tank key starts a turn and clears it.
		ready = true;
	}

	/**
	 * Clears the collision box, sets the on-foot size to 10 by 21, and copies the anchor and
	 * sprite size from animTable[frame].
	 */
	public void loadAnim(int frame) {
		boxX = 0;
		boxY = 0;
		boxW = 0;
		boxH = 0;
		width = 10;
		height = 21;
		byte[] rect = animTable[frame];
		anchorX = rect[0];
		anchorY = rect[1];
		spriteWidth = rect[2];
		spriteHeight = rect[3];
	}

	/**
	 * Frames below 28 are assembled from 5-byte groups in partRects. When not mirrored, byte 1 is
	 * the x offset. For facings 0, 1 and 7, byte 3 is used instead and the flip in byte 4 is XORed
	 * with 1. The size argument is not read.
	 */
	public void drawSprite(int x, int y, int frame, int depth, int size) {
		if (frame < 28) {
			byte[] parts = partRects[frame];
			for (int i = 0; i < parts.length; i += 5) {
				RenderQueue.addImageRegion(65,
						x + parts[i + ((dir != 0) && (dir != 7) && (dir != 1) ? 1
								: 3)],
						y + parts[i + 2], this.spriteRects[parts[i]][0], spriteRects[parts[i]][1],
						spriteRects[parts[i]][2], spriteRects[parts[i]][3], 36,
						(dir != 0) && (dir != 7) && (dir != 1)
								? parts[i + 4]
								: (byte) (parts[i + 4] ^ 1),
						depth);
			}
			return;
		}
		if (frame < 70) {
			// toUnsigned lets stored bytes reach 0 to 255, so rectangle values above 127 are
			// usable.
			RenderQueue.addImageRegion(66, x, y, RenderQueue.toUnsigned(frames[frame - 28][0]),
					RenderQueue.toUnsigned(frames[frame - 28][1]), RenderQueue.toUnsigned(frames[frame - 28][2]),
					RenderQueue.toUnsigned(frames[frame - 28][3]), 36,
					(dir != 0) && (dir != 7) && (dir != 1) ? (byte) 0 : (byte) 1, depth);
		} else if (frame < 79) {
			// Here mirroring is passed as a flag, true for facings 0, 7 and 1, the same rule as
			// above.
			this.drawParts((byte) 72, digitRects, x, y, frame - 70, dir == 0 || dir == 7 || dir == 1);
		} else {
			this.drawParts((byte) 67, this.numRects, x, y, frame - 79, dir == 0 || dir == 7 || dir == 1);
		}
	}

	/**
	 * Only queues the state. Resetting stateTime here also covers a request for the state already
	 * running, such as 9 from setReady, because update resets it only on a change.
	 */
	public void setState(byte state) {
		this.stateTime = 0;
		this.nextState = state;

		if (state == 0 || state == 2 || state == 4 || state == 1
				|| state == 3 || state == 5) {
			// This saves dir, not nextDir, so a setDirection made after this call does not change
			// what is restored.
			this.lastDirection = dir;
		}
	}

	public void setDirection(byte dir) {
		this.nextDir = dir;
	}

	/**
	 * Ignored once dead or while delay is above 0. For example, health 99 hit for 30 becomes 69
	 * and starts knockback state 19 with a cooldown of 10. A hit that brings health to 0 or below
	 * starts death state 8 instead.
	 */
	public void takeDamage(int amt) {
		if (this.health <= 0)
			return;
		if (this.delay == 0) { 
			health -= amt;
			if (health > 0) {
				delay = 10;
				setState((byte) 19);
			} else {
				setState((byte) 8);
			}
		}
	}

	/**
	 * Queues rects[symbol] from image map with depth equal to y; reverse gives flip 1.
	 */
	public void drawParts(final byte map, final byte[][] rects, final int x, final int y, final int symbol,
			final boolean reverse) {
		final byte[] setting = rects[symbol];
		RenderQueue.addImageBytes(map, x, y, setting, 36, (reverse ? (byte) 1 : (byte) 0), y);
	}

	public void drawIcon(final int x, final int y, final int symbol, final boolean reverse, final int depth) {
		final byte[][] rects = {
				{ 0, 0, 7, 12 },
				{ 8, 0, 7, 13 },
				{ 16, 0, 9, 10 },
				{ 0, 13, 14, 7 },
				{ 15, 11, 10, 9 },
		};
		final byte[] setting = rects[symbol];

		// Here reverse true gives flip 0, the opposite of drawParts, because callers pass true for
		// facings other than 0, 1 and 7.
		RenderQueue.addImageBytes(71, x, y, setting, 36, (reverse ? (byte) 0 : (byte) 1), depth);
	}

	/**
	 * i must be 0 to 15; updateTank only produces dir or dir + 8.
	 */
	public void drawTank(int x, int y, int i, int depth) {
		byte[] vals = null;

		// groups of five bytes: part, x offset, y offset, unused, flip
		switch (i) {
		// Frames 0 to 7 stack part 0, part 2 and a part chosen by facing. Frames 8 to 15 use part
		// 1 plus the facing part.
		case 0:
			vals = new byte[] { 0, 6, -10, 0, 0, 2, 10, 0, 2, 0, 7, 0, -19, 7, 1 };
			break;

		case 1:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 6, 2, -19, 10, 1 };
			break;

		case 2:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 5, 12, -20, 10, 0 };
			break;

		case 3:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 6, 12, -19, 0, 0 };
			break;

		case 4:
			vals = new byte[] { 0, 0, -10, 8, 0, 2, 4, 0, 10, 0, 7, 9, -20, 0, 0 };
			break;

		case 5:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 8, 9, -13, 2, 0 };
			break;

		case 6:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 9, 11, -8, 10, 0 };
			break;

		case 7:
			vals = new byte[] { 0, 0, -10, 0, 0, 2, 4, 0, 2, 0, 8, 4, -13, 7, 1 };
			break;

		case 8:
			vals = new byte[] { 1, 8, 0, 0, 0, 7, 0, -17, 5, 1 };
			break;

		case 9:
			vals = new byte[] { 1, 0, 0, 0, 0, 6, 0, -17, 8, 1 };
			break;

		case 10:
			vals = new byte[] { 1, 0, 0, 0, 0, 5, 10, -18, 8, 0 };
			break;

		case 11:
			vals = new byte[] { 1, 0, 0, 2, 0, 6, 10, -17, 0, 0 };
			break;

		case 12:
			vals = new byte[] { 1, 0, 0, 10, 0, 7, 7, -18, 0, 0 };
			break;

		case 13:
			vals = new byte[] { 1, 0, 0, 0, 0, 8, 7, -11, 0, 0 };
			break;

		case 14:
			vals = new byte[] { 1, 0, 0, 0, 0, 9, 9, -6, 8, 0 };
			break;

		case 15:
			vals = new byte[] { 1, 0, 0, 0, 0, 8, 2, -11, 5, 1 };
			break;
		}

		for (int i1 = 0; i1 < vals.length; i1 += 5) {
			RenderQueue.addImageBytes(78, x + vals[i1 + 1], y + vals[i1 + 2], tankRects[vals[i1]], 36, vals[i1 + 4],
					depth);
			// alternate overlays while moving
			if (state == 23 && game.animFrame % 2 == 0 && inTank) {
				// While the tank walks, on even animFrame values part 2 gets row 3 drawn over it
				// and part 1 gets row 4, with the same offsets and flip.
				if (vals[i1] == 2) {
					RenderQueue.addImageBytes(78, x + vals[i1 + 1], y + vals[i1 + 2], tankRects[3], 36, vals[i1 + 4],
							depth);
				}
				if (vals[i1] == 1) {
					RenderQueue.addImageBytes(78, x + vals[i1 + 1], y + vals[i1 + 2], tankRects[4], 36, vals[i1 + 4],
							depth);
				}
			}
		}
	}

	/**
	 * Same as loadAnim but with the tank size 38 by 33 and TANK_FRAMES. It also returns the four
	 * values in a new array, which moveBy and updateTank ignore.
	 */
	public int[] loadTankFrame(int frame) {
		boxX = 0;
		boxY = 0;
		boxW = 0;
		boxH = 0;
		width = 38;
		height = 33;
		int[] rect = new int[4];
		rect[0] = this.anchorX = TileScene.TANK_FRAMES[frame][0];
		rect[1] = this.anchorY = TileScene.TANK_FRAMES[frame][1];
		rect[2] = this.spriteWidth = TileScene.TANK_FRAMES[frame][2];
		rect[3] = this.spriteHeight = TileScene.TANK_FRAMES[frame][3];
		return rect;
	}

	/**
	 * Same queued state and facing handling as updateLive. frame is chosen only in states 0, 9 and
	 * 20, and the draw position is computed after the state logic, so it reflects any move.
	 */
	public void updateTank() {

		// react to state change
		if (nextState != state) {
			stateTime = 0;
			state = nextState;
		}
		if (nextDir != dir) {
			dir = nextDir;
		}

		drawX = 0;
		drawY = 0;

		if (delay > 0)
			delay--;

		// actual update logic
		switch (state) {

		// Fires one speed-20 shot on tick 3 and returns to idle after 5 ticks. Straight facings
		// set frames 0, 10, 4 and 14, so up and down use the flipped set; diagonal facings keep
		// the current frame.
		case 0: {
			int sX = 0;
			int sY = 0;

			switch (dir) {
			case 0:
				sX = -10;
				sY = -28;
				frame = 0;
				break;
			case 1:
				sX = 11;
				sY = -25;
				break;
			case 2:
				sX = 17;
				sY = -38;
				frame = 10;
				break;
			case 3:
				sX = 1;
				sY = -10;
				break;
			case 4:
				sX = 30;
				sY = -28;
				frame = 4;
				break;
			case 5:
				sX = 31;
				sY = -12;
				break;
			case 6:
				sX = 17;
				sY = 0;
				frame = 14;
				break;
			case 7:
				sX = 1;
				sY = -12;
				break;
			}
			this.moveBy(0, 0);
			// shoot logic
			if (stateTime == 3) {
				game.addEntry(posX + sX, posY + sY, dir, (GameWorld.getDirectionOffset(dir, 0) * 20),
						(GameWorld.getDirectionOffset(dir, 1) * 20), 5, 5, 0, 4, 10, 0, game.projectiles);
			}
			if (++stateTime >= 5) {
				setState((byte) 9);
				setDirection(lastDirection);
			}
			break;
		}

		case 9:
			// just standing, no movement. Just graphics
			if (flipped)
				frame = (byte) (dir + 8);
			else
				frame = dir;

			break;

		case 20:
			// turn one step at a time towards the target direction
			if (dir - prevDirection < 0) {
				if (dir - prevDirection < -5)
					prevDirection += 1;
				else
					prevDirection -= 1;
			} else {
				if (dir - prevDirection < 5)
					prevDirection += 1;
				else
					prevDirection -= 1;
			}

			if (prevDirection < 0)
				prevDirection = 7;
			if (prevDirection > 7)
				prevDirection = 0;

			// The sequence is the identity, so frame equals prevDirection, plus 8 when flipped.
			animSeq = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };

			frame = animSeq[prevDirection];
			if (flipped)
				frame += 8;

			// Key handlers clear ready, so a turn started by a key ends in walk 23 unless setReady
			// ran in the meantime.
			if (dir == prevDirection)
				if (ready)
					setState((byte) 9);
				else
					setState((byte) 23);
			break;

		// Unlike on foot, the frame is not changed here; walking shows the turn or idle frame
		// already set.
		case 23: {
			byte dx = 0, dy = 0;
			switch (dir) {
			case 0:
				dx = (byte) -moveStep;
				dy = 0;
				break;
			case 2:
				dx = 0;
				dy = (byte) -moveStep;
				break;
			case 4:
				dx = moveStep;
				dy = 0;
				break;
			case 6:
				dx = 0;
				dy = moveStep;
				break;
			}
			this.moveBy(dx, dy);
			break;
		}
		}
		drawX += posX;
		drawY += posY;
		// Also resets width to 38 for the next moveBy.
		loadTankFrame(frame);
		drawX += (dir != 0 && dir != 7 && dir != 1) ? -anchorX : -anchorY;
		drawY += spriteHeight;
	}

	/**
	 * Only acts while alive and idle. Key 5 fires. A direction key walks if the tank already faces
	 * that way; otherwise it sets flipped (up and down) or clears it (left and right) and starts a
	 * turn. Key 0 leaves the tank.
	 */
	public void handleTankKey(int key) {
		if (this.health <= 0)
			return;

		if (this.state != 9)
			return;
		
		if ((key == -5) || (key == Canvas.KEY_NUM5)) {
			if (this.state == 9)
				setState((byte) 0);
		} else if ((key == -4) || (key == Canvas.KEY_NUM6)) {
			if (this.state == 9) {
				if (dir == 4)
					setState((byte) 23);
				else {
					flipped = false;
					setState((byte) 20);
					// State 20 steps prevDirection from the current facing toward the new dir,
					// which update applies on the next tick.
					prevDirection = dir;
					setDirection((byte) 4);
					ready = false;
				}
			}
		} else if ((key == -3) || (key == Canvas.KEY_NUM4)) {
			if (this.state == 9) {
				if (dir == 0)
					setState((byte) 23);
				else {
					flipped = false;
					setState((byte) 20);
					prevDirection = dir;
					setDirection((byte) 0);
					ready = false;
				}
			}
		} else if ((key == -2) || (key == Canvas.KEY_NUM8)) {
			if (this.state == 9) {
				if (dir == 6)
					setState((byte) 23);
				else {
					flipped = true;
					prevDirection = dir;
					setState((byte) 20);
					setDirection((byte) 6);
					ready = false;
				}
			}
		} else if ((key == -1) || (key == Canvas.KEY_NUM2)) {
			if (this.state == 9) {
				if (dir == 2)
					setState((byte) 23);
				else {
					flipped = true;
					prevDirection = dir;
					setState((byte) 20);
					setDirection((byte) 2);
					ready = false;
				}
			}
		} else if (key == Canvas.KEY_NUM0) {
			if (inTank) {
				// Clearing inTank first means update, draw and keys take the on-foot paths from
				// the next call.
				inTank = false;
				this.leaveTank();
			}
		} else if (key == Canvas.KEY_NUM1) {
			// A diagonal key fires if the tank already faces that diagonal. It starts a turn only
			// from one of the two neighbouring straight facings; otherwise the key is ignored.
			// flipped is left unchanged.
			if (dir == 1) {
				setState((byte) 0);
			} else if (dir == 0 || dir == 2) {
				prevDirection = dir;
				setState((byte) 20);
				setDirection((byte) 1);
				ready = false;
			}
		} else if (key == Canvas.KEY_NUM3) {
			if (dir == 3) {
				setState((byte) 0);
			} else if (dir == 4 || dir == 2) {
				prevDirection = dir;
				setState((byte) 20);
				setDirection((byte) 3);
				ready = false;
			}
		} else if (key == Canvas.KEY_NUM7) {
			if (dir == 7) {
				setState((byte) 0);
			} else if (dir == 0 || dir == 6) {
				prevDirection = dir;
				setState((byte) 20);
				setDirection((byte) 7);
				ready = false;
			}
		} else if (key == Canvas.KEY_NUM9) {
			if (dir == 5) {
				setState((byte) 0);
			} else if (dir == 4 || dir == 6) {
				prevDirection = dir;
				setState((byte) 20);
				setDirection((byte) 5);
				ready = false;
			}
		}
	}

	/**
	 * Position and frame are saved before the nudge, so tanks[0] keeps the spot being left. The
	 * first standable offset is taken; if none is, the player stays put.
	 */
	public void leaveTank() {
		TileScene level = game.level;
		// Column 3 is zeroed, while the flip and facing columns read by key 0 are not written
		// here.
		level.tanks[0][0] = (short) posX;
		level.tanks[0][1] = (short) posY;
		level.tanks[0][2] = (short) frame;
		level.tanks[0][3] = 0;
		// Exits are tried in this order: 40 right and 15 up, 10 left and 15 up, 20 right and 35
		// up, then 20 right and 10 down.
		if (level.canStand(this.posX + 40, this.posY - 15)) {
			posX += 40;
			posY -= 15;
		} else if (level.canStand(this.posX - 10, this.posY - 15)) {
			posX -= 10;
			posY -= 15;
		} else if (level.canStand(this.posX + 20, this.posY - 35)) {
			posX += 20;
			posY -= 35;
		} else if (level.canStand(this.posX + 20, this.posY + 10)) {
			posX += 20;
			posY += 10;
		}
	}

	public void drawCursor (int x, int y) {
		// Queues image 3 at a fixed depth of 50, which does not depend on y.
		RenderQueue.addImage(3, x, y, 36, (byte) 0, 50);
	}
}
