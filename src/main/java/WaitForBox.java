/*
 * A modal dialog that sends text out the terminal's serial output and then waits for a pattern in
 * the incoming data, reporting the elapsed time, a timeout or an abort in the failData field.
 * Begin wraps the event receiver's input stream in a SnoopInputStream with this dialog as
 * listener, writes the text and starts a Timer. snoopEvent, tick and Cancel each remove the snoop,
 * stop the timer and clear the searching flag, which blocks Begin and Done while a wait runs. Done
 * serializes the settings to LastSearch.ser, and the constructor reads them back to prefill the
 * fields.
 */
import Serialio.SnoopInputStream;
import Serialio.SnoopListener;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class WaitForBox extends Dialog implements ActionListener, ItemListener, TimerTick, SnoopListener {

  JavaTerm t;
  JTermEventRcvr evRcvr;
  /**
   * searching is true from Begin until a match, timeout or cancel.
   */
  boolean searching = false, foundPattern = false;
  /**
   * Holds the settings of the last Begin; Done saves this object, so edits made without pressing
   * Begin are not saved.
   */
  Search search = null;
  SnoopInputStream snoopStream = null;
  InputStream saveStream = null;
  OutputStream spOut = null;
  Timer tmoTimer;
  /**
   * Set after the send text is written, so the reported time counts from the end of the send.
   */
  long begSnoopTime;

  Label sendLab, waitLab, waitTmoLab, failDataLab;
  TextField sendData, waitData, waitTmo, failData;
  Button beginBut, doneBut, cancelBut;
  Checkbox chkAddCR;


  public WaitForBox(JavaTerm t) {
  	super(t, "WaitFor Dialog", true);
    this.t = t;
    evRcvr = t.evRcvr;

    // Windows CE gets fixed absolute bounds; other platforms offset every control by the dialog's
    // insets.
    if (System.getProperty("os.name").equals("Windows CE")) {
	    setLayout(null);
	    addNotify();
	    setSize(422,185);
			sendData = new TextField();
			sendData.setBounds(102,27,300,18);
			add(sendData);
			sendLab = new Label("Send");
			sendLab.setBounds(12,27,84,18);
			add(sendLab);
			waitLab = new Label("Wait For");
			waitLab.setBounds(12,51,84,18);
			add(waitLab);
			waitTmoLab = new Label("Wait (mSecs)");
			waitTmoLab.setBounds(12,75,84,18);
			add(waitTmoLab);
			failDataLab = new Label("Data (fail)");
			failDataLab.setBounds(12,101,84,18);
			add(failDataLab);

			waitData = new TextField();
			waitData.setBounds(102,51,300,18);
			add(waitData);
			waitTmo = new TextField();
			waitTmo.setBounds(102,75,300,18);
			add(waitTmo);
			failData = new TextField();
			failData.setBounds(102,101,300,18);
			add(failData);

	    chkAddCR = new Checkbox("Append CR to sent data");
	    chkAddCR.setBounds(102,129,156,18);
	    add(chkAddCR);

			beginBut = new Button();
			beginBut.setLabel("Begin");
			beginBut.setBounds(102,159,60,24);
			beginBut.setBackground(Color.lightGray);
			add(beginBut);
			cancelBut = new Button();
			cancelBut.setLabel("Cancel");
			cancelBut.setBounds(216,159,60,24);
			cancelBut.setBackground(Color.lightGray);
			add(cancelBut);
			doneBut = new Button();
			doneBut.setLabel("Done");
			doneBut.setBounds(336,159,60,24);
			doneBut.setBackground(Color.lightGray);
			add(doneBut);
			setTitle("WaitForBox");

	    beginBut.addActionListener(this);
	    cancelBut.addActionListener(this);
	    doneBut.addActionListener(this);
	    chkAddCR.addItemListener(this);


    }
    else {

	    setLayout(null);
	    addNotify();
	    // addNotify creates the peer first so insets() returns the real border sizes, letting the
	    // 461 by 311 content area sit inside the frame.
	    setSize(insets().left + insets().right + 461, insets().top + insets().bottom + 311);

	    beginBut = new Button("Begin");
	    beginBut.addActionListener(this);
	    add(beginBut);
	    beginBut.setBounds(insets().left + 24, insets().top + 252, 84, 40);

	    cancelBut = new Button("Cancel");
	    cancelBut.addActionListener(this);
	    add(cancelBut);
	    cancelBut.setBounds(insets().left + 180, insets().top + 252, 84, 40);

	    doneBut = new Button("Done");
	    doneBut.addActionListener(this);
	    add(doneBut);
	    doneBut.setBounds(insets().left + 336, insets().top + 252, 84, 40);

	    sendLab = new Label("Send");
	    add(sendLab);
	    sendLab.setBackground(Color.lightGray);
	    sendLab.setBounds(insets().left + 12, insets().top + 12, 100, 24);

	    sendData = new TextField();
	    sendData.setBackground(Color.white);
	    add(sendData);
	    sendData.setBounds(insets().left + 144, insets().top + 12, 276, 24);

	    waitLab = new Label("Wait For");
	    add(waitLab);
	    waitLab.setBackground(Color.lightGray);
	    waitLab.setBounds(insets().left + 12, insets().top + 60, 100, 24);

	    waitData = new TextField();
	    waitData.setBackground(Color.white);
	    add(waitData);
	    waitData.setBounds(insets().left + 144, insets().top + 60, 276, 24);

	    waitTmoLab = new Label("Wait (mSecs)");
	    add(waitTmoLab);
	    waitTmoLab.setBackground(Color.lightGray);
	    waitTmoLab.setBounds(insets().left + 12, insets().top + 108, 108, 24);

	    waitTmo = new TextField();
	    waitTmo.setBackground(Color.white);
	    add(waitTmo);
	    waitTmo.setBounds(insets().left + 144, insets().top + 108, 108, 24);

	    failDataLab = new Label("Data (fail)");
	    add(failDataLab);
	    failDataLab.setBackground(Color.lightGray);
	    failDataLab.setBounds(insets().left + 12, insets().top + 156, 108, 24);

	    failData = new TextField();
	    failData.setBackground(Color.white);
	    add(failData);
	    failData.setBounds(insets().left + 144, insets().top + 156, 276, 24);

	    chkAddCR = new Checkbox("Append CR to send data");
	    chkAddCR.addItemListener(this);
	    add(chkAddCR);
	    chkAddCR.setBackground(Color.lightGray);
	    chkAddCR.setBounds(insets().left + 144, insets().top + 204, 204, 24);

    }

    // Cancel stays disabled until Begin starts a wait.
    cancelBut.setEnabled(false);
    setResizable(false);
    locateToParent();

	  //restore the fields from the last saved search, if any
	  try {
	    // Any failure here, such as a missing file or a stored object that is not a Search, falls
	    // back to a fresh Search; fields already set keep their restored values.
	    search = readLastSearch();
	    sendData.setText(search.sendData);
	    waitData.setText(search.waitData);
	    waitTmo.setText(""+search.waitTime);
	    chkAddCR.setState(search.addCR);
	  }
	  catch (Exception ex) {
	    search = new Search();
	  }

  }

  public void locateToParent() {
    Rectangle b = getParent().getBounds();
    Rectangle a = getBounds();

    // Centers on the parent, e.g. a parent at x=100 with width 800 and a dialog width of 461 gives
    // x = 100 + 339/2 = 269.
    setLocation(b.x + (b.width - a.width) / 2, b.y + (b.height - a.height) / 2);
  }

  /**
   * Wakes one thread waiting on this dialog's monitor; synchronized because notify requires
   * holding it.
   */
  public synchronized void wakeUp() {
    notify();
  }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();

    if (src.equals(beginBut)) {
      clickedBeginBut();
    }

    if ( src.equals(cancelBut) ) {
      clickedCancelBut();
    }
    else if ( src.equals(doneBut) ) {
      if (searching) return; //ignore the button while searching
      saveLastSearch();
      setVisible(false);
    }

  }

  public void itemStateChanged(ItemEvent e) {
  }

  public void clickedBeginBut() {
    if (searching) return; //ignore the button while searching

    cancelBut.setEnabled(true);
    search.sendData = sendData.getText();
    String sendTxt = search.sendData;
    search.addCR = chkAddCR.getState();
    if (search.addCR) {
      // The CR goes only into the transmitted text; search keeps the raw text plus the addCR flag.
      sendTxt = sendTxt + "\r";
    }
    search.waitData = waitData.getText();
    try {
      search.waitTime = Integer.parseInt(waitTmo.getText());
    }
    catch (NumberFormatException nfe) {
      // A blank or non-numeric timeout such as "abc" becomes 0.
      search.waitTime = 0;
    }

    spOut = t.spOut;

    saveStream = evRcvr.getInputStream();
    // The receiver now reads through the snoop wrapper, so incoming bytes are checked against
    // waitData as they pass.
    snoopStream  = new SnoopInputStream(evRcvr.getInputStream());
    evRcvr.setInputStream(snoopStream);

    snoopStream.addSnoop(this, search.waitData, false);

    searching = true;
    failData.setText("Searching...");

    // Created before the write but started after it, so the timeout also counts from the end of
    // the send.
    tmoTimer = new Timer(this,search.waitTime);
    try {
      // Empty send text skips the write, giving a pure wait.
      if (sendTxt.length() > 0) {
        spOut.write(sendTxt.getBytes());
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
      // The wait still proceeds after this, so a later match or timeout replaces this message.
      failData.setText("Failed to write data");
    }
		begSnoopTime = System.currentTimeMillis();

    tmoTimer.start();
  }

  // from  SnoopListener
  public void snoopEvent(byte [] dummyBuf) {
    // Elapsed time, e.g. a start of 1000 and an end of 1250 gives 250 ms.
    long endSnoopTime = System.currentTimeMillis();
    endSnoopTime -= begSnoopTime;

    snoopStream.removeSnoop(this);

    // Stopping the timer keeps a later tick from overwriting the result with a timeout message.
    tmoTimer.stop();

    cancelBut.setEnabled(false);

    failData.setText("Got request after " + endSnoopTime + " ms");
    searching = false;

  }

  // from TimerTick
  public void tick(Timer t) {
    // Mirrors snoopEvent: detach from the stream, then report the timeout and disable Cancel.
    snoopStream.removeSnoop(this);
    searching = false;

    failData.setText("Timeout looking for data");
    cancelBut.setEnabled(false);

    tmoTimer.stop();
  }

  void clickedCancelBut() {
    // snoopStream is null only before the first Begin, when there is no listener or timer to undo.
    if (snoopStream != null) {
      snoopStream.removeSnoop(this);
      tmoTimer.stop();
      failData.setText("Aborted");
      cancelBut.setEnabled(false);
    }
    searching = false;
  }

  private Search readLastSearch() throws Exception {
    // A missing file throws here and reaches the constructor's catch.
    FileInputStream  fileLast = new FileInputStream("LastSearch.ser");
    // Closed in finally, so a corrupt or outdated file is not left open.
    try {
      ObjectInputStream in = new ObjectInputStream(fileLast);
      // A stored object of another class throws ClassCastException, also handled by the
      // constructor.
      Search s = (Search)in.readObject();
      in.close();

      return (s);
    }
    finally {
      fileLast.close();
    }
  }
  private void saveLastSearch() {

    try {
      // Overwrites the file in the current working directory.
      FileOutputStream fileLast = new FileOutputStream("LastSearch.ser");
      // Closed in finally, so a failed write, such as on a full disk, does not leave it open.
      try {
        ObjectOutputStream out = new ObjectOutputStream(fileLast);
        out.writeObject(search);
        out.close();
      }
      finally {
        fileLast.close();
      }
    }
    catch (Exception ex) {
      // A save failure is only printed; Done still hides the dialog.
      ex.printStackTrace();
    }

  }

  
}
