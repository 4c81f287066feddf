/*
 * Bridges Kotlin's Random API to a platform java.util.Random that subclasses supply through
 * javaRandom; nextDouble and both nextInt forms delegate straight to it, and nextBits builds on
 * one full int draw.
 */
package app.random;

import kotlin.random.Random;

public abstract class RandomAdapter extends Random {

	@Override
	public int nextBits(final int bitCount) {
		return RandomBits.boundedBits(this.javaRandom().nextInt(), bitCount);
	}

	@Override
	public double nextDouble() {
		return this.javaRandom().nextDouble();
	}

	@Override
	public int nextInt() {
		return this.javaRandom().nextInt();
	}

	@Override
	public int nextInt(final int until) {
		return this.javaRandom().nextInt(until);
	}

	/** Platform random that all values are drawn from. */
	public abstract java.util.Random javaRandom();

}
