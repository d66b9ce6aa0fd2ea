/*
 * Plays sound effects from a polling thread and title music through MMAPI. loadGroup fills the
 * sounds table and startThread launches run. playSound posts a slot, and run collects it every 20
 * ms, remaps it and plays it only when no earlier sound is still playing. stop ends the loop, and
 * run sets finished when it exits. Music runs apart from this through one MIDI player that
 * startMusic creates and stopMusic releases.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static final String[] SOUND_PATHS = new String[]
		{
			null, null,

			null, "/snd_net.wav", "/snd_bounce_concrete_1.wav",
			"/snd_bounce_concrete_2.wav", "/snd_bounce_grass_1.wav",
			"/snd_bounce_grass_2.wav", null, "/snd_return_1.wav",
			"/snd_return_2.wav", "/snd_serve.wav", null, "/snd_aww.wav",
			"/snd_applause.wav"
		};

	// Frequency/duration pairs for sounds without a wav file
	private static final short[] TONE_PAIRS = new short[]
		{
			523, 250, 587, 250,
			262, 250, 100, 250,
			150, 250, 150, 250,
			150, 250, 150, 250,
			100, 250, 200, 250,
			200, 250, 250, 250,
			250, 250, 0, 250, 0, 250
		};

	public static int loadedGroup=-1;

	/**
	 * Indexed by slot like SOUND_PATHS; a slot with a null path is built as a tone from TONE_PAIRS
	 * entries 2*slot and 2*slot+1, and stays null if its group was never loaded or loading failed.
	 */
	public static Sound[] sounds=new Sound[SoundPlayer.SOUND_PATHS.length];

	/**
	 * A percentage: it is used directly as the music VolumeControl level and scaled to effect gain
	 * as volume*255/100, so 100 gives 255.
	 */
	private static volatile int volume;

	private static volatile int pendingSound=-1;

	private static volatile Sound playingSound;

	public static volatile boolean running;

	public static volatile boolean finished;

	public static SoundPlayer INSTANCE=new SoundPlayer();

	public static Player musicPlayer;

	//~ Methods --------------------------------------------------------------------------------------------------------

	public static final void startMusic()
	{
		try
		{
			if ((musicPlayer==null)&&(volume>0))
			{
				musicPlayer=Manager.createPlayer(INSTANCE.getClass()
												  .getResourceAsStream("/title.mid"),
					"audio/midi");

				musicPlayer.realize();


				VolumeControl volumeControl=(VolumeControl)musicPlayer.getControl("VolumeControl");

				volumeControl.setLevel(volume);
				musicPlayer.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static final void stopMusic()
	{
		try
		{
			if (musicPlayer!=null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer=null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static final void loadGroup(int group)
	{
		// Groups load only in ascending order: after group 3 has loaded, a request for group 1
		// returns at once.
		if (loadedGroup>=group)
		{
			return;
		}
		loadedGroup=group;
		try
		{
			switch(group)
			{
			case 0:
				loadSound(0);
			break;
			case 1:
				for(int i=1; i<=12; i++)
					loadSound(i);
			break;
			case 2:
				loadSound(13);
			break;
			case 3:
				loadSound(14);
			break;
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void loadSound(int snd)
	{
		try
		{
			if (SOUND_PATHS[snd]!=null)
			{
				sounds[snd]=new Sound(DataUtil.readResource(SOUND_PATHS[snd]),Sound.FORMAT_WAV);
			}
			else if (TONE_PAIRS[snd<<1]!=0)
			{
				sounds[snd]=new Sound(TONE_PAIRS[(snd<<1)],
						TONE_PAIRS[(snd<<1) + 1]);
			}
		}
		catch (Exception e)
		{
			System.err.print("Snd: couldn't load ");
			System.err.println(snd);
		}
	}

	public static final void startThread()
	{
		running = true;
		finished = false;
		new Thread(INSTANCE).start();
	}

    public static final void stop() {
        // The loop sees this only after its current sleep, so callers wait on finished to know
        // that run has returned.
        running = false;
        
        if (playingSound != null) {
            playingSound.stop();
        }
    }

	public static final void playSound(int snd)
	{
		synchronized (INSTANCE)
		{
			// Only one request is held; a second call within the same 20 ms poll replaces the
			// first.
			pendingSound = snd;
		}
	}

	public final void run() {
		while (running) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
			}

			// The pending request is cleared here, so one that finds a sound still playing below
			// is dropped rather than retried.
			int snd = -1;
			synchronized (INSTANCE) {
				snd = pendingSound;
				pendingSound = -1;
			}

			// Requests 0, 1 and 2 are redirected to slots 4, 9 and 3.
			switch (snd) {
                case 0:
                    snd = 4;

                    break;

                case 1:
                    snd = 9;

                    break;

                case 2:
                    snd = 3;

                    break;
			}

			// Only start a new sound once the previous one has stopped
			if ((snd != -1) && (volume != 0) && (sounds[snd] != null)
					&& ((playingSound == null)
							|| (playingSound.getState() == Sound.SOUND_STOPPED))) {
				boolean halfVolume = false;

				// These fall back to the preceding slot and play at half volume
				switch (snd) {

                case 5:
                case 7:
                case 10:
                case 12:
                    // For example, request 7 becomes slot 6 at half gain and then gets the random
                    // variant offset below; request 12 becomes 11, which has no variant.
                    snd--;
                    halfVolume = true;
                    break;

				}

				// Pick one of two variants at random
				switch (snd) {

                case 4:
                case 6:
                case 9:
                    snd += RandGen.getInt(2);
                    break;

				}

				try {
					// Volume 80 gives gain 204, which is halved to 102 for the half-volume slots.
					int gain = volume * 255 / 100;
					if (halfVolume) {
						gain>>=1;
					}
					playingSound = sounds[snd];
					playingSound.setGain(gain);
					playingSound.play(1);
				} catch (IllegalArgumentException iae) {
				}
			}
		}

		finished = true;
	}

	public static final void setVolume(int volume)
	{
		SoundPlayer.volume = volume;
	}
}
