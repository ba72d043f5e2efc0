package com.vallazo.chessbuddy.ai;

/**
 * Class used to track killerMoves.
 */
class KillerMove
{
    /**
     * The score counts repeat hits at this depth; a new entry starts at 0.
     */
    private Move move;
    private int score;

    /**
     * Creates a killer move entry.
     *
     * @param move killer move
     */
    public KillerMove(Move move)
    {
        this.move = move;
        this.score = 0;
    }

    /**
     * Creates an empty killer move entry.
     */
    public KillerMove()
    {
        // An empty slot holds no move, and getKillerIndex skips it.
        this.move = null;
        this.score = 0;
    }

    /**
     * Returns score of current killer move.
     */
    public int getScore()
    {
        return score;
    }

    /**
     * Returns killer move.
     */
    public Move getMove()
    {
        return move;
    }

    /**
     * Increases the score of the current killer move.
     */
    public void increaseScore()
    {
        score++;
    }

    /**
     * Resets the score of the current killer move.
     */
    public void resetScore()
    {
        score = 0;
    }
}
