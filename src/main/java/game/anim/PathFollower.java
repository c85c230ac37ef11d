package game.anim;

import app.ui.GameScreen;
import app.ui.Rect;

import com.ralvidor.medievalKings.BoardCanvas;

import javax.microedition.lcdui.Graphics;

import util.ArrayUtil;

/**
 * Provides an animation for any requested path of map coordinates.
 */
public class PathFollower extends Animation {

	/** Current position, and the start and end points */
	private int[] current, target;
	
	/** Path steps stored as (x, y, fade) triples: the start and up to 7 steps, then the next step */
	private int[] path;
	
	/** Length of the path */
	private int pathLength;
	
	/** Whether the animator has been aimed at a goal */
	private volatile boolean moving;
	
	/** Updates since the last step was added */
	private int stepCount;
	
	public PathFollower(BoardCanvas bc) {
		super(bc);
		target = new int[] { 0,0,0,0 };
		current = new int[] { 0,0 };
		// Holds nine (x, y, fade) triples, which is 27 ints: the start plus eight steps.
		path = new int[27];
		pathLength = 0;
	}

	/** Blocks the thread until the animation has finished. */
	public final void await() {
		waiting = true;
		while (moving) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}
	
	public final void start(int frame, int previousX, int previousY, int newX, int newY) {
		ArrayUtil.fill(path, 0);
		pathLength = 0;

		target[0] = previousX;
		target[1] = previousY;
		target[2] = newX;
		target[3] = newY;

		current[0] = previousX;
		current[1] = previousY;

		moving = true;
	}

	public final void update(Rect dirty) {
		if (moving) {
			// Add a step every other update
			stepCount++;
			// stepCount goes 1, then 2, so a step is added on every second update.
			if (stepCount > 1) {
				int stepX = target[2] - target[0];
				int stepY = target[3] - target[1];
				if (pathLength == 0) {
					path[0] = target[0];
					path[1] = target[1];
					path[2] = 8;
				} else {
					// Each axis moves one tile per step until it reaches the end. From (0,0) to
					// (3,1) this gives (1,1), (2,1), (3,1).
					if (path[(pathLength - 1) * 3] != target[2]) {
						if (stepX > 0)
							path[pathLength * 3] = (byte) (path[(pathLength - 1) * 3] + 1);
						else
							path[pathLength * 3] = (byte) (path[(pathLength - 1) * 3] - 1);
					} else {
						path[pathLength * 3] = path[(pathLength - 1) * 3];
					}
					if (path[(pathLength - 1) * 3 + 1] != target[3]) {
						if (stepY > 0)
							path[pathLength * 3 + 1] = (byte) (path[(pathLength - 1) * 3 + 1] + 1);
						else
							path[pathLength * 3 + 1] = (byte) (path[(pathLength - 1) * 3 + 1] - 1);
					} else {
						path[pathLength * 3 + 1] = path[(pathLength - 1) * 3 + 1];
					}
				}
				// The path stops growing at eight entries. Later steps land in the spare ninth
				// triple, and pathLength stays 8.
				if (pathLength < 8) {
					path[pathLength * 3 + 2] = 8;
					pathLength++;
				}
				stepCount = 0;
			}
			// Ends only when the newest step is on the end tile and its fade has counted down to
			// 0.
			if (pathLength > 0 && Math.abs(path[(pathLength - 1) * 3] - target[2]) == 0
					&& Math.abs(path[(pathLength - 1) * 3 + 1] - target[3]) == 0
					&& path[(pathLength - 1) * 3 + 2] <= 0) {
				moving = false;
				pathLength = 0;
				current[0] = target[0];
				current[1] = target[1];
			}
			// Each fade drops by one per update, from 8 to 0, and never goes below 0.
			for (int step = 0; step < pathLength; step++) {
				if (path[step * 3 + 2] > 0)
					path[step * 3 + 2]--;
			}
			// Marks the whole 8 by 8 board of 16-pixel tiles, which is 128 by 128 pixels.
			dirty.union(0, 0, 	
					    16 * 8,
						16 * 8);
		}
	}

	public final boolean isFinished() {
		return !moving;
	}

	public final void draw(Graphics g) {
		int transparency;
		if (moving) {
			for (int step = 0; step < pathLength; step++) {
				// Fade times 32 becomes the alpha byte. Fade 4 gives alpha 128.
				transparency = (path[step * 3 + 2] << 5);
				GameScreen.fillColorRect(g, 
					                     path[step * 3] * 16,
					                     path[step * 3 + 1] * 16, 
					                     16, 16,
					                     (transparency << 24) | 0x00f95100);
			}
		}
	}
}
