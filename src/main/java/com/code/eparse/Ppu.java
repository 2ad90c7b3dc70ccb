package com.code.eparse;

/**
 * The parts of the picture processor that the boards act on: pattern memory, nametables and the
 * mask register.
 */
public class Ppu {

    public static class Registers {
        public int mask = 0;
    }

    // Indexed by PPU address; the four 1K nametable blocks lie at 0x2000 + n * 0x400.
    public final int[] vram = new int[0x3000];
    // What the PPU sees at 0000-1FFF
    public final int[] patternMemory = new int[0x2000];
    // The block that each of the four nametables shows
    public int[] nametables = new int[4];
    public final Registers registers = new Registers();
    // Hands every fetch to the board's updateLatches.
    public boolean latchEnabled = false;

    private final Console console;

    public Ppu(Console console) {
        this.console = console;
    }


    /**
     * Copies 1K of CHR ROM from offset, wrapped to the ROM's size, into pattern page 0-7. With CHR
     * RAM the pattern memory stays as it is.
     */
    public void mapChrPage(int page, int offset) {
        if (console.chrRom.length == 0) {
            return;
        }
        System.arraycopy(console.chrRom, Math.floorMod(offset, console.chrRom.length), patternMemory, page * 0x400, 0x400);
    }


    public int read(int address) {
        int value;
        if (address < 0x2000) {
            value = patternMemory[address];
        } else {
            value = vram[0x2000 + nametables[(address >> 10) & 3] * 0x400 + (address & 0x3ff)];
        }
        if (latchEnabled) {
            console.board.updateLatches(address);
        }
        return value;
    }
}
