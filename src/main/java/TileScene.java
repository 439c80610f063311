/*
 * Holds one stage's tile map and every object placed on it, and turns them into draw requests each
 * frame. loadStage clears the previous tables, reads the tile grid, sheet names and per-tile flags
 * through loadMap, fills the object tables (rows of shorts, one row per object) and places the
 * camera with followCamera. paint blits the visible tiles from a wrapping off-screen buffer,
 * queues each object kind on RenderQueue, tests stage progress and, in phase 0, moves and draws
 * the enemy sprites. resolveCollision and the tile queries (isWalkable, canStand, blocksShotAt)
 * answer movement questions for actors; a blocking result leaves a push-out coordinate in moveX or
 * moveY. Camera, view size and tile size are static fields, so every caller reads the same values.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScene {
    static final int CANVAS_FILL_SOLID = 0;
    static int viewWidth;
    static int viewHeight;
    /**
     * Static and overwritten: createBuffer sets 16 and each loadMap reads the size from the map
     * file, so 24 holds only until the first TileScene is constructed.
     */
    static byte tileWidth = 24;
    static byte tileHeight = 24;
    /**
     * Flag words from the map file, indexed by the 6-bit tile index; isWalkable tests bit 10,
     * canStand bit 12 and blocksShotAt bit 2 through RenderQueue.isBitSet.
     */
    short[] tileFlags;
    /**
     * One name per tile index, read by loadMap; each stage hands the array to
     * RenderQueue.loadImageSheet right after loading its map.
     */
    String[] tmxImageSheetNames;
    /**
     * Top-left corner of the view in map pixels, shared by every instance and read by renderView,
     * the clamps and spawnEnemies.
     */
    static int cameraX;
    static int cameraY;
    byte pendingMode;
    /**
     * Tile bytes of the loaded map in column-major order, mapSize[0] × mapSize[1] entries; null
     * after unload until loadMap fills it again.
     */
    byte[] tileData;
    /**
     * Set by loadStage; checkGoals compares it with 2.
     */
    byte stage;
    public static GameWorld game;
    boolean dirty;
    /**
     * Rows of x, y and a kind that drawScenery switches on.
     */
    short[][] scenery;
    short[][] houses;
    /**
     * drawTents reads only columns 0 and 1 (x and y).
     */
    short[][] tents;

    public void unload() {
        // Drops the per-stage tables so the next stage can allocate its own, then requests a
        // collection. canStand and blocksShotAt answer true while tileData is null.
        this.leaves = null;
        this.tanks = null;
        this.tents = null;
        this.obstacles = null;
        this.lights = null;
        this.scenery = null;
        this.tileData = null;
        this.houses = null;
        this.drums = null;
        this.depots = null;
        System.gc();
    }

    /**
     * The view size is stored before createBuffer because the buffer is sized from it;
     * createBuffer also forces 16-pixel tiles.
     */
    public TileScene(int width, int height, GameWorld world) {
        this.mapSize = new int[2];
        this.offsetX = 0;
        this.offsetY = 0;
        viewWidth = width;
        viewHeight = height;
        setCamera(0, 0);
        createBuffer();
        game = world;
    }

    /**
     * Sets the camera without clamping; only followCamera and moveCamera clamp it to the map.
     */
    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * unload runs first, so each case starts from null tables, but signs, wires and goals are not
     * cleared there and keep the previous stage's rows unless the case assigns them. An index
     * outside 0..5 loads no map and fills no table. The final followCamera call replaces any
     * camera set with setCamera inside a case, using mapSize from the map just read.
     */
    public void loadStage(int stageIndex) {
        stage = (byte) stageIndex;
        // Makes the next renderView repaint the whole buffer, since the tile data is about to
        // change.
        this.redrawAll = true;
        this.unload();
        this.dirty = false;
        switch (stage) {
            case 0:
                // Depot rows: x, y, state (0 idle, 1 firing, 2 done), hit box offset in 5..6,
                // size in 7..8, counter in 9.
                this.depots = new short[][]{{120, 303, 0, 58, 54, 0, -2, 58, 32, 0, 0}};
                // Tank rows: x, y, a TANK_FRAMES row, an entered flag that tryEnterTank sets to 1,
                // then two columns drawTanks fills from the frame.
                this.tanks = new short[][]{{31, 1472, 10, 0, 0, 0}};
                // Obstacle rows: x, y, the image id drawDecor queues, then the hit box offset in
                // columns 5..6 and size in 7..8 used by resolveBoxes; the first row blocks a 5 × 5
                // box at (313, 180).
                this.obstacles = new short[][]{{297, 180, 81, 40, 56, 16, 0, 5, 5}, {332, 194, 81, 40, 56, 16, 0, 5, 5}, {319, 164, 81, 40, 56, 16, 0, 5, 5}, {279, 208, 81, 40, 56, 16, 0, 5, 5}, {309, 220, 81, 40, 56, 16, 0, 5, 5}, {359, 178, 81, 40, 56, 16, 0, 5, 5}, {359, 220, 81, 40, 56, 16, 0, 5, 5}, {269, 176, 81, 40, 56, 16, 0, 5, 5}, {397, 164, 81, 40, 56, 16, 0, 5, 5}, {429, 216, 81, 40, 56, 16, 0, 5, 5}, {390, 216, 81, 40, 56, 16, 0, 5, 5}, {197, 992, 81, 40, 56, 16, 0, 5, 5}, {300, 1750, 64, 29, 29, 2, -5, 27, 11}};
                // Leaf rows are read by drawLeaves: column 2 picks the image and column 3 the
                // flag.
                this.leaves = game.readShortTable("leafeData.dat");
                this.loadMap("map0.dat");
                System.out.println(tmxImageSheetNames);
                // Must follow loadMap, which is what fills tmxImageSheetNames.
                RenderQueue.loadImageSheet(tmxImageSheetNames, 1);
                this.tents = new short[][]{{416, 1360, 0}, {336, 608, 0}, {64, 320, 0}};
                this.signs = new short[][]{{420, 1316}, {68, 276}};
                // Wire rows: x, y and the number of middle pieces, read by drawWires and by
                // resolveCollision.
                this.wires = new short[][]{{15, 1397, 1}, {191, 1440, 1}, {1, 1057, 1}};
                break;
            case 1:
                this.loadMap("map1.dat");
                RenderQueue.loadImageSheet(tmxImageSheetNames, 1);
                this.houses = new short[][]{{160, 736}, {160, 464}, {848, 80}};
                // Drum rows: x, y and a state column; drawDrums and resolveCollision read it, and
                // only state 0 blocks.
                this.drums = new short[][]{{300, 818, 0, 0, 50}, {94, 151, 0, 0, 50}, {518, 530, 0, 0, 50}, {534, 520, 0, 0, 50}, {550, 520, 0, 0, 50}, {566, 520, 0, 0, 50}, {334, 756, 0, 0, 50}, {720, 242, 0, 0, 50}, {736, 242, 0, 0, 50}};
                this.depots = new short[][]{{2, 177, 0, 58, 54, 0, -2, 58, 32, 0, 0}, {697, 59, 0, 58, 54, 0, -2, 58, 32, 0, 0}, {867, 145, 0, 58, 54, 0, -2, 58, 32, 0, 0}, {527, 362, 0, 58, 54, 0, -2, 58, 32, 0, 0}};
                this.obstacles = new short[][]{{608, 465, 7, 16, 24, 0, 0, 16, 18}, {593, 465, 7, 16, 24, 0, 0, 16, 18}, {482, 465, 7, 16, 24, 0, 0, 16, 18}, {498, 465, 7, 16, 24, 0, 0, 16, 18}, {452, 280, 7, 16, 24, 0, 0, 16, 18}, {480, 271, 7, 16, 24, 0, 0, 16, 18}, {480, 283, 7, 16, 24, 0, 0, 16, 18}, {480, 401, 7, 16, 24, 0, 0, 16, 18}, {496, 401, 7, 16, 24, 0, 0, 16, 18}, {480, 413, 7, 16, 24, 0, 0, 16, 18}, {482, 477, 7, 16, 24, 0, 0, 16, 18}, {609, 46, 7, 16, 24, 0, 0, 16, 18}, {609, 58, 7, 16, 24, 0, 0, 16, 18}, {593, 46, 7, 16, 24, 0, 0, 16, 18}, {689, 593, 7, 16, 24, 0, 0, 16, 18}, {705, 584, 7, 16, 24, 0, 0, 16, 18}, {704, 596, 7, 16, 24, 0, 0, 16, 18}, {833, 440, 7, 16, 24, 0, 0, 16, 18}, {833, 453, 7, 16, 24, 0, 0, 16, 18}, {817, 453, 7, 16, 24, 0, 0, 16, 18}, {833, 489, 7, 16, 24, 0, 0, 16, 18}, {631, 268, 7, 16, 24, 0, 0, 16, 18}, {632, 282, 7, 16, 24, 0, 0, 16, 18}, {633, 401, 7, 16, 24, 0, 0, 16, 18}, {891, 325, 8, 79, 45, 0, 0, 79, 30}, {288, 801, 9, 93, 46, 0, 0, 93, 30}, {362, 887, 82, 48, 64, 16, 0, 16, 16}, {522, 885, 82, 48, 64, 16, 0, 16, 16}, {64, 888, 82, 48, 64, 16, 0, 16, 16}, {2, 888, 82, 48, 64, 16, 0, 16, 16}, {104, 631, 82, 48, 64, 16, 0, 16, 16}, {4, 712, 82, 48, 64, 16, 0, 16, 16}, {9, 341, 82, 48, 64, 16, 0, 16, 16}, {88, 342, 82, 48, 64, 16, 0, 16, 16}, {169, 342, 82, 48, 64, 16, 0, 16, 16}, {248, 343, 82, 48, 64, 16, 0, 16, 16}, {328, 343, 82, 48, 64, 16, 0, 16, 16}, {409, 344, 82, 48, 64, 16, 0, 16, 16}, {199, 86, 82, 48, 64, 16, 0, 16, 16}, {360, 86, 82, 48, 64, 16, 0, 16, 16}, {457, 86, 82, 48, 64, 16, 0, 16, 16}, {728, 727, 82, 48, 64, 16, 0, 16, 16}, {789, 727, 82, 48, 64, 16, 0, 16, 16}, {52, 741, 64, 29, 29, 2, -5, 27, 24}, {26, 741, 64, 29, 29, 2, -5, 27, 24}, {0, 741, 64, 29, 29, 2, -5, 27, 24}, {624, 745, 64, 29, 29, 2, -5, 27, 24}, {624, 770, 64, 29, 29, 2, -5, 27, 24}, {626, 795, 64, 29, 29, 2, -5, 27, 24}, {627, 820, 64, 29, 29, 2, -5, 27, 24}, {627, 845, 64, 29, 29, 2, -5, 27, 24}, {628, 870, 64, 29, 29, 2, -5, 27, 24}, {514, 466, 64, 29, 29, 2, -5, 27, 24}, {568, 467, 64, 29, 29, 2, -5, 27, 24}, {540, 467, 64, 29, 29, 2, -5, 27, 24}, {478, 300, 64, 29, 29, 2, -5, 27, 24}, {479, 324, 64, 29, 29, 2, -5, 27, 24}, {479, 350, 64, 29, 29, 2, -5, 27, 24}, {478, 379, 64, 29, 29, 2, -5, 27, 24}, {628, 309, 64, 29, 29, 2, -5, 27, 24}, {630, 329, 64, 29, 29, 2, -5, 27, 24}, {629, 352, 64, 29, 29, 2, -5, 27, 24}, {631, 377, 64, 29, 29, 2, -5, 27, 24}, {81, 753, 40, 14, 61, 4, 0, 6, 6}, {241, 752, 40, 14, 61, 4, 0, 6, 6}, {418, 752, 40, 14, 61, 4, 0, 6, 6}, {74, 278, 40, 14, 61, 4, 0, 6, 6}, {214, 279, 40, 14, 61, 4, 0, 6, 6}, {342, 279, 40, 14, 61, 4, 0, 6, 6}, {468, 278, 40, 14, 61, 4, 0, 6, 6}, {618, 280, 40, 14, 61, 4, 0, 6, 6}, {753, 281, 40, 14, 61, 4, 0, 6, 6}, {894, 281, 40, 14, 61, 4, 0, 6, 6}};
                this.scenery = game.readShortRows("roofData.dat");
                this.signs = new short[][]{{190, 690}, {882, 34}, {198, 417}};
                break;
            case 2:
            // Stages 2 and 4 share the same map and tables.
            case 4:
                this.loadMap("map2.dat");
                RenderQueue.loadImageSheet(tmxImageSheetNames, 1);
                setCamera(0, 260);
                this.scenery = new short[][]{{240, 464, 1}, {464, 272, 2}, {624, 128, 2}, {256, 96, 2}, {176, 96, 2}, {0, 128, 2}, {160, 272, 3}, {0, 272, 3}, {624, 240, 3}, {544, 240, 3}, {464, 95, 2}, {544, 95, 2}, {336, 96, 7}, {156, 346, 17}, {175, 201, 17}, {237, 201, 17}, {414, 201, 17}, {529, 200, 17}, {628, 201, 17}, {670, 345, 17}, {471, 345, 17}, {547, 73, 17}, {677, 30, 17}, {733, 35, 17}, {15, 343, 18}, {139, 344, 18}, {248, 69, 18}, {547, 342, 18}, {619, 340, 18}, {460, 344, 18}, {312, 200, 18}, {16, 196, 18}, {444, 198, 18}};
                this.obstacles = new short[][]{{38, 467, 82, 48, 64, 16, 0, 16, 16}, {152, 468, 82, 48, 64, 16, 0, 16, 16}, {393, 467, 82, 48, 64, 16, 0, 16, 16}, {504, 468, 82, 48, 64, 16, 0, 16, 16}, {614, 467, 82, 48, 64, 16, 0, 16, 16}, {711, 467, 82, 48, 64, 16, 0, 16, 16}, {135, 227, 82, 48, 64, 16, 0, 16, 16}, {40, 227, 82, 48, 64, 16, 0, 16, 16}, {40, 83, 82, 48, 64, 16, 0, 16, 16}, {137, 83, 82, 48, 64, 16, 0, 16, 16}, {728, 99, 82, 48, 64, 16, 0, 16, 16}, {728, 243, 82, 48, 64, 16, 0, 16, 16}, {83, 80, 10, 56, 24, 0, 0, 56, 19}, {661, 65, 10, 56, 24, 0, 0, 56, 19}, {604, 404, 8, 79, 45, 0, 0, 79, 30}, {370, 355, 7, 16, 24, 0, 0, 16, 18}, {354, 355, 7, 16, 24, 0, 0, 16, 18}, {4, 209, 7, 16, 24, 0, 0, 16, 18}, {405, 243, 7, 16, 24, 0, 0, 16, 18}, {405, 255, 7, 16, 24, 0, 0, 16, 18}, {370, 331, 7, 16, 24, 0, 0, 16, 18}, {354, 331, 7, 16, 24, 0, 0, 16, 18}, {370, 343, 7, 16, 24, 0, 0, 16, 18}, {354, 343, 7, 16, 24, 0, 0, 16, 18}, {678, 360, 40, 14, 61, 4, 0, 6, 6}, {536, 360, 40, 14, 61, 4, 0, 6, 6}, {386, 361, 40, 14, 61, 4, 0, 6, 6}, {223, 359, 40, 14, 61, 4, 0, 6, 6}, {77, 360, 40, 14, 61, 4, 0, 6, 6}, {361, 383, 64, 29, 29, 2, -5, 27, 24}, {364, 408, 64, 29, 29, 2, -5, 27, 24}, {350, 424, 64, 29, 29, 2, -5, 27, 24}, {337, 436, 64, 29, 29, 2, -5, 27, 24}, {336, 453, 64, 29, 29, 2, -5, 27, 24}, {336, 476, 64, 29, 29, 2, -5, 27, 24}};
                this.houses = new short[][]{{80, 336}, {320, 64}, {464, 64}, {704, 332}};
                this.drums = new short[][]{{107, 152, 0, 0, 50}, {142, 152, 0, 0, 50}, {92, 176, 0, 0, 50}, {123, 176, 0, 0, 50}, {158, 176, 0, 0, 50}};
                this.depots = new short[][]{{26, 66, 0, 58, 54, 0, -2, 58, 32, 0, 0}, {3, 252, 0, 58, 54, 0, -2, 58, 32, 0, 0}};
                this.signs = new short[][]{{114, 306}};
                // Goal rows: x, y, a state that checkGoals sets to -1, then hit box offset in 5..6
                // and size in 7..8; this one is a 15 × 20 box at (368, 68).
                this.goals = new short[][]{{368, 68, 100, 15, 27, 0, 0, 15, 20}};
                break;
            case 3:
                this.loadMap("map3.dat");
                RenderQueue.loadImageSheet(tmxImageSheetNames, 1);
                setCamera(0, 500);
                this.scenery = new short[][]{{352, 471, 6}, {176, 471, 6}, {769, 151, 6}, {480, 312, 6}, {480, 474, 11}, {64, 319, 11}, {152, 144, 9}, {736, 144, 9}, {510, 83, 16}, {577, 83, 16}, {720, 83, 16}, {785, 83, 16}, {367, 83, 16}, {301, 83, 16}, {95, 83, 16}};
                this.signs = new short[][]{{66, 99}, {806, 99}};
                this.goals = new short[][]{{399, 263, 100, 15, 27, 0, 0, 15, 20}};
                this.depots = new short[][]{{610, 496, 0, 58, 54, 0, -2, 58, 32, 0, 0}, {774, 495, 0, 58, 54, 0, -2, 58, 32, 0, 0}};
                this.drums = new short[][]{{329, 265, 0, 0, 50}, {331, 280, 0, 0, 50}, {333, 299, 0, 0, 50}, {772, 255, 0, 0, 50}, {797, 261, 0, 0, 50}, {482, 374, 0, 0, 50}, {527, 376, 0, 0, 50}, {510, 409, 0, 0, 50}};
                break;
            case 5:
                // Stage 5 fills drums, signs and goals before loadMap; the order has no effect
                // because loadMap changes only tile data, tile sizes, flags and sheet names.
                this.drums = new short[][]{{208, 408, 0, 0, 50}, {224, 408, 0, 0, 50}, {240, 408, 0, 0, 50}, {256, 408, 0, 0, 50}, {273, 1017, 0, 0, 50}, {289, 1017, 0, 0, 50}, {305, 1017, 0, 0, 50}, {321, 1018, 0, 0, 50}};
                this.signs = new short[][]{{455, 677}, {552, 471}};
                this.goals = new short[][]{{52, 102, 100, 15, 27, 0, 0, 15, 20}, {51, 276, 100, 15, 27, 0, 0, 15, 20}, {49, 1028, 100, 15, 27, 0, 0, 15, 20}, {545, 1027, 100, 15, 27, 0, 0, 15, 20}, {545, 773, 100, 15, 27, 0, 0, 15, 20}, {50, 469, 100, 15, 27, 0, 0, 15, 20}};
                this.loadMap("map4.dat");
                RenderQueue.loadImageSheet(tmxImageSheetNames, 1);
                setCamera(0, 500);
                this.scenery = new short[][]{{48, 1080, 6}, {497, 1080, 6}, {272, 1288, 6}, {272, 728, 6}, {272, 1080, 6}, {48, 520, 6}, {304, 520, 6}, {512, 520, 6}, {208, 328, 6}, {272, 152, 6}, {400, 152, 6}, {48, 1209, 11}, {544, 1209, 12}, {272, 841, 11}, {448, 377, 12}, {112, 1281, 10}, {432, 1281, 10}, {160, 1073, 10}, {384, 1073, 10}, {528, 145, 10}, {363, 816, 9}, {121, 721, 9}, {471, 145, 9}, {183, 321, 9}, {112, 81, 16}, {240, 81, 16}, {112, 257, 16}, {240, 257, 16}, {176, 450, 16}, {480, 449, 16}, {160, 657, 16}, {272, 658, 16}, {208, 1217, 16}, {272, 1218, 16}, {319, 1218, 16}, {384, 1218, 16}, {80, 1009, 16}, {192, 1009, 16}, {400, 1010, 16}, {512, 1010, 16}};
                break;
            default:
                break;
        }

        // Centres on game.player's position and direction as they stand when loadStage runs.
        this.followCamera(game.player.posX, game.player.posY);
    }

    /**
     * Jumps straight to the target, unlike moveCamera. Direction 0 with targetX 500 gives cameraX
     * 370 before clamping. max(…, 0) is applied before min(…, map width − view width), so on a map
     * narrower than the view the result is negative. Directions other than 0, 2, 4 and 6 keep the
     * previous offsets. Every result is cast to short.
     */
    public void followCamera(int targetX, int targetY) {
        // The player's facing direction decides where it sits inside the view.
        switch (game.player.dir) {
            case 0:
                this.offsetX = 130;
                this.offsetY = 140;
                break;
            case 2:
                this.offsetX = 80;
                this.offsetY = 180;
                break;
            case 4:
                this.offsetX = 30;
                this.offsetY = 140;
                break;
            case 6:
                this.offsetX = 80;
                this.offsetY = 80;
                break;
            default:
                break;
        }

        cameraX = (short) (targetX - offsetX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, this.mapSize[0] * tileWidth - viewWidth);
        cameraY = (short) (targetY - offsetY);
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, this.mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * A null table draws nothing. Kinds 0..5 cut a region (x, y, w, h) from image 74 using
     * frames[kind]; kinds 6 and 9 queue two images; 15 and 16 animate; 13, 14 and any other kind
     * draw nothing.
     */
    public void drawScenery(short[][] rows) {
        if (rows != null) {
            byte[][] frames = new byte[][]{{0, 0, 96, 16}, {0, 16, 96, 16}, {0, 0, 80, 16}, {0, 16, 80, 16}, {96, 0, 16, 16}, {96, 16, 16, 16}};

            for (int i = 0; i < rows.length; ++i) {
                switch (rows[i][2]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // The last argument is y + 50 + kind: for {240, 464, 1} the piece goes to
                        // y 466 and the value is 515.
                        RenderQueue.addImageBytes(74, rows[i][0], rows[i][1] + 2, frames[rows[i][2]], 36, (byte) 0, rows[i][1] + 50 + rows[i][2]);
                        break;
                    case 6:
                        RenderQueue.addImage(55, rows[i][0], rows[i][1], 36, (byte) 1, rows[i][1] + 50);
                        RenderQueue.addImage(59, rows[i][0], rows[i][1] + 30, 36, (byte) 1, 5);
                        break;
                    case 7:
                        RenderQueue.addImage(73, rows[i][0], rows[i][1] + 2, 36, (byte) 1, rows[i][1] + 20);
                        break;
                    case 8:
                        RenderQueue.addImage(73, rows[i][0], rows[i][1] + 2, 36, (byte) 0, rows[i][1] + 20);
                        break;
                    case 9:
                        RenderQueue.addImage(58, rows[i][0], rows[i][1], 36, (byte) 1, rows[i][1] + 50);
                        RenderQueue.addImage(60, rows[i][0] + 7, rows[i][1], 36, (byte) 1, 5);
                        break;
                    case 10:
                        RenderQueue.addImage(56, rows[i][0], rows[i][1], 36, (byte) 1, 3000);
                        break;
                    case 11:
                        RenderQueue.addImage(57, rows[i][0], rows[i][1], 36, (byte) 0, 3000);
                        break;
                    case 12:
                        // Runs on into the shared break, so kind 12 queues only this one image.
                        RenderQueue.addImage(57, rows[i][0], rows[i][1], 36, (byte) 1, 3000);
                    case 13:
                    case 14:
                    default:
                        break;
                    case 15:
                    case 16:
                        // animFrame % 3 × 16 steps the source x through 0, 16 and 32, one 16 × 16
                        // frame per tick.
                        RenderQueue.addImageRegion(89, rows[i][0], rows[i][1], game.animFrame % 3 * 16, 0, 16, 16, 36, (byte) 0, 3000);
                        break;
                    case 17:
                        RenderQueue.addImage(18, rows[i][0], rows[i][1], 36, (byte) 0, 50);
                        break;
                    case 18:
                        RenderQueue.addImage(19, rows[i][0], rows[i][1], 36, (byte) 0, 50);
                }
            }
        }
    }

    /**
     * Tiles are blitted straight onto graphics, while every object is only queued on RenderQueue.
     * checkStageProgress runs on each paint, so the stage walls are tested once per frame. Enemies
     * update only in phase 0 and only while cameraY exceeds mapSize[1] × tileWidth − 2 ×
     * viewHeight; for 80 rows of 24 pixels and a 320-pixel view the threshold is 1280.
     */
    public void paint(Graphics graphics) {
        this.renderView(graphics, cameraX, cameraY);
        this.drawSigns();
        this.drawDepots();
        this.drawTanks();
        drawTents(this.tents);
        this.drawWires(this.wires);
        this.drawLights(this.lights);
        this.drawLeaves(this.leaves);
        this.drawDrums(this.drums);
        this.drawDecor(this.obstacles);
        drawHouses(this.houses);
        this.drawGoals();
        if (game.phase == 0) {
            // Ten copies of image 75, 96 pixels apart, cover x 0..864 at y 1791.
            for (int i = 0; i < 10; ++i) {
                RenderQueue.addImage(75, i * 96, 1791, 36, (byte) 0, 5);
            }
        }

        this.checkStageProgress();
        if (game.phase == 0 && cameraY > this.mapSize[1] * tileWidth - viewHeight * 2) {
            this.updateEnemies();
            this.drawEnemies();
        }

        this.drawScenery(this.scenery);
    }

    /**
     * The base piece (image 23) is always queued with the value 10; only the top piece depends on
     * the player.
     */
    public static void drawHouses(short[][] rows) {
        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                RenderQueue.addImage(23, rows[i][0], rows[i][1], 36, (byte) 0, 10);
                // The top piece is drawn only while the player's previous position is off the 80 ×
                // 32 area that starts 10 pixels above the house.
                if (!RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 8, rows[i][0], rows[i][1] - 10, 80, 32)) {
                    RenderQueue.addImage(24, rows[i][0], rows[i][1] - 10, 36, (byte) 0, rows[i][1]);
                }
            }

        }
    }

    /**
     * frames rows are (x, y, w, h) on image 79. frames[1] (32 × 48) above frames[5] (32 × 23)
     * gives the same 71-pixel height as frames[0]. While the player's width × 8 box overlaps the
     * 32 × 49 area at the tent's origin, frames[0] alone is drawn with the value 10; otherwise the
     * top half uses 2000. The two 16 × 16 side pieces sit at x − 16 and x + 32, 62 pixels above y,
     * and the right one gets flag 1.
     */
    public static void drawTents(short[][] rows) {
        if (rows != null) {
            byte[][] frames = new byte[][]{{0, 0, 32, 71}, {32, 0, 32, 48}, {64, 0, 16, 16}, {71, 16, 8, 9}, {16, 71, 32, 9}, {32, 48, 32, 23}};
            int count = rows.length;

            for (int i = 0; i < count; ++i) {
                RenderQueue.addImageBytes(79, rows[i][0], rows[i][1], frames[4], 36, (byte) 0, 10);
                RenderQueue.addImageBytes(79, rows[i][0] - 16, rows[i][1] - 80 + 16 + 2, frames[2], 36, (byte) 0, 2000);
                RenderQueue.addImageBytes(79, rows[i][0] + 32, rows[i][1] - 80 + 16 + 2, frames[2], 36, (byte) 1, 2000);
                if (RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 8, rows[i][0], rows[i][1], 32, 49)) {
                    RenderQueue.addImageBytes(79, rows[i][0], rows[i][1] - 9, frames[0], 36, (byte) 0, 10);
                } else {
                    RenderQueue.addImageBytes(79, rows[i][0], rows[i][1] - 9 - 23, frames[1], 36, (byte) 0, 2000);
                    RenderQueue.addImageBytes(79, rows[i][0], rows[i][1] - 9, frames[5], 36, (byte) 0, 10);
                }
            }
        }
    }

    /**
     * Uses the same per-direction offsets as followCamera, but takes the direction from actor and
     * eases towards the target.
     */
    public void moveCamera(int targetX, int targetY, Actor actor) {
        switch (actor.dir) {
            case 0:
                this.offsetX = 130;
                this.offsetY = 140;
                break;
            case 2:
                this.offsetX = 80;
                this.offsetY = 180;
                break;
            case 4:
                this.offsetX = 30;
                this.offsetY = 140;
                break;
            case 6:
                this.offsetX = 80;
                this.offsetY = 80;
                break;
            default:
                break;
        }

        // Scroll at most 15 pixels per call towards the target.
        if (Math.abs(targetX - (cameraX + offsetX)) <= 15) {
            cameraX = targetX - offsetX;
        } else {
            // Example with offsetX 80, cameraX 100, targetX 300: the gap 120 is over 15 and 300 −
            // 100 > 80, so cameraX becomes 115; the second test then sees 185 and does not step
            // back.
            if (targetX - cameraX > offsetX) {
                cameraX += 15;
            }

            if (targetX - cameraX < offsetX) {
                cameraX -= 15;
            }
        }

        // Same clamp order as followCamera: max with 0 first, then min with the map width.
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, this.mapSize[0] * tileWidth - viewWidth);
        // A single signed test: a gap of +20 steps down 15 and −20 steps up 15, while a gap within
        // ±15 snaps exactly.
        if (Math.abs(targetY - cameraY - offsetY) > 15) {
            if (targetY - cameraY - offsetY >= 15) {
                cameraY += 15;
            } else {
                cameraY -= 15;
            }
        } else {
            cameraY = (short) (targetY - offsetY);
        }

        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, this.mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * Points off the map (tileAt gives −1) count as walkable; otherwise bit 10 of the tile's flags
     * decides.
     */
    public boolean isWalkable(int x, int y) {
        return this.tileAt(x, y) == -1 || RenderQueue.isBitSet(this.tileFlags[extractTileIndex(this.tileAt(x, y))], (byte) 10);
    }

    /**
     * x, y, width and height are the proposed box. For directions 0 and 4 the blocking edge goes
     * to moveY and actor.posY is copied to moveX; for 2 and 6 the edge goes to moveX and
     * actor.posX to moveY. An overlap with any other direction does not block, and the check moves
     * on.
     */
    public boolean resolveCollision(int x, int y, int width, int height, Actor actor) {
        // Blockers are tested in order: signs, tanks, wires, obstacles,
        // depots, drums. The first overlap returns false with the push-out stored; true means
        // nothing blocked.
        if (this.signs != null) {
            // The loop stops once the player is in state 9, which a sign hit sets, so a sign fires
            // once until the state changes. Direction 6 has no case here and leaves moveX and
            // moveY as they were.
            for (int i = 0; i < this.signs.length && game.player.state != 9; ++i) {
                if (RenderQueue.rectsOverlap(x, y, width, height, this.signs[i][0], this.signs[i][1], 24, 16)) {
                    switch (actor.dir) {
                        case 0:
                            this.moveY = this.signs[i][0] + 24 + 1;
                            this.moveX = actor.posY;
                            break;
                        case 2:
                            this.moveX = this.signs[i][1] + 8 + 1;
                            this.moveY = actor.posX;
                            break;
                        case 4:
                            this.moveY = this.signs[i][0] - width - 1;
                            this.moveX = actor.posY;
                            break;
                        default:
                            break;
                    }

                    // Besides blocking, a sign hit switches the canvas to the weapon choice scene,
                    // clears softKeyPressed and recentres the camera on the player.
                    MainCanvas.setScene(MainCanvas.SCENE_WEAPON_CHOICE);
                    game.player.setState((byte) 9);
                    game.softKeyPressed = false;
                    this.followCamera(game.player.posX, game.player.posY);
                    this.blocked = true;
                    return false;
                }
            }
        }

        if (this.tanks != null) {
            for (int i = 0; i < this.tanks.length; ++i) {
                // TANK_FRAMES column 0 shifts the tank's 38 × 33 box in x and column 3 shifts it
                // in y. Frame 10 gives offsets 0 and -2. Only tanks whose column 3 is still 0
                // block.
                int[] info = this.getTankFrame(this.tanks[i][2]);
                if (this.tanks[i][3] == 0 && RenderQueue.rectsOverlap(x, y, width, height, this.tanks[i][0] + info[0], this.tanks[i][1] + info[3], 38, 33)) {
                    switch (actor.dir) {
                        case 0:
                            // Example: the stage 0 tank at (31, 1472) on frame 10 has its box at
                            // (31, 1470), and direction 0 gives moveY 70.
                            this.moveY = this.tanks[i][0] + info[0] + 38 + 1;
                            this.moveX = actor.posY;
                            return false;
                        case 2:
                            this.moveX = this.tanks[i][1] + info[3] + 8 + 1;
                            this.moveY = actor.posX;
                            return false;
                        case 4:
                            this.moveY = this.tanks[i][0] + info[0] - width - 1;
                            this.moveX = actor.posY;
                            return false;
                        case 6:
                            this.moveX = this.tanks[i][1] + info[3] - 33 - 1;
                            this.moveY = actor.posX;
                            return false;
                        default:
                            break;
                    }
                }
            }
        }

        if (this.wires != null) {
            for (int i = 0; i < this.wires.length; ++i) {
                // A wire with n middle pieces blocks 48 + 48n pixels. With n = 1 that is 96,
                // matching the end pieces drawn at x and x + 72 by drawWires.
                if (RenderQueue.rectsOverlap(x, y, width, height, this.wires[i][0], this.wires[i][1], 48 + this.wires[i][2] * 48, 24)) {
                    switch (actor.dir) {
                        case 0:
                            this.moveY = this.wires[i][0] + 48 + this.wires[i][2] * 48 + 1;
                            this.moveX = actor.posY;
                            return false;
                        case 2:
                            // Directions 2 and 6 push by the caller's height and by a fixed 25,
                            // the 24-pixel wire height plus 1.
                            this.moveX = this.wires[i][1] + height + 1;
                            this.moveY = actor.posX;
                            return false;
                        case 4:
                            this.moveY = this.wires[i][0] - 1 - width;
                            this.moveX = actor.posY;
                            return false;
                        case 6:
                            this.moveX = this.wires[i][1] - 25;
                            this.moveY = actor.posX;
                            return false;
                        default:
                            break;
                    }
                }
            }
        }

        // Obstacles and depots share resolveBoxes, obstacles first, so an overlap with both
        // reports the obstacle.
        if (!this.resolveBoxes(actor, this.obstacles, x, y, width, height)) {
            return false;
        }
        if (!this.resolveBoxes(actor, this.depots, x, y, width, height)) {
            return false;
        }
        if (this.drums != null) {
            for (int i = 0; i < this.drums.length; ++i) {
                // Only drums whose state column is 0 block.
                if (RenderQueue.rectsOverlap(x, y, width, height, this.drums[i][0], this.drums[i][1], 16, 8) && this.drums[i][2] == 0) {
                    switch (actor.dir) {
                        case 0:
                            this.moveY = this.drums[i][0] + 16 + 1;
                            this.moveX = actor.posY;
                            return false;
                        case 2:
                            this.moveX = this.drums[i][1] + 9;
                            this.moveY = actor.posX;
                            return false;
                        case 4:
                            this.moveY = this.drums[i][0] - 1 - 10;
                            this.moveX = actor.posY;
                            return false;
                        case 6:
                            this.moveX = this.drums[i][1] - 9;
                            this.moveY = actor.posX;
                            return false;
                        default:
                            break;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns true when boxes is null or nothing overlaps. Example obstacle {297, 180, 81, 40, 56,
     * 16, 0, 5, 5}: the box is 5 × 5 at (313, 180); direction 0 gives moveY 319 and direction 6
     * gives moveX 174. Direction 4 subtracts game.player.width, not the width argument.
     */
    public boolean resolveBoxes(Actor actor, short[][] boxes, int x, int y, int width, int height) {
        if (boxes != null) {
            int count = boxes.length;
            // Columns 5..8 hold the hit box offset and size.
            for (int i = 0; i < count; ++i) {
                if (RenderQueue.rectsOverlap(x, y, width, height, boxes[i][0] + boxes[i][5], boxes[i][1] + boxes[i][6], boxes[i][7], boxes[i][8])) {
                    switch (actor.dir) {
                        case 0:
                            this.moveY = boxes[i][0] + boxes[i][5] + boxes[i][7] + 1;
                            this.moveX = actor.posY;
                            return false;
                        case 2:
                            this.moveX = boxes[i][1] + height + 1 + boxes[i][6];
                            this.moveY = actor.posX;
                            return false;
                        case 4:
                            this.moveY = boxes[i][0] + boxes[i][5] - game.player.width - 1;
                            this.moveX = actor.posY;
                            return false;
                        case 6:
                            this.moveX = boxes[i][1] - boxes[i][8] - 1 + boxes[i][6];
                            this.moveY = actor.posX;
                            return false;
                        default:
                            break;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * True with no map loaded, during the walk-in scene, off the map, or where bit 12 of the
     * tile's flags is set.
     */
    public boolean canStand(int x, int y) {
        if (this.tileData == null) {
            return true;
        } else if (MainCanvas.currentScene == MainCanvas.SCENE_WALK_IN) {
            return true;
        } else {
            return this.tileAt(x, y) == -1 || RenderQueue.isBitSet(this.tileFlags[extractTileIndex(this.tileAt(x, y))], (byte) 12);
        }
    }

    public boolean blocksShotAt(int x, int y) {
        // With no map loaded every point blocks. Otherwise bit 2 of the tile flags decides.
        if (this.tileData == null) {
            return true;
        } else {
            return this.tileAt(x, y) == -1 || RenderQueue.isBitSet(this.tileFlags[extractTileIndex(this.tileAt(x, y))], (byte) 2);
        }
    }

    // Tiles are stored column by column.
    private byte tileAt(int x, int y) {
        // With 16-pixel tiles and 100 rows, (40, 70) is column 2, row 4, index 204. Only the
        // combined index is range-checked, and a stored byte 0xFF also comes back as −1.
        int index = x / tileWidth * this.mapSize[1] + y / tileHeight;
        if (index >= 0 && index < this.tileData.length) {
            return this.tileData[index];
        }
        return -1;
    }

    // Tile byte layout: bits 6-7 rotation, bit 6 flip, bits 0-5 tile index.
    public static int extractRotation(int tile) {
        // Works on a sign-extended byte too: −64 (0xC0) >> 6 is −1, and & 3 gives 3.
        return tile >> 6 & 3;
    }

    public static int extractFlip(int tile) {
        // For 0x40, the shift left gives 0x80, the shift right by 7 gives 1, and the result is 1.
        return tile << 1 >> 7 & 1;
    }

    public static int extractTileIndex(int tile) {
        return tile & 0x3f;
    }

    /**
     * Reads an unsigned byte column count, an unsigned byte row count, signed bytes for tile width
     * and height (these overwrite the static sizes), columns × rows tile bytes, a short count,
     * then count records of a length byte, the name bytes and a short flag word. On IOException
     * the trace is printed and the fields keep whatever was read so far. The stream is closed in
     * every case.
     */
    public void loadMap(String path) {
        this.tileData = null;
        this.tileFlags = null;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        try {
            this.mapSize[0] = RenderQueue.toUnsigned(stream.readByte());
            this.mapSize[1] = RenderQueue.toUnsigned(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // Each dimension comes from an unsigned byte, so a map holds at most 255 × 255 tiles.
            this.tileData = new byte[this.mapSize[0] * this.mapSize[1]];
            stream.readFully(this.tileData);
            short count = stream.readShort();
            this.tmxImageSheetNames = new String[count];
            this.tileFlags = new short[count];

            for (int i = 0; i < count; ++i) {
                byte[] nameBytes = new byte[stream.readByte()];
                stream.readFully(nameBytes);
                // Uses the platform's default character encoding.
                this.tmxImageSheetNames[i] = new String(nameBytes);
                this.tileFlags[i] = stream.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Off-screen tile buffer used as a ring: map pixel (x, y) lives at (x mod bufferWidth, y mod
     * bufferHeight).
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    boolean redrawAll;
    /**
     * The inclusive tile range last painted into the buffer; renderView compares it with the
     * current range to find the strips it must paint.
     */
    int drawnStartCol;
    int drawnStartRow;
    int drawnEndCol;
    int drawnEndRow;

    /**
     * Runs once per instance. It rounds view + two tiles down to a multiple of 16, so a 240 × 320
     * view gives a 272 × 352 buffer, 17 × 22 tiles. The mask rounds correctly only while the tile
     * size is a power of two.
     */
    void createBuffer() {
        if (this.buffer == null) {
            this.redrawAll = true;
            tileWidth = 16;
            tileHeight = 16;
            this.bufferWidth = viewWidth + tileWidth * 2 & ~(tileWidth - 1);
            this.bufferHeight = viewHeight + tileHeight * 2 & ~(tileHeight - 1);
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        }

    }

    /**
     * Positions are in map coordinates, hence the added camera. Anchor 20 is TOP|LEFT, which puts
     * buffer pixel (srcX, srcY) at view offset (destX, destY). The clip returns to the whole view
     * afterwards.
     */
    void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX + cameraX, destY + cameraY, width, height);
        graphics.drawImage(this.buffer, destX + cameraX - srcX, destY + cameraY - srcY, 20);
        graphics.setClip(cameraX, cameraY, viewWidth, viewHeight);
    }

    // The off-screen buffer wraps around; only newly exposed tile rows and columns are redrawn.
    void renderView(Graphics graphics, int viewX, int viewY) {
        Graphics bufferGraphics = this.buffer.getGraphics();
        // With 16-pixel tiles and a 240 × 320 view, viewX 100 gives columns 6..22, 17 in all,
        // exactly the width of a 272-pixel buffer.
        int startCol = viewX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = viewY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
        if (this.redrawAll) {
            this.redrawAll = false;
            this.renderTiles(bufferGraphics, startCol, startRow, endCol, endRow);
            this.drawnStartCol = startCol;
            this.drawnStartRow = startRow;
            this.drawnEndCol = endCol;
            this.drawnEndRow = endRow;
        }

        // If the start column moved right, the columns after the old end are painted; if it moved
        // left, those before the old start. After a full redraw the ranges already match, so no
        // strip is painted.
        if (this.drawnStartCol != startCol) {
            int from;
            int to;
            if (this.drawnStartCol < startCol) {
                from = this.drawnEndCol + 1;
                to = endCol;
            } else {
                from = startCol;
                to = this.drawnStartCol - 1;
            }

            this.renderTiles(bufferGraphics, from, startRow, to, endRow);
            this.drawnStartCol = startCol;
            this.drawnEndCol = endCol;
        }

        // Rows are painted after the columns and over the new column range, so the corner the two
        // strips share is included.
        if (this.drawnStartRow != startRow) {
            int from;
            int to;
            if (this.drawnStartRow < startRow) {
                from = this.drawnEndRow + 1;
                to = endRow;
            } else {
                from = startRow;
                to = this.drawnStartRow - 1;
            }

            this.renderTiles(bufferGraphics, startCol, from, endCol, to);
            this.drawnStartRow = startRow;
            this.drawnEndRow = endRow;
        }

        // wrapX ≤ srcX means the view crosses the buffer's right edge. Example: viewX 100, width
        // 240, buffer 272 give srcX 100 and wrapX 68, so the first 172 pixels come from buffer x
        // 100..271 and the last 68 from x 0..67.
        int srcX = viewX % this.bufferWidth;
        int srcY = viewY % this.bufferHeight;
        int wrapX = (viewX + viewWidth) % this.bufferWidth;
        int wrapY = (viewY + viewHeight) % this.bufferHeight;
        // One blit when nothing wraps, two when the view wraps in one direction, and four when it
        // wraps in both.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.drawBufferRegion(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
            } else {
                this.drawBufferRegion(graphics, srcX, srcY, viewWidth, viewHeight - wrapY, 0, 0);
                this.drawBufferRegion(graphics, srcX, 0, viewWidth, wrapY, 0, viewHeight - wrapY);
            }
        } else if (wrapY > srcY) {
            this.drawBufferRegion(graphics, srcX, srcY, viewWidth - wrapX, viewHeight, 0, 0);
            this.drawBufferRegion(graphics, 0, srcY, wrapX, viewHeight, viewWidth - wrapX, 0);
        } else {
            this.drawBufferRegion(graphics, srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 0);
            this.drawBufferRegion(graphics, srcX, 0, viewWidth - wrapX, wrapY, 0, viewHeight - wrapY);
            this.drawBufferRegion(graphics, 0, srcY, wrapX, viewHeight - wrapY, viewWidth - wrapX, 0);
            this.drawBufferRegion(graphics, 0, 0, wrapX, wrapY, viewWidth - wrapX, viewHeight - wrapY);
        }

    }

    /**
     * Paints the inclusive tile range into the buffer at wrapped positions, and destX restarts at
     * the wrapped start of each row. A tile draws image 200 plus its 6-bit index with its rotation
     * bits; a −1 tile is filled with red. After each tile the clip returns to a fixed 240 × 320 at
     * the camera.
     */
    void renderTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
        // Example: fromRow 25 with 16-pixel tiles and a 352-pixel buffer starts at 400 % 352 = 48.
        int destY = fromRow * tileHeight % this.bufferHeight;

        for (int row = fromRow; row <= toRow; ++row) {
            int destX = fromCol * tileWidth % this.bufferWidth;

            for (int col = fromCol; col <= toCol; ++col) {
                byte tile = this.tileAt(col * tileWidth, row * tileHeight);
                int tileIndex = extractTileIndex(tile);
                int rotation = extractRotation(tile);
                if (tile != -1) {
                    graphics.setClip(destX, destY, tileWidth, tileHeight);
                    RenderQueue.drawImageRegion(graphics, 200 + tileIndex, destX, destY, 0, 0, tileWidth, tileHeight, 20, rotation);
                    graphics.setClip(cameraX, cameraY, 240, 320);
                } else {
                    graphics.setClip(destX, destY, tileWidth, tileHeight);
                    graphics.setColor(16711680);
                    graphics.fillRect(destX, destY, tileWidth, tileHeight);
                    graphics.setClip(cameraX, cameraY, 240, 320);
                }

                destX += tileWidth;
                // A single subtraction keeps destX inside the buffer because one tile step is
                // smaller than the buffer width.
                if (destX >= this.bufferWidth) {
                    destX -= this.bufferWidth;
                }
            }

            destY += tileHeight;
            if (destY >= this.bufferHeight) {
                destY -= this.bufferHeight;
            }
        }

    }

    /**
     * End pieces (image 83) sit at x and at x + 48n + 24, and n middle pieces (image 84) at x + 24
     * + 48j; for n = 1 the pieces are at x, x + 24 and x + 72.
     */
    public void drawWires(short[][] rows) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            RenderQueue.addImage(83, rows[i][0], rows[i][1], 36, (byte) 0, rows[i][1]);
            RenderQueue.addImage(83, rows[i][0] + rows[i][2] * 48 + 24, rows[i][1], 36, (byte) 0, rows[i][1]);
            for (int j = 0; j < rows[i][2]; j++) {
                RenderQueue.addImage(84, rows[i][0] + 48 * j + 24, rows[i][1], 36, (byte) 0, rows[i][1]);
            }
        }
    }

    public void drawLights(short[][] rows) {
        if (rows == null) {
            return;
        }
        // Each light queues image 81 with y + 20 as the last argument.
        for (int i = 0; i < rows.length; i++) {
            RenderQueue.addImage(81, rows[i][0], rows[i][1], 36, (byte) 0, rows[i][1] + 20);
        }
    }

    public void drawDecor(short[][] rows) {
        if (rows == null) {
            return;
        }
        // Rows are queued last to first; column 2 is the image id and y is the last argument.
        for (int i = rows.length - 1; i >= 0; i--) {
            RenderQueue.addImage(rows[i][2], rows[i][0], rows[i][1], 36, (byte) 0, rows[i][1]);
        }
    }

    public void drawLeaves(short[][] rows) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            // Image 38 when column 2 is 0, otherwise 39; a nonzero column 3 gives flag 1. Every
            // leaf uses the fixed value 2600.
            RenderQueue.addImage(rows[i][2] == 0 ? 38 : 39, rows[i][0], rows[i][1], 36, rows[i][3] == 0 ? (byte) 0 : (byte) 1, 2600);
        }
    }

    /**
     * State 0 queues a 16 × 8 base at y and a 16 × 16 top 8 pixels higher. State 1 shows the 16 ×
     * 24 frame for one paint and then sets the state back to 0. Any other state draws nothing, and
     * resolveCollision does not block on it either.
     */
    public void drawDrums(short[][] rows) {
        if (rows == null) {
            return;
        }
        byte[][] frames = {{0, 0, 16, 16}, {17, 0, 16, 24}, {34, 0, 22, 23}, {56, 0, 25, 16}, {0, 16, 16, 8}};
        for (int i = 0; i < rows.length; i++) {
            switch (rows[i][2]) {
                case 0:
                    RenderQueue.addImageBytes(37, rows[i][0], rows[i][1], frames[4], 36, (byte) 0, rows[i][1]);
                    RenderQueue.addImageBytes(37, rows[i][0], rows[i][1] - 8, frames[0], 36, (byte) 0,
                            game.player.posY > rows[i][1] - 8 ? rows[i][1] - 8 : (int) rows[i][1]);
                    break;
                case 1:
                    RenderQueue.addImageBytes(37, rows[i][0], rows[i][1], frames[1], 36, (byte) 0, rows[i][1]);
                    rows[i][2] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    short[][] obstacles;
    short[][] depots;
    short[][] tanks;
    short[][] wires;
    short[][] lights;
    short[][] leaves;
    short[][] signs;
    short[][] drums;
    short[][] goals;
    public static final byte SPRITE_SIZE = 15;
    int offsetX;
    int offsetY;
    /**
     * [0] is the column count and [1] the row count of the loaded map, read by tileAt and the
     * camera clamps.
     */
    int[] mapSize;
    int screenHeight = 320;
    int screenWidth = 240;
    /**
     * Per-enemy [x, y] in map pixels and [dx, dy] per tick; spawnEnemies rebuilds both.
     */
    public static int enemyPos[][];
    public static int enemyVel[][];
    /**
     * Sizes every enemy array at spawn and bounds the update and draw loops, so it must not grow
     * between spawns.
     */
    public static byte enemyCount = 4;
    public static byte maxSprites = 4;
    byte[] enemyTypes;
    byte enemyPeriods[];
    /**
     * Source regions (x, y, w, h) on image 61, indexed by enemy type: types 0 and 2 use 55 × 61,
     * types 1 and 3 use 61 × 55.
     */
    byte enemyFrames[][] = {
        new byte[] {
            0, 0, 55, 61
        }, new byte[] {
            55, 0, 61, 55
        }, new byte[] {
            0, 0, 55, 61
        }, new byte[] {
            55, 0, 61, 55
        }
    };
    /**
     * blocked is set by a sign hit in resolveCollision; moveX and moveY hold the push-out values
     * from the last blocking check.
     */
    boolean blocked;
    int moveX;
    int moveY;
    boolean started;

    /**
     * Each enemy gets a random type and a shot period of 8..15 ticks, and >>> 1 keeps that value
     * non-negative. Type 0 starts up to 59 pixels left of the view, 0..39 below its top, and moves
     * (18, 10). Type 1 starts left near the bottom and moves (10, −18). Type 2 starts at the right
     * edge up to 79 above the view and moves (−18, 10). Type 3 starts 320..399 below the camera
     * and moves (−10, −18). The view is taken as a fixed 240 × 320.
     */
    public void spawnEnemies() {
        enemyPos = new int[enemyCount][2];
        enemyVel = new int[enemyCount][2];
        enemyPeriods = new byte[enemyCount];
        enemyTypes = new byte[enemyCount];
        for (byte i = 0; i < enemyCount; i++) {
            // Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0, so the type
            // always lands in 0..3.
            enemyTypes[i] = (byte) (Math.abs(game.random.nextInt()) % 4);
            enemyPeriods[i] = (byte) ((game.random.nextInt() >>> 1) % 8 + 8);
            switch (enemyTypes[i]) {
                case 0:
                    enemyVel[i][0] = 18;
                    enemyVel[i][1] = 10;
                    enemyPos[i][0] = -(Math.abs(game.random.nextInt()) % 240 / 4) + cameraX;
                    enemyPos[i][1] = Math.abs(game.random.nextInt()) % 320 / 8 + cameraY;
                    break;

                case 1:
                    enemyVel[i][0] = 10;
                    enemyVel[i][1] = -18;
                    enemyPos[i][0] = -(Math.abs(game.random.nextInt()) % 240 / 4) + cameraX;
                    enemyPos[i][1] = -(Math.abs(game.random.nextInt()) % 320 / 8) + 320 + cameraY;
                    break;

                case 2:
                    enemyVel[i][0] = -18;
                    enemyVel[i][1] = 10;
                    enemyPos[i][0] = -(Math.abs(game.random.nextInt()) % 240 / 4) + cameraX + 240;
                    enemyPos[i][1] = -(Math.abs(game.random.nextInt()) % 320 / 4) + cameraY;
                    break;

                case 3:
                    enemyVel[i][0] = -10;
                    enemyVel[i][1] = -18;
                    enemyPos[i][0] = -(Math.abs(game.random.nextInt()) % 240 / 4) + cameraX + 240;
                    enemyPos[i][1] = Math.abs(game.random.nextInt()) % 320 / 4 + 320 + cameraY;
                    break;

                default:
                    break;
            }
        }

    }

    public void updateEnemies() {
        // All enemies are replaced every 50 ticks, and spawned on the first call.
        if (game.animFrame % 50 == 0 || enemyPos == null) {
            spawnEnemies();
        }
        // At up to 18 pixels per tick, an enemy travels up to 900 pixels in the 50 ticks before
        // the next respawn.
        for (int i = 0; i < enemyCount; i++) {
            enemyPos[i][0] += enemyVel[i][0];
            enemyPos[i][1] += enemyVel[i][1];
            // Periods are 8..15 and never 0, so this modulo never divides by zero.
            if (game.animFrame % enemyPeriods[i] == 0) {
                // The shot starts 25 pixels left of and 75 above the enemy; the argument before
                // enemyShots works out to y − 5, e.g. 395 for y 400.
                game.addEntry(enemyPos[i][0] - 25, enemyPos[i][1] - 25 - 50, (byte) 0, 0, 10, 8, 16, 0, 10, 10, (enemyPos[i][1] - 50) + 60 - 25 + 10, game.enemyShots);
            }
        }

    }

    /**
     * Relies on updateEnemies having built the arrays, which paint ensures by calling it first.
     * Types 2 and 3 get flag 1.
     */
    public void drawEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            RenderQueue.addImageBytes(61, enemyPos[i][0], enemyPos[i][1], enemyFrames[enemyTypes[i]], 20, enemyTypes[i] >= 2 ? (byte) 1 : (byte) 0, 4000);
        }

    }

    /**
     * Only tanks not yet entered are drawn, with y + 2 as the last argument. Columns 4 and 5 split
     * the frame into a half and a frame within it: frame 10 gives 1 and 2, frame 5 gives 0 and 5.
     */
    public void drawTanks() {
        if (this.tanks == null) {
            return;
        }
        for (int i = 0; i < this.tanks.length; i++) {
            if (this.tanks[i][3] == 0) {
                game.player.drawTank(this.tanks[i][0], this.tanks[i][1], this.tanks[i][2], this.tanks[i][1] + 2);
                this.tanks[i][4] = (short) (this.tanks[i][2] < 8 ? 0 : 1);
                this.tanks[i][5] = this.tanks[i][4] == 0 ? this.tanks[i][2] : (short) (this.tanks[i][2] - 8);
            }
        }
    }

    /**
     * On success column 3 becomes 1, after which drawTanks and resolveCollision ignore that tank.
     */
    public boolean tryEnterTank() {
        if (this.tanks == null) {
            return false;
        }
        for (int i = 0; i < this.tanks.length; i++) {
            // The activation area is 44 × 39, 3 pixels left of and 3 below the tank. Only the
            // first untouched tank found is marked per call.
            if (this.tanks[i][3] == 0 && RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, game.player.height, this.tanks[i][0] - 3, this.tanks[i][1] + 3, 44, 39)) {
                this.tanks[i][3] = 1;
                return true;
            }
        }
        return false;
    }

    public int[] getTankFrame(int index) {
        // Returns a fresh copy, so callers may change it. index must be 0..15, the rows of
        // TANK_FRAMES.
        int[] info = new int[4];
        info[0] = TANK_FRAMES[index][0];
        info[1] = TANK_FRAMES[index][1];
        info[2] = TANK_FRAMES[index][2];
        info[3] = TANK_FRAMES[index][3];
        return info;
    }

    /**
     * States 0 and 1 show the 58 × 58 frame of image 44, and state 2 shows the 55 × 40 frame read
     * from y 58.
     */
    public void drawDepots() {
        if (this.depots == null) {
            return;
        }
        byte frames[][] = {
            new byte[] {
                0, 0, 58, 58
            }, new byte[] {
                0, 58, 55, 40
            }
        };
        for (int i = 0; i < this.depots.length; i++) {
            switch (this.depots[i][2]) {
                case 0:
                    RenderQueue.addImageBytes(44, this.depots[i][0], this.depots[i][1], frames[0], 36, (byte) 0, this.depots[i][1]);
                    break;

                case 1:
                    RenderQueue.addImageBytes(44, this.depots[i][0], this.depots[i][1], frames[0], 36, (byte) 0, this.depots[i][1]);
                    // Adds effect kind 9, once for each of the two random offsets.
                    GameWorld.addEffect(this.depots[i][0] + (game.random.nextInt() >>> 1) % 50, this.depots[i][1] - (game.random.nextInt() >>> 1) % 40, 9, 0, 0);
                    GameWorld.addEffect(this.depots[i][0] + (game.random.nextInt() >>> 1) % 50, this.depots[i][1] - (game.random.nextInt() >>> 1) % 40, 9, 0, 0);
                    // A depot in state 1 spawns two effects per paint, 0..49 right and 0..39
                    // above its origin. After 5 paints (counted in column 9) it switches to the
                    // done frame.
                    if (++this.depots[i][9] == 5) {
                        this.depots[i][2] = 2;
                    }
                    break;

                case 2:
                    RenderQueue.addImageBytes(44, this.depots[i][0], this.depots[i][1], frames[1], 36, (byte) 0, this.depots[i][1]);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Called on each paint. In phases 0, 1 and 5 a fixed rectangle stops a player facing direction
     * 4 until the phase's condition is met. Touching it puts the player 1 pixel left of the
     * rectangle, sets state 9 and starts stage 9 (stage 10 in phase 5). The player's box is its
     * width × 12.
     */
    public void checkStageProgress() {
        switch (game.phase) {
            case 0:
                // Phase 0: until the first depot is done, a 20 × 80 wall at (194, 384) stops a
                // player moving in direction 4 and starts stage 9. The depots table must be
                // loaded in this phase.
                if (this.depots[0][2] == 2) {
                    return;
                }
                if (RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 12, 194, 384, 20, 80)) {
                    switch (game.player.dir) {
                        case 4:
                            // Example: a player 16 pixels wide ends at posX 177.
                            game.player.posX = (194 - game.player.width) - 1;
                            game.player.setState((byte) 9);
                            game.startStage(9);
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 1: {
                int pressed = 0;
                // The count reaches depots.length only at the last row, so the early return
                // happens only when every depot is done.
                for (int i = 0; i < this.depots.length; i++) {
                    if (this.depots[i][2] == 2) {
                        pressed++;
                    }
                    if (pressed == this.depots.length) {
                        return;
                    }
                }
                // The phase 1 rectangle is 20 × 100 at (943, 870); the depots table must be loaded
                // in this phase.
                if (RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 12, 943, 870, 20, 100)) {
                    switch (game.player.dir) {
                        case 4:
                            game.player.posX = (943 - game.player.width) - 1;
                            game.player.setState((byte) 9);
                            game.startStage(9);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            case 5: {
                int reached = 0;
                // Goals are marked -1 by checkGoals. Once all are marked, the wall at (590, 140)
                // no longer stops the player.
                for (int i = 0; i < this.goals.length; i++) {
                    if (this.goals[i][2] == -1) {
                        reached++;
                        System.out.println((new StringBuffer()).append("j=").append(reached).toString());
                    }
                    if (reached == this.goals.length) {
                        return;
                    }
                }
                // The goals table must be loaded in phase 5.
                if (RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 12, 590, 140, 20, 100)) {
                    switch (game.player.dir) {
                        case 4:
                            game.player.posX = (590 - game.player.width) - 1;
                            game.player.setState((byte) 9);
                            game.startStage(10);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    public void drawSigns() {
        if (this.signs == null) {
            return;
        }
        for (int i = 0; i < this.signs.length; i++) {
            RenderQueue.addImage(11, this.signs[i][0], this.signs[i][1], 36, (byte) 0, this.signs[i][1]);
        }

    }

    public void drawGoals() {
        if (this.goals == null) {
            return;
        }
        for (int i = 0; i < this.goals.length; i++) {
            RenderQueue.addImage(49, this.goals[i][0], this.goals[i][1], 36, (byte) 0, this.goals[i][1]);
        }

    }

    /**
     * Each overlapping goal is marked −1, even one already reached, and acts again: phase 2 starts
     * stage 6 and phase 5 stage 8. The player is then set to state 9 and moved just outside the
     * goal's box on the side it came from. Example: goal {368, 68, 100, 15, 27, 0, 0, 15, 20} with
     * direction 0 puts posX at 384.
     */
    public void checkGoals() {
        if (this.goals == null) {
            return;
        }
        // In stage 2, goals stop being checked once both of its depots are done.
        if (this.stage == 2 && this.depots[0][2] == 2 && this.depots[1][2] == 2) {
            return;
        }
        for (int i = 0; i < this.goals.length; i++) {
            if (RenderQueue.rectsOverlap(game.player.posX, game.player.posY, game.player.width, 12, this.goals[i][0] + this.goals[i][5], this.goals[i][1] + this.goals[i][6], this.goals[i][7], this.goals[i][8])) {
                this.goals[i][2] = -1;
                switch (game.phase) {
                    case 2:
                        game.startStage(6);
                        break;

                    case 5:
                        game.startStage(8);
                        break;

                    default:
                        break;
                }
                game.player.setState((byte) 9);
                switch (game.player.dir) {
                    case 0:
                        game.player.posX = this.goals[i][0] + this.goals[i][5] + this.goals[i][7] + 1;
                        break;

                    case 2:
                        // Direction 2 adds the player's height to the goal's y, not the goal's
                        // height.
                        game.player.posY = this.goals[i][1] + game.player.height + 1 + this.goals[i][6];
                        break;

                    case 4:
                        game.player.posX = (this.goals[i][0] + this.goals[i][5]) - game.player.width - 1;
                        break;

                    case 6:
                        game.player.posY = (this.goals[i][1] - this.goals[i][8]) - 1 + this.goals[i][6];
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Sixteen rows of four values. resolveCollision uses column 0 as the x shift and column 3 as
     * the y shift of a tank's box, and rows 8..15 all shift y by −2. drawTanks maps rows 8..15 to
     * half 1.
     */
    static byte[][] TANK_FRAMES = {{8, 2, 8, 0}, {2, 2, 15, 0}, {2, 2, 19, 0}, {2, 2, 15, 0}, {2, 10, 9, 0}, {2, 2, 10, 0},
            {2, 2, 9, 0}, {2, 2, 10, 0}, {8, 0, 8, -2}, {0, 0, 15, -2}, {0, 0, 19, -2}, {0, 2, 15, -2}, {0, 10, 9, -2},
            {0, 0, 10, -2}, {0, 0, 9, -2}, {0, 0, 10, -2}};
}
