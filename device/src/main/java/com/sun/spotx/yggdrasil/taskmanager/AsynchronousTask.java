package com.sun.spotx.yggdrasil.taskmanager;

/**
 * AsynchronousTask is a Task marked as asynchronous; its name gets the
 * ".async" suffix.
 */

public abstract class AsynchronousTask extends Task {

    public AsynchronousTask(String name) {
        super(name+".async");
    }
}
