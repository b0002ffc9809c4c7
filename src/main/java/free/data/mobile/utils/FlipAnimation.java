/*
 * Rotates a view about its vertical centre axis over 500 ms at linear speed, bringing the second
 * view to the front at the halfway point so it shows for the back half of the turn. Both views
 * shrink slightly near the start and grow back near the end. initialize must run before
 * applyTransformation because it sets the pivot and creates the camera.
 */
package free.data.mobile.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

	private View firstView, secondView;
	private Camera camera;
	private float pivotX, pivotY;
	/**
	 * While true, every angle is negated, so the turn runs the opposite way.
	 */
	private boolean reverse = true;
	
	public FlipAnimation(View firstView, View secondView) {
		this.firstView = firstView;
		this.secondView = secondView;
		
		setDuration(500);
		setFillAfter(false);
		setInterpolator(new LinearInterpolator());
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		
		// Integer division, so a width of 101 gives a pivot of 50.
		this.pivotX = width / 2;
		this.pivotY = height / 2;
		
		this.camera = new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float centerX = pivotX;
		float centerY = pivotY;
		
		// rotation in degrees, 0..180 over the animation
		float rotation = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);
		
		// Scale is 1 - t, so at t = 0.05 both views are at 0.95.
		if(interpolatedTime <= 0.05f) {
			firstView.setScaleX(1 - interpolatedTime);
			firstView.setScaleY(1 - interpolatedTime);
			secondView.setScaleX(1 - interpolatedTime);
			secondView.setScaleY(1 - interpolatedTime);
			
		}
		
		if(interpolatedTime >= 0.5f) {
			secondView.bringToFront();
			((View) secondView.getParent()).requestLayout();
            ((View) secondView.getParent()).invalidate();
			// Shifting back by 180 keeps the second view facing forward. For example, t = 0.75
			// gives 135 - 180 = -45.
			rotation -= 180;
		}
		
		if(interpolatedTime >= 0.95f) {
			// Scale equals t, rising from 0.95 to 1 at the end.
			firstView.setScaleX(interpolatedTime);
			firstView.setScaleY(interpolatedTime);
			secondView.setScaleX(interpolatedTime);
			secondView.setScaleY(interpolatedTime);
		}
		
		if(reverse)
			rotation = -rotation;
		
		Matrix matrix = transformation.getMatrix();
		
		camera.save();
		// Pushes the view back in proportion to the angle, with the most depth (180) near 90
		// degrees, so the edge-on view shrinks.
		camera.translate(0, 0, Math.abs(rotation) * 2);
		camera.getMatrix(matrix);
		camera.rotateY(rotation);
		// The second getMatrix overwrites the first, so the matrix holds the translation and
		// rotation together.
		camera.getMatrix(matrix);
		camera.restore();
		
		// Moves the rotation origin from the top-left to the view centre.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
	
}
