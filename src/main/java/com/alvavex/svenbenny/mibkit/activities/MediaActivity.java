/*
 * Plays one media item from intent extras in a video view, either fullscreen or as a sized view
 * that closes on a tap outside it. buildArguments packs a media block into the extras that
 * onCreate reads, so the key strings in both must stay identical. onPause, onResume and
 * onSaveInstanceState share playingBeforePause, so a clip that the activity paused itself is still
 * saved and resumed as playing.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.utils.FileUtils2;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaActivity extends FragmentActivity {

	private AlvaVexVideoView videoView;
	/**
	 * Set only by onPause when it pauses a playing video and cleared by onResume after restarting
	 * it, so each pause causes at most one automatic restart.
	 */
	private boolean playingBeforePause;
	
	/**
	 * Both callbacks return true, so gestureDetector.onTouchEvent reports true on the up event of
	 * a single tap. After a long press GestureDetector does not call onSingleTapUp, so that
	 * gesture never reaches finish().
	 */
	private class TapConsumer extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(final MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent event) {
			return true;
		}
	}
	private GestureDetector gestureDetector;
	
	public static Bundle buildArguments(MediaBlock mediaBlock) {
		Bundle args = new Bundle();
		args.putInt("height", mediaBlock.getHeight());
		args.putInt("width", mediaBlock.getWidth());
		args.putString("uri", mediaBlock.getUri().toString());
		args.putInt("mediatype", mediaBlock.getMediaType());
		args.putBoolean("hide-media-at-end", mediaBlock.isHideMediaAtEnd());
		args.putBoolean("repeat-media-at-end", mediaBlock.isRepeatMediaAtEnd());
		// Media type 2 always gets true, which onCreate turns into a black background. Every other
		// type gets false.
		args.putBoolean("fullscreen", mediaBlock.getMediaType() == 2);
		
		return args;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent. If inflation yields null, the activity returns with no
		// content and videoView stays null, which the later null checks allow for.
		final ViewGroup group = (ViewGroup) getLayoutInflater().inflate(R.layout.media_activity_fragment, null);
		if (group != null) {
			setContentView(group);
		} else {
			return;
		}
		// Stays true when there is no saved state, so a fresh launch starts playback at once.
		// Saved state replaces it with the recorded playing flag.
		boolean restorePlaying = true;
		setFinishOnTouchOutside(true);

		Bundle args = getIntent().getExtras();
		int mediatype = args.getInt("mediatype");
		int height = args.getInt("height");
		int width = args.getInt("width");
		String uri = args.getString("uri");
		final boolean hideAtEnd = args.getBoolean("hide-media-at-end");
		boolean repeatAtEnd = args.getBoolean("repeat-media-at-end");
		boolean fullscreen = args.getBoolean("fullscreen");
		
		if (fullscreen) {
			group.setBackgroundColor(Color.BLACK);
		}
		
		videoView = (AlvaVexVideoView) group.findViewById(R.id.mediaVideoView);
		videoView.setSource(Uri.parse(uri));
		videoView.setMediaController(new MediaController(this));
		videoView.setLooping(repeatAtEnd);
		// With hide-media-at-end set, the activity closes as soon as playback completes. Otherwise
		// completion changes nothing here.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (hideAtEnd) {
					finish();
				}
			}
		});
		
		if (mediatype == 1) {
			// Adjust layout parameters of the video view
			ViewGroup.LayoutParams params = videoView.getLayoutParams();
			// Width and height come straight from the block as pixel values, so 640 and 360 give a
			// 640 by 360 px view.
			params.width = width;
			params.height = height;
			videoView.setLayoutParams(params);
			
			gestureDetector = new GestureDetector(this,new TapConsumer());
			group.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;
					// only touches outside the video view are handled here
					if (FileUtils2.findTouchedView(group, event, AlvaVexVideoView.class, 0) == null) {
						// Returning true for the touch-down lets this listener receive the rest of
						// the gesture. Touches on the video view return false and reach the view
						// itself.
						consumed = true;
						// close dialog on regular touch, not on long touch
						if (gestureDetector.onTouchEvent(event)) {
							finish();
						} 
					}
					return consumed;
				}
			});
		}
		
		// Positions are in milliseconds. Saved 5000 with isPlaying false seeks to 5 s and stays
		// paused. Saved 0 with isPlaying false seeks on to 1 ms instead.
		if (savedInstanceState != null) {
			int currentPosition = savedInstanceState.getInt("currentPosition", 0);
			videoView.seekTo(currentPosition);
			restorePlaying = savedInstanceState.getBoolean("isPlaying", false);
			if (!restorePlaying && currentPosition == 0) {
				videoView.seekTo(1);
			}
		}
		if (restorePlaying) {
			videoView.start();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (videoView != null) {
			savedInstanceState.putInt("currentPosition", videoView.getCurrentPosition());
			// ORed with playingBeforePause because onPause may already have paused the video,
			// which makes isPlaying false even though it was playing.
			savedInstanceState.putBoolean("isPlaying", videoView.isPlaying() || playingBeforePause);
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so a playing clip is sought and started a second time with the same
        // values. A paused clip is left as onCreate set it.
        int currentPosition = savedInstanceState.getInt("currentPosition");
        boolean isPlaying = savedInstanceState.getBoolean("isPlaying");
        if (isPlaying && videoView!= null) {
	        videoView.seekTo(currentPosition);
	        videoView.start();
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( videoView != null && playingBeforePause) {
			playingBeforePause  = false;
			videoView.start();
		}
	}
	
	@Override
	protected void onPause() {
		// During a finish or a configuration change the video is not paused, so
		// onSaveInstanceState still sees isPlaying directly. playingBeforePause keeps its old
		// value then.
		if (!isFinishing() && !isChangingConfigurations()) {
			if ( videoView != null) {
				playingBeforePause = videoView.isPlaying();
				if (playingBeforePause) {
					videoView.pause();
				}
			} else {
				playingBeforePause = false;
			}
		}
		super.onPause();
	}
	

}
