/*
 * Thread that plays the board canvas's last-move animation off the caller's thread.
 */
package com.ralvidor.medievalKings;

class WorkerThread extends Thread
{
    private final BoardCanvas board;

    WorkerThread(final BoardCanvas board)
    {
        this.board = board;
    }

    public final void run()
    {
        board.animateLastMove();
    }
}
