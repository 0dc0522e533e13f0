/*
 * Plays looping MIDI background music, one track at a time, from resources named by track number.
 * playTrack stops the old player when the track changes and skips a restart when the same track is
 * already playing. Otherwise it builds, loops and starts a new player at the stored volume, or
 * stops instead when GameConfig.musicOn is off. Errors are logged rather than thrown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   /**
    * The VolumeControl level, on its 0..100 scale. The constructor sets it to 50, and it is
    * applied to each new player.
    */
   private int volume;
   private Player player = null;
   /**
    * -1 until the first playTrack. The next request compares against it to decide whether to stop
    * first.
    */
   public int currentTrack = -1;

   public MusicPlayer() {
      this.volume = 50;
   }

   /**
    * Realizes and prefetches up front so start() has less to do. Returns null on failure, after
    * closing what was opened, and playTrack's catch then ends the attempt.
    */
   private Player createPlayer(String path, String type) throws Exception {
      InputStream is = null;
      Player p = null;
      try {
         is = this.getClass().getResourceAsStream(path);
         p = Manager.createPlayer(is, type);
         p.realize();
         p.prefetch();
         return p;
      } catch (Exception e) {
         e.printStackTrace();
         if (p != null) {
            p.close();
         }
         if (is != null) {
            is.close();
         }
         return null;
      }
   }

   public final void stop() {
      try {
         // Calling stop again on a closed player does nothing.
         if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.stop();
            this.player.close();
         }
      } catch (MediaException e) {
         GraphicsUtil.log("Stop BGSounds Error!");
      }

   }

   public final void playTrack(int track) {
      try {
         boolean playing = false;
         if (this.currentTrack != track) {
            this.stop();
         }

         if (this.player != null) {
            playing = this.player.getState() == Player.STARTED;
         }

         int oldTrack = this.currentTrack;
         this.currentTrack = track;
         // With musicOn off, no music plays, but currentTrack is still recorded.
         if (!GameConfig.musicOn) {
            this.stop();
         } else {
            if (playing && oldTrack == track) {
               return;
            }

            // Track 3 loads /music/3.mid. setLoopCount(-1) then makes it repeat without end.
            this.player = this.createPlayer("/music/" + track + ".mid", "audio/midi");
            this.player.setLoopCount(-1);
            VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
            vc.setLevel(this.volume);
            GraphicsUtil.log("翻放音乐:" + track);
            startPlayer(this.player);
         }
      } catch (Exception e) {
         GraphicsUtil.log("音乐错误:" + e.getMessage());
      }
   }

   /**
    * Logs a failed start without rethrowing, so playTrack returns normally either way.
    */
   private static void startPlayer(Player player) {
      try {
         player.start();
      } catch (Exception e) {
         GraphicsUtil.log("Play Error!");
      }

   }
}
