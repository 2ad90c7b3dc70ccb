/*
 * Tests board 5 on 16 PRG and 16 CHR units (32 PRG pages, 128 CHR pages). It covers PRG modes set
 * through 5100, PRG RAM writes and the 5102 lock, and CHR bank sets that a read switches between.
 * It also covers nametable and fill settings, the scanline IRQ that needs rendering on, and a save
 * and load round trip. Writes below 6000 go through writeRegister and the rest through write.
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

class Mapper5Test {

    private Console console;
    private Emitter board;

    @BeforeEach
    void load() throws DecodeException {
        console = Images.load(5, 16, 16, 0);
        board = console.board;
    }

    @Test
    void prgBankingInModes3And1And0() {
        // At start every window holds the last page, 31.
        assertArrayEquals(new int[] {31, 31, 31, 31}, Images.prg(console));
        // With bit 7 set the low bits pick a ROM page: 0x85 gives page 5 at 8000.
        board.writeRegister(0x5114, 0x85);
        board.writeRegister(0x5115, 0x86);
        board.writeRegister(0x5116, 0x87);
        board.writeRegister(0x5117, 0x88);
        assertArrayEquals(new int[] {5, 6, 7, 8}, Images.prg(console));
        // Mode 1: 5115 = 0x84 gives pages 4 and 5, and 5117 = 0x8a gives 10 and 11.
        board.writeRegister(0x5100, 1);
        board.writeRegister(0x5115, 0x84);
        board.writeRegister(0x5117, 0x8a);
        assertArrayEquals(new int[] {4, 5, 10, 11}, Images.prg(console));
        // Mode 0: 5117 = 0x86 gives pages 4 to 7, page 6 rounded down to a multiple of 4; the 5114
        // write changes nothing.
        board.writeRegister(0x5100, 0);
        board.writeRegister(0x5114, 0x90);
        board.writeRegister(0x5117, 0x86);
        assertArrayEquals(new int[] {4, 5, 6, 7}, Images.prg(console));
    }

    @Test
    void prgRamTakesWritesOnlyWhereMappedAndWhileUnprotected() {
        // A000 still maps ROM page 31, so this write reaches no PRG RAM.
        board.write(0xa001, 0x11);
        // Bit 7 clear maps PRG RAM at 8000; the test expects the 8005 write at offset 5 in both
        // prgRam and prgRamBackup.
        board.writeRegister(0x5114, 0x02);
        board.write(0x8005, 0x42);
        // After 5102 = 1 the write to 8006 is dropped.
        board.writeRegister(0x5102, 1);
        board.write(0x8006, 0x43);
        assertEquals(0, console.prgRam[0x0001]);
        assertEquals(0x42, console.prgRam[0x0005]);
        assertEquals(0x42, console.prgRamBackup[0x0005]);
        assertEquals(0, console.prgRam[0x0006]);
    }

    @Test
    void chrBanksSwitchBetweenTheirTwoSetsOnRead() {
        // 5120 shows at once as page 9; the 512A value stays hidden until a read switches sets.
        board.writeRegister(0x5120, 9);
        board.writeRegister(0x512a, 5);
        assertArrayEquals(new int[] {9, 1, 2, 3, 4, 5, 6, 7}, Images.chr(console));
        // read(1, 0) switches to the second set, which the test expects as 4, 5, 5, 7 in both
        // halves; read(0, 0) switches back.
        board.read(1, 0);
        assertArrayEquals(new int[] {4, 5, 5, 7, 4, 5, 5, 7}, Images.chr(console));
        board.read(0, 0);
        // With 5104 = 1 the same read no longer switches.
        board.writeRegister(0x5104, 1);
        board.read(1, 0);
        assertArrayEquals(new int[] {9, 1, 2, 3, 4, 5, 6, 7}, Images.chr(console));
        // 5101 = 0 with 5127 = 2 gives pages 16 to 23, 2 * 8.
        board.writeRegister(0x5101, 0);
        board.writeRegister(0x5127, 2);
        assertArrayEquals(new int[] {16, 17, 18, 19, 20, 21, 22, 23}, Images.chr(console));
    }

    @Test
    void nametablesFillAndExpansionRam() {
        // 0xE4 is 11 10 01 00 in 2-bit fields; read from the lowest field up, the nametables
        // become 0, 1, 2, 3.
        board.writeRegister(0x5105, 0xe4);
        assertArrayEquals(new int[] {0, 1, 2, 3}, console.ppu.nametables);
        // All four set to 3: the read at 2005 gives the 5106 value 0x21, and the read at attribute
        // address 23C5 gives 0xAA, the 5107 value 2 in each of four 2-bit fields.
        board.writeRegister(0x5105, 0xff);
        board.writeRegister(0x5106, 0x21);
        board.writeRegister(0x5107, 2);
        assertEquals(0x21, console.ppu.read(0x2005));
        assertEquals(0xaa, console.ppu.read(0x23c5));
        // 5C10 lands in vram block 2 at 0x2810; after 5104 = 3 the 5C11 write is ignored.
        board.writeRegister(0x5c10, 0x33);
        board.writeRegister(0x5104, 3);
        board.writeRegister(0x5c11, 0x44);
        assertEquals(0x33, console.ppu.vram[0x2810]);
        assertEquals(0, console.ppu.vram[0x2811]);
    }

    @Test
    void scanlineIrqNeedsRendering() {
        board.writeRegister(0x5203, 0x20);
        board.writeRegister(0x5204, 0x80);
        assertEquals(0, board.clockScanline(0x20));
        console.ppu.registers.mask = 0x08;
        assertEquals(0, board.clockScanline(0x1f));
        assertEquals(3, board.clockScanline(0x20));
        assertEquals(0, board.clockScanline(0x21));
    }

    @Test
    void aLoadedBoardGoesOnAsTheSavedOne() throws DecodeException, IOException {
        // Sets PRG mode 1, 8K CHR page 2, RAM at 8000 and the IRQ, then saves.
        board.writeRegister(0x5100, 1);
        board.writeRegister(0x5101, 0);
        board.writeRegister(0x5127, 2);
        board.writeRegister(0x5115, 0x02);
        board.writeRegister(0x5203, 0x20);
        board.writeRegister(0x5204, 0x80);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        board.saveState(saved);

        Console loaded = Images.load(5, 16, 16, 0);
        loaded.board.loadState(new ByteArrayInputStream(saved.toByteArray()));
        loaded.board.read(0, 0);
        loaded.board.writeRegister(0x5117, 0x8a);
        loaded.board.write(0x8003, 0x55);
        loaded.ppu.registers.mask = 0x18;
        assertArrayEquals(new int[] {31, 31, 10, 11}, Images.prg(loaded));
        assertArrayEquals(new int[] {16, 17, 18, 19, 20, 21, 22, 23}, Images.chr(loaded));
        assertEquals(0x55, loaded.prgRam[0x0003]);
        assertEquals(3, loaded.board.clockScanline(0x20));
    }
}
