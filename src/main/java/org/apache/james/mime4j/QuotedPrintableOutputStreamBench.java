/*
 * Measures QuotedPrintableOutputStream speed the same way: one fixed 1 KB random block is written
 * 500,000 times to a discarding stream after 2000 warm-up writes. It then prints ms, bytes and MB
 * per second.
 */
package org.apache.james.mime4j;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.james.mime4j.codec.QuotedPrintableOutputStream;

/**
 * Benchmark for QuotedPrintableOutputStream.
 */
public class QuotedPrintableOutputStreamBench {

    private static byte[] initData(final int blocksize) {
        // The same seed gives the same input bytes on every run.
        Random rnd = new Random(blocksize);

        byte[] block = new byte[blocksize];
        rnd.nextBytes(block);
        return block;
    }

    public static void main (String[] args) throws IOException, InterruptedException {
        int blocksize = 1024;

        byte[] random = initData(blocksize);

        NullOutputStream dst = new NullOutputStream();
        QuotedPrintableOutputStream out =
            new QuotedPrintableOutputStream(dst, true);

        int warmup = 2000;
        int iter = 500 * 1000;

        for (int i = 0; i < warmup; i++) {
            out.write(random);
        }

        long start;

        // A short pause after warm-up, before the clock starts.
        Thread.sleep(100);

        start = System.currentTimeMillis();

        for (int i = 0; i < iter; i++) {
            out.write(random);
        }
        // close is timed too, so any output still held when the loop ends counts toward the time.
        out.close();

        long d = System.currentTimeMillis() - start;
        long bytes = ((long) blocksize) * iter;
        double mb = bytes / (1024.0d * 1024.0d);
        System.out.println(d + " ms");
        System.out.println(bytes + " bytes");
        // Throughput is MB over seconds; e.g. 512,000,000 bytes (about 488.3 MB) in 2000 ms prints
        // about 244 mb/sec, and a run under 1 ms prints Infinity.
        System.out.println((mb) / (d / 1000.0d) + " mb/sec");
    }
}
