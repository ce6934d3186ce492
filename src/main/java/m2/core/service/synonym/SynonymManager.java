/*
 * Keeps a system and a user synonym dictionary, each loaded from its own file, and answers lookups
 * against them under a shared read lock. The constructor first makes sure both files exist,
 * writing fresh dictionaries when asked to or when a file is missing. It then deserializes both
 * files through Transmitable.readFrom and only after that builds the lock pair. Combined lookups
 * try the user dictionary before the system one. The replace methods save the new dictionary to
 * disk and then swap the in-memory reference under the write lock, so a reader sees either the old
 * dictionary or the new one.
 */
package m2.core.service.synonym;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;
import aiur.stargate.msg.Transmitable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import m2.context.msg.SynonymDictionary;

public class SynonymManager {
    private final File sysDicFile;
    private final File userDicFile;

    /**
     * Read and write views of one ReentrantReadWriteLock: many lookups may run at once, while a
     * replace holds the write view and excludes all of them.
     */
    private final Lock rl;
    private final Lock wl;

    /**
     * Swapped as whole objects by the replace methods, never edited in place, so lookups need only
     * the read lock.
     */
    private SynonymDictionary sysDic;
    private SynonymDictionary userDic;

    /**
     * Writes a new SynonymDictionary(1) to the file, overwriting any earlier contents; the stream
     * is closed in finally even when writeTo throws. The constructor reads the file back
     * afterwards.
     */
    private void createDic(SynonymDictionary dic, File file) throws IOException {
        dic = new SynonymDictionary(1);
        OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            dic.writeTo(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * With create set, both files are overwritten unconditionally; without it, only a missing file
     * is written and existing contents are kept. Every write or read failure is rethrown as an
     * NxException that names the file.
     */
    public SynonymManager(File sysF, File userF, boolean create) throws NxException {
        sysDicFile = sysF;
        userDicFile = userF;

        if (create) {
            try {
                createDic(sysDic, sysDicFile);
            } catch (IOException e) {
                throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                        "Cannot write System Synonym dictionary : " + sysDicFile, e);
            }

            try {
                createDic(userDic, userDicFile);
            } catch (IOException e) {
                throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                        "Cannot write User Synonym dictionary : " + userDicFile, e);
            }

        } else {
            if (!sysDicFile.exists()) {
                try {
                    createDic(sysDic, sysDicFile);
                } catch (IOException e) {
                    throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                            "Cannot write System Synonym dictionary : " + sysDicFile, e);
                }
            }

            if (!userDicFile.exists()) {
                try {
                    createDic(userDic, userDicFile);
                } catch (IOException e) {
                    throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                            "Cannot write User Synonym dictionary : " + userDicFile, e);
                }
            }
        }

        // read syn dictionary
        try {
            // Reading happens after the create step, so a freshly written file is read back here.
            // The cast requires the file to hold a serialized SynonymDictionary, otherwise a
            // ClassCastException escapes uncaught.
            @SuppressWarnings("resource")
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sysF));
            try {
                sysDic = (SynonymDictionary) Transmitable.readFrom(bis);
            } finally {
                bis.close();
            }
        } catch (IOException e) {
            throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                    "Cannot read System Synonym dictionary : " + sysDicFile, e);
        }

        try {
            @SuppressWarnings("resource")
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(userF));
            try {
                userDic = (SynonymDictionary) Transmitable.readFrom(bis);
            } finally {
                bis.close();
            }
        } catch (IOException e) {
            throw new NxException("SynonymManager", "[ERROR] initialize SynonymManager",
                    "Cannot read User Synonym dictionary : " + userDicFile, e);
        }

        ReadWriteLock lock = new ReentrantReadWriteLock();
        this.rl = lock.readLock();
        this.wl = lock.writeLock();
    }

    /**
     * The user dictionary shadows the system one: if the word is in both, only the user entry goes
     * into output and the system dictionary is not consulted. The system dictionary is searched
     * only when the user lookup returns false.
     */
    public boolean get(String word, CharVector output) {
        rl.lock();
        try {
            if (userDic.get(word, output))
                return true;

            return sysDic.get(word, output);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Single-dictionary variant with no fallback, so user entries cannot hide system entries here.
     */
    public boolean getSys(String word, CharVector output) {
        rl.lock();
        try {
            return sysDic.get(word, output);
        } finally {
            rl.unlock();
        }
    }

    public boolean getUser(String word, CharVector output) {
        rl.lock();
        try {
            return userDic.get(word, output);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Same user-then-system order as the String form, applied to the characters symbol[begin ..
     * begin+length).
     */
    public boolean get(char[] symbol, int begin, int length, CharVector vector) {
        rl.lock();
        try {
            if (userDic.get(symbol, begin, length, vector))
                return true;
            return sysDic.get(symbol, begin, length, vector);
        } finally {
            rl.unlock();
        }
    }

    public boolean getSys(char[] symbol, int begin, int length, CharVector vector) {
        rl.lock();
        try {
            return sysDic.get(symbol, begin, length, vector);
        } finally {
            rl.unlock();
        }
    }

    public boolean getUser(char[] symbol, int begin, int length, CharVector vector) {
        rl.lock();
        try {
            return userDic.get(symbol, begin, length, vector);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Holds both the monitor and the write lock for the whole disk write, so lookups block until
     * the file is saved. The field is assigned only after the move succeeds; if any IOException
     * occurs, the in-memory system dictionary stays the old one.
     */
    public synchronized void replaceSysDic(SynonymDictionary newSysDic) throws NxException {
        wl.lock();
        try {
            try {
                // The temporary file sits next to the target, so the later move stays within the
                // same directory.
                File tmp = new File(sysDicFile.getPath() + ".tmp");
                OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
                try {
                    newSysDic.writeTo(os);
                } finally {
                    os.close();
                }
                // REPLACE_EXISTING is needed because the target file already exists from
                // construction.
                Files.move(tmp.toPath(), sysDicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new NxException("SynonymManager", "[ERROR] replace System Synonym dictionary",
                        "Cannot write System Synonym dictionary : " + sysDicFile, e);
            }
            this.sysDic = newSysDic;
        } finally {
            wl.unlock();
        }
    }

    /**
     * Same write-to-temporary-then-move sequence as replaceSysDic, applied to the user file; on
     * failure the old user dictionary stays in memory.
     */
    public synchronized void replaceUserDic(SynonymDictionary newUserDic) throws NxException {
        wl.lock();
        try {
            try {
                File tmp = new File(userDicFile.getPath() + ".tmp");
                OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
                try {
                    newUserDic.writeTo(os);
                } finally {
                    os.close();
                }
                Files.move(tmp.toPath(), userDicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new NxException("SynonymManager", "[ERROR] replace User Synonym dictionary",
                        "Cannot write User Synonym dictionary : " + userDicFile, e);
            }
            this.userDic = newUserDic;
        } finally {
            wl.unlock();
        }
    }
}
