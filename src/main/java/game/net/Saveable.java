package game.net;

/**
 * Marker interface for objects whose state can be saved.
 */
public abstract interface Saveable
{
}
