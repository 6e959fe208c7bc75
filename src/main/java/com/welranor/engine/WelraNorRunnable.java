package com.welranor.engine;

abstract class WelraNorRunnable  implements Runnable {
    
    private Thread thread = null;
    private volatile boolean quit = false;
    
    public void start() {
        
        if (null == thread) {
            thread = new Thread(this);
            // a start after stop() runs again
            quit = false;
        }
        
        // A thread that is already running is left to its work.
        Thread.State state = thread.getState();
        
        if (state == Thread.State.NEW)
            thread.start();
        else
            WelraNorLibrary.QWelraNorWriteLog(4, "Thread got start call on "+this.getClass().getName()+" object while in state "+state.name());
            
    }
    
    public final void run() { go(); }

    void stop() {
        if (null != thread) {
            // start() clears quit again for the new thread it builds.
            quit = true;
            thread.interrupt();
            thread = null;
        }
    }
    
    abstract void go();
    boolean shouldStop() { return quit; }
}
