package game.anim;

import app.ui.GameScreen;
import app.ui.Rect;

import com.ralvidor.medievalKings.BoardCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves a sprite across the board from a start tile to an end tile.
 */
public class SpriteMover extends Animation {

	/** Image to draw. */
	private Image image;
	
	/** Indicates whether the animation is running. */
	private volatile boolean moving = false;
	
	/** Current position */
	private int currentX, currentY;
	
	/** Former position */
	private int lastX, lastY;
	
	/** Current start and end coordinates */
	private int startX, startY, endX, endY;
	
	/** Piece whose sprite frame is drawn */
	private int piece;
	
	/** Square hidden during the move and shown again when it ends */
	private int endFrame;
	
	/** Delay in milliseconds before the move starts */
	private long duration;
	
	public SpriteMover(BoardCanvas bc) {
		super(bc);
	}
	
	/**
	 * Sets given parameters for the animator.
	 * @param sprites The sprite image to draw and move.
	 * @param piece The piece to move.
	 * @param startX The starting coordinates.
	 * @param startY  "
	 * @param endX The ending coordinates.
	 * @param endY "
	 * @param endFrame The ending frame.
	 * @param duration Delay in milliseconds before the move starts.
	 */
	public final void start(Image sprites, int frame, int piece, 
								int startX, int startY, 
								int endX, int endY, 
								int endFrame, long duration) {
		
		this.endFrame = endFrame;
		// Hides the destination square while the sprite travels. update shows it again once the
		// sprite arrives.
		host.setSquareVisible(endFrame, false);
		this.image = sprites;
		this.piece = piece;
		moving = true;
		// Positions are kept in pixels, at 16 per tile.
		currentX = startX * 16;
		currentY = startY * 16;
		this.startX = startX * 16;
		this.startY = startY * 16;
		this.endX = endX * 16;
		this.endY = endY * 16;
		this.duration = duration;
	}
	
	/**
	 * Sets given parameters for the animator, keeping the current delay.
	 * @param sprites The sprite image to draw and move.
	 * @param piece The piece to move.
	 * @param startX The starting coordinates.
	 * @param startY  "
	 * @param endX The ending coordinates.
	 * @param endY "
	 * @param endFrame The ending frame.
	 */
	public final void start(Image sprites, int frame, int piece,
	                int startX, int startY, int endX, int endY, int endFrame) {
		
		// Passes on the delay still stored. After a delay has run, update has set it to 0.
		this.start(sprites, frame, piece, startX, startY, endX, endY, endFrame, duration);
	}
	
	public final boolean isFinished() {
		return !moving;
	}

	/**
	 * Blocks the thread until the animation has finished.
	 */
	public final void await() {
		waiting = true;
		while (moving) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}
	
	public final void update(Rect dirty) {
		/* A start delay has been given */
		if (duration > 0) {
			// Repaints first, then blocks the calling thread for the whole delay, once per start.
			host.refresh();
			try {
				Thread.sleep(duration);
			} catch (Exception e) {
			}
			duration = 0;
		}
		// Arrival shows the square again and clears waiting before the final dirty region is
		// added.
		if (currentX == endX && currentY == endY) {
			moving = false;
			host.setSquareVisible(endFrame, true);
			waiting = false;
		} else {
			/* Move the piece one step */
			lastX = currentX;
			lastY = currentY;
			// Each update moves 50/256 of the whole distance. Shift left 8, times 50, shift right
			// 16 nets x*50/256. A move of 80 px steps 15 px.
			int x = (endX - startX);
			int y = (endY - startY);
			
			x = x << 8;
			y = y << 8;
			
			/* Scale the step */
			x *= 50;
			y *= 50;
			
			// Negative values are shifted as magnitudes, so both directions round toward zero.
			if (x < 0) {
				x = (x * -1) >> 16;
				x = x * -1;
			} else {
				x = x >> 16;
			}
			
			if (y < 0) {
				y = (y * -1) >> 16;
				y = y * -1;
			} else {
				y = y >> 16;
			}
			
			// Snaps to the end instead of overshooting, so the equality check ends the move on a
			// later update.
			if (Math.abs(x) > Math.abs(endX - currentX))
				currentX = endX;
			else
				currentX += x;
			
			if (Math.abs(y) > Math.abs(endY - currentY))
				currentY = endY;
			else
				currentY += y;
		}
		// Covers both the old and new 16-pixel sprite boxes.
		dirty.union(Math.min(currentX, lastX), 
			    	Math.min(currentY, lastY), 
			    	Math.abs(currentX - lastX) + 16,
			    	Math.abs(currentY - lastY) + 16);
	}
	
	public final void draw(Graphics g) {
		if (image != null) {
			GameScreen
					.drawSprite(g, image, currentX, 
									currentY, 	 
									16, 16, 
									host.kindToFrame(piece) * 16, 0);
		}
	}
}
