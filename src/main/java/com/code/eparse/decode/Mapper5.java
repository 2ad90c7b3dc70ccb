/*
 * Emulates a banking chip with its own register block: writeRegister takes writes at 5000-5FFF,
 * and write takes RAM writes at 8000-DFFF. Program ROM and RAM banks are mapped through
 * setPrgBanks and setBank, which record in bankIndex which 8K CPU slots hold RAM. CHR bank numbers
 * are kept in two columns of chrTable, and updateChr loads one of them into the eight 1K pages.
 * Column 0 is applied at once when it is written, and column 1 only when read is called with 1.
 * clockScanline raises a scanline-match flag and reports it while IRQ control bit 7 is set.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mapper5 extends Emitter {

    /**
     * Selects how setBank folds a RAM bank number; reset sets it to 1.
     */
    int variant = 0;
    /**
     * Indexed [entry][column]: column 0 comes from 5120-5127 and column 1 from 5128-512B.
     */
    int[][] chrTable = new int[8][2];
    int[] ram;                  // RAM
    /**
     * RAM bank mapped in each 8K slot, where 8 means no RAM. Only slots 3 to 6 are used, and write
     * consults slots 4 to 6.
     */
    int[] bankIndex = new int[7];            // RAM bank

    // $5100: PRG banking mode
    int prgMode = 0;

    // $5102: PRG RAM protect 1
    int ramProtect = 0;

    // $5103: PRG RAM protect 2
    int ramWriteEnable = 0;

    // $5101: CHR banking mode
    int chrMode = 0;

    // $5104: Extended RAM mode
    int exMode = 0;

    // Specific scanline IRQ
    int irqControl = 0;     // $5204: IRQ control
    int irqStatus = 0x00;     // IRQ status
    int irqScanline = 0x00;   // $5203: IRQ scanline
    int irqCounter = 0x00;    // $5200
    int irqLatch = 0x00;      // $5202

    // Accelerated multiple operations
    int multiplicandA = 0x00;   // $5205
    int multiplicandB = 0x00;   // $5206

    @Override
    public final int getMapperId() {
        return 5;
    }


    /**
     * Default attach operation.
     *
     * @param console     Console emulator
     */
    @Override
    public void attach(Console console) {
        this.console = console;
        reset();
    }


    @Override
    public final void reset() {
        variant = 1;
        // ram is the console's own array, not a copy, so RAM writes land directly in
        // console.prgRam.
        ram = console.prgRam;
        console.prgRamSize = 0x10000;
        // Restores RAM from the backup buffer that write keeps in step, so a reset keeps saved RAM
        // contents.
        for (int counter = 0x0; counter < 0x10000; counter++) {
            ram[counter] = console.prgRamBackup[counter];
        }
        setBank(3, 0);
        // All four PRG slots start on the last ROM bank.
        loadPrgBanks(getPrgBankCount() - 1, getPrgBankCount() - 1, getPrgBankCount() - 1, getPrgBankCount() - 1);
        if (getChrBankCount() > 0) {
            loadChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        // Column 0 starts as pages 0-7 one to one, and column 1 as 4,5,6,7,4,5,6,7.
        for (int counter = 0; counter < 8; counter++) {
            chrTable[counter][0] = counter;
            chrTable[counter][1] = (counter & 3) + 4;
        }
        bankIndex[3] = 0;
        // Slots 4-6 start without RAM, so write ignores 8000-DFFF until a RAM bank is selected.
        bankIndex[6] = bankIndex[5] = bankIndex[4] = 8;
        prgMode = 3;
        ramProtect = 2;
        // ramProtect 2 and ramWriteEnable 1 are the only values that write() accepts, so RAM writes
        // are allowed straight after reset.
        ramWriteEnable = 1;
        chrMode = 3;
        exMode = 0;

        irqControl = 0x00;
        irqStatus = 0x00;
        irqScanline = 0x00;
        irqCounter = 0x00;
        irqLatch = 0x00;
    }


    @Override
    public void writeRegister(int address, int value) {
        int part;
        switch (address) {
            case 0x5100: // PRG banking mode
                prgMode = value & 3;
                break;
            case 0x5101: // CHR banking mode
                chrMode = value & 3;
                break;
            case 0x5102:
                ramProtect = value & 3;
                break;
            case 0x5103:
                ramWriteEnable = value & 3;
                break;
            case 0x5104:
                exMode = value & 3;
                break;
            case 0x5105:
                // Four 2-bit fields from the lowest bits up pick nametables 0 to 3; 0x44 gives 0,
                // 1, 0, 1.
                part = value & 3;
                setNametable0(part);
                value >>= 2;
                part = value & 3;
                setNametable1(part);
                value >>= 2;
                part = value & 3;
                setNametable2(part);
                value >>= 2;
                part = value & 3;
                setNametable3(part);
                value >>= 2;
                break;
            case 0x5106: // [0-ff]
                // Fills the first 960 entries of the nametable at vram 0x2C00 with the tile number
                // written.
                for (int counter = 0; counter < 960; counter++) {
                    console.ppu.vram[0x2c00 + counter] = value;
                }
                break;
            case 0x5107: // [00-03]
                part = value & 3;
                // Repeats the 2-bit value in all four fields of a byte: 2 gives 0xAA.
                int colour = part | (part << 2) | (part << 4) | (part << 6);
                // It fills the 64 attribute entries that follow the fill tile's 960.
                for (int counter = 0; counter < 64; counter++) {
                    console.ppu.vram[0x2fc0 + counter] = colour;
                }
                break;
            case 0x5113:
                // Goes through setBank, so with variant 1 values 0-3 map RAM bank 0 and 4-7 give
                // no RAM.
                setBank(3, value & 7);
                break;
            case 0x5114:
            case 0x5115:
            case 0x5116:
            case 0x5117:
                // address & 7 gives register numbers 4 to 7, which setPrgBanks reads against
                // prgMode.
                setPrgBanks(address & 0x07, value);
                break;
            case 0x5120:
            case 0x5121:
            case 0x5122:
            case 0x5123:
            case 0x5124:
            case 0x5125:
            case 0x5126:
            case 0x5127:
                // Column 0 entries take effect at once, because updateChr(0) reloads the pages.
                chrTable[address & 0x07][0] = value;
                updateChr(0);
                break;
            case 0x5128:
            case 0x5129:
            case 0x512a:
            case 0x512b:
                // Each of these writes fills two entries: 0x512A sets entries 2 and 6. Nothing is
                // remapped until read is called with 1.
                chrTable[(address & 3) + 0][1] = value;
                chrTable[(address & 3) + 4][1] = value;
                break;
            case 0x5200:
                irqCounter = value;
                break;
            case 0x5201:
                break;
            case 0x5202:
                irqLatch = value & 0x3f;
                break;
            case 0x5203:
                irqScanline = value;
                break;
            case 0x5204:
                irqControl = value;
                break;
            case 0x5205:
                multiplicandA = value;
                break;
            case 0x5206:
                multiplicandB = value;
                break;
            default:
                // Writes in 5000-5015 are ignored.
                if (address >= 0x5000 && address <= 0x5015) { // Sound
                    break;
                } else if (address >= 0x5c00 && address <= 0x5fff) {
                    if (exMode == 3) {
                        break;
                    }
                    // Expansion RAM
                    console.ppu.vram[0x2800 + (address & 0x03ff)] = value;
                    break;
                }
        }
    }


    @Override
    public void write(int address, int value) {
        // Both protect registers must match (2 and 1), or every RAM write is dropped.
        if (ramProtect != 2 || ramWriteEnable != 1) {
            return;
        }
        if (address >= 0x8000 && 0x9fff >= address) {
            if (bankIndex[4] != 8) {
                // Offset = bank * 0x2000 + low 13 bits: bank 0 and address 0x8123 give index
                // 0x0123. The backup is written too, so reset restores it.
                ram[(bankIndex[4] * 0x2000) + (address & 0x1fff)] = value;
                console.prgRamBackup[(bankIndex[4] * 0x2000) + (address & 0x1fff)] = value;
            }
            return;
        }
        if (address >= 0xa000 && 0xbfff >= address) {
            if (bankIndex[5] != 8) {
                ram[(bankIndex[5] * 0x2000) + (address & 0x1fff)] = value;
                console.prgRamBackup[(bankIndex[5] * 0x2000) + (address & 0x1fff)] = value;
            }
            return;
        }
        if (address >= 0xc000 && 0xdfff >= address) {
            if (bankIndex[6] != 8) {
                ram[(bankIndex[6] * 0x2000) + (address & 0x1fff)] = value;
                console.prgRamBackup[(bankIndex[6] * 0x2000) + (address & 0x1fff)] = value;
            }
        }
    }


    @Override
    public int clockScanline(int scanline) {
        // A flag is raised only on the scanline equal to irqScanline, and only while mask bits 3-4
        // show rendering; it is cleared once signalled. Lines past 240 set status bit 6.
        if (scanline <= 240) {
            // The match is tested before the pending flag is checked, so a line that raises the
            // flag returns 3 on the same call while irqControl bit 7 is set. If bit 7 is clear,
            // the flag stays pending until a later call with bit 7 set.
            if (scanline == irqScanline) {
                if ((console.ppu.registers.mask & 0x18) != 0x00) {
                    irqStatus |= 0x80;
                }
            }
            if ((irqStatus & 0x80) != 0 && (irqControl & 0x80) != 0) {
                irqStatus &= ~0x80;
                return 3;
            }
        } else {
            // Bit 6 is cleared only by reset or loadState.
            irqStatus |= 0x40;
        }
        return 0;
    }


    /* Handles $5114-$5117. With bit 7 set a ROM bank is mapped and the
       RAM slot is cleared (8); otherwise RAM banks are picked for slots
       4, 5, 6, which cover CPU area 8000 - DFFF.
    */
    private void setPrgBanks(int register, int value) {
        if ((value & 0x80) != 0) {
            // Mode 0 maps 32K from register 7 alone: 0x85 & 0x7C = 4 gives 8K banks 4 to 7.
            if (prgMode == 0 && register == 7) {
                setPrg8000((value & 0x7c) + 0);
                setPrgA000((value & 0x7c) + 1);
                setPrgC000((value & 0x7c) + 2);
                setPrgE000((value & 0x7c) + 3);
                bankIndex[6] = bankIndex[5] = bankIndex[4] = 8;
            }
            // Mode 1 maps two 16K halves (registers 5 and 7). Mode 2 maps 16K from register 5 and
            // 8K each from 6 and 7, and mode 3 maps 8K per register. Register 7 clears no RAM
            // slot, since E000 has no RAM slot.
            if (prgMode == 1) {
                if (register == 5) {
                    setPrg8000((value & 0x7e) + 0);
                    setPrgA000((value & 0x7e) + 1);
                    bankIndex[5] = bankIndex[4] = 8;
                }
                if (register == 7) {
                    setPrgC000((value & 0x7e) + 0);
                    setPrgE000((value & 0x7e) + 1);
                    bankIndex[6] = 8;
                }
            }
            if (prgMode == 2) {
                if (register == 5) {
                    setPrg8000((value & 0x7e) + 0);
                    setPrgA000((value & 0x7e) + 1);
                    bankIndex[5] = bankIndex[4] = 8;
                }
                if (register == 6) {
                    setPrgC000((value & 0x7f));
                    bankIndex[6] = 8;
                }
                if (register == 7) {
                    setPrgE000((value & 0x7f));
                }
            }
            if (prgMode == 3) {
                if (register == 4) {
                    setPrg8000((value & 0x7f));
                    bankIndex[4] = 8;
                }
                if (register == 5) {
                    setPrgA000((value & 0x7f));
                    bankIndex[5] = 8;
                }
                if (register == 6) {
                    setPrgC000((value & 0x7f));
                    bankIndex[6] = 8;
                }
                if (register == 7) {
                    setPrgE000((value & 0x7f));
                }
            }
            return;
        }
        // Without bit 7, mode 0 and register 7 never map RAM. In mode 1, value 3 asks for RAM
        // banks 2 and 3 in slots 4 and 5, which variant 1 folds to bank 0 in both.
        if (prgMode == 1 && register == 5) {
            setBank(4, (value & 6) + 0);
            setBank(5, (value & 6) + 1);
        }
        if (prgMode == 2) {
            if (register == 5) {
                setBank(4, (value & 6) + 0);
                setBank(5, (value & 6) + 1);
            }
            if (register == 6) {
                setBank(6, (value & 7));
            }
        }
        if (prgMode == 3) {
            if (register == 4) {
                setBank(4, (value & 7));
            }
            if (register == 5) {
                setBank(5, (value & 7));
            }
            if (register == 6) {
                setBank(6, (value & 7));
            }
        }
    }


    // Sets the RAM bank of a slot; 8 means no RAM
    private void setBank(int slot, int bank) {
        // 8 passes through unchanged. Variant 1 maps 0-3 to 0 and 4-7 to 8, and variant 2 maps
        // them to 0 and 1. Variant 3 keeps 0-3 and turns 4-7 into 8, while variant 4 keeps 0-3 and
        // turns 4-7 into 4.
        if (bank != 8) {
            if (variant == 1) {
                bank = bank > 3 ? 8 : 0;
            }
            if (variant == 2) {
                bank = bank > 3 ? 1 : 0;
            }
            if (variant == 3) {
                bank = bank > 3 ? 8 : bank;
            }
            if (variant == 4) {
                bank = bank > 3 ? 4 : bank;
            }
        }
        bankIndex[slot] = bank;
    }


    @Override
    public int read(int address, int value) {
        // The address is used as the chrTable column, so only 0 and 1 are valid.
        // Switch the CHR banks, except for fetch 1 in extended RAM mode 1
        if (exMode != 1 || address != 1) {
            // Returns 0 whatever the address; the call is made only to remap CHR pages.
            updateChr(address);
        }
        return 0;
    }


    /**
     * chrMode sets the CHR size. Mode 0 uses one 8K bank from entry 7, mode 1 two 4K banks
     * from entries 3 and 7, mode 2 four 2K banks, and mode 3 eight 1K banks. In mode 1, entry 3 =
     * 5 gives pages 20 to 23.
     */
    private void updateChr(int table) {
        if (chrMode == 0) {
            setChr0((chrTable[7][table] * 8) + 0);
            setChr1((chrTable[7][table] * 8) + 1);
            setChr2((chrTable[7][table] * 8) + 2);
            setChr3((chrTable[7][table] * 8) + 3);

            setChr4((chrTable[7][table] * 8) + 4);
            setChr5((chrTable[7][table] * 8) + 5);
            setChr6((chrTable[7][table] * 8) + 6);
            setChr7((chrTable[7][table] * 8) + 7);

        } else if (chrMode == 1) {
            setChr0((chrTable[3][table] * 4) + 0);
            setChr1((chrTable[3][table] * 4) + 1);
            setChr2((chrTable[3][table] * 4) + 2);
            setChr3((chrTable[3][table] * 4) + 3);

            setChr4((chrTable[7][table] * 4) + 0);
            setChr5((chrTable[7][table] * 4) + 1);
            setChr6((chrTable[7][table] * 4) + 2);
            setChr7((chrTable[7][table] * 4) + 3);
        } else if (chrMode == 2) {
            // Mode 2 uses the odd entries 1, 3, 5 and 7: entry 1 = 3 gives pages 6 and 7. Mode 3
            // uses each entry as a page number directly.
            setChr0((chrTable[1][table] * 2) + 0);
            setChr1((chrTable[1][table] * 2) + 1);

            setChr2((chrTable[3][table] * 2) + 0);
            setChr3((chrTable[3][table] * 2) + 1);

            setChr4((chrTable[5][table] * 2) + 0);
            setChr5((chrTable[5][table] * 2) + 1);

            setChr6((chrTable[7][table] * 2) + 0);
            setChr7((chrTable[7][table] * 2) + 1);
        } else {
            setChr0(chrTable[0][table]);
            setChr1(chrTable[1][table]);

            setChr2(chrTable[2][table]);
            setChr3(chrTable[3][table]);

            setChr4(chrTable[4][table]);
            setChr5(chrTable[5][table]);

            setChr6(chrTable[6][table]);
            setChr7(chrTable[7][table]);
        }
    }


    @Override
    public final void loadState(InputStream stream) throws IOException {
        // The order matches saveState. CHR pages are not remapped from the loaded values until the
        // next CHR register write or read.
        prgMode = stream.read() & 0xff;
        ramProtect = stream.read() & 0xff;
        ramWriteEnable = stream.read() & 0xff;
        chrMode = stream.read() & 0xff;
        exMode = stream.read() & 0xff;
        irqControl = stream.read() & 0xff;
        irqStatus = stream.read() & 0xff;
        irqScanline = stream.read() & 0xff;
        irqCounter = stream.read() & 0xff;
        irqLatch = stream.read() & 0xff;
        multiplicandA = stream.read() & 0xff;
        multiplicandB = stream.read() & 0xff;
        // Twelve register bytes are followed by seven bank bytes and eight column pairs, 35 bytes
        // in all. RAM contents and variant are not part of the state.
        for (int counter = 0; counter < bankIndex.length; counter++) {
            bankIndex[counter] = stream.read() & 0xff;
        }
        for (int[] entry : chrTable) {
            entry[0] = stream.read() & 0xff;
            entry[1] = stream.read() & 0xff;
        }
    }


    @Override
    public final void saveState(OutputStream stream) throws IOException {
        // Each field is cut to its low byte, so a stored value above 255 does not round-trip.
        stream.write(prgMode & 0xff);
        stream.write(ramProtect & 0xff);
        stream.write(ramWriteEnable & 0xff);
        stream.write(chrMode & 0xff);
        stream.write(exMode & 0xff);
        stream.write(irqControl & 0xff);
        stream.write(irqStatus & 0xff);
        stream.write(irqScanline & 0xff);
        stream.write(irqCounter & 0xff);
        stream.write(irqLatch & 0xff);
        stream.write(multiplicandA & 0xff);
        stream.write(multiplicandB & 0xff);
        for (int bank : bankIndex) {
            stream.write(bank & 0xff);
        }
        for (int[] entry : chrTable) {
            stream.write(entry[0] & 0xff);
            stream.write(entry[1] & 0xff);
        }
    }


}
