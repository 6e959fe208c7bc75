/*
 * Wraps one lazily created MediaPlayer in a TextureView. setVideoPath creates or resets the player
 * and prepares it asynchronously, while the texture callbacks attach and detach a Surface as the
 * view's texture comes and goes. The listeners and the surface are kept in fields, so each new
 * player made by init gets them back whichever came first. While no player exists, the control
 * methods do nothing or return idle values.
 */
package com.welranor.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * The video view of the present screen: a TextureView that plays one file through
 * android.media.MediaPlayer. The player is loaded as soon as the path is set, so it prepares
 * before any surface exists; the surface is handed to it once the texture is available.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
	/**
	 * Null before the first init or setVideoPath and after release; every control method checks it
	 * before use.
	 */
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * Kept here as well as on the player so that init can hand them to each new player.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	/**
	 * Makes a fresh player carrying the listeners already given.
	 */
	public void init() {
		// Releases any earlier player first, so a repeated init never leaves an old one holding
		// its resources.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(onPreparedListener);
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
		// The texture may already be available when the player is replaced; without this the new
		// player would have no surface to draw on.
		if (surface != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	public void setVideoPath(String path) throws IOException {
		if (mediaPlayer == null) {
			init();
		}
		// reset returns a used player to the idle state, where setDataSource is allowed; start
		// should only follow the prepared listener's call.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepareAsync();
	}

	public void start() {
		if (mediaPlayer != null) mediaPlayer.start();
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
	}

	public void seekTo(int milliseconds) {
		if (mediaPlayer != null) mediaPlayer.seekTo(milliseconds);
	}

	public void stopPlayback() {
		// reset rather than stop, so the same player can take the next path without release and
		// init.
		if (mediaPlayer != null) mediaPlayer.reset();
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return (mediaPlayer == null) ? 0 : mediaPlayer.getCurrentPosition();
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Cleared so later calls do nothing and the next setVideoPath builds a fresh player.
			mediaPlayer = null;
		}
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
		if (mediaPlayer != null) mediaPlayer.setOnPreparedListener(listener);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
		if (mediaPlayer != null) mediaPlayer.setOnCompletionListener(listener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
		if (mediaPlayer != null) mediaPlayer.setOnErrorListener(listener);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		surface = new Surface(texture);
		if (mediaPlayer != null) mediaPlayer.setSurface(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// Detaches the player before the surface is released, so it never renders into a released
		// surface.
		if (mediaPlayer != null) mediaPlayer.setSurface(null);
		surface.release();
		surface = null;
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
