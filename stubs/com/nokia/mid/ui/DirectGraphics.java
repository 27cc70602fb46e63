/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * members the game calls. Rotations turn counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/**
	 * Sets the colour with its alpha byte, so the fills that follow are translucent.
	 */
	void setARGBColor(int argbColor);
}
