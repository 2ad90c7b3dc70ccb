/*
 * Serves as the base every board extends and holds the bank helpers they share. Console.load calls
 * applyConfig with the image's CRC32 first, then attach, which stores the console and runs
 * prepare; reset runs prepare again. The write, register, read, scanline, latch and state hooks do
 * nothing here, and the read, id and scanline hooks return 0, so a board overrides only what it
 * uses. The helpers copy PRG pages into console.memory and CHR pages into the PPU's pattern
 * memory, and set the four nametable entries. Several helpers are aliases that end in the same
 * copy.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;
import com.code.eparse.DecodeException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of every cartridge board. It maps 8K PRG pages into the CPU windows, 1K CHR pages into
 * pattern memory and sets the nametables.
 */
public abstract class Emitter {

    /**
     * Null until attach, and every helper below reads through it, so none of them may run before
     * attach, including from applyConfig, which Console.load calls first.
     */
    protected Console console;

    /**
     * The base returns 0; ConsoleTest expects each board to report the number it was loaded under.
     */
    public int getMapperId() {
        return 0;
    }

    /**
     * console must be set before prepare, because prepare is where a board maps its start pages; a
     * DecodeException from prepare passes out of Console.load.
     */
    public void attach(Console console) throws DecodeException {
        this.console = console;
        prepare();
    }

    /**
     * Only prepare runs again; console keeps the value attach gave it, so reset needs a prior
     * attach.
     */
    public void reset() throws DecodeException {
        prepare();
    }

    public void prepare() throws DecodeException {
    }

    public void write(int address, int value) {
    }

    public void writeRegister(int address, int value) {
    }

    public int read(int address, int value) {
        return 0;
    }

    /**
     * The tests read 0 as no interrupt and 3 as the value a board returns when its counter fires.
     */
    public int clockScanline(int scanline) {
        return 0;
    }

    /**
     * Ppu.read calls this after it has fetched the value, and only while latchEnabled is set.
     */
    public void updateLatches(int address) {
    }

    public void loadState(InputStream stream) throws IOException {
    }

    public void saveState(OutputStream stream) throws IOException {
    }

    /**
     * Receives the CRC32 of everything after the 16-byte header; console is still null when this
     * runs.
     */
    public void applyConfig(long cfg) {
    }


    // 8K PRG pages
    protected int getPrgBankCount() {
        // Counts whole pages; with no PRG ROM this is 0, and the floorMod in mapPrgPage then
        // throws ArithmeticException.
        return console.prgRom.length / 0x2000;
    }

    // 1K CHR pages, 0 for CHR RAM
    protected int getChrBankCount() {
        // Ppu.mapChrPage wraps by byte length itself, so this count is not needed for wrapping.
        return console.chrRom.length / 0x400;
    }


    /**
     * Copies an 8K PRG page, wrapped to the page count, into CPU window 0-3 (8000, A000, C000,
     * E000).
     */
    protected void mapPrgPage(int window, int page) {
        // floorMod wraps any page, negative ones too: with 4 pages (2 iNES units), page 5 maps
        // page 1, as OpcodeDecoderTest checks, and page -1 maps page 3.
        int offset = Math.floorMod(page, getPrgBankCount()) * 0x2000;
        // Window 2 lands at 0x8000 + 2 * 0x2000 = 0xC000; the copy overwrites the whole 8K there,
        // so any bytes stored in console.memory in that window are lost.
        System.arraycopy(console.prgRom, offset, console.memory, 0x8000 + window * 0x2000, 0x2000);
    }

    /**
     * Same copy as setPrg8000: window 0.
     */
    protected void setPrgBank0(int page) {
        mapPrgPage(0, page);
    }

    protected void setPrgBank1(int page) {
        mapPrgPage(1, page);
    }

    protected void setPrgBank2(int page) {
        mapPrgPage(2, page);
    }

    protected void setPrgBank3(int page) {
        mapPrgPage(3, page);
    }

    /**
     * Same copy as setPrgBank0.
     */
    protected void setPrg8000(int page) {
        mapPrgPage(0, page);
    }

    protected void setPrgA000(int page) {
        mapPrgPage(1, page);
    }

    protected void setPrgC000(int page) {
        mapPrgPage(2, page);
    }

    protected void setPrgE000(int page) {
        mapPrgPage(3, page);
    }

    /**
     * Each page wraps on its own: on a 32-page ROM, pages 32 to 35 give pages 0 to 3.
     */
    protected void setPrgBanks(int page0, int page1, int page2, int page3) {
        mapPrgPage(0, page0);
        mapPrgPage(1, page1);
        mapPrgPage(2, page2);
        mapPrgPage(3, page3);
    }

    /**
     * Does exactly what setPrgBanks does.
     */
    protected void loadPrgBanks(int page0, int page1, int page2, int page3) {
        setPrgBanks(page0, page1, page2, page3);
    }


    // Maps a 1K CHR bank into pattern page 0-7
    protected void setChrBank(int page, int bank) {
        // bank * 0x400 is a byte offset, e.g. bank 9 gives 0x2400; Ppu.mapChrPage wraps it to the
        // CHR ROM length and changes nothing when there is CHR RAM.
        console.ppu.mapChrPage(page, bank * 0x400);
    }

    protected void setChrBank0(int bank) {
        setChrBank(0, bank);
    }

    protected void setChrBank1(int bank) {
        setChrBank(1, bank);
    }

    protected void setChrBank2(int bank) {
        setChrBank(2, bank);
    }

    protected void setChrBank3(int bank) {
        setChrBank(3, bank);
    }

    protected void setChrBank4(int bank) {
        setChrBank(4, bank);
    }

    protected void setChrBank5(int bank) {
        setChrBank(5, bank);
    }

    protected void setChrBank6(int bank) {
        setChrBank(6, bank);
    }

    protected void setChrBank7(int bank) {
        setChrBank(7, bank);
    }

    protected void setChr0(int bank) {
        setChrBank(0, bank);
    }

    protected void setChr1(int bank) {
        setChrBank(1, bank);
    }

    protected void setChr2(int bank) {
        setChrBank(2, bank);
    }

    protected void setChr3(int bank) {
        setChrBank(3, bank);
    }

    protected void setChr4(int bank) {
        setChrBank(4, bank);
    }

    protected void setChr5(int bank) {
        setChrBank(5, bank);
    }

    protected void setChr6(int bank) {
        setChrBank(6, bank);
    }

    protected void setChr7(int bank) {
        setChrBank(7, bank);
    }

    protected void setChrBanks(int bank0, int bank1, int bank2, int bank3, int bank4, int bank5, int bank6, int bank7) {
        setChrBank(0, bank0);
        setChrBank(1, bank1);
        setChrBank(2, bank2);
        setChrBank(3, bank3);
        setChrBank(4, bank4);
        setChrBank(5, bank5);
        setChrBank(6, bank6);
        setChrBank(7, bank7);
    }

    /**
     * Does exactly what setChrBanks does.
     */
    protected void loadChrBanks(int bank0, int bank1, int bank2, int bank3, int bank4, int bank5, int bank6, int bank7) {
        setChrBanks(bank0, bank1, bank2, bank3, bank4, bank5, bank6, bank7);
    }


    /**
     * Entry i is the block shown for PPU addresses 0x2000 + i * 0x400; Ppu.read picks the entry
     * with bits 10 and 11 of the address.
     */
    protected void setNametables(int nametable0, int nametable1, int nametable2, int nametable3) {
        console.ppu.nametables[0] = nametable0;
        console.ppu.nametables[1] = nametable1;
        console.ppu.nametables[2] = nametable2;
        console.ppu.nametables[3] = nametable3;
    }

    protected void setNametable0(int block) {
        console.ppu.nametables[0] = block;
    }

    protected void setNametable1(int block) {
        console.ppu.nametables[1] = block;
    }

    protected void setNametable2(int block) {
        console.ppu.nametables[2] = block;
    }

    protected void setNametable3(int block) {
        console.ppu.nametables[3] = block;
    }

    /**
     * 2000 and 2400 share block 0, 2800 and 2C00 share block 1.
     */
    protected void setHorizontalMirroring() {
        setNametables(0, 0, 1, 1);
    }

    /**
     * 2000 and 2800 share block 0, 2400 and 2C00 share block 1.
     */
    protected void setVerticalMirroring() {
        setNametables(0, 1, 0, 1);
    }

    protected void setSingleScreenLow() {
        setNametables(0, 0, 0, 0);
    }

    /**
     * Alias of setSingleScreenLow.
     */
    protected void setSingleScreenLower() {
        setSingleScreenLow();
    }

    protected void setSingleScreenHigh() {
        setNametables(1, 1, 1, 1);
    }

    /**
     * Alias of setSingleScreenHigh.
     */
    protected void setSingleScreenUpper() {
        setSingleScreenHigh();
    }
}
