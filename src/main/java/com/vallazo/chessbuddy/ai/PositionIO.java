/*
 * Converts a position's state to a binary stream and reads it back into a Position. write emits,
 * in order, the side to move, the white and black castling bytes, the two castled flags, an en
 * passant long and an imbalance int, then a square byte and piece-ordinal byte for each occupied
 * square, ending with a square byte of 100. read consumes the same order and hands the values to
 * Position.initializePosition. pieceLookup turns stored ordinals back into ChessPiece instances.
 */
package com.vallazo.chessbuddy.ai;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 *
 * This class handles the input and output of a position.
 *
 *
 */
final class PositionIO {
    private static final byte END_OF_PIECES = 100;
    private final Position position;
    private final ChessPiece[] pieceLookup;

    PositionIO(Position position) {
        if (position == null) {
            throw new NullPointerException();
        }

        this.position = position;
        // Sized for piece ordinals 0 to 11; each ChessPiece is stored at the index of its own
        // ordinal.
        pieceLookup = new ChessPiece[12];
        for (Iterator<ChessPiece> i = ChessPiece.iterator(); i.hasNext();) {
            ChessPiece cp = i.next();
            pieceLookup[cp.getOrdinal()] = cp;
        }
    }

    /**
     * Reads a binary position from an InputStream and initializes the position with it.
     */
    public void read(InputStream inStream) throws IOException {
        if (inStream == null) {
            throw new NullPointerException();
        }

        DataInputStream in = new DataInputStream(inStream);

        boolean playerToMove = in.readBoolean();
        // writeByte keeps only the low 8 bits of each castling value, and readByte returns them
        // sign-extended.
        int whiteCastling = in.readByte();
        int blackCastling = in.readByte();

        boolean whiteCastled = in.readBoolean();
        boolean blackCastled = in.readBoolean();

        long enPassantBoard = in.readLong();
        int inbalance = in.readInt();

        ChessPiece[] pieceInSquare = new ChessPiece[64];
        while (true) {
            byte square = in.readByte();
            // 100 is outside the board indices 0 to 63 that write emits, so it marks the end of
            // the square/piece pairs.
            if (square == END_OF_PIECES) {
                break;
            }
            byte ordinal = in.readByte();
            // Squares not listed in the stream stay null, meaning empty.
            pieceInSquare[square] = pieceLookup[ordinal];
        }
        position.initializePosition(inbalance, playerToMove, pieceInSquare, whiteCastled, blackCastled, whiteCastling, blackCastling, enPassantBoard);
    }

    /**
     * Writes a binary form of the given position to the outStream object: the state
     * values followed by square/piece pairs, terminated by END_OF_PIECES.
     */
    public void write(OutputStream outStream, int inbalance, boolean playerToMove,
            ChessPiece[] pieceInSquare, boolean whiteCastled,
            boolean blackCastled, int whiteCastling, int blackCastling,
            long enPassantBoard) throws IOException {
        if ((outStream == null) || (pieceInSquare == null)) {
            throw new NullPointerException();
        }
        DataOutputStream out = new DataOutputStream(outStream);
        // pieceInSquare must have at least 64 elements; only non-null ones are written.
        int length = 64;

        out.writeBoolean(playerToMove);

        out.writeByte(whiteCastling);
        out.writeByte(blackCastling);

        out.writeBoolean(whiteCastled);
        out.writeBoolean(blackCastled);

        out.writeLong(enPassantBoard);
        out.writeInt(inbalance);

        for (int i = 0; i < length; i++) {
            if (pieceInSquare[i] != null) {
                out.writeByte(i);
                out.writeByte(pieceInSquare[i].getOrdinal());
            }
        }
        out.writeByte(END_OF_PIECES);

        // Pushes buffered bytes to the underlying stream without closing it.
        out.flush();
    }
}
