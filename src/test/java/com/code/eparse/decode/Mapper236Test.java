/*
 * Checks board 236 on a 32-unit PRG image (64 pages). The written value is always 0, so the outer
 * bank, mode and mirroring all come from the written address. reset returns the board to its start
 * layout before each case.
 */
package com.code.eparse.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.code.eparse.Console;
import com.code.eparse.DecodeException;
import com.code.eparse.Images;
import org.junit.jupiter.api.Test;

class Mapper236Test {

    @Test
    void fourModesTheOuterBankAndMirroring() throws DecodeException {
        Console console = Images.load(236, 32, 0, 0);
        Emitter board = console.board;
        // Start layout: pages 0 and 1 low, the last two pages, 62 and 63, high.
        assertArrayEquals(new int[] {0, 1, 62, 63}, Images.prg(console));
        // C002 gives 20, 21 low and 30, 31 high with vertical nametables.
        board.write(0xc002, 0);
        assertArrayEquals(new int[] {20, 21, 30, 31}, Images.prg(console));
        assertArrayEquals(new int[] {0, 1, 0, 1}, console.ppu.nametables);
        // 8001 moves both halves: the low pair to 52, 53 and the high pair to 62, 63.
        board.write(0x8001, 0);
        assertArrayEquals(new int[] {52, 53, 62, 63}, Images.prg(console));

        // Each C0xx case starts from the start layout, so earlier writes can't leak into it.
        board.reset();
        board.write(0xc013, 0);
        assertArrayEquals(new int[] {6, 7, 14, 15}, Images.prg(console));
        board.reset();
        board.write(0xc023, 0);
        assertArrayEquals(new int[] {20, 21, 22, 23}, Images.prg(console));
        assertArrayEquals(new int[] {0, 0, 1, 1}, console.ppu.nametables);
        board.reset();
        board.write(0xc035, 0);
        assertArrayEquals(new int[] {26, 27, 26, 27}, Images.prg(console));
    }
}
