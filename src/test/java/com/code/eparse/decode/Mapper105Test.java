/*
 * Tests board 105 on a 16-unit PRG image with CHR RAM. Serial writes send one bit at a time to set
 * mirroring and PRG pages. clockScanline drives the IRQ counter. A fresh board must carry on from
 * saved state.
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

class Mapper105Test {

    // The IRQ fires once the counter, 29781 a scanline, has bits 25-28 set.
    private static final int LINES_TO_IRQ = 16901;

    private Console console;
    private Emitter board;

    @BeforeEach
    void load() throws DecodeException {
        console = Images.load(105, 16, 0, 0);
        board = console.board;
    }

    // Five writes, bit 0 first
    private void serial(int address, int value) {
        // Only the low five bits of value are sent: 0x0c goes as 0, 0, 1, 1, 0 and 0x10 as four
        // zeros then 1.
        for (int bit = 0; bit < 5; bit++) {
            board.write(address, (value >> bit) & 1);
        }
    }

    @Test
    void serialWritesSetMirroringAndPrgBanks() {
        board.write(0x8000, 1);
        // After a single bit the nametables still read all block 0; only the fifth write below
        // changes them.
        assertArrayEquals(new int[] {0, 0, 0, 0}, console.ppu.nametables);
        board.write(0x8000, 1);
        board.write(0x8000, 0);
        board.write(0x8000, 0);
        board.write(0x8000, 0);
        assertArrayEquals(new int[] {0, 0, 1, 1}, console.ppu.nametables);
        // The test expects 0x06 at A000 to put pages 12 to 15 into the four windows.
        serial(0xa000, 0x06);
        assertArrayEquals(new int[] {12, 13, 14, 15}, Images.prg(console));
        serial(0x8000, 0x02);
        serial(0xa000, 0x08);
        serial(0xe000, 0x05);
        assertArrayEquals(new int[] {0, 1, 0, 1}, console.ppu.nametables);
        // After 0x02, 0x08 and 0x05 the expected layout is vertical with pages 24 to 27.
        assertArrayEquals(new int[] {24, 25, 26, 27}, Images.prg(console));
        // The reset bit drops the two bits shifted so far and sets bits 2-3 of register 0.
        board.write(0xe000, 1);
        board.write(0xe000, 1);
        board.write(0x8000, 0x80);
        assertArrayEquals(new int[] {26, 27, 30, 31}, Images.prg(console));
        serial(0xe000, 0x04);
        // With 0x04 at E000 the low pair moves to 24, 25 while 30, 31 stay high.
        assertArrayEquals(new int[] {24, 25, 30, 31}, Images.prg(console));
    }

    @Test
    void theIrqTimerFiresAndRegister1StopsIt() {
        serial(0x8000, 0x0c);
        // Counting from zero, 16900 lines give 16900 * 29781 = 503,298,900, under 0x1E000000 =
        // 503,316,480; the next line gives 503,328,681, which sets bits 25 to 28.
        for (int line = 1; line < LINES_TO_IRQ; line++) {
            assertEquals(0, board.clockScanline(0));
        }
        assertEquals(3, board.clockScanline(0));
        // Writing 0x10 to A000 drops the IRQ: the next line returns 0 although the counter is past
        // the limit.
        serial(0xa000, 0x10);
        assertEquals(0, board.clockScanline(0));
    }

    @Test
    void aLoadedBoardGoesOnAsTheSavedOne() throws DecodeException, IOException {
        serial(0x8000, 0x0c);
        for (int line = 1; line < 10000; line++) {
            board.clockScanline(0);
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        board.saveState(saved);

        Emitter loaded = Images.load(105, 16, 0, 0).board;
        loaded.loadState(new ByteArrayInputStream(saved.toByteArray()));
        for (int line = 10000; line < LINES_TO_IRQ; line++) {
            assertEquals(0, loaded.clockScanline(0));
        }
        assertEquals(3, loaded.clockScanline(0));
    }
}
