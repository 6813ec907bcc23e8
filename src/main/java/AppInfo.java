/*
 * Reads the MIDlet descriptor properties into static fields that decide whether demo mode, the buy
 * menu entry and the buy-on-exit option are active, and which link and label the buy option uses.
 * loadAppInfo sets demoEnabled, menuFlag and exitFlag first. loadBuyLink then clears those flags
 * when no URL is configured, and picks a fallback label according to demoEnabled. Every property
 * is read through getAppProperty2, which returns an empty string instead of null for a missing
 * property or a failed lookup.
 */
import javax.microedition.midlet.MIDlet;

public final class AppInfo extends Engine
 {

  static boolean hasVendor = false;
  static String appName;
  static String appVersion;
  static String demoCode;
  static boolean demoEnabled = true;
  static boolean menuEnabled = true;
  static String buyLabel;
  static boolean menuFlag = false;
  static boolean exitFlag = false;
  static String buyUrl;
  static boolean buyFlag = false;
  public static boolean debugFlag = false;
  public static final boolean fixedFlag = false;
  static boolean sealedFlag = false;
  static boolean openFlag = true;
  public static boolean allowBuy = false;
  public static boolean allowExit = false;
  public static boolean allowMenu = false;
  static boolean isLandscape = false;
  static boolean isPortrait = false;
  static boolean listLayout = false;
  static boolean circleCursor = false;
  
  // Reads the MIDlet application properties
  static void loadAppInfo()
   {
    getAppProperty2("MIDlet-Vendor");
    appName = getAppProperty2("MIDlet-Name");
    appVersion = "v" + getAppProperty2("MIDlet-Version");

    MainGameScreen.languageIndex = Engine.readLanguageIndex();

    String buySetup = getAppProperty2("C2M-BuySetup");
    // The value is lowercased and searched for substrings, so "Menu,Exit" sets both flags, and a
    // value containing neither word clears both.
    String buySetup2 = buySetup.toLowerCase();

    if (buySetup2.indexOf("menu") != -1)
     {
      menuFlag = true;
      menuEnabled = true;
     }

    else
     {
      menuFlag = false;
      menuEnabled = false;
     }

    if (buySetup2.indexOf("exit") != -1)
     {
      exitFlag = true;
     }
    
    else
     {
      exitFlag = false;
     }

    demoCode = getAppProperty2("C2M-Demo");
    
    // A matching demo code disables demo mode
    if (demoCode.trim().hashCode() == -12533040)
     {
      demoEnabled = false;
     }

    // Demo mode overrides C2M-BuySetup: the menu entry is dropped and the exit option is forced
    // on, while menuEnabled keeps the value set above.
    if (demoEnabled)
     {
      menuFlag = false;
      exitFlag = true;
     }

    // Get Platform
    String platform = System.getProperty("microedition.platform");
    System.out.println("platform = " + platform);

    if (platform != null)
     {
      String platform2 = platform.toUpperCase();

      // The platform name is upper-cased first, so any platform string containing javasdk in any
      // case selects this id.
      if (platform2.indexOf("JAVASDK") >= 0)
       {
        Engine.platformId = 56;
       }

     }

   }

  // Given index into String array linkIds read and process the link and label for it
  // First link index is: 0
  static void loadBuyLink(int buyIndex)
   {
    // The property name is C2M-URL- followed by the linkIds entry at buyIndex; an index outside
    // linkIds throws ArrayIndexOutOfBoundsException.
    String TempLink = "C2M-URL-" + Engine.linkIds[buyIndex];
    buyUrl = getAppProperty2(TempLink);

    // If url is not provided, disable anything to do with buy and or menu
    if (buyUrl.length() == 0)
     {
      menuFlag = false;
      exitFlag = false;

      menuEnabled = false;
     }

    TempLink = "C2M-Label-" + Engine.linkIds[buyIndex];
    // getUnicodeProperty returns null for a missing or empty label, which selects the built-in
    // text below.
    buyLabel = getUnicodeProperty(TempLink);

    // Fall back to a built-in label
    if (buyLabel == null)
     {
      String buyPart1;

      if (AppInfo.demoEnabled)
       {
        buyPart1 = DataReader.getString(33);
       }

      else
       {
        buyPart1 = DataReader.getString(32);
       }

     buyLabel = buyPart1;
     }

   }
   
  // Returns the application property, or "" if missing
  private static String getAppProperty2(String buyName)
   {
    try
     {
      // Relies on BoxALMidlet.instance, which the BoxALMidlet constructor sets first; if it is
      // still null, the call throws and the catch below returns "".
      String buyValue = ((MIDlet) BoxALMidlet.instance).getAppProperty(buyName);

      if (buyValue == null)
       {
        return "";
       }

      else
       {
        return buyValue;
       }

     }

    catch (Exception e)
     {
      String errStr = "loadAppProperties()";
      errStr += e;
      return "";
     }

   }
   
  // Reads a property, decodes \\uXXXX escapes and limits it to 16 characters
  private static String getUnicodeProperty(String property)
   {
    String buyStr = getAppProperty2(property);
    String unicode;

    if ((buyStr == null) || (buyStr.length() <= 0))
     {
      return null;
     }

    else
     {
      unicode = buyStr;
     }

    // Each backslash followed by u is replaced by the character named by the next four hex digits.
    // For example, for a, backslash, u0041, b: the backslash slot at index 1 becomes 'A', and
    // delete(2, 7) drops u0041, leaving aAb.
    if (unicode.indexOf("\\u") != -1)
     {
      StringBuffer L = new StringBuffer(unicode);
      int n = 0;

      char[] c = new char[4];

      do
       {
        if (L.charAt(n++) == '\\' && L.charAt(n) == 'u')
         {
          L.getChars(n+1, n+5, c, 0);
          L.setCharAt(n-1, (char)Integer.parseInt(new String(c),16));
          L.delete(n,n+5);

         }

       } while (n < L.length());

      unicode = L.toString();

     }

    // Truncation happens after decoding, so a six-character escape counts as one character toward
    // the 16.
    if (unicode.length() > 16)
     {
      unicode = unicode.substring(0, 16);
     }

    return unicode;
   }

 }
