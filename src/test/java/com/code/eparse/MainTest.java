/*
 * Runs Main.main on an image written to a temporary folder, with System.out captured, and compares
 * the four printed lines for board 2 after one write.
 */
package com.code.eparse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void printsWhatTheWritesSelect(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("board2.nes");
        Files.write(file, Images.image(0x02, 8, 1, 0x01));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream standard = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {file.toString(), "8000=3"});
        } finally {
            // Restored in finally so a failing run leaves later tests printing to the real stream.
            System.setOut(standard);
        }
        // On 16 pages, 8000=3 gives pages 6 and 7 low while 0e and 0f stay high; header flag 0x01
        // gives nametables 0 1 0 1.
        assertEquals(String.join(System.lineSeparator(), "board 2", "prg 06 07 0e 0f",
                "chr 00 01 02 03 04 05 06 07", "nametables 0 1 0 1", ""), out.toString());
    }
}
