/*
 * Plays sounds listed in a file-path array, choosing a MIDI or effect player by file extension. At
 * most one MIDI player and one effect player are held, both in static fields shared by every
 * instance. The static state picks the strategy: in states 0, 1 and 5 play reuses entries of
 * preloadedPlayers and the stop methods only deallocate them. In states 6 and 7 each play builds a
 * new Player from the resource, and stopping also closes it. The constructor sets state 6, and any
 * other state makes play and the stop methods do nothing.
 */
package com.zenvirex.game;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer {
   private static Player[] preloadedPlayers;
   private static Player midiPlayer;
   private static Player effectPlayer;
   private static int state;
   private static String[] filepath;

   SoundPlayer(int count, String[] files) {
      state = 6;
      filepath = files;
   }

   private void createPlayer(int index) {
      // The extension runs from the last '.' to the end and is lower-cased, so "A.MID" gives
      // ".mid". A name with no dot makes substring throw, and this method does not catch that.
      String ext = filepath[index].substring(filepath[index].lastIndexOf(46)).toLowerCase();

      try {
         if(ext.equals(".mid")) {
            // The leading "/" makes the resource path absolute within the application's resources.
            midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer("/").append(filepath[index]).toString()), "audio/midi");
            return;
         }

         if(ext.equals(".wav")) {
            effectPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer("/").append(filepath[index]).toString()), "audio/x-wav");
            return;
         }

         if(ext.equals(".awb")) {
            effectPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer("/").append(filepath[index]).toString()), "audio/amr-wb");
            return;
         }

         // An unknown extension leaves both player fields as they were.
         System.out.println("No this type of sound!!");
      } catch (IOException e) {
         return;
      } catch (MediaException e) {
         return;
      }
   }

   final void play(int index, int loopCount) {
      if(index >= 0) {
         // Only .wav and .awb count as effects, and every other extension is played as MIDI.
         String ext = filepath[index].substring(filepath[index].lastIndexOf(46)).toLowerCase();
         boolean isEffect = false;
         if(ext.equals(".wav") || ext.equals(".awb")) {
            isEffect = true;
         }

         if(!isEffect) {
            // Starting a MIDI sound first stops the current one, while effects play over the
            // music.
            stopMidi();
         }

         try {
            switch(state) {
            case 0:
            case 1:
            case 5:
               // In the media API a loop count of 0 is rejected and -1 loops forever, so 0 here
               // means endless looping.
               if(loopCount == 0) {
                  loopCount = -1;
               }

               if(isEffect) {
                  stopEffect();
                  // stopEffect has already released and cleared the previous effect, so the
                  // preloaded player simply takes its place.
                  effectPlayer = preloadedPlayers[index];
                  effectPlayer.setLoopCount(loopCount);
                  effectPlayer.start();
               } else {
                  midiPlayer = preloadedPlayers[index];
                  midiPlayer.setLoopCount(loopCount);
                  midiPlayer.start();
               }
               break;
            case 2:
               return;
            case 6:
            case 7:
               if(loopCount == 0) {
                  loopCount = -1;
               }

               if(!isEffect) {
                  // A new player is created for every MIDI play, and stopMidi above has closed the
                  // old one.
                  this.createPlayer(index);
                  midiPlayer.setLoopCount(loopCount);
                  midiPlayer.start();
               } else if(!ext.equals(".awb") || effectPlayer == null || effectPlayer.getState() != Player.STARTED) {
                  // an .awb effect that is still started is not restarted
                  stopEffect();
                  this.createPlayer(index);
                  effectPlayer.setLoopCount(loopCount);
                  effectPlayer.start();
               }
            // States 6 and 7 fall through into default, which only returns.
            default:
               return;
            }
         } catch (Exception e) {
            // Any failure while starting is printed with the state and index instead of being
            // thrown.
            System.out.println(new StringBuffer("state:").append(state).append(" no:").append(index).append(" Bug:").append(e).toString());
         }

      }
   }

   /**
    * Stops and deallocates the current effect and clears the field. In states 0, 1 and 5 the
    * player is not closed, because it stays in preloadedPlayers for reuse. A MediaException leaves
    * the field set.
    */
   private static void stopEffect() {
      switch(state) {
      case 0:
      case 1:
      case 5:
         try {
            if(effectPlayer != null) {
               effectPlayer.stop();
               effectPlayer.deallocate();
               effectPlayer = null;
            }
            break;
         } catch (MediaException e) {
            return;
         }
      case 6:
      case 7:
         try {
            if(effectPlayer != null) {
               effectPlayer.stop();
               effectPlayer.deallocate();
               // Players made per play in states 6 and 7 are closed, which frees them for good.
               effectPlayer.close();
               effectPlayer = null;
            }
         } catch (MediaException e) {
            return;
         }
      default:
      }
   }

   /**
    * Does the same as stopEffect for the MIDI player. It is package-visible, so code outside this
    * class can silence the music.
    */
   static void stopMidi() {
      switch(state) {
      case 0:
      case 1:
      case 5:
         try {
            if(midiPlayer != null) {
               midiPlayer.stop();
               midiPlayer.deallocate();
               midiPlayer = null;
            }
            break;
         } catch (MediaException e) {
            return;
         }
      case 6:
      case 7:
         try {
            if(midiPlayer != null) {
               midiPlayer.stop();
               midiPlayer.deallocate();
               midiPlayer.close();
               midiPlayer = null;
            }
         } catch (MediaException e) {
            return;
         }
      default:
      }
   }
}
