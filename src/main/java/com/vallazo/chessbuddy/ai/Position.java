package com.vallazo.chessbuddy.ai;

import com.vallazo.chessbuddy.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Represents the data concerning the position: which pieces are on which squares, castling rights, etc.
 */

public final class Position {

    // Signals that castling is not allowed (for either side)
    public static final int NO_CASTLING = 0;
    // Signals that short castling is allowed (for either side)
    public static final int SHORT_CASTLING = 1;
    // Signals that long castling is allowed (for either side)
    public static final int LONG_CASTLING = 2;
    // Signals that both short and long castling is allowed (for either side)
    public static final int BOTH_CASTLING = 3;
    // Used to signal whose turn it is to move.
    public static final boolean WHITE = true;
    public static final boolean BLACK = false;

    // The size of the hash table that stores how many times a position has occurred.
    private static final int HASH_BUCKETS = 200;
    // Defines which one bits (in a 64-bit long) represent which squares
    private static long[] mask;
    // Maps integers from 0 to 63 to another set of 64 squares for unrotated positions to rotated 90 degrees.
    private static int[] rotated90Map;
    // Maps integers from 0 to 63 to another set of 64 squares for unrotated positions to rotated 45 degrees.
    private static final int[] rotated45Map =
            new int[]{
                    0, 2, 5, 9, 14, 20, 27, 35,
                    1, 4, 8, 13, 19, 26, 34, 42,
                    3, 7, 12, 18, 25, 33, 41, 48,
                    6, 11, 17, 24, 32, 40, 47, 53,
                    10, 16, 23, 31, 39, 46, 52, 57,
                    15, 22, 30, 38, 45, 51, 56, 60,
                    21, 29, 37, 44, 50, 55, 59, 62,
                    28, 36, 43, 49, 54, 58, 61, 63
            };

    // Maps integers from 0 to 63 to another set of 64 squares for unrotated positions to rotated 315 degrees.
    private static final int[] rotated315Map =
            new int[]{
                    28, 21, 15, 10, 6, 3, 1, 0,
                    36, 29, 22, 16, 11, 7, 4, 2,
                    43, 37, 30, 23, 17, 12, 8, 5,
                    49, 44, 38, 31, 24, 18, 13, 9,
                    54, 50, 45, 39, 32, 25, 19, 14,
                    58, 55, 51, 46, 40, 33, 26, 20,
                    61, 59, 56, 52, 47, 41, 34, 27,
                    63, 62, 60, 57, 53, 48, 42, 35
            };

    // Holds how much space there are on any given square in any 45 degree diagonal
    private static final int[] length45Diag =
            new int[]{
                    1, 2, 3, 4, 5, 6, 7, 8,
                    2, 3, 4, 5, 6, 7, 8, 7,
                    3, 4, 5, 6, 7, 8, 7, 6,
                    4, 5, 6, 7, 8, 7, 6, 5,
                    5, 6, 7, 8, 7, 6, 5, 4,
                    6, 7, 8, 7, 6, 5, 4, 3,
                    7, 8, 7, 6, 5, 4, 3, 2,
                    8, 7, 6, 5, 4, 3, 2, 1
            };

    // Holds how much space there are on any given square in any 315 degree diagonal
    private static final int[] length315Diag =
            new int[]{
                    8, 7, 6, 5, 4, 3, 2, 1,
                    7, 8, 7, 6, 5, 4, 3, 2,
                    6, 7, 8, 7, 6, 5, 4, 3,
                    5, 6, 7, 8, 7, 6, 5, 4,
                    4, 5, 6, 7, 8, 7, 6, 5,
                    3, 4, 5, 6, 7, 8, 7, 6,
                    2, 3, 4, 5, 6, 7, 8, 7,
                    1, 2, 3, 4, 5, 6, 7, 8
            };

    // Bitshifts to finde the right bits in the rotated45 board
    private static final int[] bitShift45 =
            new int[]{
                    63, 61, 58, 54, 49, 43, 36, 28,
                    61, 58, 54, 49, 43, 36, 28, 21,
                    58, 54, 49, 43, 36, 28, 21, 15,
                    54, 49, 43, 36, 28, 21, 15, 10,
                    49, 43, 36, 28, 21, 15, 10, 6,
                    43, 36, 28, 21, 15, 10, 6, 3,
                    36, 28, 21, 15, 10, 6, 3, 1,
                    28, 21, 15, 10, 6, 3, 1, 0
            };

    // Bitshifts to finde the right bits in the rotated315 board
    private static final int[] bitShift315 =
            new int[]{
                    28, 36, 43, 49, 54, 58, 61, 63,
                    21, 28, 36, 43, 49, 54, 58, 61,
                    15, 21, 28, 36, 43, 49, 54, 58,
                    10, 15, 21, 28, 36, 43, 49, 54,
                    6, 10, 15, 21, 28, 36, 43, 49,
                    3, 6, 10, 15, 21, 28, 36, 43,
                    1, 3, 6, 10, 15, 21, 28, 36,
                    0, 1, 3, 6, 10, 15, 21, 28
            };

    // Contains attacks for the rank, compressed into one byte with the bits in reverse order
    private static byte[][] rankAttacks;
    // Indicates whose turn it is
    private boolean playerToMove;
    // indicates if white has castled
    private boolean whiteCastled;
    // indicates if black has castled
    private boolean blackCastled;
    // indicates if the move White can do for castling
    private int whiteCastling;
    // indicates if the move Black can do for castling
    private int blackCastling;
    // Used to count how much material any side has.
    private int inbalance;
    // The piece on each square, or null if the square is empty
    private ChessPiece[] pieceInSquare;
    // Evaluates the position
    private Evaluation evaluation;
    // The bitboard holding all the white pieces
    private long whitePieces;
    // The bitboard holding all the black pieces
    private long blackPieces;
    // The bitboard holding all the pieces
    private long allPieces;
    // A rotated version of occupied. A copy is rotated 90 degrees and flipped around the diagonal straight up
    private long rotated90;
    // A rotated version of occupied. A copy is rotated 45 degrees.
    private long rotated45;
    // A rotated version of occupied. A copy is rotated 315 degrees.
    private long rotated315;
    // Counts how many times each position has occurred.
    private PositionHashTable positionTable;
    // Finds the hash code for the current position. Should be update on any move.
    private HashCodeGenerator hashGenerator;
    // If white pawns gets moved, removed or added, this object gets an hash code that can be
    // used when evaluating pawn structure.
    private HashCodeGenerator whitePawnHash;
    // If black pawns gets moved, removed or added, this object gets an hash code that can be
    // used when evaluating pawn structure.
    private HashCodeGenerator blackPawnHash;
    // The en passant target square for each ply.
    private long[] enPassantBoards;
    // Used to store the index in the enPassantBoards.
    private int ply;
    // Responsible for stream I/O for this class
    private PositionIO positionIO;

    /**
     * Create a new <code>Position</code>. The lookup tables are built,
     * after that the position will be initialized to the starting position (used on chess board).
     */
    public Position() {
        // The static tables are allocated by the first Position only, so no later one swaps them
        // for empty arrays while another Position reads them.
        if (mask == null) {
            mask = new long[64];
            bitMasks = new int[9];
            rotated90Map = new int[64];
            rankAttacks = new byte[8][256];
            knightAttacks = new long[64];
            kingAttacks = new long[64];
        }
        pieceInSquare = new ChessPiece[64];
        hashGenerator = new HashCodeGenerator();
        positionTable = new PositionHashTable(HASH_BUCKETS);
        whitePawnHash = new HashCodeGenerator(ChessPiece.PAWN_WHITE);
        blackPawnHash = new HashCodeGenerator(ChessPiece.PAWN_BLACK);
        evaluation = new Evaluation();
        positionIO = new PositionIO(this);
        // initializeOnce must run before initializePosition, since building the bitboards reads
        // mask and the rotation maps. These tables are static, and each new Position refills them
        // in place with the same contents.
        initializeOnce();
        initializePosition();
    }

    /**
     * Evaluates the position.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being evaluated unpredictable outcomes could follow.
     *
     * @return the score of the position in centipawns
     */
    public synchronized int getScore() {
        return evaluation.evaluate(inbalance, playerToMove, pieceInSquare, whiteCastled, blackCastled, whiteCastling, blackCastling,
                whitePawnHash.getHashCode(), blackPawnHash.getHashCode(), getBishopMobility(WHITE), getBishopMobility(BLACK));
    }

    /**
     * Change the evaluation module to come up with a given playstyle. Can be used to make the
     * AI more aggressive or more patient/positional.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being evaluated unpredictable outcomes could follow.
     *
     * @param evaluation the evaluation to use in the current game
     */
    public synchronized void setEvaluation(Evaluation evaluation) {
        if (evaluation == null) {
            throw new NullPointerException();
        }
        this.evaluation = evaluation;
    }

    // Masks with the lowest n bits set, indexed by n.
    private static int[] bitMasks;
    // Contains attacks pseudo valid knight moves for each square on the chessboard.
    private static long[] knightAttacks;
    // Contains attacks pseudo valid king moves for each square on the chessboard.
    private static long[] kingAttacks;
    // When changing a pawn into another piece, one of these pieces is added.
    private static final ChessPiece[] WHITE_PROMOTIONS = new ChessPiece[]{
            ChessPiece.QUEEN_WHITE, ChessPiece.ROOK_WHITE, ChessPiece.BISHOP_WHITE, ChessPiece.KNIGHT_WHITE};
    // When changing a pawn into another piece, one of these pieces is added.
    private static final ChessPiece[] BLACK_PROMOTIONS = new ChessPiece[]{
            ChessPiece.QUEEN_BLACK, ChessPiece.ROOK_BLACK, ChessPiece.BISHOP_BLACK, ChessPiece.KNIGHT_BLACK};

    /**
     * Converts a long bitBoard to the square index corresponding to its lowest one bit.
     * <p>
     * The board must have at least one bit set.
     *
     * @param board a bitboard (a chess board with a bit in it)
     * @return an integer value corresponding to where the last one bit in the long value is
     */
    public static final int lastOne(long board) {
        // Square s is held in bit 63 - s, so the lowest one bit belongs to the highest-numbered
        // square present. (board - 1) ^ board keeps that bit and every bit below it. For bit k
        // this is 2^(k+1) - 1, and its remainder mod 67 indexes places; 63 minus that entry is the
        // square. For board = 1: 0 ^ 1 = 1, places[1] = 0, result 63. For board = 2: 1 ^ 2 = 3,
        // places[3] = 1, result 62. When only the top bit is set, the xor is -1 and Java's % keeps
        // the sign, so the index would be -1; that board is answered as square 0 directly. A zero
        // board also gives index -1 and throws, so every caller tests for zero before calling.
        return board == 0x8000000000000000L ? 0 : (63 - places[(int) (((((board - 1) ^ board)) % 67))]);
    }

    private static final int[] places =
            new int[]{
                    -1, 0, 38, 1, 14, 39, 22, 2, 11, 15, 58, 40, 18, 23, 53, 3, -1, 12, 9, 16, 61, 59, 27,
                    41, 29, 19, 50, 24, 43, 54, 46, 4, 31, -1, 37, 13, 21, 10, 57, 17, 52, 62, 8, 60, 26,
                    28, 49, 42, 45, 30, 36, 20, 56, 51, 7, 25, 48, 44, 35, 55, 6, 47, 34, 5, 33, 32, -1, -1
            };

    /**
     * Write the position to an OutputStream.
     * <p>
     * Remember to handle any exceptions and close the stream.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being saved unpredictable outcomes could follow.
     *
     * @param out an outputstream (for instance a file output stream) to write to
     * @throws IOException if writing to the stream couldn't be done
     */
    public synchronized void store(OutputStream out) throws IOException {
        // Only enPassantBoards[0] is written. Targets from moves made after the last
        // resetEnPassant are not stored.
        positionIO.write(out, inbalance, playerToMove, pieceInSquare, whiteCastled, blackCastled, whiteCastling,
                blackCastling, enPassantBoards[0]);
    }

    /**
     * Load a position from a given <code>InputStream<code>.
     * <p>
     * Remember to handle any exceptions and close the stream.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being loaded unpredictable outcomes could follow.
     *
     * @param in the inputstream to load from
     * @throws IOException if reading from the stream couldn't be done
     */
    public synchronized void load(InputStream in) throws IOException {
        positionIO.read(in);
    }

    /**
     * Initializes the position. Any chess program with this engine should at some point
     * try to pass a position that this engine can understand to it. This makes sure the engine
     * knows which pieces have been taking, the castling rights and of course if it's white
     * or black to move.
     */

    void initializePosition(int inbalance, boolean playerToMove, ChessPiece[] piecesToCopy, boolean whiteCastled,
                            boolean blackCastled, int whiteCastling, int blackCastling, long enPassantBoard) {
        if (piecesToCopy == null) {
            throw new NullPointerException();
        }
        // Copies piecesToCopy.length entries from square 0. An array longer than 64 makes
        // System.arraycopy throw, and a shorter one leaves the remaining squares as they were.
        System.arraycopy(piecesToCopy, 0, pieceInSquare, 0, piecesToCopy.length);
        this.inbalance = inbalance;
        this.playerToMove = playerToMove;
        this.whiteCastled = whiteCastled;
        this.blackCastled = blackCastled;
        this.whiteCastling = whiteCastling;
        this.blackCastling = blackCastling;
        // Only the root slot is set. enPassantBoards must already exist, which the constructor
        // ensures by calling initializePosition() first.
        enPassantBoards[0] = enPassantBoard;
        initializeBitBoards();
        hashGenerator.initialize(pieceInSquare, playerToMove, whiteCastling, blackCastling);
        // Repetition counts start empty. The loaded position itself gets no count, since only
        // makeMove raises counts.
        positionTable.clear();
        whitePawnHash.initialize(pieceInSquare);
        blackPawnHash.initialize(pieceInSquare);
    }

    /**
     * Set the position to the starting position.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being evaluated unpredictable outcomes could follow.
     */
    public synchronized void initializePosition() {
        // White moves first
        playerToMove = WHITE;
        // Both sides can castle for the very start
        whiteCastling = BOTH_CASTLING;
        blackCastling = BOTH_CASTLING;
        // If either one has castled is of course wrong at the very start
        whiteCastled = false;
        blackCastled = false;
        // No one is up in material ...yet. This doesn't include the king.
        inbalance = 0;
        // Set place to 0
        ply = 0;
        // A fresh array also clears every en passant slot left from an earlier game.
        enPassantBoards = new long[25];
        // Fill in the black pieces
        pieceInSquare[0] = ChessPiece.ROOK_BLACK;
        pieceInSquare[1] = ChessPiece.KNIGHT_BLACK;
        pieceInSquare[2] = ChessPiece.BISHOP_BLACK;
        pieceInSquare[3] = ChessPiece.QUEEN_BLACK;
        pieceInSquare[4] = ChessPiece.KING_BLACK;
        pieceInSquare[5] = ChessPiece.BISHOP_BLACK;
        pieceInSquare[6] = ChessPiece.KNIGHT_BLACK;
        pieceInSquare[7] = ChessPiece.ROOK_BLACK;
        for (int i = 0; i < 8; i++) {
            pieceInSquare[i + 8] = ChessPiece.PAWN_BLACK;
            pieceInSquare[i + 48] = ChessPiece.PAWN_WHITE;
        }
        // Empty the boxes that has no piece.
        for (int i = 16; i <= 47; i++) {
            pieceInSquare[i] = null;
        }
        // Fill in the white pieces
        pieceInSquare[56] = ChessPiece.ROOK_WHITE;
        pieceInSquare[57] = ChessPiece.KNIGHT_WHITE;
        pieceInSquare[58] = ChessPiece.BISHOP_WHITE;
        pieceInSquare[59] = ChessPiece.QUEEN_WHITE;
        pieceInSquare[60] = ChessPiece.KING_WHITE;
        pieceInSquare[61] = ChessPiece.BISHOP_WHITE;
        pieceInSquare[62] = ChessPiece.KNIGHT_WHITE;
        pieceInSquare[63] = ChessPiece.ROOK_WHITE;
        initializeBitBoards();
        hashGenerator.initialize(pieceInSquare, playerToMove, whiteCastling, blackCastling);
        positionTable.clear();
        whitePawnHash.initialize(pieceInSquare);
        blackPawnHash.initialize(pieceInSquare);
    }

    /**
     * Sets the bitboards to the ones from the pieceInSquare array.
     */
    private void initializeBitBoards() {
        // The per-piece bitboards live on the shared ChessPiece constants, not on this object, so
        // they are cleared and rebuilt from pieceInSquare here.
        Iterator<ChessPiece> pieces = ChessPiece.iterator();
        while (pieces.hasNext()) {
            pieces.next().resetBitboard();
        }
        whitePieces = 0L;
        blackPieces = 0L;
        allPieces = 0L;
        rotated90 = 0L;
        rotated45 = 0L;
        rotated315 = 0L;
        for (int square = 0; square < 64; square++) {
            ChessPiece cp = pieceInSquare[square];
            if (cp != null) {
                // Add all the pieces to a bitboard.
                cp.orOp(mask[square]);
                if (cp.getColor() == ChessPiece.Color.WHITE) {
                    whitePieces = whitePieces | mask[square];
                } else {
                    blackPieces = blackPieces | mask[square];
                }
            }
        }
        // Add the white and black pieces up to an allPieces board
        allPieces = blackPieces | whitePieces;
        // For all the squares move put all the pieces to the rotated versions
        for (int square = 0; square < 64; square++) {
            if (pieceInSquare[square] != null) {
                rotated90 = rotated90 | mask[rotated90Map[square]];
                rotated45 = rotated45 | mask[rotated45Map[square]];
                rotated315 = rotated315 | mask[rotated315Map[square]];
            }
        }
    }

    /**
     * Builds the static lookup tables.
     */
    private void initializeOnce() {
        for (int i = 0; i < 64; i++) {
            // Square index is x + 8 * y, with y = 0 the row where the black pieces start and y = 7
            // the white one. Square 0 is the most significant bit and square 63 the least: mask[0]
            // = 0x8000000000000000L and mask[63] = 1. Every shift and constant in the generators
            // assumes this order; a white pawn moving from 48 to 40 is a left shift by 8.
            mask[i] = 1L << (63 - i);
        }
        // Create a map to rotate 90 degrees
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int index = x + y * 8;
                // Square (x, y) goes to column 7 - y of row x, so each file becomes a row that can
                // be read as one byte. Square 1 (x 1, y 0) maps to 15, and square 8 (x 0, y 1)
                // maps to 6.
                int mapIndex = (x + 1) * 8 - (y + 1);
                rotated90Map[index] = mapIndex;
            }
        }
        // Create binary numbers with all rank attacks in which the bit is one
        for (int i = 0; i < 8; i++) {
            for (int j = 1; j < 256; j++) {
                // Position i within the byte is bit 7 - i. Only occupancies that include the
                // piece's own square are filled, because the piece always stands on the board when
                // the table is read; the other entries stay 0. Each ray stops at the first
                // occupied square and includes it, whichever side owns it. Callers drop own pieces
                // by masking with opponentBoard or ~allPieces.
                int horizontalAttackBoard = 0;
                // Only states where the square itself is occupied are filled in
                if (((1 << (7 - i)) & j) != 0) {
                    // Example: i = 3, j = 0x99, with positions 0, 3, 4 and 7 occupied. The right
                    // ray stops at position 4. The left ray covers 2 and 1 and stops at 0. That
                    // gives bits 7, 6, 5 and 3, which is 0xE8. As a byte this is negative, so
                    // every reader masks it with 0xFF or a bitMasks entry after widening to long.
                    int t;
                    // Step 1 is supposed to find attacks to the right
                    for (t = i + 1; t <= 7; t++) {
                        horizontalAttackBoard |= 1 << (7 - t);
                        if (((1 << (7 - t)) & j) != 0) {
                            break;
                        }
                    }
                    // Step two is supposed to find the attacks to the left
                    for (t = i - 1; t >= 0; t--) {
                        horizontalAttackBoard |= 1 << (7 - t);
                        if (((1 << (7 - t)) & j) != 0) {
                            break;
                        }
                    }
                    // Store it in the definite array of attacks, with reversed order
                    rankAttacks[i][j] = (byte) horizontalAttackBoard;
                }
            }
        }
        // Fill in a kingAttacks array
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                long kingAttackBoard = 0L;
                // Same x + 8 * y numbering as pieceInSquare. The edge tests keep every target on
                // the board, so no shift can wrap.
                int index = x + y * 8;
                // Four diagonal directions (down/up left/right)
                if (((y + 1 < 8) & (x + 1 < 8))) {
                    kingAttackBoard |= mask[x + 1 + (y + 1) * 8];
                }
                if (((y - 1 >= 0) & (x + 1 < 8))) {
                    kingAttackBoard |= mask[x + 1 + (y - 1) * 8];
                }
                if (((y + 1 < 8) & (x - 1 >= 0))) {
                    kingAttackBoard |= mask[x - 1 + (y + 1) * 8];
                }
                if (((y - 1 >= 0) & (x - 1 >= 0))) {
                    kingAttackBoard |= mask[x - 1 + (y - 1) * 8];
                }
                // and four straight directions (up, down, right, left)
                if (y + 1 < 8) {
                    kingAttackBoard |= mask[x + (y + 1) * 8];
                }
                if (y - 1 >= 0) {
                    kingAttackBoard |= mask[x + (y - 1) * 8];
                }
                if (x + 1 < 8) {
                    kingAttackBoard |= mask[x + 1 + y * 8];
                }
                if (x - 1 >= 0) {
                    kingAttackBoard |= mask[x - 1 + y * 8];
                }
                kingAttacks[index] = kingAttackBoard;
            }
        }
        // Fill in a knightAttacks array
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                long knightAttackBoard = 0L;
                int index = x + y * 8;
                // Two to the right, one up or down
                if (x + 2 < 8) {
                    if (y + 1 < 8) {
                        knightAttackBoard |= mask[x + 2 + (y + 1) * 8];
                    }
                    if (y - 1 >= 0) {
                        knightAttackBoard |= mask[x + 2 + (y - 1) * 8];
                    }
                }
                // One to the right, two up or down
                if (x + 1 < 8) {
                    if (y + 2 < 8) {
                        knightAttackBoard |= mask[x + 1 + (y + 2) * 8];
                    }
                    if (y - 2 >= 0) {
                        knightAttackBoard |= mask[x + 1 + (y - 2) * 8];
                    }
                }
                // Two to the left, one up or down
                if (x - 2 >= 0) {
                    if (y + 1 < 8) {
                        knightAttackBoard |= mask[x - 2 + (y + 1) * 8];
                    }
                    if (y - 1 >= 0) {
                        knightAttackBoard |= mask[x - 2 + (y - 1) * 8];
                    }
                }
                // One to the left, two up or down
                if (x - 1 >= 0) {
                    if (y + 2 < 8) {
                        knightAttackBoard |= mask[x - 1 + (y + 2) * 8];
                    }
                    if (y - 2 >= 0) {
                        knightAttackBoard |= mask[x - 1 + (y - 2) * 8];
                    }
                }
                knightAttacks[index] = knightAttackBoard;
            }
        }
        // bitMasks[i] has the lowest i bits set for i from 1 to 8. bitMasks[0] stays 0 and is
        // never read, since diagonal lengths start at 1.
        for (int i = 1; i < 9; i++) {
            bitMasks[i] = Utils.pow(2, i) - 1;
        }
    }

    /**
     * Resets the ply counter after a move has been made on the board, keeping the
     * en passant square of that move as the current one.
     */
    public synchronized void resetEnPassant() {
        // This follows a move made by makeMove at ply 0, which wrote any new target into slot 1.
        // Moving that target to slot 0 makes the new position the root, so the next makeMove
        // writes into slot 1 again.
        ply = 0;
        enPassantBoards[0] = enPassantBoards[1];
        enPassantBoards[1] = 0L;
    }

    /**
     * Gets the position entry for the current position. This can be used to see how many times
     * this position has been visited in this game.
     * @return the PositionEntry for the current position
     */
    public PositionHashTable.PositionEntry getPositionEntry() {
        return positionTable.get(hashGenerator.getHashCode());
    }

    /**
     * Makes a move on the board.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being evaluated unpredictable outcomes could follow.
     *
     * @param move the move to make
     * @return <b>true</b> if the move was made, <b>false</b> if the move would capture a king.
     */
    public synchronized boolean makeMove(Move move) {
        int fromSquare = move.getFromSquare();
        int toSquare = move.getToSquare();
        int castlingChange = move.getCastlingChange();
        ChessPiece capPiece = move.getCapturedPiece();
        ChessPiece promotedPiece = move.getPromotedPiece();
        ChessPiece movedPiece = pieceInSquare[fromSquare];
        // ply is raised first because the double-push branch writes the reply's en passant target
        // into enPassantBoards[ply], and getPawnCaptures reads the same slot. The array has 25
        // slots, so at most 24 moves may be on the board since the last resetEnPassant.
        ply++;
        if (move.isEnPassant()) {
            // Remove the captured pawn.
            int capSquare;
            if (movedPiece.getColor() == ChessPiece.Color.WHITE) {
                // For white take the black pawn behind the target square
                // The captured pawn stands beside the mover, one row behind the target square as
                // seen by the capturing side: +8 for white and -8 for black. For a white pawn
                // taking from 27 to 18, the black pawn on 26 is removed.
                capSquare = toSquare + 8;
            } else {
                // For black take the white pawn behind the target square
                capSquare = toSquare - 8;
            }
            removePiece(capSquare);
            movePiece(fromSquare, toSquare);
        } else if (capPiece != null) {
            // The king test comes before any piece is touched. A false return therefore leaves the
            // position as it was once ply is lowered again, and nothing is counted in the position
            // table. unMakeMove must not be given such a move.
            if (capPiece == ChessPiece.KING_WHITE || capPiece == ChessPiece.KING_BLACK) {
                ply--;
                return false;
            }
            if (promotedPiece != null) {
                // Both squares are emptied before the promoted piece is added, because addPiece
                // only ORs into the boards.
                removePiece(toSquare);
                removePiece(fromSquare);
                addPiece(toSquare, promotedPiece);
            } else {
                // The captured piece is removed first. movePiece toggles the colour board with XOR
                // and sets the rotated boards with OR, so an occupied target would leave the
                // captured piece's bits behind.
                removePiece(toSquare);
                movePiece(fromSquare, toSquare);
            }
            // Taking a rook on its home corner removes its owner's right on that side. The change
            // is kept as castlingChangeOpposite because castlingChange covers only the mover's
            // rights. Subtracting is correct only because the bit was tested first.
            if (capPiece == ChessPiece.ROOK_WHITE) {
                // if it's the short rook and it's not moved and if
                // short castling is allowed, disable the short castling
                if (toSquare == 63 && (whiteCastling & SHORT_CASTLING) != 0) {
                    // Report castling change on opposite side, so it can be undone
                    move.setCastlingChangeOpposite(SHORT_CASTLING);
                    // - 1 removes the short castling right
                    whiteCastling--;
                } else if (toSquare == 56 && (whiteCastling & LONG_CASTLING) != 0) {
                    // Report castling change on opposite side, so it can be undone
                    move.setCastlingChangeOpposite(LONG_CASTLING);
                    // - 2 changes LONG_CASTLING to NO_CASTLING and BOTH_CASTLING to SHORT_CASTLING
                    whiteCastling -= 2;
                }
            } else if (capPiece == ChessPiece.ROOK_BLACK) {
                // if it's the short rook and it's not moved and if short castling is allowed;
                // disable the short castling
                if (toSquare == 7 && (blackCastling & SHORT_CASTLING) != 0) {
                    // Report castling change on opposite side, so it can be undone
                    move.setCastlingChangeOpposite(SHORT_CASTLING);
                    // - 1 removes the short castling right
                    blackCastling--;
                }
                // Long castling for black
                else if (toSquare == 0 && (blackCastling & LONG_CASTLING) != 0) {
                    // Report castling change on opposite side, so it can be undone
                    move.setCastlingChangeOpposite(LONG_CASTLING);
                    // - 2 changes LONG_CASTLING to NO_CASTLING and BOTH_CASTLING to SHORT_CASTLING
                    blackCastling -= 2;
                }
            }
            // If there isn't a capture piece, do any of these things...
        } else if ((movedPiece == ChessPiece.KING_WHITE || movedPiece == ChessPiece.KING_BLACK)
                && Math.abs(toSquare - fromSquare) == 2) {
            // playerToMove has not been switched yet, so it still names the side that is castling.
            if (playerToMove) {
                this.whiteCastled = true;
            } else {
                this.blackCastled = true;
            }
            // The castling rights are updated below through the castling change of the move
            // Move the king
            movePiece(fromSquare, toSquare);
            // Short castle
            if (toSquare - fromSquare > 0) {
                // On a short castle the rook goes from the corner beside the king's target to the
                // square the king crossed, for example king 60 to 62 and rook 63 to 61. On a long
                // castle it comes from two squares past the target, for example king 60 to 58 and
                // rook 56 to 59.
                movePiece(toSquare + 1, toSquare - 1);
            }
            // Long castle
            else {
                movePiece(toSquare - 2, toSquare + 1);
            }
            // If the king is not castling (for instance moves up 1)
        } else {
            if (promotedPiece != null) {
                removePiece(fromSquare);
                addPiece(toSquare, promotedPiece);
            } else {
                movePiece(fromSquare, toSquare);
                // Keep track of where to put the en passant square
                if (movedPiece == ChessPiece.PAWN_WHITE && fromSquare - toSquare == 16) {
                    // Only a push of two rows leaves an en passant target, the square passed over.
                    // For a white pawn 52 to 36 the target is 44.
                    enPassantBoards[ply] = mask[fromSquare - 8];
                } else if (movedPiece == ChessPiece.PAWN_BLACK && toSquare - fromSquare == 16) {
                    enPassantBoards[ply] = mask[fromSquare + 8];
                }
            }
        }
        // This must run before playerToMove flips, since it picks the mover's rights.
        // castlingChange is always built from bits the mover still holds, so subtracting clears
        // exactly those bits. A king move carries all of them and leaves NO_CASTLING.
        if (castlingChange != NO_CASTLING) {
            if (playerToMove) {
                whiteCastling -= castlingChange;
                hashGenerator.registerCastlingChangeWhite(castlingChange);
            } else {
                blackCastling -= castlingChange;
                hashGenerator.registerCastlingChangeBlack(castlingChange);
            }
        }
        // Changes the player. After a black move it's white again.
        playerToMove = !playerToMove;
        hashGenerator.registerSwitchPlayer();

        // Increase the amount of times this position has been used.
        getPositionEntry().increaseAmount();
        // The count is raised after the side switch, so the entry is keyed on the hash of the
        // position the move produced, side to move included.
        return true;
    }

    /**
     * Undo a chessmove.
     * <p>
     * This method is intentionally synchronized. If any of the piece arrays or playerToMove
     * is changed while is it being evaluated unpredictable outcomes could follow.
     *
     * @param move the move to undo
     */
    public synchronized void unMakeMove(Move move) {
        // Must be given the last move that makeMove made and returned true for, with nothing
        // changed since. On entry, playerToMove is the opponent of the side that moved.
        int fromSquare = move.getFromSquare();
        int toSquare = move.getToSquare();
        int castlingChange = move.getCastlingChange();
        ChessPiece capPiece = move.getCapturedPiece();
        ChessPiece promotedPiece = move.getPromotedPiece();
        // The piece now stands on toSquare. After a promotion this is the promoted piece, so the
        // pawn's colour is taken from promotedPiece below.
        ChessPiece movedPiece = pieceInSquare[toSquare];

        // Update hashtable count.
        PositionHashTable.PositionEntry entry = getPositionEntry();
        // The count is lowered before any piece moves, while the hash still describes the position
        // the move produced. An entry that reaches zero is removed from the table.
        if (entry.decreaseAmount() == 0) {
            positionTable.remove(hashGenerator.getHashCode());
        }

        if (move.isEnPassant()) {
            // Put back the captured pawn.
            int capSquare;
            if (movedPiece.getColor() == ChessPiece.Color.WHITE) {
                // For white take the black pawn
                capPiece = ChessPiece.PAWN_BLACK;
                capSquare = toSquare + 8;
            } else {
                // For black take the white pawn
                capPiece = ChessPiece.PAWN_WHITE;
                capSquare = toSquare - 8;
            }
            movePiece(toSquare, fromSquare);
            addPiece(capSquare, capPiece);
        } else if (capPiece != null) {
            if (promotedPiece == null) {
                movePiece(toSquare, fromSquare);
                // The mover goes back first, so toSquare is empty when the captured piece is
                // restored with addPiece.
                addPiece(toSquare, capPiece);
            } else {
                removePiece(toSquare);
                addPiece(toSquare, capPiece);
                if (promotedPiece.getColor() == ChessPiece.Color.WHITE) {
                    addPiece(fromSquare, ChessPiece.PAWN_WHITE);
                } else {
                    addPiece(fromSquare, ChessPiece.PAWN_BLACK);
                }
            }
            int castlingChangeOpposite = move.getCastlingChangeOpposite();
            // playerToMove has not been switched back yet, so it names the side whose rook was
            // taken, whose right makeMove removed.
            if (castlingChangeOpposite != NO_CASTLING) {
                if (playerToMove) {
                    whiteCastling += castlingChangeOpposite;
                } else {
                    blackCastling += castlingChangeOpposite;
                }
            }
        } else if ((movedPiece == ChessPiece.KING_WHITE || movedPiece == ChessPiece.KING_BLACK)
                && Math.abs(toSquare - fromSquare) == 2) {
            // Undo the castling
            if (!playerToMove) {
                // !playerToMove is the side that castled.
                whiteCastled = false;
            } else {
                blackCastled = false;
            }
            // Short castle
            if (toSquare - fromSquare > 0) {
                movePiece(toSquare - 1, toSquare + 1);
            }
            // Long castle
            else {
                movePiece(toSquare + 1, toSquare - 2);
            }
            // Move the king
            movePiece(toSquare, fromSquare);
        }

        // If the king is not castling (for instance moves up 1)
        else {
            if (promotedPiece != null) {
                if (promotedPiece.getColor() == ChessPiece.Color.WHITE) {
                    capPiece = ChessPiece.PAWN_WHITE;
                } else {
                    capPiece = ChessPiece.PAWN_BLACK;
                }
                removePiece(toSquare);
                addPiece(fromSquare, capPiece);
            } else {
                movePiece(toSquare, fromSquare);
                if ((movedPiece == ChessPiece.PAWN_WHITE || movedPiece == ChessPiece.PAWN_BLACK) && Math.abs(fromSquare - toSquare) == 16) {
                    // This clears the slot the double push wrote, so a later move reaching this
                    // ply sees no stale target. It must happen before ply is lowered.
                    enPassantBoards[ply] = 0L;
                }
            }
        }

        // The order mirrors makeMove: ply and the mover's rights are restored while !playerToMove
        // still names the mover, and only then does the side switch back.
        ply--;
        // Restore the castling rights of the side that made the move.
        if (castlingChange != NO_CASTLING) {
            if (!playerToMove) {
                whiteCastling += castlingChange;
                hashGenerator.registerCastlingChangeWhite(castlingChange);
            } else {
                blackCastling += castlingChange;
                hashGenerator.registerCastlingChangeBlack(castlingChange);
            }
        }
        playerToMove = !playerToMove;
        hashGenerator.registerSwitchPlayer();
    }

    /**
     * Completely move a piece from a certain place on the board to another on all bitboards,
     * and in the various variables used in storing the position, those affected by the move.
     *
     * @param fromSquare the index from 0 to 63 telling from what square the move should take place
     * @param toSquare   the index from 0 to 63 telling to what square the move should take place
     */
    private void movePiece(int fromSquare, int toSquare) {
        // toSquare must be empty and fromSquare occupied. The colour board is toggled with XOR,
        // the from bit of each rotated board is cleared with XOR and the to bit set with OR.
        // inbalance is left alone because no piece leaves the board.
        ChessPiece piece = pieceInSquare[fromSquare];
        // Remove the piece from its square
        pieceInSquare[fromSquare] = null;
        pieceInSquare[toSquare] = piece;
        long maskMove = mask[fromSquare] | mask[toSquare];
        piece.xorOp(maskMove);
        if (piece.getColor() == ChessPiece.Color.WHITE) {
            whitePieces = whitePieces ^ maskMove;
        } else {
            blackPieces = blackPieces ^ maskMove;
        }
        allPieces = whitePieces | blackPieces;
        rotated90 = rotated90 ^ mask[rotated90Map[fromSquare]];
        rotated45 = rotated45 ^ mask[rotated45Map[fromSquare]];
        rotated315 = rotated315 ^ mask[rotated315Map[fromSquare]];
        rotated90 = rotated90 | mask[rotated90Map[toSquare]];
        rotated45 = rotated45 | mask[rotated45Map[toSquare]];
        rotated315 = rotated315 | mask[rotated315Map[toSquare]];
        hashGenerator.registerMove(fromSquare, toSquare, piece);
        if (piece == ChessPiece.PAWN_WHITE) {
            whitePawnHash.registerMove(fromSquare, toSquare);
        } else if (piece == ChessPiece.PAWN_BLACK) {
            blackPawnHash.registerMove(fromSquare, toSquare);
        }
    }

    /**
     * Completely remove a piece from a certain place on the board on all bitboards,
     * and in the various variables used in storing the position, those affected by the move.
     *
     * @param square the index from 0 to 63 telling from what square the move should take place
     */
    private void removePiece(int square) {
        // The square must hold a piece, since its value and colour are read. inbalance stays the
        // sum of getValue() over the pieces on the board.
        ChessPiece piece = pieceInSquare[square];
        pieceInSquare[square] = null;
        inbalance -= piece.getValue();
        long maskRemove = mask[square];
        piece.xorOp(maskRemove);
        if (piece.getColor() == ChessPiece.Color.WHITE) {
            this.whitePieces = whitePieces ^ maskRemove;
        } else {
            this.blackPieces = blackPieces ^ maskRemove;
        }
        allPieces = allPieces ^ maskRemove;
        rotated90 = rotated90 ^ mask[rotated90Map[square]];
        rotated45 = rotated45 ^ mask[rotated45Map[square]];
        rotated315 = rotated315 ^ mask[rotated315Map[square]];
        hashGenerator.registerAddRemove(square, piece);
        if (piece == ChessPiece.PAWN_WHITE) {
            whitePawnHash.registerAddRemove(square);
        } else if (piece == ChessPiece.PAWN_BLACK) {
            blackPawnHash.registerAddRemove(square);
        }
    }

    /**
     * Completely add a piece to a certain place on the board on all bitboards,
     * and in the various variables used in storing the position, those affected by the move.
     *
     * @param square the index from 0 to 63 telling to what square the move should take place
     */
    private void addPiece(int square, ChessPiece piece) {
        // The square must be empty. Every board is updated with OR, so a piece already there would
        // keep its bits in its own bitboard.
        pieceInSquare[square] = piece;
        inbalance += piece.getValue();
        long maskAdd = mask[square];
        piece.orOp(maskAdd);
        if (piece.getColor() == ChessPiece.Color.WHITE) {
            whitePieces = whitePieces | maskAdd;
        } else {
            blackPieces = blackPieces | maskAdd;
        }
        allPieces = allPieces | maskAdd;
        rotated90 = rotated90 | mask[rotated90Map[square]];
        rotated45 = rotated45 | mask[rotated45Map[square]];
        rotated315 = rotated315 | mask[rotated315Map[square]];
        hashGenerator.registerAddRemove(square, piece);
        if (piece == ChessPiece.PAWN_WHITE) {
            whitePawnHash.registerAddRemove(square);
        } else if (piece == ChessPiece.PAWN_BLACK) {
            blackPawnHash.registerAddRemove(square);
        }
    }

    /**
     * Tells if there are any valid moves in the current position for the color whose turn it is.
     * Only moves that won't leave the king in check are considered valid.
     * <p>
     * The position is never changed, but the methods makeMove() and unMakeMove() are used, so the arrays
     * and playerToMove should not be changed at any time while this method is executing - that's why
     * it's synchronized
     *
     * @return <b>true</b> if there are any valid moves at all
     */
    public synchronized boolean validMoves() {
        Vector moves = new Vector(50);
        addCapturesTo(moves);
        addNonCapturesTo(moves);
        for (Enumeration e = moves.elements(); e.hasMoreElements(); ) {
            Move currentMove = (Move) e.nextElement();
            makeMove(currentMove);
            // makeMove has switched the side, so !playerToMove is the side whose move is being
            // tested.
            boolean isInCheck = isInCheck(!playerToMove);
            unMakeMove(currentMove);
            if (!isInCheck) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all potential moves for the current position.
     * <p>
     * The position is temporarily changed while castling moves are checked, so the arrays
     * and playerToMove should not be changed at any time while this method is executing - that's why
     * it's synchronized
     * <p>
     * Keep in mind that this method doesn't remove any potential moves that would leave the king in check.
     * This is done via the using the makeMove() and unMakeMove() methods.
     *
     * @return all potential move
     */
    public synchronized Vector getMoves() {
        Vector moves = new Vector(50);
        addCapturesTo(moves);
        addNonCapturesTo(moves);
        return moves;
    }

    /**
     * Gets all the potential capture moves for the current position. A potential capture move is a move to a
     * square occupied by an enemy piece.
     * <p>
     * This includes all potential promotions
     * <p>
     * Keep in mind that this method doesn't remove any potential moves that would leave the king in check.
     *
     * @return a vector with all the potential capture moves
     */
    public synchronized Vector getCaptures() {
        Vector moves = new Vector(20);
        addCapturesTo(moves);
        return moves;
    }

    /**
     * Add all the capture moves to a given Vector.
     *
     * @param moves the vector to add to
     */
    private void addCapturesTo(Vector moves) {
        getPromotions(moves);
        getPawnCaptures(moves);
        getKnightCaptures(moves);
        getBishopQueenCaptures(moves);
        getRookQueenCaptures(moves);
        getKingCaptures(moves);
    }

    /**
     * Gets all the moves where a pawn is promoted, with or without capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getPromotions(Vector moves) {
        long fromBoard;
        long opponentBoard;
        ChessPiece[] promotedPieces;
        if (playerToMove) {
            fromBoard = ChessPiece.PAWN_WHITE.getBitboard();
            opponentBoard = blackPieces;
            promotedPieces = WHITE_PROMOTIONS;
        } else {
            fromBoard = ChessPiece.PAWN_BLACK.getBitboard();
            opponentBoard = whitePieces;
            promotedPieces = BLACK_PROMOTIONS;
        }
        // Take all pawns one step from promotion and test if they have neighbours that can be taken.
        long moveLeft;
        long moveRight;
        if (playerToMove) {
            // Masks to stop the leftmost pawn from moving to rightmost square without wrapping.
            moveLeft = (0x007F000000000000L & fromBoard) << 9;
            // White pawns one step from promotion are on squares 8 to 15 (bits 48 to 55). Shifting
            // left by 9 moves square s to s - 9 (one file left, one row up), and shifting by 7
            // moves it to s - 7 (one file right). Each mask leaves out the pawns with no square on
            // that side.
            moveRight = (0x00FE000000000000L & fromBoard) << 7;
        } else {
            // Masks to stop the rightmost pawn from moving to leftmost square without wrapping.
            moveLeft = (0x7F00 & fromBoard) >>> 7;
            // Black pawns one step from promotion are on squares 48 to 55 (bits 8 to 15). >>> 7
            // moves s to s + 7 (one file left, one row down) and >>> 9 moves it to s + 9 (one file
            // right). The masks again leave out the file with no square on that side.
            moveRight = (0xFE00 & fromBoard) >>> 9;
        }
        moveLeft &= opponentBoard;
        moveRight &= opponentBoard;
        // Go through all the potential pawn promotions entrances
        while (moveLeft != 0L) {
            int toSquare = lastOne(moveLeft);
            moveLeft ^= mask[toSquare];
            ChessPiece capPiece = pieceInSquare[toSquare];
            int fromSquare;
            if (playerToMove) {
                fromSquare = toSquare + 9;
            } else {
                fromSquare = toSquare - 7;
            }
            for (int i = 0; i < 4; i++) {
                // Each target yields four moves, one per entry of the promotion array, all with
                // the same squares.
                Move promMove = new Move(fromSquare, toSquare, capPiece, promotedPieces[i], 10000);
                moves.addElement(promMove);
            }
        }
        // Do the same thing for the right pawns
        while (moveRight != 0L) {
            int toSquare = lastOne(moveRight);
            moveRight ^= mask[toSquare];
            ChessPiece capPiece = pieceInSquare[toSquare];
            int fromSquare;
            if (playerToMove) {
                fromSquare = toSquare + 7;
            } else {
                fromSquare = toSquare - 9;
            }
            for (int i = 0; i < 4; i++) {
                Move promMove = new Move(fromSquare, toSquare, capPiece, promotedPieces[i], 10000);
                moves.addElement(promMove);
            }
        }
        // Now, to add pawns moving forward to promotion without capture
        long toBoard;
        if (playerToMove) {
            // Pushes onto the last row are listed here with the captures. getPawnNonCaptures
            // leaves these pawns out, so no push is listed twice.
            toBoard = (0x00FF000000000000L & fromBoard) << 8 & ~allPieces;
        } else {
            // And finally for black pawns moving forward 1 step
            toBoard = (0xFF00 & fromBoard) >>> 8 & ~allPieces;
        }
        while (toBoard != 0L) {
            int toSquare = lastOne(toBoard);
            toBoard ^= mask[toSquare];
            int fromSquare;
            if (playerToMove) {
                fromSquare = toSquare + 8;
            } else {
                fromSquare = toSquare - 8;
            }
            for (int i = 0; i < 4; i++) {
                Move promMove = new Move(fromSquare, toSquare, null, promotedPieces[i], 10000);
                moves.addElement(promMove);
            }
        }
    }

    /**
     * Gets all potential captures by pawns.
     *
     * @param moves a vector to add the moves to
     */
    private void getPawnCaptures(Vector moves) {
        long fromBoard;
        long opponentBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.PAWN_WHITE.getBitboard();
            opponentBoard = blackPieces;
        } else {
            fromBoard = ChessPiece.PAWN_BLACK.getBitboard();
            opponentBoard = whitePieces;
        }
        long moveLeft;
        long moveRight;
        if (playerToMove) {
            // Masks to stop the leftmost pawn from moving to rightmost square without wrapping, and
            // pawns about to promote from being included.
            moveLeft = (0x007F7F7F7F7F7FL & fromBoard) << 9;
            // The masks keep only white pawns on rows 2 to 7 (squares 16 to 63), minus the file
            // with no square on that side. Pawns on row 1 are handled by getPromotions.
            moveRight = (0x00FEFEFEFEFEFEL & fromBoard) << 7;
        } else {
            // Masks to stop the rightmost pawn from moving to leftmost square without wrapping, and
            // pawns about to promote from being included.
            moveLeft = (0x7F7F7F7F7F7F0000L & fromBoard) >>> 7;
            // For black the kept rows are 0 to 5 (squares 0 to 47). Pawns on row 6 are handled by
            // getPromotions.
            moveRight = (0xFEFEFEFEFEFE0000L & fromBoard) >>> 9;
        }
        // The previous move's en passant target is an empty square added to the capturable
        // squares. A target here with no piece on it is therefore always an en passant capture.
        moveLeft &= enPassantBoards[ply] | opponentBoard;
        moveRight &= enPassantBoards[ply] | opponentBoard;
        // Go through all the potential pawn moves from the left
        while (moveLeft != 0L) {
            int toSquare = lastOne(moveLeft);
            moveLeft ^= mask[toSquare];
            ChessPiece capPiece = pieceInSquare[toSquare];
            int fromSquare;
            boolean enPassant = false;
            if (playerToMove) {
                fromSquare = toSquare + 9;
            } else {
                fromSquare = toSquare - 7;
            }
            int preScore;
            if (capPiece == null) {
                enPassant = true;
                // A capture scores ten times the victim's value plus a bonus for the attacker: 600
                // for a pawn, 500 for a knight, 400 for a bishop, 300 for a rook, 200 for a queen
                // and 100 for the king. An en passant capture is scored as taking a pawn.
                preScore = 10 * ChessPiece.PAWN_WHITE.getValue() + 600;
            } else {
                preScore = 10 * Math.abs(capPiece.getValue()) + 600;
            }
            moves.addElement(new Move(fromSquare, toSquare, capPiece, enPassant, NO_CASTLING, preScore));
        }
        // Do the same for the right pawns
        while (moveRight != 0L) {
            int toSquare = lastOne(moveRight);
            moveRight ^= mask[toSquare];
            ChessPiece capPiece = pieceInSquare[toSquare];
            int fromSquare;
            boolean enPassant = false;
            if (playerToMove) {
                fromSquare = toSquare + 7;
            } else {
                fromSquare = toSquare - 9;
            }
            int preScore;
            if (capPiece == null) {
                enPassant = true;
                preScore = 10 * ChessPiece.PAWN_WHITE.getValue() + 600;
            } else {
                preScore = 10 * Math.abs(capPiece.getValue()) + 600;
            }
            moves.addElement(new Move(fromSquare, toSquare, capPiece, enPassant, NO_CASTLING, preScore));
        }
    }

    /**
     * Gets all potential moves by knights that end up with a capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getKnightCaptures(Vector moves) {
        long fromBoard;
        long opponentBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.KNIGHT_WHITE.getBitboard();
            opponentBoard = blackPieces;
        } else {
            fromBoard = ChessPiece.KNIGHT_BLACK.getBitboard();
            opponentBoard = whitePieces;
        }
        // Take a knight, check for neighbours that are enemy pieces.
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = knightAttacks[fromSquare] & opponentBoard;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                ChessPiece capPiece = pieceInSquare[toSquare];
                int preScore = 10 * Math.abs(capPiece.getValue()) + 500;
                moves.addElement(new Move(fromSquare, toSquare, capPiece, preScore));
            }
        }
    }

    /**
     * Gets all potential moves by bishops and queens that end up with a capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getBishopQueenCaptures(Vector moves) {
        long fromBoard;
        long opponentBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.BISHOP_WHITE.getBitboard() | ChessPiece.QUEEN_WHITE.getBitboard();
            opponentBoard = blackPieces;
        } else {
            fromBoard = ChessPiece.BISHOP_BLACK.getBitboard() | ChessPiece.QUEEN_BLACK.getBitboard();
            opponentBoard = whitePieces;
        }
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = getBishopMoves(fromSquare) & opponentBoard;

            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                ChessPiece capPiece = pieceInSquare[toSquare];
                int preScore;
                if (pieceInSquare[fromSquare] == ChessPiece.QUEEN_WHITE || pieceInSquare[fromSquare] == ChessPiece.QUEEN_BLACK) {
                    preScore = 10 * Math.abs(capPiece.getValue()) + 200;
                } else {
                    preScore = 10 * Math.abs(capPiece.getValue()) + 400;
                }
                moves.addElement(new Move(fromSquare, toSquare, capPiece, preScore));
            }
        }
    }

    /**
     * Gets all potential moves by rooks and queens that end up with a capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getRookQueenCaptures(Vector moves) {
        long fromBoard;
        long opponentBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.ROOK_WHITE.getBitboard() | ChessPiece.QUEEN_WHITE.getBitboard();
            opponentBoard = blackPieces;
        } else {
            fromBoard = ChessPiece.ROOK_BLACK.getBitboard() | ChessPiece.QUEEN_BLACK.getBitboard();
            opponentBoard = whitePieces;
        }
        int castlingRights;
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = getRookMoves(fromSquare) & opponentBoard;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                ChessPiece capPiece = pieceInSquare[toSquare];
                // Assume no castling right is lost here
                castlingRights = NO_CASTLING;
                int preScore;
                if (pieceInSquare[fromSquare] == ChessPiece.QUEEN_WHITE || pieceInSquare[fromSquare] == ChessPiece.QUEEN_BLACK) {
                    preScore = 10 * Math.abs(capPiece.getValue()) + 200;
                } else {
                    preScore = 10 * Math.abs(capPiece.getValue()) + 300;
                }
                // Check to see if this is on of the two rook positions
                if (pieceInSquare[fromSquare] == ChessPiece.ROOK_WHITE) {
                    // A rook leaving its home corner while its side's bit is still set carries
                    // that right in the move. makeMove then removes it, and unMakeMove restores
                    // it.
                    if (fromSquare == 63 && (whiteCastling & SHORT_CASTLING) != NO_CASTLING) {
                        castlingRights = SHORT_CASTLING;
                    } else if (fromSquare == 56 && (whiteCastling & LONG_CASTLING) != NO_CASTLING) {
                        castlingRights = LONG_CASTLING;
                    }
                } else if (pieceInSquare[fromSquare] == ChessPiece.ROOK_BLACK) {
                    if (fromSquare == 7 && (blackCastling & SHORT_CASTLING) != NO_CASTLING) {
                        castlingRights = SHORT_CASTLING;
                    } else if (fromSquare == 0 && (blackCastling & LONG_CASTLING) != NO_CASTLING) {
                        castlingRights = LONG_CASTLING;
                    }
                }
                moves.addElement(new Move(fromSquare, toSquare, capPiece, false, castlingRights, preScore));
            }
        }
    }

    /**
     * Gets all potential moves by the king that end up with a capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getKingCaptures(Vector moves) {
        long fromBoard;
        long opponentBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.KING_WHITE.getBitboard();
            opponentBoard = blackPieces;
        } else {
            fromBoard = ChessPiece.KING_BLACK.getBitboard();
            opponentBoard = whitePieces;
        }
        int castlingRights;
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            // Does not really matter, only one king.
            fromBoard ^= mask[fromSquare];
            long toBoard = kingAttacks[fromSquare] & opponentBoard;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                ChessPiece capPiece = pieceInSquare[toSquare];
                int preScore = 10 * Math.abs(capPiece.getValue()) + 100;
                if (pieceInSquare[fromSquare] == ChessPiece.KING_WHITE) {
                    // Any king move carries all of the side's remaining rights, so after it
                    // makeMove leaves NO_CASTLING.
                    castlingRights = whiteCastling;
                } else {
                    castlingRights = blackCastling;
                }
                moves.addElement(new Move(fromSquare, toSquare, capPiece, false, castlingRights, preScore));
            }
        }
    }

    /**
     * Gets all the potential non-capture moves for the current position.
     * <p>
     * The position is temporarily changed while castling moves are checked, so the arrays
     * and playerToMove should not be changed at any time while this method is executing - that's why
     * it's synchronized
     * <p>
     * Pawn pushes that result in a promotion are not included, they are delivered with the captures.
     * <p>
     * Keep in mind that this method doesn't remove any potential moves that would leave the king in check.
     *
     * @return a vector with all the potential non-capture moves
     */
    public synchronized Vector getNonCaptures() {
        Vector moves = new Vector(40);
        addNonCapturesTo(moves);
        return moves;
    }

    /**
     * Adds all non capture moves to a given vector.
     *
     * @param moves the vector to add the non capture moves to
     */
    private void addNonCapturesTo(Vector moves) {
        int rights;
        // Only check for castling if side is allowed
        if (playerToMove) {
            rights = whiteCastling;
        } else {
            rights = blackCastling;
        }
        if (rights != NO_CASTLING) {
            getCastlingMoves(moves);
        }
        getPawnNonCaptures(moves);
        getKnightNonCaptures(moves);
        getBishopQueenNonCaptures(moves);
        getRookQueenNonCaptures(moves);
        getKingNonCaptures(moves);
    }

    /**
     * Gets all potential moves by pawns that end up with no capture.
     *
     * @param moves a vector to add the moves to
     */
    private void getPawnNonCaptures(Vector moves) {
        long fromBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.PAWN_WHITE.getBitboard();
        } else {
            fromBoard = ChessPiece.PAWN_BLACK.getBitboard();
        }
        long oneStep = 0;
        for (int shift = 8; shift <= 16; shift += 8) {
            long toBoard;
            if (playerToMove) {
                // White pawns on squares 8 to 15 are excluded by the mask, since their pushes
                // promote and come from getPromotions. Black pawns on 48 to 55 are excluded the
                // same way.
                if (shift == 8) {
                    // Move up 1, then remove pieces on occupied board
                    toBoard = (0xFFFFFFFFFFFFL & fromBoard) << 8 & ~allPieces;
                    oneStep = toBoard;
                } else {
                    // Only pawns that reached row 5 (squares 40 to 47) in one step started on row
                    // 6. Pushing those once more gives the double pushes, and the one-step result
                    // already required the square passed over to be empty.
                    toBoard = (0xFF0000L & oneStep) << 8 & ~allPieces;
                }
            } else {
                if (shift == 8) {
                    // Move down 1, then remove pieces on occupied board
                    toBoard = (0xFFFFFFFFFFFF0000L & fromBoard) >>> 8 & ~allPieces;
                    oneStep = toBoard;
                } else {
                    // For black, the single pushes that reached row 2 (squares 16 to 23) are the
                    // ones that started on row 1.
                    toBoard = (0xFF0000000000L & oneStep) >>> 8 & ~allPieces;
                }
            }
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                int fromSquare;
                // This is only valid for 8/16 push forward.
                if (playerToMove) {
                    fromSquare = toSquare + shift;
                } else {
                    fromSquare = toSquare - shift;
                }
                moves.addElement(new Move(fromSquare, toSquare));
            }
        }
    }

    /**
     * Gets all potential moves by knights that end up with no captures.
     *
     * @param moves a vector to add the moves to
     */
    private void getKnightNonCaptures(Vector moves) {
        long fromBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.KNIGHT_WHITE.getBitboard();
        } else {
            fromBoard = ChessPiece.KNIGHT_BLACK.getBitboard();
        }
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = knightAttacks[fromSquare] & ~allPieces;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                moves.addElement(new Move(fromSquare, toSquare));
            }
        }
    }

    /**
     * Gets all potential moves by bishops and queens that end up with no captures.
     *
     * @param moves a vector to add the moves to
     */
    private void getBishopQueenNonCaptures(Vector moves) {
        long fromBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.BISHOP_WHITE.getBitboard() | ChessPiece.QUEEN_WHITE.getBitboard();
        } else {
            fromBoard = ChessPiece.BISHOP_BLACK.getBitboard() | ChessPiece.QUEEN_BLACK.getBitboard();
        }
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = getBishopMoves(fromSquare) & ~allPieces;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                moves.addElement(new Move(fromSquare, toSquare));
            }
        }
    }

    /**
     * Gets all potential moves by rooks and queens that end up with no captures.
     *
     * @param moves a vector to add the moves to
     */
    private void getRookQueenNonCaptures(Vector moves) {
        long fromBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.ROOK_WHITE.getBitboard() | ChessPiece.QUEEN_WHITE.getBitboard();
        } else {
            fromBoard = ChessPiece.ROOK_BLACK.getBitboard() | ChessPiece.QUEEN_BLACK.getBitboard();
        }
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = getRookMoves(fromSquare) & ~allPieces;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                int castlingRights = NO_CASTLING;
                // Check to see if this is on of the two rook positions
                if (pieceInSquare[fromSquare] == ChessPiece.ROOK_WHITE) {
                    // short castling is still allowed
                    if (fromSquare == 63 && (whiteCastling & SHORT_CASTLING) != NO_CASTLING) {
                        castlingRights = SHORT_CASTLING;
                    } else if (fromSquare == 56 && (whiteCastling & LONG_CASTLING) != NO_CASTLING) {
                        castlingRights = LONG_CASTLING;
                    }
                } else if (pieceInSquare[fromSquare] == ChessPiece.ROOK_BLACK) {
                    // short castling is still allowed
                    if (fromSquare == 7 && (blackCastling & SHORT_CASTLING) != NO_CASTLING) {
                        castlingRights = SHORT_CASTLING;
                    } else if (fromSquare == 0 && (blackCastling & LONG_CASTLING) != NO_CASTLING) {
                        castlingRights = LONG_CASTLING;
                    }
                }
                moves.addElement(new Move(fromSquare, toSquare, null, false, castlingRights, -10000));
            }
        }
    }

    /**
     * Gets all potential moves by the king that end up with no captures.
     *
     * @param moves a vector to add the moves to
     */
    private void getKingNonCaptures(Vector moves) {
        long fromBoard;
        if (playerToMove) {
            fromBoard = ChessPiece.KING_WHITE.getBitboard();
        } else {
            fromBoard = ChessPiece.KING_BLACK.getBitboard();
        }
        int castlingRights;
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            long toBoard = kingAttacks[fromSquare] & ~allPieces;
            while (toBoard != 0L) {
                int toSquare = lastOne(toBoard);
                toBoard ^= mask[toSquare];
                if (pieceInSquare[fromSquare] == ChessPiece.KING_WHITE) {
                    castlingRights = whiteCastling;
                } else {
                    castlingRights = blackCastling;
                }
                moves.addElement(new Move(fromSquare, toSquare, null, false, castlingRights, -10000));
            }
        }
    }

    /**
     * Gets the moves for a bishop on a certain square.
     *
     * @param fromSquare from what square
     * @return the squares the piece can move to
     */
    private long getBishopMoves(int fromSquare) {
        // There are two diagonal 'rows'
        long diag45Moves = 0L;
        long diag315Moves = 0L;
        // Find the fit in the diagonal row array and find the attack inside it, then reverse bit shifts
        int x = fromSquare % 8;
        int y = (fromSquare - x) / 8;
        // Find the length of the diagonals the piece move on
        int mask45 = bitMasks[length45Diag[fromSquare]];
        // rotated45 stores each diagonal of constant x + y as a run of adjacent bits. bitShift45
        // moves the run through fromSquare down to bit 0, and mask45 cuts it to the diagonal's
        // length. For square 9 (x 1, y 1) the shift is 58 and the mask 7, giving squares 2, 9 and
        // 16 in bits 0, 1 and 2. Lengths run from 1 to 8, so only bitMasks[1] to bitMasks[8] are
        // read.
        int mask315 = bitMasks[length315Diag[fromSquare]];
        // Find the allPieces state in diagonal on the 45 degree rotated board
        int state45 = (int) ((rotated45 >> bitShift45[fromSquare]) & mask45);
        // rotated315 and bitShift315 do the same for the diagonals of constant x - y.
        int state315 = (int) ((rotated315 >> bitShift315[fromSquare]) & mask315);
        // Look up in 'rankAttacks' for every row and diagonale to speed up calculation
        int squareX;
        // The end of the diagonal with the highest x is put at byte position 7. The piece is then
        // at position x when the diagonal reaches x = 7 (x + y > 7), and at 7 - y when it ends on
        // row 0. Positions below 8 - length lie off the diagonal. Their occupancy bits are 0, so a
        // ray runs on into them.
        if (x + y > 7) {
            squareX = x;
        } else {
            squareX = 7 - y;
        }
        // mask45 strips the ray squares that lie off the diagonal, and it also removes the sign
        // extension of the widened byte.
        long rot45Attacks = ((long) rankAttacks[squareX][state45] & mask45) << 56;
        int lastSquareX;
        int lastSquareY;
        if (x + y > 7) {
            lastSquareX = 7;
            lastSquareY = y - (7 - x);
        } else {
            lastSquareY = 0;
            lastSquareX = x + y;
        }
        // lastSquare is the board square at byte position 7, and each lower position is one step
        // of +7 (one file left, one row down). For square 9, lastSquare is 2, and position 6 gives
        // (7 - 6) * 7 + 2 = 9.
        int lastSquare = lastSquareX + lastSquareY * 8;
        while (rot45Attacks != 0) {
            int square = lastOne(rot45Attacks);
            rot45Attacks ^= mask[square];
            diag45Moves |= mask[(7 - square) * 7 + lastSquare];
        }
        // Do the same for the 315 degrees
        if (x > y) {
            // For the x - y diagonals the end with the highest x and y sits at position 7, so the
            // piece is at position max(x, y).
            squareX = x;
        } else {
            squareX = y;
        }
        long rot315Attacks = ((long) rankAttacks[squareX][state315] & mask315) << 56;
        if (x >= y) {
            lastSquareX = 7;
            lastSquareY = 7 - x + y;

        } else {
            lastSquareY = 7;
            lastSquareX = 7 - y + x;
        }
        // Each lower position is a step of -9 from lastSquare. For square 9, lastSquare is 63 and
        // the piece's position 1 gives 63 - 6 * 9 = 9.
        lastSquare = lastSquareX + lastSquareY * 8;
        while (rot315Attacks != 0) {
            int square = lastOne(rot315Attacks);
            rot315Attacks ^= mask[square];
            diag315Moves |= mask[lastSquare - (7 - square) * 9];
        }
        // Merge the two diagionals to one board that shows all the potential moves with diagionals.
        return diag45Moves | diag315Moves;
    }

    /**
     * Gets the moves for a rook on a certain square.
     *
     * @param fromSquare from what square
     * @return the squares the piece can move to
     */
    private long getRookMoves(int fromSquare) {
        long verticalRookMoves = 0L;
        // Find the fit in the proper array and find the attack inside it, then reverse bit shifts
        int x = fromSquare % 8;
        // Rank y occupies bits 56 - 8y to 63 - 8y. Shifting by 56 - 8y brings it to the low byte
        // with square x at bit 7 - x, the order rankAttacks uses. For a rook on square 56 (x 0, y
        // 7) the rank shift is 0 and the file shift is 56.
        int y = (fromSquare - x) / 8;
        // Shifts that bring the rank and the file down to the lowest byte
        int bitShiftsRank = 56 - y * 8;
        // In rotated90, file x is stored as row x, and square (x, y) sits at byte position 7 - y,
        // which is why the file lookup uses index 7 - y. Both lookups mask with 0xFF after the
        // cast, since the widened byte is sign-extended and would otherwise set every bit above
        // the row.
        int bitShiftsFile = 56 - x * 8;
        // Find the occupancy of the rank on the all-board
        int rankState = (int) ((allPieces >> bitShiftsRank) & 0xFF);
        // Find the occupancy of the file on the 90 degree rotated board
        int fileState = (int) ((rotated90 >> bitShiftsFile) & 0xFF);
        // Look up in 'rankAttacks' for every row to speed up calculation
        long horizontalRookMoves = ((long) rankAttacks[x][rankState] & 0xFF) << bitShiftsRank;
        // Do the same for the files
        long fileAttacks = ((long) rankAttacks[7 - y][fileState] & 0xFF) << 56;
        // The file attacks are put in the top byte, so lastOne returns byte position s as square s
        // (0 to 7). Position s is row 7 - s of file x, and shifting 1L by (s + 1) * 8 - (x + 1)
        // sets the bit of square x + 8 * (7 - s).
        while (fileAttacks != 0) {
            int square = lastOne(fileAttacks);
            fileAttacks ^= mask[square];
            verticalRookMoves |= (1L << ((square + 1) * 8 - (x + 1)));
        }
        // Merge the horizontal and vertical moves to one board
        return horizontalRookMoves | verticalRookMoves;
    }

    /**
     * Gets all the potential castling moves for a given position.
     *
     * @param moves a vector to add the castling (king) moves to
     */
    private void getCastlingMoves(Vector moves) {
        int rights;
        int squareShort;
        int squareLong;
        if (playerToMove) {
            rights = whiteCastling;
            squareShort = 61;
            squareLong = 59;
        } else {
            rights = blackCastling;
            squareShort = 5;
            squareLong = 3;
        }
        // The rights bits are not checked against the pieces: king and rook are taken to be home
        // whenever a bit is set. Every move or capture of them must therefore clear that bit.
        Move move;
        // Short castling: the squares between king and rook must be empty
        if ((rights & SHORT_CASTLING) != 0 && pieceInSquare[squareShort] == null && pieceInSquare[squareShort + 1] == null) {
            // Put a second king on the square the king passes, so both squares are tested for check
            if (playerToMove) {
                // A temporary king is put on the square the king passes, on the boards that
                // capture generation reads. It is not added to the hash, the counts or inbalance,
                // and it is removed again in this call. isInCheck reports a capture of either
                // king, so one test covers the king's own square and the square it passes. The
                // landing square is not tested here. The callers' make-and-test covers it like any
                // other move.
                pieceInSquare[squareShort] = ChessPiece.KING_WHITE;
                ChessPiece.KING_WHITE.orOp(mask[squareShort]);
                whitePieces = whitePieces | mask[squareShort];
            } else {
                pieceInSquare[squareShort] = ChessPiece.KING_BLACK;
                ChessPiece.KING_BLACK.orOp(mask[squareShort]);
                blackPieces = blackPieces | mask[squareShort];
            }
            allPieces = allPieces | mask[squareShort];
            rotated90 = rotated90 | mask[rotated90Map[squareShort]];
            rotated45 = rotated45 | mask[rotated45Map[squareShort]];
            rotated315 = rotated315 | mask[rotated315Map[squareShort]];
            // Add the move
            if (!isInCheck(playerToMove)) {
                // For white, squareShort is 61 and the move is 60 to 62. The move carries all
                // remaining rights, so castling clears both.
                move = new Move(squareShort - 1, squareShort + 1, null, false, rights, -10000);
                moves.addElement(move);
            }
            // Remove the extra king again
            if (playerToMove) {
                ChessPiece.KING_WHITE.xorOp(mask[squareShort]);
                whitePieces = whitePieces ^ mask[squareShort];
            } else {
                ChessPiece.KING_BLACK.xorOp(mask[squareShort]);
                blackPieces = blackPieces ^ mask[squareShort];
            }
            pieceInSquare[squareShort] = null;
            allPieces = allPieces ^ mask[squareShort];
            rotated90 = rotated90 ^ mask[rotated90Map[squareShort]];
            rotated45 = rotated45 ^ mask[rotated45Map[squareShort]];
            rotated315 = rotated315 ^ mask[rotated315Map[squareShort]];
        }
        // If long castling is available:
        if ((rights & LONG_CASTLING) != 0 && pieceInSquare[squareLong] == null && pieceInSquare[squareLong - 1] == null &&
                pieceInSquare[squareLong - 2] == null) {
            // Put a second king on the square the king passes
            if (playerToMove) {
                pieceInSquare[squareLong] = ChessPiece.KING_WHITE;
                ChessPiece.KING_WHITE.orOp(mask[squareLong]);
                whitePieces = whitePieces | mask[squareLong];
            } else {
                pieceInSquare[squareLong] = ChessPiece.KING_BLACK;
                ChessPiece.KING_BLACK.orOp(mask[squareLong]);
                blackPieces = blackPieces | mask[squareLong];
            }
            allPieces = allPieces | mask[squareLong];
            rotated90 = rotated90 | mask[rotated90Map[squareLong]];
            rotated45 = rotated45 | mask[rotated45Map[squareLong]];
            rotated315 = rotated315 | mask[rotated315Map[squareLong]];
            // Add the move
            if (!isInCheck(playerToMove)) {
                // Long castling also needs squareLong - 2 empty, but only squareLong gets the
                // temporary king. The move for white is 60 to 58.
                move = new Move(squareLong + 1, squareLong - 1, null, false, rights, -10000);
                moves.addElement(move);
            }
            // Remove the extra king again
            if (playerToMove) {
                ChessPiece.KING_WHITE.xorOp(mask[squareLong]);
                whitePieces = whitePieces ^ mask[squareLong];
            } else {
                ChessPiece.KING_BLACK.xorOp(mask[squareLong]);
                blackPieces = blackPieces ^ mask[squareLong];
            }
            pieceInSquare[squareLong] = null;
            allPieces = allPieces ^ mask[squareLong];
            rotated90 = rotated90 ^ mask[rotated90Map[squareLong]];
            rotated45 = rotated45 ^ mask[rotated45Map[squareLong]];
            rotated315 = rotated315 ^ mask[rotated315Map[squareLong]];
        }
    }

    /**
     * Counts the moves possible by all bishops for the current color.
     *
     * @param player whose moves to count (white or black)
     * @return the number of moves by bishops for the color
     */
    private int getBishopMobility(boolean player) {
        int numberOfMoves = 0;
        long fromBoard;
        long ownBoard;
        if (player) {
            fromBoard = ChessPiece.BISHOP_WHITE.getBitboard();
            ownBoard = whitePieces;
        } else {
            fromBoard = ChessPiece.BISHOP_BLACK.getBitboard();
            ownBoard = blackPieces;
        }
        while (fromBoard != 0L) {
            int fromSquare = lastOne(fromBoard);
            fromBoard ^= mask[fromSquare];
            // XOR with all ones is the complement of the own pieces, so empty and enemy squares
            // both count.
            long toBoard = getBishopMoves(fromSquare) & (0xFFFFFFFFFFFFFFFFL ^ ownBoard);
            while (toBoard != 0L) {
                numberOfMoves++;
                // Clears the lowest one bit on each pass. For example 0b1010 becomes 0b1000 and
                // then 0, which counts two moves.
                toBoard &= toBoard - 1;
            }
        }
        return numberOfMoves;
    }

    /**
     * Get the pieceInSquare, but copy it.
     *
     * @return a clone of the internal array for documentation of how pieces are placed
     */
    public synchronized ChessPiece[] getPieces() {
        ChessPiece[] copiedArray = new ChessPiece[64];
        System.arraycopy(pieceInSquare, 0, copiedArray, 0, pieceInSquare.length);
        return copiedArray;
    }

    /**
     * Returns what piece is in a square.
     *
     * @param square which square, from 0 to 63
     * @return what piece is in the square, or null if no piece is in the square
     */
    public synchronized ChessPiece getPiece(int square) {
        return pieceInSquare[square];
    }

    /**
     * Tries to make a valid move by changing the variables in the position.
     *
     * @param move the move to make
     * @return true if the move was valid and made, false if the move was invalid
     */
    public synchronized boolean makeMoveIfValid(Move move) {
        Enumeration moves = getMoves().elements();
        Move currentMove = null;
        boolean validMove = false;
        while (moves.hasMoreElements()) {
            currentMove = (Move) moves.nextElement();
            // The generated move is made, not the argument. Its captured piece, en passant flag
            // and castling change therefore come from the position itself.
            if (currentMove.equals(move)) {
                validMove = true;
                break;
            }
        }
        if (currentMove != null && validMove) {
            makeMove(currentMove);
            boolean isInCheck = isInCheck(!playerToMove);
            if (isInCheck) {
                unMakeMove(currentMove);
                return false;
            }
            // This runs only for a legal move and makes the new position the root at ply 0. An
            // illegal move has already been undone.
            resetEnPassant();
            return true;
        }
        return false;
    }

    /**
     * Get a list of valid moves for the piece found at a specific square.
     *
     * @param from the square to get valid moves for
     * @return a list of valid moves
     */
    public synchronized List<Move> listValidMoves(int from) {
        List<Move> validMoves = new ArrayList<>(50);
        Enumeration moves = getMoves().elements();
        while (moves.hasMoreElements()) {
            Move currentMove = (Move) moves.nextElement();
            int f = currentMove.getFromSquare();
            if (from != f) {
                continue;
            }
            makeMove(currentMove);
            boolean isInCheck = isInCheck(!playerToMove);
            unMakeMove(currentMove);
            if (!isInCheck) {
                validMoves.add(currentMove);
            }
        }

        return validMoves;
    }

    /**
     * Tests if a move is valid.
     *
     * @param from square to move from
     * @param to   square to move to
     * @return <b>true</b> if the move is valid
     */
    public synchronized boolean isMoveValid(int from, int to) {
        Enumeration moves = getMoves().elements();
        while (moves.hasMoreElements()) {
            Move currentMove = (Move) moves.nextElement();
            int f = currentMove.getFromSquare();
            int t = currentMove.getToSquare();
            if (from != f || to != t) {
                continue;
            }
            makeMove(currentMove);
            boolean isInCheck = isInCheck(!playerToMove);
            unMakeMove(currentMove);
            if (!isInCheck) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find out if the king of a given player is in check.
     * <p>
     * playerToMove is temporarily changed while the captures are generated, so it should not
     * be changed at any time while this method is executing - that's why it's synchronized
     *
     * @param player the player whose king is tested (WHITE or BLACK)
     * @return <b>true</b> if the king is in check
     */
    public synchronized boolean isInCheck(boolean player) {
        boolean actualPlayerToMove = playerToMove;
        // Captures are generated for the opponent of player by making it the opponent's turn, and
        // playerToMove is restored on both return paths. Only captures are generated, so
        // getCastlingMoves, which calls this method, is never re-entered.
        playerToMove = !player;
        for (Enumeration e = getCaptures().elements(); e.hasMoreElements(); ) {
            Move currentMove = (Move) e.nextElement();
            ChessPiece capPiece = currentMove.getCapturedPiece();
            // Make sure we include pawn promotion moves, so checking won't be missed
            if (capPiece == ChessPiece.KING_WHITE || capPiece == ChessPiece.KING_BLACK) {
                playerToMove = actualPlayerToMove;
                return true;
            }
        }
        playerToMove = actualPlayerToMove;
        return false;
    }

    /**
     * Returns who's turn it is to move.
     *
     * @return <code>WHITE</code> or <code>BLACK</code> depending on whose turn it is to move
     */
    public synchronized boolean getPlayerToMove() {
        return playerToMove;
    }

}
