/**
 * A one-shot timeout: mSecs after start() it calls its owner's tick() once, unless stop() came
 * first.
 */
public class Timer implements Runnable {

  TimerTick owner;
  int mSecs;
  boolean stopped = false;

  public Timer(TimerTick owner, int mSecs) {
    this.owner = owner;
    this.mSecs = mSecs;
  }

  public synchronized void start() {
    // A stopped timer stays stopped, so a stop() that came before start() still counts.
    if (stopped) return;
    Thread th = new Thread(this, "Timer");
    th.setDaemon(true);
    th.start();
  }

  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }

  public void run() {
    synchronized (this) {
      // The end is fixed once, so an early wakeup waits only for the time left.
      long end = System.currentTimeMillis() + mSecs;
      long left;
      // With an mSecs of zero or less, the loop is skipped and tick comes at once.
      while (!stopped && (left = end - System.currentTimeMillis()) > 0) {
        try {
          wait(left);
        }
        catch (InterruptedException ex) {
          // An interrupt ends the timer without a tick.
          return;
        }
      }
      if (stopped) return;
      // Marked stopped, so tick comes at most once and a later start() does nothing.
      stopped = true;
    }
    // called outside the lock, as the owner may stop this timer or take its own locks
    owner.tick(this);
  }
}
