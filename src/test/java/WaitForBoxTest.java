/*
 * Tests drive WaitForBox dialogs on a JavaTerm joined to a LoopbackPort, so whatever a search
 * sends comes straight back as received data. The helpers build the terminal, press buttons by
 * calling the dialog's actionPerformed directly on the test thread, fill in and begin a search,
 * and poll a text component until the expected text appears. The @Before step deletes
 * LastSearch.ser first, so a search saved by one test never fills the fields of another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;

public class WaitForBoxTest {

  /**
   * A relative path, so this is the file in the working directory the tests run from.
   */
  File last = new File("LastSearch.ser");

  @Before
  public void noLastSearch() {
    last.delete();
  }

  // a JavaTerm joined to its port as JavaTerm.main joins them
  static JavaTerm term() throws IOException {
    LoopbackPort port = new LoopbackPort();
    JavaTerm t = new JavaTerm(port.in, port.out);
    t.evRcvr.start();
    return t;
  }

  static void press(WaitForBox box, Button b) {
    // The button is the event source and its label the command, as a real click would give.
    box.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  static WaitForBox begin(JavaTerm t, String send, String wait, String tmo) {
    WaitForBox box = new WaitForBox(t);
    box.sendData.setText(send);
    // With add-CR checked, "ATZ" goes out as "ATZ\r", which is why the first test waits for
    // "ATZ\r" in the terminal.
    box.chkAddCR.setState(true);
    box.waitData.setText(wait);
    box.waitTmo.setText(tmo);
    press(box, box.beginBut);
    return box;
  }

  static void waitFor(TextComponent c, String text) throws InterruptedException {
    // Polls every 10 ms for up to 5000 ms; on failure the assertion message shows the text
    // actually found.
    long end = System.currentTimeMillis() + 5000;
    while (!c.getText().contains(text) && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(c.getText(), c.getText().contains(text));
  }

  @Test
  public void beginFindsTheLoopedBackReply() throws Exception {
    JavaTerm t = term();
    WaitForBox box = begin(t, "ATZ", "ATZ", "2000");
    // The sent "ATZ" loops back and matches the wait text.
    waitFor(box.failData, "Got request after ");
    assertTrue(box.failData.getText().matches("Got request after \\d+ ms"));
    assertFalse(box.cancelBut.isEnabled());
    waitFor(t.term, "ATZ\r");
  }

  @Test
  public void timeoutWhenTheTextNeverComes() throws Exception {
    // "NEVER" is never sent, so only the 300 ms timeout can end this search.
    WaitForBox box = begin(term(), "ATZ", "NEVER", "300");
    assertTrue(box.cancelBut.isEnabled());
    waitFor(box.failData, "Timeout looking for data");
    assertFalse(box.cancelBut.isEnabled());
  }

  @Test
  public void cancelAbortsAndBeginAndDoneWaitForIt() throws Exception {
    JavaTerm t = term();
    WaitForBox idle = new WaitForBox(t);
    press(idle, idle.cancelBut);
    assertEquals("", idle.failData.getText());

    WaitForBox box = begin(t, "ATZ", "NEVER", "60000");
    Object snoop = box.snoopStream;
    press(box, box.beginBut);
    // A second Begin during a running search must keep the same snoop stream.
    assertSame(snoop, box.snoopStream);
    press(box, box.doneBut);
    // Done while a search is still running must not save it.
    assertFalse(last.exists());
    press(box, box.cancelBut);
    assertEquals("Aborted", box.failData.getText());
    assertFalse(box.cancelBut.isEnabled());
  }

  @Test
  public void doneKeepsTheSearchForTheNextDialog() throws Exception {
    JavaTerm t = term();
    // A zero timeout still ends in the timeout message, leaving the search finished before Done
    // saves it.
    WaitForBox box = begin(t, "ATZ", "OK", "0");
    waitFor(box.failData, "Timeout looking for data");
    press(box, box.doneBut);
    assertTrue(last.exists());

    WaitForBox next = new WaitForBox(t);
    assertEquals("ATZ", next.sendData.getText());
    assertEquals("OK", next.waitData.getText());
    assertEquals("0", next.waitTmo.getText());
    assertTrue(next.chkAddCR.getState());

    last.delete();
    WaitForBox blank = new WaitForBox(t);
    assertEquals("", blank.sendData.getText());
    assertEquals("", blank.waitTmo.getText());
  }

  @Test
  public void dialogIsCentredOverTheTerminal() throws Exception {
    JavaTerm t = term();
    Rectangle a = new WaitForBox(t).getBounds();
    Rectangle b = t.getBounds();
    // For a terminal at x 100 and 600 wide and a dialog 200 wide, the dialog's x must be 100 +
    // (600 - 200) / 2 = 300.
    assertEquals(b.x + (b.width - a.width) / 2, a.x);
    assertEquals(b.y + (b.height - a.height) / 2, a.y);
  }

  @Test
  public void failedWriteIsReported() throws Exception {
    JavaTerm t = term();
    // Swapped in after construction, so every write the dialog makes throws.
    t.spOut = new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("port gone");
      }
    };
    WaitForBox box = begin(t, "ATZ", "OK", "60000");
    assertEquals("Failed to write data", box.failData.getText());
    press(box, box.cancelBut);
  }

  @Test
  public void wakeUpWakesAWaitingThread() throws Exception {
    WaitForBox box = new WaitForBox(term());
    Thread waiter = new Thread(() -> {
      synchronized (box) {
        try {
          box.wait();
        }
        catch (InterruptedException ex) {
        }
      }
    });
    waiter.start();
    long end = System.currentTimeMillis() + 5000;
    // repeated, since a wakeUp before the waiter waits is lost
    while (waiter.isAlive() && System.currentTimeMillis() < end) {
      box.wakeUp();
      // The 20 ms join gives the waiter time to reach wait() between tries.
      waiter.join(20);
    }
    assertFalse(waiter.isAlive());
  }
}
