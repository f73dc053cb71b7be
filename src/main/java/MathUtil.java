/**
 * Fixed-point helpers. Positions and speeds are 8.8 fixed point (256 is one pixel), angles are
 * degrees in 8.8 (a full turn is 360 << 8), and sin and cos return 8.8 values (256 is 1.0).
 */
public final class MathUtil {

	private MathUtil() {
	}

	public static int toInt(int value) {
		return value >> 8;
	}

	// 1 and 500 give 1.5, or 384.
	public static int toFixed(int whole, int thousandths) {
		return (whole << 8) + (thousandths << 8) / 1000;
	}

	public static int scale(int value) {
		return value << 8;
	}

	public static int scaleFraction(int value, int length) {
		return (value << 8) / length;
	}

	public static int multiply(int a, int b) {
		return (int) (((long) a * b) >> 8);
	}

	// a / b as an 8.8 value, computed in long so a large a does not overflow.
	public static int mulDiv(int a, int b) {
		return (int) (((long) a << 8) / b);
	}

	public static int sin(int angle) {
		return round(Math.sin(Math.toRadians(angle / 256.0)) * 256);
	}

	public static int cos(int angle) {
		return round(Math.cos(Math.toRadians(angle / 256.0)) * 256);
	}

	/**
	 * The direction of (x, y) in 8.8 degrees, from -90 up to 270: a positive x gives -90..90 and a
	 * negative x 90..270, so a window around either 0 or 180 never wraps.
	 */
	public static int angle(int y, int x) {
		if (x == 0) {
			return y > 0 ? 90 << 8 : y < 0 ? -90 << 8 : 0;
		}
		double degrees = Math.toDegrees(atan((double) y / x));
		return round((x < 0 ? degrees + 180 : degrees) * 256);
	}

	// CLDC has no atan: reduce to |t| <= 1, halve the angle twice, then sum the series.
	private static double atan(double t) {
		if (t > 1 || t < -1) {
			return (t > 0 ? Math.PI / 2 : -Math.PI / 2) - atan(1 / t);
		}
		for (int i = 0; i < 2; i++) {
			t = t / (1 + Math.sqrt(1 + t * t));
		}
		double t2 = t * t, term = t, sum = 0;
		for (int n = 1; n < 16; n += 2) {
			sum += term / n;
			term *= -t2;
		}
		return sum * 4;
	}

	// The square root of an 8.8 value, as an 8.8 value.
	public static int sqrt(int value) {
		return (int) Math.sqrt(value * 256.0);
	}

	public static int[] vector(int x2, int y2, int x1, int y1) {
		return new int[] { x2 - x1, y2 - y1 };
	}

	public static int cross(int[] a, int[] b) {
		return a[0] * b[1] - a[1] * b[0];
	}

	private static int round(double value) {
		return (int) Math.floor(value + 0.5);
	}
}
