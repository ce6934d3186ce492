/*
 * Keeps only documents whose stored access-control string grants access to the querying principal.
 * The constructor takes the principal's key from the first query value, optionally mapped through
 * the symbol table. It also takes an optional decimal permission mask from the second value.
 * parseValue then splits the key into user IDs, person-group ID/level pairs and group ID/level
 * pairs. filter and filterWithWeight decode each document's fixed-size record into charBuffer, and
 * checkSecure walks its three '\b'-separated sections, accepting on the first ID match whose hex
 * permission passes checkAuth and, for groups, whose level is high enough.
 */
package m2.core.index.filter;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class SecureDocumentFilter implements DocumentFilter {

    protected final int bulkFactor;
    protected final IntToFixedByteMap dataFile;
    protected final int nField;
    protected final FieldSetting[] fieldSetting;
    protected final int elemsize;
    /**
     * Receives the raw records from getBulk, elemsize bytes per document, with room for bulkFactor
     * documents.
     */
    protected byte[] buffer;
    /**
     * The principal key after optional symbol mapping; every {start, length} pair built by
     * parseValue indexes into this array.
     */
    protected final char[] value;

    protected final boolean useSymbolMap;

    protected SymbolTable symbolMap;

    /**
     * Separates the sections of both the key and each document string, in the order user, person
     * group, group.
     */
    private final char ACLKEY_KIND_DELIMITER = '\b';
    /**
     * Separates entries inside one section.
     */
    private final char ACLKEY_VALUE_DELIMITER = '|';
    /**
     * Default permission mask: without an explicit mask, an entry passes when its hex permission
     * has either of the two lowest bits set.
     */
    private final int ACLKEY_AUTH = 3;

    /**
     * One row per user ID in value, holding {start, length}.
     */
    private int[][] userID;
    /**
     * Rows pair by index with pgroupLevel: row k of each gives the ID and the level of the k-th
     * person group in value.
     */
    private int[][] pgroupID;
    private int[][] pgroupLevel;
    /**
     * Rows pair by index with groupLevel, laid out the same way as the person-group arrays.
     */
    private int[][] groupID;
    private int[][] groupLevel;

    /**
     * The current document's decoded string; filter assigns it right before each checkSecure call,
     * which reads it as a field.
     */
    private char[] charBuffer;

    /**
     * Scratch offsets holding the section start plus each '|' and the section end; parseValue and
     * checkSecure both overwrite it.
     */
    private int[] infoPos;

    /**
     * Mask parsed in base 10 from the second query value; checkAuth uses it only when
     * useExplicitAuth is set.
     */
    private int explicitAuth;

    private boolean useExplicitAuth = false;

    public SecureDocumentFilter(FilterInfoService service, char[][] charValue, int bulkFactor)
            throws NxException {
        this.bulkFactor = bulkFactor;
        this.dataFile = service.getDataFile();
        this.elemsize = dataFile.elemsize();
        this.fieldSetting = service.getFieldSetting();
        this.useSymbolMap = service.useSymbolMap();
        this.nField = fieldSetting.length;
        this.buffer = new byte[elemsize * bulkFactor];
        this.symbolMap = service.getSymbolMap();

        // Mapping happens before parsing, so every stored offset refers to the mapped characters.
        if (useSymbolMap)
            value = symbolMap.get(charValue[0]);
        else
            value = charValue[0];

        // A second query value switches checkAuth from the any-bit test to requiring every bit of
        // this mask; a non-numeric value makes parseInt throw NumberFormatException.
        if (charValue.length >= 2) {
            explicitAuth = Integer.parseInt(String.valueOf(charValue[1]));
            useExplicitAuth = true;
        }

        // checkSecure depends on the ID and level arrays, so they are built once here before any
        // filtering.
        parseValue();
    }

    /**
     * Records offsets for each section: it opens at index 0 or at the previous '\b' and closes at
     * the next '\b' or one past the last character. For "u1|u2\bp1|A\bg1|B" this gives userID
     * {0,2},{3,2}, then pgroupID {6,2} with pgroupLevel {9,1}, then groupID {11,2} with groupLevel
     * {14,1}. Sections that never close leave their arrays null, so an empty key leaves all of
     * them null.
     */
    public void parseValue() {
        // checkSecure later reuses this array for document strings, so it is made at least the
        // field precision long and not only as long as the key.
        if (value.length > fieldSetting[0].getPrecision())
            infoPos = new int[value.length];
        else
            infoPos = new int[fieldSetting[0].getPrecision()];

        int delimiterCount = 0;
        int kindType = 0;
        char ch;

        for (int i = 0; i < value.length; i++) {
            ch = value[i];

            // The first section has no leading '\b', so its start marker is index 0 itself rather
            // than a delimiter position.
            if (i == 0) {
                infoPos[delimiterCount++] = 0;
            }

            // The last character also closes a section, so the final section is handled without a
            // trailing '\b'; its end marker is then one past that character.
            if (ch == ACLKEY_KIND_DELIMITER || i == value.length - 1) {
                infoPos[delimiterCount] = ch == ACLKEY_KIND_DELIMITER ? i : i + 1;

                // User
                if (kindType == 0) {
                    userID = new int[delimiterCount][2];
                    for (int j = 0; j < delimiterCount; j++) {
                        // 만약 첫번째 값이 0일 경우 starPos 값 0으로 고정.
                        if (infoPos[j] == 0) {
                            userID[j][0] = infoPos[j];
                            userID[j][1] = infoPos[j + 1] - infoPos[j];
                        } else {
                            userID[j][0] = infoPos[j] + 1;
                            userID[j][1] = infoPos[j + 1] - infoPos[j] - 1;
                        }
                    }
                }
                // Person Group
                else if (kindType == 1) {
                    // Spans alternate ID and level, so each pair of spans becomes one group,
                    // skipping the '\b' or '|' at its start; an odd span count drops the last
                    // span.
                    pgroupID = new int[delimiterCount / 2][2];
                    pgroupLevel = new int[delimiterCount / 2][2];
                    int pos = 0;
                    for (int j = 0; j < delimiterCount / 2; j++) {
                        pgroupID[j][0] = infoPos[pos] + 1;
                        pgroupID[j][1] = infoPos[pos + 1] - infoPos[pos] - 1;
                        pgroupLevel[j][0] = infoPos[pos + 1] + 1;
                        pgroupLevel[j][1] = infoPos[pos + 2] - infoPos[pos + 1] - 1;
                        pos += 2;
                    }
                }
                // Group
                else if (kindType == 2) {
                    groupID = new int[delimiterCount / 2][2];
                    groupLevel = new int[delimiterCount / 2][2];
                    int pos = 0;
                    for (int j = 0; j < delimiterCount / 2; j++) {
                        groupID[j][0] = infoPos[pos] + 1;
                        groupID[j][1] = infoPos[pos + 1] - infoPos[pos] - 1;
                        groupLevel[j][0] = infoPos[pos + 1] + 1;
                        // When the last character of value closes this section, the final level is
                        // measured from its '|' to the end of value.
                        if (i == value.length - 1 && j == delimiterCount / 2 - 1)
                            groupLevel[j][1] = value.length - 1 - infoPos[pos + 1];
                        else
                            groupLevel[j][1] = infoPos[pos + 2] - infoPos[pos + 1] - 1;
                        pos += 2;
                    }
                }

                // The closing '\b' becomes the next section's start marker; continue skips the '|'
                // check for the closing character.
                infoPos[0] = i;
                kindType++;
                delimiterCount = 1;
                continue;
            }

            if (ch == ACLKEY_VALUE_DELIMITER)
                infoPos[delimiterCount++] = i;
        }
    }

    /**
     * Uses parseValue's section walk, but with the document layout: users are ID|auth pairs, while
     * person groups and groups are ID|auth|level triples, with auth in hex. Example: for a
     * document starting "u1|3\b" and a key user "u1", auth 0x3 passes the default mask and true is
     * returned before any group is examined. Returns false if no entry is accepted.
     */
    private boolean checkSecure(int bufferPos, int charBufferSize) {
        int delimiterCount = 0;
        int kindType = 0;
        char ch;

        for (int i = bufferPos; i < charBufferSize; i++) {
            ch = charBuffer[i];

            if (i == bufferPos)
                infoPos[delimiterCount++] = i;

            if (ch == ACLKEY_KIND_DELIMITER || i == charBufferSize - 1) {
                infoPos[delimiterCount] = ch == ACLKEY_KIND_DELIMITER ? i : i + 1;

                // User
                if (kindType == 0) {
                    int startPos;
                    int length;

                    // Each document user entry takes two spans, and it is compared against every
                    // user ID of the key.
                    for (int j = 0, pos = 0; j < delimiterCount / 2; j++) {
                        // Only the section's first span starts exactly at bufferPos, with no '|'
                        // before it.
                        if (infoPos[pos] == bufferPos) {
                            startPos = infoPos[pos];
                            length = infoPos[pos + 1] - infoPos[pos];
                        } else {
                            startPos = infoPos[pos] + 1;
                            length = infoPos[pos + 1] - infoPos[pos] - 1;
                        }

                        // A key without a user section leaves userID null, so no user entry can
                        // match.
                        if (userID == null)
                            break;

                        for (int k = 0; k < userID.length; k++) {
                            if (CharUtil.isCharEquals(charBuffer, startPos, length, value, userID[k][0], userID[k][1])) {
                                startPos = infoPos[pos + 1] + 1;
                                length = infoPos[pos + 2] - infoPos[pos + 1] - 1;


                                // The auth span follows the matched ID and is read in base 16; a
                                // non-hex span throws NumberFormatException.
                                int auth = Integer.parseInt(String.valueOf(charBuffer, startPos, length), 16);
                                if (checkAuth(auth))
                                    return true;
                            }
                        }

                        pos += 2;
                    }
                }
                // Person Group
                else if (kindType == 1) {
                    int startPos;
                    int length;

                    // Triples of ID, auth and level give delimiterCount/3 entries, each three
                    // spans wide.
                    for (int j = 0, pos = 0; j < delimiterCount / 3; j++) {
                        startPos = infoPos[pos] + 1;
                        length = infoPos[pos + 1] - infoPos[pos] - 1;

                        if (pgroupID == null)
                            break;

                        /* ID가 같을 때만 AUTH Check */
                        for (int k = 0; k < pgroupID.length; k++) {
                            startPos = infoPos[pos] + 1;
                            length = infoPos[pos + 1] - infoPos[pos] - 1;
                            if (CharUtil.isCharEquals(charBuffer, startPos, length, value, pgroupID[k][0], pgroupID[k][1])) {
                                startPos = infoPos[pos + 1] + 1;
                                length = infoPos[pos + 2] - infoPos[pos + 1] - 1;

                                int auth = Integer.parseInt(String.valueOf(charBuffer, startPos, length), 16);
                                if (checkAuth(auth)) {
                                    startPos = infoPos[pos + 2] + 1;
                                    length = infoPos[pos + 3] - infoPos[pos + 2] - 1;

                                    // Levels are compared only when the document's or the key's
                                    // level is one character long. Only the first characters are
                                    // compared, after upper-casing, so document 'c' satisfies key
                                    // 'B' because 'C' >= 'B'.
                                    if (length == 1 || pgroupLevel[k][1] == 1) {
                                        char level = Character.toUpperCase(charBuffer[startPos]);
                                        char kLevel = Character.toUpperCase(value[pgroupLevel[k][0]]);
                                        if (level >= kLevel)
                                            return true;
                                    }
                                }
                            }
                        }
                        pos += 3;
                    }
                }
                // Group
                else if (kindType == 2) {
                    int startPos;
                    int length;

                    for (int j = 0, pos = 0; j < delimiterCount / 3; j++) {
                        startPos = infoPos[pos] + 1;
                        length = infoPos[pos + 1] - infoPos[pos] - 1;

                        if (groupID == null)
                            break;

                        /* ID가 같을 때만 AUTH Check */
                        for (int k = 0; k < groupID.length; k++) {
                            startPos = infoPos[pos] + 1;
                            length = infoPos[pos + 1] - infoPos[pos] - 1;
                            if (CharUtil.isCharEquals(charBuffer, startPos, length, value, groupID[k][0], groupID[k][1])) {
                                startPos = infoPos[pos + 1] + 1;
                                length = infoPos[pos + 2] - infoPos[pos + 1] - 1;

                                int auth = Integer.parseInt(String.valueOf(charBuffer, startPos, length), 16);
                                if (checkAuth(auth)) {
                                    startPos = infoPos[pos + 2] + 1;

                                    // Callers pass charBufferSize equal to charBuffer.length; on
                                    // the final character the level is measured from its '|' to
                                    // the end of charBuffer.
                                    if (i == charBuffer.length - 1 && j == delimiterCount / 3 - 1)
                                        length = charBuffer.length - 1 - infoPos[pos + 2];
                                    else
                                        length = infoPos[pos + 3] - infoPos[pos + 2] - 1;

                                    if (length == 1 || groupLevel[k][1] == 1) {
                                        char level = Character.toUpperCase(charBuffer[startPos]);
                                        char kLevel = Character.toUpperCase(value[groupLevel[k][0]]);
                                        if (level >= kLevel)
                                            return true;
                                    }
                                }
                            }
                        }
                        pos += 3;
                    }
                }

                // Starts the next section as parseValue does.
                infoPos[0] = i;
                kindType++;
                delimiterCount = 1;
                continue;
            }

            if (ch == ACLKEY_VALUE_DELIMITER)
                infoPos[delimiterCount++] = i;
        }

        return false;
    }

    /**
     * With an explicit mask, every bit of it must be set: mask 6 passes auth 7 (7&6=6) but fails
     * auth 3 (3&6=2), and mask 0 passes any auth. Without a mask, either low bit suffices: auth 2
     * passes and auth 4 fails.
     */
    private boolean checkAuth(int auth) {
        if (useExplicitAuth) {
            if ((auth & explicitAuth) == explicitAuth)
                return true;
        } else {
            if ((auth & ACLKEY_AUTH) != 0)
                return true;
        }

        return false;
    }

    @Override
    public int filter(int[] docs, int from, int to) throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SecureDocumentFilter", "[ERROR] filtering documents",
                    "Cannot find filtering information.");

        FieldSetting fs = fieldSetting[0];

        int bufferPos = 0;
        int writePos = from;
        for (int i = from; i < to; i++) {
            // charBuffer has to be reassigned per record because checkSecure reads the field
            // rather than a parameter.
            charBuffer = fs.fromByteToChar(buffer, bufferPos, elemsize);

            if (checkSecure(0, charBuffer.length))
                docs[writePos++] = docs[i];

            bufferPos += elemsize;
        }

        return writePos - from;
    }

    @Override
    public int filterWithWeight(int[] docs, int[] weights, int from, int to)
            throws NxException {
        if (!dataFile.getBulk(docs, from, to, buffer))
            throw new NxException("SecureDocumentFilter", "[ERROR] filtering documents",
                    "Cannot find filtering information.");

        FieldSetting fs = fieldSetting[0];

        int bufferPos = 0;
        int writePos = from;
        for (int i = from; i < to; i++) {
            charBuffer = fs.fromByteToChar(buffer, bufferPos, elemsize);

            if (checkSecure(0, charBuffer.length)) {
                docs[writePos] = docs[i];
                weights[writePos] = weights[i];
                writePos++;
            }

            bufferPos += elemsize;
        }

        return writePos - from;
    }
}
