/*
 * Processes one step of MCU rows for the codec. For each MCU across rowStep rows, it zeroes the
 * working blocks, lets the Huffman decoder fill them, and blits each needed component's blocks
 * into that component's plane. It then advances mcuRow and either sets the next rowStep and
 * returns 3, or finishes the codec and returns 4. The buffer holds ten working blocks of 64 values
 * plus one zero block.
 */
package unnamed;

final class RowRenderer {
   private final short[][] buffer;
   int rowStep;

   RowRenderer() {
      this.buffer = new short[11][64];
   }

   final int render(ImageCodec codec, byte[][][] planes) {
      int lastColumn = codec.mcuColumns - 1;
      int lastRow = codec.mcuRows - 1;
      short[][] blocks;
      // the last block is never written and serves to clear the others
      short[] empty = (blocks = this.buffer)[10];
      int blocksPerMcu = codec.blocksPerMcu;
      int componentCount = codec.componentCount;
      int rows = this.rowStep;
      int mcuRow = codec.mcuRow;
      Blitter blitter = codec.blitter;
      RowHook decoder = codec.huffmanDecoder;

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column <= lastColumn; ++column) {
            for(int block = 0; block < blocksPerMcu; ++block) {
               // Every block of the MCU starts zeroed before decodeMcu fills it.
               System.arraycopy(empty, 0, blocks[block], 0, 64);
            }

            decoder.decodeMcu(codec, blocks);
            int blockIndex = 0;

            for(int component = 0; component < componentCount; ++component) {
               ComponentInfo info = codec.components[component];
               int lastRowHeight = info.lastRowHeight;
               int blockSize = info.blockSize;
               int mcuWidth = info.mcuWidth;
               int mcuHeight = info.mcuHeight;
               // Blocks of a component that is not needed are skipped, but blockIndex still
               // advances so later components read their own blocks.
               if (!info.needed) {
                  blockIndex += info.mcuBlocks;
               } else {
                  int width;
                  // The last MCU column draws only lastColumnWidth blocks, which trims the right
                  // edge.
                  if (column < lastColumn) {
                     width = mcuWidth;
                  } else {
                     width = info.lastColumnWidth;
                  }

                  byte[][] plane = planes[info.index];
                  int outY = row * blockSize;
                  int startX = column * info.sampleWidth;

                  for(int blockRow = 0; blockRow < mcuHeight; ++blockRow) {
                     // In the final MCU row, only block rows below lastRowHeight are drawn.
                     if (mcuRow < lastRow || row + blockRow < lastRowHeight) {
                        int outX = startX;

                        for(int blockColumn = 0; blockColumn < width; ++blockColumn) {
                           blitter.blit(codec, info, blocks[blockIndex + blockColumn], plane, outY, outX);
                           outX += blockSize;
                        }
                     }

                     // blockIndex moves by the full mcuWidth even when fewer blocks were drawn,
                     // keeping it aligned with the decoder's layout.
                     blockIndex += mcuWidth;
                     outY += blockSize;
                  }
               }
            }
         }
      }

      ++codec.rowsDone;
      if (++codec.mcuRow < codec.mcuRows) {
         this.updateRowStep(codec);
         return 3;
      } else {
         codec.finish();
         return 4;
      }
   }

   /**
    * With several components, each call handles one MCU row. A single component handles
    * verticalFactor rows, or lastRowHeight on the final row.
    */
   final void updateRowStep(ImageCodec codec) {
      if (codec.componentCount > 1) {
         this.rowStep = 1;
      } else if (codec.mcuRow < codec.mcuRows - 1) {
         this.rowStep = codec.components[0].verticalFactor;
      } else {
         this.rowStep = codec.components[0].lastRowHeight;
      }

   }
}
