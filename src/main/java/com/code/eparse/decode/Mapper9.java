/*
 * Emulates a board whose two CHR latches swap the 4K halves of pattern memory when particular tile
 * addresses are fetched. Writes store bank numbers: A000 sets the 8K PRG bank at 8000, B000/C000
 * the FD/FE banks for the lower 4K, D000/E000 those for the upper 4K, and F000 sets mirroring. A
 * stored bank is mapped at once only if its latch already holds that value; otherwise
 * updateLatches maps it when given an address matching 0FD0, 0FE0, 1FD0 or 1FE0. attach sets the
 * ppu's latchEnabled flag before reset.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Mapper9 extends Emitter implements Serializable {

    private static final long serialVersionUID = -8106744820414547812L;
    /**
     * latch0 and latch1 hold 0xFD or 0xFE, naming which stored bank feeds the lower or upper 4K.
     */
    private int
            latch0, latch1,
            latch0FdBank,
            latch0FeBank,
            latch1FdBank,
            latch1FeBank;

    @Override
    public final void attach(Console console) {
        this.console = console;
        this.console.ppu.latchEnabled = true;
        reset();
    }


    @Override
    public final void reset() {
        latch0FdBank = 0;
        latch0FeBank = 4;
        latch1FdBank = 0;
        latch1FeBank = 0;

        int lastBank = getPrgBankCount();
        // lastBank is the bank count, so 8000 gets bank 0 and A000-FFFF get the last three 8K
        // banks.
        loadPrgBanks(0, lastBank - 3, lastBank - 2, lastBank - 1);
        latch0 = 0xfe;
        latch1 = 0xfe;
        // Each 4K bank covers four 1K pages at bank * 0x1000; bank 4 starts at 0x4000.
        console.ppu.mapChrPage(0, (latch0FeBank * 0x1000) + 0x0000); //0000-03FF
        console.ppu.mapChrPage(1, (latch0FeBank * 0x1000) + 0x0400); //0400-07FF
        console.ppu.mapChrPage(2, (latch0FeBank * 0x1000) + 0x0800); //0800-0BFF
        console.ppu.mapChrPage(3, (latch0FeBank * 0x1000) + 0x0C00); //0C00-0FFF

        console.ppu.mapChrPage(4, (latch1FeBank * 0x1000) + 0x0000); //1000-13FF
        console.ppu.mapChrPage(5, (latch1FeBank * 0x1000) + 0x0400); //1400-17FF
        console.ppu.mapChrPage(6, (latch1FeBank * 0x1000) + 0x0800); //1800-1BFF
        console.ppu.mapChrPage(7, (latch1FeBank * 0x1000) + 0x0C00); //1C00-1FFF
    }


    @Override
    public final int getMapperId() {
        return 9;
    }


    @Override
    public final void write(int address, int value) {
        if (address < 0x8000) {
            return;
        }

        int bank = value & 0xFF;
        // Only the top nibble decides the register, so 0xB123 acts as 0xB000, and 8000-9FFF writes
        // are ignored.
        switch (address & 0xf000) {
            case 0xa000:
                setPrg8000(bank);
                break;
            case 0xb000:
                latch0FdBank = bank;
                if (latch0 == 0xfd) {
                    // Bank 3 maps offsets 0x3000, 0x3400, 0x3800 and 0x3C00.
                    console.ppu.mapChrPage(0, (bank * 0x1000) + 0x0000);
                    console.ppu.mapChrPage(1, (bank * 0x1000) + 0x0400);
                    console.ppu.mapChrPage(2, (bank * 0x1000) + 0x0800);
                    console.ppu.mapChrPage(3, (bank * 0x1000) + 0x0C00);
                }
                break;
            case 0xc000:
                latch0FeBank = bank;
                if (latch0 == 0xfe) {
                    console.ppu.mapChrPage(0, (bank * 0x1000) + 0x0000);
                    console.ppu.mapChrPage(1, (bank * 0x1000) + 0x0400);
                    console.ppu.mapChrPage(2, (bank * 0x1000) + 0x0800);
                    console.ppu.mapChrPage(3, (bank * 0x1000) + 0x0C00);
                }
                break;
            case 0xd000:
                latch1FdBank = bank;
                if (latch1 == 0xfd) {
                    console.ppu.mapChrPage(4, (bank * 0x1000) + 0x0000);
                    console.ppu.mapChrPage(5, (bank * 0x1000) + 0x0400);
                    console.ppu.mapChrPage(6, (bank * 0x1000) + 0x0800);
                    console.ppu.mapChrPage(7, (bank * 0x1000) + 0x0C00);
                }
                break;
            case 0xe000:
                latch1FeBank = bank;
                if (latch1 == 0xfe) {
                    console.ppu.mapChrPage(4, (bank * 0x1000) + 0x0000);
                    console.ppu.mapChrPage(5, (bank * 0x1000) + 0x0400);
                    console.ppu.mapChrPage(6, (bank * 0x1000) + 0x0800);
                    console.ppu.mapChrPage(7, (bank * 0x1000) + 0x0C00);
                }
                break;
            case 0xf000:
                // Only bit 0 of the value picks the mirroring.
                if ((bank & 1) != 0) {
                    setHorizontalMirroring();
                } else {
                    setVerticalMirroring();
                }
                break;
        }
    }

    @Override
    public final void updateLatches(int address) {
        // The mask matches a 16-byte span, so 0x0FD0 to 0x0FDF all set latch 0 to FD. The
        // inequality checks skip remapping when the latch is already set, and the else-if chain
        // changes at most one latch per call.
        if (((address & 0x1FF0) == 0x0FD0) && (latch0 != 0xfd)) {
            console.ppu.mapChrPage(0, (latch0FdBank * 0x1000) + 0x0000);
            console.ppu.mapChrPage(1, (latch0FdBank * 0x1000) + 0x0400);
            console.ppu.mapChrPage(2, (latch0FdBank * 0x1000) + 0x0800);
            console.ppu.mapChrPage(3, (latch0FdBank * 0x1000) + 0x0C00);
            latch0 = 0xfd;
        } else if (((address & 0x1FF0) == 0x0FE0) && (latch0 != 0xfe)) {
            console.ppu.mapChrPage(0, (latch0FeBank * 0x1000) + 0x0000);
            console.ppu.mapChrPage(1, (latch0FeBank * 0x1000) + 0x0400);
            console.ppu.mapChrPage(2, (latch0FeBank * 0x1000) + 0x0800);
            console.ppu.mapChrPage(3, (latch0FeBank * 0x1000) + 0x0C00);
            latch0 = 0xfe;
        } else if (((address & 0x1FF0) == 0x1FD0) && (latch1 != 0xfd)) {
            console.ppu.mapChrPage(4, (latch1FdBank * 0x1000) + 0x0000);
            console.ppu.mapChrPage(5, (latch1FdBank * 0x1000) + 0x0400);
            console.ppu.mapChrPage(6, (latch1FdBank * 0x1000) + 0x0800);
            console.ppu.mapChrPage(7, (latch1FdBank * 0x1000) + 0x0C00);
            latch1 = 0xfd;
        } else if (((address & 0x1FF0) == 0x1FE0) && (latch1 != 0xfe)) {
            console.ppu.mapChrPage(4, (latch1FeBank * 0x1000) + 0x0000);
            console.ppu.mapChrPage(5, (latch1FeBank * 0x1000) + 0x0400);
            console.ppu.mapChrPage(6, (latch1FeBank * 0x1000) + 0x0800);
            console.ppu.mapChrPage(7, (latch1FeBank * 0x1000) + 0x0C00);
            latch1 = 0xfe;
        }
    }

    @Override
    public final void loadState(InputStream stream) throws IOException {
        // Latches and banks are restored, but no CHR page is remapped here. The mapping follows on
        // the next matching register write or latch switch.
        latch0 = stream.read() & 0xff;
        latch1 = stream.read() & 0xff;
        latch0FdBank = stream.read() & 0xff;
        latch0FeBank = stream.read() & 0xff;
        latch1FdBank = stream.read() & 0xff;
        latch1FeBank = stream.read() & 0xff;
    }

    @Override
    public final void saveState(OutputStream stream) throws IOException {
        // Six bytes in the same order loadState reads them.
        stream.write(latch0 & 0xff);
        stream.write(latch1 & 0xff);
        stream.write(latch0FdBank & 0xff);
        stream.write(latch0FeBank & 0xff);
        stream.write(latch1FdBank & 0xff);
        stream.write(latch1FeBank & 0xff);
    }
}
