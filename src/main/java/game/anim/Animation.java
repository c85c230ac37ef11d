package game.anim;

import app.ui.Rect;

import com.ralvidor.medievalKings.BoardCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Provides an abstract base for board animations.
 */
public abstract class Animation {
	
	/**
	 * Board this animation draws for and calls back into. It is set once by the constructor.
	 */
	public BoardCanvas host;
	
	/** Set when a caller waits for the animation to finish. */
	public boolean waiting;
	
	/** Creates an animation for the given board. */
	Animation(BoardCanvas host) {
		// Subclasses use host to reach the board while updating and drawing.
		this.host = host;
	}
	
	/**
	 * Advances the animation by one step.
	 *
	 * @param dirty A Rect object to which the regions needing a repaint are added.
	 */
	public abstract void update(Rect dirty);

	
	/**
	 * This queries whether or not an animation has completed executing.
	 *
	 * @return true if the animation has completed.
	 */
	public abstract boolean isFinished();
	
	
	/**
	 * Draws the animation.
	 *
	 * @param g A Graphics object to draw with.
	 */
	public abstract void draw(Graphics g);
	
}
