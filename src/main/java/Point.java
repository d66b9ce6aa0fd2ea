/**
 * Mutable pair of ints; Ball.readVelocity fills one with a velocity.
 */
final class Point {
	public int x, y;
}
