/*
 * Turns raw lyrics bytes into an SpTxtLyrics that holds one string per line. The static decode
 * rejects null or empty input, then lets the nested Decoder read the bytes as UTF-8 and split them
 * on newlines.
 */
package jp.welmerex.sdk;

import java.io.UnsupportedEncodingException;

/**
 * TXTデコーダです。
 *
 * <p>
 * TXTを解析して、アプリで利用できる形式に変換します。
 * </p>
 */
final class SpTxtDecoder {

    private static class Decoder {
        private static final String CHARSET_NAME = "UTF-8";
        private static final String[] sEmpty = new String[0];

        private String[] lines = sEmpty;

        public Decoder() {
            super();
        }
        
        
        /**
         * TXTを解析して、アプリ側で使用するデータに変換します。
         *
         * @param data
         *      TXTデータ
         * @return 解析に成功したら「true」
         */
        public boolean decode(byte[] data) {
            try {
                String str = new String(data, CHARSET_NAME);
                // split keeps any carriage return and drops trailing empty strings, so
                // "a\r\nb\n\n" gives ["a\r", "b"].
                lines = str.split("\n");
                return true;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; it resets lines and reports failure.
                lines = sEmpty;
                return false;
            }
        }


        /**
         * 解析に成功した場合、TXTデータの行ごとの文字列の配列を取得します。
         *
         * <p>
         * 行は改行文字で分割されています。
         * </p>
         *
         * @return 各行の文字列の配列
         */
        public String[] getLines() {
            return lines;
        }

    }
    
    /**
     * インスタンス化できないようにしています。
     */
    private SpTxtDecoder() {
    }

    
    /**
     * TXTを解析して、アプリ側で使用するデータに変換します。
     *
     * @param data
     *      TXTデータ
     * @return 解析されたTXT
     * @throws SpDataError データの解析に失敗したときに投げ出されます
     */
    public static SpTxtLyrics decode(byte[] data) throws SpDataError {
        // A zero-length array fails here with INVALID_LYRICS, before any decoding.
        if ((data == null) || (data.length < 1)) {
            throw new SpDataError("Empty lyrics data.", SpDataError.INVALID_LYRICS);
        }
        Decoder decoder = new Decoder();
        if (!decoder.decode(data)) {
            throw new SpDataError("Invalid lyrics data.",
                    SpDataError.INVALID_LYRICS);
        }
        SpTxtLyrics lyrics = new SpTxtLyrics();
        lyrics.lines = decoder.getLines();
        return lyrics;
    }

}
