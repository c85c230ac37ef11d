package com.ralvidor.medievalKings;

class WorkerThread extends Thread
{
    private final BoardCanvas task;

    WorkerThread(final BoardCanvas task)
    {
        this.task = task;
    }

    public final void run()
    {
        task.animateLastMove();
    }
}
