/*
 * Holds one x,y sample as an immutable value whose equality and hash use both coordinates, so
 * samples can be compared or used as keys; its text form is one indented line.
 */
package com.garrafen.proscript;

/**
 * One sample point of an {@link ErrorCorrectionTable}.
 */
public class ErrorCorrectionSample {
	private final int x;
	private final int y;

	public ErrorCorrectionSample(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ErrorCorrectionSample))
			return false;
		ErrorCorrectionSample s = (ErrorCorrectionSample)o;
		return x == s.x && y == s.y;
	}

	@Override
	public int hashCode() {
		// Equal samples always hash alike, but distinct ones can collide: (1, 2) and (0, 55) both
		// give 55, and equals() still tells them apart.
		return 53 * x + y;
	}

	@Override
	public String toString() {
		return "   sample: " + x + ", " + y + "\n";
	}
}
