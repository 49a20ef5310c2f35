/*
 * Builds request identifiers and signatures with HMAC-SHA256 under a fixed key and a tag taken
 * from the app's signing certificate. init() must succeed first; until then, id() and sign() use
 * the tag's initial contents. id() hides the tag in a 16-byte value by masking it with an HMAC of
 * a random nonce. sign() derives a subkey from the tag, authenticates the method and path, and
 * returns the nonce and a truncated MAC as hex. All state is static and shared, and tag is
 * volatile so a value set by init() on one thread is seen by the others.
 */
package app.fendenix.vpn.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

public final class Trace {
    public static final int $stable = 0;
    public static final Trace INSTANCE = new Trace();
    // HMAC key (placeholder)
    private static final byte[] key = new byte[32];
    /**
     * Written only by init() and read by id() and sign(); the array is replaced whole, never
     * mutated, which volatile publication relies on.
     */
    private static volatile byte[] tag = new byte[8];
    /**
     * One generator shared by both methods for their 8-byte nonces.
     */
    private static final SecureRandom rnd = new SecureRandom();

    private Trace() {
    }

    private static byte[] hmac(byte[] k, byte[] msg) throws InvalidKeyException, NoSuchAlgorithmException {
        // A new Mac on each call keeps this method free of shared mutable state between threads.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        byte[] result = mac.doFinal(msg);
        Intrinsics.checkNotNullExpressionValue(result, "doFinal(...)");
        return result;
    }

    private static final CharSequence hexByteForId(byte b) {
        Object[] args = Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1);
        // Two lowercase hex digits per byte; a negative byte such as -1 becomes "ff" because %x
        // formats a Byte as unsigned.
        return String.format("%02x", args);
    }

    private static final CharSequence hexByteForSign(byte b) {
        Object[] args = Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1);
        return String.format("%02x", args);
    }

    private static final CharSequence hexByteForSignTag(byte b) {
        Object[] args = Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1);
        return String.format("%02x", args);
    }

    public static String id() throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] nonce = new byte[8];
        Trace.rnd.nextBytes(nonce);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] macBytes = mac.doFinal(nonce);
        // 16 bytes in, 32 hex characters out.
        byte[] idBytes = new byte[16];

        // nonce, followed by the signing tag masked with the nonce's HMAC
        for (int i = 0; i < 8; ++i) {
            idBytes[i] = nonce[i];
            // Only the first 8 of the 32 MAC bytes are used, one per tag byte. Example: tag byte
            // 0x12 with MAC byte 0x34 gives 0x26, and XOR with 0x34 again gives back 0x12, so
            // anyone holding the key and nonce can unmask the tag.
            idBytes[i + 8] = (byte)(Trace.tag[i] ^ macBytes[i]);
        }

        StringBuilder sb = new StringBuilder("");
        int i = 0;

        for (byte b : idBytes) {
            if (i + 1 > 1) {
                sb.append("");
            }

            ++i;
            sb.append(Trace.hexByteForId(b));
        }

        sb.append("");
        return sb.toString();
    }

    // Derives the tag from the first 8 bytes of the SHA-256 of the app's signing certificate.
    public static void init(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        try {
            PackageManager pm = ctx.getPackageManager();
            byte[] certBytes;
            // GET_SIGNING_CERTIFICATES needs API 28; older releases take GET_SIGNATURES. Only the
            // first signer is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                Intrinsics.checkNotNull(signingInfo);
                certBytes = signingInfo.getApkContentsSigners()[0].toByteArray();
            } else {
                Signature[] sigs = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                Intrinsics.checkNotNull(sigs);
                certBytes = sigs[0].toByteArray();
            }

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certBytes);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            // Keeps the first 8 of the 32 digest bytes, matching the tag length that id() reads at
            // indices 0 to 7.
            byte[] newTag = Arrays.copyOf(digest, 8);
            Intrinsics.checkNotNullExpressionValue(newTag, "copyOf(...)");
            // Assigned only after every step has succeeded, so a failure never leaves a half-built
            // tag in place.
            Trace.tag = newTag;
        } catch (Throwable e) {
            // Any failure, including a missing signer, is wrapped as a failed Result and leaves the previous
            // tag unchanged.
            kotlin.ResultKt.createFailure(e);
        }
    }

    public static String sign(String method, String path) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(path, "path");
        byte[] nonce = new byte[8];
        Trace.rnd.nextBytes(nonce);
        // The subkey depends on the tag, so signatures change with the signing certificate that
        // init() read.
        byte[] subKey = hmac(Trace.key, Trace.tag);
        // Signed text is the method, a newline, '/', then path up to its first '?'.
        String signStr = method + "\n" + '/' + kotlin.text.StringsKt.substringBefore(path, '?', path);
        Charset charset = kotlin.text.Charsets.UTF_8;
        byte[] signStrBytes = signStr.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(signStrBytes, "getBytes(...)");
        int length = signStrBytes.length;
        // The message is the 8 nonce bytes followed by the UTF-8 text; copyOf pads with zeros,
        // which arraycopy then overwrites. Example: path "v1/me?x=1" gives "GET\n/v1/me", 10
        // bytes, for an 18-byte message.
        byte[] fullBytes = Arrays.copyOf(nonce, 8 + length);
        System.arraycopy(signStrBytes, 0, fullBytes, 8, length);
        Intrinsics.checkNotNull(fullBytes);
        byte[] mac = hmac(subKey, fullBytes);
        StringBuilder sb = new StringBuilder("");
        int i = 0;

        for (byte b : nonce) {
            if (i + 1 > 1) {
                sb.append("");
            }

            ++i;
            sb.append(hexByteForSign(b));
        }

        sb.append("");
        String sNonce = sb.toString();
        // The MAC is cut to its first 16 bytes.
        byte[] tag16 = Arrays.copyOf(mac, 16);
        Intrinsics.checkNotNullExpressionValue(tag16, "copyOf(...)");
        sb = new StringBuilder("");
        i = 0;

        for (byte b : tag16) {
            if (i + 1 > 1) {
                sb.append("");
            }

            ++i;
            sb.append(hexByteForSignTag(b));
        }

        sb.append("");
        String sTag = sb.toString();
        // The result is 16 hex characters of nonce followed by 32 of MAC, 48 in all; the fixed
        // lengths let the two parts be split at character 16.
        return sNonce + sTag;
    }
}
