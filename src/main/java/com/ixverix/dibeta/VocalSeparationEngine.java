/*
 * Splits stereo 44.1 kHz float audio into a vocal track and an accompaniment track with local ONNX
 * models. separate cuts the input into 20-second segments that overlap by FADE samples. For each
 * segment, processSegment takes Hann-windowed 4096-point spectra at hop 1024 and feeds the lower
 * 1024 magnitude bins to the vocal model, and to the accompaniment model when one is loaded, in
 * 512-frame chunks. It then averages and smooths the predictions, turns them into a soft mask on
 * the mixture's complex spectrum, and inverse-transforms the result. separate cross-fades the
 * segments and returns the accompaniment as the input minus the vocal.
 */
package com.ixverix.dibeta;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本地 ONNX 人声/伴奏分离引擎：
 * 人声模型必需，伴奏模型可选；没有伴奏模型时按输入幅度估算掩码。
 */
public final class VocalSeparationEngine {
    public static final int SR = 44100;
    private static final int SEGMENT_LEN = 882_000; // 20 秒
    private static final int FADE = 44_100; // 1 秒交叉淡化重叠
    private static final int HOP = 1024;
    private static final int FFT_SIZE = 4096;
    private static final int HALF_FFT = FFT_SIZE / 2;
    /**
     * Only bins 0..1023 of the 2049 real-FFT bins go to the models; bins 1024..2048 are rebuilt
     * from the mixture with a single scalar gain.
     */
    private static final int MBINS = 1024;
    private static final int RFFT_BINS = FFT_SIZE / 2 + 1;
    private static final int CHUNK = 512;
    /**
     * STEP is 384, so consecutive 512-frame chunks share 128 frames and those frames get two
     * predictions that are averaged later.
     */
    private static final int STEP = CHUNK * 3 / 4;

    /**
     * Periodic Hann window (the denominator is FFT_SIZE, not FFT_SIZE-1), used for both analysis
     * and synthesis; istft divides by the summed squared window to undo both.
     */
    private static final float[] WIN = new float[FFT_SIZE];

    static {
        for (int i = 0; i < FFT_SIZE; i++) {
            WIN[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FFT_SIZE));
        }
    }

    private final String vocalModelPath;
    private final String accompModelPath;
    /**
     * Both sessions stay null until prepare creates them, and close sets them back to null so a
     * later prepare can reopen them.
     */
    private OrtSession vocalSession;
    private OrtSession accompSession;
    private String vocalInputName;
    private String accompInputName;

    public interface Progress {
        void onProgress(float p, String text);
    }

    public VocalSeparationEngine(String vocalPath, String accompPath) {
        vocalModelPath = vocalPath;
        accompModelPath = accompPath;
    }

    /**
     * Only creates sessions that are still missing, so repeated calls are cheap. The accompaniment
     * session is created only when its path names an existing regular file; otherwise it stays
     * null and the mask falls back to the mixture magnitude. Each model is fed through its first
     * declared input name.
     */
    public synchronized void prepare() throws Exception {
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            opts.setIntraOpNumThreads(3);
            opts.setInterOpNumThreads(1);
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
            if (vocalSession == null) {
                vocalSession = env.createSession(new File(vocalModelPath).getAbsolutePath(), opts);
                vocalInputName = vocalSession.getInputNames().iterator().next();
            }
            File af = accompModelPath == null ? null : new File(accompModelPath);
            if (accompSession == null && af != null && af.isFile()) {
                accompSession = env.createSession(af.getAbsolutePath(), opts);
                accompInputName = accompSession.getInputNames().iterator().next();
            }
        }
    }

    /**
     * Each session is closed in its own try so a failure closing the vocal session still lets the
     * accompaniment session close.
     */
    public void close() {
        try {
            if (vocalSession != null) {
                vocalSession.close();
                vocalSession = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (accompSession != null) {
                accompSession.close();
                accompSession = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects input[0] and input[1] to be channels of equal length, and returns {vocal,
     * accompaniment} with that same shape. Cancellation is checked once per segment and inside
     * processSegment, and is reported as InterruptedException.
     */
    public float[][][] separate(float[][] input, Progress progress, AtomicBoolean cancelled) throws Exception {
        prepare();
        int total = input[0].length;
        float[][] vocal = new float[2][total];
        float[][] accomp = new float[2][total];
        // One plus the ceiling of (total - SEGMENT_LEN) / (SEGMENT_LEN - FADE), or one when total
        // fits in a single segment, used only for progress. For example, total
        // 2,000,000 with a stride of 837,900 gives 3, matching the segment starts 0, 837,900 and
        // 1,675,800. With empty input the loop never runs.
        int estimated = total <= SEGMENT_LEN ? 1 : 1 + (total - FADE - 1) / (SEGMENT_LEN - FADE);
        int done = 0;
        for (int start = 0; start < total; start += SEGMENT_LEN - FADE) {
            if (cancelled != null && cancelled.get()) throw new InterruptedException("cancelled");
            // The last segment may be shorter than SEGMENT_LEN.
            int len = Math.min(SEGMENT_LEN, total - start);
            float[][] v = new float[2][len];
            float[][] a = new float[2][len];
            processSegment(input, start, len, total, v, a, cancelled);
            for (int ch = 0; ch < 2; ch++) {
                for (int i = 0; i < len; i++) {
                    float gain = 1f;
                    // Every segment but the first fades in with sin² over its first FADE samples,
                    // and every segment that does not reach the end fades out with the mirrored
                    // ramp. At sample k of an overlap the two gains are sin² and cos² of the same
                    // angle, so they sum to one.
                    if (done > 0 && i < FADE) {
                        double t = (i + 0.5) / FADE;
                        double s = Math.sin(t * Math.PI / 2);
                        gain = (float) (s * s);
                    } else if (start + len < total && i >= len - FADE) {
                        double t = (len - i - 0.5) / FADE;
                        double s = Math.sin(t * Math.PI / 2);
                        gain = (float) (s * s);
                    }
                    vocal[ch][start + i] += v[ch][i] * gain;
                    accomp[ch][start + i] += a[ch][i] * gain;
                }
            }
            done++;
            if (progress != null) progress.onProgress(Math.min(1f, done / (float) Math.max(1, estimated)), "正在分离人声与伴奏");
            if (start + len >= total) break;
        }
        // The accompaniment collected from the segments is replaced here by the residual, so vocal
        // plus accompaniment reproduces the input exactly.
        for (int ch = 0; ch < 2; ch++) {
            for (int i = 0; i < total; i++) accomp[ch][i] = input[ch][i] - vocal[ch][i];
        }
        return new float[][][]{vocal, accomp};
    }

    /**
     * Fills vocal and accomp, each of length len, for the samples [start, start+len). Frame fi is
     * centred on sample start + fi*HOP, giving len/HOP + 1 frames; for example, len 882,000 gives
     * 862 frames.
     */
    private void processSegment(float[][] input, int start, int len, int total, float[][] vocal, float[][] accomp, AtomicBoolean cancelled) throws Exception {
        int numFrames = len / HOP + 1;
        FFT fft = new FFT(FFT_SIZE);
        float[] re = new float[FFT_SIZE];
        float[] im = new float[FFT_SIZE];
        float[][][] mag = new float[2][numFrames][MBINS];
        for (int ch = 0; ch < 2; ch++) {
            for (int fi = 0; fi < numFrames; fi++) {
                loadWindowed(input[ch], total, start, fi, re, im, fft);
                for (int b = 0; b < MBINS; b++) mag[ch][fi][b] = (float) Math.hypot(re[b], im[b]);
            }
        }
        float[][][] netVocal = new float[2][numFrames][MBINS];
        float[][][] netAccomp = new float[2][numFrames][MBINS];
        int[] weight = new int[numFrames];
        // Flattened [2][1][CHUNK][MBINS] layout: channel first, then frame, then bin. It is zeroed
        // on every pass so a short final chunk is padded with silence.
        float[] chunkIn = new float[2 * CHUNK * MBINS];
        float[] chunkOut = new float[2 * CHUNK * MBINS];
        for (int c0 = 0; c0 < numFrames; c0 += STEP) {
            if (cancelled != null && cancelled.get()) throw new InterruptedException("cancelled");
            Arrays.fill(chunkIn, 0f);
            int n = Math.min(CHUNK, numFrames - c0);
            for (int j = 0; j < n; j++) {
                for (int ch = 0; ch < 2; ch++) {
                    System.arraycopy(mag[ch][c0 + j], 0, chunkIn, (ch * CHUNK + j) * MBINS, MBINS);
                }
            }
            // The model output must supply at least 2*CHUNK*MBINS floats in the same layout,
            // because run copies exactly that many into chunkOut.
            run(vocalSession, vocalInputName, chunkIn, chunkOut);
            for (int j = 0; j < n; j++) {
                for (int ch = 0; ch < 2; ch++) {
                    System.arraycopy(chunkOut, (ch * CHUNK + j) * MBINS, netVocal[ch][c0 + j], 0, MBINS);
                }
            }
            if (accompSession != null) {
                run(accompSession, accompInputName, chunkIn, chunkOut);
                for (int j = 0; j < n; j++) {
                    for (int ch = 0; ch < 2; ch++) {
                        System.arraycopy(chunkOut, (ch * CHUNK + j) * MBINS, netAccomp[ch][c0 + j], 0, MBINS);
                    }
                }
            }
            // With 862 frames the chunks start at 0, 384 and 768 with n = 512, 478 and 94, so
            // frames 384..511 and 768..861 are counted twice.
            for (int j = 0; j < n; j++) weight[c0 + j]++;
        }
        // Averages the overlapping chunk predictions. The max(1) only guards the division, since
        // every frame is covered by at least one chunk.
        for (int fi = 0; fi < numFrames; fi++) {
            int w = Math.max(1, weight[fi]);
            for (int ch = 0; ch < 2; ch++) {
                for (int b = 0; b < MBINS; b++) {
                    netVocal[ch][fi][b] /= w;
                    netAccomp[ch][fi][b] /= w;
                }
            }
        }
        // A 3×3 median filter followed by a 5-frame moving average. The accompaniment arrays are
        // touched only when that model exists, because otherwise they stay all zero.
        medianSmooth(netVocal);
        if (accompSession != null) medianSmooth(netAccomp);
        smoothTime(netVocal);
        if (accompSession != null) smoothTime(netAccomp);
        for (int ch = 0; ch < 2; ch++) {
            float[][] specR = new float[numFrames][RFFT_BINS];
            float[][] specI = new float[numFrames][RFFT_BINS];
            for (int fi = 0; fi < numFrames; fi++) {
                // The complex spectrum is recomputed instead of being kept from the magnitude
                // pass, trading FFT work for memory.
                loadWindowed(input[ch], total, start, fi, re, im, fft);
                System.arraycopy(re, 0, specR[fi], 0, RFFT_BINS);
                System.arraycopy(im, 0, specI[fi], 0, RFFT_BINS);
            }
            float[][] outR = new float[numFrames][RFFT_BINS];
            float[][] outI = new float[numFrames][RFFT_BINS];
            double engOut = 0, engIn = 0;
            for (int fi = 0; fi < numFrames; fi++) {
                double eo = 0, ei = 0;
                for (int b = 0; b < MBINS; b++) {
                    double v = Math.max(0, netVocal[ch][fi][b]);
                    double mx = Math.hypot(specR[fi][b], specI[fi][b]);
                    double soft;
                    // With both models, the soft mask is v²/(v²+a²); for example, v=3 and a=4 give
                    // 0.36. Without the accompaniment model it is the predicted vocal magnitude
                    // over the mixture magnitude; for example, 2/5 gives 0.4. Both are capped at
                    // 0.999.
                    if (accompSession != null) {
                        double a = Math.max(0, netAccomp[ch][fi][b]);
                        double vp = v * v;
                        soft = Math.min(vp / (vp + a * a + 1e-9), 0.999);
                    } else {
                        soft = Math.min(v / (mx + 1e-9), 0.999);
                    }
                    // mask is a magnitude, not a ratio. The output keeps the mixture's phase,
                    // scaled from mx down to mask, and near-silent bins are set to zero instead of
                    // dividing by a near-zero mx.
                    double mask = Math.min(soft * mx, 0.999 * mx);
                    if (mx > 1e-9) {
                        outR[fi][b] = (float) (specR[fi][b] / mx * mask);
                        outI[fi][b] = (float) (specI[fi][b] / mx * mask);
                    } else {
                        outR[fi][b] = 0;
                        outI[fi][b] = 0;
                    }
                    // Energy in bins 780..1023 is compared before and after masking, to judge how
                    // much of the upper model band the mask keeps.
                    if (b >= 780) {
                        eo += mask * mask;
                        ei += mx * mx;
                    }
                }
                engOut += eo;
                engIn += ei;
            }
            double ratio = Math.sqrt(engOut / (engIn + 1e-9));
            // The amplitude ratio is clamped to [0.25, 1] and multiplied by 0.30, so the
            // unmodelled bins keep between 0.075 and 0.30 of the mixture; for example, a ratio of
            // 0.5 gives 0.15.
            float hfGain = (float) Math.max(0.25, Math.min(1.0, ratio)) * 0.30f;
            for (int fi = 0; fi < numFrames; fi++) {
                for (int b = MBINS; b < RFFT_BINS; b++) {
                    outR[fi][b] = specR[fi][b] * hfGain;
                    outI[fi][b] = specI[fi][b] * hfGain;
                }
            }
            istft(outR, outI, vocal[ch], len);
            // Per-segment residual; separate recomputes the final accompaniment over the whole
            // signal anyway.
            for (int i = 0; i < len; i++) accomp[ch][i] = input[ch][start + i] - vocal[ch][i];
        }
    }

    /**
     * Fills re and im with the windowed frame centred on segStart + frame*HOP, and leaves its
     * forward FFT in place in them. Indices past either end are mirrored, so -1 maps to 0 and
     * total maps to total-1. The clamp then catches reflections still out of range when the input
     * is shorter than a frame.
     */
    private void loadWindowed(float[] channel, int total, int segStart, int frame, float[] re, float[] im, FFT fft) {
        int center = segStart + frame * HOP;
        int src = center - HALF_FFT;
        for (int i = 0; i < FFT_SIZE; i++) {
            int idx = src + i;
            if (idx < 0) idx = -idx - 1;
            else if (idx >= total) idx = 2 * total - idx - 1;
            idx = Math.max(0, Math.min(total - 1, idx));
            re[i] = channel[idx] * WIN[i];
            im[i] = 0f;
        }
        fft.forward(re, im);
    }

    /**
     * Weighted overlap-add inverse STFT. Each frame's half spectrum is expanded to a
     * conjugate-symmetric full spectrum, inverse-transformed, windowed again and summed, then
     * divided by the summed squared window.
     */
    private void istft(float[][] specR, float[][] specI, float[] out, int outLen) {
        int numFrames = specR.length;
        int total = (numFrames - 1) * HOP + FFT_SIZE;
        float[] y = new float[total];
        float[] wsum = new float[total];
        FFT fft = new FFT(FFT_SIZE);
        float[] re = new float[FFT_SIZE];
        float[] im = new float[FFT_SIZE];
        for (int fi = 0; fi < numFrames; fi++) {
            Arrays.fill(re, 0f);
            Arrays.fill(im, 0f);
            for (int b = 0; b < RFFT_BINS; b++) {
                re[b] = specR[fi][b];
                im[b] = specI[fi][b];
            }
            // Mirrors bins 1..2047 into 4095..2049 as complex conjugates. Bins 0 and 2048 already
            // sit at their own positions from the previous loop.
            for (int b = 1; b < HALF_FFT; b++) {
                re[FFT_SIZE - b] = re[b];
                im[FFT_SIZE - b] = -im[b];
            }
            fft.inverse(re, im);
            int off = fi * HOP;
            for (int i = 0; i < FFT_SIZE; i++) {
                y[off + i] += re[i] * WIN[i];
                wsum[off + i] += WIN[i] * WIN[i];
            }
        }
        for (int n = 0; n < outLen; n++) {
            // Frames are centred on fi*HOP, so output sample n lies HALF_FFT samples into the
            // buffer; samples past the buffer become 0.
            int yi = n + HALF_FFT;
            out[n] = yi >= total ? 0f : y[yi] / Math.max(wsum[yi], 1e-8f);
        }
    }

    /**
     * Separable 3-point median, first along time and then along frequency, written back in place.
     * At the edges the edge value is counted twice.
     */
    private static void medianSmooth(float[][][] mag) {
        int C = mag.length, T = mag[0].length, F = mag[0][0].length;
        float[][][] tmp = new float[C][T][F];
        for (int ch = 0; ch < C; ch++) {
            for (int t = 0; t < T; t++) {
                for (int b = 0; b < F; b++) {
                    tmp[ch][t][b] = medTime(mag[ch], T, t, b);
                }
            }
        }
        for (int ch = 0; ch < C; ch++) {
            for (int t = 0; t < T; t++) {
                for (int b = 0; b < F; b++) {
                    mag[ch][t][b] = medFreq(tmp[ch], F, t, b);
                }
            }
        }
    }

    /**
     * 5-frame box average whose window shrinks at the edges; for example, t=0 averages frames 0..2
     * with a weight of 1/3.
     */
    private static void smoothTime(float[][][] mag) {
        int C = mag.length, T = mag[0].length, F = mag[0][0].length;
        float[][][] tmp = new float[C][T][F];
        for (int ch = 0; ch < C; ch++) {
            for (int t = 0; t < T; t++) {
                int lo = Math.max(0, t - 2), hi = Math.min(T - 1, t + 2);
                float w = 1f / (hi - lo + 1);
                for (int b = 0; b < F; b++) {
                    float s = 0;
                    for (int u = lo; u <= hi; u++) s += mag[ch][u][b];
                    tmp[ch][t][b] = s * w;
                }
            }
        }
        for (int ch = 0; ch < C; ch++) {
            for (int t = 0; t < T; t++) System.arraycopy(tmp[ch][t], 0, mag[ch][t], 0, F);
        }
    }

    private static float medTime(float[][] ch, int T, int t, int b) {
        return median3(ch[Math.max(0, t - 1)][b], ch[t][b], ch[Math.min(T - 1, t + 1)][b]);
    }

    private static float medFreq(float[][] tmp, int F, int t, int b) {
        return median3(tmp[t][Math.max(0, b - 1)], tmp[t][b], tmp[t][Math.min(F - 1, b + 1)]);
    }

    /**
     * The median is the sum minus the minimum and the maximum; for example, 1, 5, 3 gives 9-1-5=3.
     */
    private static float median3(float a, float b, float c) {
        return a + b + c - Math.min(a, Math.min(b, c)) - Math.max(a, Math.max(b, c));
    }

    /**
     * Wraps input without copying it as a [2,1,CHUNK,MBINS] tensor, runs the session, and copies
     * the first output into output. The input tensor is closed even when the run fails.
     */
    private void run(OrtSession session, String inputName, float[] input, float[] output) throws Exception {
        OnnxTensor tensor = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(input), new long[]{2, 1, CHUNK, MBINS});
        try {
            OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor));
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(output);
            result.close();
        } finally {
            tensor.close();
        }
    }

    /**
     * In-place iterative radix-2 FFT. Twiddles e^{-2πik/n} are precomputed; the inverse negates
     * the sine and scales by 1/n.
     */
    private static final class FFT {
        private final int n;
        private final int[] bitRev;
        private final float[] cosTab;
        private final float[] sinTab;

        FFT(int n) {
            // n must be a power of two, which holds for FFT_SIZE = 4096.
            if (Integer.bitCount(n) != 1) throw new IllegalArgumentException("power of two");
            this.n = n;
            bitRev = new int[n];
            int bits = Integer.numberOfTrailingZeros(n);
            // Bit-reversal permutation; for example, with n=8 (3 bits), index 1 (001) maps to 4
            // (100).
            for (int i = 0; i < n; i++) bitRev[i] = Integer.reverse(i) >>> (32 - bits);
            cosTab = new float[n / 2];
            sinTab = new float[n / 2];
            for (int k = 0; k < n / 2; k++) {
                double a = -2.0 * Math.PI * k / n;
                cosTab[k] = (float) Math.cos(a);
                sinTab[k] = (float) Math.sin(a);
            }
        }

        void forward(float[] real, float[] imag) {
            transform(real, imag, false);
        }

        void inverse(float[] real, float[] imag) {
            transform(real, imag, true);
        }

        private void transform(float[] real, float[] imag, boolean inverse) {
            for (int i = 0; i < n; i++) {
                int j = bitRev[i];
                // Swapping only when j > i exchanges each pair exactly once.
                if (j > i) {
                    float t = real[i];
                    real[i] = real[j];
                    real[j] = t;
                    t = imag[i];
                    imag[i] = imag[j];
                    imag[j] = t;
                }
            }
            for (int size = 2; size <= n; size <<= 1) {
                int half = size >> 1;
                // Stride into the twiddle tables: size 2 uses only k=0, and size n uses every
                // entry.
                int step = n / size;
                for (int start = 0; start < n; start += size) {
                    int k = 0;
                    for (int j = 0; j < half; j++) {
                        float wr = cosTab[k];
                        float wi = inverse ? -sinTab[k] : sinTab[k];
                        int a = start + j;
                        int b = a + half;
                        float br = real[b], bi = imag[b];
                        float tr = br * wr - bi * wi;
                        float ti = br * wi + bi * wr;
                        real[b] = real[a] - tr;
                        imag[b] = imag[a] - ti;
                        real[a] += tr;
                        imag[a] += ti;
                        k += step;
                    }
                }
            }
            if (inverse) {
                float s = 1f / n;
                for (int i = 0; i < n; i++) {
                    real[i] *= s;
                    imag[i] *= s;
                }
            }
        }
    }
}
