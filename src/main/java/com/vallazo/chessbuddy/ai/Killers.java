package com.vallazo.chessbuddy.ai;

/**
 * Class for managing the killer heuristic.
 */
class Killers
{
    private KillerMove[][] killerMoves;
    private int numberOfKillers;

    /**
     * Creates a new Killers object.
     *
     * @param depth      depth of search tree
     * @param numMoves   number of moves to keep track of
     */
    public Killers(int depth, int numMoves)
    {
        // Rows are indexed by depth - 1, so the depth arguments to the methods must be 1..depth.
        this.killerMoves = new KillerMove[depth][numMoves];
        this.numberOfKillers = numMoves;

        for (int i = 0; i < depth; i++) {
            for (int t = 0; t < numMoves; t++) {
                this.killerMoves[i][t] = new KillerMove();
            }
        }
    }

    /**
     * Retrieves the position in the killerMoves array
     * (at the current depth) of the queried move.
     *
     * @param move  move to search for in killer list
     * @param depth depth of search tree
     * @return index of killer (-1 if not found)
     */
    public int getKillerIndex(Move move, int depth)
    {
        int i;

        for (i = 0; i < numberOfKillers; i++) {
            Move km = killerMoves[depth - 1][i].getMove();

            // Empty slots are skipped, so equals is only called on stored moves.
            if (km != null) {
                if (km.equals(move)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Adds a move to the current depth of killer moves.
     *
     * @param move new killer moves
     * @param depth      depth of search tree.
     */
    public void addKiller(Move move, int depth)
    {
        int index = getKillerIndex(move, depth);

        if (index == -1) {
            KillerMove newKiller = new KillerMove(move);

            // Start value for the minimum search; any real score is below it.
            int worstScore = 10000000;

            // replace entry with lowest ranking.
            for (int i = 0; i < numberOfKillers; i++) {
                int score = killerMoves[depth - 1][i].getScore();
                // Every score at this depth is reset during the scan, so after a replacement all
                // counts restart from 0.
                killerMoves[depth - 1][i].resetScore();

                // A strict < makes ties go to the lowest index.
                if (score < worstScore) {
                    worstScore = score;
                    index = i;
                }
            }

            // replace killer
            killerMoves[depth - 1][index] = newKiller;
        }
        // killer already exists: increase its score
        else {
            killerMoves[depth - 1][index].increaseScore();
        }
    }

    /**
     * Returns the number of killers supported.
     */
    public int getNumberOfKillers()
    {
        return numberOfKillers;
    }
}
