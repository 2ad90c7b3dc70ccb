/*
 * Turns register writes, given as an address (upper) and a value (lower), into choices of program
 * banks, character banks and nametable layouts for one board number fixed at construction. attach
 * stores the console and runs prepare, which sets the starting bank layout for that board and
 * throws for any number it does not list. After that, each write goes through write or
 * writeRegister. Each of these is a switch on the same board number that decodes address and value
 * bits into calls on the inherited setters. Program memory is handled as four slots and character
 * memory as eight, and most boards move them in aligned groups, so a block index is multiplied by
 * the group size. Apart from the board number, the only state this class keeps between writes is
 * prgBlockBits for board 0xE8 and mode for board 0xB9.
 */
package com.code.eparse.decode;

import com.code.eparse.Console;
import com.code.eparse.DecodeException;

/**
 * This class maps writes for one fixed board number onto bank and nametable setters. A board
 * number with no case in prepare is rejected there with DecodeException.
 */
public class OpcodeDecoder extends Emitter {
    /**
     * Assigned only by the constructor and read by every switch in the class, so one instance
     * always decodes as a single board.
     */
    private int mapperId = 0x00;
    @Override
    public int getMapperId() { return mapperId; }

    /**
     * mode is 0 or 1, is set only by applyConfig and is read only by board 0xB9.
     */
    int mode = 0;
    /**
     * Two values kept between writes for board 0xE8 only. Index 0 holds value bits 3-4 already
     * shifted to bits 2-3, and index 1 holds value bits 0-1. prepare seeds them to 12 and 0, so a
     * first write at 0x8000 gives slots 24,25,30,31.
     */
    int[] prgBlockBits = new int[2];

    /**
     * No check happens here; an unlisted board number is only caught when attach runs prepare.
     */
    public OpcodeDecoder(int mapperId) {
        this.mapperId = mapperId;
    }

    /**
     * Only boards 0x4F, 0x63, 0xB5 and 0xF0 react here; for any other number the switch has no
     * default and the call does nothing. The method is final, so subclasses cannot change this
     * decoding.
     */
    @Override
    public final void writeRegister(int upper, int lower) {
        switch (mapperId) {
        case 0x4F:
            // Any address with bit 8 set passes, so 0x4100 acts but 0x4200 does not. For example,
            // lower=0x0B gives b=1 and a=3, so PRG becomes 4-7 and CHR becomes 24-31. Value bits
            // 4-7 are ignored.
            if ((upper & 0x100) != 0) {
                int b = (lower & 0x08) >> 3;
                int a = (lower & 0x07);
                setPrgBank0(b*4 + 0);
                setPrgBank1(b*4 + 1);
                setPrgBank2(b*4 + 2);
                setPrgBank3(b*4 + 3);
                setChrBank0(a*8 + 0);
                setChrBank1(a*8 + 1);
                setChrBank2(a*8 + 2);
                setChrBank3(a*8 + 3);
                setChrBank4(a*8 + 4);
                setChrBank5(a*8 + 5);
                setChrBank6(a*8 + 6);
                setChrBank7(a*8 + 7);
            }
            break;
        case 0x63:
            // Only the exact address 0x4016 acts, and only value bit 2 matters: it picks CHR 8-15
            // when set and 0-7 when clear. PRG is never changed after prepare.
            if (upper == 0x4016) {
                if ((lower & 0x4) != 0) {
                    setChrBanks(8, 9, 10, 11, 12, 13, 14, 15);
                } else {
                    setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
                }
            }
            break;
        case 0xB5:
            // Decodes the value exactly as board 0x4F does, but accepts only the single address
            // 0x4120.
            if (upper == 0x4120) {
                int b = (lower & 0x08) >> 3;
                int a = (lower & 0x07);
                setPrgBank0(b*4 + 0);
                setPrgBank1(b*4 + 1);
                setPrgBank2(b*4 + 2);
                setPrgBank3(b*4 + 3);
                setChrBank0(a*8 + 0);
                setChrBank1(a*8 + 1);
                setChrBank2(a*8 + 2);
                setChrBank3(a*8 + 3);
                setChrBank4(a*8 + 4);
                setChrBank5(a*8 + 5);
                setChrBank6(a*8 + 6);
                setChrBank7(a*8 + 7);
            }
            break;
        case 0xF0:
            // Here the CHR index takes a full nibble instead of three bits. For example,
            // lower=0x23 gives b=2 and a=3, so PRG becomes 8-11 and CHR becomes 24-31.
            if (0x4100 <= upper && upper <= 0x4FFF) {
                int b = (lower >> 4);
                int a = (lower & 0x0F);
                setPrgBank0(b*4 + 0);
                setPrgBank1(b*4 + 1);
                setPrgBank2(b*4 + 2);
                setPrgBank3(b*4 + 3);
                setChrBank0(a*8 + 0);
                setChrBank1(a*8 + 1);
                setChrBank2(a*8 + 2);
                setChrBank3(a*8 + 3);
                setChrBank4(a*8 + 4);
                setChrBank5(a*8 + 5);
                setChrBank6(a*8 + 6);
                setChrBank7(a*8 + 7);
            }
            break;
        }
    }

    /**
     * Each case first filters by address and then calls setters. Returning early and breaking out
     * of the switch end the method the same way. A board with no case here ignores the write.
     */
    @Override
    public void write(int upper, int lower) {
        switch (mapperId) {
        case 0x02: {
            // Writes below 0x8000 are ignored for this board.
            if (upper < 0x8000) return;

            int N = getPrgBankCount();
            // N-1 works as a mask only when N is a power of two. For example, N=8 and lower=0x0B
            // give bank=3, so the slots become 6,7,6,7. The last two slots always stay fixed at
            // N-2,N-1.
            int bank = (lower & (N-1));
            setPrgBanks(2*bank, 2*bank+1, N-2, N-1);
            break;
        }
        case 0x07:
            if (upper < 0x8000) return;

            // For example, lower=0x15 gives a=20, so the four slots become 20-23, and bit 4 is
            // set, so the upper single screen is chosen. Value bits 3 and 5-7 have no effect.
            int a = 4 * (lower & 0x7);
            setPrgBanks(a+0, a+1, a+2, a+3);

            if ((lower & 0x10) != 0) {
                setSingleScreenUpper();
            } else {
                setSingleScreenLower();
            }
            break;
        case 0x08:
            if (upper < 0x8000) return;

            // Value bits 3-7 pick a 2-bank unit for slots 0 and 1 only, and bits 0-2 pick an
            // 8-bank CHR block. For example, lower=0x1A gives PRG 6,7 and CHR 16-23. a is the
            // variable declared in case 0x07: every case shares the switch block's scope, so later
            // cases assign a and b without declaring them, and each case must assign them before
            // reading them.
            int b = (lower & 0xf8)>>3;
            a = (lower & 0x07);
            setPrgBank0(b*2 + 0);
            setPrgBank1(b*2 + 1);
            setChrBank0(a*8 + 0);
            setChrBank1(a*8 + 1);
            setChrBank2(a*8 + 2);
            setChrBank3(a*8 + 3);
            setChrBank4(a*8 + 4);
            setChrBank5(a*8 + 5);
            setChrBank6(a*8 + 6);
            setChrBank7(a*8 + 7);
            break;
        case 0x0B:
            if (upper < 0x8000) return;

            // Only value bit 0 (PRG) and bits 4-6 (CHR) are used. For example, lower=0x31 gives
            // PRG 4-7 and CHR 24-31. prepare also sets vertical mirroring for this board, and
            // writes never change it.
            b = (lower & 0x01);
            a = (lower & 0x70)>>4;
            setPrgBank0(b*4 + 0);
            setPrgBank1(b*4 + 1);
            setPrgBank2(b*4 + 2);
            setPrgBank3(b*4 + 3);
            setChrBank0(a*8 + 0);
            setChrBank1(a*8 + 1);
            setChrBank2(a*8 + 2);
            setChrBank3(a*8 + 3);
            setChrBank4(a*8 + 4);
            setChrBank5(a*8 + 5);
            setChrBank6(a*8 + 6);
            setChrBank7(a*8 + 7);
            break;
        case 0x22:
            // Below 0x8000 only 0x7FFD, 0x7FFE and 0x7FFF act; any other low address does nothing.
            // The return keeps these writes from also reaching the PRG update below. The value is
            // not masked; for example, 0x7FFE with lower=5 maps CHR slots 0-3 to banks 20-23.
            if (upper < 0x8000) {
                switch (upper) {
                case 0x7FFD:
                    setPrgBanks(lower*4, lower*4 + 1, lower*4 + 2, lower*4 + 3);
                    break;
                case 0x7FFE:
                    setChrBank0(lower*4 + 0);
                    setChrBank1(lower*4 + 1);
                    setChrBank2(lower*4 + 2);
                    setChrBank3(lower*4 + 3);
                    break;
                case 0x7FFF:
                    setChrBank4(lower*4 + 0);
                    setChrBank5(lower*4 + 1);
                    setChrBank6(lower*4 + 2);
                    setChrBank7(lower*4 + 3);
                    break;
                }
                return;
            }

            // Any write at or above 0x8000 sets PRG exactly as 0x7FFD does.
            setPrgBanks(lower*4, lower*4 + 1, lower*4 + 2, lower*4 + 3);

            break;

        case 0x3A: {
            if (upper < 0x8000) return;

            // Banks come from the address, not the value; the value only picks mirroring. With
            // address bit 6 set, bits 0-2 pick a 2-bank unit shown in both halves, so 0x8045 gives
            // 10,11,10,11. Otherwise bits 1-2 pick a 4-bank block and bit 0 is dropped, so 0x8006
            // gives 12-15.
            if ((upper & 0x40) != 0) {
                setPrgBank0(2*(upper&0x07) + 0);
                setPrgBank1(2*(upper&0x07) + 1);
                setPrgBank2(2*(upper&0x07) + 0);
                setPrgBank3(2*(upper&0x07) + 1);
            } else {
                setPrgBank0(4*((upper&0x06)>>1) + 0);
                setPrgBank1(4*((upper&0x06)>>1) + 1);
                setPrgBank2(4*((upper&0x06)>>1) + 2);
                setPrgBank3(4*((upper&0x06)>>1) + 3);
            }

            // Address bits 3-5 pick the CHR block; for example, 0x8028 gives block 5 and banks
            // 40-47.
            setChrBank0(8*((upper&0x38)>>3) + 0);
            setChrBank1(8*((upper&0x38)>>3) + 1);
            setChrBank2(8*((upper&0x38)>>3) + 2);
            setChrBank3(8*((upper&0x38)>>3) + 3);
            setChrBank4(8*((upper&0x38)>>3) + 4);
            setChrBank5(8*((upper&0x38)>>3) + 5);
            setChrBank6(8*((upper&0x38)>>3) + 6);
            setChrBank7(8*((upper&0x38)>>3) + 7);

            if ((lower & 0x2) != 0) {
                setVerticalMirroring();
            } else {
                setHorizontalMirroring();
            }

            break;
        }
        case 0x3C: {
            if (upper < 0x8000) return;

            // With address bit 7 set, bits 4-6 pick a 2-bank unit repeated in both halves, so
            // 0x80B0 gives 6,7,6,7. Otherwise the shift by 5 keeps only bits 5-6 and drops bit 4,
            // so 0x8070 gives 12-15.
            if ((upper & 0x80) != 0) {
                setPrgBank0(2*((upper&0x70)>>4) + 0);
                setPrgBank1(2*((upper&0x70)>>4) + 1);
                setPrgBank2(2*((upper&0x70)>>4) + 0);
                setPrgBank3(2*((upper&0x70)>>4) + 1);
            } else {
                setPrgBank0(4*((upper&0x70)>>5) + 0);
                setPrgBank1(4*((upper&0x70)>>5) + 1);
                setPrgBank2(4*((upper&0x70)>>5) + 2);
                setPrgBank3(4*((upper&0x70)>>5) + 3);
            }

            // Address bits 0-2 pick the CHR block, and value bit 3 picks mirroring, with a set bit
            // meaning horizontal, the reverse of board 0x3A.
            setChrBank0(8*((upper&0x07)) + 0);
            setChrBank1(8*((upper&0x07)) + 1);
            setChrBank2(8*((upper&0x07)) + 2);
            setChrBank3(8*((upper&0x07)) + 3);
            setChrBank4(8*((upper&0x07)) + 4);
            setChrBank5(8*((upper&0x07)) + 5);
            setChrBank6(8*((upper&0x07)) + 6);
            setChrBank7(8*((upper&0x07)) + 7);

            if ((lower & 0x8) != 0) {
                setHorizontalMirroring();
            } else {
                setVerticalMirroring();
            }

            break;
        }
        case 0x3E:
            // break leaves the outer switch, so this ignores the write just like the return used
            // by other boards.
            if (upper < 0x8000) {
                break;
            }

            // The high byte of the address chooses the target. The value is used as a bank number
            // as it stands and is not multiplied. Any high byte other than 0x81, 0x85 or 0x87,
            // including 0x80, fills all eight CHR slots with consecutive banks; for example,
            // 0x9000 with lower=4 gives CHR 4-11.
            switch (upper & 0xFF00) {
            case 0x8100:
                setPrgBank0(lower);
                setPrgBank1(lower+1);
                break;
            case 0x8500:
                setPrgBank0(lower);
                break;
            case 0x8700:
                setPrgBank1(lower);
                break;
            default:
                setChrBank0(lower);
                setChrBank1(lower+1);
                setChrBank2(lower+2);
                setChrBank3(lower+3);
                setChrBank4(lower+4);
                setChrBank5(lower+5);
                setChrBank6(lower+6);
                setChrBank7(lower+7);
                break;
            }
            break;
        case 0x42:
            // There is no upper address limit, so 0x6000 through the top of the range all act. For
            // example, lower=0x21 gives PRG 8-11 and CHR 8-15.
            if (upper >= 0x6000) {
                int low = (lower & 0x0F);
                int high = (lower & 0xF0) >> 4;
                setPrgBank0(high*4 + 0);
                setPrgBank1(high*4 + 1);
                setPrgBank2(high*4 + 2);
                setPrgBank3(high*4 + 3);
                setChrBank0(low*8 + 0);
                setChrBank1(low*8 + 1);
                setChrBank2(low*8 + 2);
                setChrBank3(low*8 + 3);
                setChrBank4(low*8 + 4);
                setChrBank5(low*8 + 5);
                setChrBank6(low*8 + 6);
                setChrBank7(low*8 + 7);
            }
            break;
        case 0x47:
            // 0x6000-0x7FFF and 0xC000-0xFFFF both set PRG slots 0 and 1 in 2-bank units, and
            // 0x9000-0x9FFF picks the nametables from value bit 4. Writes to 0x8000-0x8FFF and
            // 0xA000-0xBFFF are ignored.
            if (0x6000 <= upper && upper < 0x8000) {
                setPrgBank0(lower*2 + 0);
                setPrgBank1(lower*2 + 1);
            }
            if (upper >= 0x8000) {
                switch (upper & 0xF000) {
                case 0x9000:
                    if ((lower & 0x10) != 0) {
                        setNametables(1, 1, 1, 1);
                    } else {
                        setNametables(0, 0, 0, 0);
                    }
                    break;
                case 0xC000: case 0xD000: case 0xE000: case 0xF000:
                    setPrgBank0(lower*2 + 0);
                    setPrgBank1(lower*2 + 1);
                    break;
                }
            }

            break;
        case 0x48: {
            if (upper < 0x8000) return;

            // Bits 7 and 6 gate PRG and CHR on their own, so one write may change both, one or
            // neither. For example, lower=0xC3 gives PRG 6,7,N-2,N-1 and CHR 24-31.
            a = (lower & 0x0F);
            if ((lower & 0x80) != 0) {
                setPrgBanks(2*a, 2*a+1, getPrgBankCount()-2, getPrgBankCount()-1);
            }
            if ((lower & 0x40) != 0) {
                setChrBanks(8*a, 8*a+1, 8*a+2, 8*a+3, 8*a+4, 8*a+5, 8*a+6, 8*a+7);
            }
            break;
        }
        case 0x4D:
            if (upper < 0x8000) return;

            // Value bits 0-2 pick a 4-bank PRG block, and the high nibble picks a 2-bank unit for
            // CHR slots 0 and 1 only. Bit 3 is ignored. For example, lower=0x52 gives PRG 8-11 and
            // CHR 10,11, and CHR slots 2-7 are left as they were.
            a = (lower & 0x07);
            b = (lower & 0xF0)>>4;
            setPrgBank0(a*4 + 0);
            setPrgBank1(a*4 + 1);
            setPrgBank2(a*4 + 2);
            setPrgBank3(a*4 + 3);
            setChrBank0(b*2 + 0);
            setChrBank1(b*2 + 1);
            break;
        case 0x4E:
            if (upper < 0x8000) return;

            // The PRG unit uses the whole low nibble, so bit 3 also picks the nametables below.
            // For example, lower=0x9A gives PRG 20,21, CHR 72-79 and all nametables set to 1.
            a = (lower & 0x0F);
            b = (lower & 0xF0)>>4;
            setPrgBank0(a*2 + 0);
            setPrgBank1(a*2 + 1);
            setChrBank0(b*8 + 0);
            setChrBank1(b*8 + 1);
            setChrBank2(b*8 + 2);
            setChrBank3(b*8 + 3);
            setChrBank4(b*8 + 4);
            setChrBank5(b*8 + 5);
            setChrBank6(b*8 + 6);
            setChrBank7(b*8 + 7);
            // Writes to 0xFE00-0xFFFF leave the nametables as they are
            if ((upper & 0xFE00) != 0xFE00) {
                if ((lower & 0x08) != 0) {
                    setNametables(1, 1, 1, 1);
                } else {
                    setNametables(0, 0, 0, 0);
                }
            }
            break;
        case 0x56:
            if (upper == 0x6000) {
                // The CHR index uses bits 0-1 plus bit 6 moved to bit 2, giving 0..7, and PRG uses
                // bits 4-5. For example, lower=0x52 gives chrBlock=6 and prgBlock=1, so PRG is 4-7
                // and CHR is 48-55.
                int chrBlock = (lower & 0x03) | ((lower & 0x40) >> 4);
                int prgBlock = ((lower & 0x30)>>4);
                setPrgBank0(prgBlock*4 + 0);
                setPrgBank1(prgBlock*4 + 1);
                setPrgBank2(prgBlock*4 + 2);
                setPrgBank3(prgBlock*4 + 3);
                setChrBank0(chrBlock*8 + 0);
                setChrBank1(chrBlock*8 + 1);
                setChrBank2(chrBlock*8 + 2);
                setChrBank3(chrBlock*8 + 3);
                setChrBank4(chrBlock*8 + 4);
                setChrBank5(chrBlock*8 + 5);
                setChrBank6(chrBlock*8 + 6);
                setChrBank7(chrBlock*8 + 7);
            }
            break;
        case 0x57:
            if (upper == 0x6000) {
                // Only value bit 1 is read, choosing CHR 0-7 or 8-15; PRG is not touched.
                int chrBlock = ((lower & 0x02) >> 1);
                setChrBank0(chrBlock*8 + 0);
                setChrBank1(chrBlock*8 + 1);
                setChrBank2(chrBlock*8 + 2);
                setChrBank3(chrBlock*8 + 3);
                setChrBank4(chrBlock*8 + 4);
                setChrBank5(chrBlock*8 + 5);
                setChrBank6(chrBlock*8 + 6);
                setChrBank7(chrBlock*8 + 7);
            }
            break;
        case 0x59:
            if (upper < 0x8000) return;

            // Only addresses 0xC000-0xC0FF act. For example, lower=0x9B gives PRG 2,3, CHR block
            // 3|8=11 (banks 88-95) because value bit 7 becomes bit 3 of the block, and all
            // nametables set to 1 from bit 3.
            if ((upper&0xFF00) == 0xC000) {
                setPrgBank0(((lower&0x70)>>4)*2 + 0);
                setPrgBank1(((lower&0x70)>>4)*2 + 1);
                a = (lower & 0x07) | (((lower & 0x80)>>4));
                setChrBank0(a*8+0);
                setChrBank1(a*8+1);
                setChrBank2(a*8+2);
                setChrBank3(a*8+3);
                setChrBank4(a*8+4);
                setChrBank5(a*8+5);
                setChrBank6(a*8+6);
                setChrBank7(a*8+7);

                if ((lower & 0x08) != 0) {
                    setNametables(1, 1, 1, 1);
                } else {
                    setNametables(0, 0, 0, 0);
                }
            }
            break;
        case 0x5C: {
            if (upper < 0x8000) return;

            // Both indices come from address bits 0-3, and the value is ignored. low is a 2-bank
            // unit for slots 2 and 3, while slots 0 and 1 are forced to 0,1. From 0x9000 up, bits
            // 4-7 equal to D or E act, so 0x90D3 gives 0,1,6,7. Below 0x9000, B or 7 act, so
            // 0x8072 gives CHR 16-23.
            int low = (upper & 0xFF);
            low = ((low & 0x0F)<<1);
            int idx = (upper & 0xFF);
            idx = (idx & 0x0F);

            if (upper >= 0x9000) {
                if ((upper & 0x00F0) == 0x00D0) {
                    setPrgBanks(0, 1, low, low+1);
                } else if ((upper & 0x00F0) == 0x00E0) {
                    setChrBanks(8*idx, 8*idx+1, 8*idx+2, 8*idx+3, 8*idx+4, 8*idx+5, 8*idx+6, 8*idx+7);
                }
            } else {
                if ((upper & 0x00F0) == 0x00B0) {
                    setPrgBanks(0, 1, low, low+1);
                } else if ((upper & 0x00F0) == 0x0070) {
                    setChrBanks(8*idx, 8*idx+1, 8*idx+2, 8*idx+3, 8*idx+4, 8*idx+5, 8*idx+6, 8*idx+7);
                }
            }
            break;
        }
        case 0x5D:
            // Only the exact address 0x6000 acts, setting slots 0 and 1 in 2-bank units from the
            // full value.
            if (upper == 0x6000) {
                setPrgBank0(lower*2 + 0);
                setPrgBank1(lower*2 + 1);
            }
            break;
        case 0x5E:
            // Only addresses 0xFF00-0xFF0F act, and value bits 2-4 pick the unit; for example,
            // lower=0x0C gives slots 0,1 = 6,7.
            if ((upper & 0xFFF0) == 0xFF00) {
                a = (lower & 0x1C)>>2;
                setPrgBank0(a*2 + 0);
                setPrgBank1(a*2 + 1);
            }
            break;
        case 0x61:
            // Only slots 2 and 3 change here; slots 0 and 1 keep the last two banks that prepare
            // put there. For example, lower=0x85 gives 10,11 with vertical mirroring.
            if (0x8000 <= upper && upper < 0xC000) {
                int prgBlock = (lower & 0x0F);
                setPrgBank2(prgBlock*2 + 0);
                setPrgBank3(prgBlock*2 + 1);
                if ((lower&0x80) != 0) {
                    setVerticalMirroring();
                } else {
                    setHorizontalMirroring();
                }
            }
            break;
        case 0x65:
            // The two address ranges are disjoint and give the same CHR mapping from value bits
            // 0-1. The first branch masks lower in place, which is harmless because lower is not
            // read again.
            if (0x6000 <= upper && upper < 0x8000) {
                lower &= 0x03;
                setChrBank0(lower*8 + 0);
                setChrBank1(lower*8 + 1);
                setChrBank2(lower*8 + 2);
                setChrBank3(lower*8 + 3);
                setChrBank4(lower*8 + 4);
                setChrBank5(lower*8 + 5);
                setChrBank6(lower*8 + 6);
                setChrBank7(lower*8 + 7);
            }
            if (upper >= 0x8000) {
                int chrBlock = (lower & 0x03);
                setChrBank0(chrBlock*8 + 0);
                setChrBank1(chrBlock*8 + 1);
                setChrBank2(chrBlock*8 + 2);
                setChrBank3(chrBlock*8 + 3);
                setChrBank4(chrBlock*8 + 4);
                setChrBank5(chrBlock*8 + 5);
                setChrBank6(chrBlock*8 + 6);
                setChrBank7(chrBlock*8 + 7);
            }
            break;
        case 0x8C:
            // Decodes the value the same way as board 0x42 but accepts only 0x6000-0x7FFF.
            if (0x6000 <= upper && upper < 0x8000) {
                int high = (lower & 0xF0)>>4;
                int low = (lower & 0x0F);
                setPrgBank0(high*4 + 0);
                setPrgBank1(high*4 + 1);
                setPrgBank2(high*4 + 2);
                setPrgBank3(high*4 + 3);
                setChrBank0(low*8 + 0);
                setChrBank1(low*8 + 1);
                setChrBank2(low*8 + 2);
                setChrBank3(low*8 + 3);
                setChrBank4(low*8 + 4);
                setChrBank5(low*8 + 5);
                setChrBank6(low*8 + 6);
                setChrBank7(low*8 + 7);
            }
            break;
        case 0x97:
            if (upper < 0x8000) return;

            // The top nibble of the address picks the target, and PRG values are used unscaled.
            // Nibbles 9, B and D are ignored, and slot 3 is never written here, so it keeps the
            // last bank set by prepare.
            switch (upper & 0xF000) {
            case 0x8000:
                setPrgBank0(lower);
                break;
            case 0xA000:
                setPrgBank1(lower);
                break;
            case 0xC000:
                setPrgBank2(lower);
                break;
            case 0xE000:
                setChrBank0(lower*4 + 0);
                setChrBank1(lower*4 + 1);
                setChrBank2(lower*4 + 2);
                setChrBank3(lower*4 + 3);
                break;
            case 0xF000:
                setChrBank4(lower*4 + 0);
                setChrBank5(lower*4 + 1);
                setChrBank6(lower*4 + 2);
                setChrBank7(lower*4 + 3);
                break;
            }
            break;
        case 0xB4:
            // No address check is made, so every write to this board updates slots 2 and 3. For
            // example, lower=0x0D gives 10,11.
            setPrgBank2(((lower&0x7))*2 + 0);
            setPrgBank3(((lower&0x7))*2 + 1);
            break;
        case 0xB8:
            if (0x6000 <= upper && upper < 0x8000) {
                // msb moves value bit 5 to bit 3 (0 or 8), and tmp keeps bit 2 and moves bit 1 to
                // bit 3 (0, 4, 8 or 12). For example, lower=0x26 gives CHR slots 0-3 = 12-15 and
                // slots 4-7 = 8-11.
                int msb = (lower & 0x20)>>2;
                int tmp = (lower & 0x04);
                tmp |= ((lower & 0x02)<<2);
                setChrBanks(tmp+0, tmp+1, tmp+2, tmp+3, msb+0, msb+1, msb+2, msb+3);
            }
            break;
        case 0xB9:
            if (upper < 0x8000) return;

            // Because && binds tighter than ||, this reads as two alternatives. In mode 0, any of
            // value bits 0-1 set maps CHR 0-7. In mode 1, only the exact value 33 does. For
            // example, mode 0 with lower=0x10 falls to the fill.
            if (this.mode == 0 && ((lower & 0x03) != 0)
            ||  this.mode == 1 && lower == 33) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            } else {
                // Fill the whole pattern memory with 0xFF
                for (int i = 0; i < (1<<13); i++) {
                    // This writes 1<<13 = 8192 entries straight into the PPU's pattern memory
                    // reached through the console, so it relies on attach having stored the
                    // console first.
                    console.ppu.patternMemory[i] = 255;
                }
            }
            break;
        case 0xDE:
            if (upper < 0x8000) return;

            // The mask keeps the top nibble and bits 0-1, so 0xB0F2 reduces to 0xB002 and sets CHR
            // slot 1, while 0xB001 matches no case and is ignored. Values are used as single bank
            // numbers.
            switch (upper & 0xF003) {
            case 0x8000:
                setPrgBank0(lower);
                break;
            case 0xA000:
                setPrgBank1(lower);
                break;
            case 0xB000:
                setChrBank0(lower);
                break;
            case 0xB002:
                setChrBank1(lower);
                break;
            case 0xC000:
                setChrBank2(lower);
                break;
            case 0xC002:
                setChrBank3(lower);
                break;
            case 0xD000:
                setChrBank4(lower);
                break;
            case 0xD002:
                setChrBank5(lower);
                break;
            case 0xE000:
                setChrBank6(lower);
                break;
            case 0xE002:
                setChrBank7(lower);
                break;
            }
            break;
        case 0xE5: {
            if (upper < 0x8000) return;

            // Only the low 12 address bits are read. Bit 5 picks the mirroring. If any of bits 1-4
            // is set, bits 0-4 give a 2-bank unit repeated in both halves, so 0x8025 gives PRG
            // 10,11,10,11. Otherwise, as with 0x8001, both PRG and CHR fall back to the start
            // layout.
            int low = (upper & 0x0FFF);
            if ((low & 0x0020) != 0) {
                setHorizontalMirroring();
            } else {
                setVerticalMirroring();
            }
            if ((low & 0x001E) != 0) {
                int k = (low & 0x001F);
                int chrBlock = (upper & 0x0FFF);
                setPrgBank0(k*2 + 0);
                setPrgBank1(k*2 + 1);
                setPrgBank2(k*2 + 0);
                setPrgBank3(k*2 + 1);
                setChrBank0(chrBlock*8 + 0);
                setChrBank1(chrBlock*8 + 1);
                setChrBank2(chrBlock*8 + 2);
                setChrBank3(chrBlock*8 + 3);
                setChrBank4(chrBlock*8 + 4);
                setChrBank5(chrBlock*8 + 5);
                setChrBank6(chrBlock*8 + 6);
                setChrBank7(chrBlock*8 + 7);
            } else {
                setPrgBanks(0, 1, 2, 3);
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        }
        case 0xE7:
            if (upper < 0x8000) return;

            // With address bit 5 set, bits 1-4 pick a 4-bank block, so 0x8026 gives 12-15.
            // Otherwise, low keeps bits 1-4 in place, so 0x8006 gives low=6 and slots 12,13,12,13.
            // Address bit 7 picks the mirroring.
            if ((upper & 0x20) != 0) {
                int high = (upper>>1) & 0xF;
                setPrgBank0(high*4 + 0);
                setPrgBank1(high*4 + 1);
                setPrgBank2(high*4 + 2);
                setPrgBank3(high*4 + 3);
            } else {
                int low = (upper & 0x001E);
                setPrgBank0(low*2 + 0);
                setPrgBank1(low*2 + 1);
                setPrgBank2(low*2 + 0);
                setPrgBank3(low*2 + 1);
            }
            if ((upper & 0x80) != 0) {
                setHorizontalMirroring();
            } else {
                setVerticalMirroring();
            }
            break;
        case 0xE8:
            if (upper < 0x8000) return;

            if (upper == 0x9000) {
                // Only the exact address 0x9000 sets index 0; for example, lower=0x18 stores 12.
                // Any address from 0xA000 up sets index 1, and other addresses change neither.
                prgBlockBits[0] = ((lower & 0x18)>>1);
            } else if (0xA000 <= upper && upper <= 0xFFFF) {
                prgBlockBits[1] = (lower & 0x03);
            }
            // Both registers are combined with OR: prgBlockBits[0] holds bits 2-3 and
            // prgBlockBits[1] holds bits 0-1, giving a 2-bank unit from 0 to 15. For example,
            // 8|2=10 selects banks 20,21, and the upper half uses 8|3=11, selecting 22,23. Every
            // write at or above 0x8000 recomputes all four slots, even writes such as
            // 0x8000-0x8FFF that change neither register.
            setPrgBank0((prgBlockBits[0]|prgBlockBits[1])*2 + 0);
            setPrgBank1((prgBlockBits[0]|prgBlockBits[1])*2 + 1);
            setPrgBank2((prgBlockBits[0]|3)*2 + 0);
            setPrgBank3((prgBlockBits[0]|3)*2 + 1);
            break;
        case 0xE9:
            if (upper < 0x8000) return;

            // With value bit 5 set, bits 0-4 pick a 2-bank unit repeated in both halves, so
            // lower=0x25 gives 10,11,10,11. Otherwise bits 1-4 pick a 4-bank block, so lower=0x06
            // gives 12-15.
            if ((lower & 0x20) != 0) {
                b = (lower & 0x1F);
                setPrgBank0(b*2 + 0);
                setPrgBank1(b*2 + 1);
                setPrgBank2(b*2 + 0);
                setPrgBank3(b*2 + 1);
            } else {
                b = (lower & 0x1E);
                b>>=1;
                setPrgBank0(b*4 + 0);
                setPrgBank1(b*4 + 1);
                setPrgBank2(b*4 + 2);
                setPrgBank3(b*4 + 3);
            }
            // Value bits 6-7 choose among four layouts: 00 gives nametables 0,0,0,1, 01 gives
            // vertical, 10 gives horizontal, and 11 gives all set to 1.
            if ((lower & 0xC0) == 0x00) {
                setNametables(0, 0, 0, 1);
            } else if ((lower & 0xC0) == 0x40) {
                setVerticalMirroring();
            } else if ((lower & 0xC0) == 0x80) {
                setHorizontalMirroring();
            } else {
                setNametables(1, 1, 1, 1);
            }
            break;
        case 0xF2: {
            // There is no range check, so any odd address acts and the value is ignored. Address
            // bits 3-6 shifted right once give a multiple of 4; for example, 0x8019 gives offset
            // 12 and PRG 12-15.
            if ((upper & 0x01) != 0) {
                int offset = (upper&0x78)>>1;
                setPrgBank0(offset + 0);
                setPrgBank1(offset + 1);
                setPrgBank2(offset + 2);
                setPrgBank3(offset + 3);
            }
            break;
        }
        case 0xF4:
            if (upper < 0x8000) return;

            // Values 0-3 pick a 4-bank PRG block and values 8-15 pick a CHR block after
            // subtracting 8. Values 4-7 and 16 or more do nothing. For example, lower=2 gives PRG
            // 8-11, and lower=10 gives CHR 16-23.
            if (lower < 4) {
                int low1 = lower<<2;
                setPrgBanks(low1, low1 + 1, low1 + 2, low1 + 3);
                break;
            }

            if (lower >= 8 && lower <= 15) {
                lower -= 8;
                int low2 = lower<<3;
                setChrBanks(low2, low2 + 1, low2 + 2, low2 + 3, low2 + 4, low2 + 5, low2 + 6, low2 + 7);
                break;
            }
            break;
        case 0xF6:
            // Only 0x6000-0x6007 act. PRG slots take the value unscaled, and CHR slot pairs use
            // 2-bank units; for example, 0x6005 with lower=3 gives CHR slots 2,3 = 6,7.
            if (0x6000 <= upper && upper < 0x8000) {
                switch (upper) {
                case 0x6000:
                    setPrgBank0(lower);
                    break;
                case 0x6001:
                    setPrgBank1(lower);
                    break;
                case 0x6002:
                    setPrgBank2(lower);
                    break;
                case 0x6003:
                    setPrgBank3(lower);
                    break;
                case 0x6004:
                    setChrBank0(lower*2 + 0);
                    setChrBank1(lower*2 + 1);
                    break;
                case 0x6005:
                    setChrBank2(lower*2 + 0);
                    setChrBank3(lower*2 + 1);
                    break;
                case 0x6006:
                    setChrBank4(lower*2 + 0);
                    setChrBank5(lower*2 + 1);
                    break;
                case 0x6007:
                    setChrBank6(lower*2 + 0);
                    setChrBank7(lower*2 + 1);
                    break;
                }
            }
            break;
        }
    }

    /**
     * The first switch sets each board's start layout and throws for unlisted numbers, so the
     * second switch, which adds per-board extras, only runs for a board that is listed. Layouts
     * that use getPrgBankCount put the last two banks in fixed slots.
     */
    @Override
    public void prepare() throws DecodeException {
        switch (mapperId) {
        case 0x02:
        case 0x22:
        case 0x48:
        case 0x4E:
        case 0x59:
        case 0x5D:
        case 0x5E:
        case 0x97:
        case 0xB8:
        case 0xE8:
        case 0xF0:
            // CHR is set only when the count is above zero; a board with no CHR banks keeps
            // whatever the setters hold.
            setPrgBanks(0, 1, getPrgBankCount()-2, getPrgBankCount()-1);
            if (getChrBankCount() > 0) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        case 0x07:
        case 0xB9:
        case 0xE9:
            // These boards set only PRG here; their CHR is left as it is until a write changes it.
            setPrgBanks(0, 1, 2, 3);
            break;
        case 0x08:
        case 0x0B:
        case 0x4D:
        case 0x4F:
        case 0x56:
        case 0x57:
        case 0x65:
        case 0x8C:
        case 0xB4:
        case 0xB5:
        case 0xE7:
        case 0xF2:
        case 0xF4:
            setPrgBanks(0, 1, 2, 3);
            if (getChrBankCount() > 0) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        case 0x3A:
        case 0x3C:
            // Both halves start on banks 0,1, the same layout the 2-bank mode of these boards
            // produces.
            setPrgBanks(0, 1, 0, 1);
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            break;
        case 0x3E:
        case 0xE5:
            setPrgBanks(0, 1, 2, 3);
            // These boards need at least eight CHR banks before the eight slots are filled, where
            // other boards only need one.
            if (getChrBankCount() >= 8) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        case 0x42:
            setPrgBanks(0, 1, 2, 3);
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            break;
        case 0x47:
        case 0xF6:
            setPrgBanks(0, 1, getPrgBankCount()-2, getPrgBankCount()-1);
            break;
        case 0x5C:
        case 0xDE:
            setPrgBanks(0, 1, getPrgBankCount()-2, getPrgBankCount()-1);
            if (getChrBankCount() >= 8) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        case 0x61:
            // The last two banks go into slots 0 and 1, which this board's writes never change,
            // because write only moves slots 2 and 3.
            setPrgBanks(getPrgBankCount()-2, getPrgBankCount()-1, 0, 1);
            if (getChrBankCount() > 0) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        case 0x63:
            // The layout adapts to the PRG count: more than 3 gives 0-3, 2 or 3 gives 0,1,0,1, and
            // 0 or 1 gives all zeros.
            if (getPrgBankCount() > 3) {
                setPrgBanks(0, 1, 2, 3);
            } else if (getPrgBankCount() > 1) {
                setPrgBanks(0, 1, 0, 1);
            } else {
                setPrgBanks(0, 0, 0, 0);
            }
            if (getChrBankCount() > 0) {
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
            }
            break;
        default:
            // The message holds the board number in decimal; for example, 0x10 gives "16".
            throw new DecodeException(Integer.toString(mapperId));
        }

        switch (mapperId) {
        case 0x0B:
            setVerticalMirroring();
            break;
        case 0xDE:
            setHorizontalMirroring();
            break;
        case 0xE8:
            // These seeds do not move any bank now. They only take effect on the next write at or
            // above 0x8000, which recomputes the slots.
            prgBlockBits[0] = 3<<2;
            prgBlockBits[1] = 0;
            break;
        }
    }

    /**
     * The console is stored before prepare runs. If prepare throws DecodeException, the exception
     * propagates to the caller and the console stays assigned.
     */
    @Override
    public void attach(Console console) throws DecodeException {
        this.console = console;
        this.prepare();
    }

    /**
     * Only board 0xB9 reacts, and only to one exact value, which sets mode to 1. No call here sets
     * mode back to 0, and other boards ignore the call.
     */
    @Override
    public void applyConfig(long cfg) {
        switch (mapperId) {
        case 0xB9:
            if (cfg == 0xCF0C9D97L) {
                mode = 1;
            }
            break;
        }
    }
}
