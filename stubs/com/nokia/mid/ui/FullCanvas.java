/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas in
 * MicroEmulator's full-screen mode, so getWidth() and getHeight() give the whole screen and the
 * soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
