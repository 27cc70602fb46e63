/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the members
 * the game calls, drawing through MicroEmulator's own J2SE image and graphics classes.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils
{
	/**
	 * A mutable image whose every pixel starts as argb, alpha included. MicroEmulator's own mutable
	 * image is opaque, so this one keeps an ARGB buffer that its Graphics.drawImage still draws.
	 */
	public static Image createImage(int width, int height, int argb)
	{
		final BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, argb);
		buffer.setRGB(0, 0, width, height, pixels, 0, width);

		return new J2SEMutableImage(width, height)
		{
			public java.awt.Image getImage()
			{
				return buffer;
			}

			public Graphics getGraphics()
			{
				Graphics2D g = buffer.createGraphics();
				g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
				return new J2SEDisplayGraphics(g, this);
			}
		};
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				// MIDP's transforms turn clockwise, Nokia's counter-clockwise.
				int transform = Sprite.TRANS_NONE;

				// Only these four single values are mapped. Any other value, including a flip
				// combined with a rotation, draws unturned, whereas Nokia's DirectGraphics applies
				// such combinations.
				if (manipulation == ROTATE_90)
				{
					transform = Sprite.TRANS_ROT270;
				} else if (manipulation == ROTATE_180)
				{
					transform = Sprite.TRANS_ROT180;
				} else if (manipulation == ROTATE_270)
				{
					transform = Sprite.TRANS_ROT90;
				} else if (manipulation == FLIP_HORIZONTAL)
				{
					transform = Sprite.TRANS_MIRROR;
				}

				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}

			public void setARGBColor(int argbColor)
			{
				((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argbColor, true));
			}
		};
	}
}
