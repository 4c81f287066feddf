package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * Inclusive range: it yields start, start+step and so on, up to and including end. Iteration stops
 * at the last value that does not pass end. Example: (1, 7, 3) and (1, 8, 3) yield 1, 4, 7.
 */
public final class IntRangeIterator extends IntIterator {
    private boolean pending;
    private final int step;
    private final int end;
    private int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        if (step > 0) {
            if (start <= end) {
                pending = true;
            } else {
                pending = false;
            }
        }else{
            if (start >= end) {
                pending = true;
            } else {
                pending = false;
            }
        }
        // this.end is the last value reached: end less the part of the distance that no whole step covers.
        this.end = pending && step != 0 ? end - (int) (((long) end - start) % step) : end;
        // For an empty range, next is parked at end, so nextInt takes the end branch and throws.
        next = pending ? start : end;
    }

    @Override
    public boolean hasNext() {
        return pending;
    }

    @Override
    public int nextInt() {
        int value = next;
        // end is returned once. After that pending is false, and every later call throws.
        if (value == end) {
            if (!pending) {
                throw new NoSuchElementException();
            }
            pending = false;
        } else {
            next += step;
        }
        return value;
    }
}
