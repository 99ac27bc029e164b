/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex digits.
 */
package app.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hasher {

    public static String md5Hex(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte[] hash = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF makes negative bytes positive; e.g. byte -1 gives "ff", while
                // 10 gives "a", which is padded to "0a".
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable.
        return "----";
    }
}
