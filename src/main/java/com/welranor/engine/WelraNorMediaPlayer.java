/*
 * Plays the audio and video entries of the engine's draw list, reading their placement, range and
 * file through WelraNorLibrary and writing playback progress back into each entry's start value.
 * Audio runs in an android.media.MediaPlayer whose callbacks move mediaState from LOADING to
 * PAUSED, after which UpdateAudio starts it and tracks its position. Video runs in a
 * TextureVideoView: LoadVideo sets the path, and the inner VideoListener's onPrepared seeks and
 * starts it through StartVideo. Each pass, callers zero the counters with UpdateResetValues, the
 * per-entry updates bump them, and Update drops any audio or video whose entry was not seen. MP3
 * audio is cut to a byte range computed from the first MPEG frame header that calculateMp3Stats
 * finds.
 */
package com.welranor.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/***
 WelraNorMediaPlayer - is responsible for the audio and video drawListIndex messages

 The video is shown in a TextureVideoView.

 The audio is done via android.media.MediaPlayer
 */

public class WelraNorMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Audio player state, moved through LOADING, PAUSED, PENDING, PLAYING and INACTIVE by
     * UpdateAudio, the MediaPlayer callbacks and stopAudioPlay; MuteVideo also reads it.
     */
    private MediaState mediaState;
    /**
     * LoadVideo sets it to LOADING, VideoListener.onPrepared and PauseVideo set it to PAUSED,
     * StartVideo sets it to PLAYING and ResetVideoState returns it to INACTIVE; followVideoRect
     * and VideoVisibilityCheckIntersection decide on it.
     */
    private MediaState videoState; // The actual state of the video playback

    private final WelraNorWidgetAd widget;
    private final WelraNorActivity parentActivity;

    /**
     * Entries handled in the current pass; UpdateResetValues zeroes both and Update treats a count
     * still at 0 as the entry having left the draw list.
     */
    private int mediaCount=0, videoCount=0;
    /**
     * Counts setStreamMute(true) calls on the music stream; every unmute path loops until it is
     * back to 0, so the stream gets one unmute for each mute.
     */
    private int audioIsMuted;

    /**
     * Null after audio focus loss or DestroyMediaPlayer, or when there is no videoView;
     * UpdateAudio and onAudioFocusChange build a new one when they find it null.
     */
    private MediaPlayer mediaPlayer; // The android media player

    private final TextureVideoView videoView;	// The Android Video Viewer Surface
    private String videoPath;
    private WelraNorVideo currentVideo; // The current video we're playing
    /**
     * Last rectangle, in unscaled control coordinates, that followVideoRect applied; null until
     * the first call, and compared against each frame so an unchanged position skips the layout
     * work.
     */
    private Rect videoRect;

    /**
     * -1 means no audio entry is loaded; stopAudioPlay and allocateMediaPlayer return it to -1.
     */
    private int mediaIndex;	// The current mp3 drawListIndex on the draw list
    /**
     * Path whose frame statistics currently sit in headerOffset, frameSize and frameTime, so
     * calculateMp3Stats reruns only when a different .mp3 path is loaded.
     */
    private String mp3path;
    private final float screenScale;
    /**
     * Finish sector of the loaded audio entry; a new finish resets the player in UpdateAudio so
     * the new range gets loaded.
     */
    private int audioFinish;
    /**
     * Milliseconds per video frame; 1 until LoadVideo sets 1000/videoRate, about 33.33 at 30 fps,
     * so frame 90 maps to 3000 ms.
     */
    private float videoConversionScale;

    /**
     * Used only to park a zero-size video view near the bottom-right corner above the control
     * area.
     */
    private final int presentHeight, presentWidth, controlHeight;
    private final int videoRate;
    private final int videoFramesPerSecond;
    private final int audioRate;
    private final AudioManager audioManager;
    //////////////////////////////////////////////////////////////////////////////////
    private int headerOffset;
    /**
     * sectorLength and mediaStart record the audio sector range that was loaded, so a playback
     * position can be mapped back to a sector.
     */
    private int sectorLength;
    private int mediaStart;
    /**
     * frameTime (ms per MPEG frame) and frameSize (bytes per frame), with headerOffset, come from
     * calculateMp3Stats; frameTime 0 marks the stats as unusable.
     */
    private double frameTime;
    private double frameSize;

    /**
     * The present and control sizes are kept for parking a hidden video view; screenScale converts
     * control coordinates to view pixels in followVideoRect.
     */
    public WelraNorMediaPlayer(WelraNorActivity parentActivity, WelraNorWidgetAd widget, TextureVideoView videoView, float screenScale, int presentWidth, int presentHeight, int controlHeight){
        this.presentHeight=presentHeight;
        this.presentWidth=presentWidth;
        this.controlHeight=controlHeight;
        this.parentActivity = parentActivity;
        this.videoView = videoView;
        this.widget=widget;
        this.screenScale=screenScale;
        videoPath="";

        videoRate = 30; // frames per second in the raw video file
        videoFramesPerSecond = 30; // frames per second of the logged timecodes
        audioRate = 75; // audio sectors per second
        audioIsMuted = 0;
        videoConversionScale = 1;
        audioManager=(AudioManager) parentActivity.getSystemService(Context.AUDIO_SERVICE);
        // A refused focus request is only logged and construction goes on; later focus changes
        // still arrive at onAudioFocusChange.
        if(audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            WelraNorLibrary.QWelraNorWriteLog(0, "WelraNorMediaPlayer could not get audio focus!!!");
        allocateMediaPlayer();
    }

    /**
     * Releases any existing player and returns both states and the loaded index to their idle
     * values; a player is only built here when a videoView exists, otherwise UpdateAudio builds
     * one on its first call.
     */
    private void allocateMediaPlayer(){
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        mediaIndex=-1;
        mediaState = videoState = MediaState.INACTIVE;
        if(videoView!=null){
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.allocateMediaPlayer MEDIA VIDEO hide");
            videoView.setVisibility(View.INVISIBLE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Full volume here also undoes a duck set by onAudioFocusChange.
            mediaPlayer.setVolume(1, 1);

            // The video support listeners
            final VideoListener videoListener = new VideoListener();
            // Video events go to a separate VideoListener, so its onPrepared and onCompletion
            // drive videoState while this class's own callbacks drive the audio.
            videoView.setOnErrorListener(videoListener);	// Video Error
            videoView.setOnPreparedListener(videoListener);	// Video has loaded
            videoView.setOnCompletionListener(videoListener); // Video paused.
        }else{
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.allocateMediaPlayer MEDIA no videoView");
        }
    }

    /**
     * Abandons focus first so no focus callback reaches the released player, then resets and
     * releases audio (clearing the loaded entry's instruction) and stops and releases the video
     * view.
     */
    public void DestroyMediaPlayer() {
        audioManager.abandonAudioFocus(this);
        if (mediaPlayer != null) {
            stopAudioPlay(mediaIndex, false);
            mediaPlayer.release();
            mediaPlayer=null;
        }
        if(videoView!=null){
            // StopVideo does nothing when currentVideo is null.
            StopVideo(currentVideo);
            videoView.release();
            videoPath = "";
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
// android.media.MediaPlayer   -    MediaPlayer Interface    ///////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////
    // Called when the audio has loaded
    // Video implements its own version
    public void onPrepared(MediaPlayer p) {
        // Accepted only while a load started by UpdateAudio is pending; PAUSED then lets the next
        // UpdateAudio call start playback.
        if (mediaIndex >= 0 && mediaState == MediaState.LOADING) {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onPrepared loaded MEDIA " + mediaIndex);
            mediaState = MediaState.PAUSED;
        } else {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onPrepared MEDIA unexpected mediaState: " + mediaState.toString() + " videoState: " + videoState.toString());
        }
    }

    public void onSeekComplete(MediaPlayer p) {
        // SEEKING becomes PENDING and playback starts; UpdateAudio promotes PENDING to PLAYING
        // once the player reports it is playing.
        if (mediaIndex >= 0 && mediaState == MediaState.SEEKING) {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onSeekComplete DRAWLIST start MEDIA " + mediaIndex);
            mediaState = MediaState.PENDING;
            mediaPlayer.start();
        } else {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onSeekComplete MEDIA unexpected");
        }
    }

    /**
     * Only logs; the audio player never displays video.
     */
    public void onVideoSizeChanged(MediaPlayer p, int w, int h) {
        if (w > 0 && h > 0) {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onVideoSizeChanged MEDIA " + Integer.toString(w) + "," + Integer.toString(h));
        } else {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onVideoSizeChanged MEDIA no video");
        }
    }

    public boolean onInfo(MediaPlayer p, int what, int extra) {
        if (what == 1 && extra == 35) {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onInfo MEDIA PVMFInfoTrackDisable???");
        } else {
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onInfo MEDIA " + Integer.toString(what) + " " + Integer.toString(extra));
        }
        // Returning false leaves the info unhandled.
        return false;
    }

    // Called when the audio player reports an error
    public boolean onError(MediaPlayer p, int error, int extra) {
        switch (error) {
            // A dead media server invalidates the player, so a new one is built and the loaded
            // index is forgotten; returning true marks the error as handled.
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onError MEDIA MEDIA_ERROR_SERVER_DIED " + extra);
                allocateMediaPlayer();
                return true;
            default:
                WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onError MEDIA UNKNOWN ERROR  Error Code: " + Integer.toString(error) + " Extra Code: " + Integer.toString(extra));
                // Other errors reset the player and clear the entry's draw instruction; returning
                // false lets MediaPlayer call onCompletion, which then finds INACTIVE and only
                // logs.
                stopAudioPlay(mediaIndex,false);
                break;
        }
        return false;
    }
///////////////////////////////////////////////////////////////////////////////////////////
// Class Methods - Video Support ///////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////

    private int videoStart_last = 0;
    /**
     * Together with videoStart_last, these remember the last entry UpdateVideo loaded, so an
     * unchanged entry is not loaded again every pass.
     */
    private int videoFinish_last = 0;
    private int drawInstructionIndex_last = 0;
    private String drawListString_last = "";
    private String modifiedPath;

    public void LoadVideo(WelraNorVideo video){
        ResetVideoState(); // reset state when new video loads
        if (video.filename == null)
            return;

        videoPath = video.filename;
        modifiedPath = parentActivity.fixMediaFileLocation(videoPath, true);
        if (modifiedPath == null){
            return;
        }
        ResetVideoState();
        // Sets the frame-to-millisecond scale before any seek; 1000/30 gives about 33.33 ms per
        // frame.
        videoConversionScale = 1000.0f / videoRate;
        try{
            // play the movie file on the drawlist
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: DRAWLIST loading MEDIA VIDEO " + video.drawListIndex);
            // LOADING must be set before the path so VideoListener.onPrepared accepts the prepare
            // and goes on to StartVideo.
            videoState = MediaState.LOADING;

            videoView.setVideoPath(modifiedPath);

            currentVideo = video;
        }catch(Exception ex){
            // When setting the path throws, the view is re-initialised, a fresh VideoListener is
            // registered and the path is set again; the 500 ms sleep blocks the calling thread
            // before the view is started directly.
            videoView.init();

            VideoListener videoListener = new VideoListener();
            videoView.setOnErrorListener(videoListener);									// Video Error
            videoView.setOnPreparedListener(videoListener);								// Video has loaded
            videoView.setOnCompletionListener(videoListener);								// Video paused.

            videoState=MediaState.LOADING;
            try{
                videoView.setVideoPath(modifiedPath);
            }catch (Exception ex2){
                WelraNorLibrary.QWelraNorWriteLog(4,"Couldn't set path after returning from background.");
            }
            currentVideo = video;
            try{
                Thread.sleep(500);
            }catch (Exception ex3){
                WelraNorLibrary.QWelraNorWriteLog(4, "Sleep in LoadVideo was interrupted.");
            }

            videoView.start();
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update MEDIA VIDEO "+ex.toString());
        }
    }

    public void SeekVideo(WelraNorVideo video){
        // Converts the entry's start frame to milliseconds, e.g. frame 90 at about 33.33 ms per
        // frame gives 3000 ms.
        int videoStart = (int) (videoConversionScale * video.start);
        videoState = MediaState.SEEKING;
        if (videoView != null)
            videoView.seekTo(videoStart);
    }

    public void StopVideo(WelraNorVideo video){
        // A null video is ignored, so callers may pass currentVideo while nothing is loaded.
        if(videoView==null||video==null) return;

        videoView.setVisibility(View.INVISIBLE);
        videoView.stopPlayback();
        ResetVideoState();
        // Clearing the instruction to 0 takes the entry off the draw list, unlike PauseVideo,
        // which only sets start to -1.
        WelraNorLibrary.QWelraNorSetDrawListInstruction(video.drawListIndex, 0);
        WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.stopVideoPlay MEDIA VIDEO hide and stop");
        WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.stopVideoPlay MEDIA VIDEO " + video.drawListIndex + " cleared");
        UnMuteVideo();
    }

    public void UnMuteVideo() {
        // Loops rather than unmuting once so every mute counted by MuteVideo is undone.
        while (audioIsMuted>0) {
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.stopVideoPlay: unmute MEDIA");
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audioIsMuted--;
        }
    }

    public void PauseVideo(WelraNorVideo video){
        if(videoView==null) return;

        // videoState PAUSED is what VideoVisibilityCheckIntersection waits for before hiding the
        // view under overlapping drawing.
        videoView.pause();
        videoState=MediaState.PAUSED;

        // Hide this placeholder draw drawInstruction for a while
        WelraNorLibrary.QWelraNorSetDrawListStart(video.drawListIndex, -1); //-1 commands temporary hide
        WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.stopVideoPlay MEDIA VIDEO paused");

        UnMuteVideo();
    }


    /**
     * Called once per video entry in a pass; bumps videoCount so Update keeps the video, moves the
     * view to the entry's rectangle, then either tracks the current video or loads a new one.
     */
    public void UpdateVideo(int drawListIndex) {
        try {
            if (videoView != null) {
                videoCount++;
                int x = WelraNorLibrary.QWelraNorGetDrawListLeft(drawListIndex);
                // Only the top coordinate passes through the widget's control-to-screen mapping;
                // left, width and height are used as read.
                int y = widget.mapControlToScreen(WelraNorLibrary.QWelraNorGetDrawListTop(drawListIndex));
                int w = WelraNorLibrary.QWelraNorGetDrawListWidth(drawListIndex);
                int h = WelraNorLibrary.QWelraNorGetDrawListHeight(drawListIndex);

                followVideoRect(x, y, w, h);
                int start = WelraNorLibrary.QWelraNorGetDrawListStart(drawListIndex);
                int finish = WelraNorLibrary.QWelraNorGetDrawListFinish(drawListIndex);
                String filename = WelraNorLibrary.QWelraNorGetDrawListString(drawListIndex);
                WelraNorVideo video = new WelraNorVideo(filename, start, finish, drawListIndex);

                // When the entry matches the current video and the view is playing, it keeps
                // playing only while start and finish are non-negative and start has not passed
                // the current finish.
                if (currentVideo != null && video.equals(currentVideo)) {
                    if (videoView.isPlaying()) {
                        if (start >= 0 && finish >= 0 && start <= currentVideo.finish) { // It intersects with the still one
                            // A finish of 999999 plays to the end, so no position is written back
                            // and the widget just counts an image.
                            if (currentVideo.finish >= 999999) { // plays to the end
                                widget.IncrementImageCount();
                            } else {
                                // Writes the playing position back as the entry's start frame,
                                // e.g. 3000 ms / 33.33 gives frame 90.
                                start = (int) (videoView.getCurrentPosition() / videoConversionScale);
                                WelraNorLibrary.QWelraNorSetDrawListStart(currentVideo.drawListIndex, start);
                            }
                        } else {
                            // A stopped or out-of-range entry pauses the video, which sets the
                            // entry's start to -1.
                            PauseVideo(currentVideo);
                            widget.IncrementImageCount();
                        }
                    }
                } else {
                    int click_dragMode =  WelraNorLibrary.QWelraNorGetClickAndDrag();
                    // A new load happens when any of start, finish, index or filename differ from
                    // the last load, or whenever click-and-drag mode is not 1.
                    if (start != videoStart_last || finish != videoFinish_last || drawListIndex != drawInstructionIndex_last || (!filename.equals(drawListString_last)) || click_dragMode!=1) {
                        videoStart_last = start;
                        videoFinish_last = finish;
                        drawInstructionIndex_last = drawListIndex;
                        drawListString_last = filename;
                        LoadVideo(video);
                        // For a still with a positive finish, currentVideo becomes a copy with
                        // start and finish -1; StartVideo, when reached from onPrepared with this
                        // object, returns at its start < 0 check.
                        if (video.isStill() && video.finish > 0)
                            currentVideo = new WelraNorVideo(filename, -1, -1, drawListIndex);
                    }
                }
            } else {
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: DRAWLIST CAN'T PLAY MEDIA VIDEO " + drawListIndex);
                // Without a video view the entry cannot be shown, so its draw instruction is
                // cleared to 0.
                WelraNorLibrary.QWelraNorSetDrawListInstruction(drawListIndex, 0);
            }
        }catch(IllegalStateException ise){
            // A video view call made in the wrong player state is logged and the pass continues.
            Log.e("WelraNorMediaPlayer", "Tried to update video at inappropriate time.");
            ise.printStackTrace();
        }
    }

    /**
     * Reached from VideoListener.onPrepared; rejects a negative start or a start past finish, then
     * seeks, sets up still or moving playback, starts and shows the view, and counts an image.
     */
    private void StartVideo(WelraNorVideo video){
        if(videoView==null||video==null) return;
        if(video.start<0||video.start>video.finish) return;

        SeekVideo(video);
        if ( video.start<=video.finish) {
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: DRAWLIST start and show MEDIA VIDEO " + video.drawListIndex + " from " + convertToSMPTE(video.start, videoRate, videoFramesPerSecond) + " to " + convertToSMPTE(video.finish, videoRate, videoFramesPerSecond));
            // A still is muted and gets a full-screen thumbnail as its background; moving video
            // clears the background and undoes earlier mutes.
            if (video.isStill()) {
                MuteVideo();
                CreateStill();
            } else {
                videoView.setBackgroundResource(0);
                UnMuteVideo();
            }
            videoView.start();
            videoView.setVisibility(View.VISIBLE);
            // An empty rectangle from followVideoRect keeps the view hidden even though playback
            // has started.
            if (videoRect.isEmpty()){
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update MEDIA VIDEO invisible");
                videoView.setVisibility(View.INVISIBLE);
            }
            videoState = MediaState.PLAYING;
        }
        widget.IncrementImageCount();
    }

    public void MuteVideo() {
        // Mutes only when the audio player is neither seeking nor playing, so a still does not
        // silence running audio; each mute is counted for UnMuteVideo.
        if (mediaState!=MediaState.SEEKING && mediaState!=MediaState.PLAYING) {
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: mute MEDIA VIDEO");
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            audioIsMuted++;
        }
    }

    public void CreateStill() {
        // Uses modifiedPath from the last LoadVideo; setBackgroundDrawable before Jelly Bean,
        // setBackground from Jelly Bean until M, and no background is set from M on.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(modifiedPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        BitmapDrawable bd;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bd = new BitmapDrawable(parentActivity.getResources(), bm);
            if(videoView!=null) {
                videoView.setBackgroundDrawable(bd);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bd = new BitmapDrawable(parentActivity.getResources(), bm);
            if(videoView!=null) {
                videoView.setBackground(bd);
            }
        }
    }

    //*******************************AUDIO**********************************************
    public void UpdateAudio(int drawListIndex){
        // Rebuilds the player with the same listeners and volume as allocateMediaPlayer when focus
        // loss or DestroyMediaPlayer has left it null.
        if(mediaPlayer==null) { // If the mediaPlayer has been deleted - reset it
            mediaIndex=-1;
            mediaState=MediaState.INACTIVE;
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setVolume(1,1);
        }

        if(mediaPlayer!=null){
            // Marks audio as present in this pass so Update does not drop it.
            mediaCount++;

            int start = WelraNorLibrary.QWelraNorGetDrawListStart(drawListIndex);
            int finish = WelraNorLibrary.QWelraNorGetDrawListFinish(drawListIndex);

            // A changed finish resets the player and forgets the loaded entry so the new range
            // loads below; a finish of -1 keeps the previous audioFinish.
            if(finish!=audioFinish && finish!=-1) {
                mediaState = MediaState.PAUSED;
                mediaPlayer.reset();
                mediaIndex=-1;
                audioFinish = finish;
            }

            // Load the sector if it is not loaded yet and should play
            if (mediaIndex != drawListIndex && start >= 0 && start < audioFinish && !mediaPlayer.isPlaying()) {
                // Loading only happens when this entry is not the loaded one, its start lies in
                // [0, audioFinish) and nothing is playing.
                String underlying_path = WelraNorLibrary.QWelraNorGetDrawListString(drawListIndex);
                if (underlying_path != null) {
                    String mediaPath = parentActivity.fixMediaFileLocation(underlying_path, true);
                    if (mediaPath != null) {
                        // Resets the player so setDataSource is legal, with index -1 so no
                        // draw-list entry is touched.
                        stopAudioPlay(-1, false);
                        // Frame statistics are recomputed for the first path and for each new .mp3
                        // path; a non-MP3 path only returns at calculateMp3Stats' extension check.
                        if (mp3path == null || (mediaPath.endsWith(".mp3") && !mediaPath.equals(mp3path))) {
                            calculateMp3Stats(mediaPath);
                            mp3path = mediaPath;
                        }
                        WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: DRAWLIST loading MEDIA " + drawListIndex + " from " + convertToSMPTE(start, audioRate, 1000) + " to " + convertToSMPTE(audioFinish, audioRate, 1000));
                        WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.UpdateAudio: MP3 PATH: " + mediaPath);
                        try {
                            // mediaIndex and LOADING are set before prepareAsync so onPrepared's
                            // check passes.
                            mediaIndex = drawListIndex;
                            mediaState = MediaState.LOADING;
                            // Record the loaded sector range so playback time maps back to sectors
                            // later.
                            sectorLength=audioFinish-start;
                            mediaStart=start;
                            if (mediaPath.endsWith(".mp3")) {
                                // Only MP3 files are cut to a byte range. This relies on
                                // headerOffset, frameSize and frameTime from calculateMp3Stats of
                                // this file; an MP3 without them fails to load. Any other file is
                                // handed to the player whole.
                                if (frameTime <= 0) throw new IOException("no MPEG frame in " + mediaPath);
                                // Sectors become milliseconds at 75 per second, e.g. start 150
                                // gives 2000 ms and finish 300 gives 4000 ms.
                                double
                                        startTime = convertToMilliseconds(start, audioRate),
                                        finishTime = convertToMilliseconds(audioFinish, audioRate);

                                // At 128 kbps and 44100 Hz a frame lasts about 26.12 ms and holds
                                // about 417.96 bytes, so 2000 ms is about frame 76.56.
                                double
                                        startFrame = startTime / frameTime,
                                        finishFrame = finishTime / frameTime;

                                // Continuing the example, offset = 76.56 * 417.96 = 32000 bytes
                                // and length = 64000 - 32000 = 32000 bytes.
                                long
                                        offset = (long) ( startFrame * frameSize ),
                                        length = (long) ( finishFrame * frameSize ) - offset;
                                // The frame math counts from the first frame sync, so bytes before
                                // it are added back.
                                offset += headerOffset;

                                FileInputStream is = new FileInputStream(mediaPath);
                                try {
                                    // The player gets the descriptor with the byte range; the
                                    // stream is closed once setDataSource returns, even when it
                                    // throws.
                                    mediaPlayer.setDataSource(is.getFD(), offset, length);
                                } finally {
                                    is.close();
                                }
                            } else {
                                mediaPlayer.setDataSource(mediaPath);
                            }
                            // Returns at once; onPrepared later moves LOADING to PAUSED.
                            mediaPlayer.prepareAsync();
                        } catch (Exception ex) {
                            WelraNorUtilities.printExceptionToLog(ex);
                            // Moving start to audioFinish makes the start < audioFinish test fail
                            // on later passes, so a failed file is not reloaded every pass.
                            WelraNorLibrary.QWelraNorSetDrawListStart(drawListIndex, audioFinish);
                            stopAudioPlay(-1, false);
                        }
                    }
                }
            }

            // Only the loaded entry is monitored; other audio entries wait until this one is
            // stopped.
            if (mediaIndex == drawListIndex) {
                if (mediaPlayer.isPlaying()) {
                    if (start < 0){
                        // A negative start set by the engine pauses the audio, which resets the
                        // player and writes -1 back.
                        stopAudioPlay(mediaIndex, true);
                    } else {
                        if (mediaState==MediaState.PENDING)
                            mediaState=MediaState.PLAYING;
                        int currentTime = mediaPlayer.getCurrentPosition();
                        int playingLength = mediaPlayer.getDuration();

                        // Maps elapsed time onto the loaded sector range, e.g. 1000 of 2000 ms is
                        // 0.5, so with mediaStart 150 and sectorLength 150 the current sector is
                        // 225.
                        double proportionAlongTrack = ( (double) currentTime) / playingLength;

                        int currentSector = mediaStart + (int) (proportionAlongTrack * sectorLength );
                        // Progress is written only while before audioFinish; at or past it the
                        // entry is left as is and an overshoot is only logged.
                        if(currentSector<audioFinish){
                            WelraNorLibrary.QWelraNorSetDrawListStart(mediaIndex, currentSector);
                        }else {
                            if(currentSector>audioFinish) {
                                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: currentSector: "+currentSector+" finish: "+audioFinish+" mediaLength: "+playingLength+" currentTime: "+currentTime);
                            }
                        }
                    }
                }else{ // The player exists, but for some reason is not playing.
                    if (start >= 0 && start < audioFinish) { // The sector should still be active...
                        // PAUSED is set by onPrepared once loading ends; this is where loaded
                        // audio actually starts, after undoing every counted mute.
                        if ( mediaState == MediaState.PAUSED ) { // Start the player.
                            while ( audioIsMuted > 0 ) {
                                audioManager.setStreamMute( AudioManager.STREAM_MUSIC, false );
                                audioIsMuted--;
                            }
                            mediaState = MediaState.PLAYING;
                            mediaPlayer.start();
                        }
                    }
                }
            }
        }else{
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update: DRAWLIST CAN'T PLAY MEDIA " + drawListIndex);
            WelraNorLibrary.QWelraNorSetDrawListInstruction(drawListIndex, 0);
        }
    }


    //************************UTILITY METHODS*****************************************
    //*******************UTILITY METHODS**********************************************

    // If the video rectangle follows its control, make it so.
    private void followVideoRect(int x, int y, int w, int h){
        if(videoView==null) return;
        // An unchanged rectangle skips relayout and keeps the stored rectangle.
        if(videoRect!=null && x==videoRect.left && y==videoRect.top && x+w==videoRect.right && y+h==videoRect.bottom) return; // no change since last frame

        // A zero-size entry hides the view and parks its rectangle 4 pixels in from the right edge
        // and above the control area, e.g. presentWidth 800 and w 0 give x 796.
        if(w==0 || h==0) {
            videoView.setVisibility(View.INVISIBLE);
            x=presentWidth-w-4;
            y=presentHeight-controlHeight-h-4;
            if(videoRect!=null && x==videoRect.left && y==videoRect.top && x+w==videoRect.right && y+h==videoRect.bottom) return; // no change since last frame

            // A playing video is paused and the method returns before storing videoRect, so the
            // next call goes through this branch again.
            if (videoState == MediaState.PLAYING) {
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.followVideoRect MEDIA VIDEO hiding while playing is stopping");
                PauseVideo(currentVideo);
                return;
            } else {
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.followVideoRect MEDIA VIDEO hide but play");
            }
        }else{
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            if(lp!=null){
                // Control coordinates are scaled to view pixels and rounded by adding 0.5 before
                // truncation, e.g. x 101 at scale 1.5 gives 151.5 + 0.5 = 152.
                lp.setMargins((int) ((x * screenScale) + 0.5f),
                        (int) ((y * screenScale) + 0.5f), 0, 0);
                lp.width = (int) ((w * screenScale) + 0.5f);
                lp.height = (int) ((h * screenScale) + 0.5f);
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.followVideoRect MEDIA VIDEO move to [" + Integer.toString(x) + "," + Integer.toString(y) + "," + Integer.toString(w) + "," + Integer.toString(h)+"]");
                videoView.setLayoutParams(lp);
            }
            // The view is shown even when it has no layout params to resize.
            videoView.setVisibility(View.VISIBLE);
        }

        // Stored in unscaled control coordinates; StartVideo checks it for emptiness and
        // VideoVisibilityCheckIntersection tests overlap against it.
        videoRect=new Rect(x,y,x+w,y+h);
    }

    // End of the pass.  Check to see if anything is out of date and needs
    // to be modified.
    public void Update(){
        // Needs UpdateResetValues before the pass; a zero count means no video entry was handled,
        // so the current video is forgotten and its view hidden.
        if(videoView!=null){
            if( videoCount==0 && currentVideo!=null ){
                WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.Update DRAWLIST dropping MEDIA VIDEO " + currentVideo.drawListIndex);
                ResetVideoState();
                videoView.setVisibility(View.INVISIBLE);
                WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.Update entry MEDIA VIDEO wantVideoInvisible");
            }
        }

        // Loaded audio whose entry did not appear in this pass is reset without touching the draw
        // list.
        if(mediaCount==0 && mediaIndex>=0){
            WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.Update DRAWLIST dropping MEDIA " + mediaIndex);
            stopAudioPlay(-1, false);
        }
    }

    /**
     * Both branches reset the player and forget the loaded index; paused=true sets the entry's
     * start to -1 and state PAUSED, otherwise its instruction is cleared to 0 and state becomes
     * INACTIVE; index -1 skips the draw-list writes.
     */
    private void stopAudioPlay(int drawInstructionIndex, boolean paused){
        if (paused) {
            mediaState = MediaState.PAUSED;
            if(mediaPlayer!=null) mediaPlayer.reset();
            if(drawInstructionIndex>=0){
                WelraNorLibrary.QWelraNorSetDrawListStart(drawInstructionIndex, -1);
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.stopAudioPlay MEDIA paused");
            }
            mediaIndex=-1;
        } else {
            mediaState=MediaState.INACTIVE;
            if(mediaPlayer!=null) mediaPlayer.reset();
            if(drawInstructionIndex>=0){
                WelraNorLibrary.QWelraNorSetDrawListInstruction(drawInstructionIndex, 0);
                WelraNorLibrary.QWelraNorWriteLog(4, "WelraNorMediaPlayer.stopAudioPlay MEDIA stopped");
            }
            mediaIndex=-1;
        }
    }
//////////////////////////////////////////////////////////////////////////////////////////////
// Class Methods - Non Player ////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////
    public void ResetVideoState(){
        // Also undoes any counted mutes, so forgetting a still leaves the music stream unmuted.
        videoState=MediaState.INACTIVE;
        currentVideo=null;
        UnMuteVideo();
    }

    public void VideoVisibilityCheckIntersection(int x, int y, int w, int h){
        // Only a paused video is hidden when the given area, in control coordinates, overlaps its
        // stored rectangle.
        if(videoView!=null && videoState==MediaState.PAUSED && videoRect.intersects(x,y,x+w,y+h)){
            videoView.setVisibility(View.INVISIBLE);
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.Update PutScreen MEDIA VIDEO wantVideoInvisible");
        }
    }

    public void UpdateResetValues(){
        // Must run before a pass of UpdateVideo and UpdateAudio calls for Update's zero checks to
        // work.
        videoCount=0;
        mediaCount=0;
    }

    public void IncrementVideoCount(){videoCount++;}
    public void IncrementMediaCount(){mediaCount++;}

    /**
     * Shared by mediaState for audio and videoState for video.
     */
    private static enum MediaState {INACTIVE, LOADING, HIDDEN, PAUSED, SEEKING, PENDING, PLAYING};
//////////////////////////////////////////////////////////////////////////////////////////////
// Class Methods - Conversions ///////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////
    private String convertToSMPTE(int frame, int rate, int targetFramesPerSec){
        // Negative frames read as stopped and 999999 as playing to the end.
        if(frame<0) return "<stopped>";
        if(frame==999999) return "<end>";

        // Rescales to the target rate, e.g. audio sector 4530 at 75 per second with target 1000
        // gives 60400, so 60 seconds and 400 leave "1:0.400"; the fields are not zero-padded.
        int targetFrame=(int) ((frame*(float) targetFramesPerSec)/rate);
        int totalSeconds=targetFrame/targetFramesPerSec, hours, minutes, seconds, frames;
        frames=targetFrame-(totalSeconds*targetFramesPerSec);
        minutes=totalSeconds/60;
        seconds=totalSeconds-(minutes*60);
        hours=minutes/60;
        minutes=minutes-(hours*60);

        // Leading zero hours and minutes are dropped, e.g. video frame 3725 at 30 fps gives
        // "2:4.5".
        if(hours>0){
            return hours+":"+minutes+":"+seconds+"."+frames;
        }else{
            if(minutes>0){
                return minutes+":"+seconds+"."+frames;
            }else{
                return seconds+"."+frames;
            }
        }
    }

    private double convertToMilliseconds(int frame, int rate){
        // Negative frames map to 0 ms; otherwise e.g. 150 at rate 75 gives 2000 ms.
        if(frame<0) return 0D;
        return 1000D*(((double) frame) / rate);
    }

    /**
     * Finds the first MPEG audio frame header in the first 4096 bytes and sets headerOffset,
     * frameSize and frameTime from it. On any failure frameTime stays 0.
     */
    private void calculateMp3Stats(String filename) {
        // A non-MP3 path returns before frameTime is cleared, leaving any earlier statistics in
        // place.
        if (!filename.endsWith(".mp3")) {
            return;
        }
        // Cleared up front so any failure below leaves frameTime 0, which UpdateAudio's frameTime
        // <= 0 check rejects.
        frameTime = 0;

        File file = new File(filename);
        if (file.canRead()) {
            try {
                byte[] head = new byte[4096];
                FileInputStream is = new FileInputStream(file);
                // Requires a full 4096-byte read; a shorter read is logged as short and fails.
                if (is.read(head, 0, head.length) == head.length) {

                    // Scans for a 0xFF byte followed by a byte whose top four bits are set; the
                    // first match is taken as the frame header.
                    for (int i = 0; i < head.length - 4; i++) {
                        // Look for the frame sync bits
                        if ((head[i] & 0xFF) != 0xFF) {
                            continue;
                        }
                        if ((head[1 + i] & 0xF0) != 0xF0) {
                            continue;
                        }
                        // The stream is closed here because a match returns from inside the loop;
                        // the close after the loop covers the no-match path.
                        is.close();
                        headerOffset = i;

                        int layer = 3, bitrateOffset = 0, samplingRateOffset = 0, bitrate, samplingRate, paddings;
                        String result = "";

                        int[] bitrates = new int[]{
                                // Columns: V1L1, V1L2, V1L3, V2L1, V2L2, V2L3; rows: bitrate index
                                /* 0000 */  0,      0,      0,      0,      0,      0,
                                /* 0001 */  32,     32,     32,     32,     8,      8,
                                /* 0010 */  64,     48,     40,     48,     16,     16,
                                /* 0011 */  96,     56,     48,     56,     24,     24,
                                /* 0100 */  128,    64,     56,     64,     32,     32,
                                /* 0101 */  160,    80,     64,     80,     40,     40,
                                /* 0110 */  192,    96,     80,     96,     48,     48,
                                /* 0111 */  224,    112,    96,     112,    56,     56,
                                /* 1000 */  256,    128,    112,    128,    64,     64,
                                /* 1001 */  288,    160,    128,    144,    80,     80,
                                /* 1010 */  320,    192,    160,    160,    96,     96,
                                /* 1011 */  352,    224,    192,    176,    112,    112,
                                /* 1100 */  384,    256,    224,    192,    128,    128,
                                /* 1101 */  416,    320,    256,    224,    144,    144,
                                /* 1110 */  448,    384,    320,    256,    160,    160,
                                /* 1111 */  0,      0,      0,      0,      0,      0
                        };

                        int[] samplingRates = new int[] {44100, 22050, 48000, 24000, 32000, 16000, 0, 0};

                        // Bit 0x08 of the second header byte picks version 1 or 2; version 2 moves
                        // the bitrate column by 3 and the sampling-rate column by 1.
                        if ( (head[i + 1]&0x08) != 0 ) {
                            result += " MPEG Version 1";
                        } else {
                            result += " MPEG Version 2";
                            bitrateOffset += 3;
                            samplingRateOffset += 1;
                        }

                        // Layer 1, 2, or 3
                        switch (head[i + 1]&0x06){
                            // The layer bits add the column offset within the version's three
                            // columns; a reserved value sets layer 0, so frameSize and frameTime
                            // are never set and the load later fails.
                            case 0x02: result += " Layer III"; layer=3; bitrateOffset+=2; break;
                            case 0x04: result += " Layer II";  layer=2; bitrateOffset+=1; break;
                            case 0x06: result += " Layer I";   layer=1; bitrateOffset+=0; break;
                            default: result += " reserved"; layer=0;
                        }

                        if ( (head[1 + i] & 0x01) == 0 )
                            result += " 16-bit CRC"; //protected

                        // The bitrate index from the third byte's top four bits picks a row of
                        // six, e.g. version 1 Layer III (offset 2) with index 1001 reads position
                        // 2 + 9*6 = 56.
                        bitrate=bitrates[bitrateOffset+(((head[2 + i]&0xf0)>>4)*6)];
                        result += " "+bitrate + "kpbs";

                        // The sampling-rate index picks a pair of entries, one per version, e.g.
                        // index 0 reads position 0 for version 1 and 1 for version 2.
                        samplingRate=samplingRates[samplingRateOffset+(((head[2 + i]&0x0c)>>2)*2)];
                        result += " "+samplingRate + "Hz";

                        paddings=0;
                        if ( (head[2 + i] & 0x02) != 0 ) { // padded?
                            result += " padded";
                            paddings = 1;
                        }

                        // The channel mode is only logged and does not affect the frame math.
                        switch (head[3 + i]&0xC0){
                            case 0x40: result += " joint stereo";   break; //joint stereo
                            case 0x80: result += " dual channel";   break; //dual channel
                            case 0xC0: result += " mono";           break; //single channel
                            case 0x00: result += " stereo";              //stereo
                        }

                        WelraNorLibrary.QWelraNorWriteLog(4, "MEDIA MPEG " + filename);
                        WelraNorLibrary.QWelraNorWriteLog(4, "MEDIA"+result+" offset="+Integer.toString(i)+" header "+Integer.toString((int) head[i+0])+
                                ","+Integer.toString((int) head[i+1])+","+Integer.toString((int) head[i+2])+
                                ","+Integer.toString((int) head[i+3]));

                        // A padded first frame starts a walk over up to 10 headers from
                        // headerOffset; the first unpadded one sets paddings to 0 and ends the
                        // walk.
                        if (paddings==1) {
                            // Check whether the following frames are padded as well
                            byte []buffer =new byte[4];
                            FileInputStream fis=new FileInputStream(file);
                            if(fis.skip(headerOffset) == headerOffset ){
                                for(int j=0;j<10;j++){
                                    if(fis.read(buffer) != buffer.length){
                                        continue;
                                    }
                                    paddings = ( (buffer[2] & 0x02) != 0 ) ? 1 : 0; // padded?
                                    if( paddings==0 ){
                                        break;
                                    }
                                    int frameLength=0;
                                    switch (layer){
                                        default:
                                        case 0: break;
                                        // Frame length in whole bytes, e.g. Layer III at 128 kbps
                                        // and 44100 Hz padded is 417 + 1 = 418, so 414 bytes are
                                        // skipped after the 4-byte header.
                                        case 1: frameLength=((int) (bitrate * 12.0 * 1000.0 / samplingRate) + paddings) * 4; //slot size for level I is 32 bits
                                            break;
                                        case 2:
                                        case 3: frameLength=((int) (bitrate * 1000.0 * 144.0 / samplingRate)) + paddings; //slot size for level II and III 8  bit
                                            break;
                                    }
                                    long toBeSkipped=frameLength-4; //we already read 4 bytes
                                    if( fis.skip(toBeSkipped) != toBeSkipped ){
                                        break;
                                    }
                                }
                            }
                            fis.close();
                        }

                        if (paddings == 0) {
                            WelraNorLibrary.QWelraNorWriteLog(4, "calculateMp3Stats file is padded normally.");
                        } else {
                            WelraNorLibrary.QWelraNorWriteLog(4, "calculateMp3Stats file is padded entirely.");
                        }

                        // e.g. Layer III at 128 kbps and 44100 Hz gives frameSize 417.96 bytes and
                        // frameTime 1152000 / 44100 = 26.12 ms.
                        switch (layer){
                            case 1: // slot size for level I is 32 bits
                                frameSize = (bitrate * 12.0 * 1000.0 / samplingRate + paddings) * 4.0;
                                frameTime = 384000.0 / samplingRate;
                                break;
                            case 2:
                            case 3: // slot size for level II and III 8 bit
                                frameSize = bitrate * 1000.0 * 144.0 / samplingRate + paddings;
                                frameTime = 1152000.0 / samplingRate;
                                break;
                            default:
                                break;
                        }
                        if (paddings == 1) {
                            // When every checked frame was padded the size is truncated to whole
                            // bytes, e.g. 417.96 + 1 becomes 418.
                            frameSize = (long) frameSize;
                        }
                        return;
                    }
                    WelraNorLibrary.QWelraNorWriteLog(0, "calculateMp3Stats MEDIA FAILED bad sync " + filename);
                } else {
                    WelraNorLibrary.QWelraNorWriteLog(0, "calculateMp3Stats MEDIA FAILED short " + filename);
                }
                is.close();
            } catch (IOException e) {
                WelraNorLibrary.QWelraNorWriteLog(0, "calculateMp3Stats MEDIA FAILED cannot read " + filename + " " + e.toString());
            }
        } else {
            WelraNorLibrary.QWelraNorWriteLog(0, "calculateMp3Stats MEDIA FAILED cannot read " + filename);
        }
    }
//////////////////////////////////////////////////////////////////////////////////////////////
// AudioManager.OnAudioFocusChangeListener ///////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain rebuilds a released player or restores full volume after a duck; permanent loss
        // stops and releases it, leaving UpdateAudio to build a new one; a transient loss changes
        // nothing; a duck drops a playing player to 10% volume.
        switch(focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mediaPlayer==null) allocateMediaPlayer();
                else mediaPlayer.setVolume(1, 1);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if(mediaPlayer!=null){
                    if(mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer=null;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(mediaPlayer!=null){
                    if(mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer p) {
        // Only a completion while PLAYING counts; it pauses the entry, setting its start to -1 so
        // UpdateAudio will not restart it.
        if(mediaState==MediaState.PLAYING){
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onCompletion completed MEDIA " + mediaIndex);
            stopAudioPlay(mediaIndex,true);
        }else{
            WelraNorLibrary.QWelraNorWriteLog(5, "WelraNorMediaPlayer.onCompletion unexpected MEDIA " + mediaIndex);
        }
    }

    /**
     * Receives the video view's events so they drive videoState and currentVideo rather than the
     * audio state.
     */
    private class VideoListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        public boolean onError(MediaPlayer p, int error, int extra) {
            switch (error) {
                // A dead media server rebuilds the audio player through allocateMediaPlayer, which
                // also hides the video view and returns both states to INACTIVE.
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                    WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onError MEDIA MEDIA_ERROR_SERVER_DIED " + extra);
                    allocateMediaPlayer();
                    return true;
                }
                default: {
                    WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onError MEDIA UNKNOWN ERROR Unknown error" +
                            "error code:" + Integer.toString(error));
                    // Any other video error stops playback and clears the entry's draw
                    // instruction.
                    StopVideo(currentVideo);
                    break;
                }
            }
            return false;
        }

        public boolean onInfo(MediaPlayer p, int what, int extra) {
            if (what == 1 && extra == 35) {
                WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onInfo MEDIA PVMFInfoTrackDisable???");
            } else {
                WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onInfo MEDIA " + Integer.toString(what) + " " + Integer.toString(extra));
            }
            return false;
        }

        public void onCompletion(MediaPlayer p) {
            // End of a playing video pauses it, setting the entry's start to -1.
            if(videoState==MediaState.PLAYING){
                WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onCompletion completed MEDIA VIDEO " + currentVideo.drawListIndex);
                PauseVideo(currentVideo);
            }
        }

        public void onPrepared(MediaPlayer p) {
            // Needs both the LOADING set by LoadVideo and a current video; the PAUSED state is
            // replaced with PLAYING when StartVideo succeeds.
            if (videoState == MediaState.LOADING && currentVideo != null) {
                WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onPrepared loaded MEDIA VIDEO " + currentVideo.drawListIndex);
                videoState = MediaState.PAUSED;
                StartVideo(currentVideo);
            } else {
                WelraNorLibrary.QWelraNorWriteLog(5, "VideoListener.onPrepared MEDIA unexpected mediaState: " + mediaState.toString() + " videoState: " + videoState.toString());
            }
        }

    }
}
