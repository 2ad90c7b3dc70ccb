package com.code.eparse;

import com.code.eparse.decode.Emitter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads an iNES image, applies the writes given as hex ADDR=VALUE and prints what the CPU and PPU
 * see: the first byte of each PRG window, of each 1K pattern page, and the nametable blocks.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        Emitter board;
        try {
            board = console.load(Files.readAllBytes(Path.of(args[0])));
        } catch (DecodeException e) {
            System.err.println("cannot load " + args[0] + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        for (int counter = 1; counter < args.length; counter++) {
            write(board, args[counter]);
        }
        System.out.println("board " + board.getMapperId());
        System.out.printf("prg %02x %02x %02x %02x%n", console.memory[0x8000], console.memory[0xa000],
                console.memory[0xc000], console.memory[0xe000]);
        StringBuilder chr = new StringBuilder("chr");
        for (int page = 0; page < 8; page++) {
            chr.append(String.format(" %02x", console.ppu.patternMemory[page * 0x400]));
        }
        System.out.println(chr);
        int[] nametables = console.ppu.nametables;
        System.out.println("nametables " + nametables[0] + " " + nametables[1] + " " + nametables[2] + " " + nametables[3]);
    }


    // One hex ADDR=VALUE write: 4000-5FFF go to the board's registers, 6000-FFFF to its writes.
    public static void write(Emitter board, String write) {
        String[] pair = write.split("=");
        int address = Integer.parseInt(pair[0], 16);
        int value = Integer.parseInt(pair[1], 16);
        if (address < 0x6000) {
            board.writeRegister(address, value);
        } else {
            board.write(address, value);
        }
    }
}
