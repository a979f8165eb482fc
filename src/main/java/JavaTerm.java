import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The terminal's main window: shows the data the serial port receives and opens the WaitFor
 * dialog.
 */
public class JavaTerm extends Frame implements ActionListener {

  JTermEventRcvr evRcvr;
  OutputStream spOut;
  TextArea term = new TextArea(24, 80);
  Button waitForBut = new Button("WaitFor...");

  public JavaTerm(InputStream spIn, OutputStream spOut) {
    super("Serial Terminal");
    this.spOut = spOut;
    // The receiver is not started here, so callers must start evRcvr themselves.
    evRcvr = new JTermEventRcvr(this, spIn);

    term.setEditable(false);
    add(term, BorderLayout.CENTER);
    waitForBut.addActionListener(this);
    add(waitForBut, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole JVM, including the daemon receiver and timer threads.
        System.exit(0);
      }
    });
    // Sizes the frame to the 24 by 80 text area and the button below it.
    pack();
  }

  public void actionPerformed(ActionEvent e) {
    // A new dialog each time, so that it restores the last saved search
    new WaitForBox(this).setVisible(true);
  }

  public static void main(String[] args) throws IOException {
    // Loopback, so every byte sent comes back and shows in the terminal.
    LoopbackPort port = new LoopbackPort();
    JavaTerm t = new JavaTerm(port.in, port.out);
    t.evRcvr.start();
    t.setVisible(true);
  }
}
