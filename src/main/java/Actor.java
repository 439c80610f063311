/**
 * What the player (Player2) and the enemy soldiers (Hero) share: position, facing, state and
 * health, the hit box that the collision code reads, and the anchors of the current frame.
 */
public abstract class Actor
{
	int posX, posY;
	int spawnX, spawnY;
	/** Facing 0..7: 0 left, 2 up, 4 right, 6 down, odd values the diagonals */
	byte dir, nextDir, desiredDir, returnDir;
	/** Enemies: attack kind */
	byte attackKind;
	byte speed;
	byte state, nextState;
	byte step;
	int stateTime;
	int repeats;
	short health, maxHealth, startHealth;
	int ammo, lives;
	int sightRange, attackRange;
	/** Hit box; posY is its bottom edge */
	int width, height;
	int boxX, boxY, boxW, boxH;
	int padLeft, padRight, padTop, padBottom;
	int drawX, drawY;
	int anchorX, anchorY, spriteWidth, spriteHeight;
	int offsetForward, offsetBack, drawOffsetY;
	int animIndex, animTick, pendingCount, idleTicks;
	byte[] animSeq, frameSeq;
	int waitTimer, altitude;

	public abstract void setState(byte state);

	public abstract void setDirection(byte dir);
}
