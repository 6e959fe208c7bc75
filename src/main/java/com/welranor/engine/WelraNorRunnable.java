package com.welranor.engine;

abstract class WelraNorRunnable  implements Runnable {
    
    private Thread thread = null;
    private boolean quit = false;
    
    public void start() {
        
        if (null == thread)
            thread = new Thread(this);
        
        // A RUNNABLE state makes thread.run() execute go() on the caller's thread instead of
        // starting a second thread.
        Thread.State state = thread.getState();
        
        if (state == Thread.State.NEW)
            thread.start();
        else if (state == Thread.State.RUNNABLE)
            thread.run();
        else
            WelraNorLibrary.QWelraNorWriteLog(4, "Thread got start call on "+this.getClass().getName()+" object while in state "+state.name());
            
    }
    
    public final void run() { go(); }

    void stop() {
        if (null != thread) {
            // quit is never cleared, so after stop() a later start() builds a new thread whose
            // shouldStop() is already true.
            quit = true;
            thread.interrupt();
            thread = null;
        }
    }
    
    abstract void go();
    boolean shouldStop() { return quit; }
}
