package t3.schemaexplorer.data;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import t3.utils.Daemon3TThread;

/**
 * Evaluates the values of instances on a small pool of daemon threads, off the analysis thread.
 */
public class MultiThreadedInstanceEvaluator {

	private static final int NB_THREADS = 2;

	/**
	 * The queue is unbounded, so execute neither blocks nor rejects before shutdown.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(NB_THREADS, NB_THREADS, 1L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), task -> new Daemon3TThread(task, "Instance Evaluator"));

	{
		// Idle threads end, so a pool left running by a failed analysis does not stay
		pool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Evaluate a value of an instance on the pool
	 */
	public void deferredEvaluate(InstanceNode instance, Object value) {
		pool.execute(() -> instance.evaluate(value));
	}

	/**
	 * Return once every evaluation has run, also when this thread is interrupted; the interrupt is kept.
	 */
	public void waitForEvaluation() {
		// Clears the flag so awaitTermination does not throw at once; it is restored at the end.
		boolean interrupted = Thread.interrupted();
		// Single use: any deferredEvaluate after this throws RejectedExecutionException.
		pool.shutdown();
		while( !pool.isTerminated() ) {
			try {
				// The timeout only bounds one wait; the loop waits again after each interrupt.
				pool.awaitTermination(1L, TimeUnit.DAYS);
			}
			catch(InterruptedException ex) {
				interrupted = true;
			}
		}
		if( interrupted ) Thread.currentThread().interrupt();
	}
}
