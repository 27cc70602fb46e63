/*
 * Boots the game once through MicroEmulator's headless launcher on a 128 by 128 resizable device
 * and checks it from outside, while its own frame thread runs. The first test checks that the
 * canvas fills the screen, becomes current and reaches the main menu. The second test leaves
 * through the menu's exit item and reads the saved record back from the store. Both tests share
 * the static midlet that startGame sets, and NAME_ASCENDING runs the menu test before the exit
 * test, since exiting clears AppMidlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The start and exit jobs, with AppMidlet created by MicroEmulator's headless launcher and its
 * own frame thread running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppMidletTest
{
	/**
	 * Set by the first startGame call and never cleared here, so later calls reuse the same
	 * emulator, including the call from PushBoxCanvasTest, even after the exit test has ended the
	 * game.
	 */
	static AppMidlet midlet;

	/** Starts the game once for every test class, with a memory record store. */
	static void startGame()
	{
		if (midlet == null)
		{
			Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system", "AppMidlet" });
			midlet = AppMidlet.instance;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 200 times at 50 ms, about ten seconds, then checks once more, so a timeout
		// fails the test instead of passing silently.
		for (int n = 0; n < 200 && !condition.getAsBoolean(); n++)
		{
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void canvasIsShownAndReachesMainMenu() throws Exception
	{
		startGame();
		PushBoxCanvas canvas = midlet.canvas;
		assertEquals(128, canvas.screenWidth);
		assertEquals(128, canvas.screenHeight);
		// The emulator's frame thread drives this canvas, so the test waits for state 1, the main
		// menu, instead of calling update() itself.
		waitFor(() -> canvas.state == 1);
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertNotNull(canvas.bestSteps);
		assertNotNull(canvas.spriteImages[18]);
	}

	@Test
	public void exitItemEndsFrameLoopAndSavesRecords() throws Exception
	{
		startGame();
		PushBoxCanvas canvas = midlet.canvas;
		waitFor(() -> canvas.state == 1);
		canvas.bestSteps[4] = 33;
		canvas.lastStartedLevel = 4;
		// Right (-4) steps the menu cursor from item 0 to 1 and then to 2, the exit item, and the
		// left soft key (-6) chooses it.
		canvas.keyPressed(-4);
		waitFor(() -> canvas.subState == 1);
		canvas.keyPressed(-4);
		waitFor(() -> canvas.subState == 2);
		canvas.keyPressed(-6);
		waitFor(() -> AppMidlet.instance == null);
		assertFalse(PushBoxCanvas.running);

		// Opened only after the game has exited, so it reads what the exit path wrote; false means
		// the store must already exist.
		RecordStore store = RecordStore.openRecordStore("records", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// 402 bytes: 200 best-step shorts, then the last started level as one more short.
		// bestSteps[4] sits at 4 × 2 = 8, and after it 10 + 390 = 400 is the last short.
		assertEquals(402, in.available());
		in.skipBytes(8);
		assertEquals(33, in.readShort());
		in.skipBytes(390);
		assertEquals(4, in.readShort());
	}
}
