/**
 * Drives a computer-controlled actor that draws with the player's sprite tables. Each tick,
 * updateState first applies the state and direction that setState and setDirection queued on the
 * previous tick. It then runs the AI (chase when speed is 0, reactToEnemy otherwise) and steps the
 * current state's frame sequence, moving through move and firing shots into engine.enemyShots.
 * render then draws the chosen frame at drawX, drawY through drawFrame, plus a health bar for a
 * few ticks after hurt. The static engine is set by the first constructor call and shared by every
 * instance; init must run before the first update.
 */
public final class Hero extends Actor
{
  /**
   * Static, so only the first Hero constructed sets it; later constructors keep it, and every
   * instance reads the level, the player and the shot list from it.
   */
  static GameWorld engine;
  /**
   * frame is the drawn frame code (ranges at drawFrame); flashTimer counts ticks left to show the
   * health bar after hurt; pendingDir holds the direction saved when an action state is set,
   * restored when that action ends.
   */
  byte frame, flashTimer, pendingDir;
  int cooldown;
  /**
   * Counts chase calls between decisions; it belongs to this instance, not to the hunter passed to
   * chase.
   */
  int moveCounter = 0;

  public Hero(GameWorld engine)
  {
    if (Hero.engine == null)
      Hero.engine = engine;
  }

  public void drawHitFlash()
  {
    // Draws a health bar at the top right of the view: a 50-pixel red background, then a yellow
    // strip over it scaled to the remaining health.
    RenderQueue.addFilledShape((byte) 1, (TileScene.cameraX + TileScene.viewWidth - 51), TileScene.cameraY, 50, 5, true, 20, 0xFF0000, posY + 101);
    // The multiply comes before the integer division so the width is not truncated to 0: health 30
    // of maxHealth 60 gives 50 * 30 / 60 = 25 pixels.
    RenderQueue.addFilledShape((byte) 1, (TileScene.cameraX + TileScene.viewWidth - 51), TileScene.cameraY, 50 * health / maxHealth, 5, true, 20, 0xFFFF00, posY + 101);
  }

  /**
   * stats holds x, y, attack kind, speed, direction, health, sight range and attack range at indexes 0
   * to 7.
   */
  public void init(short stats[])
  {
    // Position and spawn point are both set, so the respawn at the end of state 10 returns here.
    posX = spawnX = stats[0];
    posY = spawnY = stats[1];
    attackKind = (byte) stats[2];
    speed = (byte) stats[3];
    dir = (byte) stats[4];
    startHealth = maxHealth = health = stats[5];
    sightRange = stats[6];
    attackRange = stats[7];
    // 9 is the standing state; nextState and desiredDir match the current values so the first
    // updateState changes nothing.
    state = 9;
    nextState = state;
    desiredDir = dir;
    flashTimer = step = 0;
  }

  public void setState(byte state)
  {
    // The change is only queued; updateState copies nextState into state at the start of the next
    // tick. Setting the same state again leaves step alone, so a running sequence is not
    // restarted. The direction is saved for states 0 to 5 even when unchanged, and restored with
    // setDirection(pendingDir) when the action ends.
    if (this.state != state)
    {
      step = 0;
      nextState = state;
    }

    // Remember the current direction for the action states
    if (state == 0 || state == 2 || state == 4 || state == 1 || state == 3 || state == 5)
      pendingDir = dir;
  }

  public void setDirection(byte dir)
  {
    // Only queued, like setState; updateState copies desiredDir into dir on the next tick.
    desiredDir = dir;
  }

  public void resetDirection()
  {
    // returnDir is the perpendicular direction chosen by reactToEnemy, so a blocked run turns onto
    // the other axis.
    desiredDir = returnDir;
  }

  public void move(int vx, int vy)
  {
    // Loads width 10, height 21 and the anchor offsets for the current frame before any probe
    // below uses width.
    setFrameSet(frame);
    // Probes two points just past the leading edge, at the feet and 10 pixels above; if either is
    // blocked the queued direction falls back to returnDir.
    if (!engine.level.canStand(posX + (vx > 0 ? width + 2 : -2) + vx, posY) || !engine.level.canStand(posX + (vx > 0 ? width + 2 : -2) + vx, posY - 10))
      resetDirection();
    // The same for the vertical step, probing the left and right edges, 11 pixels above the feet
    // when moving in -y or 1 pixel below when moving in +y.
    if (!engine.level.canStand(posX, posY + (vy < 0 ? -11 : 1) + vy) || !engine.level.canStand(posX + width, posY + (vy < 0 ? -11 : 1) + vy))
      resetDirection();

    // Leading-edge point after the step, used to snap against a blocked tile. With tileWidth 16,
    // moving -x to cornerCheckX 37 gives 37 / 16 * 16 + 16 = 48, that tile's far edge; moving +x
    // to 50 gives 48 - 10 - 1 = 37. Moving -y adds 10 to the tile's far edge, matching the
    // 10-pixel body above posY.
    int cornerCheckX = posX + (vx > 0 ? width : 0) + vx, cornerCheckY = posY + (vy < 0 ? -10 : 0) + vy;

    // When resolveCollision returns false the position is copied from the level; otherwise the
    // else-if chain moves along one axis only, x before y, so a call with both vx and vy set moves
    // in x alone.
    if (!engine.level.resolveCollision(posX + vx, posY + vy, 10, 2, this))
    {
      posX = engine.level.moveY;
      posY = engine.level.moveX;
    } else if (vx < 0)
      if (!engine.level.canStand(cornerCheckX, posY))
        posX = (short) ((cornerCheckX / engine.level.tileWidth) * engine.level.tileWidth + engine.level.tileWidth);
      else if (!engine.level.canStand(cornerCheckX, posY - 10))
        posX = (short) ((cornerCheckX / engine.level.tileWidth) * engine.level.tileWidth + engine.level.tileWidth);
      else
        posX += vx;
    else if (vx > 0)
      if (!engine.level.canStand(cornerCheckX, posY))
        posX = (short) ((cornerCheckX / engine.level.tileWidth) * engine.level.tileWidth - width - 1);
      else if (!engine.level.canStand(cornerCheckX, posY - 10))
        posX = (short) ((cornerCheckX / engine.level.tileWidth) * engine.level.tileWidth - width - 1);
      else
        posX += vx;
    else if (vy < 0)
      if (!engine.level.canStand(posX, cornerCheckY))
        posY = (short) ((cornerCheckY / engine.level.tileHeight) * engine.level.tileHeight + engine.level.tileHeight + 10);
      else if (!engine.level.canStand(posX + width, cornerCheckY))
        posY = (short) ((cornerCheckY / engine.level.tileHeight) * engine.level.tileHeight + engine.level.tileHeight + 10);
      else
        posY += vy;
    else if (vy > 0)
      if (!engine.level.canStand(posX, cornerCheckY))
        posY = (short) ((cornerCheckY / engine.level.tileHeight) * engine.level.tileHeight - 1);
      else if (!engine.level.canStand(posX + width, cornerCheckY))
        posY = (short) ((cornerCheckY / engine.level.tileHeight) * engine.level.tileHeight - 1);
      else
        posY += vy;

    // Separates this actor from the player after the step, before clamping.
    engine.pushOut(this, engine.player, (byte) vx, (byte) vy);
    posX = (short) Math.max(0, posX);
    // Keeps the body inside the map, taking each map cell as 16 pixels: with mapSize[0] 40 the
    // largest posX is 640 - 10 = 630. posY stays at least 10 so the top of the 10-pixel body stays
    // inside the map.
    posX = (short) Math.min(posX, engine.level.mapSize[0] * 16 - width);
    posY = (short) Math.max(10, posY);
    posY = (short) Math.min(posY, engine.level.mapSize[1] * 16 - 1);
  }

  public void setFrameSet(int set)
  {
    // These counters are cleared on every call, and updateState calls this each tick, so they stay
    // at zero for this actor.
    animIndex = animTick = pendingCount = idleTicks = 0;
    width = 10;
    height = 21;
    // The frame code indexes the player's anim table directly, so every frame code used here needs
    // a row in it.
    byte[] table = engine.player.animTable[set];
    offsetForward = table[0];
    offsetBack = table[1];
    anchorY = table[2];
    drawOffsetY = table[3];
  }

  public void updateState()
  {
    // Applies what setState and setDirection queued on the previous tick; resetting step starts
    // the new state's sequence at its first frame.
    if (nextState != state)
    {
      step = 0;
      state = nextState;
    }
    if (desiredDir != dir)
      dir = desiredDir;

    // chase
    if (speed == 0)
      chase(this, engine.player, 50);
    else
      reactToEnemy(this, engine.player);

    // Each state adds or assigns posX and posY here; state 10 returns early and leaves them at 0,
    // and render draws nothing in that state.
    drawX = 0;
    drawY = 0;

    // Per-direction values set below: shotOriginX and shotOriginY offset a spawned shot from posX,
    // posY, iconOffsetX and iconOffsetY place the icon drawn with the shot, and frameSetIndex
    // picks that icon.
    int shotOriginX = 0, shotOriginY = 0, iconOffsetX = 0, iconOffsetY = 0, frameSetIndex = 0;
    if (cooldown > 0)
      cooldown--;
    switch (state)
    {
      // States 0, 2 and 4 share one 13-frame sequence per direction and differ only in shot timing
      // and speed.
      case 0:
      case 2:
      case 4:
        // Directions: 0 is -x, 4 is +x, 2 is -y, 6 is +y; 1, 3, 5 and 7 are the diagonals (-x,-y),
        // (+x,-y), (+x,+y) and (-x,+y), as chase assigns them.
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 20, 20, 20, 20, 20, 20, 21, 20, 21, 20, 21, 20, 20 };
            iconOffsetX = (dir == 4 ? 19 : -24);
            iconOffsetY = -11;
            frameSetIndex = 3;
            shotOriginX = (dir == 0 ? -2 : 10);
            shotOriginY = -12;
            break;
          case 1:
          case 3:
            frameSeq = new byte[]
            { 24, 24, 24, 24, 24, 24, 25, 24, 25, 24, 25, 24, 24 };
            iconOffsetX = (dir == 3 ? 13 : -12);
            iconOffsetY = -23;
            frameSetIndex = 2;
            shotOriginX = (dir == 3 ? 12 : -7);
            shotOriginY = -4;
            break;
          case 2:
            frameSeq = new byte[]
            { 18, 18, 18, 18, 18, 18, 19, 18, 19, 18, 19, 18, 18 };
            iconOffsetX = 3;
            iconOffsetY = -26;
            frameSetIndex = 0;
            shotOriginX = 4;
            shotOriginY = -6;
            break;
          case 5:
          case 7:
            frameSeq = new byte[]
            { 26, 26, 26, 26, 26, 26, 27, 26, 27, 26, 27, 26, 26 };
            iconOffsetX = (dir == 5 ? 11 : -9);
            iconOffsetY = 0;
            frameSetIndex = 4;
            shotOriginX = (dir == 5 ? 13 : -7);
            shotOriginY = -5;
            break;
          case 6:
            frameSeq = new byte[]
            { 22, 22, 22, 22, 22, 22, 23, 22, 23, 22, 23, 22, 22 };
            iconOffsetX = 0;
            iconOffsetY = 7;
            frameSetIndex = 1;
            shotOriginX = 1;
            shotOriginY = -5;
            break;
        }
        switch (state)
        {
          case 0:
            if (step == 6)
            {
              // One shot at step 6; the unit direction offsets times 8 give its speed on each
              // axis.
              engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 8, GameWorld.getDirectionOffset(dir, 1) * 8, 5, 5, 0, 20, 10, 0, engine.enemyShots);
              // The icon is mirrored except when facing one of the -x directions 0, 1 or 7.
              engine.player.drawIcon(posX + iconOffsetX, posY + iconOffsetY, frameSetIndex, !(dir == 0 || dir == 7 || dir == 1), posY + 30);
            }
            break;
          case 2:
            // The odd steps after 6 in a 13-frame sequence are 7, 9 and 11, so this state fires
            // three shots at speed 10.
            if (step > 6 && step % 2 == 1)
            {
              engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 10, GameWorld.getDirectionOffset(dir, 1) * 10, 5, 5, 0, 21, 10, 0, engine.enemyShots);
              engine.player.drawIcon(posX + iconOffsetX, posY + iconOffsetY, frameSetIndex, !(dir == 0 || dir == 7 || dir == 1), posY + 30);
            }
            break;
          case 4:
            if (step == 6)
            {
              // One shot at step 6, at speed 14.
              engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 14, GameWorld.getDirectionOffset(dir, 1) * 14, 5, 5, 0, 22, 10, 0, engine.enemyShots);
              engine.player.drawIcon(posX + iconOffsetX, posY + iconOffsetY, frameSetIndex, !(dir == 0 || dir == 7 || dir == 1), posY + 30);
            }
            break;
        }
        // step stays below 13 here; it reaches the sequence length only after the increment below,
        // where the action ends.
        frame = frameSeq[step];
        move(0, 0);
        drawX += posX;
        drawY += posY;

        step++;
        if (step < frameSeq.length)
          break;
        // Ends the attack: stand again and restore the direction saved when it began.
        setState((byte) 9);
        setDirection(pendingDir);
        break;
      case 1:
        // animate
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 8, 9, 9, 10, 11, 11 };
            // Directions that set no shot origin in this state fire from posX, posY itself.
            shotOriginX = 15;
            shotOriginY = -10;
            break;
          case 1:
          case 3:
            frameSeq = new byte[]
            { 12, 13, 13, 14, 15, 15 };
            break;
          case 2:
            frameSeq = new byte[]
            { 0, 1, 1, 2, 3, 3 };
            shotOriginX = 5;
            shotOriginY = -10;
            break;
          case 5:
          case 7:
            frameSeq = new byte[]
            { 16, 17, 17, 18, 19, 19 };
            break;
          case 6:
            frameSeq = new byte[]
            { 4, 5, 5, 6, 7, 7 };
            break;
        }
        // One shot on the fourth frame, at speed 8.
        if (step == 3)
          engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 8, GameWorld.getDirectionOffset(dir, 1) * 8, 5, 5, 0, 23, 10, 0, engine.enemyShots);
        // Adding 28 moves these values into drawFrame's single-frame range 28 to 69.
        frame = (byte) (frameSeq[step] + 28);
        move(0, 0);
        drawX += posX;
        drawY += posY;

        step++;
        if (step < frameSeq.length)
          break;
        setState((byte) 9);
        setDirection(pendingDir);
        break;
      case 3:
        // animate
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 36, 36, 36, 36, 37, 37, 36, 36 };
            shotOriginX = 3;
            shotOriginY = -12;
            break;
          case 1:
          case 3:
            frameSeq = new byte[]
            { 38, 38, 38, 38, 39, 39, 38, 38 };
            shotOriginX = 1;
            shotOriginY = -10;
            break;
          case 2:
            frameSeq = new byte[]
            { 32, 32, 32, 32, 33, 33, 32, 32 };
            shotOriginX = 3;
            shotOriginY = -12;
            break;
          case 5:
          case 7:
            frameSeq = new byte[]
            { 40, 40, 40, 40, 41, 41, 40, 40 };
            shotOriginX = 1;
            shotOriginY = -12;
            break;
          case 6:
            frameSeq = new byte[]
            { 34, 34, 34, 34, 35, 35, 34, 34 };
            shotOriginX = -1;
            shotOriginY = -4;
            break;
        }
        frame = (byte) (frameSeq[step] + 28);
        move(0, 0);
        drawX += posX;
        drawY += posY;

        // Here the shot is fired after move, on step 4, at speed 20.
        if (step == 4)
          engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 20, GameWorld.getDirectionOffset(dir, 1) * 20, 5, 5, 0, 24, 10, 0, engine.enemyShots);

        if (++step < frameSeq.length)
          break;
        setState((byte) 9);
        setDirection(pendingDir);
        break;
      case 5:
        // animate
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 24, 25, 26, 27, 27 };
            // The origin is 15 pixels out on the facing side.
            shotOriginX = dir == 0 ? -15 : 15;
            shotOriginY = 2;
            break;
          case 2:
            frameSeq = new byte[]
            { 20, 21, 22, 23, 23 };
            shotOriginX = -1;
            shotOriginY = -8;
            break;
          case 6:
            frameSeq = new byte[]
            { 28, 29, 30, 31, 31 };
            shotOriginX = -1;
            shotOriginY = 10;
            break;
        }
        frame = (byte) (frameSeq[step] + 28);
        move(0, 0);
        drawX += posX;
        drawY += posY;

        step++;
        if (step < frameSeq.length)
          break;
        setState((byte) 9);
        // The shot is fired only once all five frames have played, on the tick the state returns
        // to standing; this action does not restore pendingDir.
        engine.addEntry(posX + shotOriginX, posY + shotOriginY, dir, GameWorld.getDirectionOffset(dir, 0) * 8, GameWorld.getDirectionOffset(dir, 1) * 8, 5, 5, 0, 25, 0, 0, engine.enemyShots);
        break;
      // After the +79 below these give codes 83, 88 and 92, drawn from the player's numRects.
      case 8:
        // animate
        switch (dir)
        {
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
        // blink: hide on every other frame
        if (engine.animFrame % 2 == 0)
          drawX = -100;

        // After 8 ticks repeats is decremented: while some remain the actor waits in state 10 and
        // respawns, otherwise it goes to state 11, which this switch has no case for and render
        // never draws.
        step++;
        if (step >= 8)
          if (--repeats > 0)
            setState((byte) 10);
          else
            setState((byte) 11);
        break;
      case 10: // wait, then respawn
        if (++step == 200)
        {
          // The wait ends with the actor standing at its spawn point, health and maxHealth
          // restored to startHealth.
          setState((byte) 9);
          posX = spawnX;
          posY = spawnY;
          maxHealth = health = startHealth;
        }
        // Returning here skips setFrameSet and the anchor adjustment at the end.
        return;
      // Directions with no case here, such as the diagonals, keep the frameSeq left by the
      // previous state.
      case 9: // stand
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 6, 7, 6, 8 };
            break;
          case 2:
            frameSeq = new byte[]
            { 0, 1, 0, 2 };
            break;
          case 6:
            frameSeq = new byte[]
            { 3, 4, 3, 5 };
            break;
        }
        // Each frame shows for 5 ticks: at step 12, 12 / 5 % 4 = 2 picks frameSeq[2]; adding 70
        // puts the codes in drawFrame's digitRects range 70 to 78.
        frame = (byte) (frameSeq[(step / 5) % 4] + 70);
        move(0, 0);
        drawX += posX;
        drawY += posY;
        // The four frames repeat every 20 ticks; step, a byte, counts round them.
        step = (byte) ((step + 1) % 20);
        break;
      // Moves 1 pixel per tick away from the facing side for 5 ticks, then stands; facing
      // direction 0 gives +1 in x.
      case 19: // pushed back against the facing direction
        switch (dir)
        {
          case 0:
          case 4:
            frameSeq = new byte[]
            { 0, 1, 2, 3, 4 };
            move(dir == 0 ? 1 : -1, 0);
            break;
          case 1:
          case 2:
          case 3:
            frameSeq = new byte[]
            { 5, 6, 7, 8, 9 };
            move(0, 1);
            break;
          case 5:
          case 6:
          case 7:
            frameSeq = new byte[]
            { 10, 11, 12, 14, 13 };
            move(0, -1);
            break;
        }
        frame = (byte) (frameSeq[step] + 79);
        drawX = posX;
        drawY = posY;
        if (++step >= frameSeq.length)
          setState((byte) 9);
        break;
      // Moves speed pixels per tick along the facing axis and loops its six frames until the AI
      // picks another state; diagonal directions have no case, so vx and vy stay 0.
      case 23: // run
      {
        byte vx = 0, vy = 0;
        switch (dir)
        { // animate
          case 6:
            frameSeq = new byte[]
            { 6, 7, 8, 9, 10, 11 };
            vx = 0;
            vy = speed;
            break;
          case 2:
            frameSeq = new byte[]
            { 0, 1, 2, 3, 4, 5 };
            vx = 0;
            vy = (byte) -speed;
            break;
          case 0:
          case 4:
            frameSeq = new byte[]
            { 12, 13, 14, 15, 16, 17 };
            vx = (byte) -speed;
            vy = 0;
            if (dir == 4)
            {
              frameSeq = new byte[]
              { 12, 13, 14, 15, 16, 17 };
              vx = speed;
              vy = 0;
            }
            break;
        }
        // These codes are below 28, so drawFrame assembles them from parts.
        frame = frameSeq[step];
        // A blocked step queues returnDir inside move, turning the run onto the other axis on the
        // next tick.
        move(vx, vy);
        drawX = posX;
        drawY = posY;

        step++;
        if (step >= frameSeq.length)
          step = 0;
        break;
      }
    }
    // ---------- apply frame directory and anchor
    setFrameSet(frame);
    // The mirrored directions 0, 1 and 7 use offsetBack and the others offsetForward, both from
    // the anim table row just loaded for this frame.
    drawX += (dir == 0 || dir == 7 || dir == 1 ? -offsetBack : -offsetForward);
    drawY += drawOffsetY;
  }

  public void render()
  {
    // Shows the health bar for the 5 ticks set by hurt.
    if (flashTimer > 0)
    {
      drawHitFlash();
      flashTimer--;
    }

    if (state == 10 || state == 11)
      return;

    // Depth drawY + 10 orders this sprite against others by vertical position.
    drawFrame(drawX, drawY, frame, drawY + 10, 3);
  }

  // ====================================================================
  // frame codes: below 28 assembled from parts, below 70 single frames,
  // the rest drawn from the player's part tables

  public void drawFrame(int x, int y, int frame, int drawClampY, int modulo)
  {
    // Example: code 45 reads row 17 of the player's frames table as unsigned bytes, and code 83
    // draws entry 4 of numRects; mirroring applies to directions 0, 1 and 7 in every range.
    if (frame < 28)
    {
      // Each part is a 5-byte record: sprite rect index, x offset when not mirrored, y offset, x
      // offset when mirrored, and a flip flag XORed with 1 when mirrored.
      byte[] parts = engine.player.partRects[frame];
      for (int rangeIndex = 0; rangeIndex < parts.length; rangeIndex += 5)
        RenderQueue.addImageRegion(85, x + parts[rangeIndex + (dir == 0 || dir == 7 || dir == 1 ? 3 : 1)], y + parts[rangeIndex + 2], engine.player.spriteRects[parts[rangeIndex]][0], engine.player.spriteRects[parts[rangeIndex]][1], engine.player.spriteRects[parts[rangeIndex]][2], engine.player.spriteRects[parts[rangeIndex]][3], 36, dir == 0 || dir == 7 || dir == 1 ? (byte) (parts[rangeIndex + 4] ^ 1) : parts[rangeIndex + 4], drawClampY);
    } else if (frame < 70)
      RenderQueue.addImageRegion(86, x, y, RenderQueue.toUnsigned(engine.player.frames[frame - 28][0]), RenderQueue.toUnsigned(engine.player.frames[frame - 28][1]), RenderQueue.toUnsigned(engine.player.frames[frame - 28][2]), RenderQueue.toUnsigned(engine.player.frames[frame - 28][3]), 36, dir == 0 || dir == 7 || dir == 1 ? (byte) 1 : (byte) 0, drawClampY);
    else if (frame < 79)
      engine.player.drawParts((byte) 87, engine.player.digitRects, x, y, frame - 70, dir == 0 || dir == 7 || dir == 1);
    else
      engine.player.drawParts((byte) 88, engine.player.numRects, x, y, frame - 79, dir == 0 || dir == 7 || dir == 1);
  }

  public void hurt(int damage, boolean isKnockback)
  {
    // Shows the health bar for 5 ticks; neither state nor direction changes here, and health may
    // fall to 0 or below.
    flashTimer = 5;
    health -= damage;
  }

  /**
   * Does nothing while the hunter is in an action or knockback; otherwise it stands, and every
   * chaseInterval ticks turns toward the prey and starts the attack state given by attackKind % 6.
   */
  public void chase(Actor hunter, Actor prey, int chaseInterval)
  {
    int hx = hunter.posX, px = prey.posX, hy = hunter.posY, py = prey.posY;
    // A hunter with no health does nothing, not even stand.
    if (hunter.health <= 0)
      return;
    // Outside actions and knockback, each call either starts an attack on every chaseInterval-th
    // call or queues standing; with the interval 50 from updateState that is calls 50, 100, 150
    // and so on.
    if (!(hunter.state == 0 || hunter.state == 2 || hunter.state == 4 || hunter.state == 1 || hunter.state == 3 || hunter.state == 5 || hunter.state == 19))
      if ((++moveCounter) % chaseInterval == 0) // tick counter for interval-based behavior
      {
        // Example: prey 60 pixels off in +x and 50 in +y differ by 10, under 20, so direction 5;
        // gaps of 100 and 30 differ by 70 and x is larger, so direction 4.
        if (Math.abs(Math.abs(hx - px) - Math.abs(hy - py)) < 20) // horizontal difference ≈ vertical difference (within 20px): go diagonally
          if (hx < px)
            if (hy < py)
              hunter.setDirection((byte) 5);
            else
              hunter.setDirection((byte) 3);
          else if (hy < py)
            hunter.setDirection((byte) 7);
          else
            hunter.setDirection((byte) 1);
        else if (Math.abs(hx - px) < Math.abs(hy - py))
          hunter.setDirection(hy < py ? (byte) 6 : (byte) 2);
        else
          hunter.setDirection(hx < px ? (byte) 4 : (byte) 0);
        // Uses attackKind % 6 directly as the state, unlike reactToEnemy, which maps the kind
        // through attackState.
        hunter.setState((byte) (hunter.attackKind % 6));
      } else
        hunter.setState((byte) 9);
  }

  public void ignoreCollision(int handlerType, int ox, int oy, int flags, int depth)
  {
  }

  // ====================================================================
  // enemy AI
  public void reactToEnemy(Actor predator, Actor prey)
  {
    // Predators away from the camera, in knockback (19) or in state 8 are left untouched.
    if (!RenderQueue.isNearCamera(predator.posX, predator.posY) || predator.state == 19 || predator.state == 8)
      return;
    // An action in progress is never interrupted.
    if (predator.state == 0 || predator.state == 2 || predator.state == 4 || predator.state == 1 || predator.state == 3 || predator.state == 5 || predator.state == 19)
      return;

    int px = predator.posX, tx = prey.posX, py = predator.posY, ty = prey.posY;

    if (Math.abs(px - tx) < predator.sightRange && Math.abs(py - ty) < predator.sightRange)
    {
    }

    // Attacks when lined up: within attackRange on one axis and under 10 pixels off on the other.
    // With attackRange 80, gaps of 60 in x and 5 in y attack; 60 and 15 do not.
    if ((Math.abs(px - tx) < predator.attackRange && Math.abs(py - ty) < 10) || (Math.abs(px - tx) < 10 && Math.abs(py - ty) < predator.attackRange)) // hunt and attack
    {
      // The facing is chosen by the same diagonal test as in chase.
      predator.setState(attackState(predator.attackKind));
      if (Math.abs(Math.abs(px - tx) - Math.abs(py - ty)) < 20) // choose the direction to face
        if (px < tx)
          if (py < ty)
            predator.setDirection((byte) 5);
          else
            predator.setDirection((byte) 3);
        else if (py < ty)
          predator.setDirection((byte) 7);
        else
          predator.setDirection((byte) 1);
      else if (Math.abs(px - tx) < Math.abs(py - ty))
        predator.setDirection(py < ty ? (byte) 6 : (byte) 2);
      else
        predator.setDirection(px < tx ? (byte) 4 : (byte) 0);
    } else if (Math.abs(px - tx) < predator.sightRange && Math.abs(py - ty) < predator.sightRange)
    {
      // In sight but not lined up, so run toward the prey; each choice also sets returnDir to the
      // other axis toward the prey, which move switches to when the run is blocked.
      predator.setState((byte) 23);
      // Closes whichever gap is larger than attackRange first.
      if (Math.abs(px - tx) > predator.attackRange)
      {
        // Equal x values count as the prey being on the -x side.
        predator.setDirection(px < tx ? (byte) 4 : (byte) 0);
        predator.returnDir = py < ty ? (byte) 6 : (byte) 2;
      } else if (Math.abs(py - ty) > predator.attackRange)
      {
        predator.setDirection(py < ty ? (byte) 6 : (byte) 2);
        predator.returnDir = px < tx ? (byte) 4 : (byte) 0;
      } else
      {
        // run along the axis with the smaller distance first
        if (Math.abs(px - tx) < Math.abs(py - ty))
        {
          // Both gaps are within attackRange, so run along the smaller one to bring it under 10
          // and line up: gaps of 30 in x and 50 in y run along x.
          predator.setDirection(px < tx ? (byte) 4 : (byte) 0);
          predator.returnDir = py < ty ? (byte) 6 : (byte) 2;
        } else
        {
          predator.setDirection(py < ty ? (byte) 6 : (byte) 2);
          predator.returnDir = px < tx ? (byte) 4 : (byte) 0;
        }
      }
    } else
      predator.setState((byte) 9);
  }

  /**
   * Maps attack kind 0..5 to attack states 0, 2, 4, 1, 3, 5; other values give 0.
   */
  public byte attackState(int direction)
  {
    // Example: attackKind 3 gives state 1 here, while chase starts state 3 for the same kind.
    byte dir = 0;
    switch (direction)
    {
      case 0:
        dir = 0;
        break;
      case 1:
        dir = 2;
        break;
      case 2:
        dir = 4;
        break;
      case 3:
        dir = 1;
        break;
      case 4:
        dir = 3;
        break;
      case 5:
        dir = 5;
        break;
    }
    return dir;
  }
}
