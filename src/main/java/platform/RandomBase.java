package platform;

import kotlin.random.Random;

public class RandomBase {
    /** The base choice: Kotlin's default random. */
    public Random createRandom() {
        return Random.Default;
    }
}
