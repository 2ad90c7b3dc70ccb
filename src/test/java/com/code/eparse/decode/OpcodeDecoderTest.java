/*
 * Drives OpcodeDecoder and the other boards through Main.write, so addresses below 6000 go to
 * writeRegister and the rest to write. It then compares the PRG windows, pattern pages and
 * nametables with each row's expected values. The table runs one write sequence per board on a
 * 16-unit PRG, 16-unit CHR image. Separate tests cover the two combined registers of 0xE8, the
 * CRC-chosen mode of 0xB9, pages that wrap past the ROM, and reset.
 */
package com.code.eparse.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.code.eparse.Console;
import com.code.eparse.DecodeException;
import com.code.eparse.Images;
import com.code.eparse.Main;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class OpcodeDecoderTest {

    /**
     * CHR pages 0 to 7 in order, as in the start layout.
     */
    private static final int[] START_CHR = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Expected where the first byte of each pattern page reads 0 after the writes.
     */
    private static final int[] NO_CHR = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Block numbers in Ppu.nametables order.
     */
    private static final int[] HORIZONTAL = {0, 0, 1, 1};
    private static final int[] VERTICAL = {0, 1, 0, 1};

    /**
     * Argument order matches the parameters of writesSwitchPagesAndNametables.
     */
    private static Arguments row(int board, String writes, int[] prg, int[] chr, int[] nametables) {
        return Arguments.of(board, writes, prg, chr, nametables);
    }

    private static int[] pages(int... pages) {
        return pages;
    }

    /**
     * Eight consecutive CHR pages, as an 8K bank shows them: chrFrom(24) is 8K bank 3.
     */
    private static int[] chrFrom(int first) {
        return new int[] {first, first + 1, first + 2, first + 3, first + 4, first + 5, first + 6, first + 7};
    }

    // 32 PRG pages, 128 CHR pages, horizontal mirroring in the header
    static Stream<Arguments> boards() {
        // Writes are space-separated hex ADDR=VALUE pairs applied in order. In the 0x02 row, 0x0B
        // (11) gives pages 22 and 23, 11 * 2, while the high windows keep the last pages 30 and
        // 31. In the 0x22 row, 7FFD = 2 gives pages 8 to 11, 7FFE = 3 gives 1K pages 12 to 15 and
        // 7FFF = 5 gives 20 to 23. In the 0xF6 row, 6004 to 6007 hold 2K banks 1 to 4, pages 2-3
        // through 8-9.
        return Stream.of(
            row(0x02, "8000=0B", pages(22, 23, 30, 31), START_CHR, HORIZONTAL),
            row(0x07, "8000=15", pages(20, 21, 22, 23), NO_CHR, pages(1, 1, 1, 1)),
            row(0x08, "8000=2B", pages(10, 11, 2, 3), chrFrom(24), HORIZONTAL),
            row(0x0B, "8000=31", pages(4, 5, 6, 7), chrFrom(24), VERTICAL),
            row(0x22, "7FFD=2 7FFE=3 7FFF=5", pages(8, 9, 10, 11), pages(12, 13, 14, 15, 20, 21, 22, 23), HORIZONTAL),
            row(0x3A, "8055=2", pages(10, 11, 10, 11), chrFrom(16), VERTICAL),
            row(0x3C, "80B2=0", pages(6, 7, 6, 7), chrFrom(16), VERTICAL),
            row(0x3E, "8100=4 8700=9 9000=10", pages(4, 9, 2, 3), chrFrom(16), HORIZONTAL),
            row(0x42, "6000=23", pages(8, 9, 10, 11), chrFrom(24), HORIZONTAL),
            row(0x47, "6000=3 9000=10", pages(6, 7, 30, 31), NO_CHR, pages(1, 1, 1, 1)),
            row(0x48, "8000=C3", pages(6, 7, 30, 31), chrFrom(24), HORIZONTAL),
            row(0x4D, "8000=35", pages(20, 21, 22, 23), pages(6, 7, 2, 3, 4, 5, 6, 7), HORIZONTAL),
            row(0x4E, "8000=3A", pages(20, 21, 30, 31), chrFrom(24), pages(1, 1, 1, 1)),
            row(0x4F, "4100=0D", pages(4, 5, 6, 7), chrFrom(40), HORIZONTAL),
            row(0x56, "6000=52", pages(4, 5, 6, 7), chrFrom(48), HORIZONTAL),
            row(0x57, "6000=2", pages(0, 1, 2, 3), chrFrom(8), HORIZONTAL),
            row(0x59, "C000=9A", pages(2, 3, 30, 31), chrFrom(80), pages(1, 1, 1, 1)),
            row(0x5C, "90D3=0 90E2=0", pages(0, 1, 6, 7), chrFrom(16), HORIZONTAL),
            row(0x5D, "6000=5", pages(10, 11, 30, 31), START_CHR, HORIZONTAL),
            row(0x5E, "FF00=0C", pages(6, 7, 30, 31), START_CHR, HORIZONTAL),
            row(0x61, "8000=83", pages(30, 31, 6, 7), START_CHR, VERTICAL),
            row(0x63, "4016=4", pages(0, 1, 2, 3), chrFrom(8), HORIZONTAL),
            row(0x65, "6000=2", pages(0, 1, 2, 3), chrFrom(16), HORIZONTAL),
            row(0x8C, "6000=23", pages(8, 9, 10, 11), chrFrom(24), HORIZONTAL),
            row(0x97, "8000=5 A000=6 C000=7 E000=2 F000=3", pages(5, 6, 7, 31), chrFrom(8), HORIZONTAL),
            row(0xB4, "8000=5", pages(0, 1, 10, 11), START_CHR, HORIZONTAL),
            row(0xB5, "4120=0D", pages(4, 5, 6, 7), chrFrom(40), HORIZONTAL),
            row(0xB8, "6000=26", pages(0, 1, 30, 31), pages(12, 13, 14, 15, 8, 9, 10, 11), HORIZONTAL),
            row(0xB9, "8000=1", pages(0, 1, 2, 3), START_CHR, HORIZONTAL),
            row(0xDE, "8000=4 A000=5 B000=8 B7FE=9 C000=A C002=B D000=C D002=D E000=E E002=F",
                pages(4, 5, 30, 31), chrFrom(8), HORIZONTAL),
            row(0xE5, "8002=0", pages(4, 5, 4, 5), chrFrom(16), VERTICAL),
            row(0xE7, "80A6=0", pages(12, 13, 14, 15), START_CHR, HORIZONTAL),
            row(0xE8, "9000=8 A000=1", pages(10, 11, 14, 15), START_CHR, HORIZONTAL),
            row(0xE9, "8000=65", pages(10, 11, 10, 11), NO_CHR, VERTICAL),
            row(0xF0, "4100=23", pages(8, 9, 10, 11), chrFrom(24), HORIZONTAL),
            row(0xF2, "8029=0", pages(20, 21, 22, 23), START_CHR, HORIZONTAL),
            row(0xF4, "8000=2 8000=A", pages(8, 9, 10, 11), chrFrom(16), HORIZONTAL),
            row(0xF6, "6000=4 6001=5 6002=6 6003=7 6004=1 6005=2 6006=3 6007=4",
                pages(4, 5, 6, 7), pages(2, 3, 4, 5, 6, 7, 8, 9), HORIZONTAL));
    }

    @ParameterizedTest(name = "board {0}")
    @MethodSource("boards")
    void writesSwitchPagesAndNametables(int board, String writes, int[] prg, int[] chr, int[] nametables)
            throws DecodeException {
        Console console = new Console();
        // Each row loads a fresh console, so rows can't affect each other; the header has no
        // flags, giving horizontal nametables unless the board sets its own.
        Emitter decoder = console.load(Images.image(board, 16, 16, 0));
        for (String write : writes.split(" ")) {
            // The same path the command line uses.
            Main.write(decoder, write);
        }
        assertArrayEquals(prg, Images.prg(console), "PRG");
        assertArrayEquals(chr, Images.chr(console), "CHR");
        assertArrayEquals(nametables, console.ppu.nametables, "nametables");
    }

    @Test
    void board0xE8CombinesItsTwoRegistersAndStartsTheUpperHalfAtBlock15() throws DecodeException {
        Console console = Images.load(0xE8, 16, 1, 0);
        Emitter board = console.board;
        // On 32 pages, writing 0 to 8000 gives 24, 25 low and 30, 31 high.
        board.write(0x8000, 0);
        assertArrayEquals(pages(24, 25, 30, 31), Images.prg(console));
        // Together 9000 = 08 and A000 = 01 give 10, 11 low and 14, 15 high.
        board.write(0x9000, 0x08);
        board.write(0xA000, 0x01);
        assertArrayEquals(pages(10, 11, 14, 15), Images.prg(console));
        // Clearing 9000 moves both halves down eight pages, to 2, 3 and 6, 7, so the high half
        // follows 9000 too.
        board.write(0x9000, 0x00);
        assertArrayEquals(pages(2, 3, 6, 7), Images.prg(console));
    }

    @Test
    void board0xB9FillsPatternMemoryOrMapsChrInTheModeTheCrcSets() throws DecodeException {
        Console console = Images.load(0xB9, 2, 1, 0);
        // 0x04 fills all pattern memory with one value, 0xFF, while 0x03 maps CHR pages 0 to 7.
        console.board.write(0x8000, 0x04);
        assertEquals(1, Arrays.stream(console.ppu.patternMemory).distinct().count());
        assertEquals(0xff, console.ppu.patternMemory[0]);
        console.board.write(0x8000, 0x03);
        assertArrayEquals(START_CHR, Images.chr(console));

        // The four bytes after the image make its CRC32 after the header 0xCF0C9D97.
        byte[] image = Images.image(0xB9, 2, 1, 0);
        // The extra bytes come after all CHR data, so the layout is unchanged and only the CRC32
        // handed to applyConfig differs.
        byte[] crcMode = Arrays.copyOf(image, image.length + 4);
        System.arraycopy(new byte[] {0x06, (byte) 0xe1, (byte) 0xf8, 0x1a}, 0, crcMode, image.length, 4);
        console = new Console();
        Emitter board = console.load(crcMode);
        // In this mode the values behave the other way round: 0x03 fills with 0xFF and 33 maps
        // CHR.
        board.write(0x8000, 0x03);
        assertEquals(0xff, console.ppu.patternMemory[0x400]);
        board.write(0x8000, 33);
        assertArrayEquals(START_CHR, Images.chr(console));
    }

    @Test
    void aPagePastTheRomWrapsOntoIt() throws DecodeException {
        // 2 PRG units are 4 pages and 1 CHR unit 8 pages: PRG page 5 wraps to 1, and 2K CHR bank
        // 9, pages 18 and 19, wraps to 2 and 3.
        Console console = Images.load(0xF6, 2, 1, 0);
        console.board.write(0x6000, 5);
        console.board.write(0x6004, 9);
        assertEquals(1, Images.prg(console)[0]);
        assertArrayEquals(pages(2, 3), Arrays.copyOf(Images.chr(console), 2));
    }

    @Test
    void resetBringsTheStartLayoutBack() throws DecodeException {
        Console console = Images.load(0x4E, 16, 16, 0);
        // After a write that moves PRG and CHR, reset must give back the layout that loading gave.
        console.board.write(0x8000, 0x3A);
        console.board.reset();
        assertArrayEquals(pages(0, 1, 30, 31), Images.prg(console));
        assertArrayEquals(START_CHR, Images.chr(console));
    }
}
