package com.code.eparse;

import com.code.eparse.decode.Emitter;
import com.code.eparse.decode.Mapper105;
import com.code.eparse.decode.Mapper236;
import com.code.eparse.decode.Mapper5;
import com.code.eparse.decode.Mapper6;
import com.code.eparse.decode.Mapper9;
import com.code.eparse.decode.OpcodeDecoder;
import java.util.zip.CRC32;

/**
 * The console memory that a cartridge board acts on, and the loader of iNES images.
 */
public class Console {

    public final Ppu ppu = new Ppu(this);
    // The CPU address space; 8000-FFFF hold the PRG pages mapped there.
    public final int[] memory = new int[0x10000];
    public final int[] prgRam = new int[0x10000];
    public final int[] prgRamBackup = new int[0x10000];
    public int prgRamSize = 0;
    public int[] prgRom = new int[0];
    // Empty when the cartridge has CHR RAM
    public int[] chrRom = new int[0];
    public Emitter board;


    /**
     * Reads an iNES image, picks its board by number and attaches it.
     */
    public Emitter load(byte[] image) throws DecodeException {
        if (image.length < 16 || image[0] != 'N' || image[1] != 'E' || image[2] != 'S' || image[3] != 0x1a) {
            throw new DecodeException("not an iNES image");
        }
        // A 512-byte trainer, when bit 2 of byte 6 says there is one, comes before PRG ROM.
        int start = (image[6] & 0x04) != 0 ? 16 + 512 : 16;
        prgRom = toInts(image, start, (image[4] & 0xff) * 0x4000);
        chrRom = toInts(image, start + prgRom.length, (image[5] & 0xff) * 0x2000);

        int number = ((image[6] & 0xf0) >> 4) | (image[7] & 0xf0);
        switch (number) {
            case 5:
                board = new Mapper5();
                break;
            case 6:
                board = new Mapper6();
                break;
            case 9:
                board = new Mapper9();
                break;
            case 105:
                board = new Mapper105();
                break;
            case 236:
                board = new Mapper236();
                break;
            default:
                board = new OpcodeDecoder(number);
                break;
        }
        ppu.nametables = (image[6] & 0x01) != 0 ? new int[] {0, 1, 0, 1} : new int[] {0, 0, 1, 1};
        CRC32 crc = new CRC32();
        crc.update(image, 16, image.length - 16);
        board.applyConfig(crc.getValue());
        board.attach(this);
        return board;
    }


    private static int[] toInts(byte[] image, int start, int length) {
        int[] result = new int[length];
        for (int counter = 0; counter < length; counter++) {
            result[counter] = image[start + counter] & 0xff;
        }
        return result;
    }
}
