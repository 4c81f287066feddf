/*
 * Single callback that receives a progress value as a plain int.
 */
package callback;

public interface ProgressListener {
    void onProgressChanged(int progress);
}
