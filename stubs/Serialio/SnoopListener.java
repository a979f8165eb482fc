// Replacement for the serial library's listener type, which no registry serves.
package Serialio;

public interface SnoopListener {
  void snoopEvent(byte[] buf);
}
