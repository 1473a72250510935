/*
 * Computes a file's MD5 as a hex string by streaming all its bytes through a digesting stream.
 */
package tv.athena.plugin.util

import java.security.DigestInputStream
import java.security.MessageDigest

class DigestUtils {

    static String generateMD5(File file) {
        return file.withInputStream {
            new DigestInputStream(it, MessageDigest.getInstance('MD5')).withStream {
                // Reading each byte feeds the digest; the bytes themselves are discarded.
                it.eachByte {}
                it.messageDigest.digest().encodeHex() as String
            }
        }
    }
}
