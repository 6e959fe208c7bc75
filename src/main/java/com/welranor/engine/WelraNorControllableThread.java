package com.welranor.engine;

/**
 * Runs one WelraNorIRunnable on its own named thread. start and stop are synchronized, so they never
 * interleave on one instance.
 */
class WelraNorControllableThread {
    private final String name;
    private Thread thread;
    private final WelraNorIRunnable runnable;

    public boolean applicationQuitting = false;

    public WelraNorControllableThread(int priority, WelraNorIRunnable runnable, String name) {
        WelraNorLibrary.QWelraNorWriteLog(4, name + " constructed");
        this.runnable = runnable;
        thread = new Thread(runnable);
        thread.setPriority(priority);
        thread.setName(name);
        this.name = name;
    }

    public synchronized void stop() {
        // quitRunning is sent only while the runnable reports running. The join below happens
        // either way and returns at once if the thread was never started.
        if (runnable.isRunning()) {
            runnable.quitRunning();
            WelraNorLibrary.QWelraNorWriteLog(4, name + " told to quit");
        }
        try {
            // Wait at most 3 seconds for thread to stop.  If it does not or
            // it is not yet started, just go ahead and return anyway.
            thread.join(3000);
        } catch (InterruptedException e) {
            WelraNorUtilities.printExceptionToLog(e);
            WelraNorLibrary.QWelraNorWriteLog(4, "Exception in WelraNorControllableThread: " + e.getMessage());
            WelraNorLibrary.QWelraNorWriteLog(4, "Exception in WelraNorControllableThread: " + e.toString());
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        WelraNorLibrary.QWelraNorWriteLog(4, name + " is in state " + thread.getState());
        WelraNorLibrary.QWelraNorWriteLog(4, name + " has quit");
    }

    public synchronized void start() {
        // There is no reason to restart anything when the app is quitting.
        WelraNorLibrary.QWelraNorWriteLog(3,"start() applicationQuitting = " + applicationQuitting);
        if (applicationQuitting) {
            return;
        }

        WelraNorLibrary.QWelraNorWriteLog(4, name + " told to start");
        // The runnable is marked running before the thread starts, so a stop() right after start()
        // still sees isRunning and asks it to quit.
        runnable.setRunning();
        // A thread runs only once, so a start after a stop gets a new one with the same name and
        // priority.
        if (thread.getState() != Thread.State.NEW) {
            Thread previous = thread;
            thread = new Thread(runnable);
            thread.setPriority(previous.getPriority());
            thread.setName(name);
        }
        thread.start();
    }

    public boolean isRunning() {
        return runnable.isRunning();
    }
}
