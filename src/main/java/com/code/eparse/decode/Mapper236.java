/*
 * Maps program ROM from the address bits of each write at 8000 or above; the data byte is never
 * read. A write in 8000-BFFF sets bank bits 4-5 from address bits 0-1, and a write at C000 or
 * above sets bank bits 0-2 and the mode from address bits 4-5. Every accepted write then sets
 * mirroring from address bit 5 and remaps all four 8K PRG slots for the current mode. reset maps
 * the first two and the last two 8K banks.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;

public class Mapper236 extends Emitter {

    int bank = 0x00;
    int mode = 0x00;

    @Override
    public final int getMapperId() {
        return 236;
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
    public final void write(int address, int value) {
        if (address < 0x8000) {
            return;
        } else if (0x8000 <= address && address <= 0xBFFF) {
            // Keeps the low three bits, so that writes to both ranges can build one bank number;
            // address 0x8002 gives bank bits 4-5 = 2.
            bank = (bank & 0x07) | ((address & 0x03) << 4);
        } else {
            bank = (bank & 0x30) | (address & 0x07);
            mode = (address & 0x30);
        }
        if ((address & 0x20) != 0) {
            setHorizontalMirroring();
        } else {
            setVerticalMirroring();
        }

        // mode only ever holds address & 0x30 or 0, so one of the four cases always runs.
        switch (mode) {
            case 0:
                // The OR is kept in the field. Example: bank 0x21 becomes 0x29, giving 8K banks 82
                // and 83 at 8000 and (0x2F * 2) = 94 and 95 at C000.
                bank |= 0x08;
                setPrg8000(bank * 2 + 0);
                setPrgA000(bank * 2 + 1);
                setPrgC000((bank | 0x07) * 2 + 0);
                setPrgE000((bank | 0x07) * 2 + 1);
                break;
            case 0x10:
                // Clearing bit 3 here picks from the other half of each 16-bank group than modes
                // 0, 0x20 and 0x30 do.
                bank &= 0x37;
                setPrg8000(bank * 2 + 0);
                setPrgA000(bank * 2 + 1);
                setPrgC000((bank | 0x07) * 2 + 0);
                setPrgE000((bank | 0x07) * 2 + 1);
                break;
            case 0x20:
                bank |= 0x08;
                // Maps 32K aligned on an even bank: bank 0x0B becomes 0x0A, which gives 8K banks
                // 20 to 23.
                setPrg8000((bank & 0xFE) * 2 + 0);
                setPrgA000((bank & 0xFE) * 2 + 1);
                setPrgC000((bank & 0xFE) * 2 + 2);
                setPrgE000((bank & 0xFE) * 2 + 3);
                break;
            case 0x30:
                bank |= 0x08;
                setPrg8000(bank * 2 + 0);
                setPrgA000(bank * 2 + 1);
                setPrgC000(bank * 2 + 0);
                setPrgE000(bank * 2 + 1);
                break;
            default:

        }
    }

    @Override
    public final void reset() {
        loadPrgBanks(0, 1, getPrgBankCount() - 2, getPrgBankCount() - 1);
        bank = 0x00;
        mode = 0x00;
    }

}
