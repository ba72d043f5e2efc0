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
     * Indexed by square, one row of eight per rank. Each black table is the white table mirrored by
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
        pawnBonusWhite = new int[]{
                  0,   0,   0,   0,   0,   0,   0,   0,
                 15,  20,  30,  35,  35,  30,  20,  15,
                 10,  12,  15,  20,  20,  15,  12,  10,
                  6,   9,  10,  12,  12,  10,   9,   6,
                  2,   4,   6,   8,   8,   6,   4,   2,
                  1,   2,   3, -10, -10,   3,   2,   1,
                  0,   0,   0, -40, -40,   0,   0,   0,
                  0,   0,   0,   0,   0,   0,   0,   0
        };
        pawnBonusBlack = new int[]{
                  0,   0,   0,   0,   0,   0,   0,   0,
                  0,   0,   0, -40, -40,   0,   0,   0,
                  1,   2,   3, -10, -10,   3,   2,   1,
                  2,   4,   6,   8,   8,   6,   4,   2,
                  6,   9,  10,  12,  12,  10,   9,   6,
                 10,  12,  15,  20,  20,  15,  12,  10,
                 15,  20,  30,  35,  35,  30,  20,  15,
                  0,   0,   0,   0,   0,   0,   0,   0
        };
        knightBonusWhite = new int[]{
                -15, -10, -10, -10, -10, -10, -10, -15,
                -10,   0,   0,   0,   0,   0,   0, -10,
                -10,   0,   8,   8,   8,   8,   0, -10,
                -10,   0,   8,  15,  15,   8,   0, -10,
                -10,   0,   8,  15,  15,   8,   0, -10,
                -10,   0,   8,   8,   8,   8,   0, -10,
                -10,   0,   0,   0,   0,   0,   0, -10,
                -15, -30, -10, -10, -10, -10, -30, -15
        };
        knightBonusBlack = new int[]{
                -15, -30, -10, -10, -10, -10, -30, -15,
                -10,   0,   0,   0,   0,   0,   0, -10,
                -10,   0,   8,   8,   8,   8,   0, -10,
                -10,   0,   8,  15,  15,   8,   0, -10,
                -10,   0,   8,  15,  15,   8,   0, -10,
                -10,   0,   8,   8,   8,   8,   0, -10,
                -10,   0,   0,   0,   0,   0,   0, -10,
                -15, -10, -10, -10, -10, -10, -10, -15
        };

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
