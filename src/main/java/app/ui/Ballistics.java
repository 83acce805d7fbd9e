package app.ui;

public final class Ballistics
{
	/** Launch speed needed to cover the given distance at the given angle. */
	public static float launchSpeed(float distance, float angle)
	{
		// angle is in radians. Example: angle π/4 gives sin 1, so distance 10 gives sqrt(4) = 2.
		// When sin(2·angle) is zero or less, the result is infinite or NaN.
		return (float)Math.sqrt(distance * 0.4F / (float)Math.sin(angle * 2.0F));
	}

	/**
	 * Time at which a projectile of the given speed meets a target at the
	 * relative position (dx, dy) moving with velocity (vx, vy). Returns the
	 * smaller root if it is positive, otherwise the larger one, and 0 when
	 * there is no solution.
	 */
	public static float interceptTime(float speed, float dx, float dy, float vx, float vy)
	{
		// This solves |target + v·t| = speed·t as a quadratic in t.
		float a = vx * vx + vy * vy - speed * speed;
		float b = (vx * dx + vy * dy) * 2.0F;
		float c = dx * dx + dy * dy;
		float t1;
		float t2;
		if (Math.abs(a) < 1e-06)
		{
			// Linear case.
			if (Math.abs(b) < 1e-06)
			{
				return 0.0F;
			}
			// This is the root of b·t + c = 0.
			t1 = -c / b;
			t2 = t1;
		}
		else
		{
			float discriminant = b * b - 4.0F * a * c;
			if (discriminant < 0.0F)
			{
				return 0.0F;
			}
			float root = (float)Math.sqrt(discriminant);
			float denominator = a * 2.0F;
			float negB = -b;
			t2 = (negB + root) / denominator;
			t1 = (negB - root) / denominator;
		}
		float min = Math.min(t1, t2);
		float max = Math.max(t1, t2);
		if (min > 0.0F)
		{
			return min;
		}
		// The result can be negative when both roots are, and 0 also stands for no solution.
		return max;
	}
}
