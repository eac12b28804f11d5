package fendevia.dorsatia.es.relojlaboral;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class provides functionality to obtain the signature hashes of an Android application.
 */
public class SignatureHasher extends ContextWrapper {
    /**
     * Tag used for all log lines of this class.
     */
    public static final String TAG = "e";

    /**
     * Constructs a new {@code SignatureHasher} instance associated with the specified base context.
     *
     * @param base The base context.
     */
    public SignatureHasher(Context base) {
        super(base);
    }

    /**
     * Computes a SHA-256 based hash for a package name and its associated signature
     * and stores it in {@link CommonUtils#appSignatureHash}.
     *
     * @param packageName The package name.
     * @param signature   The signature.
     * @return The first 11 characters of the Base64 encoding of the first 9 digest bytes,
     * or {@code null} if SHA-256 is not available.
     */
    private static String computeHash(String packageName, String signature) {
        // Package name and signature are joined with one space before hashing, so the same pair
        // always gives the same hash.
        String buffer = packageName + " " + signature;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(buffer.getBytes(StandardCharsets.UTF_8));
            // Only the first 9 bytes of the digest are kept; 9 bytes encode to exactly 12 Base64
            // characters, and 11 are kept.
            byte[] digest = Arrays.copyOfRange(md.digest(), 0, 9);
            String base64Hash = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
            // Side effect: the hash is also stored in a shared static, so the last signature
            // processed decides its value.
            CommonUtils.appSignatureHash = base64Hash.substring(0, 11);
            String hash = CommonUtils.appSignatureHash;
            Log.d(TAG, String.format("pkg: %s -- hash: %s", packageName, hash));
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "hash:NoSuchAlgorithm", e);
        }
        return null;
    }


    /**
     * Retrieves the signature hashes of the application.
     *
     * @return An {@link java.util.ArrayList} containing the signature hashes as strings, or an empty {@link java.util.ArrayList}
     * if no signatures are found or an error occurs during the retrieval process.
     */
    public ArrayList<String> getSignatureHashes() {
        ArrayList<String> ret = new ArrayList<>();
        try {
            String currentPkg = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    currentPkg,
                    PackageManager.GET_SIGNATURES
            );
            // GET_SIGNATURES returns one entry per signing certificate, and each one gets a hash. An
            // unsigned package has none; the SMS then carries no hash.
            for (Signature signature : packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures) {
                String hash = computeHash(currentPkg, signature.toCharsString());
                if (hash != null) {
                    ret.add(hash);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package to obtain hash.",
                    e);
        }
        return ret;
    }
}
