// Stand-in for the pjsua2 library (not the real native library): a WAV recorder port. It writes
// PCM 16-bit mono 8000 Hz; the data is silence for the time between createRecorder and delete.
package org.pjsip.pjsua2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioMediaRecorder extends AudioMedia {

    private static final int SAMPLE_RATE = 8000;
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private long startMs;

    public AudioMediaRecorder() {
    }

    /** Creates or overwrites the file with a WAV header. */
    public synchronized void createRecorder(String path) throws Exception {
        if (file != null) {
            throw new Exception("createRecorder: recorder already created");
        }
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        try {
            f.setLength(0);
            f.write(header(0));
        } catch (IOException e) {
            f.close();
            throw e;
        }
        file = f;
        startMs = System.currentTimeMillis();
    }

    /** Writes the recorded silence, fills the header sizes and closes the file. */
    public synchronized void delete() {
        close();
        if (file == null) {
            return;
        }
        long samples = Math.max(0, System.currentTimeMillis() - startMs) * SAMPLE_RATE / 1000;
        long dataSize = samples * 2;
        try {
            file.seek(HEADER_SIZE);
            byte[] zeros = new byte[8192];
            for (long left = dataSize; left > 0; left -= zeros.length) {
                file.write(zeros, 0, (int) Math.min(zeros.length, left));
            }
            file.seek(0);
            file.write(header(dataSize));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
        }
    }

    private static byte[] header(long dataSize) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'R', 'I', 'F', 'F'});
        b.putInt((int) (36 + dataSize));
        b.put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        b.putInt(16);                   // fmt chunk size
        b.putShort((short) 1);          // PCM
        b.putShort((short) 1);          // mono
        b.putInt(SAMPLE_RATE);
        b.putInt(SAMPLE_RATE * 2);      // byte rate
        b.putShort((short) 2);          // block align
        b.putShort((short) 16);         // bits per sample
        b.put(new byte[] {'d', 'a', 't', 'a'});
        b.putInt((int) dataSize);
        return b.array();
    }
}
