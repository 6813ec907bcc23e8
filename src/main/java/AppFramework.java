import javax.microedition.lcdui.Display;

/**
 * Starts the game: creates the canvas, shows it and starts its frame loop.
 */
public class AppFramework
 {
  static DataReader canvas;
  static BoxALApplication application;
  static boolean autoCreateApp = true;
  static int screenMode;
  static boolean configOption317;

  // Runs before the application is created
  static void preInit()
   {
    canvas = null;
    application = null;
   }

  static void init()
   {
    canvas = new MainGameScreen();
    Display.getDisplay(BoxALMidlet.instance).setCurrent(canvas);
    new Thread(canvas).start();
   }

  // Screen mode 1 is full screen: the game draws its own soft key labels
  static void applyScreenMode()
   {
    canvas.setFullScreenMode(screenMode == 1);
   }
 }
