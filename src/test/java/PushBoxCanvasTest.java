/*
 * Drives fresh PushBoxCanvas instances on the test thread, calling update() by hand in place of
 * the frame thread. Each test checks one job reached from the main menu: menu wrapping, help
 * layout and scrolling, level-select entry, play and pause, saved records, speed keys and camera
 * panning. The emulator must be running first for Display and the record store, so startEmulator
 * boots it once through AppMidletTest. The helpers build on one another: atMainMenu makes the
 * canvas, press taps keys with one frame each, slide waits out a move, and play goes from the menu
 * to a running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs a player reaches from the main menu, on a canvas driven as its frame thread drives it:
 * keys arrive through keyPressed and keyReleased, then update() runs once a frame.
 */
public class PushBoxCanvasTest
{
	/**
	 * Raw codes that keyPressed receives for the four arrows and for the left and right soft keys.
	 */
	static final int up = -1;
	static final int down = -2;
	static final int left = -3;
	static final int right = -4;
	static final int leftSoft = -6;
	static final int rightSoft = -7;

	PushBoxCanvas canvas;
	/**
	 * Written only by the frame thread in the typing test and read by the typing loop; volatile so
	 * each thread sees the other's writes.
	 */
	volatile int framesRun;
	/**
	 * Cleared to end that frame thread's loop.
	 */
	volatile boolean typing = true;

	@BeforeClass
	public static void startEmulator()
	{
		AppMidletTest.startGame();
	}

	/** A new canvas past its splash, on the main menu. */
	PushBoxCanvas atMainMenu()
	{
		canvas = new PushBoxCanvas();
		// frameInterval is static and the star-and-pound test changes it, so every new canvas
		// starts again from 50.
		PushBoxCanvas.frameInterval = 50;

		// A hundred frames outlast the splash; if they do not, the assert fails instead of the
		// test hanging.
		for (int n = 0; n < 100; n++)
		{
			canvas.update();
		}
		assertEquals(1, canvas.state);
		return canvas;
	}

	/** One key tapped between two frames. */
	void press(int... keys)
	{
		for (int key : keys)
		{
			canvas.keyPressed(key);
			// The key is released before the frame runs, so update() must still act on a press
			// whose key is already up.
			canvas.keyReleased(key);
			canvas.update();
		}
	}

	/** Taps a key while playing and runs the frames until the slide it starts has ended. */
	void slide(int key)
	{
		press(key);

		// moveDirection stays nonzero while a slide runs, and the 100-frame cap ends the wait if
		// it never clears.
		for (int n = 0; n < 100 && canvas.moveDirection != 0; n++)
		{
			canvas.update();
		}
	}

	/** Opens level select from the menu and starts the given level past its banner. */
	void play(int level)
	{
		press(leftSoft);

		// Right soft drops the last digit (189 to 18 to 1 to 0), so this loop empties the entry
		// before typing.
		while (canvas.subState > 0)
		{
			press(rightSoft);
		}

		for (char digit : String.valueOf(level).toCharArray())
		{
			// A char digit widens to its character code, which equals Canvas.KEY_NUM0 to KEY_NUM9,
			// so this types that digit.
			press(digit);
		}
		// Left soft confirms the entry and enters state 4; the 0 key then takes the level on to
		// subState 1, where play runs.
		press(leftSoft, Canvas.KEY_NUM0);
		assertEquals(4, canvas.state);
		assertEquals(1, canvas.subState);
	}

	@Test
	public void mainMenuStepsAndWrapsBothWays()
	{
		atMainMenu();
		// Starting from item 0: left wraps to 2, the 4 key steps back to 1, and right then the 6
		// key step on to 2 and wrap to 0. Left soft on item 0 opens level select, state 2.
		press(left);
		assertEquals(2, canvas.subState);
		press(Canvas.KEY_NUM4);
		assertEquals(1, canvas.subState);
		press(right, Canvas.KEY_NUM6);
		assertEquals(0, canvas.subState);
		press(leftSoft);
		assertEquals(2, canvas.state);
	}

	@Test
	public void helpShowsEntryZeroWrappedAndScrolls() throws Exception
	{
		// Reads entry 0 as MakeResources writes it: skip the 5-byte header, then read a short
		// count and that many big-endian chars.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/str.msr"));
		in.skipBytes(5);
		char[] help = new char[in.readShort()];

		for (int n = 0; n < help.length; n++)
		{
			help[n] = in.readChar();
		}

		atMainMenu();
		// Left soft on item 1 opens help, state 7.
		press(right, leftSoft);
		assertEquals(7, canvas.state);
		assertEquals(new String(help), new String(canvas.textChars));
		assertTrue(canvas.lineCount > 7);

		for (int n = 0; n < canvas.lineCount; n++)
		{
			// A line break that begins a line is not drawn, so the width is measured from the char
			// after it; every line must fit in 114 px.
			int start = canvas.lineStarts[n] + (help[canvas.lineStarts[n]] == '\n' ? 1 : 0);
			int end = n + 1 < canvas.lineCount ? canvas.lineStarts[n + 1] : help.length;
			assertTrue(PushBoxCanvas.font.charsWidth(help, start, end - start) <= 114);
		}

		press(up);
		assertEquals(0, canvas.firstLine);

		// Pressing down lineCount times runs past the end, but firstLine stops at lineCount − 7,
		// so the last page stays full.
		for (int n = 0; n < canvas.lineCount; n++)
		{
			press(down);
		}
		assertEquals(canvas.lineCount - 7, canvas.firstLine);
		press(up);
		assertEquals(canvas.lineCount - 8, canvas.firstLine);
		// Right soft goes back to the menu with the cursor still on help, item 1.
		press(rightSoft);
		assertEquals(1, canvas.state);
		assertEquals(1, canvas.subState);
	}

	@Test
	public void levelSelectEntersDigitsStepsAndClamps()
	{
		atMainMenu();
		press(leftSoft);
		assertEquals(1, canvas.subState);
		// Digits are appended: 1, then 2 and 5, gives 125. A further 3 would make 1253, which is
		// past 200, so it is dropped.
		press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		assertEquals(125, canvas.subState);
		press(Canvas.KEY_NUM3);
		assertEquals(125, canvas.subState);
		// Right adds 10 and down adds 1: 125 + 10 + 10 + 1 = 146.
		press(right, right, down);
		assertEquals(146, canvas.subState);
		// The rights and the down that pass 200 are held at 200; left then takes off 10 and up
		// takes off 1, giving 190 and then 189.
		press(right, right, right, right, right, right, down);
		assertEquals(200, canvas.subState);
		press(left, up);
		assertEquals(189, canvas.subState);
		// Each right soft drops one digit (189 to 18 to 1), and up and left cannot take the entry
		// below 1.
		press(rightSoft, rightSoft);
		assertEquals(1, canvas.subState);
		press(up, left);
		assertEquals(1, canvas.subState);
		// One more right soft empties the entry to 0. Left soft at 0 starts no level, and right
		// soft then returns to the menu.
		press(rightSoft);
		assertEquals(0, canvas.subState);
		press(leftSoft, rightSoft);
		assertEquals(1, canvas.state);
	}

	/** Waits until the frame thread has run that many more frames. */
	void awaitFrames(int count)
	{
		// Only the frame thread writes framesRun, so its ++ loses no counts, and this spin ends
		// once two more frames have run.
		for (int last = framesRun + count; framesRun < last;)
		{
			Thread.yield();
		}
	}

	@Test
	public void levelSelectTakesEachDigitTypedWhileFramesRun() throws Exception
	{
		atMainMenu();
		press(leftSoft);
		Thread frameThread = new Thread()
		{
			public void run()
			{
				while (typing)
				{
					canvas.update();
					framesRun++;
				}
			}
		};
		frameThread.start();

		// 1 then 2, typed on this thread as the event thread types them, gives 12, or 2 when one
		// frame reads both presses; never 1 (a lost press) or 22 (a digit read twice).
		int wrong = 0;

		// Many rounds, so that a race between the typing thread and the frame thread is likely to
		// show.
		for (int n = 0; n < 200000; n++)
		{
			// Clears the entry each round so that both digits land on an empty field.
			canvas.subState = 0;
			canvas.keyPressed(Canvas.KEY_NUM1);
			canvas.keyReleased(Canvas.KEY_NUM1);
			canvas.keyPressed(Canvas.KEY_NUM2);
			canvas.keyReleased(Canvas.KEY_NUM2);
			awaitFrames(2);
			int level = canvas.subState;

			if (level != 12 && level != 2)
			{
				wrong++;
			}
		}
		typing = false;
		frameThread.join();
		assertEquals(0, wrong);
	}

	@Test
	public void levelOneIsClearedWithRecordAndLeadsToLevelTwo()
	{
		atMainMenu();
		play(1);
		// Level 1: the box at column 0, row 3 slides down to the edge, then right over the target.
		press(Canvas.KEY_NUM5);
		slide(down);
		slide(right);
		// Two slides clear the level (subState 3). Beating the best stored for the level marks a
		// record, and bestSteps[0] becomes 2.
		assertEquals(3, canvas.subState);
		assertEquals(2, canvas.stepCount);
		assertTrue(canvas.newRecord);
		assertEquals(2, canvas.bestSteps[0]);
		// Right soft on the clear screen loads the next level, resets the step count and remembers
		// that level as the last one started.
		press(rightSoft);
		assertEquals(1, canvas.levelIndex);
		assertEquals(0, canvas.subState);
		assertEquals(0, canvas.stepCount);
		assertEquals(1, canvas.lastStartedLevel);

		// All 200 levels of map.bin load, and index 200 fails.
		for (int n = 0; n < 200; n++)
		{
			assertTrue(canvas.loadLevel(n));
		}
		assertFalse(canvas.loadLevel(200));

		// Clearing index 199 wraps to index 0, whose box is back at column 0, row 3.
		canvas.startLevel(canvas.levelIndex = 198);
		canvas.subState = 3;
		press(rightSoft);
		assertEquals(199, canvas.levelIndex);
		canvas.subState = 3;
		press(rightSoft);
		assertEquals(0, canvas.levelIndex);
		assertEquals(0, canvas.charCols[1]);
		assertEquals(3, canvas.charRows[1]);
	}

	@Test
	public void pauseMenuItemsGoWhereTheySay()
	{
		atMainMenu();
		play(3);
		// Level 3's first slide down moves a figure and counts one step.
		slide(down);
		assertEquals(1, canvas.stepCount);
		// Left soft pauses, with the cursor on item 0; up does not move it lower, and right soft
		// resumes play.
		press(leftSoft);
		assertEquals(2, canvas.subState);
		press(up);
		assertEquals(0, canvas.menuCursor);
		press(rightSoft);
		assertEquals(1, canvas.subState);

		// Three downs reach item 3, and the 8 key, another down, stays there, so the pause menu
		// has four items; up and the 2 key then select item 1, which restarts the level with no
		// steps.
		press(leftSoft, down, down, down, Canvas.KEY_NUM8);
		assertEquals(3, canvas.menuCursor);
		press(up, Canvas.KEY_NUM2, leftSoft);
		assertEquals(0, canvas.subState);
		assertEquals(0, canvas.stepCount);

		// The 0 key leaves the banner, left soft pauses, and left soft on item 0 resumes.
		press(Canvas.KEY_NUM0, leftSoft, leftSoft);
		assertEquals(1, canvas.subState);
		// Item 2 opens level select on the current level, 3.
		press(leftSoft, down, down, leftSoft);
		assertEquals(2, canvas.state);
		assertEquals(3, canvas.subState);

		// Left soft starts level 3 again, and pause item 3 leads back to the main menu, whose
		// level select still opens on 3.
		press(leftSoft, Canvas.KEY_NUM0, leftSoft, down, down, down, leftSoft);
		assertEquals(1, canvas.state);
		press(leftSoft);
		assertEquals(3, canvas.subState);
	}

	@Test
	public void recordsComeBackOnNextLoad() throws Exception
	{
		atMainMenu();
		canvas.bestSteps[7] = 21;
		canvas.lastStartedLevel = 7;
		// The next canvas reads these back from the emulator's record store while it is set up.
		canvas.saveRecords();
		atMainMenu();
		assertEquals(21, canvas.bestSteps[7]);
		// Levels never cleared hold 999.
		assertEquals(999, canvas.bestSteps[6]);
		press(leftSoft);
		// Level select opens one past the zero-based last started level: 7 + 1 = 8.
		assertEquals(8, canvas.subState);

		// With the store gone, a new canvas falls back to 999 for every level and to level index
		// 0.
		RecordStore.deleteRecordStore("records");
		atMainMenu();
		assertEquals(999, canvas.bestSteps[7]);
		assertEquals(0, canvas.lastStartedLevel);
	}

	@Test
	public void starAndPoundChangeFrameIntervalWithinBounds()
	{
		atMainMenu();
		// Pound cannot take frameInterval below 50, and 25 presses of star stop at 1000.
		press(Canvas.KEY_POUND);
		assertEquals(50, PushBoxCanvas.frameInterval);

		for (int n = 0; n < 25; n++)
		{
			press(Canvas.KEY_STAR);
		}
		assertEquals(1000, PushBoxCanvas.frameInterval);

		for (int n = 0; n < 25; n++)
		{
			press(Canvas.KEY_POUND);
		}
		assertEquals(100, PushBoxCanvas.frameInterval);
		press(leftSoft);
		assertEquals(150, PushBoxCanvas.frameInterval);
		press(Canvas.KEY_STAR, rightSoft, rightSoft);
		assertEquals(50, PushBoxCanvas.frameInterval);
	}

	@Test
	public void inPlaySwitchingHintsAndBlockedSlides()
	{
		atMainMenu();
		play(1);
		// On a level that fits the screen, two presses of 5 go from the worker to the box and
		// back, with no camera step.
		press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		assertEquals(0, canvas.activeCharacter);
		// A slide that moves no figure counts no step, so only the first slide down counts.
		slide(up);
		assertEquals(0, canvas.stepCount);
		slide(down);
		slide(down);
		assertEquals(1, canvas.stepCount);
		assertEquals(1, canvas.charRows[0]);
		// Right soft turns the hint bar off and on again.
		press(rightSoft);
		assertFalse(canvas.showHints);
		press(rightSoft);
		assertTrue(canvas.showHints);

		// Level 41, 11 rows high, starts scrolled to its worker near the bottom and pans up
		// while the key is held, 4 px a frame, until its top is 10 px in.
		canvas.startLevel(canvas.levelIndex = 40);
		// Taller than the screen, so a third press of 5 reaches the camera, character 2.
		assertTrue(canvas.mapPixelHeight > 128);
		press(Canvas.KEY_NUM0, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
		assertEquals(2, canvas.activeCharacter);
		// A negative cameraY draws the map shifted up, to show the worker near the bottom.
		assertTrue(canvas.cameraY < 0);
		// The key is held for 60 frames, more than the pan needs; the last 4 px step can go past
		// 10, hence the 10-to-13 window.
		canvas.keyPressed(up);

		for (int n = 0; n < 60; n++)
		{
			canvas.update();
		}
		canvas.keyReleased(up);
		assertTrue(canvas.cameraY >= 10 && canvas.cameraY < 14);
		// One press of 5 from the camera wraps back to the worker.
		press(Canvas.KEY_NUM5);
		assertEquals(0, canvas.activeCharacter);
	}
}
