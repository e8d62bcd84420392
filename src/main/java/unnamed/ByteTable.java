/*
 * Builds a 1408-byte table: offsets 256–511 hold each value 0–255, offsets 512–895 hold -1,
 * offsets 1280–1407 repeat the values 0–127, and the rest stay zero.
 */
package unnamed;

final class ByteTable {
   final byte[] table;

   public ByteTable() {
      int index = 0;

      int value;
      this.table = new byte[1408];

      for(value = 0; value <= 255; ++value) {
         this.table[value + 256] = (byte)value;
      }

      for(value = 128; value < 512; ++value) {
         this.table[value + 384] = -1;
      }

      while(index < 128) {
         this.table[index + 1280] = this.table[index + 256];
         ++index;
      }

   }
}
