package com.code.eparse;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * iNES images for the tests: each 8K PRG page and each 1K CHR page is filled with its own number.
 */
public final class Images {

    private Images() {
    }

    public static byte[] image(int board, int prgUnits, int chrUnits, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'N', 'E', 'S', 0x1a, (byte) prgUnits, (byte) chrUnits,
                (byte) (((board & 0x0f) << 4) | flags), (byte) (board & 0xf0), 0, 0, 0, 0, 0, 0, 0, 0});
        if ((flags & 0x04) != 0) {
            out.writeBytes(filled(0xaa, 512));
        }
        for (int page = 0; page < prgUnits * 2; page++) {
            out.writeBytes(filled(page, 0x2000));
        }
        for (int page = 0; page < chrUnits * 8; page++) {
            out.writeBytes(filled(page, 0x400));
        }
        return out.toByteArray();
    }

    public static Console load(int board, int prgUnits, int chrUnits, int flags) throws DecodeException {
        Console console = new Console();
        console.load(image(board, prgUnits, chrUnits, flags));
        return console;
    }

    // The first byte of the CPU windows 8000, A000, C000 and E000: the PRG pages mapped there
    public static int[] prg(Console console) {
        return new int[] {console.memory[0x8000], console.memory[0xa000], console.memory[0xc000], console.memory[0xe000]};
    }

    // The first byte of each 1K pattern page: the CHR pages mapped there
    public static int[] chr(Console console) {
        int[] pages = new int[8];
        for (int page = 0; page < 8; page++) {
            pages[page] = console.ppu.patternMemory[page * 0x400];
        }
        return pages;
    }

    private static byte[] filled(int value, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
