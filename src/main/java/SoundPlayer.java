/*
 * Plays one of four WAV clips on request and skips new requests while a clip is playing, using
 * player events to know when it ends.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener,Runnable 
{
	public final static int LASERSHOOT = 3;
	private int playing = 0;
	
	private String[] soundFiles = { "/sound/0.wav", "/sound/1.wav",
			"/sound/2.wav", "/sound/3.wav" };
	private boolean muted = false;
	
	private InputStream[] streams = new InputStream[4];
	private Player[] players = new Player[4];
	
	public SoundPlayer()
	{
		try
		{
			// An exception stops loading, leaving the remaining players null.
			for (int i = 0; i < soundFiles.length; i++)
			{
                streams[i] = this.getClass().getResourceAsStream(soundFiles[i]);
                players[i] = Manager.createPlayer(streams[i],"audio/x-wav");
                players[i].addPlayerListener(this);
            }
		}catch(Exception ex){ }
	}
	
	public final void playSound(int index)
	{
		if (GameMIDlet.soundEnabled && !muted)
		{
			this.playing = index;
			// run() is called directly, so the clip starts on the caller's thread.
			run();
		}
		
	}
	
	public final void run() 
	{
		try
		{
			// An index outside 0 to 3 or a null player throws here and the exception is swallowed;
			// muted is set only after start succeeds.
			players[playing].start();
			markPlaying();
		}catch(Exception ex){
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		// The end of media, a stop, the loss of the device or an error clears muted.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED
				|| event == PlayerListener.DEVICE_UNAVAILABLE || event == PlayerListener.ERROR){
			markStopped();
		}
	}
	
	// While a sound plays, further sounds are skipped.
	private void markPlaying()
	{
		this.muted = true;
	}
	private void markStopped()
	{
		this.muted = false;
	}
}
