/**
 * The application the MIDlet creates: holds the music level the settings switch.
 */
public class BoxALApplication
 {
  // Music on (above 0) or off (0)
  static int musicLevel = 0;
 }
