/*
 * Eases a movement velocity toward target forward and sideways speeds and turns it into a
 * per-frame 2D displacement. setSpeed only moves the targets, while setSpeedImmediately also jumps
 * the current speeds. EvalOffset steps the current speeds toward the targets, then rotates them by
 * the forward direction and scales the result by dt.
 */
package io.dranedex.viewer.android.engine;

import io.dranedex.viewer.android.engine.geometry.Point2D;

public class NaturalMovement {
	
	public void setSpeed(double forwardSpeed, double sidewaySpeed)
	{
		TargetSpeedForward = forwardSpeed;
		TargetSpeedSideway = sidewaySpeed;
	}
	
	public void setSpeedImmediately(double forwardSpeed, double sidewaySpeed)
	{
		TargetSpeedForward = CurrentSpeedForward = forwardSpeed;
		TargetSpeedSideway = CurrentSpeedSideway = sidewaySpeed;
	}
	
	double CurrentSpeedForward = 0;
	double TargetSpeedForward = 0;
	double CurrentSpeedSideway = 0;
	double TargetSpeedSideway = 0;
	
	double Acceleration = 5; // |v|/t
	
	public Point2D EvalOffset(Point2D OrthoForward, double dt)
	{
		double dx = TargetSpeedForward - CurrentSpeedForward;
		double dy = TargetSpeedSideway - CurrentSpeedSideway;
		// Both speeds move along the straight line toward the target pair, so they arrive
		// together; mm is 0 once the target is reached, which skips the division.
		double mm = Math.sqrt(dx * dx + dy * dy);
		
		if (mm > 0) 
		{
			dx /= mm;
			dy /= mm;
			
			// The clamp stops overshoot: with Acceleration 5, dt 0.1 and forward speed 0 heading
			// to 0.3, the step of 0.5 is cut to 0.3.
			if (CurrentSpeedForward < TargetSpeedForward)
				CurrentSpeedForward = Math.min(CurrentSpeedForward + dx * Acceleration * dt, TargetSpeedForward);
			else
				CurrentSpeedForward = Math.max(CurrentSpeedForward + dx * Acceleration * dt, TargetSpeedForward);
			if (CurrentSpeedSideway < TargetSpeedSideway)
				CurrentSpeedSideway = Math.min(CurrentSpeedSideway + dy * Acceleration * dt, TargetSpeedSideway);
			else
				CurrentSpeedSideway = Math.max(CurrentSpeedSideway + dy * Acceleration * dt, TargetSpeedSideway);
		}
	
		// Forward speed follows OrthoForward and sideways speed follows its perpendicular (Y, -X);
		// both are multiplied by dt to give a distance.
		return new Point2D(
				(OrthoForward.X * CurrentSpeedForward + OrthoForward.Y * CurrentSpeedSideway) * dt, 
				(OrthoForward.Y * CurrentSpeedForward - OrthoForward.X * CurrentSpeedSideway) * dt);
	}
}
