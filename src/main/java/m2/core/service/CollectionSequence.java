/*
 * The constructor either resets the file to 0 (file missing or clean is true) or loads the flag
 * from it. change() compares the file with the in-memory status before writing the other value, so
 * a file changed by another writer makes change() fail instead of toggling from a stale value.
 */
package m2.core.service;

import aiur.forge.util.FileUtil;
import aiur.nexus.common.NxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 * 컬렉션의 시퀀스 상태(0 또는 1)를 ".sequence" 파일에 기록하고 확인한다.
 * change() 를 호출할 때마다 상태가 0 과 1 사이에서 바뀐다.
 * </pre>
 */
public class CollectionSequence {

    private final SimpleDateFormat dateFormat;
    private final String lockFileName = ".sequence";
    private final File lockFile;
    private final String baseDirectory;

    private int status;

    public CollectionSequence(String baseDirectory, boolean clean) throws NxException {
        this.baseDirectory = baseDirectory;
        this.lockFile = new File(baseDirectory, this.lockFileName);
        // Only the timestamp line written after the flag uses this format, and readStatus ignores
        // that line.
        this.dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]", Locale.KOREA);
        if (!lockFile.exists() || clean) {// 락파일을 생성 한다.
            try {
                write(0);
            } catch (IOException e) {
                throw new NxException(
                        "CollectionSequence",
                        "[ERROR] initialize CollectionSequence",
                        "Cannot create file : " + this.lockFileName, e);
            }

            this.status = 0;
        } else {
            // readStatus throws for an empty file or for a value other than 0 or 1, so the
            // constructor fails instead of holding such a value.
            this.status = readStatus();
        }
    }

    private int readStatus() throws NxException {
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(lockFile));
            line = reader.readLine();
        } catch (IOException e) {
            throw new NxException("CollectionSequence", "[ERROR] get sequence", "Cannot read file : " + this.lockFileName, e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                //Silence
            }
        }

        // Only the first line is read; a missing or empty first line throws NxException.
        if (line == null || line.length() == 0)
            throw new NxException("CollectionSequence", "[ERROR] get sequence", new StringBuilder().append("File is empty : [").append(lockFile.getAbsolutePath()).append("]").toString());

        // A non-numeric first line makes parseInt throw NumberFormatException, which is unchecked
        // and is not wrapped in NxException.
        int readedStatus = Integer.parseInt(line.trim());

        if (readedStatus != 0 && readedStatus != 1)
            throw new NxException(
                    "CollectionSequence",
                    "[ERROR] get sequence",
                    new StringBuilder()
                            .append("Illegal sequence : [")
                            .append(readedStatus)
                            .append("][")
                            .append(lockFile.getAbsolutePath())
                            .append("]")
                            .toString());

        return readedStatus;
    }

    private void write(int status) throws IOException {
        // Creating the directory first lets the constructor write the file for a baseDirectory
        // that does not exist yet.
        FileUtil.mkdirs(baseDirectory);

        // FileWriter without append truncates, so the file holds only the latest flag and
        // timestamp.
        BufferedWriter writer = new BufferedWriter(new FileWriter(lockFile));
        try {
            writer.write(new StringBuilder().append(status).append("\n").toString());

            writer.write(dateFormat.format(new Date()));
        } finally {
            writer.close();
        }
    }

    public void change() throws NxException {
        // Example: if the field is 0 but the file says 1, for instance after another
        // CollectionSequence on the same directory toggled it, this throws "Illegal sequences
        // [readed : 0][actual : 1]", where "readed" labels the in-memory value.
        int currentStatus = readStatus();
        if (this.status != currentStatus) {
            throw new NxException(
                    "CollectionSequence",
                    "[ERROR] change sequence",
                    new StringBuilder()
                            .append("Illegal sequences [readed : ")
                            .append(this.status)
                            .append("][actual : ")
                            .append(currentStatus)
                            .append("]")
                            .toString());
        }

        try {
            if (this.status == 0) {
                // Example: status 0 writes "1" plus a timestamp and then sets status to 1; the
                // next call writes 0. The field is set only after write succeeds, so a failed
                // write leaves status unchanged.
                write(1);
                this.status = 1;
            } else if (this.status == 1) {
                write(0);
                this.status = 0;
            } else {
                throw new NxException(
                        "CollectionSequence",
                        "[ERROR] change sequence",
                        new StringBuilder()
                                .append("Illegal current sequence [")
                                .append(this.status)
                                .append("]")
                                .toString());
            }
        } catch (IOException e) {
            throw new NxException(
                    "CollectionSequence",
                    "[ERROR] change sequence",
                    new StringBuilder()
                            .append("Cannot write sequence information [")
                            .append(lockFile.getAbsolutePath())
                            .append("]").toString(),
                    e);
        }
    }

    public int getStatus() {
        return this.status;
    }
}
