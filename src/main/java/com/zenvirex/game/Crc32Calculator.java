/*
 * Builds a 62-byte array from the first 58 bytes of the input followed by their standard reflected
 * CRC-32 (initial value and final XOR of all ones). The first constructor call fills a 256-entry
 * lookup table that later instances share, so appendCrc relies on construction having happened.
 * The input must hold at least 58 bytes.
 */
package com.zenvirex.game;

final class Crc32Calculator {
   private static long[] crcTable = null;
   private byte[] crcBytes = new byte[4];

   Crc32Calculator() {
      if(crcTable == null) {
         buildCrcTable();
      }

   }

   // Copies the first 58 bytes and appends their CRC-32, high byte first.
   public final byte[] appendCrc(byte[] data, int unused) {
      byte[] result = new byte[62];
      System.arraycopy(data, 0, result, 0, 58);
      long crc = 4294967295L;

      for(int i = 0; i < 58; ++i) {
         // Table-driven step: the low byte of the running CRC XOR the next input byte picks the
         // table entry, which is XORed into the CRC shifted right by 8.
         crc = crcTable[(int)(crc ^ (data[i] & 255)) & 255] ^ crc >> 8;
      }

      crc ^= 4294967295L;
      // The CRC is stored high byte first in the scratch buffer, then copied to result offsets 58
      // to 61.
      this.crcBytes[0] = (byte)(crc >>> 24 & 255L);
      this.crcBytes[1] = (byte)(crc >>> 16 & 255L);
      this.crcBytes[2] = (byte)(crc >>> 8 & 255L);
      this.crcBytes[3] = (byte)(crc & 255L);
      System.arraycopy(this.crcBytes, 0, result, 58, this.crcBytes.length);
      return result;
   }

   private static void buildCrcTable() {
      crcTable = new long[256];

      for(int n = 0; n < 256; ++n) {
         long value = n;

         for(int bit = 0; bit < 8; ++bit) {
            long poly;
            if((value & 1L) != 0L) {
               poly = 0xedb88320L;
            } else {
               poly = 0L;
            }

            value = (value >> 1) ^ poly;
         }

         crcTable[n] = value;
      }

   }
}
