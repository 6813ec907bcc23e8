import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Platform values and the sounds: one MIDP media player for each sound file,
 * played, paused and stopped as SoundManager asks.
 */
public class Engine
 {
  // Link ids of the C2M-URL-<id> and C2M-Label-<id> properties, one for each language
  static String[] linkIds = {"EN", "FR", "DE", "IT", "ES"};
  static int platformId = 0;
  static int[] spriteSets = {0};
  static int primarySpriteSet = 0;
  static int secondarySpriteSet = 0;

  static Player[] players = new Player[0];
  // The player of the music, -1 when no music is playing
  static int musicPlayer = -1;

  // The chosen language: the only one there is, or -1 when the player has to choose
  static int readLanguageIndex()
   {
    DataReader.loadLanguageFile("/language", null, 0);
    int chosen = -1;

    // Two or more present languages give -1; none also leaves -1.
    for (int i = 0; i < DataReader.flags.length; i++)
     {
      if (DataReader.flags[i])
       {
        if (chosen >= 0)
         {
          return -1;
         }

        chosen = i;
       }
     }

    return chosen;
   }

  static void loadSounds(String[] names)
   {
    players = new Player[names.length];

    for (int i = 0; i < names.length; i++)
     {
      try
       {
        // The media type comes from the file suffix. Any other suffix is played as WAV.
        String type = names[i].endsWith(".mid") ? "audio/midi" : names[i].endsWith(".amr") ? "audio/amr"
            : names[i].endsWith(".ogg") ? "audio/ogg" : "audio/x-wav";
        InputStream in = Engine.class.getResourceAsStream("/" + names[i]);
        players[i] = Manager.createPlayer(in, type);
        // Realizing and prefetching at load time leaves less work for the first start.
        players[i].realize();
        players[i].prefetch();
       }

      catch (Throwable t)
       {
        System.out.println("loadSounds(" + names[i] + ") : " + t);
        // A sound that fails to load stays null, and the play calls skip it.
        players[i] = null;
       }
     }
   }

  static void playSound(int index, boolean repeat) throws Exception
   {
    Player player = players[index];
    // The index becomes the music even when its player is null.
    musicPlayer = index;

    if (player != null)
     {
      // A loop count of -1 repeats until stopped.
      player.setLoopCount(repeat ? -1 : 1);
      player.start();
     }
   }

  static void playEffect(int index) throws Exception
   {
    Player player = players[index];

    if (player != null)
     {
      // An effect that is already playing is rewound and starts over.
      player.stop();
      player.setMediaTime(0);
      player.start();
     }
   }

  static void pauseSound()
   {
    try
     {
      if (music() != null)
       {
        music().stop();
       }
     }

    catch (Exception e)
     {
      System.out.println("pauseSound() : " + e);
     }
   }

  static void resumeSound()
   {
    try
     {
      if (music() != null)
       {
        music().start();
       }
     }

    catch (Exception e)
     {
      System.out.println("resumeSound() : " + e);
     }
   }

  // The player of the music, null when no music plays or its player could not be made
  private static Player music()
   {
    return musicPlayer >= 0 ? players[musicPlayer] : null;
   }

  static void restartSound(int index)
   {
    try
     {
      musicPlayer = index;

      if (players[index] != null)
       {
        players[index].setMediaTime(0);
        players[index].start();
       }
     }

    catch (Exception e)
     {
      System.out.println("restartSound() : " + e);
     }
   }

  // Stops the music and rewinds it
  static void stopSound()
   {
    pauseSound();

    try
     {
      if (music() != null)
       {
        music().setMediaTime(0);
       }
     }

    catch (Exception e)
     {
      System.out.println("stopSound() : " + e);
     }

    // After this no music is set, so resumeSound starts nothing.
    musicPlayer = -1;
   }

  // Stops every player; the music starts again on resumeSound
  static void stopAllSounds()
   {
    for (int i = 0; i < players.length; i++)
     {
      try
       {
        if (players[i] != null)
         {
          players[i].stop();
         }
       }

      catch (Exception e)
       {
        System.out.println("stopAllSounds() : " + e);
       }
     }
   }

  static void setMute(boolean mute)
   {
    for (int i = 0; i < players.length; i++)
     {
      VolumeControl volume = volumeOf(i);

      if (volume != null)
       {
        volume.setMute(mute);
       }
     }
   }

  /**
   * VolumeControl levels run from 0 to 100.
   */
  static void setVolume(int index, int level)
   {
    VolumeControl volume = volumeOf(index);

    if (volume != null)
     {
      volume.setLevel(level);
     }
   }

  private static VolumeControl volumeOf(int index)
   {
    if (index < 0 || index >= players.length || players[index] == null)
     {
      return null;
     }

    // Null when the player offers no VolumeControl.
    return (VolumeControl) players[index].getControl("VolumeControl");
   }
 }
