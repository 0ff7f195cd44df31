/*
 * Turns the raw bytes of a lyrics file into index-aligned arrays of line texts and line times,
 * without any file IO. decode gives the bytes to a fresh SpMsyDataCtrl, whose getSyncData reads
 * two stages in a fixed order. First, ReadHeaderObjt checks the 44-byte header (object ID,
 * declared size, version) and stores its protection fields. Then ReadLyricsObjt reads the line
 * count, a table of two-byte little-endian times and fixed-length UTF-16LE line records. When the
 * protection flag is 1, both times and text units are XORed with a key built from the header's
 * protection ID. Failures come back as integer codes, with a message kept in static SpErrHandler
 * state, and decode turns any failure into an SpDataError.
 */
package jp.welmerex.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

final class SpLsyDecoder
{
    /**
     * The private constructor leaves the static decode method as the only way to use this class.
     */
    private SpLsyDecoder() {}

    /**
     * Given the data, decodes and returns the corresponding SpLsyLyrics object.
     * This function does not perform any file IO operations.
     *
     * @param data file data read from a LSY file.
     * @return a SpLsyLyrics object corresponding to the given file data.
     */
    public static SpLsyLyrics decode(final byte[] data) throws SpDataError
    {
        // A null or zero-length array is rejected here, before any parsing, and both cases raise
        // INVALID_LYRICS.
        if (data == null || data.length < 1)
        {
            throw new SpDataError("Empty lyrics data.", SpDataError.INVALID_LYRICS);
        }

        // A new controller is needed for each call because its counts and protection ID are built
        // by shifting bytes into fields that must start at zero. A reused instance would mix in
        // values from the previous file.
        final SpMsyDataCtrl ctrl = new SpMsyDataCtrl();
        // getSyncData returns SP_SUCCESS (0) only after both the header and the lyrics object
        // parse. Any other code becomes the same INVALID_LYRICS error, and the detailed message
        // left in SpErrHandler is not passed on.
        if (ctrl.getSyncData(data) != SpErrHandler.SP_SUCCESS)
        {
            throw new SpDataError("Invalid lyrics data.", SpDataError.INVALID_LYRICS);
        }

        // Entry i of lines and entry i of times describe the same line, and both arrays have the
        // line count read from the file. A count of zero gives two empty arrays.
        final SpLsyLyrics lyrics = new SpLsyLyrics();
        lyrics.lines = ctrl.getLyricsDataStringArray();
        lyrics.times = ctrl.getLyricsDataTimeArray();

        return lyrics;
    }

    /**
     * Static holder for the last status code and message written by the parsing methods. Because
     * it is static, every controller shares these values, and each new write replaces the previous
     * one.
     */
    private static class SpErrHandler
    {
        /**
         * SP_SUCCESS is zero and is what callers compare against. SP_ERR_SYSTEM is the single
         * failure code that every failing path in this file returns.
         */
        public static final int SP_SUCCESS = 0x0000;		        /* 処理成功 */
        public static final int SP_ERR_SYSTEM = 90001;	            /* システムエラー */

        /**
         * Starts at zero and holds only the most recent code. setErrCode(SP_SUCCESS) also blanks
         * ErrMsg, so a success never reports an earlier message.
         */
        private static int ErrCode = 0;                             /* エラーコード格納用 */
        private static String ErrMsg = "";                         /* エラーメッセージ格納用 */

        /**
         * エラーコード取得メソッド
         * @return       エラーコード
         */
        public static int getErrCode(){return ErrCode;}

        /**
         * エラーメッセージ取得メソッド
         * @return       エラーメッセージ
         */
        public static String getErrMsg(){return ErrMsg;}

        /**
         * エラーコード設定メソッド(内部用)
         * @return       void
         */
        public static void setErrCode(int code){if(code == SP_SUCCESS){ErrMsg = "";}ErrCode = code;}

        /**
         * エラーメッセージ設定メソッド(内部用)
         * @return       void
         */
        public static void setErrMsg(String msg){ErrMsg = (msg!=null?msg:"");}

    }

    /**
     * Parses the file bytes in two stages, which must run in order through getSyncData.
     * ReadHeaderObjt fills header_info with the version and protection fields, then ReadLyricsObjt
     * uses those fields to build the key and fill the two arrays returned by the getters.
     */
    private static class SpMsyDataCtrl
    {
        /* Member Variable */
        private Header_Info header_info = null;
        /**
         * Counts read from the lyrics object. Each is built by shifting bytes into the field, so
         * it must start at zero.
         */
        private Lyrics_Info lyrics_info = null;
        /**
         * Stays null until ReadLyricsObjt sizes it to the line count. It then holds each line's
         * time after wraparound correction and multiplication by ten, in non-decreasing order.
         */
        private int[] Lyrics_Data_Time = null;
        /**
         * Same length as Lyrics_Data_Time. Entry i is line i decoded from UTF-16LE, with every CR
         * LF pair removed.
         */
        private String[] Lyrics_Data_String = null;

        /* Static variable for Media Async */
        private final static byte[] MEDIASYNC_VERSION = {0x32,0x2E,0x30,0x30};
        /**
         * Eight-byte object IDs compared byte for byte with Arrays.equals. The first must open the
         * data at offset 0, and the second must sit at LYRICS_OBJT_POS.
         */
        private final static byte[] MEDIASYNC_HEADER_OBJECT = {0x4D,0x48,0x44,0x52,0x4F,0x42,0x4A,0x54};
        private final static byte[] MEDIASYNC_LYRIC_OBJECT = {0x4D,0x4C,0x52,0x43,0x4F,0x42,0x4A,0x54};
        private final static short LYRICS_STR_LIMIT = 64;

        /* Media Async Header Object Ver2.00 Constant */
        private final static int HEADER_OBJECT_SIZE = 44;
        /**
         * Offsets inside the header: a one-byte protection flag at 24, a one-byte protection type
         * at 25, then a two-byte little-endian protection ID at bytes 26 and 27.
         */
        private final static int PROTECTION_FLG_POS = 24;
        private final static int PROTECTION_TYPE_POS = 25;
        private final static int PROTECTION_ID_POS = 26;

        /* Media Async Lyrics Object Ver2.00 Constant */
        private final static int LYRICS_OBJT_POS = 0x2C;
        /**
         * Offsets inside the lyrics object: 0x38 (56) holds a four-byte line count, and 0x40 (64)
         * and 0x42 (66) hold the two-byte time unit and per-line record length. 0xCC (204) starts
         * the table of two-byte times, one per line, which the line records follow directly.
         */
        private final static int NUMBER_OF_LINES_POS = 0x38;
        private final static int LYRICS_TIME_UNIT_POS = 0x40;
        private final static int LYRICS_ONELINE_INFOLENGTH_POS = 0x42;
        private final static int LYRICS_TIME_POS = 0xCC;

        /* MSY Encode Mode*/
        private final static byte MSY_MODE_DF = 0x00;			/* Default MSY mode */
        private final static byte MSY_MODE_SP = 0x01;

        /* Media Async Lyrics Time Counts */
        private final static int UNIT_LYRICS_TIME = 65536;

        /**
        * 構造体を模倣する内部クラス
        */
        public class Basic_Object{
            /** ID名 */
            public char[] ID = new char[8];
            /** サイズ */
            public int size = 0;
        }

        /**
         * Mutable record filled by ReadHeaderObjt. The parser writes only Version and FileInfo, so
         * the device and license parts keep their defaults.
         */
        private class Header_Info{
            /** Version */
            byte[] Version = new byte[4];
            /** Device情報 */
            private Header_Device_Info DeviceInfo = new Header_Device_Info();
            /** File情報 */
            Header_File_Info FileInfo = new Header_File_Info();
            /** License情報 */
            private Header_Lic_Info LicenseInfo = new Header_Lic_Info();

            public Header_Device_Info getDeviceInfo(){return DeviceInfo;}
            public Header_Lic_Info getLicenseInfo(){return LicenseInfo;}
            public void setDeviceInfo(Header_Device_Info device_info){DeviceInfo = device_info;}
            public void setLicenseInfo(Header_Lic_Info device_info){LicenseInfo = device_info;}
        }
            /** Device情報 */
        public class Header_Device_Info{
            /** LCDライン */
            byte nLcdLine = 0;
            /** 一行の文字数 */
            int nLcdColumn = 0;
            /** フォントタイプ */
            byte nFontType = 0;
        }
        /** File情報 */
        public class Header_File_Info{
            /** プロテクトの種類 */
            byte ProtectionFlg = 0;
            /** 著作権プロテクト対象拡張コンテンツの種類 */
            byte ProtectionType = 0;
            /** プロテクトID */
            int ProtectionID = 0;
        }
        /** License情報 */
        public class Header_Lic_Info{
            /** 会社コード */
            byte[] Company = new byte[2];
            /** Macアドレス */
            byte[] MacAddress = new byte[6];
            /** ライセンスタイプ */
            byte LicenseType;
            /** コピー回数 */
            byte CopyCount;
            /** コピー制限 */
            byte CopyLimit;
        }

        /**
        * 歌詞情報を保持する構造体とコンバートクラス
        */
        private class Lyrics_Info{
            /** Lyrics情報 */
            /** 歌詞数 */
            int NumberOfLines = 0;
            /** 時間調整値 */
            int TimeUnits = 0;
            /** 文字データの長さ BYTE単位 */
            int LineInfoLength = 0;
        }


        /**
         * Sync Data Control Class
         */
        public SpMsyDataCtrl()
        {
            /* 各変数の生成 */
            header_info = new Header_Info();
            // The field initializers of Header_Info already create these parts. The constructor
            // replaces them with new instances, so each controller starts with zeroed protection
            // fields and lyrics counts.
            header_info.setDeviceInfo(new Header_Device_Info());
            header_info.FileInfo = new Header_File_Info();
            header_info.setLicenseInfo(new Header_Lic_Info());
            lyrics_info = new Lyrics_Info();
        }

        /* Reads the Media Async header object */
        private int ReadHeaderObjt(byte[] data)
        {
            byte[] HeaderBuff = null;
            byte[] SizeBuff = null;
            byte[] ProtectionIDBuff = null;

            String Msg = new String();

            // Repeats the caller's null check, so a direct call also fails with SP_ERR_SYSTEM and
            // a message rather than an exception.
            if(data == null)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt:Data Parameter is Null Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            else if(data.equals(""))
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt:Data Parameter is Blank Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Header */
            HeaderBuff = new byte[8];
            try{
                // Copying eight bytes throws IndexOutOfBoundsException when data holds fewer than
                // eight. The catch turns that into SP_ERR_SYSTEM with the exception text appended,
                // and each later copy follows the same pattern.
                System.arraycopy(data,0,HeaderBuff,0,8);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Header IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Header ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Header NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Header Matching */
            if(Arrays.equals(HeaderBuff, MEDIASYNC_HEADER_OBJECT) == false){
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt:Header Matching is Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Size */
            SizeBuff = new byte[4];
            try{
                // Bytes 8 to 11 hold the header's declared size.
                System.arraycopy(data,8,SizeBuff,0, 4);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Size IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Size ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Size NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            /* Little endian to int */
            int ByteCount = SizeBuff.length;
            int size = 0;
            // Builds the value little-endian: the loop starts at the last byte and shifts left by
            // eight each step. Adding 256 and taking % 256 turns a signed Java byte into 0..255,
            // so -1 becomes 255. For example, bytes 2C 00 00 00 feed in 0, 0, 0 and then 0x2C,
            // giving 44.
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                size = size << 8;
                size += (SizeBuff[ByteCount - 1 - cnt] + 256) % 256;
            }

            // Only 44 is accepted, which fixes the lyrics object at offset 44, where
            // LYRICS_OBJT_POS looks for it.
            if (size !=HEADER_OBJECT_SIZE)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt:Header Size is Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Version */
            try{
                // Bytes 12 to 15 are copied straight into header_info.Version, so a mismatched
                // version is still stored there when the method returns its error.
                System.arraycopy(data,12,header_info.Version,0,4);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Version IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Version ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Version NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            /* Only MediaAsync Ver2.00 is supported */
            if(Arrays.equals(header_info.Version,MEDIASYNC_VERSION)==false)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt:Version is Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Protection Flg */
            header_info.FileInfo.ProtectionFlg = data[PROTECTION_FLG_POS];
            /* Protection Type */
            header_info.FileInfo.ProtectionType = data[PROTECTION_TYPE_POS];

            /* Protection ID */
            ProtectionIDBuff = new byte[2];
            try{
                // The two ID bytes are combined little-endian, so bytes 34 12 give 0x1234.
                System.arraycopy(data,PROTECTION_ID_POS,ProtectionIDBuff,0, 2);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Value IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Value ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadHeaderObjt::Value NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            /* Little endian to int */
            ByteCount = ProtectionIDBuff.length;
            // The shift accumulates into the field itself, so it yields the two-byte ID only when
            // the field starts at zero, as the constructor ensures.
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                int value = (ProtectionIDBuff[ByteCount - 1 - cnt] + 256) % 256;
                header_info.FileInfo.ProtectionID = (header_info.FileInfo.ProtectionID << 8) + value;
            }

            // Success clears the stored message as well as setting the code.
            SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
            return SpErrHandler.SP_SUCCESS;
        }

        /* Reads the Media Async lyrics object */
        private int ReadLyricsObjt(byte[] data)
        {
            byte[] HeaderBuff = null;
            byte[] SizeBuff = null;
            /* Time Info */
            byte[] TimeInfoBuff = null;
            /* Oneline Info */
            byte[] OneInfoBuff = null;

            /* Message */
            String Msg = new String();

            int Size = 0;

            int InterCalcVal;

            int TimeInfo = 0;

            /* Byte index of the time parsing and of the string decoding */
            int Idx = 0;

            // Same null guard as the header reader, with its own message.
            if(data == null)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt:Data Parameter is Null Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            else if(data.equals(""))
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt:Data Parameter is Blank Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Lyrics object ID */
            HeaderBuff = new byte[8];
            try{
                // The lyrics object must start right after the 44-byte header. Its eight ID bytes
                // at offset 44 must equal MEDIASYNC_LYRIC_OBJECT.
                System.arraycopy(data,LYRICS_OBJT_POS,HeaderBuff,0, 8);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Lyrics IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Lyrics ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Lyrics NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            if(Arrays.equals(HeaderBuff, MEDIASYNC_LYRIC_OBJECT) == false){
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt:Header Matching is Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Object size (read but not used) */
            SizeBuff = new byte[4];
            try{
                // This copy still acts as a length check: data shorter than 56 bytes fails here
                // with SP_ERR_SYSTEM.
                System.arraycopy(data,52,SizeBuff,0, 4);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Size IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Size ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Size NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            int ByteCount = SizeBuff.length;
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                int value = (SizeBuff[ByteCount - 1 - cnt] + 256) % 256;
            }

            /* Number of lines */
            SizeBuff = new byte[4];
            try{
                // Four-byte little-endian line count at offset 56. A top byte of 0x80 or more
                // makes the shifted int negative, and the range check below rejects that.
                System.arraycopy(data,NUMBER_OF_LINES_POS,SizeBuff,0, 4);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Allline IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Allline ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Allline NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            /* Little endian to int */
            ByteCount = SizeBuff.length;
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                int value = (SizeBuff[ByteCount - 1 - cnt] + 256) % 256;
                lyrics_info.NumberOfLines = (lyrics_info.NumberOfLines << 8) + value;
            }
            InterCalcVal = lyrics_info.NumberOfLines % 0x02;
            // Size both sizes the two arrays and bounds the time loop.
            Size = lyrics_info.NumberOfLines;

            /* The time table of all lines has to fit into the data */
            if(Size < 0 || (long)LYRICS_TIME_POS + ((long)Size * 0x02) > data.length)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt:Number of Lines is Error.";
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            // Allocation happens only after the count passes the check, so the arrays hold at most
            // (data.length - 204) / 2 entries.
            Lyrics_Data_Time = new int[Size];
            Lyrics_Data_String = new String[Size];

            // The key depends on the protection fields that ReadHeaderObjt stored, so this method
            // must run after a successful header read. The key is computed whether or not
            // protection is on, and applied only when the flag is 1.
            int ProtectionKey = getProtectionKey();

            /* Lyrics Time Units */
            TimeInfoBuff = new byte[2];
            try{
                // Two-byte value at offset 64, decoded little-endian into lyrics_info.TimeUnits.
                System.arraycopy(data,LYRICS_TIME_UNIT_POS,TimeInfoBuff,0, 2);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::TimeInfo IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::TimeInfo ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::TimeInfo NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            ByteCount = TimeInfoBuff.length;
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                int value = (TimeInfoBuff[ByteCount - 1 - cnt] + 256) % 256;
                lyrics_info.TimeUnits = (lyrics_info.TimeUnits << 8) + value;
            }

            /* Byte length of one line */
            OneInfoBuff = new byte[2];
            try{
                // Two-byte record length at offset 66; every line's text occupies exactly this
                // many bytes. A value above 66, the size of the string buffer, makes the first
                // string copy fail with SP_ERR_SYSTEM.
                System.arraycopy(data,LYRICS_ONELINE_INFOLENGTH_POS,OneInfoBuff,0, 2);
            } catch(IndexOutOfBoundsException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Oneline IndexOutOfBounds:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(ArrayStoreException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Oneline ArrayStore:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            } catch(NullPointerException e) {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                Msg = "ReadLyricsObjt::Online NullPointer:" + e.getMessage();
                SpErrHandler.setErrMsg(Msg);
                return SpErrHandler.SP_ERR_SYSTEM;
            }

            ByteCount = OneInfoBuff.length;
            for(int cnt = 0; cnt < ByteCount; cnt++)
            {
                int value = (OneInfoBuff[ByteCount - 1 - cnt] + 256) % 256;
                lyrics_info.LineInfoLength = (lyrics_info.LineInfoLength << 8) + value;
            }

            /* Number of 16-bit wraparounds of the time values so far */
            int wraparounds = 0;
            // PrevTime and wraparounds carry across iterations, so each line's time is unwrapped
            // relative to the line before it.
            int PrevTime = 0;
            int dataOffset = LYRICS_TIME_POS;

            for(int i = 0; i < Size; i++)
            {
                // Line i's time sits at 204 + 2*i, and the earlier range check guarantees these
                // two bytes exist.
                dataOffset = LYRICS_TIME_POS + (i * 0x02);

                try{
                    System.arraycopy(data,dataOffset,TimeInfoBuff,0, 2);
                } catch(IndexOutOfBoundsException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data IndexOutOfBounds:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                } catch(ArrayStoreException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data ArrayStore:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                } catch(NullPointerException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data NullPointer:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                }

                /* Little endian to int */
                TimeInfo = 0;
                ByteCount = TimeInfoBuff.length;
                for(Idx = 0; Idx < ByteCount; Idx++)
                {
                    int value = (TimeInfoBuff[ByteCount - 1 - Idx] + 256) % 256;
                    TimeInfo = (TimeInfo << 8) + value;
                }

                // With a protection flag of 1, the raw 16-bit value is XORed with the key before
                // unwrapping. Any other flag value leaves it as read.
                if(header_info.FileInfo.ProtectionFlg == 1)
                {
                     TimeInfo = TimeInfo ^ ProtectionKey;
                }

                /* Times never go backwards: add 65536 per wraparound */
                for(;;)
                {
                    // Both the raw value and the key fit in 16 bits, so this loop advances at most
                    // once per line. Example: with a previous value of 65000 and a raw value of
                    // 200, 200 < 65000, so wraparounds becomes 1 and the value is 65736.
                    InterCalcVal = TimeInfo + (UNIT_LYRICS_TIME * wraparounds);
                    if(PrevTime <= InterCalcVal)
                    {
                        break;
                    }
                    wraparounds++;
                }
                // The stored time is ten times the unwrapped count, so 65736 is stored as 657360.
                Lyrics_Data_Time[i] = InterCalcVal * 10;
                PrevTime = InterCalcVal;
            }

            /* Line strings follow the time table */
            dataOffset = LYRICS_TIME_POS + (Size * 0x02);
            // One 66-byte buffer is reused for every line. Bytes past the current record still
            // hold earlier content, but only the first Idx bytes become the string.
            OneInfoBuff = new byte[66];

            for(int ch = 0; ch < lyrics_info.NumberOfLines; ch++)
            {
                try{
                    // A record that runs past the end of data, or is longer than 66 bytes, throws
                    // IndexOutOfBoundsException here and fails the whole decode.
                    System.arraycopy(data,dataOffset + (lyrics_info.LineInfoLength * ch),OneInfoBuff,0, lyrics_info.LineInfoLength);
                } catch(IndexOutOfBoundsException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data2 IndexOutOfBounds:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                } catch(ArrayStoreException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data2 ArrayStore:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                } catch(NullPointerException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Data2 NullPointer:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                }

                /* Scan each UTF-16LE unit up to the 0x0000 terminator, XOR-ing it with the key when protected */
                for(Idx = 0; Idx + 1 < lyrics_info.LineInfoLength; Idx+=2)
                {
                    // The terminator test looks at the stored bytes before any XOR, and a
                    // protected unit is decoded in place. Idx ends at the terminator, at
                    // LineInfoLength when no terminator appears, or one byte short of an odd
                    // length, which drops the trailing odd byte.
                    int lsbData = OneInfoBuff[Idx]&0xff;
                    int msgData = OneInfoBuff[Idx+1]&0xff;
                    if((lsbData == 0) && (msgData == 0))
                    {
                        break;
                    }

                    if(header_info.FileInfo.ProtectionFlg == 1)
                    {
                        // The key's low byte pairs with the unit's first byte and its high byte
                        // with the second, matching little-endian unit order.
                        OneInfoBuff[Idx] ^= ProtectionKey & 0x00FF;
                        OneInfoBuff[Idx+1] ^= (ProtectionKey & 0xFF00)>>8;
                    }
                }

                // When a record fills without a terminator and the buffer has room, two zero bytes
                // are written after it. At a length of 66 there is no room and the step is
                // skipped. The string uses only Idx bytes, so these zeros are never part of it.
                if(Idx == lyrics_info.LineInfoLength && Idx + 1 < OneInfoBuff.length)
                {
                    OneInfoBuff[Idx] = 0;
                    OneInfoBuff[Idx+1] = 0;
                }

                try {
                    // Idx bytes are decoded as UTF-16LE, giving Idx/2 code units, so a terminator
                    // in the first unit gives an empty string. UnsupportedEncodingException is the
                    // checked exception of this String constructor.
                    Lyrics_Data_String[ch] = new String(OneInfoBuff,0,Idx,"UTF-16LE");
                } catch(UnsupportedEncodingException e) {
                    SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                    Msg = "ReadLyricsObjt::Exception:" + e.getMessage();
                    SpErrHandler.setErrMsg(Msg);
                    return SpErrHandler.SP_ERR_SYSTEM;
                }

                // replaceAll takes a regex, and "\r\n" matches only the CR LF pair, so a lone CR
                // or LF stays in the text.
                Lyrics_Data_String[ch] = Lyrics_Data_String[ch].replaceAll("\r\n","");
            }

            SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
            return SpErrHandler.SP_SUCCESS;
        }

        /* Key from the protection ID; type 1 reorders its 2-bit fields */
        private int getProtectionKey(){
            int KeyCode = 0x0000;

            // Unless the flag is nonzero and the type is 1, the key is the protection ID
            // unchanged.
            if((header_info.FileInfo.ProtectionFlg == 0) || (header_info.FileInfo.ProtectionType != 0x01))
            {
                KeyCode = header_info.FileInfo.ProtectionID;
            }
            else
            {
                int ID = header_info.FileInfo.ProtectionID;
                // Treats the 16-bit ID as eight 2-bit fields. Bits 0-1 and 14-15 stay put, and the
                // neighbouring pairs 2-3/4-5, 6-7/8-9 and 10-11/12-13 swap places. Example: ID
                // 0x0004 has 01 in bits 2-3, which moves to bits 4-5, giving key 0x0010. Each
                // field is at most 3, so the byte casts keep its value and the key stays within 16
                // bits.
                KeyCode = (byte)(ID & 0x0003)
                        | ((byte)((ID & 0xC000) >> 14) << 14
                        | (byte)((ID & 0x0C00) >> 10) << 12
                        | (byte)((ID & 0x3000) >> 12) << 10
                        | (byte)((ID & 0x00C0) >>  6) << 8
                        | (byte)((ID & 0x0300) >>  8) << 6
                        | (byte)((ID & 0x000C) >>  2) << 4
                        | (byte)((ID & 0x0030) >>  4) << 2);
            }
            return KeyCode;
        }

        /**
         * 歌詞文字列配列取得メソッド
         * @return       歌詞格納済みの配列
         */
        public String[] getLyricsDataStringArray(){return Lyrics_Data_String;}

        /**
         * 歌詞時間配列取得メソッド
         * @return       歌詞格納済みの配列
         */
        public int[] getLyricsDataTimeArray(){return Lyrics_Data_Time;}

        /**
         * Sync情報取得メソッド
         * @param       data ファイルをそのままbyte配列で読み込んだデータ
         * @return       エラーコード(0:正常)
         */
        public int getSyncData(byte[] data)
        {
            int Res;

            // Same null guard as the two readers, so a direct call also gets a code instead of an
            // exception.
            if(data == null)
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                String ERR_MSG = "getSyncData:Data Parameter is Null Error.";
                SpErrHandler.setErrMsg(ERR_MSG);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            else if(data.equals(""))
            {
                SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
                String ERR_MSG = "getSyncData:Data Parameter is Blank Error.";
                SpErrHandler.setErrMsg(ERR_MSG);
                return SpErrHandler.SP_ERR_SYSTEM;
            }
            else
            {
                /* Header Info */
                Res = ReadHeaderObjt(data);

                // Stops at the first failing stage and returns its code, so after a bad header the
                // lyrics object is never read and both arrays stay null.
                if(Res != SpErrHandler.SP_SUCCESS)
                {
                    return Res;
                }

                /* Lyrics Info */
                Res = ReadLyricsObjt(data);
                if(Res != SpErrHandler.SP_SUCCESS)
                {
                    return Res;
                }

                SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
                return SpErrHandler.SP_SUCCESS;
            }
        }
    }
}
