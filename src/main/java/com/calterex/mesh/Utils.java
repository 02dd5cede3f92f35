package com.calterex.mesh;

/**
 * Byte-field helpers. In every method, the reverse flag set to true means the array holds
 * the field least significant byte first; false means most significant first.
 */
final class Utils {
    public static final int BYTES_IN_INT = 4;
    public static final int BYTES_IN_LONG = 8;
    public static final int BYTES_IN_SHORT = 2;
    private static final int BITS_IN_BYTE = 8;
    
    /**
     * Extract a field of up to 2 bytes from a byte array at a specified offset 
     * and length.
     * @param data The array to extract the field from.
     * @param offset The byte offset to start extracting from.
     * @param length The length to extract.
     * @param reverse Set to true if the field is stored little-endian in the array, otherwise big-endian.
     * @return The extracted field as a short.
     */
    static short extractShortField(byte[] data, int offset, int length, boolean reverse) {
        // A length of 0 returns 0 without reading data.
        if ((length > BYTES_IN_SHORT) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_SHORT);
        
        short result = 0;
        short shiftInc = BITS_IN_BYTE;
        // shift starts at the top byte of the field: length 2 gives 8, then 0.
        int shift = (length - 1) * BITS_IN_BYTE;
        
        // For the bytes 0x12 0x34 at offset, true gives 0x3412 and false gives 0x1234.
        if (reverse) {
            for (int i = offset + length - 1; i >= offset; i--) {
                // Narrowing back to short makes a 2-byte field with its top bit set negative: 0x80
                // 0x00 read most significant first gives -32768.
                result |= (data[i] & 0xFF) << shift;
                shift -= shiftInc;
            }
        } else {
            for (int i = offset; i < offset + length; i++) {
                result |= (data[i] & 0xFF) << shift;
                shift -= shiftInc;
            }
        }
        
        return result;
    }
    
    /**
     * Extract a field of up to 4 bytes from a byte array at a specified offset 
     * and length.
     * @param data The array to extract the field from.
     * @param offset The byte offset to start extracting from.
     * @param length The length to extract.
     * @param reverse Set to true if the field is stored little-endian in the array, otherwise big-endian.
     * @return The extracted field as an integer.
     */
    static int extractIntField(byte[] data, int offset, int length, boolean reverse) {
        if ((length > BYTES_IN_INT) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_INT);
        
        int result = 0;
        int shiftInc = BITS_IN_BYTE;
        int shift = (length - 1) * BITS_IN_BYTE;
        
        if (reverse) {
            for (int i = offset + length - 1; i >= offset; i--) {
                // A 4-byte field whose top byte is 0x80 or more comes back negative.
                result |= (data[i] & 0xFF) << shift;
                shift -= shiftInc;
            }
        } else {
            for (int i = offset; i < offset + length; i++) {
                result |= (data[i] & 0xFF) << shift;
                shift -= shiftInc;
            }
        }
        
        return result;
    }
    
    /**
     * Extract a field of up to 8 bytes from a byte array at a specified offset 
     * and length.
     * @param data The array to extract the field from.
     * @param offset The byte offset to start extracting from.
     * @param length The length to extract.
     * @param reverse Set to true if the field is stored little-endian in the array, otherwise big-endian.
     * @return The extracted field as a long.
     */
    static long extractLongField(byte[] data, int offset, int length, boolean reverse) {
        if ((length > BYTES_IN_LONG) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_LONG);
        
        long result = 0;
        long shiftInc = BITS_IN_BYTE;
        int shift = (length - 1) * BITS_IN_BYTE;
        
        if (reverse) {
            for (int i = offset + length - 1; i >= offset; i--) {
                // The cast to long must come before the shift. An int shift uses only the low 5
                // bits of the count, so 56 would act as 24.
                result |= ((long) (data[i] & 0xFF)) << shift;
                shift -= shiftInc;
            }
        } else {
            for (int i = offset; i < offset + length; i++) {
                result |= ((long) (data[i] & 0xFF)) << shift;
                shift -= shiftInc;
            }
        }
        
        return result;
    }
    
    /**
     * Place a long into a byte array field.
     * @param longValue The long component of the field to place.
     * @param data The array to place the field in.
     * @param offset The byte offset to start placing into.
     * @param length The length of the field.
     * @param reverse Set to true to write the field little-endian into the array, otherwise big-endian.
     */
    static void putField(long longValue, byte[] data, int offset, int length, boolean reverse) {
        if ((length > BYTES_IN_LONG) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_LONG);
        
        long shiftInc = BITS_IN_BYTE;
        
        // true writes least significant byte first: 0x1234 with length 2 gives 0x34 0x12, and
        // false gives 0x12 0x34. Bytes above length are dropped, so 0x123456 with length 2 and
        // false gives 0x34 0x56.
        if (reverse) {
            int dataIndex = 0;
            int shift = 0;
            for (int i = length - 1; i >= 0; i--) {
                // The arithmetic >> may copy in sign bits, but the byte cast keeps only the low 8,
                // so each byte is exact.
                data[dataIndex + offset] = (byte) ((longValue & (0xFFL << shift)) >> shift);
                shift += shiftInc;
                dataIndex++;
            }
                     
        } else {
            int shift = (length - 1) * BITS_IN_BYTE;
            for (int i = 0; i < length; i++) {
                data[i + offset] = (byte) ((longValue & (0xFFL << shift)) >> shift);
                shift -= shiftInc;
            }
        }
    }
    
    /**
     * Place an integer into a byte array field.
     * @param intValue The integer component of the field to place.
     * @param data The array to place the field in.
     * @param offset The byte offset to start placing into.
     * @param length The length of the field.
     * @param reverse Set to true to write the field little-endian into the array, otherwise big-endian.
     */
    static void putField(int intValue, byte[] data, int offset, int length, boolean reverse) {
        if ((length > BYTES_IN_INT) | (length < 0))
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_INT);
        
        int shiftInc = BITS_IN_BYTE;
        
        if (reverse) {
            int dataIndex = 0;
            int shift = 0;
            for (int i = length - 1; i >= 0; i--) {
                // At shift 24 the mask 0xFF << 24 is negative. The byte cast discards the sign
                // bits that >> copies in.
                data[dataIndex + offset] = (byte) ((intValue & (0xFF << shift)) >> shift);
                shift += shiftInc;
                dataIndex++;
            }
         
        } else {
            int shift = (length - 1) * BITS_IN_BYTE;
            for (int i = 0; i < length; i++) {
                data[i + offset] = (byte) ((intValue & (0xFF << shift)) >> shift);
                shift -= shiftInc;
            }
        }
    }
    
    /**
     * Place a byte array into a byte array field.
     * @param arrayToAdd The byte array component of the field to place.
     * @param componentOffset The byte offset to start placing from.
     * @param data The array to place the field in.
     * @param offset The byte offset to start placing into.
     * @param length The length of the field.
     * @param reverse Set to true to copy the bytes in reverse order, otherwise in the same order.
     */
    static void putArrayField(byte[] arrayToAdd, int componentOffset, byte[] data, int offset, int length, boolean reverse) {
        // Lengths are not checked here, so an index outside either array throws.
        if (reverse) {
            int i = componentOffset + length - 1;
            for (int j = offset; j < offset + length; j++) {
                data[j] = arrayToAdd[i];
                i--;
            }
        } else {
            System.arraycopy(arrayToAdd, componentOffset, data, offset, length);
        }
    }
    
    /**
     * Reverse the order of the bytes in an array.
     * @param array The array to reverse.
     */
    static void reverseBytes(byte[] array) {
        if(array != null) {
            int i = 0;
            // Swaps in place from both ends. The middle byte of an odd length stays put, and null
            // is ignored.
            for (int j = array.length - 1; j > i; j--, i++) {
                byte tmp = array[j];
                array[j] = array[i];
                array[i] = tmp;
            }
        }
    }

    /**
     * Output the content of a byte array as a formatted hex string.
     * @param bytes The byte array to output.
     */
    static String hexString(byte[] bytes) {
        String s = "";
        if (bytes == null) {
            s = "null";
        } else {
            for (byte b : bytes) {
                // %02x prints a negative byte as its unsigned value, so (byte) 0xff gives "ff".
                // Each byte is followed by a space, including the last.
                s += String.format("%02x ", b);
            }
        }
        return s;
    }
}
