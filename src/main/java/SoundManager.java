/**
 * Builds the list of sound resource names from the configuration and plays effects and a single
 * music track through Engine, keeping the current track, repeat and pause state in static fields.
 * init must run before playSfx, because it creates soundNames: it takes the effect format from
 * setting 63 and the theme format from setting 61, both read from BoxALMidlet's fields. playMusic
 * starts a track and resets the repeat state. updateMusic, when called repeatedly, restarts a
 * repeating track once musicDelay has passed, if musicDelay is positive. Music starts or resumes
 * only while BoxALApplication.musicLevel is above 0, which setMusicEnabled sets.
 */
public final class SoundManager
 {
  static String[] soundNames;
  static int musicIndex;
  static int musicDelay;
  static boolean musicRepeat;
  static boolean musicPending;
  static boolean musicPaused;
  static long musicStartTime;
  static int sfxVolume;
  static int musicVolume;

  static
   {
    boolean[] soundFlags = {true, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false};
    // -1 means no track; the volumes start at 100 and are passed to Engine.setVolume each time a
    // sound starts.
    musicIndex = -1;
    musicPaused = false;
    sfxVolume = 100;
    musicVolume = 100;
   }
  
  SoundManager()
   {
   }


  // Builds the sound file names
  // type1 selects the extension of the effects, type2 the extension of the theme
  private static void buildSoundNames(int type1, int type2)
   {
    String ext1 = ".mid";
    String ext2 = ".mid";
    
    // Any value other than 2, 3 or 4, including -1 from init when the setting is off, falls to
    // default and keeps .mid.
    switch (type1)
     {
      // MIDI (1)
      default:
      case 1:
       {
        ext1 = ".mid";
       }
      break;
      
      // WAVE (2)
      case 2:
       {
        ext1 = ".wav";
       }
      break;
      
      // AMR (3)
      case 3:
       {
        ext1 = ".amr";
       }
      break;
      
      // OGG (4)
      case 4:
       {
        ext1 = ".ogg";
       }
      break;
     }

    switch (type2)
     {
      // MIDI (1)
      default:
      case 1:
       {
        ext2 = ".mid";
       }
      break;
      
      // WAVE (2)
      case 2:
       {
        ext2 = ".wav";
       }
      break;
      
      // AMR (3)
      case 3:
       {
        ext2 = ".amr";
       }
      break;
      
      // OGG (4)
      case 4:
       {
        ext2 = ".ogg";
       }
      break;
     }

    // Index 0 is the theme with the type2 extension, and indices 1 to 18 are effects with the
    // type1 extension. For example, type1 2 and type2 4 give theme.ogg and beep.wav.
    soundNames = new String[]
     {
      "theme" + ext2,
      "beep" + ext1,
      "click" + ext1,
      "gunshot" + ext1,
      "crash" + ext1,
      "splash_into_water" + ext1,
      "splash_outof_water" + ext1,
      "male_die" + ext1,
      "female_die" + ext1,
      "male_shark" + ext1,
      "female_shark" + ext1,
      "male_ohmygod" + ext1,
      "female_ohmygod" + ext1,
      "crowd_scream" + ext1,
      "waves_lap_gentle" + ext1,
      "waves_lap_gentle2" + ext1,
      "waves_lap_harder" + ext1,
      "waves_lap_harder2" + ext1,
      "engine_rev" + ext1
     };

   }

  public static void init()
   {
    // Sound formats come from the config settings
    int type1 = -1;
    int type2 = -1;
    
    if (BoxALMidlet.hintOn)
     {
      // getConfigInt gives -999 for a missing field, which buildSoundNames treats as MIDI.
      type2 = BoxALMidlet.hintCount;
     }

    if (BoxALMidlet.scaleOn)
     {
      type1 = BoxALMidlet.scaleFactor;
     }

    buildSoundNames(type1, type2);
    Engine.loadSounds(soundNames);

   }

  // Play sound effect by index
  static void playSfx(int vid)
   {
    // Indices at or past the 19 names are ignored. The volume is applied after the effect starts,
    // and any Throwable from Engine is swallowed.
    if (vid >= soundNames.length)
     {
      return;
     }

    try
     {
      Engine.playEffect(vid);

      Engine.setVolume(vid, sfxVolume);

     }

    catch (Throwable T)
     {
     }

   }
  
  // Start music from vid index
  static void playMusic(int vid, boolean repeat)
   {
    // The track state is stored even when music is off, and musicDelay of -1 keeps updateMusic
    // from ever scheduling a repeat for this track.
    musicIndex = vid;
    musicRepeat = repeat;
    musicPending = false;
    musicPaused = false;
    musicDelay = -1; // Never repeat
    musicStartTime = DataReader.getTime();

    Engine.stopSound();

    if (BoxALApplication.musicLevel > 0)
     {
      try
       {
        Engine.playSound(vid, repeat);

        Engine.setVolume(vid, musicVolume);

       }

      catch (Throwable T)
       {
       }

     }

   }

  static void pauseMusic()
   {
    Engine.pauseSound();

    musicPaused = true;

   }


  static void resumeMusic()
   {
    // musicPaused is cleared even when music is off, in which case the sound is not resumed.
    if (musicPaused)
     {
      if (BoxALApplication.musicLevel > 0)
       {
        Engine.resumeSound();

       }

      musicPaused = false;

     }

   }

  static void updateMusic()
   {
    long timeNow;
    
    // Restart the music if a repeat is pending
    if (musicPending)
     {
      Engine.stopSound();
      Engine.restartSound(musicIndex);
      musicStartTime = DataReader.getTime();
      Engine.setVolume(musicIndex, musicVolume);

      musicPending = false; // Done
     }

    // Repeat the same piece of music if required
    if ((musicRepeat) && (musicIndex >= 0) && (musicDelay > 0))
     {
      if ((!musicPaused))
       {
        if ((timeNow = DataReader.getTime()) - musicStartTime > musicDelay)
         {
          musicPending = true;

         }


       }

     }

   }


  static void stopMusic()
   {
    Engine.stopSound();

    musicRepeat = false;
    musicPending = false;
    
    musicIndex = -1;

   }


  // Music on or off, as read by playMusic and resumeMusic
  static void setMusicEnabled(boolean enabled)
   {
    // Affects only later playMusic and resumeMusic calls; a sound that is already playing is not
    // stopped here.
    BoxALApplication.musicLevel = enabled ? 1 : 0;
   }

  static void setMute(boolean state)
   {
    Engine.setMute(state);
   }

 }
