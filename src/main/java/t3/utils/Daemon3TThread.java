package t3.utils;

/**
 * A daemon thread, so that background work never keeps the program alive.
 */
public class Daemon3TThread extends Thread {

	/**
	 * Create a daemon thread that runs the given task.
	 */
	public Daemon3TThread(Runnable task, String name) {
		super(task, name);
		// Set before the thread starts; Thread.setDaemon throws on a started thread.
		setDaemon(true);
	}
}
