/**
 * The owner of a Timer, told when its time is up.
 */
public interface TimerTick {
  /**
   * Called on the timer's own thread, outside the timer's lock.
   */
  void tick(Timer t);
}
