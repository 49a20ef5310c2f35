package app.fendenix.vpn.data;

import a1.o_2;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import c5.k2_2;

import d2.i_2;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import l1.r_2;

import o2.m0_2;

import o4.p_2;

import org.xml.sax.Attributes;

import s0.s_2;

import u3.v_2;

import u5.j_2;

import w6.q_2;
import w6.u_2;

public abstract class DataHelpers {
    /**
     * Each combiner computes (hash(value) + result) * multiplier with int wraparound. Example:
     * hashCombineInt(5, 0, 31) = 155.
     */
    public static int hashCombineFloat(float value, int result, int multiplier) {
        return ((Float.hashCode(value) + result) * multiplier);
    }
    public static int hashCombineInt(int value, int result, int multiplier) {
        return ((Integer.hashCode(value) + result) * multiplier);
    }
    public static int hashCombineLong(int result, int multiplier, long value) {
        return ((Long.hashCode(value) + result) * multiplier);
    }
    /**
     * value must be non-null; its hashCode is called directly.
     */
    public static int hashCombineString(int result, int multiplier, String value) {
        return ((value.hashCode() + result) * multiplier);
    }
    public static int hashCombineObject(int result, int multiplier, m0_2 value) {
        return ((value.hashCode() + result) * multiplier);
    }
    public static int hashCombineBoolean(int result, int multiplier, boolean value) {
        return ((Boolean.hashCode(value) + result) * multiplier);
    }
    /**
     * Maps the attribute's local name through k2_2.a and returns that constant's ordinal.
     */
    public static int localNameOrdinal(Attributes attributes, int index) {
        return k2_2.a(attributes.getLocalName(index)).ordinal();
    }
    public static e5.f_2 createChecked(String name) {
        a2.a_2.c(name);
        return new e5.f_2(0);
    }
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
    public static void putTwoEntries(int value, HashMap map, String key, int value2, String key2) {
        map.put(key, value);
        map.put(key2, value2);
    }
    public static void configureSlot(int param, s_2 composer,
                                     int i, i_2 composableLambda) {
        composer.j0(param);
        composer.b(i, composableLambda);
    }
    public static void appendLongAndString(long l, StringBuilder stringBuilder, String string) {
        stringBuilder.append(r_2.i(l));
        stringBuilder.append(string);
    }
    public static void resetAndSet(o_2 target, long l) {
        target.d().m();
        target.t(l);
    }
    /**
     * Handles several resource kinds. An ExecutorService shuts down and is awaited, except the
     * common pool, which is left running.
     */
    public static void closeResource(AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
            return;
        } else if (autoCloseable instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) autoCloseable;
            // The common ForkJoinPool is shared across the process and is never shut down here.
            if (executorService != ForkJoinPool.commonPool()) {
                boolean terminated = executorService.isTerminated();
                if (!terminated) {
                    executorService.shutdown();
                    boolean interrupted = false;
                    // wait for termination; the first interrupt forces shutdown, the flag is restored afterwards
                    while (!terminated) {
                        try {
                            // Waits in one-day steps until the executor reports termination.
                            terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                // Only the first interrupt triggers shutdownNow; later interrupts
                                // just keep waiting.
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }

                    if (interrupted) {
                        // Restores the interrupt status that the InterruptedException cleared.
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
    public static void setJsonBody(String json, u_2 requestBuilder, String method) {
        q_2 mediaType = Api.jsonType;
        Charset charset = c6.a_2.a;
        if (mediaType != null) {
            Pattern pattern = q_2.c;
            Charset declared = mediaType.a(null);
            if (declared == null) {
                String withCharset = mediaType + "; charset=utf-8";
                j_2.e(withCharset, "<this>");
                // Cleared before parsing so a parse failure leaves the body with no media type.
                mediaType = null;
                try {
                    mediaType = v_2.g(withCharset);
                } catch (IllegalArgumentException e) {
                    // an unparsable media type leaves the body without one
                }
            } else {
                // A charset declared in the media type takes precedence over the default.
                charset = declared;
            }
        }

        byte[] bytes = json.getBytes(charset);
        j_2.d(bytes, "this as java.lang.String).getBytes(charset)");
        int length = bytes.length;
        x6.b_2.c(bytes.length, 0, length);
        requestBuilder.e(method, new b7.i_2(mediaType, length, bytes, 4));
    }
    /**
     * Like closeResource, but every Throwable, checked or not, propagates unwrapped to the caller.
     */
    public static void closeWithRethrow(p_2 resource) {
        try {
            if (resource instanceof AutoCloseable) {
                resource.close();
                return;
            } else if ((Object) resource instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) (Object) resource;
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
            // Written as throw so the compiler sees the method end here; rethrowUnchecked itself
            // never returns.
            throw rethrowUnchecked(throwable);
        }
    }
    /**
     * Codes start at 1: pad=1, reflect=2, repeat=3. Null throws NullPointerException; any other
     * name throws IllegalArgumentException. Matching is case-sensitive.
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
     * Codes 1 to 9 in order px, em, ex, in, cm, mm, pt, pc, percent. Null and unknown names throw,
     * as in parseSpreadMethod.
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
     * The unchecked cast is erased, so the original throwable is thrown as is with no wrapper. The
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
