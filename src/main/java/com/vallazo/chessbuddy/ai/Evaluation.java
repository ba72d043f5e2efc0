package com.vallazo.chessbuddy.ai;

import com.vallazo.chessbuddy.Utils;

import java.util.Random;

/**
 * Static evaluator. Squares run 0..63 with file = square % 8 and rank = square / 8, and white
 * advances toward rank 0. Each side's terms are summed separately and then subtracted.
 */
final class Evaluation
{
    /**
     * Indexed by square; unset entries stay 0. Each black table is the white table mirrored by
     * rank (white[s] == black[s ^ 56], e.g. white[51] and black[11] are both -40), so edit them in
     * pairs.
     */
    private static final int[] pawnBonusWhite;
    private static final int[] pawnBonusBlack;
    private static final int[] knightBonusWhite;
    private static final int[] knightBonusBlack;
    /**
     * Offsets from the king square: 7, 8 and 9 are one rank ahead (file +1, same, -1 for white),
     * and 15, 16 and 17 are two ranks ahead. White subtracts them and black adds them.
     */
    private static final int[] squaresToCheck;
    /**
     * Indexed by file 0..7. Centre files cost more than edge files.
     */
    private static final int[] isolatedPenalty;

    static
    {
        int[] pawnWhiteTable = new int[64];

        pawnWhiteTable[8] = 15;
        pawnWhiteTable[9] = 20;
        pawnWhiteTable[10] = 30;
        pawnWhiteTable[11] = 35;
        pawnWhiteTable[12] = 35;
        pawnWhiteTable[13] = 30;
        pawnWhiteTable[14] = 20;
        pawnWhiteTable[15] = 15;
        pawnWhiteTable[16] = 10;
        pawnWhiteTable[17] = 12;
        pawnWhiteTable[18] = 15;
        pawnWhiteTable[19] = 20;
        pawnWhiteTable[20] = 20;
        pawnWhiteTable[21] = 15;
        pawnWhiteTable[22] = 12;
        pawnWhiteTable[23] = 10;
        pawnWhiteTable[24] = 6;
        pawnWhiteTable[25] = 9;
        pawnWhiteTable[26] = 10;
        pawnWhiteTable[27] = 12;
        pawnWhiteTable[28] = 12;
        pawnWhiteTable[29] = 10;
        pawnWhiteTable[30] = 9;
        pawnWhiteTable[31] = 6;
        pawnWhiteTable[32] = 2;
        pawnWhiteTable[33] = 4;
        pawnWhiteTable[34] = 6;
        pawnWhiteTable[35] = 8;
        pawnWhiteTable[36] = 8;
        pawnWhiteTable[37] = 6;
        pawnWhiteTable[38] = 4;
        pawnWhiteTable[39] = 2;
        pawnWhiteTable[40] = 1;
        pawnWhiteTable[41] = 2;
        pawnWhiteTable[42] = 3;
        pawnWhiteTable[43] = -10;
        pawnWhiteTable[44] = -10;
        pawnWhiteTable[45] = 3;
        pawnWhiteTable[46] = 2;
        pawnWhiteTable[47] = 1;
        pawnWhiteTable[51] = -40;
        pawnWhiteTable[52] = -40;

        pawnBonusWhite = pawnWhiteTable;

        int[] pawnBlackTable = new int[64];

        pawnBlackTable[11] = -40;
        pawnBlackTable[12] = -40;
        pawnBlackTable[16] = 1;
        pawnBlackTable[17] = 2;
        pawnBlackTable[18] = 3;
        pawnBlackTable[19] = -10;
        pawnBlackTable[20] = -10;
        pawnBlackTable[21] = 3;
        pawnBlackTable[22] = 2;
        pawnBlackTable[23] = 1;
        pawnBlackTable[24] = 2;
        pawnBlackTable[25] = 4;
        pawnBlackTable[26] = 6;
        pawnBlackTable[27] = 8;
        pawnBlackTable[28] = 8;
        pawnBlackTable[29] = 6;
        pawnBlackTable[30] = 4;
        pawnBlackTable[31] = 2;
        pawnBlackTable[32] = 6;
        pawnBlackTable[33] = 9;
        pawnBlackTable[34] = 10;
        pawnBlackTable[35] = 12;
        pawnBlackTable[36] = 12;
        pawnBlackTable[37] = 10;
        pawnBlackTable[38] = 9;
        pawnBlackTable[39] = 6;
        pawnBlackTable[40] = 10;
        pawnBlackTable[41] = 12;
        pawnBlackTable[42] = 15;
        pawnBlackTable[43] = 20;
        pawnBlackTable[44] = 20;
        pawnBlackTable[45] = 15;
        pawnBlackTable[46] = 12;
        pawnBlackTable[47] = 10;
        pawnBlackTable[48] = 15;
        pawnBlackTable[49] = 20;
        pawnBlackTable[50] = 30;
        pawnBlackTable[51] = 35;
        pawnBlackTable[52] = 35;
        pawnBlackTable[53] = 30;
        pawnBlackTable[54] = 20;
        pawnBlackTable[55] = 15;

        pawnBonusBlack = pawnBlackTable;

        int[] knightWhiteTable = new int[64];

        knightWhiteTable[0] = -15;
        knightWhiteTable[1] = -10;
        knightWhiteTable[2] = -10;
        knightWhiteTable[3] = -10;
        knightWhiteTable[4] = -10;
        knightWhiteTable[5] = -10;
        knightWhiteTable[6] = -10;
        knightWhiteTable[7] = -15;
        knightWhiteTable[8] = -10;
        knightWhiteTable[15] = -10;
        knightWhiteTable[16] = -10;
        knightWhiteTable[18] = 8;
        knightWhiteTable[19] = 8;
        knightWhiteTable[20] = 8;
        knightWhiteTable[21] = 8;
        knightWhiteTable[23] = -10;
        knightWhiteTable[24] = -10;
        knightWhiteTable[26] = 8;
        knightWhiteTable[27] = 15;
        knightWhiteTable[28] = 15;
        knightWhiteTable[29] = 8;
        knightWhiteTable[31] = -10;
        knightWhiteTable[32] = -10;
        knightWhiteTable[34] = 8;
        knightWhiteTable[35] = 15;
        knightWhiteTable[36] = 15;
        knightWhiteTable[37] = 8;
        knightWhiteTable[39] = -10;
        knightWhiteTable[40] = -10;
        knightWhiteTable[42] = 8;
        knightWhiteTable[43] = 8;
        knightWhiteTable[44] = 8;
        knightWhiteTable[45] = 8;
        knightWhiteTable[47] = -10;
        knightWhiteTable[48] = -10;
        knightWhiteTable[55] = -10;
        knightWhiteTable[56] = -15;
        knightWhiteTable[57] = -30;
        knightWhiteTable[58] = -10;
        knightWhiteTable[59] = -10;
        knightWhiteTable[60] = -10;
        knightWhiteTable[61] = -10;
        knightWhiteTable[62] = -30;
        knightWhiteTable[63] = -15;

        knightBonusWhite = knightWhiteTable;

        int[] knightBlackTable = new int[64];

        knightBlackTable[0] = -15;
        knightBlackTable[1] = -30;
        knightBlackTable[2] = -10;
        knightBlackTable[3] = -10;
        knightBlackTable[4] = -10;
        knightBlackTable[5] = -10;
        knightBlackTable[6] = -30;
        knightBlackTable[7] = -15;
        knightBlackTable[8] = -10;
        knightBlackTable[15] = -10;
        knightBlackTable[16] = -10;
        knightBlackTable[18] = 8;
        knightBlackTable[19] = 8;
        knightBlackTable[20] = 8;
        knightBlackTable[21] = 8;
        knightBlackTable[23] = -10;
        knightBlackTable[24] = -10;
        knightBlackTable[26] = 8;
        knightBlackTable[27] = 15;
        knightBlackTable[28] = 15;
        knightBlackTable[29] = 8;
        knightBlackTable[31] = -10;
        knightBlackTable[32] = -10;
        knightBlackTable[34] = 8;
        knightBlackTable[35] = 15;
        knightBlackTable[36] = 15;
        knightBlackTable[37] = 8;
        knightBlackTable[39] = -10;
        knightBlackTable[40] = -10;
        knightBlackTable[42] = 8;
        knightBlackTable[43] = 8;
        knightBlackTable[44] = 8;
        knightBlackTable[45] = 8;
        knightBlackTable[47] = -10;
        knightBlackTable[48] = -10;
        knightBlackTable[55] = -10;
        knightBlackTable[56] = -15;
        knightBlackTable[57] = -10;
        knightBlackTable[58] = -10;
        knightBlackTable[59] = -10;
        knightBlackTable[60] = -10;
        knightBlackTable[61] = -10;
        knightBlackTable[62] = -10;
        knightBlackTable[63] = -15;

        knightBonusBlack = knightBlackTable;

        squaresToCheck = new int[]{7, 8, 9, 15, 16, 17};
        isolatedPenalty = new int[]{12, 14, 16, 20, 20, 16, 14, 12};
    }

    /**
     * mask[i] is bit 63 - i, so mask[0] is the sign bit and mask[63] is 1. Every "b ^=
     * mask[lastOne(b)]" loop ends only if lastOne returns a square whose mask bit is set in b.
     */
    private final long[] mask = new long[64];
    private ScoreHashTable scoreHash;
    /**
     * The knight caches and scores start at 0, which already matches a board with no knights of
     * that colour.
     */
    private int blackKnightsScore;
    private long blackKnightsCache;
    private int[] kingHash;
    private long whiteKnightsCache;
    private int whiteKnightsScore;

    {
        for (int i = 0; i < 64; i++) {
            mask[i] = (1L << (63 - i));
        }
    }

    public Evaluation()
    {
        // One table serves both king cover and pawn scores, and entries are keyed only by the int
        // hash.
        scoreHash = new ScoreHashTable(50);
        initKingHash();
    }

    private void initKingHash()
    {
        // One random key per square. It is XORed into the pawn hash so that cached king cover also
        // depends on the king square.
        Random random = new RandomDifferent();

        kingHash = new int[64];
        int i = 0;

        while (i < 64) {
            kingHash[i++] = random.nextInt();
        }
    }

    /**
     * <p>Evaluates a single chess position.</p>
     *
     * <p>Returns a score from the perspective of the player
     * to move. Positive values favor that player, negative values the
     * opponent.</p>
     *
     * @param inbalance     int containing the material imbalance
     *                      from white's point of view
     * @param playerToMove  true if white is to move
     * @param pieceInSquare ChessPiece[] that contains
     *                      the piece (or null) for each square
     * @return integer representing the evaluated score
     */
    int evaluate(int inbalance, boolean playerToMove, ChessPiece[] pieceInSquare, boolean whiteCastled,
                 boolean blackCastled, int whiteCastling, int blackCastling, int whitePawnHash, int blackPawnHash,
                 int whiteBishopMobility, int blackBishopMobility)
    {
        int scoreWhite = 0;
        int scoreBlack = 0;

        // Knights, kings and other pieces are read from the ChessPiece bitboards, while pawn cover
        // uses pieceInSquare, so both must describe the same position.
        long whiteKnights = ChessPiece.KNIGHT_WHITE.getBitboard();
        long blackKnights = ChessPiece.KNIGHT_BLACK.getBitboard();

        // caching black knights position
        if (blackKnightsCache != blackKnights) {
            // Recomputed only when the knight bitboard changed. The loop consumes the local copy
            // while the cache keeps the original.
            blackKnightsCache = blackKnights;
            blackKnightsScore = 0;

            while (blackKnights != 0) {
                int square = Position.lastOne(blackKnights);
                blackKnights ^= mask[square];
                blackKnightsScore += knightBonusBlack[square];
            }
        }

        scoreBlack += blackKnightsScore;

        // caching white knights position
        if (whiteKnightsCache != whiteKnights) {
            whiteKnightsCache = whiteKnights;
            whiteKnightsScore = 0;

            while (whiteKnights != 0) {
                int square = Position.lastOne(whiteKnights);
                whiteKnights ^= mask[square];
                whiteKnightsScore += knightBonusWhite[square];
            }
        }

        scoreWhite += whiteKnightsScore;

        // King safety by castleing
        if (blackCastled) {
            // +20 once castled. The -40 applies only when not castled and no castling rights
            // remain (0); with rights left there is no adjustment.
            scoreBlack += 20;
        } else if (blackCastling == 0) {
            scoreBlack -= 40;
        }

        if (whiteCastled) {
            scoreWhite += 20;
        } else if (whiteCastling == 0) {
            scoreWhite -= 40;
        }

        // King safety by pawn cover
        scoreBlack += getKingScore(false, pieceInSquare, blackPawnHash);
        scoreWhite += getKingScore(true, pieceInSquare, whitePawnHash);

        // Pawn scores
        scoreBlack += getPawnScore(false, blackPawnHash);
        scoreWhite += getPawnScore(true, whitePawnHash);

        // Rook scores
        scoreBlack += getRookScore(false);
        scoreWhite += getRookScore(true);

        // Queen scores
        scoreBlack += getQueenScore(false);
        scoreWhite += getQueenScore(true);

        // Bishop scores
        scoreBlack += getBishopScore(false, pieceInSquare, blackBishopMobility);
        scoreWhite += getBishopScore(true, pieceInSquare, whiteBishopMobility);

        // Example: inbalance 100, scoreWhite 30, scoreBlack 50 gives 80 with white to move and -80
        // with black to move.
        return playerToMove ? (inbalance + scoreWhite - scoreBlack) : (-inbalance + scoreBlack - scoreWhite);
    }

    private int getKingScore(boolean player, ChessPiece[] pieceInSquare, int pawnHash)
    {
        long king;

        if (player) {
            king = ChessPiece.KING_WHITE.getBitboard();
        } else {
            king = ChessPiece.KING_BLACK.getBitboard();
        }

        // Assumes the bitboard holds exactly one king.
        int kingSquare = Position.lastOne(king);

        // Including the king position in the hash so that
        // the cached pawn cover score depends on it as well.
        pawnHash ^= kingHash[kingSquare];

        // trying to get a cached score
        int quickScore = Integer.MIN_VALUE; // flag used to check if value was set

        // A collision counts as a miss: the score is recomputed and put overwrites the slot. The
        // computed cover is 0..60, so MIN_VALUE can mark "not found".
        try {
            quickScore = scoreHash.get(pawnHash);
        } catch (HashCollisionException e) {
        }

        if (quickScore == Integer.MIN_VALUE) {
            int score = 0;

            // king on edge of board
            if (kingSquare % 8 == 0) {
                kingSquare++;
            } else if ((kingSquare + 1) % 8 == 0) {
                kingSquare--;
            }

            // Only a king on its own half gets cover credit; otherwise 0 is cached. Indexes stay
            // in range: a white king >= 32 minus 17 is >= 15, and a black king <= 31 plus 17 is <=
            // 48.
            if (player && kingSquare >= 32) {
                for (int i = 0; i < squaresToCheck.length; i++) {
                    ChessPiece piece = pieceInSquare[kingSquare - squaresToCheck[i]];

                    if (piece == ChessPiece.PAWN_WHITE) {
                        score += 10;
                    }
                }
            } else if (!player && kingSquare <= 31) {
                for (int i = 0; i < squaresToCheck.length; i++) {
                    ChessPiece piece = pieceInSquare[squaresToCheck[i] + kingSquare];

                    if (piece == ChessPiece.PAWN_BLACK) {
                        score += 10;
                    }
                }
            }

            // caching score
            scoreHash.put(pawnHash, score);
            quickScore = score;
        }

        return quickScore;
    }

    private int getRookScore(boolean player)
    {
        int score = 0;
        long rooks, king, fPawns;

        if (player) {
            rooks = ChessPiece.ROOK_WHITE.getBitboard();
            king = ChessPiece.KING_BLACK.getBitboard();
            fPawns = ChessPiece.PAWN_WHITE.getBitboard();
        } else {
            rooks = ChessPiece.ROOK_BLACK.getBitboard();
            king = ChessPiece.KING_WHITE.getBitboard();
            fPawns = ChessPiece.PAWN_BLACK.getBitboard();
        }

        // marking files that hold friendly pawns
        boolean[] friendlyPawns = new boolean[8];

        while (fPawns != 0) {
            int square = Position.lastOne(fPawns);
            fPawns ^= mask[square];

            int x = square % 8;

            friendlyPawns[x] = true;
        }

        // Location of the opposing king, used for the proximity bonus.
        int ks = Position.lastOne(king);
        int kingX = ks % 8;
        int kingY = (ks - kingX) / 8;

        // File of the first rook, used to detect rookstacks
        int prevX = -1;
        int x, y;

        while (rooks != 0) {
            int square = Position.lastOne(rooks);
            rooks ^= mask[square];

            x = square % 8;
            y = (square - x) / 8;

            // Bonus for being on the 7th rank
            if (player && y == 1) {
                score += 20;
            } else if (!player && y == 6) {
                score += 20;
            }

            // Bonus for being on the same file (rookstacks)
            if (prevX == -1) {
                // Only rooks after the first are compared with the first rook's file. Each one
                // sharing that file adds 15.
                prevX = x;
            } else if (prevX == x) {
                score += 15;
            }

            // Bonus for a file without friendly pawns
            if (!friendlyPawns[x]) {
                score += 10;
            }

            // Bonus for being close to the opposing king
            int yDiff = Math.abs(kingY - y);
            int xDiff = Math.abs(kingX - x);
            // Uses the smaller of the rank and file distances, so sharing either one gives the
            // full 14. Example: dx 5, dy 0 gives +14, and dx 3, dy 2 gives 14 - 4 = 10. Range is
            // 0..14.
            score += 14 - (((yDiff < xDiff) ? yDiff : xDiff) * 2);
        }

        return score;
    }

    private int getBishopScore(boolean player, ChessPiece[] pieceInSquare, int mobility)
    {
        int score = 0;
        long bishops;

        if (player) {
            bishops = ChessPiece.BISHOP_WHITE.getBitboard();
        } else {
            bishops = ChessPiece.BISHOP_BLACK.getBitboard();
        }

        // Get number of bishops
        int nb = 0;

        while (bishops != 0) {
            nb++;
            // Clears the lowest set bit, so the loop runs once per bishop.
            bishops &= bishops - 1;
        }

        // Bonus for having two bishops
        if (nb >= 2) {
            score += 15;
        }

        // Mobility 2 is neutral, fewer is negative. Example: mobility 5 gives +6.
        score += (mobility * 2) - 4;

        return score;
    }

    private int getQueenScore(boolean player)
    {
        int score = 0;

        long queens, king;

        if (player) {
            queens = ChessPiece.QUEEN_WHITE.getBitboard();
            king = ChessPiece.KING_BLACK.getBitboard();
        } else {
            queens = ChessPiece.QUEEN_BLACK.getBitboard();
            king = ChessPiece.KING_WHITE.getBitboard();
        }

        int ks = Position.lastOne(king);
        int kingX = ks % 8;
        int kingY = (ks - kingX) / 8;
        int x, y;

        while (queens != 0) {
            int square = Position.lastOne(queens);
            queens ^= mask[square];

            x = square % 8;
            y = (square - x) / 8;

            // Bonus for being in the center
            int ax = 4 - Math.abs(x - 4);
            int ay = 4 - Math.abs(y - 4);

            score += ax * ay;

            // Bonus for being close to opposing king
            int yDiff = Math.abs(kingY - y);
            int xDiff = Math.abs(kingX - x);
            // dx + dy is at most 14, so this adds 0..28.
            score += 28 - ((xDiff + yDiff) * 2);
        }

        return score;
    }

    private int getPawnScore(boolean player, int hash)
    {
        int quickScore = Integer.MIN_VALUE;

        // trying to get a cached score
        try {
            quickScore = scoreHash.get(hash);
        } catch (HashCollisionException e) {
        }

        // A collision or miss leads to recomputation, as in getKingScore.
        if (quickScore == Integer.MIN_VALUE) {
            int score = 0;

            long pieceBoard;
            int[] bonus;

            if (player) {
                pieceBoard = ChessPiece.PAWN_WHITE.getBitboard();
                bonus = pawnBonusWhite;
            } else {
                pieceBoard = ChessPiece.PAWN_BLACK.getBitboard();
                bonus = pawnBonusBlack;
            }

            // The loop below zeroes pieceBoard, and the structure score needs the full board.
            long pieceBoardCopy = pieceBoard;

            while (pieceBoard != 0) {
                int square = Position.lastOne(pieceBoard);
                pieceBoard ^= mask[square];
                score += bonus[square];
            }

            score += pawnIsoBackScore(pieceBoardCopy, player);

            // caching score
            scoreHash.put(hash, score);
            quickScore = score;
        }

        return quickScore;
    }

    /**
     * Returns pawn struct. score for single player
     * Isolated & backwards.
     *
     * @param pawnBoard long var containing pawns of player
     * @param color     true for white, false for black
     * @return int var containing aggregated pawn score
     */
    private int pawnIsoBackScore(long pawnBoard, boolean color)
    {
        // pawns[1..8] hold files 0..7. Slots 0 and 9 stay 0, so the neighbour checks at x - 1 and
        // x + 1 never go out of range and count as empty files.
        int[] pawns = pawnArray(pawnBoard);
        int score = 0;

        // Start at one since outer-row on pawnArray
        // isn't in-use
        for (int x = 1; x < 9; x++) {
            int pawnFile = pawns[x];

            if (pawnFile != 0) {
                int[] filePawns = filePawnArray(pawnFile);

                for (int i = 0; i < 8; i++) {
                    // y is the 1-based rank from filePawnArray, so 0 marks the end of the list.
                    int y = filePawns[i];

                    if (y == 0) {
                        // done with all pawns in file
                        break;
                    }

                    // pawns on files with more than 1 pawn is punished
                    if (i == 1) {
                        // Applied once per file with two or more pawns, however many there are.
                        score -= 12;
                    }

                    // isolated pawn penalty?
                    if (pawns[x - 1] == 0 && pawns[x + 1] == 0) {
                        // Charged per pawn, so two isolated pawns on one file pay twice.
                        score -= isolatedPenalty[x - 1];
                    } else {
                        // not isolated, check for backwardness

                        // building fictional pawnBoard with possible 
                        // defenders, and check if it intersects
                        // with existing pawnBoard 
                        long defenderBoard = 0;

                        // west square on row (if existing)

                        int square = x - 1 + (y - 1) * 8;

                        // square is the pawn's real board index: file x - 1, rank y - 1.
                        if (x > 1) {
                            defenderBoard |= mask[square - 1];

                            if (color) {
                                // Defenders are the same-rank neighbours plus the diagonal squares
                                // one rank behind (+7/+9 for white, -9/-7 for black). The x guards
                                // stop file wrap. Indexes stay within 0..63 only while white pawns
                                // never sit on rank 7 and black pawns never on rank 0.
                                defenderBoard |= mask[square + 7];
                            } else {
                                defenderBoard |= mask[square - 9];
                            }
                        }

                        // east square on row (if existing)
                        if (x < 8) {
                            defenderBoard |= mask[square + 1];

                            if (color) {
                                defenderBoard |= mask[square + 9];
                            } else {
                                defenderBoard |= mask[square - 7];
                            }
                        }

                        if ((pawnBoard & defenderBoard) == 0) {
                            // backward!
                            score -= 8;
                        }
                    }
                }
            }
        }

        return score;
    }

    /**
     * Takes a bitarray containing pawns on a file
     * and extracts an array int[] containing each
     * squares row.
     *
     * @param pawnFile representing pawns on a file
     * @return an int[] containing each squares row
     */
    private int[] filePawnArray(int pawnFile)
    {
        int[] pawns = new int[8];
        // The int is widened, so rank bit y sits at mask index 63 - y.
        long pawnFileL = pawnFile;
        int i = 0;

        // Since the rank bit sits at mask index 63 - y, 64 - square is y + 1. Example: a pawn on
        // rank 6 gives square 57 and stores 7. Ranks become 1..8 so that 0 can end the list.
        while (pawnFileL != 0) {
            int square = Position.lastOne(pawnFileL);
            pawnFileL ^= mask[square];

            // Wrong side here, but use square offset
            // instead of needing to include offset logic
            // like using pow(2,y) to locate y rel. square.
            pawns[i++] = 64 - square;
        }

        return pawns;
    }

    /**
     * Returns an int array containing each files pawns
     * encoded into an int.
     *
     * @param pawnBoard long containing pawns for given player
     * @return int array containing each files pawns
     */
    private int[] pawnArray(long pawnBoard)
    {
        // Ten slots: files 0..7 go to 1..8, with empty guards on either side.
        int[] pawns = new int[10];

        while (pawnBoard != 0) {
            int square = Position.lastOne(pawnBoard);
            pawnBoard ^= mask[square];

            int x = square % 8;
            int y = (square - x) / 8;

            // filePawnArray reads each slot back as one bit per rank, so this must add bit y. No
            // two pawns on a file share a rank, so the sum never carries.
            y = Utils.pow(2, y);
            pawns[x + 1] += y;
        }

        return pawns;
    }
}
