package com.code.eparse.decode;

import com.code.eparse.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mapper105 extends Emitter {

    // Counter values
    private int counter = 0;
    private boolean enabled = false;
    private int state = 0;

    // Shift registers
    private int[] registers = new int[4];
    int shiftValue = 0x00;
    int shiftCount = 0x00;

    @Override
    public final int getMapperId() {
        return 105;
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


    // Reset the mapper on startup
    @Override
    public final void reset() {
        loadPrgBanks(0, 1, 2, 3);
        registers[0] = 0x0C;
        registers[1] = 0x00;
        registers[2] = 0x00;
        registers[3] = 0x10;
        shiftValue = 0x00;
        shiftCount = 0x00;
        enabled = false;
        counter = 0;
        state = 0;
    }


    @Override
    public final void write(int address, int value) {
        if (address < 0x8000) {
            return;
        }

        // Address bits 13-14 pick the register: 8000 gives 0, A000 gives 1, C000 gives 2 and E000
        // gives 3. For example, 0xC123 gives (0x4123 >> 13) = 2.
        int register = (address & 0x7fff) >> 13;
        // Bit 7 empties the shift register. It ORs bits 2-3 into register 0 only when the write
        // itself targets 8000-9FFF.
        if ((value & 0x80) != 0) {
            shiftValue = 0x00;
            shiftCount = 0x00;
            if (register == 0) {
                registers[register] |= 0x0C;
            }
        } else {
            // Add the current bit to the shift value and increment the shift counter
            shiftValue = shiftValue | ((value & 0x01) << shiftCount++);
            // If the shift counter is 5
            if (shiftCount == 5) {
                // The address of the fifth write alone decides which register takes the five bits.
                registers[register] = (shiftValue & 0x1f);
                shiftCount = 0;
                shiftValue = 0;
            }
        }

        // Mirroring is recomputed on every write, including writes that only shift in a bit.
        if ((registers[0] & 0x02) != 0) // Vertical/ horizontal arrangement
        {
            if ((registers[0] & 0x01) != 0) {
                setHorizontalMirroring();
            } else {
                setVerticalMirroring();
            }

        } else if ((registers[0] & 0x01) != 0) {
            setNametables(1, 1, 1, 1);
        } else {
            setNametables(0, 0, 0, 0);
        }
        // The first two writes after reset or load only advance state. PRG banking and IRQ control
        // start from the third write, and state never goes back to zero here.
        switch (state) {
            case 0:
            case 1:
                state++;
                break;
            case 2:
                // PRG banking
                // Depending on mode
                if ((registers[1] & 0x08) != 0) {
                    // Bit 3 of register 1 selects the banks from 16 upwards
                    if ((registers[0] & 0x08) != 0) {
                        // Bit 3 of the control register: 16K switching
                        // Bit 2 of the control register: switch the first 16K
                        if ((registers[0] & 0x04) != 0) {
                            // Pages are 8K, counted from 16. registers[3] = 5 maps pages 26 and
                            // 27, and C000-FFFF stays on pages 30 and 31.
                            setPrg8000(((registers[3] & 7) * 2) + 16);
                            setPrgA000(((registers[3] & 7) * 2) + 1 + 16);
                            setPrgC000(16 + 14);
                            setPrgE000(16 + 15);
                        }
                        // Switch last 16K
                        else {
                            setPrg8000(16);
                            setPrgA000(16 + 1);
                            setPrgC000(((registers[3] & 7) * 2) + 16);
                            setPrgE000(((registers[3] & 7) * 2) + 1 + 16);
                        }
                    } else {
                        // Masking with 6 keeps the 32K window even. registers[3] = 7 maps pages 28
                        // to 31.
                        setPrg8000(((registers[3] & 6) * 2) + 16);
                        setPrgA000(((registers[3] & 6) * 2) + 1 + 16);
                        setPrgC000(((registers[3] & 6) * 2) + 2 + 16);
                        setPrgE000(((registers[3] & 6) * 2) + 3 + 16);
                    }
                } else {
                    // registers[1] = 6 maps pages 12 to 15.
                    setPrg8000(((registers[1] & 6) * 2));
                    setPrgA000(((registers[1] & 6) * 2) + 1);
                    setPrgC000(((registers[1] & 6) * 2) + 2);
                    setPrgE000(((registers[1] & 6) * 2) + 3);
                }
                // IRQ control
                if ((registers[1] & 0x10) != 0) {
                    counter = 0x00;
                    enabled = false;
                } else {
                    enabled = true;
                }
                break;
            default:
        }
    }


    @Override
    public int clockScanline(int scanline) {
        if (scanline == 0) {
            if (enabled) {
                // The counter grows only on calls with scanline 0.
                counter += 29781;
            }
            // If bits 25 to 28 are all set
            if (((counter | 0x21FFFFFF) & 0x3e000000) == 0x3e000000) {
                return 3;
            } else {
                return 0;
            }
        }
        return 0;
    }


    @Override
    public final void loadState(InputStream stream) throws IOException {
        // Fields are read back in the order saveState writes them. All 32 bits of counter and the
        // low 16 bits of state make the round trip.
        counter = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
        enabled = stream.read() == 0xff;
        state = (stream.read() << 8) + stream.read();
    }


    @Override
    public final void saveState(OutputStream stream) throws IOException {
        stream.write(counter >>> 24);
        stream.write((counter & 0xff0000) >> 16);
        stream.write((counter & 0xff00) >> 8);
        stream.write(counter & 0xff);
        stream.write(enabled ? 0xff : 0x00);
        stream.write((state & 0xff00) >> 8);
        stream.write(state & 0xff);
    }


}
