/*
 * Runs a grid puzzle on a Nokia full-screen canvas. A worker and a box are steered one at a time,
 * and the box must pass over every target cell. A thread loops update() then a synchronous repaint
 * every frameInterval ms. Key callbacks fill two action bitmasks that update() consumes, which
 * keeps input on the game thread. The integer state selects the screen: 0 splash and loading, 1
 * main menu, 2 level select, 4 play, 7 help text. Each screen reads subState in its own way.
 * Levels are unpacked from a bit-packed resource, and best step counts live in a record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PushBoxCanvas extends FullCanvas implements Runnable
{
	/**
	 * Shared by paint, setText and the menu box sizing, so line breaks and box widths are measured
	 * with the same font that draws them.
	 */
	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one Chinese glyph; the pause menu and message boxes are sized in glyphs, e.g. 6
	 * glyphs for the pause menu and 9 for the clear message.
	 */
	final static int hanCharWidth = font.stringWidth("我");
	/**
	 * Raised by * and lowered by # in 50 ms steps, staying between 100 and 1000 once in that
	 * range. setState also overwrites it with 150 on entering level select and 50 on leaving it.
	 */
	static int frameInterval = 50;	// MS interval for one frame
	/**
	 * The slide step of 7 px divides this exactly: two steps reach 14 and complete a move. A size
	 * that 7 does not divide would make the offset overshoot and reset without matching the tile
	 * edge.
	 */
	byte tileWidth = 14;		/** 瓷砖宽度 **/
	byte tileHeight = 14;		/** 瓷砖高度 **/
	/**
	 * Zero-based index of the last level started; saved with the records, and the main menu opens
	 * level select at this value plus one.
	 */
	short lastStartedLevel = 0;	// Last started level index
	/**
	 * Zero-based index of the level in play, used for bestSteps and the next-level wrap.
	 */
	int levelIndex = 0;		// Current level index
	/**
	 * Overwritten by the real image heights when play images and sprites load; drawGame uses them
	 * to bottom-align sprites taller than a tile.
	 */
	static byte targetImageHeight = 20;
	static byte playerImageHeight = 14;
	static byte wallImageHeight = 14;
	static byte boxImageHeight = 14;
	/**
	 * Screen position of the map's top-left tile; decreasing it scrolls the map left or up.
	 */
	int cameraX = 0;		/** 相机X位置 **/
	int cameraY = 0;		/** 相机Y位置 **/
	/**
	 * Pixels the camera pans per frame while activeCharacter is 2.
	 */
	byte moveStepX = 4;		/** 手动移动X步长 **/
	byte moveStepY = 4;		/** 手动移动Y步长 **/
	/**
	 * Toggled by the right soft key during play; paint draws the status bar only while this is set
	 * and subState is 1.
	 */
	boolean showHints = true;	// Show status bar flag
	/**
	 * Equal to mapWidth * tileWidth, set by loadLevel; compared with the screen size to decide
	 * whether free camera mode is offered.
	 */
	int mapPixelWidth = 0;		/** 地图像素宽度 **/
	int mapPixelHeight = 0;	/** 地图像素高度 **/
	/**
	 * Incremented once per loop in run; drives sprite strip frames, blinking and the backlight
	 * refresh.
	 */
	int frameCounter = 0;		// Frame counter for animation
	/**
	 * Set when a cleared level beats its stored best; paint then shows the step count instead of
	 * the plain message.
	 */
	boolean newRecord = false;	// New record achieved flag
	/**
	 * Pixel offset of the moving character from its cell, advanced 7 per frame and reset to 0 at a
	 * full tile, which is when the move is committed to the map.
	 */
	int slideOffsetX = 0;		// Slide offset for moving
	int slideOffsetY = 0;		// Slide offset for moving
	byte activeCharacter = 0;	// Active character(0:worker,1:box,2:camera)
	byte moveDirection = 0;		// Movement direction(0:none,2:up,4:left,6:right,8:down)
	/**
	 * Starts equal to targetCount and drops by one each time the box enters a target cell; the
	 * level is cleared when it reaches 0 with no move under way.
	 */
	short boxesRemaining;		// Number of boxes remaining on targets
	byte mapWidth;			/** 地图宽度(格数) **/
	byte mapHeight;		/** 地图高度(格数) **/
	/**
	 * Indexed [row][col]. Cell values: 0 free floor, 1 drawn with the wall sprite, 2 worker, 3
	 * box, 4 unvisited target.
	 */
	byte[][] map;			/** 地图数据 **/
	/**
	 * Index 0 is the worker and index 1 the box, matching activeCharacter 0 and 1.
	 */
	byte[] charCols;		/** 角色列位置 **/
	byte[] charRows;		/** 角色行位置 **/
	short targetCount;		/** 目标点数量 **/
	/**
	 * An entry is set to -1 once the box has entered that target, so it cannot match again.
	 */
	byte[] targetCols;		/** 目标点列位置 **/
	byte[] targetRows;		/** 目标点行位置 **/
	/**
	 * One entry per level for 200 levels; 999 marks a level that has not been cleared.
	 */
	short[] bestSteps;		// Best records for each level
	/**
	 * Counts one per completed slide, not per tile; reset by startLevel.
	 */
	short stepCount;		/** 当前关卡移动步数 **/
	/**
	 * In state 1 the selected item is subState, which indexes this array directly.
	 */
	final static String[] mainMenuItems = { "开始游戏", "游戏帮助", "退出游戏" };

	// Pause menu item array
	final static String[] pauseMenuItems = { "继续游戏", "重玩本关", "选择关卡", "回主菜单" };

	/**
	 * Indexed by state id; setState stores the outgoing subState here on every call, so the size
	 * must exceed the largest state id.
	 */
	int[] savedCursors = new int[9];	// Saved cursor positions
	/**
	 * Slot meaning changes by state: splash frames in state 0, title art in states 1 and 2, and in
	 * play 0 target strip, 1 box strip, 2 worker strip, 3 and 4 arrows.
	 */
	Image[] uiImages = new Image[8];	/** UI图像数组(背景/选择框/工人等) **/
	
	/**
	 * Loaded when state 7 is entered and dropped when it is left.
	 */
	Image backgroundImage;
	/**
	 * Filled by loadSprites from slot 2 upward; slots 0 and 1 stay null.
	 */
	Image[] spriteImages;		/** 精灵图像数组 **/
	/**
	 * Only change it through setState, which loads and frees each screen's images.
	 */
	int state = 0;				/** 当前游戏状态 **/
	/**
	 * Splash timer in state 0, menu index in state 1, typed 1-based level number in state 2 (0
	 * means empty), and play phase in state 4: 0 intro, 1 playing, 2 paused, 3 cleared.
	 */
	int subState = 0;			// Sub-state for menu/level selection
	/**
	 * Also holds the frameCounter value stamped on entering the menus, which starts the title
	 * animation at its first frame; in play it is the pause menu cursor.
	 */
	int menuCursor = 0;			/** 菜单光标位置 **/
	/**
	 * Static and cleared when update throws the QUIT message, which ends the loop in run.
	 */
	static boolean running = true;		/** 线程运行标志 **/
	/**
	 * Read once when the canvas is built; no other code shown updates them.
	 */
	int screenWidth = getWidth();		/** 画布宽度 **/
	int screenHeight = getHeight();	/** 画布高度 **/
	/**
	 * Prerendered border, floor and wall image for the current level, built on first draw and
	 * discarded by loadLevel and on leaving play.
	 */
	Image mapCache;			// Cached map image

	// 玩家Y偏移数组
	final byte[] playerYOffsets = { -12, -4, 0, 4, 12, 20, 28, 45, 60, 70, 85, 100, 112, 127 };

	// 玩家X偏移数组
	final byte[] playerXOffsets = { 30, 49, 43, 62, 53, 73 };

	/**
	 * lineCount and lineStarts are filled by setText; firstLine is the top visible line, moved by
	 * the up and down keys in state 7.
	 */
	int lineCount;				/** 文本行数 **/
	int firstLine;				/** 第一行位置 **/
	int[] lineStarts;			/** 每行起始位置数组 **/
	char[] textChars;			/** 文本字符数组 **/

	// Text rendering parameters
	int textColor = 0x000000;	// Text color
	int textX;				// Text X position
	int textY;				 // Text Y position
	int textWidth;			 // Text area width
	int textHeight;			 // Text area height
	int lineHeight = 14;		// Line height
	
	// Text padding (margins around text)
	byte textPadLeft = 2;	// Left padding
	byte textPadRight = 2;	// Right padding
	byte textPadTop = 2;	// Top padding
	byte textPadBottom = 2; // Bottom padding
	
	/**
	 * Bitmask of actions pressed since the last consuming check, bit n for action n;
	 * isActionPressed clears the whole mask when it reports a hit.
	 */
	int pressedKeys = 0;	/** 按键按下状态 **/
	/**
	 * Bitmask of actions currently down; a bit is set on press and cleared only by keyReleased.
	 */
	int heldKeys = 0;		/** 按键保持状态 **/
	/**
	 * Last action code from keyPressed; level select reads it as the typed digit when it is 0 to
	 * 9.
	 */
	int lastAction = -1;		/** 最后按键的动作编码 **/

	/**
	 * All setup happens in field initializers and in run; images and records load during the
	 * splash state.
	 */
	PushBoxCanvas()
	{
	}
	
	final Image cropImage(Image sourceImage, int cropX, int cropY, int cropWidth, int cropHeight)
	{
		// The region is copied into a new fully transparent image by drawing the source shifted by
		// -cropX, -cropY. Returns null if creation fails.
		try
		{
			Image cropped = DirectUtils.createImage(cropWidth, cropHeight, 0x00);
			Graphics g = cropped.getGraphics();
			g.drawImage(sourceImage, -cropX, -cropY, Graphics.TOP | Graphics.LEFT);
			return cropped;
		} catch (Exception e)
		{
		}

		return null;
	}

	final void loadSprites()
	{
		// Sprites are cut from one sheet at fixed positions. wallImageHeight follows the wall
		// crop, which drawGame uses for the overhang. A failed file read leaves the later entries
		// null.
		spriteImages = new Image[19];
		
		try
		{
			Image sprites = Image.createImage("/all.png");
			// Fixed crop rectangles on the sheet; their sizes become the sprite sizes, e.g. the
			// 14x20 wall crop gives wallImageHeight 20.
			spriteImages[2] = cropImage(sprites, 64, 0, 11, 13);
			spriteImages[3] = cropImage(sprites, 10, 0, 13, 11);
			spriteImages[4] = cropImage(sprites, 23, 0, 13, 11);
			spriteImages[5] = cropImage(sprites, 0, 0, 10, 12);
			spriteImages[6] = cropImage(sprites, 36, 0, 14, 14);
			spriteImages[7] = cropImage(sprites, 50, 0, 14, 20);
			wallImageHeight = (byte) spriteImages[7].getHeight();
			spriteImages[8] = cropImage(sprites, 0, 12, 8, 8);
			spriteImages[9] = cropImage(sprites, 23, 11, 4, 8);
			spriteImages[10] = cropImage(sprites, 27, 11, 4, 8);
			spriteImages[11] = cropImage(sprites, 31, 14, 7, 5);
			spriteImages[12] = cropImage(sprites, 38, 14, 5, 5);
			// The title animation frames are separate files in slots 13 to 18, used by
			// drawTitleScreen.
			spriteImages[13] = Image.createImage("/f1.png");
			spriteImages[14] = Image.createImage("/f2.png");
			spriteImages[15] = Image.createImage("/m1.png");
			spriteImages[16] = Image.createImage("/m2.png");
			spriteImages[17] = Image.createImage("/m3.png");
			spriteImages[18] = Image.createImage("/m4.png");
		} catch (IOException e)
		{
		}
	}

	final void loadBestRecords()
	{
		// Every level starts at 999, meaning not cleared. The store holds one record of 402 bytes:
		// 200 big-endian shorts of best steps, then lastStartedLevel. On a missing or short
		// record, values read before the failure are kept and the rest keep their defaults.
		bestSteps = new short[200];
		
		for (int i = 0; i < 200; i++)
		{
			bestSteps[i] = 999;
		}

		RecordStore recordStore = null;
		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		
		try
		{
			// Opened without creating it, so on first run this throws and every level keeps 999
			// with lastStartedLevel 0.
			recordStore = RecordStore.openRecordStore("records", false);
			
			// Record id 1 is the only record read or written.
			byte[] data = recordStore.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			
			for (int i = 0; i < 200; i++)
			{
				bestSteps[i] = dataIn.readShort();
			}
			
			lastStartedLevel = dataIn.readShort();
		} catch (Throwable e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			} catch (Throwable e)
			{
			}

			try
			{
				// byteIn and dataIn stay null when the open failed, and the resulting exceptions
				// are swallowed here.
				byteIn.close();
			} catch (Exception e)
			{
			}

			try
			{
				dataIn.close();
			} catch (Exception e)
			{
			}

		}
	}

	/**
	 * Writes the same 402-byte layout loadBestRecords reads: 200 shorts of best steps, then
	 * lastStartedLevel. A store with no records gets the data through addRecord, which in a new
	 * store takes id 1. Otherwise record 1 is overwritten. All failures are swallowed, and the
	 * values in memory stay as they were.
	 */
	final void saveRecords()
	{
		RecordStore recordStore = null;
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("records", true);
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			
			for (int i = 0; i < 200; i++)
			{
				dataOut.writeShort(bestSteps[i]);
			}

			dataOut.writeShort(lastStartedLevel);
			// Flushed before toByteArray so every short written is in the array.
			dataOut.flush();
			byteOut.flush();
			
			byte[] data = byteOut.toByteArray();
			
			if (recordStore.getNumRecords() <= 0)
			{
				recordStore.addRecord(data, 0, data.length);
			} else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				recordStore.closeRecordStore();
			} catch (Exception e1)
			{
			}

			try
			{
				dataOut.close();
			} catch (IOException e)
			{
			}

			try
			{
				byteOut.close();
			} catch (IOException e)
			{
			}

		}
	}

	/**
	 * Reads a byte as 0 to 255, e.g. -56 becomes 200, so size and count bytes above 127 are not
	 * negative.
	 */
	static final int unsignedByte(byte value)
	{
		if (value < 0)
		{
			return value + 256;
		}
		return value;
	}

	/**
	 * read may return fewer bytes than asked, so this loops until the array is full. It throws
	 * IOException when the stream ends first, which loadLevel turns into false.
	 */
	static final void readFully(InputStream input, byte[] data) throws IOException
	{
		int position = 0;
		
		while (position < data.length)
		{
			int bytesRead = input.read(data, position, data.length - position);
			
			if (bytesRead != -1)
			{
				position += bytesRead;
			} else
			{
				throw new IOException("");
			}
		}
	}

	/**
	 *  Load level data from map.bin
	 *  File format:
	 *  - Header: 1 byte (skipped)
	 *  - For each level: data size (1 byte) followed by the level data
	 *  Level data format:
	 *  - Map width: 1 byte
	 *  - Map height: 1 byte
	 *  - Map cells: 1 bit per cell, row by row
	 *  - Two character positions: col(1 byte), row(1 byte) each
	 *  - Target count: 1 byte
	 *  - For each target: col(1 byte), row(1 byte)
	 */
	public final boolean loadLevel(int levelIndex)
	{
		// Dropped first, so drawGame rebuilds the floor image for whichever map is loaded.
		mapCache = null;
		
		byte[] levelBuffer = null;
		// A missing resource gives null, and the read below then throws; the catch returns false
		// and the close is skipped by the null check.
		InputStream mapFile = getClass().getResourceAsStream("/map.bin");
		
		try
		{
			// The header byte is discarded before the level range check.
			mapFile.read();
			
			if (levelIndex >= 200)
			{
				return false;
			}

			for (int n = 0; n < levelIndex; n++)
			{
				// Each level is prefixed by its size in one unsigned byte, so this skips whole
				// levels to reach levelIndex, e.g. index 2 skips two prefixed blocks.
				int levelSize = unsignedByte((byte) mapFile.read());
				mapFile.skip(levelSize);
			}

			levelBuffer = new byte[unsignedByte((byte) mapFile.read())];
			readFully(mapFile, levelBuffer);
		} catch (Exception e)
		{
			return false;
		} finally
		{
			if (mapFile != null)
			{
				try
				{
					mapFile.close();
				} catch (Exception e)
				{
				}
			}
		}

		// Reached only after the bytes were read, so a read failure returns false before the
		// previous level's arrays are cleared.
		clearLevel();
		int mapDataPos = 0;
		
		try
		{
			mapWidth = levelBuffer[mapDataPos++];
			mapHeight = levelBuffer[mapDataPos++];
			mapPixelWidth = mapWidth * tileWidth;
			mapPixelHeight = mapHeight * tileHeight;

			// -1 forces the first cell to fetch a byte. Bits are taken from bit 7 down, and rows
			// are not padded, so a 5-wide map ends row 0 at bit 3 and starts row 1 at bit 2 of the
			// same byte.
			int bitPos = -1;
			byte currentByte = 0;
			
			map = new byte[mapHeight][mapWidth];
			
			for (int row = 0; row < mapHeight; row++)
			{
				for (int col = 0; col < mapWidth; col++)
				{
					if (bitPos == -1)
					{
						currentByte = levelBuffer[mapDataPos++];
						bitPos = 7;
					}

					// Yields 0 or 1 for this cell: masks one bit and shifts it down; a set bit 7
					// gives -128 >> 7 = -1 here only if currentByte is sign-extended, but the mask
					// is applied to the int, so bit 7 of a negative byte gives (-128 & 128) >> 7 =
					// 1.
					int bit = (currentByte & 1 << bitPos) >> bitPos;
					map[row][col] = (byte) bit;
					bitPos--;
				}
			}

			charCols = new byte[2];
			charRows = new byte[2];
			charCols[0] = levelBuffer[mapDataPos++];
			charRows[0] = levelBuffer[mapDataPos++];
			// Character marks overwrite the cell bits, so the map itself records where the worker
			// (2) and box (3) stand.
			map[charRows[0]][charCols[0]] = 2;
			charCols[1] = levelBuffer[mapDataPos++];
			charRows[1] = levelBuffer[mapDataPos++];
			map[charRows[1]][charCols[1]] = 3;
			// Both fields start at the target count; boxesRemaining then counts down as targets
			// are reached.
			boxesRemaining = targetCount = (short) unsignedByte(levelBuffer[mapDataPos++]);
			targetCols = new byte[targetCount];
			targetRows = new byte[targetCount];

			for (int n = 0; n < targetCount; n++)
			{
				targetCols[n] = levelBuffer[mapDataPos++];
				targetRows[n] = levelBuffer[mapDataPos++];
				// Written after the characters, so a target at a character's cell replaces that
				// character's mark.
				map[targetRows[n]][targetCols[n]] = 4;
			}

			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * All slots are cleared and the collector is asked to run before a state loads its own image
	 * set, so two sets are not held at once.
	 */
	final void releaseUiImages()
	{
		
		for (int i = uiImages.length - 1; i >= 0; i--)
		{
			uiImages[i] = null;
		}

		System.gc();
	}
	
	/**
	 * Besides freeing the level arrays, this resets movement, the active character and the camera,
	 * so a new level never starts mid-slide.
	 */
	final void clearLevel()
	{
		map = null;
		targetCols = null;
		targetRows = null;
		charCols = null;
		charRows = null;
		moveDirection = 0;
		activeCharacter = 0;
		boxesRemaining = 0;
		slideOffsetY = slideOffsetX = cameraY = cameraX = 0;
		System.gc();
	}

	/**
	 * Starts on the splash state, then advances one frame per pass. update throws an exception
	 * whose message is "QUIT" to end the loop. Any other exception is printed and the loop carries
	 * on. The backlight is refreshed every 30 frames, about every 1.5 s at 50 ms.
	 */
	public final void run()
	{
		setState((byte) 0, 0);
		running = true;
		frameCounter = 0;
		
		while (running)
		{
			long frameStartTime = System.currentTimeMillis();
			
			try
			{
				update();
			} catch (Exception e)
			{
				if ("QUIT".equals(e.getMessage()))
				{
					running = false;
					break;
				}
				e.printStackTrace();
			}

			// repaint plus serviceRepaints paints before the sleep, so update and paint never run
			// at the same time from this loop.
			repaintScreen();
			frameCounter++;
			
			// 保持屏幕背光常亮
			if (frameCounter % 30 == 0)
			{
				DeviceControl.setLights(0, 100);
			}

			// Time spent on this frame; only the remainder is slept, e.g. 20 ms of work at a 50 ms
			// interval sleeps 30 ms, and overlong frames do not sleep.
			long sleepTime = System.currentTimeMillis() - frameStartTime;
			
			try
			{
				if (sleepTime < frameInterval)
				{
					Thread.sleep(frameInterval - sleepTime);
				}
			} catch (Exception e)
			{
			}
		}

		// Called once the loop ends, whether by the QUIT message or running being cleared.
		AppMidlet.shutdown();
	}

	final void setState(byte stateId)
	{
		setState(stateId, 0);
	}

	/**
	 * Side effects run only when the state actually changes: frame rate, freeing the previous
	 * screen's images and loading the next set. A same-state call, such as restarting a level from
	 * play, keeps the loaded images and only resets subState. The outgoing subState is always
	 * stored in savedCursors.
	 */
	final void setState(byte state, int subState)
	{
		if (this.state != state)
		{
			if (state == 2)
				frameInterval = 150;

			if (this.state == 2)
				frameInterval = 50;

			if (this.state == 7)
				backgroundImage = null;
			
			if (this.state == 4)
				mapCache = null;

			try
			{
				// Moving between main menu and level select keeps the title images and the
				// animation start stamp; only entering them from another state reloads and
				// restamps.
				if ((state == 1 || state == 2) && this.state != 1 && this.state != 2)
				{
					menuCursor = frameCounter;
					releaseUiImages();
					uiImages[0] = Image.createImage("/lg.png");
					uiImages[1] = Image.createImage("/t.png");
					uiImages[2] = Image.createImage("/kuangkuang.png");
					uiImages[3] = Image.createImage("/lg2.png");
					uiImages[4] = Image.createImage("/title.png");
				}

				if (state == 4)
				{
					releaseUiImages();
					uiImages[0] = Image.createImage("/i.png");
					// Heights are read from the loaded strips, which drawGame uses to bottom-align
					// and clip each sprite.
					targetImageHeight = (byte) uiImages[0].getHeight();
					uiImages[1] = Image.createImage("/f.png");
					boxImageHeight = (byte) uiImages[1].getHeight();
					uiImages[2] = Image.createImage("/b.png");
					playerImageHeight = (byte) uiImages[2].getHeight();
					uiImages[3] = Image.createImage("/arrow.png");
					uiImages[4] = Image.createImage("/arrow_small.png");
				}

				if (state == 7)
				{
					releaseUiImages();
					backgroundImage = Image.createImage("/bg.png");
				}

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Runs on every call, after this.state is compared and before it changes, so the slot is
		// the outgoing state's.
		savedCursors[this.state] = this.subState;
		this.state = state;
		this.subState = subState;
	}

	/**
	 * Advances one frame of the current screen from the queued key actions. isActionPressed clears
	 * every pending press on a hit, so within one frame only the first check that matches sees a
	 * given press. The order of checks decides which action wins.
	 */
	final void update()
	{
		
		switch (state)
		{
		// The splash advances 20 per frame and finishes at 2000, i.e. 100 frames. Loading is
		// spread over ticks 0, 20, 40 and 100, and paint switches to the second image at 1000.
		case 0:
			if (subState == 0)
			{
				try
				{
					uiImages[0] = Image.createImage("/1.png");
				} catch (IOException e) {}
			}

			if (subState == 20)
			{
				try
				{
					uiImages[1] = Image.createImage("/2.png");
				} catch (IOException e) {}
			}

			if (subState == 40)
			{
				loadBestRecords();
			}

			if (subState == 100)
			{
				loadSprites();
			}

			subState += 20;
			
			if (subState >= 2000)
			{
				setState((byte) 1, 0);
			}

			// Keys are ignored until subState passes 100, after the sprites load. A key before
			// 1000 jumps to the second image, and one after 1000 jumps to 1800, which leaves 10
			// frames.
			if (isActionPressed(-1))
			{
				if (subState > 100 && subState < 1000)
				{
					subState = 1000;
				}

				if (subState > 1000)
				{
					subState = 1800;
				}
			}
			break;
		case 1:
			// Left (16) or key 4 moves up the list and wraps from the first item to the last;
			// right (17) or key 6 wraps the other way.
			if (isActionPressed(16) || isActionPressed(4))
			{
				subState--;
				
				if (subState < 0)
				{
					subState = mainMenuItems.length - 1;
				}
			}

			if (isActionPressed(17) || isActionPressed(6))
			{
				subState++;
				
				if (subState >= mainMenuItems.length)
				{
					subState = 0;
				}
			}

			if (isActionPressed(10))
			{
				switch (subState)
				{
				case 0:
					// Level select opens at the last started level in 1-based form, e.g.
					// lastStartedLevel 4 shows level 5.
					setState((byte) 2, lastStartedLevel + 1);
					break;
				case 1:
					setState((byte) 7, 0);
					// The help text is laid out in a 118 x 100 px box at (8, 10) over the state 7
					// background.
					setText(readStringResource(0), 8, 10, 118, 100);
					break;
				case 2:
					// Only the QUIT message is recognised by run as a request to stop.
					throw new NullPointerException("QUIT");
				}
			}
			break;
		case 2:
			if (isActionPressed(10))
			{
				// subState is the 1-based level number, so level 12 starts index 11; 0 means
				// nothing typed and starts nothing.
				if (subState > 0)
				{
					startLevel(levelIndex = subState - 1);
				}
			}

			// Held checks repeat every frame while the key is down, 150 ms apart in this state. Up
			// and down step by 1 and left and right by 10, all clamped to 1 to 200, e.g. 195 right
			// gives 200.
			if (isActionHeld(15))
			{
				if (subState > 1)
				{
					subState--;
				}
			}

			if (isActionHeld(18))
			{
				if (subState < 200)
				{
					subState++;
				}
			}

			if (isActionHeld(16))
			{
				if (subState > 1)
				{
					subState -= 10;
					
					if (subState < 1)
					{
						subState = 1;
					}
				}
			}

			if (isActionHeld(17))
			{
				if (subState < 200)
				{
					subState += 10;
					
					if (subState > 200)
					{
						subState = 200;
					}
				}
			}

			// The right soft key deletes the last digit, e.g. 123 becomes 12, and on an empty
			// entry returns to the main menu.
			if (isActionPressed(11))
			{
				if (subState == 0)
				{
					setState((byte) 1);
				} else
				{
					subState /= 10;
				}
			}

			// The lock keeps keyPressed from changing lastAction between the check and the digit
			// read.
			synchronized (this)
			{
				if (isActionPressed(-1))
				{
					// Appends the digit and keeps the last three digits. Only results from 1 to
					// 200 are taken: 12 then 5 gives 125; 20 then 1 gives 201 and is rejected; 100
					// then 5 gives 1005 % 1000 = 5, so the entry becomes 5.
					if (lastAction >= 0 && lastAction <= 9)
					{
						int level = subState;
						level *= 10;
						level += lastAction;
						level %= 1000;  // Modulo 1000 for 3-digit level numbers
					
						if (level > 0 && level <= 200)
						{
							subState = level;
						}
					}
				}
			}
			break;
		case 4:
			// The level intro box stays until any key is pressed.
			if (subState == 0)
			{
				if (isActionPressed(-1))
				{
					subState = 1;
				}
			} else if (subState == 3)
			{
				if (isActionPressed(11))
				{
					// The right soft key after clearing plays the next level, wrapping from index
					// 199 back to 0.
					if (++levelIndex >= 200)
					{
						levelIndex = 0;
					}

					startLevel(levelIndex);
				}
			} else if (subState == 2)
			{
				if (isActionPressed(11))
				{
					subState = 1;
				}

				// The pause cursor moves with up/2 and down/8 and stops at the ends without
				// wrapping.
				if ((isActionPressed(15) || isActionPressed(2)) && menuCursor > 0)
				{
					menuCursor--;
				}

				if ((isActionPressed(18) || isActionPressed(8)) && menuCursor < pauseMenuItems.length - 1)
				{
					menuCursor++;
				}

				if (isActionPressed(10))
				{
					if (menuCursor == 0)
					{
						subState = 1;
					}

					if (menuCursor == 1)
					{
						// Restart goes through startLevel, which reloads the map and returns to
						// the intro phase with stepCount 0.
						startLevel(levelIndex);
					}

					if (menuCursor == 2)
					{
						// Level select opens on the current level in 1-based form.
						setState((byte) 2, levelIndex + 1);
					}

					if (menuCursor == 3)
					{
						setState((byte) 1, 0);
					}
				}
			} else 
			{
				// Menu, hint and character switching are read only between moves, so none can
				// change a slide in progress.
				if (moveDirection == 0)
				{
					if (isActionPressed(10))
					{
						subState = 2;
						menuCursor = 0;
						return;
					}

					if (isActionPressed(11))
					{
						showHints = !showHints;
					}

					if (isActionPressed(5) || isActionPressed(12) && (activeCharacter == 2 || moveDirection == 0))
					{
						int maxCharIndex = 2;
						// Free camera mode (2) is offered only if the map is larger than the
						// screen in some direction; otherwise the cycle is worker, box, worker.
						if (mapPixelWidth <= screenWidth && mapPixelHeight <= screenHeight)
						{
							maxCharIndex = 1;
						}
						activeCharacter++;
						
						if (activeCharacter > maxCharIndex)
						{
							activeCharacter = 0;
						}

						// Switching to the worker or box scrolls the camera so the newly active
						// one is in view.
						if (activeCharacter == 0 || activeCharacter == 1)
						{
							keepCameraInView();
						}
					}
				}

				if (activeCharacter == 2)
				{
					// One direction pans per frame, checked up, left, right, down. Panning stops
					// once the map is 10 px past the screen edge on each side. The camera can
					// overshoot that limit by less than one step.
					if (!isActionHeld(15) && !isActionHeld(2)) 
					{
						if (!isActionHeld(16) && !isActionHeld(4)) 
						{
							if (!isActionHeld(17) && !isActionHeld(6)) 
							{
								if (isActionHeld(18) || isActionHeld(8)) 
								{
									if (cameraY > screenHeight - mapPixelHeight - 10) 
									{
										cameraY -= moveStepY;
									}
								}
							} else if (cameraX > screenWidth - mapPixelWidth - 10) 
							{
								cameraX -= moveStepX;
								
							}
						} else if (cameraX < 10) 
						{
							cameraX += moveStepX;
							
						}
					} else if (cameraY < 10) 
					{
						cameraY += moveStepY;
						
					}
				} else
				{
					int stepCounted = 0;
					
					// A direction is taken only while idle. Once set, it persists after each tile
					// is committed, so the character keeps sliding tile by tile until blocked.
					// Arrow keys need a fresh press; digit keys 2, 4, 6 and 8 also act while held.
					if (moveDirection == 0)
					{
						if (!isActionPressed(15) && !isActionHeld(2)) 
						{
							if (!isActionPressed(16) && !isActionHeld(4)) 
							{
								if (!isActionPressed(17) && !isActionHeld(6)) 
								{
									if (isActionPressed(18) || isActionHeld(8)) 
									{
										moveDirection = 8;
										
									}
								} else
								{
									moveDirection = 6;
								}
							} else
							{
								moveDirection = 4;
							}
						} else
						{
							moveDirection = 2;
						}

						// The step is counted when a slide begins, so one slide over several tiles
						// counts as one step.
						if (moveDirection != 0)
						{
							stepCount++;
							stepCounted = 1;
						}
					}

					if (moveDirection != 0)
					{
						keepCameraInView();
						
						int dirX = 0;
						int dirY = 0;
						
						switch (moveDirection)
						{
						case 2:
							dirY = -1;
							break;
						case 4:
							dirX = -1;
							break;
						case 6:
							dirX = 1;
							break;
						case 8:
							dirY = 1;
							break;
						}
						byte nextRow = (byte) (charRows[activeCharacter] + dirY);
						byte nextCol = (byte) (charCols[activeCharacter] + dirX);
						
						// The worker may enter only free floor; the box may also enter a target
						// cell.
						if (inBounds(nextCol, nextRow) && (map[nextRow][nextCol] == 0 || activeCharacter == 1 && map[nextRow][nextCol] == 4))
						{
							// Two frames of 7 px cross a 14 px tile: 7 then 14, which resets to 0
							// and commits the move, e.g. from column 3 to column 4.
							slideOffsetX += dirX * 7;  // 移动速度7像素/帧
							
							if (Math.abs(slideOffsetX) >= tileWidth)
							{
								slideOffsetX = 0;
							}

							slideOffsetY += dirY * 7;
							
							if (Math.abs(slideOffsetY) >= tileHeight)
							{
								slideOffsetY = 0;
							}

							if (slideOffsetX == 0 && slideOffsetY == 0)
							{
								if (map[nextRow][nextCol] == 0)
								{
									byte oldCol = charCols[activeCharacter];
									byte oldRow = charRows[activeCharacter];
									charCols[activeCharacter] = nextCol;
									charRows[activeCharacter] = nextRow;
									// Swapping leaves 0 in the vacated cell and the character's
									// mark in the new one.
									swapMapCells(oldCol, oldRow, nextCol, nextRow);
								} else if (activeCharacter == 1 && map[nextRow][nextCol] == 4)  // Box on target
								{
									// The target is consumed: its coordinates become -1 and the
									// box mark replaces the 4, so the cell is ordinary floor once
									// the box leaves.
									for (int n = 0; n < targetCount; n++)
									{
										if (targetCols[n] == nextCol && targetRows[n] == nextRow)
										{
											boxesRemaining--;  // 减少待推箱子数量
											targetRows[n] = targetCols[n] = -1;
											break;
										}
									}

									byte oldType = map[charRows[activeCharacter]][charCols[activeCharacter]];
									map[charRows[activeCharacter]][charCols[activeCharacter]] = 0;
									charRows[activeCharacter] = nextRow;
									charCols[activeCharacter] = nextCol;
									map[nextRow][nextCol] = oldType;
								}
							}
						} else
						{
							// A slide blocked on its very first frame counts no step. The key
							// masks are cleared so queued presses do not start another move.
							if (stepCounted != 0) stepCount--;

							pressedKeys = heldKeys = 0;
							slideOffsetY = slideOffsetX = moveDirection = 0;
						}
					}
				}

				// Checked only between moves, so a box sliding through its last target finishes
				// the slide before the level ends.
				if (boxesRemaining == 0 && moveDirection == 0)
				{
					subState = 3;  // 完成本关
					
					newRecord = false;
					
					// Only a strictly lower count becomes the new best, in memory; an unplayed
					// level holds 999.
					if (stepCount < bestSteps[levelIndex])
					{
						newRecord = true;
						bestSteps[levelIndex] = stepCount;  // 更新最佳记录
					}
				}

			}
			break;
		case 7:
			if (isActionPressed(15))
			{
				if (firstLine > 0)
				{
					firstLine--;
				}
			}

			if (isActionPressed(18))
			{
				// Scrolling down stops once the last line is visible, e.g. 10 lines with 7 visible
				// allow firstLine up to 3.
				int visibleLines = textHeight / lineHeight;
				if (firstLine + visibleLines < lineCount)
				{
					firstLine++;
				}
			}

			if (isActionPressed(11))
			{
				clearText();
				// Returns to the main menu with item subState + 1 selected; subState is 0 here, so
				// the help item (1) stays highlighted.
				setState((byte) 1, subState + 1);
			}
			break;
		}
	}

	/**
	 * Measures the active character's centre on screen, slide offset included, and shifts the
	 * camera so the centre stays at least two tiles (28 px) from each edge. For example, on a 128
	 * px wide screen a centre at x 120 exceeds 100, so cameraX drops by 120 + 28 - 128 = 20.
	 */
	final void keepCameraInView()
	{
		
		int distX = cameraX + charCols[activeCharacter] * tileWidth + slideOffsetX + tileWidth / 2;
		int distY = cameraY + charRows[activeCharacter] * tileHeight + slideOffsetY + tileHeight / 2;
		
		int margin = 2;
		if (distX < tileWidth * margin)
		{
			cameraX += tileWidth * margin - distX;
		}

		if (distX > screenWidth - tileWidth * margin)
		{
			cameraX -= distX + tileWidth * margin - screenWidth;
		}

		if (distY < tileHeight * margin)
		{
			cameraY += tileHeight * margin - distY;
		}

		if (distY > screenHeight - tileHeight * margin)
		{
			cameraY -= distY + tileHeight * margin - screenHeight;
		}
	}

	/**
	 * Exchanges two cells' values; used only for moves into free floor, so the old cell becomes 0.
	 */
	final void swapMapCells(int fromCol, int fromRow, int toCol, int toRow)
	{
		byte temp = map[fromRow][fromCol];
		map[fromRow][fromCol] = map[toRow][toCol];
		map[toRow][toCol] = temp;
	}

	final void repaintScreen()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * The camera starts at (10, 10) and is then moved to keep the worker in view. setState(4, 0)
	 * shows the intro box, and stepCount is reset last.
	 */
	final void startLevel(int levelIndex)
	{
		loadLevel(levelIndex);
		lastStartedLevel = (short) levelIndex;
		cameraY = cameraX = 10;
		keepCameraInView();
		setState((byte) 4, 0);
		stepCount = 0;
	}

	/**
	 * Draws a number in 3x5 px line digits spaced 4 px apart. The loop peels off digits from the
	 * highest power of ten down, e.g. 125 uses divisors 100, 10 and 1, drawing 1, 2 and 5 at x, x
	 * + 4 and x + 8. A negative number gets a minus sign in the first slot and the digits shift
	 * one slot right. Zero draws a single 0.
	 */
	final void drawNumber(Graphics graphics, int number, int x, int y, int color)
	{
		int digitCount = String.valueOf(number > 0 ? number : -number).length();
		int val = number > 0 ? number : -number;
		graphics.setColor(color);
		int startPos = 0;
		
		if (number < 0)
		{
			startPos = 1;
			graphics.drawLine(x, y + 2, x + 2, y + 2);
		}
		
		for (int pos = startPos; pos < digitCount + startPos; pos++)
		{
			int divisor = 1;
			
			for (byte i = 0; i < digitCount - (pos - startPos) - 1; i++)
			{
				divisor *= 10;
			}

			switch (val / divisor)
			{
				case 0:
					graphics.drawRect(x + pos * 4, y, 2, 4);
					break;
					
				case 1:
					graphics.drawLine(x + pos * 4 + 1, y, x + pos * 4 + 1, y + 4);
					break;
					
				case 2:
					graphics.drawLine(x + pos * 4, y, x + pos * 4 + 2, y);
					graphics.drawLine(x + pos * 4 + 2, y + 1, x + pos * 4 + 2, y + 2);
					graphics.drawLine(x + pos * 4 + 1, y + 2, x + pos * 4, y + 2);
					graphics.drawLine(x + pos * 4, y + 3, x + pos * 4, y + 4);
					graphics.drawLine(x + pos * 4 + 1, y + 4, x + pos * 4 + 2, y + 4);
					break;
					
				case 3:
					graphics.drawLine(x + pos * 4, y, x + pos * 4 + 2, y);
					graphics.drawLine(x + pos * 4 + 2, y + 1, x + pos * 4 + 2, y + 2);
					graphics.drawLine(x + pos * 4 + 1, y + 2, x + pos * 4, y + 2);
					graphics.drawLine(x + pos * 4 + 2, y + 3, x + pos * 4 + 2, y + 4);
					graphics.drawLine(x + pos * 4, y + 4, x + pos * 4 + 2, y + 4);
					break;
					
				case 4:
					graphics.drawLine(x + pos * 4, y, x + pos * 4, y + 2);
					graphics.drawLine(x + pos * 4, y + 2, x + pos * 4 + 2, y + 2);
					graphics.drawLine(x + pos * 4 + 2, y, x + pos * 4 + 2, y + 4);
					break;
					
				case 5:
					graphics.drawLine(x + pos * 4, y, x + pos * 4 + 2, y);
					graphics.drawLine(x + pos * 4, y + 1, x + pos * 4, y + 2);
					graphics.drawLine(x + pos * 4 + 1, y + 2, x + pos * 4 + 2, y + 2);
					graphics.drawLine(x + pos * 4 + 2, y + 3, x + pos * 4 + 2, y + 4);
					graphics.drawLine(x + pos * 4, y + 4, x + pos * 4 + 2, y + 4);
					break;
					
				case 6:
					graphics.drawLine(x + pos * 4, y, x + pos * 4 + 2, y);
					graphics.drawLine(x + pos * 4, y + 1, x + pos * 4, y + 2);
					graphics.drawRect(x + pos * 4, y + 2, 2, 2);
					break;
					
				case 7:
					graphics.drawLine(x + pos * 4, y, x + pos * 4 + 2, y);
					graphics.drawLine(x + pos * 4 + 2, y, x + pos * 4 + 2, y + 4);
					break;
					
				case 8:
					graphics.drawRect(x + pos * 4, y, 2, 4);
					graphics.drawLine(x + pos * 4, y + 2, x + pos * 4 + 2, y + 2);
					break;
					
				case 9:
					graphics.drawRect(x + pos * 4, y, 2, 2);
					graphics.drawLine(x + pos * 4 + 2, y + 3, x + pos * 4 + 2, y + 4);
					graphics.drawLine(x + pos * 4, y + 4, x + pos * 4 + 1, y + 4);
					break;
				default:
					break;
			}
			val %= divisor;
		}
	}

	/**
	 * The four 1 px offsets in the outline colour form a border, and the fill colour is drawn last
	 * on top.
	 */
	final void drawOutlinedText(int x, int y, int anchor, String text, int fillColor, int outlineColor, Graphics g)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the title art with a looping animation of 16 frames, each lasting frameDelay canvas
	 * frames, e.g. 3 gives a 48-frame cycle. Counting from the stamp in menuCursor makes every
	 * visit start at frame 0. Sprites drawn before uiImages[0] appear behind it, and the later
	 * ones appear in front.
	 */
	final void drawTitleScreen(Graphics graphics, int frameDelay)
	{
		graphics.drawImage(uiImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		int animFrame = (frameCounter - menuCursor) % (frameDelay * 16) / frameDelay;
		
		if (animFrame == 0)
		{
			graphics.drawImage(spriteImages[13], screenWidth / 2, 23, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(spriteImages[15], screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
		}
		
		if (animFrame == 1)
		{
			graphics.drawImage(spriteImages[14], screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
		}
		
		graphics.drawImage(uiImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if (animFrame == 1)
		{
			graphics.drawImage(spriteImages[16], screenWidth / 2, 38, Graphics.TOP | Graphics.HCENTER);
		}

		if (animFrame > 1)
		{
			// Frames 2 to 15 alternate sprites 13 and 14 by parity, moving down the screen along
			// playerYOffsets.
			graphics.drawImage(spriteImages[13 + animFrame % 2], screenWidth / 2, playerYOffsets[animFrame - 2], Graphics.TOP | Graphics.HCENTER);
		}
		if (animFrame > 1 && animFrame <= 7)
		{
			graphics.drawImage(spriteImages[15 + animFrame % 2], screenWidth / 2, playerXOffsets[animFrame - 2], Graphics.TOP | Graphics.HCENTER);
		}
		
		if (animFrame == 8)
		{
			graphics.drawImage(spriteImages[17], screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
		}

		if (animFrame == 9)
		{
			graphics.drawImage(spriteImages[18], screenWidth / 2, 107, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.drawImage(uiImages[4], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Clears to white and draws the current state; exceptions are printed so one bad frame does
	 * not stop the game thread.
	 */
	protected final void paint(Graphics graphics)
	{
		
		if (font != null)
			graphics.setFont(font);
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		try
		{
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			
			switch (state)
			{
			case 0:  // 初始屏幕/加载
				if (subState < 1000)
				{
					graphics.drawImage(uiImages[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				} else
				{
					graphics.drawImage(uiImages[1], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case 1:  // 主菜单
				drawTitleScreen(graphics, 3);
				graphics.drawImage(uiImages[1], screenWidth / 2 - 2, screenHeight - 30, Graphics.VCENTER | Graphics.HCENTER);
				drawOutlinedText(screenWidth / 2, screenHeight - 24, Graphics.BOTTOM | Graphics.HCENTER, mainMenuItems[subState], 0x022244, 0xffff66, graphics);
				// Both arrows switch sprite every 5 frames to blink; the right one is the same
				// sprite turned 180 degrees.
				graphics.drawImage((frameCounter % 10 > 4) ? spriteImages[9] : spriteImages[10], screenWidth / 2 - 28, screenHeight - 28, Graphics.VCENTER | Graphics.HCENTER);
				dg.drawImage((frameCounter % 10 > 4) ? spriteImages[9] : spriteImages[10], screenWidth / 2 + 28, screenHeight - 28, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.ROTATE_180);
				break;
			case 2:  // 关卡选择
				drawTitleScreen(graphics, 1);
				graphics.drawImage(uiImages[2], screenWidth / 2 - 2, screenHeight - 45, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setColor(0);
				graphics.drawString("请输入关卡号", screenWidth / 2 - 3, 58, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("(1 - 200)", screenWidth / 2, 72, Graphics.TOP | Graphics.HCENTER);
				// A cleared level shows blue and an uncleared one red; an empty entry (0) is red.
				int color = (subState > 0 && bestSteps[subState - 1] < 999) ? 0x114499 : 0xff2222;	// Blue if cleared, red if not
				drawOutlinedText(screenWidth / 2, 95, Graphics.TOP | Graphics.HCENTER, "" + subState, color, 0xffff23, graphics);
				dg.drawImage(spriteImages[9], 24, 97, Graphics.TOP | Graphics.LEFT, 0);
				dg.drawImage(spriteImages[10], 20, 97, Graphics.TOP | Graphics.LEFT, 0);
				dg.drawImage(spriteImages[9], 95, 97, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
				dg.drawImage(spriteImages[10], 99, 97, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
				dg.drawImage(spriteImages[10], screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);
				dg.drawImage(spriteImages[10], screenWidth / 2, 107, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_90);
				break;
				
			case 4:  // 游戏中
				drawGame(graphics);
				
				if (showHints && subState == 1)
				{
					// ARGB colours set through DirectGraphics give later fills alpha, so the
					// status bar is a translucent white strip along the bottom.
					dg.setARGBColor(0x99ffffff);
					graphics.fillRect(0, 115, screenWidth, 13);
					graphics.drawImage(spriteImages[2], 5, 116, Graphics.TOP | Graphics.LEFT);
					drawNumber(graphics, levelIndex + 1, 20, 120, 0x0000ff);
					graphics.drawImage(spriteImages[3], 48, 117, Graphics.TOP | Graphics.LEFT);
					drawNumber(graphics, bestSteps[levelIndex], 63, 120, 0x0000ff);
					graphics.drawImage(spriteImages[4], 93, 117, Graphics.TOP | Graphics.LEFT);
					drawNumber(graphics, stepCount, 108, 120, 0x0000ff);
				}

				if (subState == 2)
				{
					dg.setARGBColor(0x554444ff);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					
					int menuItemCount = pauseMenuItems.length;
					// The box is 6 glyphs wide with items 5 glyphs wide, and each row is one font
					// height plus 6 px; the selected item shifts 1 px left and draws blue.
					int menuWidth = 6 * hanCharWidth;
					int menuItemHeight = font.getHeight() + 6;
					int menuHeight = menuItemHeight * menuItemCount + 6;
					
					int menuX = (screenWidth - menuWidth) / 2;
					int menuY = (screenHeight - menuHeight) / 2;
					
					dg.setARGBColor(0x66cccccc);
					graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
					
					graphics.setColor(0x996600);
					graphics.drawLine(menuX, menuY, menuX + menuWidth, menuY);
					graphics.drawLine(menuX, menuY, menuX, menuY + menuHeight);
					graphics.drawLine(menuX, menuY + menuHeight, menuX + menuWidth, menuY + menuHeight);
					graphics.drawLine(menuX + menuWidth, menuY, menuX + menuWidth, menuY + menuHeight);
					
					int itemX = menuX + 6;
					int itemY = menuY + 4;
					int itemWidth = hanCharWidth * 5;
					int itemHeight = menuItemHeight - 2;
					
					int shift;
					
					for (byte n = 0; n < menuItemCount; n++)
					{
						shift = menuCursor == n ? 1 : 0;
						dg.setARGBColor(0x66cccccc);
						graphics.fillRect(itemX - shift, itemY + 2 + n * menuItemHeight, itemWidth, itemHeight);
						graphics.setColor(0x996600);
						graphics.drawLine(itemX - shift, itemY + n * menuItemHeight, itemX + itemWidth - 1 - shift, itemY + n * menuItemHeight);
						graphics.drawLine(itemX - shift, itemY + itemHeight + n * menuItemHeight, itemX + itemWidth - 1 - shift, itemY + itemHeight + n * menuItemHeight);
						graphics.drawLine(itemX - 1 - shift, itemY + 1 + n * menuItemHeight, itemX - 1 - shift, itemY + itemHeight - 1 + n * menuItemHeight);
						graphics.drawLine(itemX + itemWidth - shift, itemY + 1 + n * menuItemHeight, itemX + itemWidth - shift, itemY + itemHeight - 1 + n * menuItemHeight);
						
						graphics.setColor(0xcc9966);
						graphics.drawLine(itemX - shift, itemY + itemHeight - 1 + n * menuItemHeight, itemX + itemWidth - 1 - shift, itemY + itemHeight - 1 + n * menuItemHeight);
						graphics.drawLine(itemX + itemWidth - 1 - shift, itemY + 2 + n * menuItemHeight, itemX + itemWidth - 1 - shift, itemY + itemHeight - 1 + n * menuItemHeight);
						graphics.setColor(0xffffcc);
						
						graphics.drawLine(itemX - shift, itemY + 1 + n * menuItemHeight, itemX - shift, itemY + itemHeight - 2 + n * menuItemHeight);
						graphics.drawLine(itemX - shift, itemY + 1 + n * menuItemHeight, itemX + itemWidth - 1 - shift, itemY + 1 + n * menuItemHeight);
						
						if (menuCursor == n)
						{
							graphics.setColor(0x0000ff);
						} else
						{
							
							graphics.setColor(0x333333);
						}

						graphics.drawString(pauseMenuItems[n], itemX + 6 - shift, itemY + 2 + n * menuItemHeight, Graphics.LEFT | Graphics.TOP);
					}
				}

				if (subState == 0)
				{
					dg.setARGBColor(0xaa333333);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					int boxWidth = hanCharWidth * 6;
					int boxHeight = font.getHeight() + 6;
					int boxX = (screenWidth - boxWidth) / 2;
					int boxY = (screenHeight - boxHeight) / 2;
					dg.setARGBColor(0xff000000);
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					graphics.setColor(0x996600);
					graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
					graphics.setColor(0xeeff77);
					graphics.drawString("第 " + (levelIndex + 1) + " 关", screenWidth / 2, boxY + 3, Graphics.TOP | Graphics.HCENTER);
				}

				if (subState == 3)
				{
					dg.setARGBColor(0xaa333333);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					int boxWidth = hanCharWidth * 9;
					int boxHeight = font.getHeight() + 6;
					int boxX = (screenWidth - boxWidth) / 2;
					int boxY = (screenHeight - boxHeight) / 2;
					dg.setARGBColor(0xff000000);
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					graphics.setColor(0x996600);
					graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
					graphics.setColor(0xeeff77);
					String message = newRecord ? "新纪录:" + stepCount + "步!" : "恭喜您通过本关!";
					graphics.drawString(message, screenWidth / 2, boxY + 3, Graphics.TOP | Graphics.HCENTER);
					// The next-level prompt alternates between opaque white and translucent grey
					// every 3 frames.
					dg.setARGBColor(frameCounter % 6 > 2 ? 0xffffffff : 0x66dddddd);
					graphics.drawString("下一关", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			case 7:  // 文本显示/帮助
				drawTextPage(graphics);
				break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	final boolean inBounds(int colCheck, int rowCheck)
	{
		if (colCheck >= 0 && colCheck < mapWidth && rowCheck >= 0 && rowCheck < mapHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the static layer once per level, then draws targets, worker and box over it each
	 * frame. Walls are taller than tiles, 20 versus 14 px, so each wall overhangs 6 px into the
	 * cell above. After drawing an object the wall below it is redrawn to stay in front. Finally
	 * the blinking hint arrows for the active piece or camera mode are drawn.
	 */
	final void drawGame(Graphics graphics) throws IOException
	{		
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (mapCache == null)
		{
			// The cache is taller by this overhang so the top row of walls is not cut off.
			int heightDiff = wallImageHeight - tileHeight;  // 墙壁图像高度差
			int mapImageWidth = mapPixelWidth + 10;  // Map width + left/right borders
			int mapImageHeight = mapPixelHeight + 6 + heightDiff;  // Map height + bottom border
			mapCache = DirectUtils.createImage(mapImageWidth, mapImageHeight, 0xffffff);
			Graphics mapGraphics = mapCache.getGraphics();
			DirectGraphics mapDG = DirectUtils.getDirectGraphics(mapGraphics);
			
			int mapStartX = 5;  // 地图起始X位置
			int mapRight = mapStartX + mapPixelWidth;
			int mapBottom = heightDiff + mapPixelHeight;

			// 上边框
			mapGraphics.setColor(0x1199ff);
			mapGraphics.drawLine(mapStartX, heightDiff - 3, mapRight, heightDiff - 3);
			mapGraphics.setColor(0x0abafd);
			mapGraphics.drawLine(mapStartX, heightDiff - 2, mapRight, heightDiff - 2);
			mapGraphics.setColor(0x77ddff);
			mapGraphics.drawLine(mapStartX, heightDiff - 1, mapRight, heightDiff - 1);

			// 左右边框
			mapGraphics.setColor(0x0055dd);
			mapGraphics.drawLine(0, heightDiff, 0, mapBottom);
			mapGraphics.drawLine(mapRight + 4, heightDiff, mapRight + 4, mapBottom);
			mapGraphics.setColor(0x0055ff);
			mapGraphics.drawLine(1, heightDiff, 1, mapBottom);
			mapGraphics.drawLine(mapRight + 3, heightDiff, mapRight + 3, mapBottom);
			mapGraphics.setColor(0x0088ff);
			mapGraphics.drawLine(2, heightDiff, 2, mapBottom);
			mapGraphics.drawLine(mapRight + 2, heightDiff, mapRight + 2, mapBottom);
			mapGraphics.setColor(0x11bbff);
			mapGraphics.drawLine(3, heightDiff, 3, mapBottom);
			mapGraphics.drawLine(mapRight + 1, heightDiff, mapRight + 1, mapBottom);
			mapGraphics.setColor(0x55ccff);
			mapGraphics.drawLine(4, heightDiff, 4, mapBottom);
			mapGraphics.drawLine(mapRight, heightDiff, mapRight, mapBottom);

			// 下边框
			mapGraphics.setColor(0x88ddff);
			mapGraphics.drawLine(mapStartX, mapBottom, mapRight, mapBottom);
			mapGraphics.setColor(0x66ccff);
			mapGraphics.drawLine(mapStartX, mapBottom + 1, mapRight, mapBottom + 1);
			mapGraphics.setColor(0x22bbff);
			mapGraphics.drawLine(mapStartX, mapBottom + 2, mapRight, mapBottom + 2);
			mapGraphics.setColor(0x0099ff);
			mapGraphics.drawLine(mapStartX, mapBottom + 3, mapRight, mapBottom + 3);
			mapGraphics.setColor(0x1066ff);
			mapGraphics.drawLine(mapStartX, mapBottom + 4, mapRight, mapBottom + 4);
			mapGraphics.setColor(0x0055ee);
			mapGraphics.drawLine(mapStartX, mapBottom + 5, mapRight, mapBottom + 5);
			
			// 边框四角
			mapGraphics.drawImage(spriteImages[11], 0, heightDiff - 3, Graphics.TOP | Graphics.LEFT);
			mapDG.drawImage(spriteImages[11], mapRight + 4, heightDiff - 3, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
			mapGraphics.drawImage(spriteImages[8], 0, mapBottom + 5, Graphics.BOTTOM | Graphics.LEFT);
			mapDG.drawImage(spriteImages[8], mapRight + 4, mapBottom + 5, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
			
			for (int row = 0; row < mapHeight; row++)
			{
				int tileY = row * tileHeight + heightDiff;  // Y position for tiles
				
				for (int col = 0; col < mapWidth; col++)
				{
					int tileX = col * tileWidth + mapStartX;  // X position for tiles
					
					if (map[row][col] != 1)  // 普通地板
					{
						mapGraphics.drawImage(spriteImages[6], tileX, tileY, Graphics.TOP | Graphics.LEFT);
					}
					
					if (map[row][col] == 1)  // 墙壁
						mapGraphics.drawImage(spriteImages[7], tileX, tileY + tileHeight - wallImageHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Offsets undo the 5 px border and the overhang, so tile (0, 0) of the cache lands at
		// (cameraX, cameraY).
		graphics.drawImage(mapCache, cameraX - 5, cameraY - (wallImageHeight - tileHeight), Graphics.TOP | Graphics.LEFT);
		
		int adjacentCol = 0;
		
		for (int row = 0; row < mapHeight; row++)
		{
			for (int col = 0; col < mapWidth; col++)
			{
				int tileX = cameraX + col * tileWidth;
				int tileY = cameraY + row * tileHeight;
				
				if (map[row][col] == 4)  // 目标点
				{
					// Each animated sprite is a horizontal strip of frames one tile apart. The
					// clip shows one frame and frameCounter % 6 picks it, shifting the strip left
					// by that many tiles.
					tileY += (tileHeight - targetImageHeight);  // Align sprite bottom with tile bottom
					graphics.setClip(tileX, tileY, tileWidth, targetImageHeight);
					graphics.drawImage(uiImages[0], tileX - frameCounter % 6 * tileWidth, tileY, Graphics.TOP | Graphics.LEFT);  // 动画
					
					if (inBounds(col, row + 1) && map[row + 1][col] == 1)  // 墙壁
					{
						
						// Puts the wall of the next row at its normal spot: row top + tile +
						// targetImageHeight offsets cancel to cameraY + (row + 2) * tileHeight -
						// wallImageHeight, the same formula used below.
						tileY += (tileHeight + targetImageHeight) - wallImageHeight;
						graphics.drawImage(spriteImages[7], tileX, tileY, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (map[row][col] == 2)  // 工人
				{
					// Only the moving character is drawn at its slide offset; the other stays on
					// its cell.
					if (moveDirection != 0 && (activeCharacter == 0))
					{
						tileY += slideOffsetY;
						tileX += slideOffsetX;
					}

					graphics.setClip(tileX, tileY, tileWidth, playerImageHeight);
					graphics.drawImage(uiImages[2], tileX - frameCounter % 4 * tileWidth, tileY, Graphics.TOP | Graphics.LEFT);
					
					if (inBounds(col, row + 1) && map[row + 1][col] == 1)  // If wall is below
					{
						tileX = cameraX + col * tileWidth;
						tileY = cameraY + (2 + row) * tileHeight - wallImageHeight;
						graphics.drawImage(spriteImages[7], tileX, tileY, Graphics.TOP | Graphics.LEFT);
					}

					// During a horizontal slide the wall below the column being entered is also
					// redrawn, because the sprite already overlaps that column.
					if (slideOffsetX != 0)  // 水平移动
					{
						if (slideOffsetX > 0)
						{
							adjacentCol = col + 1;
						}
						if (slideOffsetX < 0)
						{
							adjacentCol = col - 1;
						}
						if (inBounds(adjacentCol, row + 1) && map[row + 1][adjacentCol] == 1)  // 墙壁
						{
							tileX = cameraX + adjacentCol * tileWidth;
							tileY = cameraY + (2 + row) * tileHeight - wallImageHeight;
							graphics.drawImage(spriteImages[7], tileX, tileY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				if (map[row][col] == 3)  // 箱子
				{
					if (moveDirection != 0 && (activeCharacter == 1))
					{
						tileY += slideOffsetY;
						tileX += slideOffsetX;
					}

					graphics.setClip(tileX, tileY, tileWidth, boxImageHeight);
					// Anchored at its bottom edge to the tile bottom so a taller box strip rises
					// above the cell.
					graphics.drawImage(uiImages[1], tileX - frameCounter % 6 * tileWidth, tileY + tileHeight, Graphics.BOTTOM | Graphics.LEFT);
					
					if (inBounds(col, row + 1) && map[row + 1][col] == 1)  // 如果墙壁在下方
					{
						int wallX = cameraX + col * tileWidth;
						int wallY = cameraY + (2 + row) * tileHeight - wallImageHeight;
						graphics.drawImage(spriteImages[7], wallX, wallY, Graphics.TOP | Graphics.LEFT);
					}
					if (slideOffsetX != 0)
					{
						if (slideOffsetX > 0)
						{
							adjacentCol = col + 1;
						}
						if (slideOffsetX < 0)
						{
							adjacentCol = col - 1;
						}
						if (inBounds(adjacentCol, row + 1) && map[row + 1][adjacentCol] == 1)
						{
							int wallX = cameraX + adjacentCol * tileWidth;
							int wallY = cameraY + (2 + row) * tileHeight - wallImageHeight;
							graphics.drawImage(spriteImages[7], wallX, wallY, Graphics.TOP | Graphics.LEFT);
						}
					}

				}
			}
		}

		// The clip is restored before the arrows, which are drawn outside any single tile.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// Arrows appear while idle and blink on frames 6 to 9 of every 10. They point only where a
		// move would begin: free floor for the worker, floor or target for the box, matching the
		// rule update applies.
		if ((activeCharacter == 0 || activeCharacter == 1) && moveDirection == 0)
		{
			if (frameCounter % 10 > 5)
			{
				int arrowX = cameraX + charCols[activeCharacter] * tileWidth;
				int arrowY = cameraY + charRows[activeCharacter] * tileHeight;

				if ((activeCharacter == 0 && charCols[activeCharacter] + 1 < mapWidth && map[charRows[activeCharacter]][charCols[activeCharacter] + 1] == 0) || (activeCharacter == 1 && charCols[activeCharacter] + 1 < mapWidth && (map[charRows[activeCharacter]][charCols[activeCharacter] + 1] == 0 || map[charRows[activeCharacter]][charCols[activeCharacter] + 1] == 4)))
				{
					dg.drawImage(uiImages[4], arrowX + tileWidth + 1, arrowY + tileHeight / 2, Graphics.VCENTER | Graphics.LEFT, 0);
				}
				if ((activeCharacter == 0 && charCols[activeCharacter] > 0 && map[charRows[activeCharacter]][charCols[activeCharacter] - 1] == 0) || (activeCharacter == 1 && charCols[activeCharacter] > 0 && (map[charRows[activeCharacter]][charCols[activeCharacter] - 1] == 0 || map[charRows[activeCharacter]][charCols[activeCharacter] - 1] == 4)))
				{
					dg.drawImage(uiImages[4], arrowX - 1, arrowY + tileHeight / 2, Graphics.VCENTER | Graphics.RIGHT, DirectGraphics.ROTATE_180);
				}
				if ((activeCharacter == 0 && charRows[activeCharacter] + 1 < mapHeight && map[charRows[activeCharacter] + 1][charCols[activeCharacter]] == 0) || (activeCharacter == 1 && charRows[activeCharacter] + 1 < mapHeight && (map[charRows[activeCharacter] + 1][charCols[activeCharacter]] == 0 || map[charRows[activeCharacter] + 1][charCols[activeCharacter]] == 4)))
				{
					dg.drawImage(uiImages[4], arrowX + tileWidth / 2, arrowY + tileHeight + 1, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);
				}
				if ((activeCharacter == 0 && charRows[activeCharacter] > 0 && map[charRows[activeCharacter] - 1][charCols[activeCharacter]] == 0) || (activeCharacter == 1 && charRows[activeCharacter] > 0 && (map[charRows[activeCharacter] - 1][charCols[activeCharacter]] == 0 || map[charRows[activeCharacter] - 1][charCols[activeCharacter]] == 4)))
				{
					dg.drawImage(uiImages[4], arrowX + tileWidth / 2, arrowY - 1, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.ROTATE_90);
				}
			}
		}

		// In camera mode four arrows are drawn at fixed screen positions.
		if (activeCharacter == 2 && frameCounter % 10 > 5)
		{
			dg.drawImage(uiImages[3], 84, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT, 0);
			dg.drawImage(uiImages[3], 44, screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT, DirectGraphics.ROTATE_180);
			dg.drawImage(uiImages[3], screenWidth / 2, 44, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.ROTATE_90);
			dg.drawImage(uiImages[3], screenWidth / 2, 84, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);
		}
	}

	/**
	 * 从str.msr加载文本字符串
	 * @param index 字符串索引
	 * @return 字符数组
	 */
	final char[] readStringResource(int index)
	{
		InputStream stringFile = null;
		DataInputStream dataIn = null;
		
		try
		{
			try
			{
				stringFile = getClass().getResourceAsStream("/str.msr");
				dataIn = new DataInputStream(stringFile);
				
				// Any IOException from the resource returns a short fallback text instead of
				// failing; both streams are closed in either case.
				return readStringEntry(index, dataIn);
			} catch (IOException e)
			{
				return new char[]
					{ '无', '内', '容', '.' };
			}
		} finally
		{
			if (stringFile != null)
			{
				try
				{
					stringFile.close();
				} catch (IOException e)
				{
				}
			}
			if (dataIn != null)
			{
				try
				{
					dataIn.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * After a 5-byte header, each entry is a short count of chars followed by that many two-byte
	 * chars. Entries before the wanted one are skipped whole, e.g. index 2 skips entries 0 and 1.
	 * A negative index reads nothing and returns null.
	 */
	final char[] readStringEntry(int entryIndex, DataInputStream dataIn) throws IOException
	{
		dataIn.skipBytes(5);
		
		for (int i = 0; i <= entryIndex; i++)
		{
			short length = dataIn.readShort();
			
			if (i == entryIndex)
			{
				byte[] stringData = new byte[length << 1];
				dataIn.readFully(stringData);
				return bytesToChars(stringData, 0, stringData.length);
			}

			dataIn.skipBytes(length << 1);
		}

		return null;
	}

	/**
	 * 将字节数组转换为字符数组
	 * @param data 字节数组
	 * @param offset 偏移量
	 * @param length 长度
	 * @return 字符数组
	 */
	static final char[] bytesToChars(byte[] data, int offset, int length)
	{
		char[] charArray = new char[length >> 1];
		
		for (int i = 0; i < charArray.length; i++)
		{
			// High byte first; the & 255 stops the low byte's sign from filling the upper bits,
			// e.g. bytes 0x12, 0x34 give 0x1234. An odd trailing byte is dropped.
			charArray[i] = (char) (data[offset + (i << 1)] << 8 | data[offset + (i << 1) + 1] & 255);
		}

		return charArray;
	}

	/**
	 * 设置要显示的文本
	 * @param chars 字符数组
	 * @param x X位置
	 * @param y Y位置
	 * @param width 文本区宽度
	 * @param height 显示区域高度
	 */
	final void setText(char[] chars, int x, int y, int width, int height)
	{
		// A line breaks when the next char would pass width minus both pads, or at '\n'.
		// lineStarts[n] is where line n begins, and line 0 starts at 0 from the zeroed array. The
		// '\n' itself begins the next line and is skipped when drawing.
		textChars = chars;
		textX = x;
		textY = y;
		textWidth = width;
		textHeight = height;
		// Usable width excludes both pads, e.g. 118 - 2 - 2 = 114 px for the help page.
		width = textWidth - textPadLeft - textPadRight;

		int lineWidth = 0;
		lineCount = 1;
		
		// Start index of each line
		lineStarts = new int[10];
		
		for (int i = 0; i < chars.length; i++)
		{
			int charWidth = font.charWidth(chars[i]);
			
			if (lineWidth + charWidth <= width && chars[i] != '\n')
			{
				lineWidth += charWidth;
			} else
			{
				lineCount++;
				
				// The array grows 4 entries at a time before the write, so index lineCount - 1 is
				// always in range.
				if (lineCount >= lineStarts.length)
				{
					int[] newStarts = new int[lineStarts.length + 4];
					System.arraycopy(lineStarts, 0, newStarts, 0, lineStarts.length);
					lineStarts = newStarts;
					System.gc();
				}

				lineStarts[lineCount - 1] = i;
				// The character that broke the line is its first, so the new width starts with it;
				// a '\n' starts the line at 0 width.
				lineWidth = (chars[i] == '\n') ? 0 : charWidth;
			}
		}

		firstLine = 0;
	}

	/**
	 * Draws the visible window of the text set by setText, from firstLine to at most visibleLines
	 * further, clamped to the last line. Up and down arrows are added when lines are hidden above
	 * or below.
	 */
	final void drawTextPage(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int startX = textX + textPadLeft;
		int startY = textY + textPadTop;
		int visibleLines = textHeight / lineHeight;

		// Set color
		graphics.setColor(textColor);
		int endLine = Math.min(firstLine + visibleLines - 1, lineCount - 1);

		for (int n = firstLine; n <= endLine; n++)
		{
			// A line that begins at a '\n' starts drawing one character later, so the break itself
			// is never drawn.
			int startChar = (textChars[lineStarts[n]] == '\n') ? (lineStarts[n] + 1) : lineStarts[n];
			// The last line runs to the end of the text; the others end where the next one begins.
			int endChar = (n < lineCount - 1) ? lineStarts[n + 1] : textChars.length;
			int charCount = endChar - startChar;

			if (charCount > 0)
			{
				// Lines starting with '[' are drawn in red
				if (state == 7 && textChars[startChar] == '[')
				{
					graphics.setColor(0xff0000);
				}

				graphics.drawChars(textChars, startChar, charCount, startX, startY + (n - firstLine) * lineHeight, Graphics.TOP | Graphics.LEFT);

				if (state == 7 && textChars[startChar] == '[')
				{
					graphics.setColor(textColor);
				}
			}
		}

		graphics.drawImage(spriteImages[5], 110, 109, Graphics.TOP | Graphics.LEFT);

		// Draw arrow buttons
		graphics.setColor(0x2233ee);
		
		if (firstLine > 0)
		{
			drawArrow(screenWidth / 2 - 4, 111, (byte) 1, graphics);
		}

		if (firstLine + visibleLines < lineCount)
		{
			drawArrow(screenWidth / 2 - 4, 116, (byte) 2, graphics);
		}
	}

	/**
	 * 绘制箭头
	 * @param x X位置
	 * @param y Y位置
	 * @param direction 方向(1:上, 2:下)
	 * @param graphics 图形对象
	 */
	final void drawArrow(int x, int y, byte direction, Graphics graphics)
	{
		
		// Four rows of width 7, 5, 3 and 1 px; direction 1 puts the widest row at the bottom (y +
		// 3) for an upward point, and direction 2 reverses it.
		for (byte k = 0; k < 4; k++)
		{
			int arrowY;
			if (direction == 1)
			{
				arrowY = 3 - k;
			} else
			{
				arrowY = k;
			}

			graphics.drawLine(x + k, y + arrowY, x + 6 - k, y + arrowY);
		}
	}

	/**
	 * Drops the text arrays when leaving the help page.
	 */
	final void clearText()
	{
		lineStarts = null;
		textChars = null;
	}

	/** 检测指定按键是否刚按过 **/
	final synchronized boolean isActionPressed(int action)
	{
		// Action -1 means any key. A hit clears every pending press, not only the tested bit, so
		// later checks in the same frame see nothing. Synchronized with the key callbacks so a
		// press is not lost between test and clear.
		boolean pressed;
		
		if (-1 == action)
		{
			pressed = pressedKeys != 0;
		} else
		{
			pressed = (pressedKeys & (1 << action)) != 0;
		}

		if (pressed)
		{
			pressedKeys = 0;
		}

		return pressed;
	}

	/** 检测指定按键是否正被按住 **/
	final synchronized boolean isActionHeld(int action)
	{
		// A held key reports true every frame and discards pending presses. Otherwise it falls
		// back to the press mask, so a tap that was pressed and released between frames is still
		// seen once.
		boolean held = (heldKeys & (1 << action)) != 0;
		if (held)
		{
			pressedKeys = 0;
			return held;
		} else
		{
			return isActionPressed(action);
		}
	}

	/** 键按下事件(键码转动作编码) **/
	public final synchronized void keyPressed(int keyCode)
	{
		// Besides changing speed, * and # still go on to set their action bits below.
		if (keyCode == Canvas.KEY_STAR && frameInterval < 1000)
		{
			frameInterval += 50;
		}

		if (keyCode == Canvas.KEY_POUND && frameInterval > 100)
		{
			frameInterval -= 50;
		}

		// Action codes are bit indices into two 32-bit masks, so they must stay below 32.
		// lastAction keeps the action so level select can read which digit was typed.
		lastAction = keyToAction(keyCode);
		// Unmapped keys become action 20; update tests no action 20 directly, but its bit still
		// counts for the any-key check.
		pressedKeys |= (1 << lastAction);
		heldKeys |= (1 << lastAction);
	}

	/** 键重复事件 **/
	public final void keyRepeated(int key)
	{
		// A repeat counts as a fresh press, so holding a key repeats one-shot actions such as menu
		// moves and slide starts.
		keyPressed(key);
	}

	/** 键松开事件 **/
	public final void keyReleased(int key)
	{
		// Only the held bit is cleared; a press not yet consumed stays queued.
		heldKeys &= ~(1 << keyToAction(key));
	}

	/** 键码转动作编码 **/
	private final int keyToAction(int key)
	{
		// Digits map to their own value so level select can use lastAction as the typed digit.
		// Negative device codes map to arrows and soft keys, and both # and code -20 give action
		// 13.
		switch (key)
		{
		case Canvas.KEY_NUM0: // 0
			return 0;
			
		case Canvas.KEY_NUM1: // 1
			return 1;
			
		case Canvas.KEY_NUM2: // 2
			return 2;
			
		case Canvas.KEY_NUM3: // 3
			return 3;
			
		case Canvas.KEY_NUM4: // 4
			return 4;
			
		case Canvas.KEY_NUM5: // 5
			return 5;
			
		case Canvas.KEY_NUM6: // 6
			return 6;
			
		case Canvas.KEY_NUM7: // 7
			return 7;
			
		case Canvas.KEY_NUM8: // 8
			return 8;
			
		case Canvas.KEY_NUM9: // 9
			return 9;
			
		case Canvas.KEY_STAR: // *
			return 14;
			
		case Canvas.KEY_POUND: // #
			return 13;
			
		case -1: // 上
			return 15;
			
		case -2: // 下
			return 18;
			
		case -3: // 左
			return 16;
			
		case -4: // 右
			return 17;
			
		case -7: // 右软键
			return 11;
			
		case -6: // 左软键
			return 10;
			
		case -10:
			return 12;
			
		case -20:
			return 13;
			
		default:
			return 20;
		}
	}
}
