/*
 * Builds and inspects binary symbol maps of 65536 chars, one per code point. Each map is written
 * big-endian with DataOutputStream, so every file is 131072 bytes. Both makers start from the
 * identity map and overwrite only the entries listed in a tab-separated text file: the ASCII maker
 * reads decimal fields and needs four per line, while the UTF-8 maker reads hex. ASCIIToUTF8 and
 * makeSymbolList produce text in the hex layout that fileMakerFromUTF8 reads, and readSymbolMapDCD
 * dumps a binary map back to hex text. main runs only the UTF-8 maker.
 */
package m2.core.search.symbolmap;

import aiur.nexus.common.NxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class SymbolMapFileMaker
{
    public static void fileMakerFromASCII(String in, String out) throws IOException, NxException
    {
        BufferedReader br = new BufferedReader(new FileReader(in));
        String reader = br.readLine();
        // Identity start: code points not named in the input map to themselves, and a later line
        // for the same source overwrites an earlier one.
        char[] map = new char[65536];
        for (int i=0; i<65536; i++) map[i] = (char)i;

        try {
        while (reader != null)
        {
            reader = reader.trim();
            StringTokenizer st = new StringTokenizer(reader, "\t");
            // Lines are trimmed first, so a blank line has zero tokens and aborts the whole build
            // with NxException; only the first two tokens are used.
            if (st.countTokens() != 4) throw new NxException("SymbolMapFileMaker", "[ERROR] read line tokens", "Unsupported format : " + reader);

            String id = st.nextToken();
            String unicode = st.nextToken();

            int srcIdx = Integer.parseInt(id);
            int tgtIdx = Integer.parseInt(unicode);

            // The char cast keeps the low 16 bits of the target, e.g. 65601 becomes 65 ('A'),
            // while a source above 65535 throws ArrayIndexOutOfBoundsException.
            map[srcIdx] = (char)tgtIdx;

            reader = br.readLine();
        }
        } finally { br.close(); }

        FileOutputStream fos = new FileOutputStream(out);
        DataOutputStream dos = new DataOutputStream(fos);
        // Position is the key: entry i of the file is the mapping for code point i, which is how
        // SymbolMapManager.load reads it back.
        for (int i=0; i<65536; i++) dos.writeChar(map[i]);
        dos.close();
    }

    public static void fileMakerFromUTF8(String in, String out) throws IOException, NxException
    {
        System.out.println("makeSymbolMap:" + in + "\n-->" + out);
        char[] map = new char[65536];
        for (int i=0; i<65536; i++) map[i] = (char)i;

        BufferedReader br = new BufferedReader(
            new InputStreamReader(new FileInputStream(in), "utf8"));
        try {
        for (;;)
        {
            String reader = br.readLine();
            if (reader == null) break;

            reader = reader.trim();
            // Fields are hex, so a line of 41, tab, 61 maps 0x41 to 0x61, i.e. 'A' to 'a'; extra
            // fields are ignored, and a line with no tab fails on keys[1].
            String keys[] = reader.split("\t");

            int srcIdx = Integer.parseInt(keys[0], 16);
            int tgtIdx = Integer.parseInt(keys[1], 16);

            map[srcIdx] = (char)tgtIdx;
            System.out.print(srcIdx + ", ");
        }
        } finally { br.close(); }

        FileOutputStream fos = new FileOutputStream(out);
        DataOutputStream dos = new DataOutputStream(fos);
        for (int i=0; i<65536; i++) dos.writeChar(map[i]);
        dos.close();
    }

    public static void ASCIIToUTF8(String in, String out) throws IOException
    {
        // Input is decoded as MS949 and output written as UTF-8; lines that do not split into
        // exactly four tab fields are skipped rather than rejected.
        BufferedReader br = new BufferedReader(
            new InputStreamReader(
                new FileInputStream(in), "ms949"));
        BufferedWriter bw = new BufferedWriter(
            new OutputStreamWriter(
                new FileOutputStream(out), "utf8"));

        char[] val = new char[2];
        try {
        for (;;)
        {
            String reader = br.readLine();
            if (reader == null) break;
            String keys[] = reader.split("\t");
            if (keys.length != 4) continue;

            int in1 = Integer.parseInt(keys[0]);
            int in2 = Integer.parseInt(keys[1]);

            val[0] = (char)in1;
            val[1] = (char)in2;

            // Decimal to hex: fields 65 and 97 are written as 41 and 61, followed by the chars A
            // and a, the layout fileMakerFromUTF8 expects.
            bw.write(Integer.toHexString(in1) + "\t" + Integer.toHexString(in2) + "\t");
            bw.write(new String(val, 0, 1) + "\t" + new String(val, 1, 1) + "\n");
        }
        } finally {
            try { br.close(); } finally { bw.close(); }
        }
    }

    public static void makeSymbolList(String out) throws IOException
    {
        BufferedWriter bw = new BufferedWriter(
            new OutputStreamWriter(
                new FileOutputStream(out), "utf8"));

        char[] val = new char[2];
        // Ten code points, 0x2170 through 0x2179 inclusive, each paired with the one 0x10 lower,
        // e.g. 2170 with 2160.
        int start = 0x2170;
        int end   = 0x2179;
        int odd   = 0x10;

        for (int in1=start; in1<=end; in1++)
        {
            val[0] = (char)in1;
            val[1] = (char)(in1 - odd);

            bw.write(Integer.toHexString(in1) + "\t");
            bw.write(Integer.toHexString(in1 - odd) + "\t");
            bw.write(new String(val, 0, 1) + "\t" + new String(val, 1, 1) + "\n");
        }
        bw.close();
    }

    public static void readSymbolMapDCD(String in, String out) throws IOException
    {
        FileInputStream fis = new FileInputStream(in);
        DataInputStream dis = new DataInputStream(fis);
        char[] map = new char[65536];
        try {
            // A file shorter than 131072 bytes ends in EOFException from readChar.
            for (int i=0; i<65536; i++) map[i] = dis.readChar();
        } finally {
            dis.close();
        }
        fis.close();

        BufferedWriter bw = new BufferedWriter(
            new OutputStreamWriter(
                new FileOutputStream(out), "utf8"));
        for (int i=0; i<65536; i++)
            bw.write(Integer.toHexString(i) + "\t" + new String(map, i, 1) + "\r\n");

        bw.close();
    }

    public static void convertHex2Int(String hexValue)
    {
        // e.g. "ff" prints 255; non-hex input throws NumberFormatException.
        int g = Integer.parseInt(hexValue, 16);
        System.out.println(g);
    }

    public static void main(String args[]) throws IOException, NxException
    {
        if (args.length < 2)
        {
            System.out.println("SymbolMapFileMaker [$utf8 file] [$binary file]");
            // The exit status is the argument count, so 0 or 1.
            System.exit(args.length);
        }

        fileMakerFromUTF8(args[0], args[1]);
    }
}
