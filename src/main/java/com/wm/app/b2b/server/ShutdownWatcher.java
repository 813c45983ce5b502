/*
 * Creates a lock file in the bin folder under the given home directory and uses a separate thread
 * to watch that folder for deletions. When the lock file is deleted, the thread waits for server
 * startup and then shuts the server down, marking the shutdown as invoked from script or JVM. The
 * constructor registers the watch, and init creates the file. completeShutdown writes a marker
 * file only if the deletion was seen, and cancelService stops watching and removes the lock file.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class ShutdownWatcher extends Thread {
	
	private WatchService watchService;
	private final String LOCK_FILE_NAME = ".lock";
	private final String PROCESS_COMPLETE_FILE_NAME = ".shutdown";
	private File dirToWatch; 
    private File lockFile; 
    private WatchKey registeredWatchKey;
    /**
     * Set by run before shutdown starts; completeShutdown reads it to decide whether to write the
     * marker file.
     */
    private boolean lockFileDeleteDetected;
	
	public ShutdownWatcher(String homeDir) throws IOException {
		this.dirToWatch = new File(homeDir, "bin");
		this.lockFile =  new File(dirToWatch, LOCK_FILE_NAME); 
		Path p = this.dirToWatch.toPath();
		this.watchService = FileSystems.getDefault().newWatchService();
        this.registeredWatchKey = p.register(watchService, StandardWatchEventKinds.ENTRY_DELETE);
	}
	
	public File getLockFile() {
		return this.lockFile;
	}
	
	public void init() throws IOException {
		// If the file already exists, createNewFile leaves it alone, and the returned result is
		// ignored.
		lockFile.createNewFile();
	}
	
	public void completeShutdown() throws IOException {
		if(lockFileDeleteDetected) {
			File processComplete = new File(this.dirToWatch, PROCESS_COMPLETE_FILE_NAME);
			processComplete.createNewFile();
		}
	}
	
	@Override
	public void run() {
		WatchKey watchKey;
		boolean lockFileDeleted = false;
		while (!lockFileDeleted) {
			watchKey = null;
			try {
				watchKey = watchService.take();
			} catch (InterruptedException ex) {
				// An interrupt does not end the watch; the loop simply waits again.
				continue;
			} catch (ClosedWatchServiceException ex) {
				// Closing the watch service, as cancelService does, ends the loop without a
				// shutdown.
				break;
			}

			for (WatchEvent<?> event : watchKey.pollEvents()) {
				Path name = (Path) event.context();
				if (name.toString().equals(LOCK_FILE_NAME)) {
					lockFileDeleted = true;
					break;
				}
			}
			// Without a reset, the key is not signalled again, so later deletions would never
			// arrive.
			this.registeredWatchKey.reset();
		}
		if(lockFileDeleted) {
			lockFileDeleteDetected = true;
			// Shutdown is held back until startup has finished.
			Server.waitForStartup();
			Server.shutdownInvokedFromScriptOrJVM = true;
			Server.shutdown(LOCK_FILE_NAME + " deleted.");
		}
	}
	
	public void cancelService() {
		this.registeredWatchKey.cancel();
		try {
			this.watchService.close();
		}catch (Throwable any) {
			//Suppress Exc on receive shutdown
		}
		if(this.lockFile.exists()) {
			this.lockFile.delete();
		}
	}
}
