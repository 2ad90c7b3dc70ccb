/*
 * Tests board 6 on 16 PRG and 4 CHR units. One CPU write selects both PRG and CHR pages, and
 * register writes at 42FE and 42FF set mirroring. The 45xx registers drive the IRQ counter, and
 * saved state must carry the counter over to a fresh board.
 */
package com.code.eparse.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.code.eparse.Console;
import com.code.eparse.DecodeException;
import com.code.eparse.Images;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Mapper6Test {

    private Console console;
    private Emitter board;

    @BeforeEach
    void load() throws DecodeException {
        console = Images.load(6, 16, 4, 0);
        board = console.board;
    }

    @Test
    void oneWritePicksPrgAndChrAndRegistersSetMirroring() {
        // Start layout: pages 0 and 1 low, 14 and 15 high.
        assertArrayEquals(new int[] {0, 1, 14, 15}, Images.prg(console));
        // The test expects one value to set both PRG and CHR: pages 14, 15 in all four windows and
        // CHR pages 16 to 23.
        board.write(0x8000, 0x1e);
        assertArrayEquals(new int[] {14, 15, 14, 15}, Images.prg(console));
        assertArrayEquals(new int[] {16, 17, 18, 19, 20, 21, 22, 23}, Images.chr(console));
        // Bit 4 at 42FE picks single block 1 or 0; at 42FF it picks horizontal or vertical.
        board.writeRegister(0x42fe, 0x10);
        assertArrayEquals(new int[] {1, 1, 1, 1}, console.ppu.nametables);
        board.writeRegister(0x42fe, 0);
        assertArrayEquals(new int[] {0, 0, 0, 0}, console.ppu.nametables);
        board.writeRegister(0x42ff, 0x10);
        assertArrayEquals(new int[] {0, 0, 1, 1}, console.ppu.nametables);
        board.writeRegister(0x42ff, 0);
        assertArrayEquals(new int[] {0, 1, 0, 1}, console.ppu.nametables);
    }

    @Test
    void theCounterRaisesItsIrqOnOverflowUntilStopped() {
        // After 0x00 and 0xFF the first line returns 0 and the second returns 3; once 4501 = 0 is
        // written, 600 lines all return 0.
        board.writeRegister(0x4502, 0x00);
        board.writeRegister(0x4503, 0xff);
        assertEquals(0, board.clockScanline(0));
        assertEquals(3, board.clockScanline(0));
        board.writeRegister(0x4501, 0);
        for (int line = 0; line < 600; line++) {
            assertEquals(0, board.clockScanline(0));
        }
    }

    @Test
    void aLoadedBoardGoesOnAsTheSavedOne() throws DecodeException, IOException {
        board.writeRegister(0x4502, 0x00);
        board.writeRegister(0x4503, 0xff);
        // Saved after one line, so the fresh board must return 3 on its first line, which needs
        // both the counter and its enable setting from loadState.
        board.clockScanline(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        board.saveState(saved);

        Emitter loaded = Images.load(6, 16, 4, 0).board;
        loaded.loadState(new ByteArrayInputStream(saved.toByteArray()));
        assertEquals(3, loaded.clockScanline(0));
    }
}
