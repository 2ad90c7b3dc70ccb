/*
 * Tests board 9 on 16 PRG and 8 CHR units (32 PRG pages, 64 CHR pages). Setup writes the four CHR
 * registers, and PPU fetches through Ppu.read flip which pair is shown. These fetches reach the
 * board only if it has set latchEnabled.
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

class Mapper9Test {

    private Console console;
    private Emitter board;

    @BeforeEach
    void load() throws DecodeException {
        console = Images.load(9, 16, 8, 0);
        board = console.board;
        // The values are 4K banks: 3 shows 1K pages 12 to 15 and 6 shows 24 to 27.
        board.write(0xb000, 2);
        board.write(0xc000, 3);
        board.write(0xd000, 5);
        board.write(0xe000, 6);
    }

    @Test
    void prgAndMirroring() {
        // With A000 unwritten, 8000 shows page 0 and the other windows show the last three pages.
        assertArrayEquals(new int[] {0, 29, 30, 31}, Images.prg(console));
        board.write(0xa000, 5);
        // A000 picks the 8K page at 8000.
        assertEquals(5, console.memory[0x8000]);
        // At F000, 1 gives horizontal and 0 gives vertical.
        board.write(0xf000, 1);
        assertArrayEquals(new int[] {0, 0, 1, 1}, console.ppu.nametables);
        board.write(0xf000, 0);
        assertArrayEquals(new int[] {0, 1, 0, 1}, console.ppu.nametables);
    }

    @Test
    void ppuFetchesFlipTheLatches() {
        // Start: the low half shows C000's bank 3 and the high half E000's bank 6.
        assertArrayEquals(new int[] {12, 13, 14, 15, 24, 25, 26, 27}, Images.chr(console));
        // Fetches at 0FD8 and 1FD8 put the B000 and D000 banks up; 0FE8 flips only the low half
        // back, 1FE8 only the high half.
        console.ppu.read(0x0fd8);
        console.ppu.read(0x1fd8);
        assertArrayEquals(new int[] {8, 9, 10, 11, 20, 21, 22, 23}, Images.chr(console));
        console.ppu.read(0x0fe8);
        assertArrayEquals(new int[] {12, 13, 14, 15, 20, 21, 22, 23}, Images.chr(console));
        console.ppu.read(0x1fe8);
        assertArrayEquals(new int[] {12, 13, 14, 15, 24, 25, 26, 27}, Images.chr(console));
    }

    @Test
    void aLoadedBoardGoesOnAsTheSavedOne() throws DecodeException, IOException {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The registers written in setup exist only in the saved state, since the fresh console
        // had none written, so its banks after the fetches prove loadState restored them.
        board.saveState(saved);

        Console loaded = Images.load(9, 16, 8, 0);
        loaded.board.loadState(new ByteArrayInputStream(saved.toByteArray()));
        loaded.ppu.read(0x0fd8);
        loaded.ppu.read(0x1fd8);
        assertArrayEquals(new int[] {8, 9, 10, 11, 20, 21, 22, 23}, Images.chr(loaded));
    }
}
