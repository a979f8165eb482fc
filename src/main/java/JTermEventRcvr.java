import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data that the port receives and shows it in the terminal area of its JavaTerm.
 */
public class JTermEventRcvr extends Thread {

  JavaTerm t;
  InputStream in;

  public JTermEventRcvr(JavaTerm t, InputStream in) {
    super("JTermEventRcvr");
    this.t = t;
    this.in = in;
    // Daemon, so this endless loop never keeps the JVM running by itself.
    setDaemon(true);
  }

  public synchronized InputStream getInputStream() {
    return in;
  }

  public synchronized void setInputStream(InputStream in) {
    this.in = in;
  }

  public void run() {
    byte[] buf = new byte[1024];
    while (true) {
      int n;
      try {
        // Only what is already there is read, under the lock that setInputStream takes, so
        // every byte after a swap goes through the new stream.
        synchronized (this) {
          n = in.read(buf, 0, Math.min(in.available(), buf.length));
        }
      }
      catch (IOException ex) {
        // A read error ends this thread, after which nothing more is shown.
        ex.printStackTrace();
        return;
      }
      if (n > 0) {
        t.term.append(new String(buf, 0, n));
      }
      else {
        // Nothing was read, so poll again in 10 ms with the lock released for setInputStream.
        try {
          sleep(10);
        }
        catch (InterruptedException ex) {
          return;
        }
      }
    }
  }
}
