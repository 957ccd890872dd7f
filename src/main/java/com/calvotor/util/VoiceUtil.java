/*
 * Plays one audio file at a time through a single static MediaPlayer that all callers share.
 * playMusic first releases any current player through stopVoice, then builds, prepares and starts
 * a new one. On completion that player releases itself, and the given Handler is sent the play-end
 * message.
 */
package com.calvotor.util;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;

public class VoiceUtil {

    /**
     * Created when the class loads and released by the first stopVoice. It is null after a stop or
     * after playback finishes.
     */
    private static MediaPlayer mMediaPlayer = new MediaPlayer();
    private static String voicePath = "";
    private static boolean isPause = false;
    private static Drawable drawable;
    private static Drawable preDrawable;

    /**
     *
     * @param str
     *            文件路径
     */
    public static boolean fileExist(String str) {
        // A null path makes the File constructor throw, which is caught and reported as false.
        try {
            File file = new File(str);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 播放音乐
     *
     * @param handler
     *            播放结束时收到 20011 消息
     */
    public static void playMusic(String path, final Handler handler)
            throws Exception {

        try {
            stopVoice();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            // prepare is synchronous, so this call blocks until the file is ready or throws.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                            handler.sendEmptyMessage(Constant.REFRESH_MESSAGE_PLAY_END);
                        }
                    });

        } catch (Exception e) {
            // On any failure the partly set-up player is released and the exception is passed on
            // to the caller.
            stopVoice();
            throw e;
        }
    }

    /**
     * 停止播放
     *
     */
    public static void stopVoice() {
        // Does nothing when no player exists. The field is set to null, so a second call is a
        // no-op.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
