/*
 * Background sweeper that deletes stale files from one directory. The constructor starts its own
 * thread at once. That thread wakes every five seconds and deletes each regular file last modified
 * at least five minutes ago. stop() clears the volatile flag and interrupts the thread so the loop
 * ends.
 */
package calnovan.webservice.gmx;

import java.io.File;

/**
 * Clean Temporary Files.
 */
public final class FileCleaner implements Runnable {
    /**
     * The Cleaner Thread.
     */
    private Thread thread  = null;
    /**
     * The Status of FileCleaner.
     */
    private volatile boolean running = true;
    /**
     * The Directory to Monitor.
     */
    private String directory;
    /**
     * Constructor
     * @param dir String
     */
    public FileCleaner(String dir){
        this.directory = dir;
        thread = new Thread(this, "FileCleaner.");
        thread.start();
    }
    /**
     * Every five seconds, delete files older than five minutes.
     */
    @Override
    public final void run(){
        System.out.println("FileCleaner Start.");
        while(running){
            Thread currentThread = Thread.currentThread();
            // If run() is called directly on another thread, it returns at once instead of
            // sweeping on the caller's thread.
            if ( currentThread != thread ) {
                break;
            }
            try{
                // An interrupt from stop() cuts this sleep short, but the sweep below still runs
                // once before the flag is rechecked.
                Thread.sleep(5000);
            }catch(Exception e){}
            try {
                File tempDir = new File(directory);
                File[] files = tempDir.listFiles();
                // If the directory is missing, listFiles returns null and the exception is
                // swallowed below, so that pass is skipped.
                for (int i=0, len = files.length; i<len; i++) {
                    File file = files[i];
                    if ((file != null) && file.exists() && file.isFile()) {
                        long interval = System.currentTimeMillis() - file.lastModified();
                        // For example, a file modified 300000 ms (five minutes) ago is deleted,
                        // while one at 299999 ms survives until a later pass.
                        if ( interval >= 300000 ) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        System.out.println("FileCleaner Stop.");
    }
    /**
     * Stop the Cleaner Thread.
     */
    public final synchronized void stop(){
        running = false;
        try{
            thread.interrupt();
        }catch(Exception e){}
    }
}
