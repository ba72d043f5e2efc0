package com.vallazo.chessbuddy.ai;

import java.util.Iterator;

/**
 * <p>
 * A basic chess piece class.
 * </p>
 * 
 * <p>
 * It may be used as an enumeration class.
 * </p>
 * 
 * <p>
 * Each instance of this class holds a seperate bit board which contains the white bits at the places they are put in
 * the {@link ChessField}.
 * </p>
 * 
 * <p>
 * The ordinal of this class described in {@link ChessPiece#getOrdinal()} is important to the other classes in this
 * package.
 * </p>
 * 
 * <p>
 * A few fancy {@link Color} classes have been added for convenience and to make the code more readable.
 * </p>
 * <p>
 * To enumerate the ChessPiece class , use {@link ChessPiece#iterator()}, e.g.: <code>
 * <pre>
 * {@code
 * for (Iterator<ChessPiece> it = ChessPiece.iterator(); it.hasNext();) {
 *     ChessPiece piece = it.next();
 *     System.out.print(piece);
 * }}
 * </pre>
 * </code>
 * </p>
 * 
 * 
 */
public final class ChessPiece {
    
    /**
     * Each constructed piece takes the current count as its ordinal.
     */
    private static int nextOrdinal = 0;
    
    /**
     * Ordinals follow declaration order: the white pawn through king are 0 to 5, and the black
     * pawn through king are 6 to 11.
     */
    public static final ChessPiece PAWN_WHITE = new ChessPiece("pawn_white", 100, 8, Color.WHITE);
    
    public static final ChessPiece KNIGHT_WHITE = new ChessPiece("knight_white", 325, 2, Color.WHITE);
    
    public static final ChessPiece BISHOP_WHITE = new ChessPiece("bishop_white", 340, 2, Color.WHITE);
    
    public static final ChessPiece ROOK_WHITE = new ChessPiece("rook_white", 500, 2, Color.WHITE);
    
    public static final ChessPiece QUEEN_WHITE = new ChessPiece("queen_white", 900, 1, Color.WHITE);
    
    /**
     * total is how many of the piece a side starts with; one side's totals add up to 16.
     */
    public static final ChessPiece KING_WHITE = new ChessPiece("king_white", 5000, 1, Color.WHITE);
    
    /**
     * Black values are the negated white values, so summing values over all pieces gives the
     * balance from white's side. Full white material is 9030, and equal material sums to 0.
     */
    public static final ChessPiece PAWN_BLACK = new ChessPiece("pawn_black", -100, 8, Color.BLACK);
    
    public static final ChessPiece KNIGHT_BLACK = new ChessPiece("knight_black", -325, 2, Color.BLACK);
    
    public static final ChessPiece BISHOP_BLACK = new ChessPiece("bishop_black", -340, 2, Color.BLACK);
    
    public static final ChessPiece ROOK_BLACK = new ChessPiece("rook_black", -500, 2, Color.BLACK);
    
    public static final ChessPiece QUEEN_BLACK = new ChessPiece("queen_black", -900, 1, Color.BLACK);
    
    public static final ChessPiece KING_BLACK = new ChessPiece("king_black", -5000, 1, Color.BLACK);
    
    /**
     * Kept in declaration order so that PRIVATE_VALUES[p.getOrdinal()] is p.
     */
    private static final ChessPiece[] PRIVATE_VALUES = { PAWN_WHITE, KNIGHT_WHITE, BISHOP_WHITE, ROOK_WHITE,
            QUEEN_WHITE, KING_WHITE, PAWN_BLACK, KNIGHT_BLACK, BISHOP_BLACK, ROOK_BLACK, QUEEN_BLACK,
            KING_BLACK };
    
    public static Iterator<ChessPiece> iterator() {
        return new Iterator<ChessPiece>() {
            
            int index = 0;
            
            public boolean hasNext() {
                return index < PRIVATE_VALUES.length;
            }
            
            public ChessPiece next() {
                return PRIVATE_VALUES[index++];
            }
            
            public void remove() {
                throw new UnsupportedOperationException();
            }
            
        };
    }
    
    /**
     * The constructor is private, so only BLACK and WHITE exist and colors can be compared with
     * ==.
     */
    public static class Color {
        
        public static final Color BLACK = new Color("black");
        
        public static final Color WHITE = new Color("white");
        
        private final String name;
        
        private Color(String name) {
            this.name = name;
        }
        
        public String toString() {
            return name;
        }
        
    }
    
    private final int ordinal = nextOrdinal++;
    
    private final String name;
    
    private final int value;
    
    private final int total;
    
    private final Color color;
    
    /**
     * Bit set for each square where this piece stands.
     */
    private long bitboard;
    
    private ChessPiece(String name, int value, int total, Color color) {
        this.name = name;
        this.value = value;
        this.total = total;
        this.color = color;
        this.bitboard = 0L;
    }
    
    public String toString() {
        return name;
    }
    
    public Color getColor() {
        return color;
    }
    
    public int getValue() {
        return value;
    }
    
    public int getOrdinal() {
        return ordinal;
    }
    
    public int getTotal() {
        return total;
    }
    
    /**
     * These operations change state on shared static instances, so every user of these constants
     * sees the same bits.
     */
    final void xorOp(long xorBoard) {
        bitboard ^= xorBoard;
    }
    
    final void andOp(long andBoard) {
        bitboard &= andBoard;
    }
    
    final void orOp(long orBoard) {
        bitboard |= orBoard;
    }
    
    final long getBitboard() {
        return bitboard;
    }
    
    final void resetBitboard() {
        bitboard = 0L;
    }
    
}
