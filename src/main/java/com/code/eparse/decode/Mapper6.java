/*
 * Emulates a board where one write at 8000 or above picks a 16K program bank for 8000-BFFF from
 * value bits 2-5, and an 8K CHR bank for all eight pages from bits 0-1. C000-FFFF stays on the 8K
 * banks 14 and 15 that reset loads. writeRegister handles mirroring at 42FE/42FF and a 16-bit
 * counter at 4501-4503. clockScanline adds 133 to the counter each call while it is armed and
 * returns 3 when the counter reaches 65535.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mapper6 extends Emitter {

    private int irqCounter = 0;
    private boolean irqEnabled = false;


    @Override
    public void attach(Console console) {
        this.console = console;
        reset();
    }


    @Override
    public final void reset() {
        // Banks 14 and 15 are fixed numbers, whatever the ROM size.
        loadPrgBanks(0, 1, 14, 15);
        if (getChrBankCount() > 0) {
            loadChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        } else {
            // With no CHR ROM banks, pages are still set one to one.
            setChrBank(0, 0);
            setChrBank(1, 1);
            setChrBank(2, 2);
            setChrBank(3, 3);
            setChrBank(4, 4);
            setChrBank(5, 5);
            setChrBank(6, 6);
            setChrBank(7, 7);
        }
    }


    @Override
    public final void write(int address, int value) {
        if (address < 0x8000) {
            return;
        }
        // Value 0x16 gives prgBank (0x14 >> 2) = 5, so 8K banks 10 and 11, and chrBank 2, so pages
        // 16 to 23.
        int prgBank = (value & 0x3c) >> 2;
        int chrBank = value & 3;
        setPrg8000(prgBank * 2);
        setPrgA000(prgBank * 2 + 1);
        setChrBank(0, chrBank * 8 + 0);
        setChrBank(1, chrBank * 8 + 1);
        setChrBank(2, chrBank * 8 + 2);
        setChrBank(3, chrBank * 8 + 3);
        setChrBank(4, chrBank * 8 + 4);
        setChrBank(5, chrBank * 8 + 5);
        setChrBank(6, chrBank * 8 + 6);
        setChrBank(7, chrBank * 8 + 7);
    }

    @Override
    public final void writeRegister(int address, int value) {
        switch (address) {
            case 0x42fe:
                if ((value & 0x10) != 0) {
                    setSingleScreenHigh();
                } else {
                    setSingleScreenLow();
                }
                break;
            case 0x42ff:
                if ((value & 0x10) != 0) {
                    setHorizontalMirroring();
                } else {
                    setVerticalMirroring();
                }
                break;
            case 0x4501:
                irqEnabled = false;
                break;
            case 0x4502:
                // The low byte is written first; writing the high byte at 4503 arms the counter.
                irqCounter = (irqCounter & 0xff00) | (value & 0xff);
                break;
            case 0x4503:
                irqCounter = (irqCounter & 0xff) | (value << 8);
                irqEnabled = true;
                break;
            default:
                break;
        }
    }


    @Override
    public final int getMapperId() {
        return 6;
    }


    @Override
    public int clockScanline(int scanline) {
        if (irqEnabled) {
            // Starting from 0xFF00, the counter fires on the second call (65280, then 65413, then
            // 65546). It restarts at 0 and stays armed, so it then fires every 493 calls.
            irqCounter += 133;
            if (irqCounter >= 65535) {
                irqCounter = 0;
                return 3;
            }
        }
        return 0;
    }


    @Override
    public final void loadState(InputStream stream) throws IOException {
        // The state is three bytes: counter high, counter low, then the enabled flag.
        irqCounter = (stream.read() << 8) + stream.read();
        irqEnabled = stream.read() == 0xff;
    }


    @Override
    public final void saveState(OutputStream stream) throws IOException {
        stream.write((irqCounter & 0xff00) >> 8);
        stream.write(irqCounter & 0xff);
        stream.write(irqEnabled ? 0xff : 0x00);
    }

}
