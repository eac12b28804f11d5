package fingerprint;

/**
 * The screen that shows a {@link FingerprintDialog}: told when the fingerprint has been recognised.
 */
public interface ResultListener {
    void disableFingerprint(int nothing);
}
