/*
 * Serves as the MIDlet entry point. On construction it reads the resource /boxal.inf into a
 * temporary Hashtable keyed by the number before each line's first comma, and copies the settings
 * it needs into static fields. It then initialises AppFramework and may create the game
 * application. Settings are fetched by key and comma-separated field index through getConfigValue,
 * which caches the last line read; hasConfigFlag and getConfigInt turn a field into a flag or a
 * number, with -999 meaning unset. The table is dropped right after loadSettings, so later lookups
 * return defaults. The lifecycle methods then pause or resume the canvas and sound according to
 * those flags, and destroyApp may open the buy URL.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BoxALMidlet extends MIDlet
 {
    
  static BoxALApplication gameEngine;
  
  /**
   * Set at the start of the constructor; AppInfo reads descriptor properties and makes platform
   * requests through it.
   */
  static BoxALMidlet instance = null;
  
  // Save platform name
  static String platform = "";
  
  // Save last used key
  static int lastKey = -1;
  
  // Save last loaded config data
  static String lastValue;
  
  // Hashtable to store Config data
  static Hashtable configTable;
  
  static boolean soundOn;
  static boolean startLevelOn;
  static int startLevel;
  static boolean musicOn;
  static boolean hasSplash;
  static int lives;
  static boolean pauseSound;
  static boolean pauseOption;
  static boolean menuOn;
  static boolean timerOn;
  static int timerLimit;
  static int timerStep;
  static boolean cheatOn;
  static int cheatLevel;
  static boolean m_instructionsEnabled;
  static boolean helpOn;
  static boolean scoreOn;
  static boolean highScoreOn;
  static boolean debugOn;
  static boolean levelTableOn;
  /**
   * Holds 19 rows of two values filled from setting 41; -999 marks a missing or non-numeric value.
   */
  public static int[][] levelBounds = new int[19][2];
  static boolean hintOn;
  static int hintCount;
  static boolean scaleOn;
  static int scaleFactor;
  static boolean spriteSetOn;
  static int spriteSet;
  static int spriteSetAlt;
  static boolean fullScreen;
  static int screenWidth;
  static int screenHeight;
  static int screenX;
  static int screenY;
  static boolean dynamicOn;
  static boolean ranked;
  static int rankLimit;
  static boolean touchOn;
  static boolean flagR;
  static boolean soundTrack;
  static boolean vibraMode;
  static boolean shakeOn;
  static boolean flashOn;
  static boolean zoomOn;
  static int zoomLevel;
  static boolean networkOn;
  static boolean buyOn;
  static int buyMode;
  static String extraOptions;
  static boolean bonusOn;
  static boolean bonusAlt;
  static boolean bonusThird;
  static boolean bonusFour;
  static boolean bonusFive;
  static boolean ledOn;
  static boolean ledMode1;
  static boolean ledMode2;
  static boolean ledMode3;
  static boolean stopSoundInPause;
  static boolean wifiOn;
  static boolean ctrlOn;
  static boolean extraOnAo;
  static boolean altControl;
  static int sleepTime;
  static boolean clockOn;
  /**
   * Stays 0 unless setting 310 is present, in which case it takes field 1 of that line.
   */
  static int variantFlags = 0;
  static boolean pollOn = false;
  static boolean bannerOn = false;
  static boolean bannerAlt = false;
  static boolean adsOn = false;
  static boolean adsAlt = false;
  /**
   * -999 is the same value getConfigInt uses for an unset setting.
   */
  static int doubleClickDelay = -999;
  static boolean forcePortrait = false;
  static boolean hideScores = false;
  static boolean plainSettingsBackground = false;
  static boolean preloadMenu = false;
  // True before construction and after destroyApp()
  static boolean constructed = true;
  
  /**
   * Never returns null: a missing property yields "NULL from " plus the key, so the constructor's
   * call always gives setupPlatform a non-null name.
   */
  static String getSystemProperty(String key)
   {
    String propValue;
    if ((propValue = System.getProperty(key)) == null)
     {
      propValue = new StringBuffer().append("NULL from ").append(key).toString();
     }

    return propValue;
   }
  
  // Case-insensitive substring test
  static boolean containsIgnoreCase(String s, String find)
   {
    int position = s.toLowerCase().indexOf(find.toLowerCase());
    if (position >= 0)
     {
      return true;
     }

    else
     {
      return false;
     }
   }

  /**
   * Dereferences AppFramework.canvas, so the constructor calls it only after AppFramework.init().
   */
  static void setupPlatform()
   {
    if (platform == null)
     {
      platform = "NULL";
     }

    // Known vendor names are checked, but the result is not used
    if (!containsIgnoreCase(platform, "nokia") && !containsIgnoreCase(platform, "samsung")
        && !containsIgnoreCase(platform, "motorola") && !containsIgnoreCase(platform, "sharp")
        && !containsIgnoreCase(platform, "ericsson") && !containsIgnoreCase(platform, "j2me")
        && !containsIgnoreCase(platform, "vs") && !containsIgnoreCase(platform, "benq"))
     {
      containsIgnoreCase(platform, "sagem");
     }

  AppFramework.screenMode = AppFramework.canvas.getScreenMode();
  AppFramework.applyScreenMode();
 }
  
  // Returns true if the setting exists and the field is not empty
  // Setting 111 defaults to true when it is not found
  static boolean hasConfigFlag(int var, int offset)
   {
    // Field 0 of a stored line is its key number, which loadConfigFile only stores when it is
    // non-empty and numeric. Any existing line therefore makes hasConfigFlag(var, 0) true, and
    // only a missing line gives false, or true for 111.
    String value;
    boolean result = false;
    if (var == 111)
     {
      result = true;
     }

    // Return if no config file found
    if (configTable == null)
     {
      return result;
     }

    if ((value = getConfigValue(var, offset)) != null)
     {
      if ((value.equals("") == true))
       {
        // Found the setting, but flag not set
        result = false;
       }

      else
       {
        // Found the setting, and flag is set
        result = true;
       }
     }

    return result;
   }

 // Returns -999 if the value is missing or empty
 static int getConfigInt(int var, int field)
  {
   // Given the line "21,60,5", field 1 gives 60, field 2 gives 5, and field 3 gives -999 because
   // splitField returns null. A non-numeric field throws NumberFormatException, which
   // loadConfigFile's catch turns into a failed load.
   String value;
   if (configTable == null)
    {
     return -999;
    }

   if ((value = getConfigValue(var, field)) != null)
    {
     if ((value.equals("") == true))
      {
       // Found the setting, but flag not set
       return -999;
      }
   
     else
      {
       // Found the setting, and flag is set
       return Integer.valueOf(value);
      }
    }

   // Not found
   return -999;
  }

  // Returns the given comma separated field of a config line, or null if not found
  // The last looked up line is cached in lastKey / lastValue
  static String getConfigValue(int var, int field)
   {
    String value;
    if (configTable == null)
     {
      return null;
     }

    // When var matches lastKey, the cached line is reused without a table lookup. A miss resets
    // lastKey to -1, so the next call always looks up again.
    if (lastKey != var)
     {
      // Can return null if not found
      lastValue = (String) configTable.get(new Integer(var));
      if (lastValue == null)
       {
        lastKey = -1;
        return null;
       }

      else
       {
        lastKey = var;
       }
     }

    value = splitField(lastValue, field, ',');
    return value;
  }

 // Split a separated field: first field is 0
 // Returns null if the field does not exist
 static String splitField(String convertedStr, int index, char field)
  {
   // Example with "21, 60 ,5" and index 1: the loop finds the comma at 2, so i is 2. The next
   // comma is at 7, and substring(3, 7) trimmed gives "60". For index 3, the third separator
   // search fails and null is returned.
   int s1;
   int s2;
   // Position of the separator before the current field
   int i = -1;
   for (int j = 0; j < index; j++)
    {
     // Verify another splitter exists, if not the field does not exist
     if ((s1 = convertedStr.indexOf(field, i + 1)) == -1)
      {
       return null;
      }

     i = s1;
    }

   // Find the end of the requested field ('i' points to the separator before it)
   if ((s2 = convertedStr.indexOf(field, i + 1)) == -1)
    {
     // Not found, must be last field - use end of string
     return convertedStr.substring(i + 1).trim();
    }

   return convertedStr.substring(i + 1, s2).trim();
  }
  
  static void loadSettings()
   {
    // Runs only from loadConfigFile, while configTable is filled, and in that state each call
    // below reads the file's line for its key.
    soundOn = hasConfigFlag(1, 0);

    startLevelOn = hasConfigFlag(2, 0);
    startLevel = getConfigInt(2, 1);

    musicOn = hasConfigFlag(3, 0);

    hasSplash = hasConfigFlag(11, 0);
    lives = getConfigInt(11, 1);

    pauseSound = hasConfigFlag(12, 0);

    pauseOption = hasConfigFlag(13, 0);

    menuOn = hasConfigFlag(14, 0);

    timerOn = hasConfigFlag(21, 0);
    timerLimit = getConfigInt(21, 1);
    timerStep = getConfigInt(21, 2);

    hasConfigFlag(22, 0);
    cheatOn = hasConfigFlag(23, 0);
    cheatLevel = getConfigInt(23, 1);

    m_instructionsEnabled = hasConfigFlag(25, 0);
    helpOn = hasConfigFlag(26, 0);

    scoreOn = hasConfigFlag(27, 0);
    highScoreOn = hasConfigFlag(28, 0);

    levelTableOn = hasConfigFlag(41, 0);

    // Each field of the level table holds two values separated by ':'
    if (levelTableOn)
     {
      int index;
      String lineStr;
      String levelStr;
      for (int i = 0; i < levelBounds.length; i++)
       {
        lineStr = getConfigValue(41, i + 1);
        if (lineStr == null)
         {
          lineStr = "";
         }

        index = 0;
        levelStr = splitField(lineStr, index, ':');
        try
         {
          levelBounds[i][index] = Integer.parseInt(levelStr);
         }

        catch (NumberFormatException conErr)
         {
          levelBounds[i][index] = -999;
         }

        index = 1;
        levelStr = splitField(lineStr, index, ':');
        try
         {
          levelBounds[i][index] = Integer.parseInt(levelStr);
         }

        catch (NumberFormatException conErr)
         {
          levelBounds[i][index] = -999;
         }
       }
     }

    hasConfigFlag(42, 0);
    hasConfigFlag(43, 0);
    hasConfigFlag(60, 0);

    hintOn = hasConfigFlag(61, 0);
    hintCount = getConfigInt(61, 1);

    scaleOn = hasConfigFlag(63, 0);
    scaleFactor = getConfigInt(63, 1);

    spriteSetOn = hasConfigFlag(65, 0);
    spriteSet = getConfigInt(65, 1);
    spriteSetAlt = getConfigInt(65, 2);

    fullScreen = hasConfigFlag(68, 0);
    screenWidth = getConfigInt(68, 1);
    screenHeight = getConfigInt(68, 2);
    screenX = getConfigInt(68, 3);
    screenY = getConfigInt(68, 4);

    dynamicOn = hasConfigFlag(73, 0);

    ranked = hasConfigFlag(74, 0);
    rankLimit = getConfigInt(74, 1);

    hasConfigFlag(76, 0);

    touchOn = hasConfigFlag(77, 0);
    flagR = hasConfigFlag(78, 0);
    soundTrack = hasConfigFlag(79, 0);
    vibraMode = hasConfigFlag(80, 0);
    shakeOn = hasConfigFlag(81, 0);
    flashOn = hasConfigFlag(82, 0);
    zoomOn = hasConfigFlag(83, 0);
    zoomLevel = getConfigInt(101, 1);

    networkOn = hasConfigFlag(102, 0);

    buyOn = hasConfigFlag(103, 0);
    buyMode = getConfigInt(103, 1);

    bonusOn = hasConfigFlag(111, 0);
    bonusAlt = hasConfigFlag(112, 0);
    bonusThird = hasConfigFlag(113, 0);
    bonusFour = hasConfigFlag(114, 0);
    bonusFive = hasConfigFlag(115, 0);

    // Extra Options
    extraOptions = getConfigValue(200, 1);

    ledOn = hasConfigFlag(131, 0);
    // At most one of the three modes is true, and a missing field 1 (-999) leaves all three false.
    ledMode1 = getConfigInt(131, 1) == 1;
    ledMode2 = getConfigInt(131, 1) == 2;
    ledMode3 = getConfigInt(131, 1) == 3;

    hasConfigFlag(309, 0);

    wifiOn = hasConfigFlag(208, 0);

    hasConfigFlag(210, 0);

    ctrlOn = hasConfigFlag(221, 0);

    if (extraOptions != null)
     {
      stopSoundInPause = extraOptions.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1;
     }

    // Sprite set switching
    if (spriteSetOn)
     {
      // Indices outside Engine.spriteSets, including -999 for a missing field, leave the current
      // sprite set unchanged.
      if (spriteSet >= 0 && spriteSet < Engine.spriteSets.length)
       {
        Engine.primarySpriteSet = Engine.spriteSets[spriteSet];
       }

      if (spriteSetAlt >= 0 && spriteSetAlt < Engine.spriteSets.length)
       {
        Engine.secondarySpriteSet = Engine.spriteSets[spriteSetAlt];
       }
     }

    hasConfigFlag(232, 0);
    hasConfigFlag(234, 0);

   hasConfigFlag(229, 0);
   getConfigInt(229, 1);
   getConfigInt(229, 2);

   altControl = hasConfigFlag(206, 0);
   // scoreOn was set from setting 27 above; this assignment makes setting 206 decide its final
   // value.
   scoreOn = altControl;

   hasConfigFlag(231, 0);
   hasConfigFlag(235, 0);
   hasConfigFlag(236, 0);

   clockOn = hasConfigFlag(305, 0);

   debugOn = hasConfigFlag(281, 0);

   // sleepTime and variantFlags keep their previous values when their lines are absent.
   if (hasConfigFlag(283, 0) == true)
    {
     sleepTime = getConfigInt(283, 1);
    }

   hasConfigFlag(286, 0);

   if (hasConfigFlag(310, 0) == true)
    {
     variantFlags = getConfigInt(310, 1);
    }

   if (hasConfigFlag(315, 0) == true)
    {
     AppInfo.allowMenu = true;
    }

   pollOn = hasConfigFlag(316, 0);

   AppFramework.configOption317 = hasConfigFlag(317, 0);

   bannerOn = hasConfigFlag(318, 0);
   bannerAlt = hasConfigFlag(319, 0);

   adsOn = hasConfigFlag(209, 0);
   adsAlt = hasConfigFlag(268, 0);

   if (hasConfigFlag(311, 0) == true)
    {
     getConfigInt(311, 1);
    }

   }
   
  static boolean loadConfigFile()
   {
    String FileName = "/boxal.inf";
    int i;
    StringBuffer line;
    try
     {
      InputStream instream;
      // The absolute path is resolved from the root of the application's resources; a missing file
      // returns false, and the constructor then calls destroyApp.
      if ((instream = FileName.getClass().getResourceAsStream(FileName)) == null)
       {
        // Run the application without config file
        System.out.println("no stream");
        return false;
       }

      // Read one character at a time; each line is stored under the number before its first comma
      try
       {
        line = new StringBuffer();
        configTable = new Hashtable();
        // The loop keeps running after end of stream while the buffer holds text, so a last line
        // without a trailing newline is still stored. When the flushed buffer is empty, the loop
        // ends.
        while ((i = instream.read()) != -1 || line.length() > 0)
         {
          // Each byte read becomes one char, so the file is decoded one byte per character.
          char c = (char) i;
          if (c == '\n' || i == -1)
           {
            // Add the data to the Hashtable
            String lineTxt = line.toString();
            int comma = lineTxt.indexOf(',');

            // A line with no comma uses the whole line as its key, so "14" is stored under 14.
            if (comma == -1)
             {
              comma = lineTxt.length();
             }

            // Empty lines and lines starting with a comma are skipped. A non-numeric key throws
            // NumberFormatException, which the catch below turns into a failed load. A repeated
            // key replaces the earlier line.
            if (comma > 0)
             {
              configTable.put(new Integer(Integer.parseInt(lineTxt.substring(0, comma))), lineTxt);
             }
            // Clear line buffer
            line.delete(0, line.length());
           }

          else
           {
            // Not end of line: copy character
            line.append(c);
           }
         }

        instream.close();
        loadSettings();

        // We do not keep the loaded boxal.inf file
        configTable = null;
        return true;
       }

      catch (Exception error)
       {
        System.out.println(error.toString());
        instream.close();
        return false;
       }
     }

    // file exceptions
    catch (Exception error)
     {
      System.out.println(error.toString());
     }

    return false;

   }
  
  static boolean readConfigData()
   {
    if (loadConfigFile() == false)
     {
      return false;
     }

    return true;
   }

  public BoxALMidlet()
   {
    // Must come first, because the AppInfo and destroyApp paths use instance to reach the MIDlet.
    instance = this;
    constructed = false;
    
    if (!readConfigData())
     {
      System.out.println("Exit after readConfigData()");
      // destroyApp only marks the MIDlet as torn down and may open the buy link; the constructor
      // continues with the steps below.
      destroyApp(true);
     }
   
    AppFramework.preInit();

    // Creation is skipped when setting 23 is present with field 1 equal to 1, for example the line
    // "23,1", or when AppFramework.autoCreateApp is false.
    if (((cheatOn != true) || (cheatLevel != 1)) && (AppFramework.autoCreateApp))
     {
      System.out.println("makeBoxALApplication in BoxALMidlet()");
      createApplication();
     }

    AppFramework.init();
    platform = getSystemProperty("microedition.platform");
    setupPlatform();
    
   }


  static void createApplication()
   {
    gameEngine = new BoxALApplication();
    AppFramework.application = gameEngine;
   }

  // Start or resume application
  public final void startApp() throws MIDletStateChangeException
   {
    // The canvas is resumed only when setting 13 is present and setting 11 is absent, and only
    // between construction and destroyApp.
    if (pauseOption)
     {
      if ((!constructed) && (AppFramework.canvas != null))
       {
        if (!hasSplash)
         {
          AppFramework.canvas.resume(true);
         }

       }

     }
   }

  // Pause application
  public final void pauseApp()
   {
    // The canvas is paused only when setting 12 is absent, setting 13 is present and setting 11 is
    // absent. The sound stop below is decided separately.
    if ((!pauseSound) && (pauseOption))
     {
      if ((!constructed) && (AppFramework.canvas != null))
       {
        if (!hasSplash)
         {
          AppFramework.canvas.pause();
         }
       }
     }

    // Stop sound
    if (stopSoundInPause)
     {
      Engine.stopAllSounds();
     }

   }

  // Destroy application
  public final void destroyApp(boolean unconditional)
   {
    // Setting constructed back to true makes later startApp and pauseApp calls leave the canvas
    // alone.
    constructed = true;
    
    if (buyOn && (buyMode == 2))
     {
      // Open the configured link on exit
      if (AppInfo.buyUrl != null)
       {
        try
         {
          ((MIDlet) BoxALMidlet.instance).platformRequest(AppInfo.buyUrl);
         }

        catch (Exception e)
         {
          return;
         }

       }
     }

   }
 }
