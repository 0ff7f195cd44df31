/*
 * Measures Base64OutputStream encoding speed by writing the same 1 KB random block many times to a
 * stream that discards its output. It then prints the elapsed time, the byte count and the rate in
 * MB per second.
 */
package org.apache.james.mime4j;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.james.mime4j.codec.Base64OutputStream;

/**
 * Benchmark for Base64OutputStream.
 */
public class Base64OutputStreamBench {

    private static byte[] initData(final int blocksize) {
        // Seeding with blocksize makes every run use the same bytes.
        Random rnd = new Random(blocksize);

        byte[] block = new byte[blocksize];
        rnd.nextBytes(block);
        return block;
    }

    public static void main (String[] args) throws IOException, InterruptedException {
        int blocksize = 1024;

        byte[] random = initData(blocksize);

        NullOutputStream dst = new NullOutputStream();
        Base64OutputStream out =
            new Base64OutputStream(dst);

        // The 2000 untimed writes let the JIT compile the encoder before measuring starts.
        int warmup = 2000;
        int iter = 500 * 1000;

        for (int i = 0; i < warmup; i++) {
            out.write(random);
        }

        long start;

        Thread.sleep(100);

        start = System.currentTimeMillis();

        for (int i = 0; i < iter; i++) {
            out.write(random);
        }
        // close is inside the timed span, so flushing the encoder's last bytes counts toward the
        // time.
        out.close();

        long d = System.currentTimeMillis() - start;
        // 1024 × 500,000 = 512,000,000 bytes, about 488.3 MB; the long cast keeps larger iteration
        // counts from overflowing int.
        long bytes = ((long) blocksize) * iter;
        double mb = bytes / (1024.0d * 1024.0d);
        System.out.println(d + " ms");
        System.out.println(bytes + " bytes");
        System.out.println((mb) / (d / 1000.0d) + " mb/sec");
    }
}
