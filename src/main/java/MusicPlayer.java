/*
 * Plays sound tracks from /r/sound/ through the MIDP media API, holding one Player at a time. play
 * releases any current player, then load builds a new one whose content type comes from the file
 * name's last letter, sets looping from loopFlags, realizes and prefetches it and applies the
 * game's volume. pause remembers the current track and whether it loops and then releases the
 * player; resume replays that track only if it was looping.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  public Player player;
  public GameCanvas game;
  /**
   * Index into tracks of the loaded player; releasePlayer resets it to -1.
   */
  public int currentTrack = -1;
  /**
   * Track remembered by pause for resume.
   */
  public int savedTrack = -1;
  public boolean looping = false;
  /**
   * Whether the paused track was looping, so resume knows to restart it.
   */
  public boolean resumeFlag = false;
  public InputStream stream;
  public VolumeControl volume;
  public String currentExt = "";

  public String[] tracks = { 
    "0.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid", "6.mid", "7.mid", "8.mid", "9.mid", "10.mid", 
    "11.mid", "12.mid", "13.mid", "14.mid", "15.mid", "16.mid", "17.mid", "18.mid", "19.mid", "20.mid", 
    "21.mid", "22.mid", "23.mid" };
  /**
   * Matches tracks entry by entry, 24 each; true makes load loop that track forever.
   */
  public boolean[] loopFlags = { 
    true, false, false, false, false, true, false, false, false, false, false, false, true, true, 
    true, true, false, false, false, true, true, false, false, false };

  public MusicPlayer(GameCanvas game)
  {
    this.game = game;
  }

  public final void load(int trackIndex)
  {
    try
    {
      this.stream = GameCanvas.getResource(getClass(), "/r/sound/" + this.tracks[trackIndex]);
      // The last letter picks the type: "12.mid" gives "d" for MIDI, a ".wav" name gives "v" and
      // an ".mp3" name gives "3".
      this.currentExt = this.tracks[trackIndex].substring(this.tracks[trackIndex].length() - 1, this.tracks[trackIndex].length());

      if (this.currentExt.equals("d"))
        this.player = Manager.createPlayer(this.stream, "audio/midi");
      else if (this.currentExt.equals("v"))
        this.player = Manager.createPlayer(this.stream, "audio/x-wav");
      else if (this.currentExt.equals("3")) {
        this.player = Manager.createPlayer(this.stream, "audio/mpeg");
      }
      // A loop count of -1 repeats without end.
      if (this.loopFlags[trackIndex])
        this.player.setLoopCount(-1);
      else
        this.player.setLoopCount(1);
      // Controls are only available after realize, and prefetch readies the media so start begins
      // quickly.
      this.player.realize();
      this.player.prefetch();
      this.stream = null;
      this.volume = null;
      this.looping = this.loopFlags[trackIndex];

      // Loading a track that does not loop sets game.menuActive to false.
      if (!this.looping)
        this.game.menuActive = false;
      this.volume = ((VolumeControl)this.player.getControl("VolumeControl"));
      // Volume rises in steps of 25, so a soundVolume of 4 gives level 100.
      this.volume.setLevel(this.game.soundVolume * 25);
      this.currentTrack = trackIndex;
    }
    catch (Exception e) {
      // Errors are only printed, so a failed load can leave player set while currentTrack still
      // holds its old value.
      e.printStackTrace(); }
  }

  /**
   * Returns without playing when the volume is 0, the index is negative, or the track's loop flag
   * is false, so only looping tracks start here.
   */
  public final void play(int trackIndex)
  {
    // A soundVolume of 0 means nothing is played.
    if (this.game.soundVolume == 0)
      return;
    if (trackIndex <= -2)
      return;
    if (trackIndex <= -1)
      return;
    try
    {
      if (!this.loopFlags[trackIndex])
        return;
      // Releasing first means only one Player holds audio resources at a time.
      this.releasePlayer();
      this.load(trackIndex);
      this.player.start();
    }
    catch (Exception e) {
      e.printStackTrace(); }
  }

  public final void stop()
  {
    this.releasePlayer();
  }

  public final void releasePlayer()
  {
    try
    {
      if (this.player == null)
        return;
      this.player.stop();
      this.player.close();
      this.player = null;
      System.gc();
      this.currentTrack = -1; return;
    }
    catch (Exception e) {
      e.printStackTrace(); }
  }

  public final void pause()
  {
    this.savedTrack = this.currentTrack;
    this.resumeFlag = this.looping;
    this.stop();
  }

  public final void resume()
  {
    // The saved state is cleared whether or not a track was replayed.
    if (this.resumeFlag)
      this.play(this.savedTrack);
    this.savedTrack = -1;
    this.resumeFlag = false;
  }
}
