/*
 * Static helpers for data classes: hash-combining steps, string concatenation, map filling,
 * resource closing, JSON request bodies, and parsing of spread and unit names into integer codes.
 * The hash helpers can be chained, each adding one field's hash to a running result and
 * multiplying. The close helpers stop an ExecutorService by shutting it down and then waiting. No
 * helper keeps state between calls.
 */
package app.fendenix.vpn.data;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class DataHelpers {
    public static int hashCombineFloat(float value, int result, int multiplier) {
        // One step of a running hash: add the field's hash, then scale. Example: a field hash of
        // 5, result 3 and multiplier 31 give (5 + 3) * 31 = 248; overflow wraps silently, as in
        // all int arithmetic.
        return ((Float.hashCode(value) + result) * multiplier);
    }
    public static int hashCombineInt(int value, int result, int multiplier) {
        return ((Integer.hashCode(value) + result) * multiplier);
    }
    public static int hashCombineLong(int result, int multiplier, long value) {
        return ((Long.hashCode(value) + result) * multiplier);
    }
    public static int hashCombineString(int result, int multiplier, String value) {
        // value must be non-null; a null string throws NullPointerException from hashCode().
        return ((value.hashCode() + result) * multiplier);
    }
    public static int hashCombineObject(int result, int multiplier, Object value) {
        return ((value.hashCode() + result) * multiplier);
    }
    public static int hashCombineBoolean(int result, int multiplier, boolean value) {
        return ((Boolean.hashCode(value) + result) * multiplier);
    }
    /**
     * The prefix comes first despite the parameter order: (7, "id") gives "id7".
     */
    public static String concatIntSuffix(int value, String prefix) {
        return new StringBuilder(prefix)
                .append(value)
                .toString();
    }
    public static String concatStringIntSuffix(String prefix, int value, String suffix) {
        return new StringBuilder(prefix)
                .append(value)
                .append(suffix)
                .toString();
    }
    public static String concatThreeStrings(String prefix, String middle, String suffix) {
        return new StringBuilder(prefix)
                .append(middle)
                .append(suffix)
                .toString();
    }
    /**
     * Appends into the caller's builder, so the builder is changed in place as well as turned into
     * the returned string.
     */
    public static String appendFloatChar(StringBuilder builder, float value, char suffix) {
        return String.valueOf(builder.append(value).append(suffix));
    }
    public static String appendIntChar(StringBuilder builder, int value, char suffix) {
        return String.valueOf(builder.append(value).append(suffix));
    }
    public static String appendStringChar(StringBuilder builder, String value, char suffix) {
        return String.valueOf(builder.append(value).append(suffix));
    }
    public static String appendTwoStrings(StringBuilder builder, String value, String suffix) {
        return String.valueOf(builder.append(value).append(suffix));
    }
    public static StringBuilder newBuilderIntSuffix(String prefix, int value, String suffix) {
        return new StringBuilder(prefix)
                .append(value)
                .append(suffix);
    }
    /**
     * Both ints are boxed as Integer; if key2 equals key, the second value overwrites the first.
     */
    public static void putTwoEntries(int value, HashMap map, String key, int value2, String key2) {
        map.put(key, value);
        map.put(key2, value2);
    }
    /**
     * Closes or releases the argument according to its runtime type; a null argument fails every
     * instanceof test and ends in IllegalArgumentException.
     */
    public static void closeResource(AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
            return;
        } else if (autoCloseable instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) autoCloseable;
            // The common pool is left running because it is shared across the whole process.
            if (executorService != ForkJoinPool.commonPool()) {
                boolean terminated = executorService.isTerminated();
                if (!terminated) {
                    // shutdown() lets queued tasks finish, and the loop then waits in one-day
                    // slices until termination is reported.
                    executorService.shutdown();
                    boolean interrupted = false;
                    // wait for termination; the first interrupt forces shutdown, the flag is restored afterwards
                    while (!terminated) {
                        try {
                            terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }

                    if (interrupted) {
                        // Restores the interrupt status that the catch swallowed, so callers
                        // further up can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return;

        } else if (autoCloseable instanceof TypedArray) {
            ((TypedArray) autoCloseable).recycle();
            return;
        } else if (autoCloseable instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) autoCloseable).release();
            return;
        } else if (autoCloseable instanceof MediaDrm) {
            ((MediaDrm) autoCloseable).release();
            return;
        }
            else {
            throw new IllegalArgumentException();
        }
    }
    // Encodes the string with the JSON media type's charset (UTF-8 unless it names one) and attaches it to the request builder.
    public static void setJsonBody(String json, Request.Builder requestBuilder, String method) {
        MediaType mediaType = Api.jsonType;
        Charset charset = StandardCharsets.UTF_8;
        if (mediaType != null) {
            Charset declared = mediaType.charset(null);
            if (declared == null) {
                // With no charset declared, the type is parsed again with an explicit UTF-8
                // parameter, so it names the encoding actually used for the bytes.
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = MediaType.get(withCharset);
                } catch (IllegalArgumentException e) {
                    // an unparsable media type leaves the body without one
                }
            } else {
                charset = declared;
            }
        }

        byte[] bytes = json.getBytes(charset);
        // The whole byte array, from offset 0 to its length, becomes the body for the given HTTP
        // method.
        requestBuilder.method(method, RequestBody.create(bytes, mediaType, 0, bytes.length));
    }
    /**
     * Uses the same shutdown logic as closeResource, but any throwable, checked or not, escapes
     * unwrapped through rethrowUnchecked, so the method declares no checked exception.
     */
    public static void closeWithRethrow(AutoCloseable resource) {
        try {
            if (resource instanceof AutoCloseable) {
                resource.close();
                return;
            } else if (resource instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) resource;
                if (executorService != ForkJoinPool.commonPool()) {
                    boolean terminated = executorService.isTerminated();
                    if (!terminated) {
                        executorService.shutdown();
                        boolean interrupted = false;
                        while (!terminated) {
                            try {
                                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                            } catch (InterruptedException e) {
                                if (!interrupted) {
                                    executorService.shutdownNow();
                                    interrupted = true;
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                return;
            } else {
                throw new IllegalArgumentException();
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }
    /**
     * Maps pad to 1, reflect to 2 and repeat to 3. Matching is case-sensitive, so "Pad" throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static int parseSpreadMethod(String name) {
        if (name == null)
            throw new NullPointerException ("Name is null");
        if (name.equals("pad"))
            return  1;
        if (name.equals("reflect"))
            return 2;
        if (name.equals("repeat"))
            return 3;
        throw new IllegalArgumentException ("No enum constant com.caverock.androidsvg.SVG.GradientSpread."+ name);
    }
    /**
     * Codes run from 1 for "px" to 9 for "percent" in the order checked; matching is exact and
     * case-sensitive, and any other name throws.
     */
    public static int parseUnit(String name) {
        if (name == null)
            throw new NullPointerException ("Name is null");
        if (name.equals("px"))
            return 1;
        if (name.equals("em"))
            return 2;
        if (name.equals("ex"))
            return 3;
        if (name.equals("in"))
            return 4;
        if (name.equals("cm"))
            return 5;
        if (name.equals("mm"))
            return 6;
        if (name.equals("pt"))
            return 7;
        if (name.equals("pc"))
            return 8;
        if (name.equals("percent"))
            return 9;
        throw new IllegalArgumentException ("No enum constant com.caverock.androidsvg.SVG.Unit."+ name);
    }
    /**
     * The generic cast is erased at runtime, so a checked throwable can be thrown without being
     * declared. The RuntimeException return type only lets callers write throw before the call,
     * which never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
