/*
 * Static audio helpers: one returns the absolute path of a new unique audio file for a report
 * guid, or null when none is available, and the other plays a URI through a MediaPlayer that is
 * started and not kept.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class SoundHelper {

    public static String getNewAudioFilename(String reportHeaderGuid) {
        //noinspection ConstantConditions
        File f = FileUtils.getUniqueAudioFile( reportHeaderGuid);
        return (f != null) ? f.getAbsolutePath() : null;

    }

    public static void playAudio(Context context, Uri localAudioUri) {
        MediaPlayer mPlayer = MediaPlayer.create(context, localAudioUri);
        // create returns null when the audio cannot be played
        if (mPlayer == null)
            return;
        mPlayer.start();
    }
}
