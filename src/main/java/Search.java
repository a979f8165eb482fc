import java.io.Serializable;

/**
 * The fields of a WaitFor search, kept in LastSearch.ser between dialogs.
 */
public class Search implements Serializable {
  /**
   * Empty rather than null, so every text field has a value to restore.
   */
  String sendData = "";
  String waitData = "";
  int waitTime;
  boolean addCR;
}
