package com.welranor.engine;

/**
 * WelraNorControllableThread calls setRunning before starting the thread, and calls quitRunning only
 * while isRunning is true.
 */
interface WelraNorIRunnable extends Runnable {
    boolean isRunning();
    void quitRunning();
    void setRunning();

}
