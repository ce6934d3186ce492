package m2.core.service;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * <pre>
 * 컬렉션 사전용 Lock Manager
 * Lock 파일은 인덱스 폴더위에 ".lock" 파일로 생성한다.
 * </pre>
 */
public class CollectionLock {

    public static final String LOCK_FILE_NAME = ".lock";

    private final String baseDirectory;

    public CollectionLock(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * 인덱스에 대한 Lock. 이미 Lock상태인 경우에는 걸 수 없다.
     *
     * @return Lock 성공하면 true
     * @exception IOException
     */
    public boolean lock() throws IOException {
        // status holds the first char of the lock file. The lock marker is the char with code 1
        // written by write(1), not the digit '1'.
        int status = 1;
        File lockFile = new File(baseDirectory, LOCK_FILE_NAME);
        if (!lockFile.exists()) {
            status = 0;
        } else { // 파일이 이미 존재한다.
            FileReader reader = new FileReader(lockFile);
            // An empty existing file reads as -1, which counts as unlocked.
            try {
                status = reader.read();
            } finally {
                reader.close();
            }
        }
        if (status == 1) {
            return false;
        }

        lockFile.createNewFile();
        FileWriter writer = new FileWriter(lockFile, false);
        try {
            writer.write(1);
        } finally {
            writer.close();
        }

        return true;
    }

    /**
     * 인덱스에 대한 Unlock
     * @return Unlock 성공하면 true
     */
    public boolean unlock() throws IOException {
        File lockFile = new File(baseDirectory, LOCK_FILE_NAME);
        if (lockFile.exists()) {
            // Deletes the lock file whoever wrote it; false is returned only when no lock file
            // exists.
            lockFile.delete();
            return true;
        }

        return false;
    }
}
