/**
 * Tracks a player's career records in static fields, saves and loads them, and holds fixed integer
 * tables. resetData clears the records in memory only. writeCareer writes the ten per-slot maxima,
 * then six counters, and commits them. loadCareer reads the values back in that same order, and
 * leaves the current values as they are when no record comes back. recordLevel and updateRecords
 * raise stored maxima and then always write the whole career, so every call saves. The static
 * fields are shared by all callers, while each instance gets its own copy of the non-static final
 * tables.
 */
public class CareerData {

    public static boolean swimmersSafe = false;
    public static boolean crashesOff = false;
    public static boolean survivalMode;

    public static int currentIndex;
    /**
     * Best score per slot, indexed by currentIndex, so currentIndex must stay within 0..9 or
     * updateRecords throws ArrayIndexOutOfBoundsException.
     */
    public static int[] maxScores = new int[10];
    public static int[] maxCounts = new int[10];
    /**
     * Sum of all ten maxScores entries, kept in step by updateRecords rather than added to
     * directly.
     */
    public static int totalScore;
    public static int totalCount;
    public static int highestLevel;
    public static int rescuedTotal;
    public static int lostTotal;
    public static int bestStreak;

    /**
     * Zeroes only the saved statistics in memory; currentIndex and the three mode flags are left
     * as they are, and nothing is written until the next writeCareer.
     */
    public static void resetData() {
        for (int i = 0; i < 10; i++) {
            maxScores[i] = 0;
            maxCounts[i] = 0;
        }
        totalScore = 0;
        totalCount = 0;
        highestLevel = 0;
        rescuedTotal = 0;
        lostTotal = 0;
        bestStreak = 0;
    }

    /**
     * The field order here is the file format, so any change must be mirrored in loadCareer or
     * values will load into the wrong fields.
     */
    public static void writeCareer() {
        DataStream ds = new DataStream(1, 1);
        ds.writeInts(maxScores, 0, 10);
        ds.writeInts(maxCounts, 0, 10);
        ds.writeInt(totalScore);
        ds.writeInt(totalCount);
        ds.writeInt(highestLevel);
        ds.writeInt(rescuedTotal);
        ds.writeInt(lostTotal);
        ds.writeInt(bestStreak);
        // Nothing is persisted until this call, so the writes above are lost if it is skipped.
        ds.commit();
    }

    public static void loadCareer() {
        short RECORDID_CAREER = 1;
        byte[] data = DataReader.readRecord(RECORDID_CAREER);
        // A missing record keeps whatever values are already in memory, for example the zeros left
        // by resetData.
        if (data == null) {
            return;
        }
        DataStream ds = new DataStream(data);
        // Reads fill the existing arrays in place and follow writeCareer's order exactly: 10
        // scores, 10 counts, then the six ints.
        ds.readInts(maxScores, 0, 10);
        ds.readInts(maxCounts, 0, 10);
        totalScore = ds.readInt();
        totalCount = ds.readInt();
        highestLevel = ds.readInt();
        rescuedTotal = ds.readInt();
        lostTotal = ds.readInt();
        bestStreak = ds.readInt();
    }

    /**
     * Keeps the higher of the stored and given level, yet still saves on every call, even when
     * nothing changed.
     */
    public static void recordLevel(int level) {
        if (level > highestLevel) {
            highestLevel = level;
        }
        writeCareer();
    }

    /**
     * Raises this slot's bests independently, so a higher count is kept even when the score is
     * lower. For example, with a stored 500/3 and input 400/5, the slot becomes 500/5.
     */
    public static void updateRecords(int score, int count) {
        boolean updated = false;
        if (score > maxScores[currentIndex]) {
            maxScores[currentIndex] = score;
            updated = true;
        }
        if (count > maxCounts[currentIndex]) {
            maxCounts[currentIndex] = count;
            updated = true;
        }
        // The totals are rebuilt from all ten slots instead of adding the gain, so they always
        // equal the sum of the current maxima. The loop runs only when a maximum actually rose.
        if (updated) {
            totalScore = 0;
            totalCount = 0;
            for (int i = 0; i < 10; i++) {
                totalScore += maxScores[i];
                totalCount += maxCounts[i];
            }
        }
        // Saves even when no record improved.
        writeCareer();
    }

    /**
     * Ten ascending values, the same length as maxScores; codesA and codesB below also have ten
     * entries and differ only in their first two.
     */
    public static final int[] thresholdsA = new int[]{
        0, 1, 2, 3, 6, 8, 11, 14, 17, 20
    };

    public static final int[] codesA = new int[]{
        104, 107, 108, 109, 110, 111, 112, 113, 114, 115
    };

    public static final int[] codesB = new int[]{
        105, 106, 108, 109, 110, 111, 112, 113, 114, 115
    };

    /**
     * The array references are final, but their elements can still be changed. Like most tables
     * below, this one ends in -1.
     */
    public final int[] animTableS = new int[]{
        65607, 262216, 0, 4, 1, 5, 2, 6, 3, 7, -1
    };

    public final int[] animTableT = new int[]{
        262217, 524388, 0, 4194305, 1, 7, 2, 8, 9, 3, 10, 11, 4, 5, 6, 4194306, -1
    };

    public final int[] animTableU = new int[]{
        262218, 524388, 0, 1, 2, 7, 8, 9, 3, 4194305, 4, 5, 10, 6, 4194306, -1
    };

    /**
     * Eight rows of varying length; rows two to four share the repeated 0, 999 layout.
     */
    public final int[][] animTableV = new int[][]{
        new int[]{65567, 0, 1, 2, 3, 4, 5, 6, 7},
        new int[]{65566, 0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11},
        new int[]{65633, 524538, 0, 999, 0, 999, 0, 0, 0},
        new int[]{65632, 524488, 0, 999, 0, 999, 0, 0, 0, 0},
        new int[]{65631, 524538, 0, 999, 0, 999, 0, 0, 0},
        new int[]{65568, 0, 4, 1, 5, 2, 6, 3, 7, 8, 0, 4, 1, 5, 2, 6, 3, 7, 8},
        new int[]{65569, 0, 4, 1, 5, 2, 6, 3, 7},
        new int[]{65570, 0, 1, 2, 3, 4, 5, 6, 7}
    };

    /**
     * These four tables each have four entries, matching the four rows of shapeTablesA through
     * shapeTablesF. animTableZ steps by 4, as do the first values of shapeTablesA's rows.
     */
    public final int[] moveSpeeds = new int[]{1800, 1500, 1200, 1200};
    public final int[] scoreGoals = new int[]{999000, 40000, 60000, 20000};
    public final int[] reachFactors = new int[]{340, 370, 400, 320};
    public final int[] animTableZ = new int[]{39, 43, 47, 51};

    public final int[][] shapeTablesA = new int[][]{
        new int[]{65577, 0, 1, 2, 3, 4, -1},
        new int[]{65581, 0, 1, 2, 3, 4, -1},
        new int[]{65585, 0, 1, 2, 3, 4, -1},
        new int[]{65589, 0, 1, 2, 3, 4, -1}
    };

    public final int[][] shapeTablesB = new int[][]{
        new int[]{65578, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65582, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65586, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65590, 0, 1, 2, 3, 4, 3, 2, 1, -1}
    };

    /**
     * Unlike rows 0 and 1, rows 2 and 3 embed the first values of matching shapeTablesA and
     * shapeTablesC rows partway through.
     */
    public final int[][] shapeTablesC = new int[][]{
        new int[]{65576, 2097152, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65580, 2097152, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65584, 2097152, 0, 1, 2, 65585, 3, 4, 65584, 3, -1},
        new int[]{65588, 2097152, 0, 1, 2, 65589, 3, 4, 65588, 3, -1}
    };

    /**
     * Repeats animTableZ's first value four times, just as shapeTablesD, E and F repeat the first
     * row of shapeTablesA, B and C.
     */
    public final int[] animTableD = new int[]{39, 39, 39, 39};

    public final int[][] shapeTablesD = new int[][]{
        new int[]{65577, 0, 1, 2, 3, 4, -1},
        new int[]{65577, 0, 1, 2, 3, 4, -1},
        new int[]{65577, 0, 1, 2, 3, 4, -1},
        new int[]{65577, 0, 1, 2, 3, 4, -1}
    };

    public final int[][] shapeTablesE = new int[][]{
        new int[]{65578, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65578, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65578, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65578, 0, 1, 2, 3, 4, 3, 2, 1, -1}
    };

    public final int[][] shapeTablesF = new int[][]{
        new int[]{65576, 2097152, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65576, 2097152, 0, 1, 2, 3, 4, 3, 2, 1, -1},
        new int[]{65576, 2097152, 0, 1, 2, 65577, 3, 4, 65576, 3, -1},
        new int[]{65576, 2097152, 0, 1, 2, 65577, 3, 4, 65576, 3, -1}
    };

    /**
     * Sixteen entries in four groups of four. framesPerDir is 32 wherever dirCounts is 1, and 16
     * elsewhere.
     */
    public final int[] dirCounts = new int[]{
        1, 5, 5, 5, 1, 5, 5, 5, 1, 4, 5, 5, 1, 4, 5, 5
    };

    public final int[] framesPerDir = new int[]{
        32, 16, 16, 16, 32, 16, 16, 16, 32, 16, 16, 16, 32, 16, 16, 16
    };

    /**
     * These three tables each have eight parallel entries, and the last squad has capacity 0.
     */
    public final int[] squadSpeeds = new int[]{
        19, 24, 15, 17, 20, 23, 11, 30
    };

    public final int[] squadStepLimit = new int[]{
        65, 50, 80, 28, 45, 55, 29, 80
    };

    public final int[] squadCapacities = new int[]{
        2, 2, 3, 3, 3, 4, 6, 0
    };

    public final int[] unscaledBaseOffsets = new int[]{
        1, 18, 1, 24, 1, 13, 0, 0, 2, 30, 2, 36, 2, 26, 0, 0
    };

    /**
     * Seven rows, each with an even number of values.
     */
    public final int[][] unscaledShapeOffsets = new int[][]{
        {0, 3, 0, -11},
        {-5, -9, 5, -9},
        {0, 4, 0, -3, 0, -10},
        {3, 22, -6, 15, 0, -27},
        {0, 22, -6, -17, 6, 17},
        {-6, 12, 6, 12, -7, -9, 7, -9},
        {-8, -24, 8, -24, -8, 17, 8, 17, 8, -5, -9, 2}
    };

    /**
     * Eight rows, each with an even number of values and each starting with a positive value.
     */
    public final int[][] unscaledShapeRings = new int[][]{
        {18, 6, 12, 7, 3, 8, -6, 8, -16, 8},
        {24, 6, 15, 10, 0, 12, -13, 12},
        {12, 8, 3, 11, -8, 11},
        {32, 5, 25, 8, 13, 12, 0, 13, -12, 13, -24, 13},
        {19, 12, 9, 15, -4, 15, -17, 15},
        {32, 9, 22, 14, 8, 16, -8, 16, -24, 16},
        {21, 15, 9, 15, -4, 15, -17, 15},
        {32, 5, 20, 12, 0, 15, -20, 12}
    };

    public final int[] unscaledPathPoints = new int[]{
        22, 8, 11, 10, 0, 9, -10, 6, -20, 5
    };

    /**
     * The bonus tables differ in length. bonusTableF alone holds negative values and ends in 1024.
     */
    public final int[] bonusTableA = new int[]{
        1, 0, 0, 70, 75, 75, 230, 70, 310, 60, 480, 70, 551, 70, 626, 75, 781, 70
    };

    public final int[] bonusTableB = new int[]{
        1, 3, 0, 170, 80, 105, 115, 65, 235, 0
    };

    public final int[] bonusTableC = new int[]{
        1, 4, 0, 223, 37, 210, 62, 186, 65, 126, 105, 80, 156, 95, 268, 62, 285, 32, 288, 0
    };

    public final int[] bonusTableD = new int[]{
        2, 4, 0, 102, 63, 52, 110, 52, 111, 78, 217, 78, 227, 65
    };

    public final int[] bonusTableE = new int[]{
        1, 4, 0, 128, 40, 128, 42, 95, 66, 95, 71, 87, 72, 38, 120, 38
    };

    public final int[] bonusTableF = new int[]{
        -202, 36, -172, 113, 0, -159, 36, -129, 113, 0, -119, -67, -23, -35, 1024
    };

    /**
     * Ten rows of 18 values each; the last row is almost entirely zeros.
     */
    public final int[][] patternTableA = new int[][]{
        new int[]{16, 4, 6, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0},
        new int[]{20, 4, 7, 12, 1, 0, 4, 3, 5, 1, 7, 1, 0, 0, 0, 1, 0, 0},
        new int[]{24, 4, 8, 10, 2, 0, 3, 1, 4, 5, 2, 7, 0, 0, 0, 1, 3, 0},
        new int[]{30, 4, 8, 9, 2, 1, 4, 1, 3, 6, 4, 1, 0, 0, 0, 2, 0, 0},
        new int[]{22, 4, 8, 8, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0},
        new int[]{30, 5, 8, 8, 2, 1, 3, 2, 4, 1, 5, 0, 0, 0, 0, 1, 3, 0},
        new int[]{36, 4, 8, 11, 3, 1, 7, 5, 3, 4, 1, 0, 0, 0, 0, 0, 4, 0},
        new int[]{36, 6, 9, 8, 3, 1, 4, 2, 7, 4, 6, 0, 0, 0, 0, 0, 0, 0},
        new int[]{40, 4, 9, 9, 3, 1, 5, 4, 3, 1, 7, 0, 0, 0, 0, 0, 4, 0},
        new int[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0}
    };

    /**
     * Same 18-column shape as patternTableA, with the first column rising from 10 to 55 in steps
     * of 5.
     */
    public final int[][] patternTableB = new int[][]{
        new int[]{10, 4, 7, 15, 2, 0, 3, 4, 1, 5, 3, 4, 1, 5, 0, 2, 0, 0},
        new int[]{15, 5, 8, 13, 2, 1, 3, 5, 4, 1, 5, 3, 2, 0, 0, 2, 0, 0},
        new int[]{20, 6, 9, 11, 3, 1, 3, 1, 5, 2, 5, 3, 4, 0, 0, 2, 0, 1},
        new int[]{25, 7, 9, 9, 3, 0, 1, 5, 3, 2, 6, 5, 3, 4, 0, 2, 0, 0},
        new int[]{30, 7, 10, 9, 4, 1, 1, 5, 3, 2, 6, 5, 3, 4, 7, 2, 0, 1},
        new int[]{35, 8, 11, 9, 4, 0, 1, 5, 3, 2, 6, 5, 3, 4, 7, 0, 0, 0},
        new int[]{40, 8, 11, 9, 4, 1, 1, 5, 3, 2, 6, 5, 3, 4, 7, 2, 0, 1},
        new int[]{45, 9, 12, 8, 5, 0, 1, 5, 3, 2, 6, 5, 3, 4, 7, 2, 0, 0},
        new int[]{50, 9, 13, 8, 5, 0, 1, 5, 3, 2, 6, 5, 3, 4, 7, 2, 0, 0},
        new int[]{55, 10, 14, 8, 5, 0, 1, 5, 3, 2, 6, 5, 3, 4, 7, 2, 0, 0}
    };

}
