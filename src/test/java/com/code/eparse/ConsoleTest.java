/*
 * Checks Console.load against images built by Images. It confirms that each board number picks its
 * class, is kept as console.board and reports its number. It also checks the start layout, the
 * header's trainer and mirroring bits, and that an unsupported number or a broken mark raises
 * DecodeException.
 */
package com.code.eparse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.code.eparse.decode.Emitter;
import com.code.eparse.decode.Mapper105;
import com.code.eparse.decode.Mapper236;
import com.code.eparse.decode.Mapper5;
import com.code.eparse.decode.Mapper6;
import com.code.eparse.decode.Mapper9;
import com.code.eparse.decode.OpcodeDecoder;
import org.junit.jupiter.api.Test;

class ConsoleTest {

    @Test
    void picksTheBoardByNumberAndShowsItsStartLayout() throws DecodeException {
        // 0x4e has no class of its own, so it goes to OpcodeDecoder, which must still report 0x4e.
        Object[][] boards = {{5, Mapper5.class}, {6, Mapper6.class}, {9, Mapper9.class},
            {105, Mapper105.class}, {236, Mapper236.class}, {0x4e, OpcodeDecoder.class}};
        for (Object[] row : boards) {
            Console console = new Console();
            Emitter board = console.load(Images.image((int) row[0], 8, 2, 0));
            assertEquals(row[1], board.getClass());
            assertSame(board, console.board);
            assertEquals((int) row[0], board.getMapperId());
        }
        Console console = Images.load(0x4e, 8, 2, 0);
        // 8 units give 16 pages, so 0, 1, 14, 15 means the first two pages sit low and the last
        // two high.
        assertArrayEquals(new int[] {0, 1, 14, 15}, Images.prg(console));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, Images.chr(console));
    }

    @Test
    void skipsTheTrainer() throws DecodeException {
        // Flag 0x04 makes Images put 512 bytes of 0xAA first; if they were not skipped, window
        // 8000 would read 0xAA instead of page 0.
        Console console = Images.load(0x02, 2, 1, 0x04);
        assertArrayEquals(new int[] {0, 1, 2, 3}, Images.prg(console));
        // Pattern page 1 holds CHR page 1, so CHR was also read from past the trainer.
        assertEquals(1, console.ppu.patternMemory[0x400]);
    }

    @Test
    void setsTheHeadersMirroringBeforeTheBoardsOwn() throws DecodeException {
        // Bit 0 of byte 6 set gives vertical, clear gives horizontal.
        assertArrayEquals(new int[] {0, 1, 0, 1}, Images.load(0x02, 2, 1, 0x01).ppu.nametables);
        assertArrayEquals(new int[] {0, 0, 1, 1}, Images.load(0x02, 2, 1, 0).ppu.nametables);
        // Board 0x0B sets vertical mirroring in prepare whatever the header says.
        assertArrayEquals(new int[] {0, 1, 0, 1}, Images.load(0x0b, 2, 1, 0).ppu.nametables);
    }

    @Test
    void refusesAnUnsupportedNumberAndAMissingMark() {
        DecodeException unsupported = assertThrows(DecodeException.class, () -> Images.load(16, 2, 1, 0));
        // The message is the board number in decimal.
        assertEquals("16", unsupported.getMessage());
        byte[] image = Images.image(0x02, 2, 1, 0);
        // Changing only the fourth byte of the mark, 0x1a, is enough for load to refuse the image.
        image[3] = 0;
        assertThrows(DecodeException.class, () -> new Console().load(image));
    }
}
