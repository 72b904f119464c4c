/*
 * Lowercases text and replaces Czech accented letters with plain ASCII ones by finding each
 * character's index in STRING_IN and taking the character at the same index in STRING_OUT or
 * STRING_OUT_LOWER.
 */
package net.zenvetra.lib;

public class StringOptimization {
        public final static String STRING_IN="áéíýóůúčřšžěďťňÁÉÍÝÓŮÚČŘŠŽĚĎŤŇ";
        public final static String STRING_OUT="aeiyouucrszedtnAEIYOUUCRSZEDTN";
        public final static String STRING_OUT_LOWER="aeiyouucrszedtnaeiyouucrszedtn";
        public final static char[] CHAR_IN = {'á','é','í','ý','ó','ů','ú','č','ř','š','ž','ě','ď','ť','ň'};
        public final static char[] CHAR_OUT = {'a','e','i','y','o','u','u','c','r','s','z','e','d','t','n'};

        /**
         * Lowercases before the lookup, so only the lower-case half of STRING_IN is hit, e.g.
         * "Čas" becomes "čas" and then "cas".
         */
        public static String removeAccents_1(String s){
            boolean found = false;
            char[] out = s.toLowerCase().toCharArray();
            for(int j=0;j<out.length;j++){
                if(out[j]>126){
                    found = true;
                    int index = STRING_IN.indexOf(out[j]);
                    // characters without a mapping are kept as they are
                    if(index >= 0) out[j] = STRING_OUT.charAt(index);
                }
            }
            return (found)?new String(out):s;
        }

        public static String removeAccentsAndLowercase(String in){
            int length = in.length();
            StringBuilder sb = new StringBuilder(length);
            boolean found = false;
            char ch;
            int index;
            for(int i=0;i<length;i++){
                ch = in.charAt(i);
                // Characters above 126 are looked up as given, so capitals map through
                // STRING_OUT_LOWER; a character with no mapping makes charAt throw and is dropped.
                if(ch>126){
                    found = true;
                    try {
                        index = STRING_IN.indexOf(ch);
                        sb.append(STRING_OUT_LOWER.charAt(index));
                    } catch(Exception e){  }
                    continue;
                }
                sb.append(ch);
            }
            // The final lowercasing handles ASCII capitals, e.g. "Řeka" gives "reka".
            return (found)?sb.toString().toLowerCase():in.toLowerCase();
        }

}
