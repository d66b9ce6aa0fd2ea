/*
 * Plays title music and short WAV sound effects, with the effects started by a background thread
 * that polls every 20 ms. Callers preload players by priority level, set the volume, start the
 * thread, then post effect indexes through requestSound. The thread takes the single pending
 * index, remaps it and plays it only if no earlier effect is still running. A request that arrives
 * while an effect is playing, or that is overwritten before the thread takes it, is never played.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

  /** Sound indexes */
  public static final int SND_NET = 3;
  public static final int SND_BOUNCE_CONCRETE_1 = 4;
  public static final int SND_BOUNCE_CONCRETE_2 = 5;
  public static final int SND_BOUNCE_GRASS_1 = 6;
  public static final int SND_BOUNCE_GRASS_2 = 7;
  public static final int SND_RETURN_1 = 9;
  public static final int SND_RETURN_2 = 10;
  public static final int SND_SERVE = 11;
  public static final int SND_CROWD_BAD = 13;
  public static final int SND_CROWD_GOOD = 14;

  /** Sound filenames */
  private static final String[] SOUND_FILES = {
    null,
    null,
    null,
    "/snd_net.wav",
    "/snd_bounce_concrete_1.wav",
    "/snd_bounce_concrete_2.wav",
    "/snd_bounce_grass_1.wav",
    "/snd_bounce_grass_2.wav",
    null,
    "/snd_return_1.wav",
    "/snd_return_2.wav",
    "/snd_serve.wav",
    null,
    "/snd_aww.wav",
    "/snd_applause.wav"
  };

  /** Highest preload level done so far */
  public static int currentPriority = -1;

  /**
   * Level handed to VolumeControl.setLevel; at 0, music is not started and effects are skipped.
   */
  private static volatile int volume;

  /** Pending sound request */
  private static volatile int pendingSound = -1;

  /** Thread control flags */
  private static volatile boolean running;
  private static volatile boolean stopRequested;

  /**
   * Runnable for the effect thread and lock for swapping pendingSound between callers and run.
   */
  private static SoundManager instance = new SoundManager();

  /** Players */
  private static Player[] soundPlayers = new Player[15];
  /**
   * Effect last started; it stays set until a later request finds it no longer STARTED.
   */
  private static Player currentPlayer;
  public static Player musicPlayer;

  public static final void playMusic() {
    try {
      // Music is created only once; a second call while it exists does nothing.
      if (musicPlayer == null && volume > 0) {
        InputStream input = instance.getClass().getResourceAsStream("/title.mid");
        musicPlayer = Manager.createPlayer(input, "audio/midi");
        musicPlayer.realize();
        VolumeControl volumeControl = (VolumeControl) musicPlayer
            .getControl("VolumeControl");
        volumeControl.setLevel(volume);
        musicPlayer.start();
      }
    } catch (Exception e) {
    }
  }

  public static final void stopMusic() {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Each level loads only its own sounds, and a level at or below currentPriority returns at once.
   * For example, calling 2 and then 1 never loads indexes 1 to 12, so levels must be requested in
   * ascending order.
   */
  public static final void preloadSounds(int priority) {
    if (currentPriority >= priority) {
      return;
    }

    currentPriority = priority;

    try {
      switch (priority) {
      case 0:
        loadSound(0);
        break;

      case 1:
        for (int i = 1; i <= 12; i++) {
          loadSound(i);
        }
        break;

      case 2:
        loadSound(SND_CROWD_BAD);
        break;

      case 3:
        loadSound(SND_CROWD_GOOD);
        break;
      }
    } catch (Exception e) {
    }
  }

  private static void loadSound(int index) {
    try {
      // Indexes with a null filename are left without a player.
      if (SOUND_FILES[index] != null) {
        String fileName = SOUND_FILES[index];
        InputStream input;
        input = fileName.getClass().getResourceAsStream(fileName);
        soundPlayers[index] = Manager.createPlayer(input, "audio/x-wav");
        soundPlayers[index].realize();
      }
    } catch (Exception e) {
      System.err.print("Snd: couldn't load ");
      System.err.println(index);
    }
  }

  public static final void startThread() {
    // Prevents a second polling thread from starting.
    if (running) {
      return;
    }

    running = true;
    stopRequested = false;

    new Thread(instance).start();
  }

  public static final void stopThread() {
    stopRequested = true;

    // Waits until run sees stopRequested and clears running, which takes about one 20 ms sleep.
    while (running) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException ie) {
      }
    }
  }

  public static final void setVolume(int vol) {
    volume = vol;
  }

  /**
   * Only the latest request is kept, so one posted before the thread polls replaces the earlier
   * one.
   */
  public static final void requestSound(int soundId) {
    synchronized (instance) {
      pendingSound = soundId;
    }
  }

  public final void run() {
    while (!stopRequested) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException ie) {
      }

      int request = 0;

      // Reads and clears the request under the same lock as requestSound, so each request is taken
      // once.
      synchronized (this) {
        request = pendingSound;
        pendingSound = -1;
      }

      if (request == -1) {
        continue;
      }

      if (currentPlayer != null) {
        // The request has already been cleared, so it is dropped rather than retried.
        if (currentPlayer.getState() == Player.STARTED) {
          continue;
        } else {
          currentPlayer.deallocate();
          currentPlayer = null;
        }
      }

      try {
        switch (request) {
        // Requests 0 to 2 are remapped to the bounce, return and net sounds, then played below.
        case 0:
          request = SND_BOUNCE_CONCRETE_1;
          break;

        case 1:
          request = SND_RETURN_1;
          break;

        case 2:
          request = SND_NET;
          break;
        }
          if (request == -1 || volume == 0) {
            continue;
          }

          boolean halfVolume = false;

          // second variants play the first one at half volume
          switch (request) {
          // For example, SND_RETURN_2 (10) becomes 9 at half volume, and 12 becomes SND_SERVE (11)
          // at half volume.
          case SND_BOUNCE_CONCRETE_2:
          case SND_BOUNCE_GRASS_2:
          case SND_RETURN_2:
          case 12:
            request--;
            halfVolume = true;
            break;
          }

          switch (request) {
          case SND_BOUNCE_CONCRETE_1:
          case SND_BOUNCE_GRASS_1:
          case SND_RETURN_1:
            // First variants are offset by RandGen.getInt(2) before their player is looked up.
            request += RandGen.getInt(2);
            break;
          }

          int level = volume;

          if (halfVolume) {
            // Halves the level, so volume 50 plays at 25, while volume 1 becomes 0 and is skipped
            // below.
            level >>= 1;
          }

          currentPlayer = soundPlayers[request];

          if (currentPlayer == null || level == 0) {
            continue;
          }

          VolumeControl volumeControl = (VolumeControl) currentPlayer
              .getControl("VolumeControl");
          volumeControl.setLevel(level);
          currentPlayer.start();
      } catch (Exception e) {
        System.err.print("Snd: couldn't play ");
        System.err.println(request);
        System.err.println(e);
      }
    }

    // Lets stopThread return and allows startThread to run again.
    running = false;
  }
}
