/*
 * Runs a full-screen game canvas as a scene state machine. The static currentScene picks what
 * paint draws and how keyPressed reacts. setScene records the previous scene and zeroes
 * frameCounter, which each scene uses as its own timer, page number or selected row. Most drawing
 * is queued as RenderQueue records while a scene draws. flushSprites then sorts them by layer and
 * draws them at the end of paint. Gameplay itself is delegated to a GameWorld, and the reached
 * phase is saved to and loaded from the record store "kbz".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The latest constructed canvas is published in the static instance, and most scene state is
 * static, so it outlives any single canvas object.
 */
public final class MainCanvas extends Canvas
{
	/**
	 * Cleared by onDialogDone whenever a dialog finishes, whichever dialog row it was.
	 */
	public static boolean dialogOpen = false;
	/** 逻辑画面宽度 */
	public static final int SCREEN_WIDTH = 240;
	/** 逻辑画面高度 */
	public static final int SCREEN_HEIGHT = 320;
	/** 小号字体 */
	protected static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	/** 中號字體 */
	protected static final Font mediumFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
	/** 大號字體 */
	protected static final Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
	/** 上键编号 */
	public static final int KEY_UP = -1;
	/** 下键编号 */
	public static final int KEY_DOWN = -2;
	/** 左键编号 */
	public static final int KEY_LEFT = -3;
	/** 右键编号 */
	public static final int KEY_RIGHT = -4;
	/** 左软键编号 */
	public static final int KEY_SOFT_LEFT = -6;
	/** 右软键编号 */
	public static final int KEY_SOFT_RIGHT = -7;
	/** 确认键编号 */
	public static final int KEY_FIRE = -5;
	/** 右键编号 (与 KEY_RIGHT 相同) */
	public static final int KEY_RIGHT_ALT = -4;
	/** 数字0編號 */
	public static final byte KEY_0 = '0';
	/** 数字1編號 */
	public static final byte KEY_1 = '1';
	/** 数字2編號 */
	public static final byte KEY_2 = '2';
	/** 数字3編號 */
	public static final byte KEY_3 = '3';
	/** 数字4編號 */
	public static final byte KEY_4 = '4';
	/** 数字5編號 */
	public static final byte KEY_5 = '5';
	/** 数字6編號 */
	public static final byte KEY_6 = '6';
	/** 数字7編號 */
	public static final byte KEY_7 = '7';
	/** 数字8編號 */
	public static final byte KEY_8 = '8';
	/** 数字9編號 */
	public static final byte KEY_9 = '9';
	/** 字元「*」的编號 */
	public static final byte KEY_STAR = '*';
	/** 字元「#」的编號 */
	public static final byte KEY_POUND = '#';
	
	/** 第一张启动图 */
	protected static final byte SCENE_FIRST_SPLASH = -3;
	/** 第二张启动图 */
	protected static final byte SCENE_SECOND_SPLASH = -2;
	/** 第三张启动图 */
	protected static final byte SCENE_THIRD_SPLASH = -1;
	/** 片头动画 */
	protected static final byte SCENE_INTRO = 0;
	/** 任务说明 */
	protected static final byte SCENE_BRIEFING = 1;
	/** 主菜单 */
	protected static final byte SCENE_MAIN_MENU = 2;
	/** 游戏中菜单 */
	protected static final byte SCENE_GAME_MENU = 3;
	/** 声音设置 */
	protected static final byte SCENE_SOUND = 4;
	/** 游戏帮助 */
	protected static final byte SCENE_HELP = 5;
	/** 关于畫面 */
	protected static final byte SCENE_ABOUT = 6;
	/** 遊戲畫面 */
	protected static final byte SCENE_GAMEPLAY = 7;
	protected static final byte SCENE_SELECT = 8;
	/** 暂停畫面 */
	protected static final byte SCENE_PAUSE = 9;
	/** 对话框畫面 */
	protected static final byte SCENE_DIALOG = 10;
	/** 遊戲畫面 (按键交给游戏逻辑) */
	protected static final byte SCENE_WEAPON_CHOICE = 11;
	/** 标志画面 */
	protected static final byte SCENE_LOGO = 12;
	/** 失敗后的选择画面 */
	protected static final byte SCENE_RETRY = 13;
	/** 关卡开场过渡 */
	protected static final byte SCENE_IRIS = 14;
	/** 關卡結束淡出 */
	protected static final byte SCENE_FADE_OUT = 15;
	/** 关卡开场動畫 */
	protected static final byte SCENE_WALK_IN = 16;
	protected static final byte SCENE_CLEAR = 17;
	/** 通关畫面 */
	protected static final byte SCENE_ENDING = 18;
	/** 保存进度 */
	protected static final byte SCENE_SAVE = 25;
	
	/**
	 * paint and keyPressed both switch on this value, so one assignment through setScene changes
	 * drawing and input together.
	 */
	static byte currentScene = SCENE_FIRST_SPLASH;
	/**
	 * Help, about and sound return here when closed, which is how those screens serve both the
	 * main menu and the in-game menu.
	 */
	static byte previousScene = SCENE_FIRST_SPLASH;
	/**
	 * Reset to 0 by setScene. It counts frames in timed scenes, holds the help page in SCENE_HELP,
	 * and holds the selected row in SCENE_SOUND and SCENE_RETRY.
	 */
	static int frameCounter = 0;
	GameWorld gameLogic;
	static MusicPlayer sound = new MusicPlayer();
	static MainCanvas instance;
	/**
	 * Set by keyPressed in the two menus and acted on by the next paint, so the chosen action runs
	 * inside drawMainMenu or drawGameMenu.
	 */
	boolean fireRequested = false;
	/**
	 * Shared by the main menu (rows 0-5, clamped at the ends) and the in-game menu (rows 0-4,
	 * wrapping). Because it is static, the highlighted row carries over between the two.
	 */
	static int menuIndex = 0;
	String statusText = "";
	byte subState = 0;
	/**
	 * Index 0 is an offset that drawIntro stage 0 raises by 16 per frame until it reaches 0, and
	 * index 2 is the intro stage from 0 to 4. The main-menu scene resets the array every frame, so
	 * a later intro starts from stage 0.
	 */
	short[] animState = { -176, 0, 0 };
	int fadeX;
	int fadeY;
	/**
	 * stageStep selects the step of the phase-0 walk-in script and stepCounter counts frames
	 * within that step. drawIris zeroes both before entering SCENE_WALK_IN.
	 */
	int stageStep;
	int stepCounter;
	/**
	 * The landing point recorded when the phase-0 descent ends; the cursor and the three opening
	 * bombs are placed relative to it.
	 */
	int targetX;
	int targetY;
	/**
	 * Only playSound reads this flag. MusicPlayer.stopPlayer calls elsewhere still run while it is
	 * set.
	 */
	static boolean soundMuted = false;
	/**
	 * When it is non-zero, resuming from pause stops the music instead of restarting the phase
	 * track.
	 */
	static int retryCount;
	byte[] scratchBuffer = new byte[3];
	/**
	 * Cleared when gameLogic.handleCommand returns true during the briefing.
	 */
	boolean running = true;
	/**
	 * Set by the left soft key once the briefing slide-in has finished; drawBriefing consumes it
	 * on its next frame.
	 */
	boolean startRequested;
	/**
	 * Indexed by phase 0-5. drawTaskText draws each entry of a row 20 px below the previous one.
	 */
	String[][] taskHints = {
		{"1.突破封锁线.","2.摧毁敌人炸药库.", "提示：炸药库必须", "用炸药包才能炸毁."}, 
		{"1.摧毁敌人的4个", "弹药库.", "提示:油桶是可,", "以被打炸的."},
		{"1.摧毁敌人弹药库"}, 
		{"1.找到失散的盟友"}, 
		{"1.找到集中营的入口"}, 
		{"1.救出被捕的6个", "核专家"}};
	/**
	 * Indexed by taskIndex and then lineIndex. drawPortrait picks the speaker's portrait from the
	 * parity of lineIndex, so rows 0-5 alternate between two portraits line by line.
	 */
	String[][] dialogLines = { 
		{"咳咳猪中士,我们的核专家在返航途中被击落了,现在被关在集中营里,把他们救回来", 
		"我会尽快把他们救回来的!", 
		"希望你早点给我带来好消息",
		"是的，长官！"},
		{"在这个城镇里有敌人的弹药库，找到它们的所在地并炸掉他们", 		
		"是的，长官!"},
		{"通往集中营的道路被封锁了,有个房间里有秘道，找到它", 
		"是的，长官!"},
		{"秘道中有我们的逃出的人，找到他们",
		"是的，长官!"},
		{"集中营的入口就在前面的房间里，找到它",
		"是的，长官!"},
		{"核专家就在里面了，救出他们",
		"是的，长官!"},
		{"你还有任务没有完成,请把2个弹药库都炸毁再来"},
		{"集中营的入口就在右下方，赶快过去吧"},
		{"谢谢你来救我们，你先走，我随后就到"},
		{"你还有任务没有完成,请把弹药库炸毁再来"},
		{"人还没有救齐，还不能回去"}
	};

	int firstSpaceIndex = this.dialogLines[this.taskIndex][this.lineIndex].substring(0,this.dialogLines[this.taskIndex][this.lineIndex].length()).indexOf(" ");
	/**
	 * Dialog text wraps every 7 characters, and each page shows two wrapped rows.
	 */
	static int charsPerLine = 7;
	static byte taskIndex;
	static byte lineIndex;
	/**
	 * Index of the first wrapped row on the current page; it advances by 2 for each page.
	 */
	static byte charOffset;
	/**
	 * Set when the last wrapped row of the last line of the dialog row is reached; the next
	 * confirm then closes the dialog.
	 */
	static boolean lineEndReached;
	/**
	 * Set when the last wrapped row of a line is reached while more lines follow; the next confirm
	 * moves on to the next line.
	 */
	static boolean pageEndReached;
	/**
	 * Number of characters of the current line revealed so far; it is compared against row start
	 * indexes to decide how much text to draw.
	 */
	static int revealCount;
	static byte revealTick;
	static byte cursor;
	int lineCounter = 0;
	int charCounter = 0;
	/**
	 * drawAbout draws these 25 px apart, starting at y 45.
	 */
	private static final String[] aboutLines = {
		"本应用由示例网络发行", 
		"电子邮件：",
		"service@publisher.example ", 
		"客服电话：", 
		"12345678900"};
	
	/**
	 * Fifteen entries at 7 per page give 3 help pages.
	 */
	final static String[] helpLines = new String[]
	{
			"操作说明",
			"方向键左及数字",
			"键4:左走",
			"方向键右及数字",
			"键6:右走",
			"方向键上及数字",
			"键2:上走",
			"方向键下及数字",
			"键8:下走",
			"数字5键:攻击",
			"数字1,3,7,9键:",
			"斜方向攻击",
			"数字0键:切换武器",
			"右软键:暂停/继续",
			"左软键:中途菜单"
		};
	/**
	 * Recomputed on every drawHelp frame. keyPressed uses the last computed value, which is 0
	 * before the help screen has been drawn once.
	 */
	private int helpPageCount;
	static byte spareByte;
	/**
	 * Set by KEY_FIRE or KEY_5 in the dialog scene, and consumed by the next drawDialogBox frame
	 * after the 5-frame opening.
	 */
	boolean confirmPressed = false;
	/**
	 * See showNotify. It makes one gameplay frame be drawn under the pause text.
	 */
	boolean pendingRedraw = false;
	/**
	 * Opened by openRecord and closed again at the end of each save or load, so it is never held
	 * open between them.
	 */
	RecordStore recordStore;


	public MainCanvas()
	{
		// Full-screen mode removes the title and command area, so the canvas gets the whole
		// display.
		this.setFullScreenMode(true);
		// instance is assigned before the GameWorld is constructed.
		instance = this;
		gameLogic = new GameWorld();
	}

	/**
	 * Zeroing frameCounter starts every scene with its timer, page or row at 0. Calling this with
	 * the current scene makes previousScene equal to it.
	 */
	public static void setScene(byte scene)
	{
		frameCounter = 0;
		previousScene = currentScene;
		currentScene = scene;
	}

	private void drawSoundMenu(Graphics graphics, int x, int y)
	{
		RenderQueue.addTextRecord((byte) 4, "声音设置", 121 + x, 30 + y, 17, 15790335, 1);
		RenderQueue.drawText(graphics, "声音开", 120 + x, 60 + y, 17, 15790335);
		RenderQueue.drawText(graphics, "声音关", 120 + x, 90 + y, 17, 15790335);
		// frameCounter is the selected row here, so the cursor sits at y 66 for row 0 and at y 96
		// for row 1, beside the labels at 60 and 90.
		RenderQueue.addImageRegion(76, 60 + x, 66 + (10 + 20) * frameCounter + y, 0, 0, 10, 9, 20, (byte) 0, 10);
	}

	/**
	 * Queues the text eight times at one-pixel offsets in the outline colour, then once in the
	 * fill colour. Records on the same layer keep their queue order through sortSprites, so the
	 * fill draws on top.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor, int maxWidth)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(outlineColor);
		RenderQueue.addTextRecord((byte) 4, text, x + 1, y, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x - 1, y, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x, y + 1, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x, y - 1, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x + 1, y + 1, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x - 1, y - 1, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x + 1, y - 1, anchor, outlineColor, maxWidth);
		RenderQueue.addTextRecord((byte) 4, text, x - 1, y + 1, anchor, outlineColor, maxWidth);
		graphics.setColor(fillColor);
		RenderQueue.addTextRecord((byte) 4, text, x, y, anchor, fillColor, maxWidth);
	}

	public void drawBackdrop(int x, int y)
	{
		// Anchor 20 is Graphics.TOP | LEFT. Elsewhere 17 is TOP | HCENTER, 1|2 and 3 are HCENTER |
		// VCENTER, 36 is BOTTOM | LEFT and 24 is TOP | RIGHT.
		RenderQueue.addImage(46, x, y, 20, (byte) 0, 5);
	}

	public void drawMainMenu(int x, int y, Graphics graphics)
	{
		TileScene.setCamera(0,0);
		drawClearFrame();
		RenderQueue.addImage(45, 120 + TileScene.cameraX, 160 + TileScene.cameraY, 1|2, (byte) 0, 10);
		// Menu rows are 27 px apart, so row 2 puts the cursor at y 84 + 54 = 138.
		RenderQueue.addImage(0, 35 + 20 + x, 84 + 27 * menuIndex + y, 20, (byte) 0, 5);
		if (fireRequested)
		{
			switch (menuIndex)
			{
			// A new game starts from phase 0; startStage decides which scene follows.
			case 0:
				MusicPlayer.stopPlayer();
				gameLogic.phase = 0;
				gameLogic.startStage(0);
				break;
			case 1:
				// The briefing opens whether or not a record was read. When loading fails, phase
				// keeps its current value.
				loadGame();
				setScene(SCENE_BRIEFING);
				break;
			case 2:
				setScene(SCENE_HELP);
				break;
			case 3:
				setScene(SCENE_ABOUT);
				break;
			case 4:
				MusicPlayer.stopPlayer();
				setScene(SCENE_SOUND);
				break;
			case 5:
				GameMIDlet.exitGame();
				break;
			}
		}
		// keyPressed ignores keys until this count reaches 5 and accepts fire only after 7, so a
		// key still held from the previous screen does not act at once.
		frameCounter++;
		if (fireRequested)
		{
			fireRequested = false;
			frameCounter = 0;
		}
	}

	private  void drawGameMenu(Graphics graphics, int x, int y)
	{
		drawBackdrop(x, y);
		RenderQueue.addImage(47, 120 + TileScene.cameraX, 160 + TileScene.cameraY, 1|2, (byte) 0, 10);
		// Same 27 px row spacing as the main menu, but starting at y 96 because this menu image
		// differs.
		RenderQueue.addImage(0, 35 + 20 + x, 96 + 27 * menuIndex + y, 20, (byte) 0, 5);
		if (fireRequested)
		{
			switch (menuIndex)
			{
			case 0:
				// Phase-to-track mapping: phase 0 plays 1, phases 1, 2 and 4 play 2, and phases 3
				// and 5 play 3. The same mapping is repeated in drawBriefing and in the pause
				// key handler; keep all three in step.
				switch (gameLogic.phase)
				{
				case 0:
					MainCanvas.playSound(1);
					break;
				case 1:
					MainCanvas.playSound(2);
					break;
				case 2:
					MainCanvas.playSound(2);
					break;
				case 3:
					MainCanvas.playSound(3);
					break;
				case 4:
					MainCanvas.playSound(2);
					break;
				case 5:
					MainCanvas.playSound(3);
					break;
				}
				setScene(SCENE_GAMEPLAY);
				break;
			case 1:
				setScene(SCENE_HELP);
				break;
			case 2:
				// Leaving for the main menu releases the loaded images first.
				RenderQueue.clearAllImages();
				setScene(SCENE_MAIN_MENU);
				break;
			case 3:
				MusicPlayer.stopPlayer();
				setScene(SCENE_SOUND);
				break;
			case 4:
				MusicPlayer.stopPlayer();
				GameMIDlet.exitGame();
				break;				
			}
			fireRequested = false;
			frameCounter = 0;
			return;
		}
		frameCounter++;
	}

	/**
	 * The fill is offset by the camera because several scenes first translate the Graphics by
	 * minus the camera. Drawing at the camera position then lands on the screen origin.
	 */
	public void fillBackground(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0 + TileScene.cameraX, TileScene.cameraY, 240, 320);
	}

	public final void drawClearFrame()
	{
		RenderQueue.addImage(46, 0, 0, 20, (byte) 0, 0);
	}

	private void drawSplash(Graphics graphics, int type)
	{
		Image image = null;
		switch (type)
		{
		case SCENE_FIRST_SPLASH:
			image = RenderQueue.getImage(48);
			break;
		case SCENE_SECOND_SPLASH:
			image = RenderQueue.getImage(77);
			break;
		case SCENE_THIRD_SPLASH:
			image = RenderQueue.getImage(12);
			break;
		case SCENE_LOGO:
			image = RenderQueue.getImage(43);
			break;
		}
		// Each splash shows for 19 frames on white. On the 20th frame it advances exactly as a key
		// press would, and a real key press advances it sooner.
		if (++frameCounter < 20)
		{
			fillBackground(graphics, 16777215);
			graphics.drawImage(image, 120, 160, 1|2);
		}
		else
		{
			keyPressed(KEY_0);
		}
	}

	/**
	 * Any save failure is swallowed, and the player is taken back to the main menu either way.
	 */
	public void saveGame()
	{
		try
		{
			writeSaveData();
		}
		catch (Exception e)
		{}
		setScene(SCENE_MAIN_MENU);
	}

	private void drawPlayerWalk(Graphics graphics, byte direction, int limit)
	{
		gameLogic.player.dir = direction;
		// The state is set only when it differs, so later frames keep the walking state running
		// instead of setting it again.
		if (gameLogic.player.state != 23)
			gameLogic.player.setState((byte) 23);
		gameLogic.player.update();
		gameLogic.level.moveCamera(gameLogic.player.posX, gameLogic.player.posY, gameLogic.player);
		gameLogic.paint(graphics, true);
		// The walk lasts limit + 1 frames; with limit 20, frame 21 stops the player in state 9 and
		// hands over to gameplay.
		if (++frameCounter > limit)
		{
			gameLogic.player.setState((byte) 9);
			setScene(SCENE_GAMEPLAY);
		}
	}

	public void drawIntro(Graphics graphics, int x, int y)
	{
		// Stage 0 holds image 51 for 20 frames. Stage 1 closes black bars from the top and bottom.
		// Stage 2 opens image 52 from the centre, and stage 3 shrinks a tile grid over image 53
		// before the main menu.
		switch (animState[2])
		{
		case 0:
			if (animState[0] < 0)
				animState[0] += 16;
			RenderQueue.addImage(51, TileScene.cameraX + 120, TileScene.cameraY + 160, 1|2, (byte) 0, 1);
			if (++frameCounter == 20)
			{
				animState[2] = 1;
				frameCounter = 0;
			}
			break;
		case 1:
			if (frameCounter < 20)
			{
				RenderQueue.addImage(51, TileScene.cameraX + 120, TileScene.cameraY + 160, 1|2, (byte) 0, 1);
				// The top bar grows by 320 / 20 = 16 px per frame while the bottom bar starts 16
				// px higher each frame; at frame 19 each is 304 px.
				RenderQueue.addFilledShape((byte) 1, 0, 0,240, frameCounter * 320 / 20, true, 20, 0, 200);
				RenderQueue.addFilledShape((byte) 1, TileScene.cameraX, TileScene.cameraY + 320 - 16 * frameCounter,240, 220, true, 20, 0, 201);			
				if (frameCounter == 19)
				{
					animState[2] = 2;
					frameCounter = 0;
					return;
				}
			}
			frameCounter++;
			break;
		case 2:
			RenderQueue.addImage(52, TileScene.cameraX + 120, TileScene.cameraY + 160, 1|2, (byte) 0, 1);
			if (frameCounter < 32)
			{
				// The two panels start 126 px wide at frame 0 and lose 6 px per frame. They slide
				// apart from the centre line, so the panels are gone by frame 21.
				RenderQueue.addFilledShape((byte) 1, TileScene.cameraX, TileScene.cameraY, 120 - (frameCounter - 1) * 6, 320,true, 20, 0, 200);
				RenderQueue.addFilledShape((byte) 1, TileScene.cameraX + 120 + (frameCounter - 1) * 6, TileScene.cameraY, 120 - (frameCounter - 1) * 6, 320,true, 20, 0, 201);
			}
			if (++frameCounter == 30)
			{
				animState[2] = 3;
				frameCounter = 0;
			}
			break;
		case 3:
			RenderQueue.addImage(53, TileScene.cameraX + 120, TileScene.cameraY + 160, 1|2, (byte) 0, 1);
			int tileSize = 24;
			if (frameCounter <= tileSize / 2)
			{
				// A 24 px grid of 14 rows by 12 columns, with odd rows shifted half a tile. Each
				// tile narrows by 2 px per frame and vanishes at frame 12.
				for (int rowIdx = 0; rowIdx < 320 / tileSize + 1; ++rowIdx)
				{
					for (int colIdx = 0; colIdx < 240 / tileSize + 2; ++colIdx)
					{
						RenderQueue.addFilledShape((byte) 1, x + colIdx * tileSize - (rowIdx % 2) * tileSize/ 2 + frameCounter, y + rowIdx * tileSize, tileSize - frameCounter * 2, tileSize, true, 20, 0, 200);
					}
				}
			}
			if (++frameCounter == 30)
			{
				animState[2] = 4;
				frameCounter = 0;
				setScene(SCENE_MAIN_MENU);
			}
			break;
		}
	}

	/**
	 * Scripted entry for each phase, driven by stageStep and stepCounter. Phase 0 runs three
	 * steps: 21 frames of descent with enemies spawned on the first frame, 10 frames walking to
	 * the landing point, then three bombs and 6 frames before play starts. Other phases just
	 * walk the player in one direction.
	 */
	public void drawWalkIn(Graphics graphics, int step)
	{
		// step is the current phase. Phases 1 and 2 walk in direction 4 and phases 3 and 5 in
		// direction 2, each for 21 frames; phase 4 walks in direction 6 for 6 frames.
		switch (step)
		{
		case 0:
			switch (this.stageStep)
			{
			case 0:
				if (this.stepCounter == 0)
				{
					this.gameLogic.level.spawnEnemies();
				}
				this.gameLogic.player.dir = 2;
				this.gameLogic.player.waitTimer = 70;
				// Both altitude and posY drop by 2 per frame, so the 21-frame descent moves the
				// player 42 px up the screen.
				this.gameLogic.player.altitude -= 2;
				this.gameLogic.player.posY -= 2;
				this.gameLogic.player.drawCursor(this.gameLogic.player.posX - 15, this.gameLogic.player.posY + 35);
				this.gameLogic.player.drawSprite(this.gameLogic.player.posX, this.gameLogic.player.posY, 70, 200, 2);
				this.gameLogic.paint(graphics, false);
				if (++this.stepCounter > 20)
				{
					this.stageStep = 1;
					this.targetX = this.gameLogic.player.posX - 15;
					this.targetY = this.gameLogic.player.posY + 35;
					this.stepCounter = 0;
				}
				break;
			case 1:
				if (this.gameLogic.player.state != 23)
					this.gameLogic.player.setState((byte) 23);
				this.gameLogic.player.update();
				this.gameLogic.player.drawCursor(this.targetX, this.targetY);
				this.gameLogic.paint(graphics, true);
				if (++this.stepCounter == 10)
				{
					this.gameLogic.player.setState((byte) 9);
					this.stepCounter = 0;
					this.stageStep = 2;
				}
				break;
			case 2:
				if (this.stepCounter == 0)
				{
					// The three bombs form a V above the landing point, at offsets (10,-40),
					// (30,-60) and (50,-40), and are added on the first frame of the step only.
					this.gameLogic.addEntry(this.targetX + 10, this.targetY - 40, (byte) 0, 0, 10, 8, 16, 0, 10, 10, 1, this.gameLogic.enemyShots);
					this.gameLogic.addEntry(this.targetX + 30, this.targetY - 60, (byte) 0, 0, 10, 8, 16, 0, 10, 10, 1, this.gameLogic.enemyShots);
					this.gameLogic.addEntry(this.targetX + 50, this.targetY - 40, (byte) 0, 0, 10, 8, 16, 0, 10, 10, 1, this.gameLogic.enemyShots);
				}
				this.gameLogic.player.update();
				this.gameLogic.player.drawCursor(this.targetX, this.targetY);
				this.gameLogic.paint(graphics, true);
				if (++this.stepCounter == 6)
				{
					setScene(SCENE_GAMEPLAY);
					this.stepCounter = 0;
				}
				break;
			}
			// Phase 0 updates and draws the enemies on every script step, including the step that
			// changes the scene.
			this.gameLogic.level.updateEnemies();
			this.gameLogic.level.drawEnemies();
			break;
		case 1:
		case 2:
			this.gameLogic.level.moveCamera(this.gameLogic.player.posX, this.gameLogic.player.posY, this.gameLogic.player);
			this.drawPlayerWalk(graphics, (byte) 4, 20);
			break;
		case 3:
		case 5:
			this.gameLogic.level.moveCamera(this.gameLogic.player.posX, this.gameLogic.player.posY, this.gameLogic.player);
			this.drawPlayerWalk(graphics, (byte) 2, 20);
			break;
		case 4:
			this.gameLogic.level.moveCamera(this.gameLogic.player.posX, this.gameLogic.player.posY, this.gameLogic.player);
			this.drawPlayerWalk(graphics, (byte) 6, 5);
			break;
		}
	}

	/**
	 * Nothing plays while soundMuted is true; the sound menu sets it true for its second row.
	 * Any current track is stopped before the new one starts.
	 */
	public static void playSound(int sound1) {
		
		if(soundMuted) return;
		// Stopping first means a new track never overlaps the one already playing.
		MusicPlayer.stopPlayer();
		MusicPlayer.play(sound1);
		
	}

	protected void paint(Graphics graphics)
	{
		switch (currentScene)
		{
			
		case SCENE_THIRD_SPLASH:
			drawSplash(graphics, SCENE_THIRD_SPLASH);
			break;
		case SCENE_SECOND_SPLASH:
			drawSplash(graphics, SCENE_SECOND_SPLASH);
			break;
		case SCENE_FIRST_SPLASH:
			drawSplash(graphics, SCENE_FIRST_SPLASH);
			break;
		case SCENE_LOGO:
			drawSplash(graphics, SCENE_LOGO);
			break;
		case SCENE_INTRO:
			// Queued before the intro shapes; its low layer sorts it beneath most of them.
			RenderQueue.addTextRecord((byte) 4, "按任意键跳过", 120, 315, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 1000);
			fillBackground(graphics, 0);
			drawIntro(graphics, 0, 0);
			break;
		case SCENE_BRIEFING:
			// After this translation, drawing at the camera position lands on the screen origin,
			// which is why these scenes pass TileScene.cameraX and cameraY as their origin.
			graphics.translate(-TileScene.cameraX, -TileScene.cameraY);
			drawBriefing(graphics, TileScene.cameraX, TileScene.cameraY);
			break;
		case SCENE_MAIN_MENU:
			fillBackground(graphics, 0);
			drawMainMenu(0, 0, graphics);
			// Resetting here on every menu frame means the intro replays from its first stage next
			// time.
			animState = new short[]{-176, 0, 0};
			break;

		case SCENE_SAVE:
			saveGame();
			break;
		case SCENE_GAME_MENU:    
			graphics.translate(-TileScene.cameraX, -TileScene.cameraY);
			drawGameMenu(graphics, TileScene.cameraX, TileScene.cameraY);
			break;

		case SCENE_WALK_IN:
			drawWalkIn(graphics, this.gameLogic.phase);
			break;

		case SCENE_WEAPON_CHOICE:
			gameLogic.update();
			gameLogic.paint(graphics, true);
			break;
		case SCENE_FADE_OUT:
			drawFadeOut(graphics);
			break;
		case SCENE_RETRY:
			drawRetryChoice();
			break;
		case SCENE_IRIS:
			gameLogic.paint(graphics, true);
			drawIris(graphics, TileScene.cameraX, TileScene.cameraY);
			break;
		case SCENE_SOUND:
			graphics.translate(-TileScene.cameraX, -TileScene.cameraY);
			fillBackground(graphics, 0);
			drawSoundMenu(graphics, TileScene.cameraX, TileScene.cameraY);
			break;
		case SCENE_HELP:
			graphics.translate(-TileScene.cameraX, -TileScene.cameraY);
			fillBackground(graphics, 0);
			drawHelp(graphics);
			break;
		case SCENE_ABOUT:
			fillBackground(graphics, 0);
			drawAbout(graphics);
			break;
		case SCENE_GAMEPLAY:
			
			gameLogic.update();
			gameLogic.paint(graphics, true);
			// Only set by showNotify; after one game frame has been drawn, the scene switches back
			// to pause.
			if (pendingRedraw)
			{
				setScene(SCENE_PAUSE);
			}
			break;
		case SCENE_PAUSE:
			graphics.setColor(16776960);
			// Drawn directly instead of queued, over whatever the screen last showed; the game is
			// not updated while paused.
			graphics.drawString("暂停", 120, SCREEN_HEIGHT/2, Graphics.HCENTER | Graphics.TOP);
			pendingRedraw = false;
			break;
		case SCENE_DIALOG:
			graphics.translate(-TileScene.cameraX, -TileScene.cameraY);
			drawDialogBox(graphics, TileScene.cameraX, TileScene.cameraY);
			break;
		case SCENE_ENDING:
			fillBackground(graphics, 0);
			drawEnding();
			break;
		}
		// Every scene's queued records are drawn here, after the scene's own direct drawing.
		flushSprites(graphics);
	}

	public  void drawEnding()
	{
		TileScene.setCamera(0,0);
		RenderQueue.addImage(90, 120, 160, 3, (byte) 0, 50);
		// The ending lasts 100 frames. Key presses also advance frameCounter, and a press after
		// frame 20 leaves at once.
		if (++frameCounter == 100)
		{
			setScene(SCENE_MAIN_MENU);
		}
	}

	private void drawBriefing(Graphics graphics, int x, int y)
	{
		fillBackground(graphics, 0);
		drawTaskText(graphics, gameLogic.phase, x, y);
		RenderQueue.addImage(42, x, y, 20, (byte) 0, 5);
		if (frameCounter == 16)
		{
			
		}
		// frameCounter is held at 17 once the slide-in is done. keyPressed accepts the start key
		// only at exactly 17.
		if (++frameCounter > 17)
		{
			frameCounter = 17;
			RenderQueue.addImage(63, ((x+5)), y+320 - 4 - 3 + ((GameMIDlet.tickCount % 6) > 5?  - 8 : -3 + (GameMIDlet.tickCount % 5)), 36, (byte) 0, 100);
		}
		// Image 41 slides in from the left over 17 frames: x - 240 + frameCounter * 240 / 17, so
		// frame 1 is at x - 226 and frame 17 at x.
		RenderQueue.addImage(41, x - (240) + ((frameCounter * 240) / 17), y + 260, 20, (byte) 0, 5);
		if (gameLogic.handleCommand(frameCounter))
		{
			running = false;
		}
		if (startRequested)
		{
			switch (gameLogic.phase)
			{
			case 0:
				MainCanvas.playSound(1);
				break;
			case 1:
				MainCanvas.playSound(2);
				break;
			case 2:
				MainCanvas.playSound(2);
				break;
			case 3:
				MainCanvas.playSound(3);
				break;
			case 4:
				MainCanvas.playSound(2);
				break;
			case 5:
				MainCanvas.playSound(3);
				break;
			}
			// The iris transition follows, and drawIris then hands over to the walk-in.
			setScene(SCENE_IRIS);
			startRequested = false;
		}
	}

	public void drawTaskText(Graphics graphics, byte task, int x, int y)
	{
		graphics.setFont(smallFont);
		String title = null;
		// task must be 0-5. For other values the title stays null and taskHints[task] throws
		// ArrayIndexOutOfBoundsException.
		switch (task)
		{
		case 0:
			title = new String("任务一");
			break;
		case 1:
			title = new String("任务二");
			break;
		case 2:
			title = new String("任务三");
			break;
		case 3:
			title = new String("任务四");
			break;
		case 4:
			title = new String("任务五");
			break;
		case 5:
			title = new String("任务六");
			break;
		}
		RenderQueue.addTextRecord((byte) 4, title, x + 120 + 1, y + 20, 17, 15790335, 111);
		for (int i = 0; i < taskHints[task].length; i++)
		{
			RenderQueue.addTextRecord((byte) 4, taskHints[task][i], x + 120, 50 + i * 20 + y, 17, 15790335, 111);
		}
	}

	public void drawPortrait(int x, int y, int kind, int index)
	{
		int imageId = 0;
		// kind 0-5 with index 0-5 gives image 22 for even index and 21 for odd, so kind 0 with
		// index 1 uses 21. Other indexes there give image 0, kind 6-10 gives 91, and any other
		// kind gives 0.
		switch (kind)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			switch (index)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (index % 2 == 0)
				{
					imageId = 22;
					// Layer 3000 keeps the portrait above the dialog frame (1002) and the text
					// (1003).
					RenderQueue.addImage(imageId, x, y, 36, (byte) 0, 3000);
					return;
				}
				imageId = 21;
				RenderQueue.addImage(imageId, x, y, 36, (byte) 0, 3000);
				return;
			default:
				RenderQueue.addImage(imageId, x, y, 36, (byte) 0, 3000);
				return;
			}
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			imageId = 91;
			break;
		}
		RenderQueue.addImage(imageId, x, y, 36, (byte) 0, 3000);
	}

	public  void drawDialogBox(Graphics graphics, int x, int y)
	{
		// For the first 5 frames the portrait slides in. At frame 1 it is at x + 195, and it moves
		// 5 px left per frame to x + 175 at frame 5, its resting place.
		if (frameCounter < 5)
		{
			frameCounter++;
			drawDialogFrame(graphics, x, y);
			drawPortrait(x - frameCounter * 5 + 25 + 240 - 65, y + 320 - 81, taskIndex, lineIndex);
		}
		else if (this.confirmPressed)
		{
			if (this.lineEndReached)
			{
				onDialogDone();
				this.lineEndReached = false;
				this.confirmPressed = false;
				return;
			}
			if (this.pageEndReached)
			{
				// Moving to the next line restarts the reveal and the 5-frame portrait slide.
				this.lineIndex++;
				this.charOffset = 0;
				this.revealTick = 0;
				this.revealCount = 0;
				this.pageEndReached = false;
				this.frameCounter = 0;
			}
			else
			{
				// The next page shows the following two wrapped rows. revealCount jumps to the
				// page's first character, so earlier text counts as already shown.
				this.charOffset += 2;
				this.revealCount = (this.charOffset * charsPerLine);
			}
			this.confirmPressed = false;
		}
		drawDialogFrame(graphics, x, y);
		if (this.frameCounter >= 5)
		{
			drawPortrait(x + 240 - 65, y + 320 - 81, taskIndex, lineIndex);
		}
		Font font = smallFont;
		int length = dialogLines[taskIndex][lineIndex].length();
		// The width of one CJK character times 7 is used as the width of every row. With a 12 px
		// character the block is 84 px wide and starts (240 - 84) / 2 = 78 px from the left.
		int lineWidth = font.charWidth('字') * charsPerLine;
		graphics.setFont(font);
		byte line = this.charOffset;
		// 每两帧多显示一个字
		if ((this.revealCount < Math.min((this.charOffset + 2) * charsPerLine, length)) && (++this.revealTick % 2 == 1))
		{
			this.revealCount++;
		}
		for (int row = 0; row < 2; row++)
		{
			// The row count is length / 7 rounded up. A 40-character line wraps into rows 0-5, so
			// the end flag is raised on the page whose charOffset is 4.
			if (line >= (length + charsPerLine - 1) / charsPerLine
					- 1)
			{
				if (this.lineIndex < this.dialogLines[this.taskIndex].length - 1)
				{
					this.pageEndReached = true;
				}
				else
				{
					this.lineEndReached = true;
				}
			}
			// Rows whose first character is not yet revealed are not drawn, and the loop stops
			// there.
			if (this.revealCount < line * charsPerLine)
			{
				return;
			}
			// The substring ends at the revealed count, so a row grows one character at a time
			// until it holds 7.
			RenderQueue.addTextRecord((byte) 4, dialogLines[taskIndex][lineIndex].substring(line * charsPerLine, Math.min((line + 1) * charsPerLine, this.revealCount)), x + (240 - lineWidth >>> 1), y + 320 - 70 + 23 * row, 20, 0, 1003);
			line++;
		}
	}

	public void onDialogDone()
	{
		// Rows 0-5 are mission openings that lead to the briefing, and rows 6-14 return to
		// gameplay. Any other taskIndex leaves both the scene and dialogOpen unchanged.
		switch (taskIndex)
		{
		case 0:
			dialogOpen = false;
			setScene(SCENE_BRIEFING);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			dialogOpen = false;
			setScene(SCENE_BRIEFING);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			dialogOpen = false;
			setScene(SCENE_GAMEPLAY);
			break;
		}
	}
	

	private void drawFadeOut(Graphics graphics)
	{
		TileScene.setCamera(0,0);
		// The music stops five frames into the fade rather than at its start.
		if ((frameCounter) == 5)
		{
			MusicPlayer.stopPlayer();
		}
		if (frameCounter < 30)
		{
			// Side bars grow 4 px and top and bottom bars 5 px per frame; by frame 29 the sides
			// cover 232 of 240 px and the top and bottom 290 of 320.
			RenderQueue.addFilledShape((byte) 1, TileScene.cameraX, TileScene.cameraY, frameCounter * 4, 320, true, 16|4, 0, 2000);
			RenderQueue.addFilledShape((byte) 1, TileScene.cameraX + 240 - (frameCounter * 4) ,TileScene.cameraY, frameCounter * 4, 320, true, 16|4,0, 2000);
			RenderQueue.addFilledShape((byte) 1, TileScene.cameraX ,TileScene.cameraY, 240, 5 * frameCounter, true, 16|4,0, 2000);
			RenderQueue.addFilledShape((byte) 1, TileScene.cameraX ,TileScene.cameraY + 320 - 5 * frameCounter, 240, 5 * frameCounter, true, 16|4,0, 2000);
			frameCounter++;
			return;
		}
		// phase -1 marks the end of the game; otherwise the player's health decides between the
		// retry screen and starting the stage again.
		if (gameLogic.phase == -1)
		{
			setScene(SCENE_ENDING);
		}
		else
		{
			if (gameLogic.player.health <= 0)
			{
				setScene(SCENE_RETRY);
			}
			else
			{
				gameLogic.startStage(gameLogic.phase);
			}
		}
	}

	/**
	 * Iris close: four 90-degree sectors of a 400 px circle centered on the screen. Each sector
	 * sweeps (10 - frameCounter) * 9 degrees, full at frame 0 and 9 degrees at frame 9. Afterwards
	 * the cutscene fields are cleared for drawWalkIn.
	 */
	private void drawIris(Graphics graphics, int x, int y)
	{
		if (frameCounter < 10)
		{
			for (int quadrant = 0; quadrant < 4; quadrant++)
			{
				RenderQueue.addShapeFull((byte) 2, TileScene.cameraX-200 + 120, TileScene.cameraY-200 + 160, 400, 400, 90 * quadrant, (10 - frameCounter) * 9, true, 20, 0, 3000);
			}
			frameCounter++;
			return;
		}
		// The phase-0 walk-in script starts from step 0 with a zero counter, and without these
		// resets a later stage would resume mid-script.
		fadeX = 0;
		fadeY = 0;
		stageStep = 0;
		stepCounter = 0;
		targetX = 0;
		targetY = 0;
		setScene(SCENE_WALK_IN);
	}

	public void noOp()
	{
	}

	public void drawRetryChoice()
	{
		TileScene.setCamera(0,0);
		RenderQueue.addImage(54, 120, 160, 3, (byte) 0, 5);
		// frameCounter is the selected option: row 0 puts the cursor at x 50 (retry) and row 1 at
		// x 121 (main menu).
		RenderQueue.addImage(0,50+frameCounter * 71, 160 + 14, 20, (byte) 0, 5);
	}

	
	public  void drawDialogFrame(Graphics graphics, int x, int y)
	{	
		// Layer 1002 places the frame just under the dialog text at 1003.
		RenderQueue.addImage(13, x, y, 20, (byte) 0, 1002);
	}

	private void drawAbout(Graphics graphics)
	{
		
		RenderQueue.addTextRecord((byte) 4, "返回", 235 + TileScene.cameraX, 315 + TileScene.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 16777215, 1);
		RenderQueue.addTextRecord((byte) 4, "关      于", 120, 20, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
		graphics.setFont(smallFont);
		for (int i = 0; i < aboutLines.length; i++)
		{
			RenderQueue.addTextRecord((byte) 4, aboutLines[i], 120, 45 + i * 25, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
		}
	}

	private void drawHelp(Graphics graphics)
	{
		int itemsPerPage = 7;
		// With 15 lines and 7 per page this gives (15 - 1) / 7 + 1 = 3 pages.
		helpPageCount = (helpLines.length - 1) / itemsPerPage + 1;
		if ((frameCounter) >= helpPageCount || (frameCounter) < 0)
		{
			// Wraps an out-of-range page back into range; for example, -1 becomes 2 with 3 pages.
			frameCounter = (frameCounter + helpPageCount) % helpPageCount;
		}
		int firstItem = frameCounter * itemsPerPage;
		RenderQueue.addTextRecord((byte) 4, "游戏帮助", 120 + 1 + TileScene.cameraX, 20 + 10 + TileScene.cameraY, 17, 15790335, 111);
		graphics.setFont(smallFont);
		for (int row = 0; row < itemsPerPage && firstItem + row < helpLines.length; row++)
		{
			RenderQueue.addTextRecord((byte) 4, helpLines[firstItem + row], TileScene.cameraX + 120, 65 + row * 25+ TileScene.cameraY, 17, 15790335, 111);
		}
		// The left arrow is hidden on the first page and the right arrow on the last. Anchors 24
		// and 20 put them on either side of x 120.
		if (frameCounter != 0)
		{
			RenderQueue.addTextRecord((byte) 4, "<<", 119 + TileScene.cameraX, 274 + TileScene.cameraY, 24, 15790335, 111);
		}
		if (frameCounter != helpPageCount - 1)
		{
			RenderQueue.addTextRecord((byte) 4, ">>", 120 + 1 + TileScene.cameraX, 274 + TileScene.cameraY, 20, 15790335, 111);
		}
		RenderQueue.addTextRecord((byte) 4, "返回", 235 + TileScene.cameraX, 315 + TileScene.cameraY, Graphics.RIGHT | Graphics.BOTTOM, 16777215, 1);
	}
	
	public void keyPressed(int key)
	{
		switch (currentScene)
		{
			
		case SCENE_THIRD_SPLASH:
			// Each splash releases its image before moving on to the next splash.
			RenderQueue.clearImage(12);
			setScene(SCENE_LOGO);
			break;
		case SCENE_SECOND_SPLASH:
			RenderQueue.clearImage(77);
			setScene(SCENE_THIRD_SPLASH);
			break;
		case SCENE_FIRST_SPLASH:
			RenderQueue.clearImage(48);
			setScene(SCENE_SECOND_SPLASH);
			break;
		case SCENE_INTRO:
			// Keys in the first five intro frames are ignored, so a press carried over from the
			// logo does not skip the intro.
			if (frameCounter > 5)
			{
				setScene(SCENE_MAIN_MENU);
			}
			break;
		case SCENE_BRIEFING:
			switch (key)
			{
			case KEY_SOFT_LEFT:
				if ((frameCounter) == 17)
				{
					startRequested = true;
				}
				break;
			}
			break;
		case SCENE_MAIN_MENU:
			if ((frameCounter) < 5)
			{
				return;
			}
			switch (key)
			{
			case KEY_UP:
				// The main menu clamps at rows 0 and 5, while the in-game menu below wraps between
				// 0 and 4.
				if (menuIndex > 0)
				{
					menuIndex--;
				}
				break;
			case KEY_DOWN:
				if (menuIndex < 5)
				{
					menuIndex++;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				if (frameCounter > 7)
				{
					fireRequested = true;
				}
				break;
			}
			break;
		case SCENE_GAME_MENU:
			switch (key)
			{
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				// The !fireRequested check keeps a second press from re-arming a choice before
				// paint has acted on the first.
				if (frameCounter > 7 && !fireRequested)
				{
					frameCounter = 0;
					fireRequested = true;
				}
				break;
			case KEY_DOWN:
				if (menuIndex < 4)
				{
					menuIndex++;
				}
				else
					menuIndex = 0;
				break;
			case KEY_UP:
				if (menuIndex > 0)
				{
					menuIndex--;
				}
				else
					menuIndex = 4;
				break;
			}
			break;
		case SCENE_HELP:
			switch (key)
			{
			case KEY_LEFT:
				if (frameCounter > 0)
				{
					frameCounter--;
				}
				break;
			case KEY_RIGHT:
				if (frameCounter < helpPageCount - 1)
				{
					frameCounter++;
				}
				break;
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				// setScene also zeroes frameCounter, so the help screen reopens on page 0.
				frameCounter = 0;
				setScene(previousScene);
				break;
			}
			break;
		// frameCounter is the selected row here, 0 or 1, wrapping both ways. Row 0 sets
		// soundMuted false and row 1 sets it true. Returning to the menu restarts its music.
		case SCENE_SOUND:
			switch (key)
			{
			case KEY_DOWN:
				if (frameCounter < 1)
				{
					frameCounter++;
				}
				else
				{
					frameCounter = 0;
				}
				break;
			case KEY_UP:
				if (frameCounter > 0)
				{
					frameCounter--;
				}
				else
				{
					frameCounter = 1;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				switch (frameCounter)
				{
				case 0:
					soundMuted = false;
					break;
				case 1:
					soundMuted = true;
					break;
				}
				if (previousScene == SCENE_MAIN_MENU)
				{
					playSound(0);
				}
				setScene(previousScene);
				break;
			case KEY_SOFT_RIGHT:
				if (previousScene == SCENE_MAIN_MENU)
				{
					playSound(0);
				}
				setScene(previousScene);
				break;
			}
			break;
		case SCENE_ABOUT:
			switch (key)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				setScene(previousScene);
				break;
			}
			break;
		case SCENE_DIALOG:
			switch (key)
			{
			case KEY_FIRE:
			case KEY_5:
				this.confirmPressed = true;
				break;
			}
			break;
		case SCENE_WEAPON_CHOICE:
			gameLogic.handleKey(key);
			break;
		case SCENE_GAMEPLAY:
			// Every key reaches the game first; the soft keys then also leave gameplay for pause
			// or the in-game menu.
			gameLogic.forwardKey(key);
			switch (key)
			{
			case KEY_SOFT_RIGHT:
				MusicPlayer.stopPlayer();
				setScene(SCENE_PAUSE);
				break;
			case KEY_SOFT_LEFT:
				MusicPlayer.stopPlayer();
				setScene(SCENE_GAME_MENU);
				break;
			}
			break;
		case SCENE_PAUSE:
			switch (key)
			{
			case KEY_SOFT_RIGHT:
				this.setScene(SCENE_GAMEPLAY);
				// Resuming restarts the phase track, using the same phase-to-track mapping as the
				// in-game menu and the briefing.
				if (MainCanvas.retryCount == 0)
				{
					switch (gameLogic.phase)
					{
					case 0:
						MainCanvas.playSound(1);
						break;
					case 1:
						MainCanvas.playSound(2);
						break;
					case 2:
						MainCanvas.playSound(2);
						break;
					case 3:
						MainCanvas.playSound(3);
						break;
					case 4:
						MainCanvas.playSound(2);
						break;
					case 5:
						MainCanvas.playSound(3);
						break;
					}
				}
				else
				{
					MusicPlayer.stopPlayer();
				}
				break;
			}
			break;
		case SCENE_LOGO:
			RenderQueue.clearImage(43);
			setScene(SCENE_INTRO);
			// The intro is the first scene with music: track 0, which is also replayed on
			// returning to the main menu from the sound settings.
			playSound(0);
			break;
		case SCENE_ENDING:
			if (++frameCounter > 20)
			{
				setScene(SCENE_MAIN_MENU);
			}
			break;
		case SCENE_RETRY:
			switch (key)
			{
			case KEY_LEFT:
				if ((frameCounter) > 0)
				{
					(frameCounter)--;
				}
				else
					frameCounter = 1;
				break;
			case KEY_RIGHT:
				if ((frameCounter) < 1)
				{
					(frameCounter)++;
				}
				else
					frameCounter = 0;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				// Retry goes back to the briefing with the current phase, and the other option
				// goes to the main menu.
				switch (frameCounter)
				{
				case 0:
					setScene(SCENE_BRIEFING);
					break;
				case 1:
					setScene(SCENE_MAIN_MENU);
					break;
				}
				frameCounter = 0;
				break;
			}
			break;
		}
	}
	
	public void keyReleased(int key)
	{
		if (currentScene == SCENE_GAMEPLAY)
		{
			// Only gameplay reacts to key release, letting the game update the player when a key
			// is let go.
			gameLogic.updatePlayer();
		}
	}

	private void flushSprites(Graphics graphics)
	{
		// After sorting, lower layers are drawn first and so end up behind higher ones.
		// historyCount is zeroed so the next frame starts with an empty queue.
		sortSprites();
		for (int i = 0; i < RenderQueue.historyCount; ++i)
		{
			RenderQueue.drawRecord(graphics, RenderQueue.history[i]);
		}
		RenderQueue.historyCount = 0;
	}

	/** 按图层对绘制队列做插入排序 */
	private void sortSprites()
	{
		for (int queueIndex = 1; queueIndex < RenderQueue.historyCount; ++queueIndex)
		{
			// Insertion sort on layer, moving an entry back only past strictly higher layers, so
			// equal layers keep their queue order. Layers 5, 10, 1 become 1, 5, 10.
			if (RenderQueue.layer[(RenderQueue.history[queueIndex])] < RenderQueue.layer[(RenderQueue.history[queueIndex - 1])])
			{
				short temp = RenderQueue.history[queueIndex];
				int innerIndex = queueIndex - 1;
				do
				{
					RenderQueue.history[innerIndex + 1] = RenderQueue.history[innerIndex];
				}
				while (--innerIndex >= 0 && RenderQueue.layer[temp] < RenderQueue.layer[RenderQueue.history[innerIndex]]);
				RenderQueue.history[innerIndex + 1] = temp;
			}
		}
	}

	/**
	 * When the app returns to the foreground, the pause screen is drawn over one game frame. paint
	 * runs one update in SCENE_GAMEPLAY, sees pendingRedraw and switches back to SCENE_PAUSE, which
	 * clears the flag.
	 */
	public void showNotify()
	{
		if (currentScene == SCENE_PAUSE)
		{
			setScene(SCENE_GAMEPLAY);
			pendingRedraw = true;
			repaint();
		}
	}

	public void hideNotify()
	{
		// Losing the screen during play switches to pause and stops the music; resuming from pause
		// restarts it.
		if (currentScene == SCENE_GAMEPLAY)
		{
			setScene(SCENE_PAUSE);
			repaint();
			MusicPlayer.stopPlayer();
		}
	}

	public void deleteRecord()
	{
		try
		{
			// The store is deleted and recreated on every save, so it only ever holds one record.
			RecordStore.deleteRecordStore("kbz");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void openRecord()
	{
		try
		{
			// The true argument creates an empty store if none exists. On a first run getRecord(1)
			// then fails and loadGame returns false.
			recordStore = RecordStore.openRecordStore("kbz", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void writeSaveData() throws Exception
	{
		deleteRecord();
		openRecord();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytes);
		// Only the phase is saved, as a two-byte short.
		dataOut.writeShort(gameLogic.phase);
		byte[] data = bytes.toByteArray();
		bytes.close();
		dataOut.close();
		try
		{
			// In a freshly created store the first record gets id 1, which is the id loadGame
			// reads.
			recordStore.addRecord(data, 0, data.length);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}

	public boolean loadGame()
	{
		openRecord();
		try
		{
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			short phase = dataIn.readShort();
			// The saved short is narrowed back to a byte, the type of phase.
			gameLogic.phase = ((byte) (phase));
			dataIn.close();
			recordStore.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			// On any failure the store is still closed, phase is left as it was, and false is
			// returned.
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
			e.printStackTrace();
		}
		return false;
	}

}
