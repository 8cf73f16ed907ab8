/*
 * Checks the file log that the "log" define turns on. Log.d, Log.e, Log.w and CoreActivity.i each
 * append one formatted line to log.txt in the files directory. Without the define, nothing is
 * written. A file past its size limit is moved to log2.txt before the next line starts a new
 * log.txt.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvira.glowburst.free.GlowBurst;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void linesLandInTheFileLogInTheirFormat() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("log");
        File file = new File(run.get().getFilesDir(), "log.txt");
        // Deleting the file first makes the count of four cover only the calls below.
        file.delete();

        Log.d("Game", "hello");
        Log.e("Game", "broken");
        Log.w("Game", "careful");
        CoreActivity.i("Game", "from native");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size());
        // This is the shared tail of each line: two spaces, a month-day time stamp with
        // milliseconds, two numeric fields, the package, the tag and a tab, then the message.
        // Errors and warnings carry a star after their level letter.
        String format = "  \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}  \\d+  \\d+  com.zenvira.glowburst.free  Game\t";
        assertTrue(lines.get(0), lines.get(0).matches("D" + format + "hello"));
        assertTrue(lines.get(1), lines.get(1).matches("E\\*" + format + "broken"));
        assertTrue(lines.get(2), lines.get(2).matches("W\\*" + format + "careful"));
        assertTrue(lines.get(3), lines.get(3).matches("I" + format + "from native"));
        GlowBurstRun.finish(run);
    }

    @Test
    public void withoutTheDefineNothingIsWritten() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        Log.e("Game", "broken");
        assertFalse(new File(run.get().getFilesDir(), "log.txt").exists());
        GlowBurstRun.finish(run);
    }

    @Test
    public void rotatesPastOneMegabyteKeepingOneOldFile() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("log");
        File dir = run.get().getFilesDir();
        File file = new File(dir, "log.txt");
        File old = new File(dir, "log2.txt");

        // 1,049,599 bytes is one byte short of 1024 * 1025, so the write still appends and
        // log2.txt stays absent.
        setLength(file, 1024 * 1024 + 1023);
        Log.d("Game", "still one file");
        assertFalse(old.exists());

        setLength(file, 1024 * 1025);
        Log.d("Game", "rotated");
        // log2.txt keeps exactly the old 1,049,600 bytes, so the move happened before the new line
        // was written, and that line opens the fresh log.txt.
        assertEquals(1024 * 1025, old.length());
        assertTrue(Files.readAllLines(file.toPath()).get(0).endsWith("rotated"));
        GlowBurstRun.finish(run);
    }

    private static void setLength(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
    }
}
