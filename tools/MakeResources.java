/*
 * Writes the game's resource files: flat-coloured PNG placeholders, and a one-entry str.msr
 * holding the help text. Both go under src/main/resources, relative to the working directory.
 * write wraps writeRegions with one region covering the whole image, and main calls them with
 * fixed sizes and colours before writing the text with DataOutputStream.
 */
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the blank art placeholders and the help text str.msr into src/main/resources. Run from
 * the project root: java tools/MakeResources.java
 */
public class MakeResources
{
	static final String dir = "src/main/resources/";

	/**
	 * Sections and key lines are separated by \n. The canvas wraps and scrolls this text, and
	 * PushBoxCanvasTest reads it back to compare.
	 */
	static final String helpText = "[游戏目标]\n"
		+ "让箱子滑过所有目标点即可过关。每按一次方向键，工人或箱子就朝那个方向一直滑，直到碰上墙、地图边缘或另一个角色。"
		+ "工人只能走在地板上，可以站到箱子的路上当挡板。\n"
		+ "[按键]\n"
		+ "方向键或2468：移动\n"
		+ "5：换工人/箱子/镜头\n"
		+ "左软键：暂停菜单\n"
		+ "右软键：状态栏开关\n"
		+ "*：减慢  #：加快";

	/** Each image is one flat colour; an alpha byte of 0 makes it transparent. */
	static void write(String name, int width, int height, int argb) throws IOException
	{
		writeRegions(name, width, height, new int[][] { { 0, 0, width, height, argb } });
	}

	/** Fills each region x, y, w, h with its own colour; the rest stays transparent. */
	static void writeRegions(String name, int width, int height, int[][] regions) throws IOException
	{
		// A TYPE_INT_ARGB image starts fully transparent, so uncovered pixels stay clear. Each
		// region must lie inside the image or setRGB throws, and a later region overwrites an
		// earlier one where they overlap.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int[] r : regions)
		{
			for (int y = r[1]; y < r[1] + r[3]; y++)
			{
				for (int x = r[0]; x < r[0] + r[2]; x++)
				{
					image.setRGB(x, y, r[4]);
				}
			}
		}

		// ImageIO keeps the alpha channel in the PNG; src/main/resources must already exist, or
		// the write fails.
		ImageIO.write(image, "png", new File(dir + name));
	}

	public static void main(String[] args) throws IOException
	{
		write("1.png", 100, 40, 0xff3366cc);
		write("2.png", 100, 40, 0xffcc6633);
		// The crops that loadSprites cuts from the sheet, each its own colour.
		writeRegions("all.png", 75, 20, new int[][] {
			{ 64, 0, 11, 13, 0xff3355ff },	// level icon
			{ 10, 0, 13, 11, 0xffffcc00 },	// best icon
			{ 23, 0, 13, 11, 0xff33cc33 },	// steps icon
			{ 0, 0, 10, 12, 0xffcc3333 },	// help back icon
			{ 36, 0, 14, 14, 0xffd8c8a0 },	// floor
			{ 50, 0, 14, 20, 0xff7a4a24 },	// wall
			{ 0, 12, 8, 8, 0xff2266cc },	// lower frame corner
			{ 23, 11, 4, 8, 0xffff6600 },	// menu arrow
			{ 27, 11, 4, 8, 0xffffaa00 },	// menu arrow
			{ 31, 14, 7, 5, 0xff1188ee },	// upper frame corner
			{ 38, 14, 5, 5, 0xff999999 } });
		write("f1.png", 14, 14, 0xff2277dd);
		write("f2.png", 14, 14, 0xff44aaee);
		write("m1.png", 14, 14, 0xffee8822);
		write("m2.png", 14, 14, 0xffeeaa44);
		write("m3.png", 14, 14, 0xffcc6611);
		write("m4.png", 14, 14, 0xffaa4400);
		write("lg2.png", 128, 128, 0xffbfe4ff);
		write("lg.png", 128, 128, 0x00000000);
		write("title.png", 80, 20, 0xff114499);
		write("t.png", 64, 18, 0xff88ccee);
		write("kuangkuang.png", 40, 24, 0xfff4f0d0);
		write("i.png", 84, 14, 0xff22bb44);
		write("f.png", 84, 14, 0xffe08020);
		write("b.png", 56, 14, 0xff3355ee);
		write("arrow.png", 7, 7, 0xffff3333);
		write("arrow_small.png", 5, 5, 0xffffff00);
		write("bg.png", 128, 128, 0xfff8f4e0);

		// str.msr: a 5-byte header, then each entry as a char count and big-endian chars.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "str.msr"));
		// The header is five zero bytes.
		out.write(new byte[5]);
		// writeShort keeps the low 16 bits and the reader takes them back with readShort as
		// signed, so the text must stay under 32768 chars. writeChars then writes two big-endian
		// bytes per char.
		out.writeShort(helpText.length());
		out.writeChars(helpText);
		out.close();
	}
}
