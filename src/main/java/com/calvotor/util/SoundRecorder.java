package com.calvotor.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records a voice message from the microphone as AMR-NB into the voice folder.
 */
public class SoundRecorder {

    private static final String TAG = "SoundRecorder";
    private MediaRecorder mRecorder;

    /**
     * Starts recording to FileUtil.getVoicePathWithName(context, fileName). Throws when the
     * microphone cannot be opened (no RECORD_AUDIO permission, busy).
     */
    public void start(Context context, String fileName) throws Exception {
        stop();
        FileUtil.makeFolderWithName(context, Constant.VOICE_FOLDER);
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(FileUtil.getVoicePathWithName(context, fileName));
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            throw e;
        }
        mRecorder = recorder;
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop right after start throws and leaves no usable file
                Log.e(TAG, "stop: " + e.getMessage());
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void destroy() {
        stop();
    }

    /**
     * Loudness since the last call, 0 (silent) to 5.
     */
    public double getLevel() {
        if (mRecorder == null) {
            return 0;
        }
        return Math.min(mRecorder.getMaxAmplitude() / 6000.0, 5);
    }

    /**
     * Takes the audio focus while recording (mute true) so other players pause, and gives it back
     * (mute false).
     */
    public static void muteAudioFocus(Context context, boolean mute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (mute) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }
}
