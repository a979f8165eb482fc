// Replacement for the serial library's snoop stream, which no registry serves: it passes the
// bytes read through it unchanged and tells each listener when its pattern goes past.
package Serialio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class SnoopInputStream extends FilterInputStream {

  Vector<Snoop> snoops = new Vector<Snoop>();

  static class Snoop {
    SnoopListener l;
    String pattern;
    boolean ignoreCase;
    StringBuilder seen = new StringBuilder();
  }

  public SnoopInputStream(InputStream in) {
    super(in);
  }

  // ignoreCase true matches the pattern whatever the case of its letters
  public synchronized void addSnoop(SnoopListener l, String pattern, boolean ignoreCase) {
    Snoop s = new Snoop();
    s.l = l;
    // compared byte for byte, as the pattern's bytes would be sent
    s.pattern = new String(pattern.getBytes(), StandardCharsets.ISO_8859_1);
    s.ignoreCase = ignoreCase;
    snoops.add(s);
  }

  public synchronized void removeSnoop(SnoopListener l) {
    snoops.removeIf(s -> s.l == l);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      snoop(new byte[] {(byte)b}, 0, 1);
    }
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int n = in.read(buf, off, len);
    if (n > 0) {
      snoop(buf, off, n);
    }
    return n;
  }

  // Synchronized, so that once removeSnoop returns its listener gets no more events.
  private synchronized void snoop(byte[] buf, int off, int n) {
    for (Snoop s : snoops.toArray(new Snoop[0])) {
      // the last bytes seen are kept, so a pattern split over several reads still matches
      for (int i = off; i < off + n && snoops.contains(s); i++) {
        s.seen.append((char)(buf[i] & 0xff));
        if (s.seen.length() > s.pattern.length()) {
          s.seen.deleteCharAt(0);
        }
        if (s.seen.length() == s.pattern.length()
            && s.seen.toString().regionMatches(s.ignoreCase, 0, s.pattern, 0, s.pattern.length())) {
          s.l.snoopEvent(s.seen.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
      }
    }
  }
}
