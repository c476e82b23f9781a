/*
 * Shows a panorama built from extras that buildArguments writes from a panorama block. onCreate
 * reads the field-of-view, limit and rotation values and applies them to a new panorama object. It
 * attaches face images when exactly six paths are given, then hands the result to the view before
 * using the view as content. Resume, pause, destroy and touch callbacks all go to that same view
 * object, so panoramaView must be created in onCreate before any of them run.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.panoramagl.e_2;
import com.panoramagl.g.c_2;
import com.panoramagl.q;
import com.panoramagl.r;

import java.util.ArrayList;

public class PanoramaActivity extends FragmentActivity {

	r panoramaView;
	
	public static Bundle buildArguments(PanoramaBlock block) {
		Bundle args = new Bundle();
		args.putInt("num-assets", block.getNumAssets());
		
		args.putFloat("initfov",block.getInitFov());
		args.putFloat("minfov",block.getMinFov());
		args.putFloat("maxfov",block.getMaxFov());
		args.putInt("rotatex",block.getRotateX());
		args.putInt("rotatey",block.getRotateY());
		args.putInt("downlimit",block.getDownLimit());
		args.putInt("uplimit",block.getUpLimit());
		args.putInt("leftlimit",block.getLeftLimit());
		args.putInt("rightlimit",block.getRightLimit());
		// getImagePaths must return an ArrayList, since any other List type makes this cast throw
		// ClassCastException.
		args.putStringArrayList("imagepaths", (ArrayList<String>) block.getImagePaths());
		args.putBoolean("usegyro", block.isUseGyro());
		
		return args;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		panoramaView = new r(this);
        panoramaView.a(R.layout.panorama_activity_fragment);
        panoramaView.I();
        
        // Create a pano to setup:
        e_2 panorama = new e_2();
        
        //Define parameters from extras:
        
        float initFOV = extras.getFloat("initfov");
	    // The field-of-view values are floats already. The limits and rotations below are stored
	    // as ints and widened.
	    float minFOV = extras.getFloat("minfov");
	    float maxFOV = extras.getFloat("maxfov");
	    
	    // An up limit of 60 becomes 60.0f. The 1.0f multiplication only forces float arithmetic
	    // and does not change the value.
	    float upLimit = 1.0f*extras.getInt("uplimit");
	    float downLimit = 1.0f*extras.getInt("downlimit");
	    float rightLimit = 1.0f*extras.getInt("rightlimit");
	    float leftLimit = 1.0f*extras.getInt("leftlimit");
	    
	    float rotateX = extras.getInt("rotatex"); 
	    float rotateY = extras.getInt("rotatey");
	    
	    panorama.e().b(initFOV);
        panorama.e().f(maxFOV);
        panorama.e().e(minFOV);
        panorama.e().r(upLimit);
        panorama.e().q(downLimit);
        panorama.e().t(rightLimit);
        panorama.e().s(leftLimit);
        // The same rotation pair is passed to two different calls, Y first and then X in both.
        panorama.e().b(rotateY,rotateX);
        
        panorama.e().c(rotateY, rotateX);
        
		// Only a list of 6 paths, one per cube face, passes this check. Paths are placed out of
		// order: indices 0, 2, 3, 1, 4, 5 fill slots 0 to 5. Keep this mapping when the path order
		// changes.
		if (extras.getStringArrayList("imagepaths").size() > 5 && extras.getStringArrayList("imagepaths").size() < 7) {
			panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(0)), false), 0);
        	panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(2)), false), 1);
        	panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(3)), false), 2);
        	panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(1)), false), 3);
        	panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(4)), false), 4);
        	panorama.a(new q(c_2.a(this,  extras.getStringArrayList("imagepaths").get(5)), false), 5);
		} 
        
        if (extras.getBoolean("usegyro")) {
            panoramaView.B(); // Activate gyroscope
        }
        
        //Once panorama is properly set, set it:
        panoramaView.a(panorama);
        setContentView(panoramaView.i());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.J();
	}
	
	@Override
	protected void onPause() {
		// The view call comes before super.onPause here, while onResume makes its call after
		// super.onResume, so the view's pause and resume sit inside the activity's own.
		panoramaView.K();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Called before super.onDestroy, so the view is handled while the activity is still being
		// torn down.
		panoramaView.H();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity's touch result is whatever the view returns for the event.
		return panoramaView.b(event);
	}

}
