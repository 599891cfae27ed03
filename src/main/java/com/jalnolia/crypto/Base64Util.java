/*
 * Converts between bytes and standard Base64 text with '=' padding, using two lookup tables built
 * once in the static block. encode packs each 3 input bytes into 4 table characters and pads the
 * last group. decode strips whitespace in place, checks each character against the decode table,
 * and treats only the final 4-character group as possibly padded. Both return null for null input,
 * and decode also returns null for malformed input instead of throwing.
 */
package com.jalnolia.crypto;

public final class Base64Util {
    private static char PAD_CHAR = '=';
    /**
     * Indexed by character code below 128; -1 marks characters outside the alphabet, which
     * isBase64Char relies on.
     */
    private static byte[] DECODE_TABLE=new byte[128];
    private static char[] ENCODE_TABLE=new char[64];
    static{
        for(int i=0;i<DECODE_TABLE.length;i++){
            DECODE_TABLE[i]=-1;
        }
        for(int i='Z';i>='A';i--){
            DECODE_TABLE[i]=(byte)(i-'A');
        }
        for(int i='z';i>='a';i--){
            DECODE_TABLE[i]=(byte)(i-'a'+26);
        }
        for(int i='9';i>='0';i--){
            DECODE_TABLE[i]=(byte)(i-'0'+52);
        }
        DECODE_TABLE['+']=62;
        DECODE_TABLE['/']=63;
        for(int i=0;i<=25;i++){
            ENCODE_TABLE[i]=(char)('A'+i);
        }
        for(int i=0,j=26;i<=25;i++,j++){
            ENCODE_TABLE[j]=(char)('a'+i);
        }
        for(int i=0,j=52;i<=9;i++,j++){
            ENCODE_TABLE[j]=(char)('0'+i);
        }
        ENCODE_TABLE[62]='+';
        ENCODE_TABLE[63]='/';
    }
    private static boolean isPadding(char c){
        return (c==PAD_CHAR);
    }

    private static boolean isBase64Char(char ch){
        byte b;
        // Codes of 0x80 and up would run past the 128-entry table, so they are rejected before
        // indexing.
        if(ch<0x80)
            b=DECODE_TABLE[ch];
        else
            b=-1;

        return (b!=-1);
    }
    /**
     * Base64-encodes the given bytes.
     *
     *@param data The bytes to encode.
     *@return  base64 encoded string, or null if data is null.*/
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int bitLength=data.length*8;
        if(bitLength==0)
            return "";
        // For example, 5 input bytes give 40 bits: one full triplet and a remainder of 16, so the
        // output has 8 characters, the last one padding.
        int remainder=bitLength%24;
        int numberTriplets=bitLength/24;
        char[] encodedData=new char[(remainder!=0?numberTriplets+1:numberTriplets)*4];
        int dataIndex=0,encodedIndex=0;
        for(int i=0;i<numberTriplets;i++){
            byte u1=data[dataIndex++];
            byte u2=data[dataIndex++];
            byte u3=data[dataIndex++];
            byte v1=(byte)(u2&(byte)0x0F);
            byte v2=(byte)(u1&(byte)0x03);
            byte w1,w2,w3;
            // Java's >> on a negative byte copies the sign bit, so the XOR clears those copied
            // high bits. For u1 = 0xFF, -1 >> 2 is -1, and -1 ^ (byte)0xC0 gives 63, the index of
            // '/'. The same applies with 0xF0 and 0xFC below.
            if((u1&(byte)0x80)==0)
                w1=(byte)(u1>>2);
            else
                w1=(byte)((u1>>2)^(byte)0xC0);
            if((u2&(byte)0x80)==0)
                w2=(byte)(u2>>4);
            else
                w2=(byte)((u2>>4)^(byte)0xF0);
            if((u3&(byte)0x80)==0)
                w3=(byte)(u3>>6);
            else
                w3=(byte)((u3>>6)^(byte)0xFC);

            encodedData[encodedIndex++]=ENCODE_TABLE[w1];
            // The second character joins u1's low 2 bits (v2) with u2's high 4 bits; the third
            // joins u2's low 4 bits (v1) with u3's high 2 bits.
            encodedData[encodedIndex++]=ENCODE_TABLE[w2|(v2<<4)];
            encodedData[encodedIndex++]=ENCODE_TABLE[v1<<2|w3];
            encodedData[encodedIndex++]=ENCODE_TABLE[u3&0x3F];
        }
        // One leftover byte: for 0x4D, w1 = 19 gives 'T' and v2 = 1 shifted to 16 gives 'Q', so
        // the output ends in "TQ==".
        if(remainder==8){
            byte u1=data[dataIndex++];
            byte v2=(byte)(u1&(byte)0x03);
            byte w1;
            if((u1&(byte)0x80)==0)
                w1=(byte)(u1>>2);
            else
                w1=(byte)((u1>>2)^(byte)0xC0);
            encodedData[encodedIndex++]=ENCODE_TABLE[w1];
            encodedData[encodedIndex++]=ENCODE_TABLE[v2<<4];
            encodedData[encodedIndex++]=PAD_CHAR;
            encodedData[encodedIndex]=PAD_CHAR;
        }
        else if(remainder==16){
            // Two leftover bytes give three characters plus one '='. The third character uses only
            // u2's low 4 bits followed by two zero bits.
            byte u1=data[dataIndex++];
            byte u2=data[dataIndex];
            byte v1=(byte)(u2&(byte)0x0F);
            byte v2=(byte)(u1&(byte)0x03);
            byte w1,w2;
            if((u1&(byte)0x80)==0)
                w1=(byte)(u1>>2);
            else
                w1=(byte)((u1>>2)^(byte)0xC0);
            if((u2&(byte)0x80)==0)
                w2=(byte)(u2>>4);
            else
                w2=(byte)((u2>>4)^(byte)0xF0);
            encodedData[encodedIndex++]=ENCODE_TABLE[w1];
            encodedData[encodedIndex++]=ENCODE_TABLE[w2|(v2<<4)];
            encodedData[encodedIndex++]=ENCODE_TABLE[v1<<2];
            encodedData[encodedIndex]=PAD_CHAR;
        }
        return new String(encodedData);
    }
    /**
     * Decodes a base64 string, ignoring whitespace.
     * If the input is not valid base64 encoded data, null is returned.
     *@param encodedData base64 encoded String.
     *@return byte[]
     */
    public static byte[] decode(String encodedData) {
        if(encodedData==null){
            return null;
        }
        char[] base64Data=encodedData.toCharArray();
        int len=stripWhitespace(base64Data);//ignoring white space
        // The check runs on the length after whitespace is removed, so "TQ= =" is accepted as
        // "TQ==".
        if(len%4!=0)//length has to be divisible by 4
            return null;
        int numberQuadruple=len/4;
        if(numberQuadruple==0)
            return new byte[0];

        byte[] decodedData,decodedData2;
        decodedData=new byte[numberQuadruple*3];
        int dataIndex=0,decodedIndex=0;
        // All groups but the last must be unpadded, so an '=' there fails isBase64Char and the
        // whole decode returns null.
        int k=numberQuadruple-1;
        for(int i=0;i<k;i++){
            char d1=base64Data[dataIndex++];
            if(!isBase64Char(d1))
                return null;
            char d2=base64Data[dataIndex++];
            if(!isBase64Char(d2))
                return null;
            char d3=base64Data[dataIndex++];
            if(!isBase64Char(d3))
                return null;
            char d4=base64Data[dataIndex++];
            if(!isBase64Char(d4))
                return null;
            byte b1=DECODE_TABLE[d1];
            byte b2=DECODE_TABLE[d2];
            byte b3=DECODE_TABLE[d3];
            byte b4=DECODE_TABLE[d4];

            // Table values are 0 to 63, so no shift sees a negative value. The byte cast drops
            // bits above the eighth, such as the top bits of b1 << 2.
            decodedData[decodedIndex++]=(byte)(b1<<2|b2>>4);
            decodedData[decodedIndex++]=(byte)((b2&0x0F)<<4|b3>>2&0x0F);
            decodedData[decodedIndex++]=(byte)(b3<<6|b4);
        }
        char d1=base64Data[dataIndex++];
        if(!isBase64Char(d1))
            return null;
        char d2=base64Data[dataIndex++];
        if(!isBase64Char(d2))
            return null;
        byte b1=DECODE_TABLE[d1];
        byte b2=DECODE_TABLE[d2];
        char d3=base64Data[dataIndex++];
        char d4=base64Data[dataIndex++];

        // Example "TQ==": b1 = 19 and b2 = 16, and b2's low 4 bits are 0, so the single byte 19<<2
        // | 16>>4 = 77 (0x4D) is returned.
        if(!isBase64Char(d3))//the third base64 char.
        {
            if(isPadding(d3)&&isPadding(d4))
            {
                // Rejects a final group whose unused low bits are set, so only one encoding of
                // each final byte is accepted.
                if((b2&0x0F)!=0)
                    return null;
                // The copy drops the two slots reserved for the padded group; decodedIndex already
                // points at the one slot that remains for it.
                decodedData2=new byte[decodedData.length-2];
                System.arraycopy(decodedData,0,decodedData2,0,decodedData.length-2);
                decodedData2[decodedIndex]=(byte)(b1<<2|b2>>4);
                return decodedData2;
            }
            else
                return null;
        }else{
            if(!isBase64Char(d4)){
                // One '=' means two output bytes, and b3's low 2 bits must be 0 for the same
                // reason as above.
                if(isPadding(d4)){
                    byte b3=DECODE_TABLE[d3];
                    if((b3&0x03)!=0)
                        return null;
                    decodedData2=new byte[decodedData.length-1];
                    System.arraycopy(decodedData,0,decodedData2,0,decodedData.length-1);
                    decodedData2[decodedIndex++]=(byte)(b1<<2|b2>>4);
                    decodedData2[decodedIndex]=(byte)((b2&0x0F)<<4|b3>>2&0x0F);
                    return decodedData2;
                }
                else
                    return null;

            }else{
                // With no padding, the final group fills all three reserved slots, so the
                // full-size array is returned.
                byte b3=DECODE_TABLE[d3];
                byte b4=DECODE_TABLE[d4];
                decodedData[decodedIndex++]=(byte)(b1<<2|b2>>4);
                decodedData[decodedIndex++]=(byte)((b2&0x0F)<<4|b3>>2&0x0F);
                decodedData[decodedIndex]=(byte)(b3<<6|b4);
                return decodedData;
            }
        }
    }
    /**
     * Delete whitespace ' ', '\r', '\n' and '\t' in character sequence
     */
    private static int stripWhitespace(char[] base64Data) {
        // Moves non-whitespace characters to the front of the same array and returns their count.
        // Characters past that count are stale, so decode reads only up to len.
        if(base64Data==null)
            return 0;
        int length=base64Data.length;
        int preLen=0;
        for(int i=0;i<length;i++){
            if(!isWhitespace(base64Data[i])){
                base64Data[preLen++]=base64Data[i];
            }
        }
        return preLen;
    }
    private static boolean isWhitespace(char c) {
        return c==' '||c=='\r'||c=='\n'||c=='\t';
    }
}
