/*
 * Runs one level of the game world. It holds the player, the enemy array, two shot lists (the
 * player's projectiles and enemyShots) and a static effect list that every instance shares. update
 * moves the player, enemies and camera and checks enemy contact. paint queues the level, pickups,
 * HUD, enemies, effects and shots with RenderQueue, ages and moves them, and then calls updateAll,
 * which resolves hits only in the gameplay scene. handleCommand is called with step numbers to
 * reset the lists and load tables, images, enemies and pickups for the current phase, and phase
 * also selects the exit test in checkStage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    /**
     * The constructor reads MainCanvas.instance, so that instance must exist before a world is
     * built. The level and the player each get a back-reference to this world.
     */
    public GameWorld()
    {
        this.game = MainCanvas.instance;
        // The scene gets 240 and 320 as its two size arguments; the HUD code below also places its
        // row 320 pixels below the camera top.
        this.level = new TileScene(240, 320, this);
        this.player = new Player2(this);
    }

    public void updatePlayer()
    {
        this.player.setReady();
    }

    /**
     * Moves the selected weapon slot within a row of three, wrapping at the ends. 52, 53 and 54
     * are the MIDP Canvas codes for the 4, 5 and 6 number keys. Traced: slot 1 moves left to 0,
     * and slot 0 moves left to 2. Slot 4 moves right to 5, and slot 5 moves right to 0. A wrap
     * therefore always lands in the first row, because the wrapped value is set to 2 or 0.
     */
    public void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -3:
            case 52:
                if ((this.player.slot % 3) < 1)
                    this.player.slot = 2;
                else
                    this.player.slot = (byte)(this.player.slot - 1);
                break;

            case -4:
            case 54:
                if ((this.player.slot % 3) < 2)
                    this.player.slot = (byte)(this.player.slot + 1);
                else
                    this.player.slot = 0;
                break;

            // The flag is consumed by drawEffects, which uses it to close the type 1 weapon fan
            // and start the type 2 collapse effect.
            case -5:
            case 53:
                this.softKeyPressed = true;
                break;
        }
    }

    public void forwardKey(int key)
    {
        this.player.handleKey(key);
    }

    /**
     * Builds one Hero per row of the stage's short table and passes the row to Hero.init. Both
     * fields are nulled first so that a stage with no table (4, or any value above 5) leaves no
     * enemies from the previous stage. In that case the method only prints a message, and every
     * caller below checks enemies for null.
     */
    public void loadEnemies(int stage)
    {
        this.enemies = null;
        this.enemyData = null;

        switch (stage)
        {
            case 0:
                this.enemyData = new short[][] {{250, 1550, 0, 2, 6, 60, 140, 80}, {300, 1300, 1, 2, 6, 60, 140, 80}, {200, 1000, 2, 0, 6, 80, 140, 100}, {260, 700, 0, 2, 6, 60, 140, 80}};
                break;

            case 1:
                this.enemyData = new short[][] {{200, 830, 0, 2, 0, 60, 140, 80}, {450, 830, 1, 2, 0, 60, 140, 80}, {700, 830, 2, 0, 0, 80, 140, 100}, {900, 820, 0, 2, 0, 60, 140, 80}};
                break;

            case 2:
                this.enemyData = new short[][] {{150, 408, 0, 2, 4, 60, 140, 80}, {300, 300, 1, 2, 2, 60, 140, 80}, {250, 150, 0, 0, 6, 80, 140, 100}, {450, 120, 2, 2, 0, 60, 140, 80}};
                break;

            case 3:
                this.enemyData = new short[][] {{300, 560, 0, 2, 4, 60, 140, 80}, {420, 520, 1, 0, 6, 80, 140, 100}, {250, 450, 2, 2, 6, 60, 140, 80}};
                break;

            case 5:
                this.enemyData = new short[][] {{290, 1200, 0, 2, 6, 60, 140, 80}, {150, 900, 1, 2, 4, 60, 140, 80}, {400, 600, 2, 0, 0, 80, 140, 100}, {300, 300, 0, 2, 6, 60, 140, 80}};
                break;
        }

        if (this.enemyData != null)
        {
            // The array length follows the table, so stage 3 gets three enemies and stages 0, 1, 2
            // and 5 get four.
            this.enemies = new Hero[this.enemyData.length];

            for (int index = 0; index < this.enemyData.length; index++)
            {
                this.enemies[index] = new Hero(this);
                this.enemies[index].init(this.enemyData[index]);
            }
        }
        else
        {
            System.out.println("Load Enemy Data Fail");
        }
    }

    public void onPause()
    {
    }

    /**
     * Only enemies near the camera that are not in state 11 run their state logic, so distant
     * enemies stay frozen until the camera approaches.
     */
    public void updateEnemies()
    {
        if (this.enemies != null)
        {
            for (int index = 0; index < this.enemies.length; index++)
                if (RenderQueue.isNearCamera(this.enemies[index].posX, this.enemies[index].posY) && this.enemies[index].state != 11)
                    this.enemies[index].updateState();
        }
    }

    /**
     * Unlike updateEnemies, drawing ignores camera distance and only skips state 11. The small
     * font is set on g before any enemy renders.
     */
    public void drawEnemies(Graphics g)
    {
        g.setFont(MainCanvas.smallFont);

        if (this.enemies != null)
        {
            for (int index = 0; index < this.enemies.length; index++)
                if (this.enemies[index].state != 11)
                    this.enemies[index].render();
        }
    }

    /**
     * Translating by the negative camera position lets every later call pass world coordinates.
     * The HUD is then anchored at the camera position so that it stays fixed on screen.
     */
    public void paint(Graphics g, boolean clear)
    {
        g.translate(-this.level.cameraX, -this.level.cameraY);
        this.level.paint(g);

        // The player is drawn only when the caller passes true.
        if (clear)
            this.player.draw();

        // The pickups table is drawn before the HUD and the enemies.
        drawSpriteList(this.triggers);
        drawPlayerHud(g, this.level.cameraX, this.level.cameraY - 1);
        drawEnemies(g);
        drawEffects(g);
        checkStage();
        // Aging runs before drawing, so shots that advanceSprites removes this call are never
        // drawn with an out-of-range tick. moveShots and updateShots then handle the type 10 enemy
        // shots separately.
        advanceSprites(this.projectiles);
        advanceSprites(this.enemyShots);
        drawVectorSprites(this.projectiles);
        drawVectorSprites(this.enemyShots);
        moveShots();
        updateShots();
        // animFrame parity drives the blinking of the pickups and the selected weapon frames.
        this.animFrame++;
        // Hit resolution runs last, after this call's positions and effect sizes have been set by
        // the drawing code above.
        updateAll();
    }

    /**
     * Each phase from 0 to 5 has one exit condition on the player's position. When that condition
     * is met, the method starts a fade-out and advances phase, so the next stage loads with the
     * next value. Each transition fires once because phase changes right away.
     */
    public void checkStage()
    {
        switch (this.phase)
        {
            case 0:
                if (this.player.posY < 50)
                {
                    this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                    this.phase++;
                }

                break;

            case 1:
                if (this.player.posY > 747 && this.player.posX > 970)
                {
                    this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                    this.phase++;
                }

                break;

            case 2:
                // The exit zone is an 80 by 32 rectangle starting 15 pixels above the second
                // house. The player is tested with only an 8-pixel-high strip at their position.
                if (RenderQueue.rectsOverlap(this.player.posX, this.player.posY, this.player.width, 8, this.level.houses[1][0], this.level.houses[1][1] - 15, 80, 32))
                {
                    this.phase++;
                    this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                }

                break;

            case 3:
                if (this.player.posY > 563 && this.player.posX > 474)
                {
                    this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                    this.phase++;
                }

                break;

            case 4:
                if (this.player.posY < 330 && this.player.posY > 310 && this.player.posX > 753)
                {
                    this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                    this.phase++;
                }

                break;

            case 5:
                // Every goal must have its third field set to -1; the first one that is not makes
                // the method return. With three finished goals, hit reaches 3 on the last pass,
                // and only then is the position tested. If the goal table is empty, the loop never
                // runs and no transition happens.
                int hit = 0;

                for (int goal = 0; goal < this.level.goals.length; goal++)
                {
                    if (this.level.goals[goal][2] != -1)
                        return;

                    if (++hit == this.level.goals.length && this.player.posY < 140 && this.player.posX > 590)
                    {
                        this.game.setScene(MainCanvas.SCENE_FADE_OUT);
                        // -1 marks that the last stage is done, and none of the cases above
                        // matches it.
                        this.phase = -1;
                    }
                }

                break;
        }
    }

    /**
     * The whole world freezes while a dialog is open, because startStage sets that flag.
     */
    public void update()
    {
        if (MainCanvas.dialogOpen)
            return;

        // A blocked level spawns one type 1 effect at the HUD weapon position (camera x + 100,
        // camera y + 320), which fans out the weapon grid. The flag is cleared so that only one
        // effect is spawned.
        if (this.level.blocked)
        {
            this.addEffect(this.level.cameraX + 100, this.level.cameraY + 320, 1, 1, 0);
            this.level.blocked = false;
        }

        // Enemies think only in the gameplay scene, but the player still updates during other
        // scenes, such as the weapon menu.
        if (MainCanvas.currentScene == MainCanvas.SCENE_GAMEPLAY)
            this.updateEnemies();

        this.player.update();
        // The camera follows the position the player has just been moved to, so it never lags a
        // frame behind.
        this.level.moveCamera(this.player.posX, this.player.posY, this.player);
        this.checkEnemyContact();
    }

    /**
     * Resets the dialog text counters and selects dialog index as taskIndex. It then opens the
     * dialog, puts the player into state 9 and switches to the dialog scene. Nothing in update
     * moves again until dialogOpen is cleared elsewhere.
     */
    public void startStage(int index)
    {
        MainCanvas.charOffset = 0;
        MainCanvas.lineIndex = 0;
        MainCanvas.revealTick = 0;
        MainCanvas.revealCount = 0;
        MainCanvas.taskIndex = (byte) index;
        MainCanvas.dialogOpen = true;
        this.player.setState((byte) 9);
        this.game.setScene(MainCanvas.SCENE_DIALOG);
    }

    /**
     * Runs only while level.dirty is false and phase is from 10 to 60. It measures only against
     * the first enemy, and contact means being within 50 pixels on both axes. Setting dirty makes
     * each contact start at most one dialog until dirty is cleared again. Phases in the range with
     * no case below only set dirty.
     */
    public void checkEnemyContact()
    {
        if (!this.level.dirty && this.phase >= 10 && this.phase <= 60)
        {
            if (Math.abs(this.player.posX - this.enemies[0].posX) < 50 && Math.abs(this.player.posY - this.enemies[0].posY) < 50)
            {
                this.level.dirty = true;

                switch (this.phase)
                {
                    case 11:
                        this.startStage(6);
                        break;

                    case 21:
                        this.startStage(7);
                        break;

                    case 31:
                        this.startStage(8);
                        break;

                    case 41:
                        this.startStage(9);
                        break;

                    case 42:
                        this.startStage(10);
                        break;

                    case 51:
                        this.startStage(11);
                        break;

                    case 53:
                        this.startStage(12);
                        break;

                    case 55:
                        this.startStage(13);
                        break;

                    case 60:
                        this.startStage(14);
                        break;
                }
            }
        }
    }

    public boolean isPaused()
    {
        return MainCanvas.dialogOpen;
    }

    /**
     * An enemy can take damage in two ways: from the player ramming it in the tank (50 points), or
     * from overlapping an explosion effect of type 9, 10 or 11 (100 points). States 8, 11 and 19
     * and enemies with no health left are skipped. Effect hits apply on every call for as long as
     * the overlap lasts.
     */
    public void handleEnemyHits()
    {
        if (this.enemies != null)
        {
            for (int index = 0; index < this.enemies.length; index++)
            {
                if (this.enemies[index].state != 11 && this.enemies[index].state != 8 && this.enemies[index].state != 19 && this.enemies[index].health > 0)
                {
                    if (this.player.inTank && RenderQueue.collides(this.player, this.enemies[index]))
                    {
                        this.enemies[index].health = (short)(this.enemies[index].health - 50);

                        if (this.enemies[index].health <= 0)
                        {
                            this.enemies[index].setState((byte) 8);
                            // dir > 3 ? dir - 4 : dir + 4 gives the opposite of the player's 8-way
                            // direction. For example, a player facing 4 (right, +1 on x) gives 0,
                            // so the defeated enemy is moved 8 pixels to the left.
                            this.enemies[index].move(getDirectionOffset((byte)(this.player.dir > 3 ? this.player.dir - 4 : this.player.dir + 4), 0) * 8,
                                                     getDirectionOffset((byte)(this.player.dir > 3 ? this.player.dir - 4 : this.player.dir + 4), 1) * 8);
                        }
                        else
                        {
                            // A surviving enemy turns to face against the player's direction and
                            // enters state 19.
                            this.enemies[index].setDirection((byte)(this.player.dir > 3 ? this.player.dir - 4 : this.player.dir + 4));
                            this.enemies[index].setState((byte) 19);
                        }
                    }

                    for (int part = tileEffects.size() - 1; part >= 0; part--)
                    {
                        int[] particle = (int[])tileEffects.elementAt(part);

                        if ((particle[3] == 9 || particle[3] == 10 || particle[3] == 11) && RenderQueue.rectsOverlap(this.enemies[index].posX, this.enemies[index].posY, this.enemies[index].width, this.enemies[index].height, particle[0], particle[1], particle[6], particle[7]))
                        {
                            this.enemies[index].health = (short)(this.enemies[index].health - 100);

                            if (this.enemies[index].health <= 0)
                            {
                                this.enemies[index].setState((byte) 8);
                            }
                            else
                            {
                                // Only even, axis-aligned directions turn the enemy. A diagonal
                                // blast leaves its facing unchanged.
                                if (particle[2] % 2 == 0)
                                    this.enemies[index].setDirection((byte)(particle[2] > 3 ? particle[2] - 4 : particle[2] + 4));

                                this.enemies[index].setState((byte) 19);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the player's projectiles against the level's drums. Drum rows hold x, y, a status
     * (0 intact, 1 damaged, 2 destroyed) and health at index 4. Type 5 shots are skipped. Walking
     * the vector from the end lets removeElementAt drop the current shot without shifting shots
     * not yet visited.
     */
    public void hitTiles()
    {
        for (int index = this.projectiles.size() - 1; index >= 0; index--)
        {
            int[] shot = (int[])this.projectiles.elementAt(index);

            if (shot[8] == 5)
                continue;

            if (this.level.drums == null)
                continue;

            // Drums are tested as 16 by 16 boxes.
            for (int slot = 0; slot < this.level.drums.length; slot++)
            {
                if (this.level.drums[slot][2] != 2 && RenderQueue.rectsOverlap(shot[0], shot[1], shot[5], shot[6], this.level.drums[slot][0], this.level.drums[slot][1], 16, 16))
                {
                    // Only drums with status 0 take shot damage. A damaged drum (status 1) lets
                    // shots pass without removing them.
                    if (this.level.drums[slot][2] == 0)
                    {
                        // Damage is 20 + 5 * type. For example, type 2 deals 30, and type 3 deals
                        // 35 plus a further 100, so a type 3 shot destroys any drum with 134
                        // health or less.
                        this.level.drums[slot][4] -= 20 + shot[8] * 5;

                        if (shot[8] == 3)
                            this.level.drums[slot][4] -= 100;

                        if (this.level.drums[slot][4] < 0)
                        {
                            // Status 2 excludes the drum from every later test. The type 10 blast
                            // is placed 10 pixels left of the drum.
                            this.level.drums[slot][2] = 2;
                            this.addEffect(this.level.drums[slot][0] - 10, this.level.drums[slot][1], 10, 0, 0);
                        }
                        else
                        {
                            this.level.drums[slot][2] = 1;
                        }

                        this.projectiles.removeElementAt(index);
                        // Leaving the drum loop keeps a removed shot from being tested against
                        // further drums.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs three passes. The first applies enemy shots to the player. The second removes enemy
     * shots that the level blocks. The third resolves the player's shots against walls or enemies.
     * All enemy-shot work is skipped while the player is in the tank.
     */
    private void updateEffects()
    {
        for (int index = this.enemyShots.size() - 1; index >= 0; --index)
        {
            if (Player2.inTank)
                continue;

            int[] part = (int[])this.enemyShots.elementAt(index);

            if (RenderQueue.hitsRect(this.player, part[0], part[1], part[5], part[6]))
            {
                // A straight hit turns the player to face opposite the shot's direction. For
                // example, a shot travelling in direction 4 turns the player to 0.
                if (part[2] % 2 == 0)
                    this.player.setDirection((byte)(part[2] > 3 ? part[2] - 4 : part[2] + 4));

                // Damage grows with the enemy type: type 20 deals 5, and type 24 deals 9.
                this.player.takeDamage(5 + (part[8] - 20));

                switch (part[8])
                {
                    case 20:
                    case 21:
                    case 22:
                        this.addEffect(part[0], part[1], 7, 0, part[2]);
                        break;

                    case 24:
                        this.addEffect(part[0], part[1], 8, 0, part[2]);

                    case 23:
                        this.addEffect(part[0] - 15, part[1], 13, 0, part[2]);
                        break;
                }

                this.enemyShots.removeElementAt(index);
            }
        }

        for (int index = this.enemyShots.size() - 1; index >= 0; --index)
        {
            if (Player2.inTank)
                continue;

            int[] projectile = (int[])this.enemyShots.elementAt(index);

            if (this.level.blocksShotAt(projectile[0], projectile[1]))
            {
                switch (projectile[8])
                {
                    case 20:
                    case 21:
                    case 22:
                        this.addEffect(projectile[0], projectile[1], 7, 0, projectile[2]);
                        break;

                    case 24:
                        this.addEffect(projectile[0], projectile[1], 8, 0, projectile[2]);

                    case 23:
                        this.addEffect(projectile[0] - 15, projectile[1], 13, 0, projectile[2]);
                }

                this.enemyShots.removeElementAt(index);
                // After one blocked enemy shot is removed, this pass stops, so at most one is
                // cleared per call.
                break;
            }
        }

        for (int index = this.projectiles.size() - 1; index >= 0; index--)
        {
            int[] shot = (int[])this.projectiles.elementAt(index);

            // Types 3 and 5 are not tested here; advanceSprites turns them into explosions on a
            // timer instead.
            if (shot[8] != 5 && shot[8] != 3)
                if (this.level.blocksShotAt(shot[0], shot[1]))
                {
                    switch (shot[8])
                    {
                        case 0:
                        case 1:
                        case 2:
                            this.addEffect(shot[0], shot[1], 7, 0, shot[2]);
                            break;

                        case 4:
                            this.addEffect(shot[0], shot[1], 8, 0, shot[2]);

                        case 3:
                            this.addEffect(shot[0] - 15, shot[1], 9, 0, shot[2]);
                    }

                    this.projectiles.removeElementAt(index);
                    // Returning after the first resolved shot means at most one player shot hits a
                    // wall or an enemy per call. The rest wait for later calls.
                    return;
                }
                else
                {
                    if (this.enemies == null)
                        continue;

                    for (int enemy = 0; enemy < this.enemies.length; enemy++)
                    {
                        if (this.enemies[enemy].state != 8 && this.enemies[enemy].state != 19 && this.enemies[enemy].health >= 0)
                        {
                            if (RenderQueue.rectsOverlap(shot[0], shot[1], shot[5], shot[6], this.enemies[enemy].posX, this.enemies[enemy].posY, this.enemies[enemy].width, this.enemies[enemy].height))
                            {
                                switch (shot[8])
                                {
                                    case 0:
                                    case 1:
                                    case 2:
                                        this.addEffect(shot[0], shot[1], 7, 0, shot[2]);
                                        // Types 0 to 2 deal 20 + 5 * type, which is 20, 25 or 30.
                                        // Type 4 below deals a flat 100.
                                        this.enemies[enemy].health = (short)(this.enemies[enemy].health - (20 + shot[8] * 5));
                                        break;

                                    case 4:
                                        this.enemies[enemy].health = (short)(this.enemies[enemy].health - 100);
                                        this.addEffect(shot[0], shot[1], 9, 0, shot[2]);
                                        break;
                                }

                                if (this.enemies[enemy].health <= 0)
                                {
                                    this.enemies[enemy].setState((byte) 8);
                                }
                                else
                                {
                                    // As with blasts, only axis-aligned shots turn the enemy to
                                    // face back along the shot's path.
                                    if (shot[2] % 2 == 0)
                                        this.enemies[enemy].setDirection((byte)(shot[2] > 3 ? shot[2] - 4 : shot[2] + 4));

                                    this.enemies[enemy].setState((byte) 19);
                                }

                                this.projectiles.removeElementAt(index);
                                return;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Hit resolution runs only in the gameplay scene. Player shots are checked against drums
     * before walls and enemies, pickups are checked before effects hit drums and the player, and
     * the level's goals are checked last.
     */
    public void updateAll()
    {
        if (MainCanvas.currentScene != MainCanvas.SCENE_GAMEPLAY)
            return;

        this.hitTiles();
        this.updateEffects();
        this.applyPickups();
        this.updateDrops();
        this.handleEnemyHits();
        this.level.checkGoals();
    }

    /**
     * Every effect in the shared list, whatever its type, takes 50 health from each drum with
     * status 0 or 1 that it overlaps, on every call. Explosive types 9 to 13 also hurt the player
     * and can open depots. The whole loop stops while the player is in the tank.
     */
    public void updateDrops()
    {
        for (int index = tileEffects.size() - 1; index >= 0; index--)
        {
            if (Player2.inTank)
                break;

            int[] part = (int[])tileEffects.elementAt(index);

            if (this.level.drums != null)
            {
                for (int slot = 0; slot < this.level.drums.length; slot++)
                {
                    // The effect's collision size is read from indices 6 and 7, which drawEffects
                    // sets from the frame it drew. Until the effect is first drawn, both stay 0 as
                    // set by addEffect.
                    if (this.level.drums[slot][2] != 2 && RenderQueue.rectsOverlap(this.level.drums[slot][0], this.level.drums[slot][1], 16, 16, part[0], part[1], part[6], part[7]))
                    {
                        this.level.drums[slot][4] -= 50;

                        if (this.level.drums[slot][4] < 0)
                        {
                            this.level.drums[slot][2] = 2;
                            this.addEffect(this.level.drums[slot][0] - 10, this.level.drums[slot][1], 10, 0, 0);
                        }
                        else
                        {
                            this.level.drums[slot][2] = 1;
                        }
                    }
                }
            }

            if (part[3] == 9 || part[3] == 10 || part[3] == 11 || part[3] == 13 || part[3] == 12)
            {
                if (RenderQueue.hitsRect(this.player, part[0], part[1], part[6], part[7]))
                {
                    this.player.takeDamage(10);
                    // The player turns toward a point just above the horizontal centre of the
                    // blast, as worked out by getFacing.
                    this.player.setDirection(this.getFacing(part[0] + part[6] / 2, part[1] - 5));
                }

                // A type 11 effect switches any depot it overlaps from state 0 to state 1. Depot
                // rows hold x, y, state, width and height.
                if (part[3] == 11)
                    for (int depot = 0; depot < this.level.depots.length; depot++)
                        if (this.level.depots[depot][2] == 0 && RenderQueue.rectsOverlap(part[0], part[1], part[6], part[7], this.level.depots[depot][0], this.level.depots[depot][1], this.level.depots[depot][3], this.level.depots[depot][4]))
                            this.level.depots[depot][2] = 1;
            }
        }
    }

    /**
     * Queues the HUD bar at the camera position plus 320 on y. In gameplay it shows the current
     * slot's count right-anchored, a glyph from column 70 of the digit strip (the cell after the
     * ten 7-pixel digit cells) and the cap left-anchored after it. It also shows the slot's weapon
     * frame at x + 100, and it always shows the player's health. In MIDP Graphics terms, 36 is
     * BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
     */
    final void drawPlayerHud(Graphics g, int x, int y)
    {
        RenderQueue.addImageRegion(26, x, y + 320, 0, 0, 32, 16, 36, (byte)0, 3000);

        if (MainCanvas.currentScene == MainCanvas.SCENE_GAMEPLAY)
        {
            drawNumber(this.weapons[this.player.slot][1], x + 150, y + 320 - 1, 40, 3001);
            RenderQueue.addImageRegion(50, x + 151, y + 320 - 1, 70, 0, 7, 14, 36, (byte)0, 3000);
            drawNumber(this.weapons[this.player.slot][2], x + 159, y + 320 - 1, 36, 3001);
            this.drawFrame(this.weapons[this.player.slot][0], x + 100, y + 320 + 1, this.weapons[this.player.slot][3], this.weapons[this.player.slot][4], 0, 2980);
        }

        drawNumber(this.player.health, x + 18, y + 320 - 1, 40, 3001);
    }

    /**
     * Fans the six weapon frames out from (x, y) as step grows, clamped at 4. Each frame moves by
     * its weapons[slot][5] times 8 * step and weapons[slot][6] times 4 * step. At step 4 the
     * columns sit at x - 32, x and x + 32, and the second row sits 16 pixels above y. The selected
     * column, in both rows, blinks between frames 1 and 2 and is drawn 7 depth units above the
     * others.
     */
    public void drawAnimFrames(int step, int x, int y, int depth)
    {
        byte[] slots;

        if (this.player.slot == 2)
            slots = new byte[] {0, 1, 2, 3, 4, 5};
        else
            slots = new byte[] {0, 1, 2, 3, 4, 5};

        for (int i = 0; i < slots.length; i++)
        {
            byte slot = slots[i];
            this.drawFrame(this.weapons[slot][0], x + this.weapons[slot][5] * 8 * (step > 4 ? 4 : step), y + this.weapons[slot][6] * 4 * (step > 4 ? 4 : step), this.weapons[slot][3], this.weapons[slot][4], slot != this.player.slot && slot != this.player.slot + 3 && slot != this.player.slot - 3 ? 0 : this.animFrame % 2 == 0 ? 2 : 1, slot != this.player.slot && slot != this.player.slot + 3 && slot != this.player.slot - 3 ? depth + 3 : depth + 10);
        }
    }

    /**
     * Runs the fan the other way. Each frame starts at its grid cell (column * 32, row * -16) and
     * the same spread is subtracted. At step 4 every slot meets at (x + 32, y): for example,
     * column 0 gives 0 + 32, and column 2 gives 64 - 32. drawEffects passes camera x + 68, so the
     * collapse ends on the HUD weapon icon at camera x + 100.
     */
    public void drawAnimFramesAlt(int step, int x, int y, int depth)
    {
        byte[] slots;

        if (this.player.slot == 2)
            slots = new byte[] {0, 1, 2, 3, 4, 5};
        else
            slots = new byte[] {0, 1, 2, 3, 4, 5};

        for (int i = 0; i < slots.length; i++)
        {
            byte slot = slots[i];
            this.drawFrame(this.weapons[slot][0], x + slot % 3 * 32 - this.weapons[slot][5] * 8 * (step > 4 ? 4 : step), y - slot / 3 * 16 - this.weapons[slot][6] * 4 * (step > 4 ? 4 : step), this.weapons[slot][3], this.weapons[slot][4], slot != this.player.slot && slot != this.player.slot + 3 && slot != this.player.slot - 3 ? 0 : this.animFrame % 2 == 0 ? 2 : 1, slot != this.player.slot && slot != this.player.slot + 3 && slot != this.player.slot - 3 ? depth + 3 : depth + 10);
        }
    }

    /**
     * frame picks one of three 32 by 16 backdrop cells from image 26 and the matching third of the
     * weapon image. For example, with height 48, each third is 16 rows, and frame 2 starts at row
     * 32. In the tank, image 33 is drawn whole instead.
     */
    public void drawFrame(byte image, int x, int y, int width, int height, int frame, int depth)
    {
        RenderQueue.addImageBytes(26, x, y, (new byte[][] {{0, 16, 32, 16}, {32, 16, 32, 16}, {64, 16, 32, 16}})[frame], 36, (byte)0, depth);

        if (!Player2.inTank)
            RenderQueue.addImageRegion(image, x + 16, y - 8, 0, height / 3 * frame, width, height / 3, 3, (byte)0, depth);
        else
            RenderQueue.addImage(33, x + 16, y - 8, 3, (byte)0, depth);
    }

    /**
     * The caller drives this with step numbers and so chooses the load order. Only the listed
     * steps do work, and only step 18 returns true, after loadAssets. Steps 3, 10, 14 and 18 read
     * phase, so it must be set before they run.
     */
    public boolean handleCommand(int step)
    {
        switch (step)
        {
            // Clears the shared effects, the queued images and both shot lists. It then gives both
            // lists fresh Vectors and resets the player for the phase.
            case 3:
                tileEffects.removeAllElements();
                RenderQueue.clearAllImages();
                this.projectiles.removeAllElements();
                this.enemyShots.removeAllElements();
                this.enemyShots = new Vector();
                this.projectiles = new Vector();
                this.player.initLevel(this.phase);
                return false;

            case 4:
                this.player.spriteRects = this.readByteTable("roleclip.dat");
                return false;

            case 5:
                // Six weapon rows, laid out as a 3 by 2 grid of slots. Each row holds an image id,
                // a current count, a cap, a frame width, a frame height (three stacked frames),
                // and x and y fan multipliers from -1 to 1. applyPickups refills index 1 up to
                // index 2.
                this.weapons = new byte[][] {{27, 99, 99, 24, 48, -1, 0}, {28, 60, 60, 24, 48, 0, 0}, {29, 30, 30, 24, 48, 1, 0}, {30, 10, 10, 24, 48, -1, -1}, {31, 10, 10, 24, 48, 0, -1}, {32, 5, 5, 24, 48, 1, -1}};
                return false;

            case 6:
                this.spriteRows = this.readByteRows("effectframe.dat");
                return false;

            case 8:
                this.player.frames = this.readByteTable("role2clip.dat");
                this.player.partRects = this.readByteRows("roleframe.dat");
                this.player.animTable = this.readByteTable("roleindent.dat");
                return false;

            case 10:
                RenderQueue.getImage(67);
                this.level.loadStage(this.phase);
                return false;

            case 14:
                RenderQueue.getImage(87);
                RenderQueue.getImage(86);
                this.player.spriteRects = this.readByteTable("roleclip.dat");
                this.loadEnemies(this.phase);
                this.loadTiles();
                return false;

            case 16:
                // A failed save is only printed, and loading still goes on to the next step.
                try
                {
                    this.game.writeSaveData();
                    return false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }

            case 18:
                this.loadAssets();
                return true;

            default:
                return false;
        }
    }

    public void loadAssets()
    {
        RenderQueue.getImage(4);
        RenderQueue.getImage(5);
        RenderQueue.getImage(11);
        RenderQueue.getImage(4);
        RenderQueue.getImage(78);

        switch (this.phase)
        {
            case 0:
                RenderQueue.getImage(79);
                RenderQueue.getImage(1);
                break;
        }
    }

    /**
     * Sets up the pickup table for the phase. Each row holds x, y, an image id that doubles as the
     * pickup kind (34, 35 or 36), a width covering two side-by-side frames, a height and a taken
     * flag. Phases with no case leave the table as it was.
     */
    public void loadTiles()
    {
        switch (this.phase)
        {
            case 0:
                this.triggers = new short[][] {{200, 1650, 34, 32, 16, 0}, {200, 1400, 36, 32, 16, 0}, {300, 1100, 35, 32, 16, 0}};
                break;

            case 1:
                this.triggers = new short[][] {{150, 760, 34, 32, 16, 0}, {600, 760, 36, 32, 16, 0}};
                break;

            case 2:
                this.triggers = new short[][] {{100, 300, 34, 32, 16, 0}, {250, 220, 36, 32, 16, 0}};
                break;

            case 5:
                this.triggers = new short[][] {{250, 1100, 35, 32, 16, 0}, {150, 700, 36, 32, 16, 0}};
                break;
        }
    }

    /**
     * Each effect row holds x, y, a frame counter, the type, a mode, a direction and the current
     * collision width and height. Most types play a fixed number of frames and remove themselves.
     * Types 1 and 2 run the weapon menu: type 1 fans out until the fire or 5 key is pressed, and
     * then type 2 collapses the grid over five frames and switches back to gameplay. The list is
     * walked from the end so that removals do not skip entries.
     */
    public void drawEffects(Graphics g)
    {
        for (int index = tileEffects.size() - 1; index >= 0; --index)
        {
            int[] effect = (int[])tileEffects.elementAt(index);
            int imageId = -1;
            byte[] rows = null;
            byte[][] sprites = null;
            byte[] drawFlags = null;
            byte[] offsets = null;
            byte[] altOffsets = null;

            switch (effect[3])
            {
                case 1:
                    this.drawAnimFrames(effect[2], effect[0], effect[1], 3000);
                    // The counter keeps growing while the menu is open, but drawAnimFrames clamps
                    // its use at 4, so the fan holds its full spread.
                    ++effect[2];

                    if (this.softKeyPressed)
                    {
                        this.softKeyPressed = false;
                        tileEffects.removeElementAt(index);
                        this.addEffect(this.level.cameraX + 100 - 32, this.level.cameraY + 320, 2, 1, 0);
                        // Returning here skips drawing any older effects this call. The new type 2
                        // effect is appended at the end, which this reverse walk has already
                        // passed.
                        return;
                    }

                    break;

                case 2:
                    this.drawAnimFramesAlt(effect[2], effect[0], effect[1], 3000);

                    if (++effect[2] == 5)
                    {
                        this.game.setScene(MainCanvas.SCENE_GAMEPLAY);
                        this.softKeyPressed = false;
                        tileEffects.removeElementAt(index);
                    }

                    break;

                case 7:
                    sprites = new byte[][] {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
                    rows = new byte[] {0, 1, 2};
                    drawFlags = new byte[] {0, 0, 0};
                    offsets = new byte[] {0, 0, 0};
                    altOffsets = new byte[] {0, 0, 0};
                    imageId = 15;
                default:
                    // For type 7, the type is not 0, so the alternate offsets and mirror flag 1
                    // are used. The depth is y + 50, so the effect sorts with world objects by
                    // height.
                    RenderQueue.addImageBytes(imageId, effect[0] + (effect[3] == 0 ? offsets[effect[2]] : altOffsets[effect[2]]), effect[1] + drawFlags[effect[2]], sprites[rows[effect[2]]], 3, effect[3] == 0 ? (byte)0 : (byte)1, effect[1] + 50);

                    if (++effect[2] == rows.length)
                        tileEffects.removeElementAt(index);

                    break;

                case 8:
                    // The direction selects which three rows of spriteRows to play, with x and y
                    // nudges for each frame. Directions 0, 1 and 7 draw unflipped.
                    switch (effect[5])
                    {
                        case 0:
                            rows = new byte[] {4, 5, 6};
                            offsets = new byte[] {10, 10, 10};
                            drawFlags = new byte[] {5, 5, 5};
                            break;

                        case 1:
                            rows = new byte[] {28, 29, 30};
                            offsets = new byte[] {10, 10, 10};
                            drawFlags = new byte[] {-5, -5, -5};
                            break;

                        case 2:
                            rows = new byte[] {12, 13, 14};
                            offsets = new byte[] {-5, -5, -4};
                            drawFlags = new byte[] {-10, -10, -10};
                            break;

                        case 3:
                            rows = new byte[] {28, 29, 30};
                            offsets = new byte[] {-10, -10, -10};
                            drawFlags = new byte[] {-5, -5, -5};
                            break;

                        case 4:
                            rows = new byte[] {4, 5, 6};
                            offsets = new byte[] {-10, -10, -10};
                            drawFlags = new byte[] {5, 5, 5};
                            break;

                        case 5:
                            rows = new byte[] {36, 37, 38};
                            offsets = new byte[] {-10, -10, -10};
                            drawFlags = new byte[] {-15, -15, -15};
                            break;

                        case 6:
                            byte[] spareRows = new byte[] {20, 21, 22};
                            rows = new byte[] {12, 13, 14};
                            offsets = new byte[] {-5, -5, -4};
                            drawFlags = new byte[] {-15, -15, -15};
                            break;

                        case 7:
                            rows = new byte[] {36, 37, 38};
                            offsets = new byte[] {10, 10, 10};
                            drawFlags = new byte[] {-10, -10, -10};
                            break;
                    }

                    short row = (short)rows[effect[2]];
                    this.drawSpriteRow(effect[0] + offsets[effect[2]], effect[1] + drawFlags[effect[2]], (int)row, effect[5] != 0 && effect[5] != 1 && effect[5] != 7, effect[1] + drawFlags[effect[2]] + 5);

                    if (++effect[2] == rows.length)
                        tileEffects.removeElementAt(index);

                    break;

                case 9:
                case 13:
                    byte[][] burstRects = new byte[][] {{0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32}, {96, 0, 32, 32}, {0, 32, 32, 32}};
                    byte[] burstOrder = new byte[] {0, 1, 2, 3, 4};
                    byte[] burstOffsets = new byte[] {0, 0, 0, 0, 0};
                    // Indices 6 and 7 take the size of the frame being drawn, so the blast's hit
                    // box in handleEnemyHits and updateDrops follows its animation. The box is 32
                    // by 32 over five frames here and 40 by 40 over six frames in the case below.
                    effect[6] = burstRects[burstOrder[effect[2]]][2];
                    effect[7] = burstRects[burstOrder[effect[2]]][3];
                    RenderQueue.addImageBytes(4, effect[0] + burstOffsets[effect[2]], effect[1], burstRects[burstOrder[effect[2]]], 36, (byte)0, effect[1] + 50);

                    if (++effect[2] == burstOrder.length)
                        tileEffects.removeElementAt(index);

                    break;

                case 10:
                case 11:
                case 12:
                    byte[][] blastRects = new byte[][] {{0, 0, 40, 40}, {40, 0, 40, 40}, {80, 0, 40, 40}, {0, 40, 40, 40}, {40, 40, 40, 40}, {80, 40, 40, 40}};
                    byte[] blastOrder = new byte[] {0, 1, 2, 3, 4, 5};
                    effect[6] = blastRects[blastOrder[effect[2]]][2];
                    effect[7] = blastRects[blastOrder[effect[2]]][3];
                    RenderQueue.addImageBytes(5, effect[0], effect[1], blastRects[blastOrder[effect[2]]], 36, effect[3] == 0 ? (byte)1 : (byte)0, effect[1] + 50);

                    if (++effect[2] == blastOrder.length)
                        tileEffects.removeElementAt(index);
            }
        }
    }

    /**
     * Static so that it can be called without an instance. Every new effect starts at frame 0 with
     * a zero-size hit box.
     */
    public static void addEffect(int x, int y, int type, int mode, int direction)
    {
        tileEffects.addElement(new int[] {x, y, 0, type, mode, direction, 0, 0});
    }

    /**
     * Packs one shot into the 11-int layout used by both shot lists: x, y, direction, dx, dy,
     * width, height, tick, type, an extra value and a base y. Player shots use types 0 to 5, and
     * enemy shots use 20 to 25 and 10.
     */
    public void addEntry(int x, int y, byte direction, int dx, int dy, int width, int height, int tick, int type, int extra, int baseY, Vector list)
    {
        int[] entry = new int[11];
        entry[0] = x;
        entry[1] = y;
        entry[2] = direction;
        entry[3] = dx;
        entry[4] = dy;
        entry[5] = width;
        entry[6] = height;
        entry[7] = tick;
        entry[8] = type;
        entry[9] = extra;
        entry[10] = baseY;
        list.addElement(entry);
    }

    /**
     * A sprite row is made of 5-byte groups. Each group holds a cell index into four 16 by 16
     * cells of image 70, an x offset used when flipped, a y offset and an x offset used when not
     * flipped. The mirror argument passed on is the inverse of flipped.
     */
    private void drawSpriteRow(int x, int y, int index, boolean flipped, int depth)
    {
        byte[][] rects = new byte[][] {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}};
        byte[] row = this.spriteRows[index];

        for (int i = 0; i < row.length; i += 5)
            RenderQueue.addImageBytes(70, x + row[i + (flipped ? 1 : 3)], y + row[i + 2], rects[row[i]], 36, flipped ? (byte)0 : (byte)1, depth);
    }

    private void drawTiles(int x, int y, int index, boolean flipped)
    {
        RenderQueue.addImageBytes(20, x, y, (new byte[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}})[index], 36, (byte)1, 100);
    }

    /**
     * Queues each shot by type at depth y + 5 (y for type 5). The mirror flag is 1 only for
     * directions 0, 1 and 7.
     */
    public void drawVectorSprites(Vector list)
    {
        byte[] frames = null;
        byte[] yOffsets = null;
        byte[] xOffsets = null;

        for (int index = list.size() - 1; index >= 0; index--)
        {
            int[] entry = (int[])list.elementAt(index);

            switch (entry[8])
            {
                case 0:
                case 1:
                case 20:
                case 21:
                    byte[][] smallRects = new byte[][] {{0, 0, 4, 4}, {4, 0, 4, 4}};
                    // The tick's parity alternates between the two 4 by 4 cells.
                    int smallFrame = entry[7] % 2;
                    RenderQueue.addImageBytes(68, entry[0], entry[1], smallRects[smallFrame], 36, entry[2] != 0 && entry[2] != 1 && entry[2] != 7 ? (byte)0 : (byte)1, entry[1] + 5);
                    break;

                case 2:
                case 22:
                    byte[][] dirRects = new byte[][] {{0, 0, 8, 8}, {0, 8, 8, 8}, {8, 0, 8, 8}, {8, 8, 8, 8}, {16, 0, 8, 8}, {16, 8, 8, 8}, {24, 0, 8, 8}, {24, 8, 8, 8}, {32, 0, 8, 8}, {32, 8, 8, 8}, {40, 0, 8, 8}, {40, 8, 8, 8}, {48, 0, 8, 8}, {48, 8, 8, 8}, {56, 0, 8, 8}, {56, 8, 8, 8}};
                    int dirFrame = entry[7] % 2;
                    // Direction picks a pair of cells and tick parity picks the cell within it.
                    // For example, direction 3 at tick 5 uses cell 7, the one at (24, 8).
                    RenderQueue.addImageBytes(68, entry[0], entry[1], dirRects[entry[2] * 2 + dirFrame], 36, entry[2] != 0 && entry[2] != 1 && entry[2] != 7 ? (byte)0 : (byte)1, entry[1] + 5);
                    break;

                case 3:
                case 23:
                    frames = new byte[] {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
                    // Because paint ages shots first, and advanceSprites removes type 3 and 23
                    // shots once their tick passes 11, the tick used here is at most 11, the last
                    // index of frames.
                    byte tile = frames[entry[7]];
                    this.drawTiles(entry[0], entry[1], tile, true);
                    break;

                case 4:
                case 24:
                    byte[][] headRects = new byte[][] {{0, 0, 12, 12}, {12, 0, 12, 12}, {24, 0, 12, 12}, {36, 0, 12, 12}, {48, 0, 12, 12}, {60, 0, 12, 12}, {72, 0, 12, 12}, {84, 0, 12, 12}};
                    byte headDir = (byte)entry[2];
                    RenderQueue.addImageBytes(69, entry[0], entry[1], headRects[headDir], 36, entry[2] != 0 && entry[2] != 1 && entry[2] != 7 ? (byte)0 : (byte)1, entry[1] + 5);

                    // The head speeds up along its direction, moving 8 pixels a tick from tick 1
                    // and 13 from tick 2. advanceSprites applies these speeds.
                    switch (entry[7])
                    {
                        case 1:
                            entry[3] = 8 * getDirectionOffset((byte)entry[2], 0);
                            entry[4] = 8 * getDirectionOffset((byte)entry[2], 1);
                            break;

                        case 2:
                            entry[3] = 13 * getDirectionOffset((byte)entry[2], 0);
                            entry[4] = 13 * getDirectionOffset((byte)entry[2], 1);
                            break;
                    }

                    switch (entry[2])
                    {
                        case 0:
                            frames = new byte[] {0, 0, 1, 2, 3};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 1:
                            frames = new byte[] {23, 23, 24, 25, 26};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 2:
                            frames = new byte[] {7, 7, 8, 9, 10};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 3:
                            frames = new byte[] {23, 23, 24, 25, 26};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 4:
                            frames = new byte[] {0, 0, 1, 2, 3};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 5:
                            frames = new byte[] {31, 31, 32, 33, 34};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 6:
                            frames = new byte[] {15, 15, 16, 17, 18};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;

                        case 7:
                            frames = new byte[] {31, 31, 32, 33, 34};
                            xOffsets = new byte[] {0, 0, 0, 0, 0};
                            yOffsets = new byte[] {0, 0, 0, 0, 0};
                            break;
                    }

                    // The trailing row is taken from frame index min(tick, 4), so the trail stops
                    // changing after tick 4.
                    this.drawSpriteRow(entry[0] + xOffsets[entry[7] > 4 ? 4 : entry[7]], entry[1] + yOffsets[entry[7] > 4 ? 4 : entry[7]], frames[entry[7] > 4 ? 4 : entry[7]], entry[2] != 0 && entry[2] != 1 && entry[2] != 7, entry[1] + yOffsets[entry[7] > 4 ? 4 : entry[7]]);
                    break;

                case 5:
                case 25:
                    byte[][] endRects = new byte[][] {{0, 0, 16, 16}, {16, 0, 16, 16}};
                    // Cell 1 is used for directions 0 and 4, and cell 0 for all other directions.
                    int endFrame = entry[2] != 0 && entry[2] != 4 ? 0 : 1;
                    RenderQueue.addImageBytes(80, entry[0], entry[1], endRects[endFrame], 36, entry[2] != 0 && entry[2] != 1 && entry[2] != 7 ? (byte)0 : (byte)1, entry[1]);
            }
        }
    }

    /**
     * Ages each shot by one tick and removes it once its tick passes 20. Some types end sooner:
     * types 0, 1, 20 and 21 turn into a type 7 spark after tick 11. Types 3 and 23 explode after
     * tick 11. Types 5 and 25 stay in place and explode after tick 9.
     */
    public void advanceSprites(Vector list)
    {
        for (int index = list.size() - 1; index >= 0; index--)
        {
            int[] entry = (int[])list.elementAt(index);

            if (++entry[7] > 20)
            {
                list.removeElementAt(index);
            }
            else
            {
                switch (entry[8])
                {
                    case 0:
                    case 1:
                    case 20:
                    case 21:
                        // When the shot is removed here, its array is still stepped below, but it
                        // is no longer in the list.
                        if (entry[7] > 11)
                        {
                            list.removeElementAt(index);
                            this.addEffect(entry[0], entry[1], 7, 0, entry[2]);
                        }

                        entry[0] += entry[3];
                        entry[1] += entry[4];
                        break;

                    case 2:
                    case 22:
                        entry[0] += entry[3];
                        entry[1] += entry[4];
                        break;

                    case 3:
                    case 23:
                        entry[0] += entry[3];
                        entry[1] += entry[4];

                        if (entry[7] > 11)
                        {
                            list.removeElementAt(index);
                            // The explosion is placed 15 pixels left of and 10 pixels below the
                            // shot. Player shots (type 3) make type 10, and enemy shots make type
                            // 12.
                            this.addEffect(entry[0] - 15, entry[1] + 10, entry[8] == 3 ? 10 : 12, 0, entry[2]);
                        }

                        break;

                    case 4:
                    case 24:
                        entry[0] += entry[3];
                        entry[1] += entry[4];
                        break;

                    case 5:
                    case 25:
                        if (entry[7] > 9)
                        {
                            list.removeElementAt(index);
                            // Player shots make type 11 and enemy shots make type 13, both in mode
                            // 1. The explosion is placed 30 pixels to the left.
                            this.addEffect(entry[0] - 30, entry[1], entry[8] == 5 ? 11 : 13, 1, entry[2]);
                        }
                }
            }
        }
    }

    /**
     * Maps the eight directions clockwise from left to unit steps, with y growing downward. 0 is
     * (-1, 0), 2 is (0, -1), 4 is (1, 0) and 6 is (0, 1), and the odd values are the diagonals
     * between them. Adding or subtracting 4 gives the opposite step. Any other value gives (0, 0).
     * axis 0 returns the x step, and any other axis returns the y step.
     */
    public static final byte getDirectionOffset(byte direction, int axis)
    {
        byte[] offsets = new byte[2];

        switch (direction)
        {
            case 0:
                offsets[0] = -1;
                offsets[1] = 0;
                break;

            case 1:
                offsets[0] = -1;
                offsets[1] = -1;
                break;

            case 2:
                offsets[0] = 0;
                offsets[1] = -1;
                break;

            case 3:
                offsets[0] = 1;
                offsets[1] = -1;
                break;

            case 4:
                offsets[0] = 1;
                offsets[1] = 0;
                break;

            case 5:
                offsets[0] = 1;
                offsets[1] = 1;
                break;

            case 6:
                offsets[0] = 0;
                offsets[1] = 1;
                break;

            case 7:
                offsets[0] = -1;
                offsets[1] = 1;
        }

        return axis == 0 ? offsets[0] : offsets[1];
    }

    /**
     * Draws the type 10 enemy shots as a two-cell flicker and queues an arc from the shot to its
     * base y. After the last of 14 frames, it replaces the shot with a type 12 explosion.
     * advanceSprites also increments index 7 for these shots on each paint, so the tick moves by
     * two per paint.
     */
    public void updateShots()
    {
        for (int index = enemyShots.size() - 1; index >= 0; index--)
        {
            int[] shot = (int[])enemyShots.elementAt(index);

            switch (shot[8])
            {
                case 10:
                    byte[][] rects = new byte[][] {{0, 0, 8, 16}, {8, 0, 8, 16}};
                    byte[] frames = new byte[] {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
                    byte frame = frames[shot[7]];
                    RenderQueue.addImageBytes(62, shot[0], shot[1], rects[frame], 36, (byte)0, shot[1]);
                    RenderQueue.queueArc(shot[0], shot[10], 10, 6);

                    if (++shot[7] == frames.length)
                    {
                        this.addEffect(shot[0] - 20, shot[1] + 5, 12, 0, shot[2]);
                        enemyShots.removeElementAt(index);
                    }
            }
        }
    }

    /**
     * Only type 10 enemy shots are moved here. The other types are moved in advanceSprites.
     */
    public void moveShots()
    {
        for (int index = enemyShots.size() - 1; index >= 0; index--)
        {
            int[] shot = (int[])enemyShots.elementAt(index);

            switch (shot[8])
            {
                case 10:
                    shot[0] += shot[3];
                    shot[1] += shot[4];
            }
        }
    }

    /**
     * Tests the mover's footprint (10 pixels high, or its full height in the tank) against a
     * 10-pixel-high obstacle footprint. On overlap, it places the mover one pixel past the
     * obstacle edge opposite the movement, and x movement takes priority over y. For example,
     * moving right into an obstacle at x 100 puts the mover at 100 - width - 1. It returns true
     * only if it moved the mover.
     */
    public boolean pushOut(Actor mover, Actor obstacle, byte dx, byte dy)
    {
        if (RenderQueue.rectsOverlap(mover.posX, mover.posY, mover.width, Player2.inTank ? mover.height : 10, obstacle.posX, obstacle.posY, obstacle.width, 10))
        {
            if (dx < 0)
            {
                mover.posX = obstacle.posX + obstacle.width + 1;
                return true;
            }

            if (dx > 0)
            {
                mover.posX = obstacle.posX - mover.width - 1;
                return true;
            }

            if (dy < 0)
            {
                mover.posY = obstacle.posY + 10 + 1;
                return true;
            }

            if (dy > 0)
            {
                mover.posY = obstacle.posY - 10 - 1;
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes the player out of every living enemy that is not in state 11 and is visible with a
     * 10-pixel margin. The result of pushOut is not passed on, and the method returns false in
     * every case.
     */
    public boolean pushEnemies(byte dx, byte dy)
    {
        if (this.enemies == null)
            return false;

        for (int i = 0; i < this.enemies.length; i++)
            if (this.enemies[i].state != 11 && this.enemies[i].health > 0 && RenderQueue.isVisibleInMode(this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].width + 10, this.enemies[i].height + 10, 36))
                this.pushOut(player, this.enemies[i], dx, dy);

        return false;
    }

    /**
     * Splits the value into decimal digits, least significant first. Ten slots cover every
     * positive int. The do-while writes one 0 digit for zero. With anchor 40 or 3, the digits are
     * drawn from x leftward, so the number ends at x. With 36, they are drawn from x rightward.
     * For example, 305 with anchor 40 puts 5 at x, 0 at x - 7 and 3 at x - 14.
     */
    public static void drawNumber(int value, int x, int y, int anchor, int depth)
    {
        int count = 0;
        int[] digits = new int[10];

        do
        {
            digits[count] = value % 10;
            value /= 10;
            ++count;
        }
        while (value > 0);

        int digitWidth = 7;
        int digitHeight = 14;

        switch (anchor)
        {
            case 3:
            case 40:
                for (int i = 0; i <= count - 1; ++i)
                {
                    RenderQueue.addImageRegion(50, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, 3005);
                    x -= digitWidth;
                }

                break;

            case 36:
                for (int i = count - 1; i >= 0; --i)
                {
                    RenderQueue.addImageRegion(50, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, 3005);
                    x += digitWidth;
                }
        }
    }

    /**
     * Expects a big-endian short row count followed by four signed bytes per row. On an
     * IOException the trace is printed, and the table is returned as it stands: null if the count
     * could not be read, or partly filled otherwise.
     */
    public byte[][] readByteTable(String sName)
    {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(sName));
        byte[][] table = null;

        try
        {
            short count = stream.readShort();
            table = new byte[count][4];

            for (int i = 0; i < count; i++)
            {
                table[i][0] = stream.readByte();
                table[i][1] = stream.readByte();
                table[i][2] = stream.readByte();
                table[i][3] = stream.readByte();
            }

            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * Same layout as readByteTable, but with four shorts per row.
     */
    public short[][] readShortTable(String sName)
    {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(sName));
        short[][] table = null;

        try
        {
            short count = stream.readShort();
            table = new short[count][4];

            for (int i = 0; i < count; i++)
            {
                table[i][0] = stream.readShort();
                table[i][1] = stream.readShort();
                table[i][2] = stream.readShort();
                table[i][3] = stream.readShort();
            }

            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * The row count is one signed byte, so a file can describe at most 127 rows. Each row's length
     * byte goes through RenderQueue.toUnsigned before its shorts are read. Any exception is
     * printed, and the partial table is returned.
     */
    public short[][] readShortRows(String name)
    {
        InputStream input = this.getClass().getResourceAsStream(name);
        DataInputStream stream = new DataInputStream(input);
        short[][] table = null;

        try
        {
            table = new short[stream.readByte()][];

            for (int i = 0; i < table.length; i++)
            {
                table[i] = new short[RenderQueue.toUnsigned(stream.readByte())];

                for (int j = 0; j < table[i].length; j++)
                    table[i][j] = stream.readShort();
            }

            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return table;
    }

    /**
     * Same layout as readShortRows, but each row holds bytes. spriteRows and the player's part
     * rectangles are loaded this way.
     */
    public byte[][] readByteRows(String name)
    {
        InputStream input = this.getClass().getResourceAsStream(name);
        DataInputStream stream = new DataInputStream(input);
        byte[][] table = null;

        try
        {
            table = new byte[stream.readByte()][];

            for (int i = 0; i < table.length; i++)
            {
                table[i] = new byte[RenderQueue.toUnsigned(stream.readByte())];

                for (int j = 0; j < table[i].length; j++)
                    table[i][j] = stream.readByte();
            }

            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return table;
    }

    /**
     * Draws only pickups not yet taken. Each image holds two frames side by side in its stored
     * width, and animFrame parity picks the left or right half. Depth equals y.
     */
    public void drawSpriteList(short[][] table)
    {
        if (table == null)
            return;

        for (int i = 0; i < table.length; i++)
            if (table[i][5] == 0)
                RenderQueue.addImageRegion(table[i][2], table[i][0], table[i][1], this.animFrame % 2 == 0 ? 0 : table[i][3] / 2, 0, table[i][3] / 2, table[i][4], 36, (byte)0, table[i][1]);
    }

    /**
     * A pickup's hit box uses half its stored width, matching one drawn frame. Once applied, its
     * taken flag stops both drawing and reuse.
     */
    public void applyPickups()
    {
        if (this.triggers == null)
            return;

        for (int index = 0; index < this.triggers.length; index++)
            if (this.triggers[index][5] == 0 && RenderQueue.rectsOverlap(this.player.posX, this.player.posY, this.player.width, this.player.height, this.triggers[index][0], this.triggers[index][1], this.triggers[index][3] / 2, this.triggers[index][4]))
                switch (this.triggers[index][2])
                {
                    case 34:
                        // Health is capped at maxHealth. For example, 90 out of a maximum of 100
                        // becomes 100, not 120.
                        this.player.health = (short)Math.min((int)this.player.maxHealth, this.player.health + 30);
                        this.triggers[index][5] = 1;
                        break;

                    case 35:
                        this.player.health = (short)Math.min((int)this.player.maxHealth, this.player.health + 60);
                        this.triggers[index][5] = 1;
                        break;

                    case 36:
                        // Adds half the cap to the current slot's count, clamped at the cap. For
                        // example, a cap of 60 and a count of 10 becomes 40.
                        this.weapons[this.player.slot][1] = (byte)Math.min((int)this.weapons[this.player.slot][2], this.weapons[this.player.slot][1] + this.weapons[this.player.slot][2] / 2);

                        // The slot in the same column of the other row is refilled as well. For
                        // slots 0 to 2 that is slot + 3, since the else branch always holds for
                        // them.
                        if (this.player.slot - 3 >= 0)
                        {
                            this.weapons[this.player.slot - 3][1] = (byte)Math.min((int)this.weapons[this.player.slot - 3][2], this.weapons[this.player.slot - 3][1] + this.weapons[this.player.slot - 3][2] / 2);
                        }
                        else if (this.player.slot + 3 < 6)
                        {
                            this.weapons[this.player.slot + 3][1] = (byte)Math.min((int)this.weapons[this.player.slot + 3][2], this.weapons[this.player.slot + 3][1] + this.weapons[this.player.slot + 3][2] / 2);
                        }

                        this.triggers[index][5] = 1;
                }
    }

    /**
     * Picks an axis-aligned direction (0, 2, 4 or 6) from the player's centre toward the point.
     * Traced: with a centre of (100, 80), the point (130, 90) has dy 10, which is not below 6, and
     * |dy| is less than |dx| of 30, so the result is 4. The point (103, 82) has |dy| of 2, which
     * is below 6, so it gives 6 because it lies below the centre.
     */
    public byte getFacing(int x, int y)
    {
        byte facing = -1;
        // The centre adds the padding to width and height, and it is measured upward from posY.
        int centerX = this.player.posX + (this.player.width + this.player.padLeft + this.player.padRight) / 2;
        int centerY = this.player.posY - (this.player.height + this.player.padTop + this.player.padBottom) / 2;

        if (Math.abs(y - centerY) < 6)
        {
            facing = y > centerY ? (byte)6 : (byte)2;
        }
        else if (x > centerX)
        {
            if (Math.abs(y - centerY) < Math.abs(x - centerX))
                facing = 4;
            else
                facing = y > centerY ? (byte)6 : (byte)2;
        }
        else if (Math.abs(y - centerY) < Math.abs(x - centerX))
            facing = 0;
        else
            facing = y > centerY ? (byte)6 : (byte)2;

        return facing;
    }

    /**
     * counter is a byte, so it wraps from 127 to -128.
     */
    public void tick()
    {
        this.counter++;
    }

    /**
     * Selects the exit test in checkStage, the enemies, the pickups and the stage data to load. It
     * ranges over 0 to 5, and then -1 after the last exit.
     */
    byte phase = 0;
    MainCanvas game;
    TileScene level;
    Player2 player;
    Hero[] enemies;
    short[][] enemyData;
    byte counter = 1;
    /**
     * Enemy shots use the 11-int layout built by addEntry.
     */
    Vector enemyShots = new Vector();
    Vector projectiles = new Vector();
    static Random random = new Random();
    boolean softKeyPressed = false;
    /**
     * Increases once per paint. Its parity drives two-frame blinking.
     */
    int animFrame;
    byte[][] weapons;
    public static final byte ACTION_SPAWN = 1;
    public static final byte ACTION_HIT = 2;
    public static final byte ACTION_TURRET = 6;
    public static final byte ACTION_MISSILE = 7;
    public static final byte ACTION_BLAST = 8;
    public static final byte ACTION_DROP = 9;
    public static final byte ACTION_SHIELD = 10;
    public static final byte ACTION_BEAM = 11;
    public static final byte ACTION_LASER = 12;
    public static final byte ACTION_BOSS = 13;
    /**
     * Shared by every instance and written by the static addEffect. Step 3 of handleCommand
     * empties it.
     */
    public static Vector tileEffects = new Vector();
    byte[][] tileRows = new byte[][] {};
    /**
     * Loaded in step 6 of handleCommand. drawSpriteRow and the type 8 effect depend on it having
     * been loaded.
     */
    byte[][] spriteRows;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_UP = 1;
    public static final byte DIR_UP_RIGHT = 2;
    public static final byte DIR_RIGHT = 3;
    public static final byte DIR_DOWN_RIGHT = 4;
    public static final byte DIR_DOWN = 5;
    public static final byte STATE_TITLE = 20;
    public static final byte STATE_PLAY = 21;
    public static final byte STATE_PAUSE = 22;
    public static final byte STATE_OVER = 23;
    public static final byte STATE_CLEAR = 24;
    public static final byte STATE_WIN = 25;
    public static final byte ACTION_GRAVITY = 10;
    /**
     * Pickup rows set by loadTiles and marked taken by applyPickups.
     */
    short[][] triggers;
}
