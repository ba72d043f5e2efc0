package com.vallazo.chessbuddy.ai;

import java.util.Random;

// Supports creating hashcodes for full positions (storedPiece
// is null) or for a single kind of piece.

final class HashCodeGenerator
{
    /**
     * The hash is the XOR of keys, so every update is its own inverse and the order of updates
     * doesn't matter.
     */
    private int hashCode;

    // position uses 12 x 64
    // single uses    1 x 64
    private int[][] hashPieces;
    private int hashPlayer;
    private int[] hashCastlingWhite;
    private int[] hashCastlingBlack;
    private ChessPiece storedPiece;

    /**
     * <p>Constructor which initializes one array per ChessPiece,
     * one for each square (12 x 64). Each entry in the array is
     * a random int used to keep track of a hashcode.</p>
     *
     * <p>Hashcodes for a full boardstate are built up by using
     * the hash for a piece for the board square its located.</p>
     */
    public HashCodeGenerator()
    {
        Random random = new RandomDifferent();

        // Rows are indexed by ChessPiece.getOrdinal(), which must be 0..11.
        hashPieces = new int[12][64];

        // creating keys for pieces on each square
        int k, i;

        for (k = 0; k < 12; k++) {
            for (i = 0; i < 64; i++) {
                hashPieces[k][i] = random.nextInt();
            }
        }

        // create keys for player
        hashPlayer = random.nextInt();

        // Index 0 is never assigned and stays 0, so rights 0 add nothing to the hash. Valid rights
        // are 0..3.
        hashCastlingWhite = new int[4];
        hashCastlingBlack = new int[4];

        for (i = 1; i < 3; i++) {
            hashCastlingWhite[i] = random.nextInt();
            hashCastlingBlack[i] = random.nextInt();
        }

        // Combined rights are the XOR of both single rights,
        // regardless of the sequence (kingside followed by
        // queenside or vice versa).
        hashCastlingWhite[3] = hashCastlingWhite[1] ^ hashCastlingWhite[2];
        hashCastlingBlack[3] = hashCastlingBlack[1] ^ hashCastlingBlack[2];
    }

    /**
     * <p>Constructor which initializes a single array used to
     * track one specific kind of piece. This allows up to 12
     * HashCodeGenerators to be in use simultaneously in order
     * to track hashcodes for 12 different piece placements.</p>
     *
     * <p>The hash can be built using initialize(ChessPiece[])
     * and kept updated using registerMove(int, int) and
     * registerAddRemove(int).</p>
     *
     * @param piece ChessPiece to keep track of
     */
    public HashCodeGenerator(ChessPiece piece)
    {
        storedPiece = piece;

        Random random = new RandomDifferent();

        hashPieces = new int[1][64];

        // creating keys for pieces on each square
        for (int i = 0; i < 64; i++) {
            hashPieces[0][i] = random.nextInt();
        }
    }

    /**
     * <p>Calculate a hash value for the supplied board state.</p>
     *
     * @param pieceInSquare         ChessPiece[] that contains piece in each square (or null)
     * @param playerToMove          player to move (black to move adds the player key)
     * @param castlingRightsWhite   int for castling rights (0-3) of white player
     * @param castlingRightsBlack   int for castling rights of black player
     */
    public void initialize(ChessPiece[] pieceInSquare, boolean playerToMove, int castlingRightsWhite,
                           int castlingRightsBlack)
    {
        // Full-position mode is marked by storedPiece being null.
        if (storedPiece != null) {
            throw new IllegalStateException("initialize(ChessPiece[], " +
                    "boolean, int, int) called on " +
                    "'single piece' HashCodeGenerator");
        }

        // Black to move holds the player key, as after registerSwitchPlayer from white to move.
        hashCode = (playerToMove == Position.WHITE) ? 0 : hashPlayer;

        for (int i = 0; i < pieceInSquare.length; i++) {
            ChessPiece cp = pieceInSquare[i];

            if (cp != null) {
                hashCode ^= this.hashPieces[cp.getOrdinal()][i];
            }
        }

        // Rights outside 0..3 throw ArrayIndexOutOfBoundsException.
        hashCode ^= hashCastlingWhite[castlingRightsWhite];
        hashCode ^= hashCastlingBlack[castlingRightsBlack];
    }

    /**
     * <p>Calculate a hash value for the supplied board state.</p>
     *
     * <p>Note: This hash only tracks placement of ChessPieces,
     * not castling rights or whos turn it is.</p>
     *
     * @param pieceInSquare array that contains piece in each square
     *                      or null, indexed by square.
     */
    public void initialize(ChessPiece[] pieceInSquare)
    {
        if (storedPiece == null) {
            throw new IllegalStateException("initialize(ChessPiece[]) " +
                    "called on 'full position' HashCodeGenerator");
        }

        hashCode = 0;

        for (int i = 0; i < pieceInSquare.length; i++) {
            ChessPiece cp = pieceInSquare[i];

            if (cp == this.storedPiece) {
                hashCode ^= this.hashPieces[0][i];
            }
        }
    }

    /**
     * Updates the hash by  removing a piece from one square
     * and placing it on another. Works on both regular moves
     * and attacks.
     *
     * @param fromField int to °remove° piece from
     * @param toField   int to °place° piece in
     * @param piece     ChessPiece to remove and place
     */
    public void registerMove(int fromField, int toField, ChessPiece piece)
    {
        if (storedPiece != null) {
            throw new IllegalStateException();
        }

        int ordinal = piece.getOrdinal();

        // If from equals to, the keys cancel. A captured piece's key is not touched here and must
        // be toggled separately.
        hashCode ^= this.hashPieces[ordinal][fromField] ^ this.hashPieces[ordinal][toField];
    }

    /**
     * Updates the hash by removing or placing a piece
     * (exlusive or). Removes piece by toggling its hashPieces
     * key. Meaning that using this method twice on the same square,
     * the same piece and the same hashHode would return the
     * hashCode to its former value.
     *
     * @param field int indicating square to add/remove piece
     * @param piece ChessPiece to add/remove
     */
    public void registerAddRemove(int field, ChessPiece piece)
    {
        if (storedPiece != null) {
            throw new IllegalStateException();
        }

        int ordinal = piece.getOrdinal();

        hashCode ^= this.hashPieces[ordinal][field];
    }

    /**
     * Updates the hash by  removing the tracked piece from one
     * square and placing it on another.
     *
     * @param fromField int to °remove° piece from
     * @param toField   int to °place° piece in
     */
    public void registerMove(int fromField, int toField)
    {
        if (storedPiece == null) {
            throw new IllegalStateException();
        }

        hashCode ^= this.hashPieces[0][fromField] ^ this.hashPieces[0][toField];
    }

    /**
     * Updates the hash by removing or placing a piece
     * (exlusive or). Removes piece by toggling its hashPieces
     * key. Meaning that using this method twice on the same square,
     * the same piece and the same hashHode would return the
     * hashCode to its former value.
     *
     * @param field int indicating square to add/remove piece
     */
    public void registerAddRemove(int field)
    {
        if (storedPiece == null) {
            throw new IllegalStateException();
        }

        hashCode ^= this.hashPieces[0][field];
    }

    /**
     * Updates the hashCode by switching
     * the playerToMove field.
     */
    public void registerSwitchPlayer()
    {
        if (storedPiece != null) {
            throw new IllegalStateException();
        }
        hashCode ^= hashPlayer;
    }

    /**
     * Updates a whites players castling
     * right for a hashcode.
     *
     * @param castlingRightsWhite int containing castling rights for the white player.
     */
    public void registerCastlingChangeWhite(int castlingRightsWhite)
    {
        if (storedPiece != null) {
            throw new IllegalStateException();
        }
        // XORs in the key for the given value, not a new state. Example: going from 3 to 1 means
        // passing 2, since [3] ^ [2] == [1]. Otherwise call once with the old rights and once with
        // the new.
        hashCode ^= hashCastlingWhite[castlingRightsWhite];
    }

    /**
     * Updates a <strong>black</strong> players castling
     * right for a hashcode.
     *
     * @param castlingRightsBlack int containing castling rights for the black player.
     */
    public void registerCastlingChangeBlack(int castlingRightsBlack)
    {
        if (storedPiece != null) {
            throw new IllegalStateException();
        }

        hashCode ^= hashCastlingBlack[castlingRightsBlack];
    }

    /**
     * Returns a hashcode (32-bit signed int) for the boardstate
     * since last call to <code>initialize()</code>.
     *
     * @return hashcode for the current board state
     */
    public int getHashCode()
    {
        return hashCode;
    }
}
