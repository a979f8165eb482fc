// Stand-in for the serial port, a device these machines lack: a port with a loopback plug
// fitted, so every byte written to its output comes back on its input.
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class LoopbackPort {

  PipedInputStream in = new PipedInputStream(4096);
  PipedOutputStream out;

  public LoopbackPort() throws IOException {
    out = new PipedOutputStream(in);
  }
}
