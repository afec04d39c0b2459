/*
 * Plays one sound resource at a time through a single shared MediaPlayer. play first stops and
 * releases the previous player, then creates and starts a new one. Errors are swallowed, and if
 * create returns null nothing plays.
 */
package com.belterix.dj.util;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {
    private static MediaPlayer player;

    public static void stop(){
        try {
            if(player != null){
                if(player.isPlaying()){
                    player.stop();
                }
                player.release();
            }
        }catch (Exception e){

        }
    }

    public static void play(Context context, int resId){
        stop();
        try {
            player = MediaPlayer.create(context, resId);
            if(player != null){
                player.start();
            }
        }catch (Exception e){

        }
    }
}
