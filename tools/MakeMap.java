/*
 * Generates the level file by rejection sampling. randomLevel draws a map, its walls and its
 * figures from a fixed-seed Random. solve then runs a breadth-first search over worker cell, box
 * cell and the set of unused targets, and a map is packed and kept only when its shortest clear
 * equals the wanted count. The static fields hold the map being tried and are shared by
 * randomLevel, solve and slide, so solve must run only after randomLevel has set them. The fixed
 * seed makes every run write the same file.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes src/main/resources/map.bin, the 200 levels that PushBoxCanvas.loadLevel reads. Run from
 * the project root: java tools/MakeMap.java
 *
 * Each level is a random map kept only when a breadth-first search over the game's own slide
 * rules (PushBoxCanvas.update) clears it, in exactly the fewest slides wanted for its place, so
 * that number grows with the level. The first levels fit the 128 x 128 screen (9 by 9 tiles at
 * most); later ones are larger, so camera mode is offered.
 */
public class MakeMap
{
	static final int levelCount = 200;
	static final int firstLargeLevel = 40;
	/**
	 * Direction d as a column and row step: up, left, right, down.
	 */
	static final int[] dirX = { 0, -1, 1, 0 };
	static final int[] dirY = { -1, 0, 0, 1 };

	static int mapWidth;
	static int mapHeight;
	static boolean[] wall;
	/**
	 * Sorted cell indices, so slide finds a target with binarySearch and uses its position as that
	 * target's bit in the mask.
	 */
	static int[] targets;

	/** The fewest number of slides that use up every target, or -1 if none does. */
	static int solve(int worker, int box)
	{
		// A state packs the worker cell, the box cell and the unused-target mask into one int:
		// (worker × cells + box) << targets, OR the mask. For example, 9 × 9 = 81 cells with 3
		// targets gives 81 × 81 × 8 = 52488 states.
		int cells = mapWidth * mapHeight;
		int full = (1 << targets.length) - 1;
		int[] depth = new int[cells * cells << targets.length];
		Arrays.fill(depth, -1);
		int[] queue = new int[depth.length];
		int head = 0;
		int tail = 0;
		queue[tail++] = (worker * cells + box) << targets.length | full;
		depth[queue[0]] = 0;

		while (head < tail)
		{
			int state = queue[head++];
			int left = state & full;

			// BFS takes states in order of depth, so the first state with no target left gives the
			// fewest slides.
			if (left == 0)
			{
				return depth[state];
			}

			int figures = state >> targets.length;
			int[] at = { figures / cells, figures % cells };

			// Mover 0 is the worker and mover 1 the box, so each state has eight presses; a press
			// that moves nothing adds no state.
			for (int mover = 0; mover < 2; mover++)
			{
				for (int d = 0; d < 4; d++)
				{
					int[] next = { at[0], at[1] };
					int nextLeft = slide(next, mover, d, left);

					if (next[mover] != at[mover])
					{
						int nextState = (next[0] * cells + next[1]) << targets.length | nextLeft;

						if (depth[nextState] < 0)
						{
							depth[nextState] = depth[state] + 1;
							queue[tail++] = nextState;
						}
					}
				}
			}
		}

		return -1;
	}

	/**
	 * One press, as update() runs it: the mover goes on while the next cell is inside the map and
	 * is floor, or for the box also a target left; the box uses up each target it enters. Returns
	 * the targets still left.
	 */
	static int slide(int[] at, int mover, int d, int left)
	{
		while (true)
		{
			// Cells are numbered row by row: cell = row × mapWidth + col.
			int col = at[mover] % mapWidth + dirX[d];
			int row = at[mover] / mapWidth + dirY[d];
			int cell = row * mapWidth + col;

			// The mover stops at the map's edge, at a wall, or at the other figure.
			if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight || wall[cell] || cell == at[1 - mover])
			{
				return left;
			}

			int target = Arrays.binarySearch(targets, cell);

			// An unused target stops the worker in front of it. The box enters the target, clears
			// its bit and slides on, and a used target is plain floor to both.
			if (target >= 0 && (left & 1 << target) != 0)
			{
				if (mover == 0)
				{
					return left;
				}

				left &= ~(1 << target);
			}

			at[mover] = cell;
		}
	}

	public static void main(String[] args) throws IOException
	{
		Random random = new Random(2005);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One byte holds the level count, then each level follows as a length byte and its data.
		out.write(levelCount);

		for (int level = 0; level < levelCount; level++)
		{
			// Rises from 2 slides at level 0 to 2 + 199 × 14 / 200 = 15 at level 199.
			int wanted = 2 + level * 14 / levelCount;
			byte[] data;

			// Draws again until a map matches; the shared Random moves on with each draw, so the
			// file depends on every rejected draw as well.
			do
			{
				data = randomLevel(random, level, wanted);
			} while (data == null);

			out.write(data.length);
			out.write(data);
			System.out.println("level " + (level + 1) + ": " + mapWidth + " x " + mapHeight + ", " + targets.length + " targets, " + wanted + " slides");
		}

		FileOutputStream file = new FileOutputStream("src/main/resources/map.bin");
		file.write(out.toByteArray());
		file.close();
	}

	/** A level in loadLevel's layout, or null when the search does not clear it in wanted slides. */
	static byte[] randomLevel(Random random, int level, int wanted)
	{
		if (level < firstLargeLevel)
		{
			mapWidth = 5 + random.nextInt(5);
			mapHeight = 5 + random.nextInt(5);
		} else
		{
			// largest grows from 10 + 40 × 7 / 200 = 11 to 16. A width over 9 lets the height
			// start at 6; otherwise the height starts at 10, so every large map passes 9 tiles in
			// at least one direction.
			int largest = 10 + level * 7 / levelCount;
			mapWidth = 6 + random.nextInt(largest - 5);
			mapHeight = (mapWidth > 9 ? 6 : 10) + random.nextInt(largest - (mapWidth > 9 ? 5 : 9));
		}

		int cells = mapWidth * mapHeight;
		wall = new boolean[cells];
		// Each cell is a wall with a chance of 10 to 34 percent, drawn once per map.
		int density = 10 + random.nextInt(25);

		for (int cell = 0; cell < cells; cell++)
		{
			wall[cell] = random.nextInt(100) < density;
		}

		// Worker, box, then the targets, each on its own floor cell.
		int[] placed = new int[2 + 1 + random.nextInt(1 + level * 4 / levelCount)];

		for (int n = 0; n < placed.length; n++)
		{
			placed[n] = random.nextInt(cells);

			for (int m = 0; m < n; m++)
			{
				// A repeated cell, or a later figure on a wall, rejects the whole draw; the
				// worker's own cell is checked for a wall further down.
				if (placed[m] == placed[n] || wall[placed[n]])
				{
					return null;
				}
			}
		}

		targets = Arrays.copyOfRange(placed, 2, placed.length);
		Arrays.sort(targets);

		if (wall[placed[0]] || wall[placed[1]] || solve(placed[0], placed[1]) != wanted)
		{
			return null;
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(mapWidth);
		data.write(mapHeight);

		// One bit a cell, most significant first, rows running on without padding.
		for (int cell = 0; cell < cells; cell += 8)
		{
			int bits = 0;

			for (int bit = 0; bit < 8; bit++)
			{
				bits = bits << 1 | (cell + bit < cells && wall[cell + bit] ? 1 : 0);
			}
			data.write(bits);
		}

		// Writes the worker, then the box, then the target count followed by the targets, each as
		// a column byte and a row byte.
		for (int n = 0; n < placed.length; n++)
		{
			if (n == 2)
			{
				data.write(targets.length);
			}
			data.write(placed[n] % mapWidth);
			data.write(placed[n] / mapWidth);
		}

		return data.toByteArray();
	}
}
