package com.vallazo.chessbuddy.ai;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Chess Alpha-Beta search algorithm. Using enhancements such as killer-moves,
 * history heuristics and iterative deepening, this class computes the best move
 * first at depth 1, then depth two, etc., until a deadline is reached. Because
 * of the iterative nature of the algorithm, even if the current depth is not
 * finished, the best move from the last completed depth is still available.</p>
 * <p/>
 * This class implements an iterative alpha-beta search algorithm.
 */
public class Search {

    /**
     * Terminal scores are these constants minus the ply (depthCount) where they arise, so their
     * sizes order as mate (9900) above repetition (7000) above stalemate (5000).
     */
    private static final int REPETITION = 7000;
    private static final int STALEMATE = 5000;
    /**
     * Official infinity value.
     */
    public static final int INFINITY = 10000;
    private static final int MATE = INFINITY - 100;
    /**
     * INVALID_MOVE (12345) lies outside [-INFINITY, INFINITY], so no real score can equal it. It
     * is only ever tested by equality, after negation, as -INVALID_MOVE.
     */
    private static final int INVALID_MOVE = INFINITY + 2345;

    /**
     * Defines the maximum depth we will search in ply.
     */
    public static final int MAX_PLY_DEPTH = 25;
    /**
     * Defines the maximum extension we will allow. Wherever an extension
     * is done (checks, single replies) search-depth-increase is limited
     * to this amount to cap search time.
     */
    private static final int MAX_EXTENSION_DEPTH = 6;

    /**
     * Locks searching while in progress.
     */
    private final byte[] searchLock = new byte[0];

    /**
     * Our playlevel.
     */
    private PlayLevel playLevel;

    /**
     * Our wait thread.
     */
    private WaitThread waitThread;

    /**
     * Our position.
     */
    private final Position pos;

    private int maxSearchTime;

    private int nextMaxDepth;
    private int maxDepth;
    private Killers killers;

    private int depthCount;
    private int maxQuiDepth;

    /**
     * Thinking has stopped.
     */
    private volatile boolean thinkHasReturned;
    /**
     * Volatile because WaitThread reads it to choose between letting depth 1 finish and stopping
     * at once.
     */
    private volatile int iterateDepth;

    private volatile boolean thinkingInterrupted;

    private volatile boolean timeHasPassed;

    private volatile boolean timeHasPassedButFinish;

    private Move bestMove;

    private final short[][] history;

    /**
     * Initializes the class.
     *
     * @param thisPosition The position to search
     */
    public Search(Position thisPosition) {
        pos = thisPosition;
        thinkHasReturned = true;
        setLevel(PlayLevel.EASY);
        this.history = new short[64][64];

    }

    /**
     * Sets the level the Search will use.
     *
     * @param level The level to use
     */
    public synchronized void setLevel(PlayLevel level) {
        this.maxSearchTime = level.getMaxSearchTime();
        this.nextMaxDepth = level.getMaxSearchDepth();
        this.maxQuiDepth = level.getMaxQuiescenceDepth();
        this.playLevel = level;
    }

    /**
     * Returns the level of this Search.
     *
     * @return The level
     */
    public synchronized PlayLevel getLevel() {
        return playLevel;
    }

    /**
     * Determines whether the Search is currently thinking.
     *
     * @return Returns true if we're not done yet
     */
    public boolean isThinking() {
        return !thinkHasReturned;
    }

    /**
     * Stops thinking.
     * Blocks until thinking has stopped.
     */
    public void stopThinking() {
        thinkingInterrupted = true;
        timeHasPassed = true;

        synchronized (this) {
            /*
             * If we get interrupted on a wait here, we have
             * a serious problem - so ignore InterruptedExceptions.
             */
            while (!thinkHasReturned) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

    }

    /**
     * Pauses the think-timer.
     */
    public synchronized void pauseThinkTimer() {
        if (!thinkHasReturned) {
            this.waitThread.pause();
        }
    }

    /**
     * Resumes the think-timer.
     */
    public synchronized void resumeThinkTimer() {
        if (this.waitThread != null) {
            this.waitThread.resumeWait();
        }
    }

    /**
     * Searches for a move for the specified position.
     * Atomic, all other calls to this method block until this call is done.
     *
     * @return The move package, or null if thinking was stopped.
     */
    public MovePackage doMove() {
        MovePackage movePack;


        // The searchLock prevents multiple doMoves on a single Search at the same time.
        synchronized (this.searchLock) {

            // The flags are cleared before the timer starts, so stop flags left by a previous
            // search cannot end this one early.
            timeHasPassed = false;
            timeHasPassedButFinish = false;
            thinkingInterrupted = false;

            synchronized (this) {
                // Both are set together under this monitor. pauseThinkTimer only checks
                // thinkHasReturned, so it never reaches a null WaitThread or one from an earlier
                // search.
                thinkHasReturned = false;
                waitThread = new WaitThread();
            }

            // Start timekeeping thread; the search periodically polls
            // the timeHasPassed boolean. WaitThread provides the logic for that.
            waitThread.start();

            movePack = doMoveWorker();

            // Now interrupt the time-keeping thread
            waitThread.interrupt();

            // Wakes callers blocked in stopThinking.
            synchronized (this) {
                thinkHasReturned = true;
                this.notifyAll();
            }

            // A stopped search returns null even when a full-depth move was found.
            if (this.thinkingInterrupted) {
                // Zap move - thinking was stopped
                movePack = null;
            }
        }

        return movePack;
    }

    /**
     * Does the actual work for the {@link #doMove() doMove} method.
     *
     * @return Returns a MovePackage, which contains the best move found, and it's score.
     * @see #doMove() doMove
     */
    private MovePackage doMoveWorker() {

        // The thread doing the thinking is a low priority thread.
        Thread.currentThread().setPriority(
                Thread.NORM_PRIORITY - 1);

        // Initialize data-structures

        /* 
         * The bestMove in the -last- completed iterative depth is the one we return. 
         * We might partially complete the current depth! Thus this is not necessarilly the bestMove from the current depth.
         */
        this.bestMove = null;
        /*  
         *  We must store the best move tmp separately to truly only return a best move from a full depth.
         */
        Move bestMoveTmpAlwaysFullDepth = null;

        depthCount = 0;
        // The depth limit is read once here, so setLevel during a search only affects the next
        // one.
        this.maxDepth = nextMaxDepth;
        killers = new Killers(MAX_PLY_DEPTH, 2);
        // History counts restart at zero for each search, so only this search's results shape move
        // ordering.
        for (int i = 0; i < 64; i++) {
            for (int k = 0; k < 64; k++) {
                history[i][k] = 0;
            }
        }

        // Start iterative deepening search
        int iterativeScore = this.pos.getScore();
        int bestScoreTmpAlwaysFullDepth = iterativeScore;

        iterateDepth = 1;

        while (iterateDepth <= maxDepth) {
            // Each depth is first searched in a window of ±50 around the last accepted score; a
            // score of 30 gives (-20, 80). A result of 80 or more, or -20 or less, is only a
            // bound, so the depth is searched again with the full window.
            int aspirationWindow = 50;

            int newIterativeScore =
                    alphaBeta(iterateDepth, iterativeScore - aspirationWindow,
                            iterativeScore + aspirationWindow);

            /* Make sure we don't fall out of our search window. */
            if (newIterativeScore <= iterativeScore - aspirationWindow
                    || newIterativeScore >= iterativeScore + aspirationWindow) {
                // This re-search also runs after time has passed. It then returns at once, and its
                // result is discarded below.
                newIterativeScore = alphaBeta(iterateDepth, -INFINITY, INFINITY);
            }

            // An iteration cut short by timeHasPassed is dropped whole. While time runs out, the
            // root can still set bestMove to a move scored from the dummy -INFINITY a child
            // returns. That is why bestMove is only copied from iterations that ran before the
            // deadline.
            if (!this.timeHasPassed) {
                iterativeScore = newIterativeScore;
                bestMoveTmpAlwaysFullDepth = this.bestMove;
                // timeHasPassedButFinish is only set while iterateDepth is 1, so this stops right
                // after depth 1 completes.
                if (this.timeHasPassedButFinish) {
                    // Time ran out during the first iteration; stop after finishing it.
                    break;
                }
            }
            iterateDepth++;
        }

        // The tests below recognise terminal scores made at the root (depthCount 1) or one ply
        // below. -(MATE-1) is the root's own mate score. MATE-2 is a child's mate score, negated.
        // STALEMATE-1/-2 and REPETITION-1 follow the same pattern.
        MovePackage movePack;
        /* Figure out if the game's over for some reason. */
        if (iterativeScore == -(MATE - 1)) {
            // No legal move and in check: we are mated
            movePack = new MovePackage(null, MovePackage.WIN);
        } else if (iterativeScore == MATE - 2) {
            // Our move mates the opponent
            movePack = new MovePackage(bestMoveTmpAlwaysFullDepth, MovePackage.LOSE);
        } else if (Math.abs(iterativeScore) == STALEMATE - 1) {
            // Stalemate - no legal move
            movePack = new MovePackage(null, MovePackage.STALEMATE);
        } else if (Math.abs(iterativeScore) == STALEMATE - 2) {
            // Our move leads to stalemate
            movePack = new MovePackage(bestMoveTmpAlwaysFullDepth, MovePackage.STALEMATE);
        } else if (Math.abs(iterativeScore) == REPETITION - 1) {
            // Our move repeats the position a third time
            movePack = new MovePackage(bestMoveTmpAlwaysFullDepth, MovePackage.REPETITION);
        } else {
            /* Normal message */
            movePack = new MovePackage(bestMoveTmpAlwaysFullDepth, MovePackage.NORMAL);
        }

        return movePack;
    }

    /**
     * Implementation of the AlphaBeta algorithm,
     * returns best score between given alpha and beta.
     *
     * @param maxDepth The depth to search
     * @param alpha    The alpha to use
     * @param beta     The beta to use
     * @return Returns the best score to the caller
     */
    private int alphaBeta(int maxDepth, int alpha, int beta) {

        // This is also the value returned once time has passed; callers ignore it because the
        // whole iteration is dropped.
        int bestValue = -INFINITY;

        /*
         * The root-node is depthCount 0. Each iteration the depth increases
         * by one.
         */
        depthCount++;

        if (this.timeHasPassed) {
            /*
             * Time is up NOW
             * Return dummy value
             * Re-balance search depth variable before do so.
             */
            depthCount--;

        } else {

            boolean validMove = false;
            Move bestLocalMove = null;
            boolean inCheck = false;
            /*
             * It is possible for a developing node to not produce
             * any moves (stalemate/checkmate). If the node is
             * undeveloped, and is a terminal node, we need to
             * discover why: are we checkmated, is stalemate, or is
             * it a repetitive position (automatic stalemate)?
             */

            if (pos.isInCheck(pos.getPlayerToMove())) {
                /*
                 * Do a safe extension (to identify escapes and to find mate) if within maxExtensionsDepth
                 */
                inCheck = true;
                // The check extension applies only while the deepest ply of this line stays below
                // MAX_EXTENSION_DEPTH. For example, depthCount 3 with maxDepth 3 reaches ply 5 <
                // 6, so maxDepth becomes 4. The test runs before the horizon test, so a side in
                // check at depth 0 gets one more full ply instead of quiescence.
                if (depthCount + maxDepth - 1 < MAX_EXTENSION_DEPTH)
                    maxDepth++;
            }

            /*
             * Terminal node - no more engine-search needed
             * Perform quiescence search before returning
             * to caller (to beat horizon-effect)
             */
            if (maxDepth == 0) {
                // Quiescence starts at depth 0 and counts down into negative depths.
                bestValue = quiescence(maxDepth, alpha, beta);
                depthCount--;
                return bestValue;

            } else {

                /* Build a prioritized move-list array. */

                List<Move> moveVector = pos.getMoves();
                int numberOfMoves = moveVector.size();
                // The single-reply extension is skipped when the check extension already applied
                // at this node.
                if (numberOfMoves == 1 && !inCheck && this.depthCount + maxDepth - 1 < MAX_EXTENSION_DEPTH) {
                    // Single reply extension, if within the extension limit.
                    maxDepth++;
                }

                // Ordering uses the killers and history for this ply; killers are added only on
                // beta cutoffs below.
                Iterator<Move> moves = new PriorityQueue(moveVector, killers, history, depthCount);

                // The loop stops as soon as a move reaches beta; the remaining moves cannot change
                // the parent's choice.
                while (moves.hasNext() && bestValue < beta) {

                    // Raising alpha to the best score so far narrows the window given to later
                    // children.
                    if (bestValue > alpha) {
                        alpha = bestValue;
                    }

                    Move currentMove = moves.next();

                    // When makeMove refuses, this node returns INVALID_MOVE without unmaking. The
                    // parent negates it to -INVALID_MOVE and discards the move that led here.
                    if (!pos.makeMove(currentMove)) {
                        /* Invalid move - roll back */
                        depthCount--;
                        return INVALID_MOVE;
                    }

                    int value;
                    // After makeMove the side to move has flipped, so !getPlayerToMove() is the
                    // side that just moved.
                    if (inCheck && pos.isInCheck(!pos.getPlayerToMove())) {
                        /*
                         * Invalid move - we were in check, but after our move
                         * we're still in check.
                         * Roll back move and try next one.
                         */
                        value = -INVALID_MOVE;
                    } else {
                        /*
                         * Check for repetitions after a move is made.
                         */
                        if (pos.getPositionEntry().getAmount() >= 3) {

                            if (pos.getScore() < 0) {
                                value = -(REPETITION - depthCount);
                            } else {
                                value = REPETITION - depthCount;
                            }

                        } else {
                            /*
                             * it was neither an in-check-after-making-move, or a repetition
                             * scenario - thus it wasn't automatically rejected. Let's keep
                             * searching in a recursive fashion to find our best line.
                             */
                            value = -alphaBeta(maxDepth - 1, -beta, -alpha);
                        }
                    }

                    /* Rollback move */
                    pos.unMakeMove(currentMove);

                    // -INVALID_MOVE marks an illegal move. It never becomes best, and validMove
                    // stays false if every move was illegal.
                    if (value != -INVALID_MOVE) {
                        validMove = true;

                        if (value > bestValue) {
                            bestValue = value;
                            bestLocalMove = currentMove;
                            if (value >= beta) {
                                /* We got a beta hit - add killer */
                                this.killers.addKiller(currentMove, depthCount);
                            }
                        }
                    }
                }

                if (!validMove) {
                    /*
                     * If we were in check, checkmate - this side loses (negamax).
                     * We want to choose the scenario where we stay alive as long as
                     * possible, thus we inject the depth in this mate score.
                     */
                    if (inCheck) {
                        // Mate scores shrink with depth: -9897 at depthCount 3 against -9899 at
                        // the root. The losing side therefore prefers the longest line and the
                        // winning side the shortest.
                        bestValue = -(MATE - depthCount);
                    } else {
                        /*
                         * Ran out of moves, but we are not in check: stalemate.
                         * Because it was an ran-out scenario, and not repetition based,
                         * we need to select the most favorable stalemate.
                         */
                        if (pos.getScore() > 0) {
                            bestValue = -(STALEMATE - depthCount);
                        } else {
                            bestValue = STALEMATE - depthCount;
                        }
                    }
                }
                // The best move is credited in history even when it caused no cutoff.
                if (bestLocalMove != null) {

                    // Throttle history from this best move
                    history[bestLocalMove.getFromSquare()][bestLocalMove
                            .getToSquare()]++;

                    // Only the root (depthCount 1) records the move to play.
                    if (depthCount == 1) {
                        this.bestMove = bestLocalMove;
                    }
                }

            }

            // Every path out of this method undoes its increment, keeping depthCount equal to the
            // current ply.
            depthCount--;
        }

        return bestValue;
    }

    /**
     * Provides Q (Quiescence) search to discover whether best score lies at
     * horizon or before it. This algorithm avoids the horizon effect problem.
     *
     * @param alpha value of alpha bound
     * @param beta  value of beta bound
     * @return score discovered in q (quiescence) leaf search
     */
    private int quiescence(int maxDepth, int alpha, int beta) {

        int bestValue = -INFINITY;
        depthCount++;

        // Stand-pat: the side to move may decline every capture, so the static score is a lower
        // bound. With maxQuiDepth 4 the capture search ends at maxDepth -4. Once the depth-1
        // deadline has passed, it ends at -3.
        int standPat = this.pos.getScore();

        /*
         * Stand-pat: if the static score already reaches beta, cut off.
         */
        if (standPat >= beta)
            bestValue = standPat;
        else if (maxDepth <= -maxQuiDepth || (this.timeHasPassedButFinish && maxDepth < -2)) {
            /*
             * Depth limit reached. If the side that just moved is still in check,
             * the position is illegal and is marked as an invalid move.
             */
            if (pos.isInCheck(!this.pos.getPlayerToMove()))
                bestValue = INVALID_MOVE;
            else {
                /*
                 * Don't care about this score, we're just going to get kicked out.
                 */
                bestValue = standPat;
            }
            depthCount--;
            return bestValue;
        }
        else {

            // The stand-pat score is the lower bound for the capture search
            bestValue = standPat;

            Move bestLocalMove = null;
            boolean validMove = false;

            // Only captures are searched here. A position without captures scores its stand-pat
            // value, so mate and stalemate are not detected below the horizon.
            Iterator<Move> moves = new PriorityQueue(pos.getCaptures(), killers, history, depthCount);

            while (moves.hasNext() && bestValue < beta) {
                if (bestValue > alpha) {
                    alpha = bestValue;
                }

                Move currentMove = moves.next();

                if (!pos.makeMove(currentMove)) {
                    /* Invalid move - roll back */
                    depthCount--;
                    return INVALID_MOVE;
                } else {

                    int value;

                    // The first legal capture gets the full window. Later ones get a null window
                    // (-alpha-1, -alpha) and are searched again with the full window only if the
                    // result falls strictly between alpha and beta.
                    if (!validMove) {
                        value = -quiescence(maxDepth - 1, -beta, -alpha);
                    } else {
                        value = -quiescence(maxDepth - 1, -alpha - 1, -alpha);

                        if (value > alpha && value < beta) {
                            value = -quiescence(maxDepth - 1, -beta, -alpha);
                        }
                    }

                    /* Rollback move */
                    pos.unMakeMove(currentMove);

                    if (value != -INVALID_MOVE) {
                        validMove = true;

                        if (value > bestValue) {
                            bestValue = value;
                            bestLocalMove = currentMove;
                            if (value >= beta) {
                                /* We got a beta hit - add killer */
                                this.killers.addKiller(currentMove, depthCount);
                            }
                        }
                    }
                }
            }

            if (bestLocalMove != null) {
                // Throttle history from this best move
                history[bestLocalMove.getFromSquare()][bestLocalMove
                        .getToSquare()]++;
            }
        }

        depthCount--;
        return bestValue;
    }

    /**
     * An extended-Thread implementor for the time it takes to do a search.
     */
    private class WaitThread extends Thread {

        /**
         * pauseIndex counts pause calls and resumeIndex counts resume calls; the timer is paused
         * while they differ. pauseInterval holds the milliseconds added to the deadline.
         */
        private volatile int pauseIndex;

        private volatile int pauseInterval;

        private volatile int resumeIndex;

        private volatile int startPause;

        private byte[] pauseLock = new byte[0];

        private volatile boolean interrupted = false;

        /**
         * Initializes the class.
         */
        public WaitThread() {
        }

        /**
         * Pauses the timer and thus let the think-thread continue without the
         * timer interrupting it.
         */
        public void pause() {
            synchronized (this.pauseLock) {
                this.pauseIndex++;
                // Epoch milliseconds are truncated to int. The difference taken in resumeWait
                // still comes out right through wraparound, as long as a pause lasts under about
                // 24 days.
                this.startPause = (int) (new Date().getTime());
            }
        }

        /**
         * Resumes the timer and starts the counting again. Interrupts the
         * sleep and recalculates the prober sleep time.
         */
        public void resumeWait() {
            synchronized (this.pauseLock) {
                this.resumeIndex++;

                if (this.pauseIndex != this.resumeIndex) {
                    // Resume without a matching pause.
                    this.pauseIndex = this.resumeIndex;
                    // 60000 ms is one minute.
                    this.pauseInterval += 60000; // Add a minute of think time
                } else {
                    this.pauseInterval += (int) (new Date().getTime())
                            - this.startPause;
                }

                // Wakes run if it is blocked in pauseLock.wait.
                this.pauseLock.notifyAll();
            }
        }

        /**
         * Interrupts the sleep. This means you can prematurely end the wait.
         */
        @Override
        public void interrupt() {
            // This uses its own flag and these monitors instead of Thread interruption. run holds
            // this monitor while it waits for a resume, so it is woken from pauseLock first.
            interrupted = true;
            synchronized (this.pauseLock) {
                this.pauseLock.notifyAll();
            }
            synchronized (this) {
                notifyAll();
            }
        }

        /*
         * General run method.
         */
        @Override
        synchronized public void run() {

            // maxSearchTime is in seconds.
            long thinkTime = maxSearchTime * 1000; /* Milliseconds */
            long sleepTimeInterval;
            long startTime = new Date().getTime();
            long interTime = startTime;


            // Loop while thread isn't interrupted and the think time hasn't passed
            while (!interrupted
                    && (!(startTime + thinkTime + pauseInterval <= interTime))) {

                // The loop condition keeps this positive; wait(0) would block with no timeout. The
                // deadline is recomputed on every pass, so paused time added meanwhile is
                // included.
                sleepTimeInterval = (startTime + thinkTime + pauseInterval)
                        - interTime;

                // Wait until newly calculated time or interrupt
                try {
                    this.wait(sleepTimeInterval);
                } catch (InterruptedException ignored) {
                } // Caught interruptions lead to recalculation

                // Redo the waiting until we have a quite definate "thinkTime"
                // number of milliseconds of real think time.
                // This lets the wait return on "interruptions" yet still return with fine timing
                // in the end.

                interTime = new Date().getTime() + 100; // Add 0.1 second, to avoid a small bit of overrun.

                /*
                 * Test for pause and halt thread until pause-resume sequence is gone through.
                 */
                synchronized (this.pauseLock) {
                    // pauseIndex 0 means no pause has ever happened; continue goes straight back
                    // to the loop test.
                    if (this.pauseIndex == 0) {
                        continue;
                    }

                    // Holds the timer until every pause has a matching resume, or interrupt.
                    while (this.pauseIndex != this.resumeIndex && !interrupted) {

                        try {
                            this.pauseLock.wait();
                        } catch (InterruptedException ignored) {
                        }

                    }

                }

            }

            // Only an expired timer sets a stop flag; interrupt() ends the loop without setting
            // one.
            if (!interrupted) {
                // If not interrupted, then thinkTime has expired.

                // If we're at iterateDepth 1, don't interrupt.
                if (Search.this.iterateDepth == 1) {
                    // We need to complete our iteration1-search but NOT do any more.
                    Search.this.timeHasPassedButFinish = true;
                } else {
                    // After iterateDepth 1, interrupt ASAP!
                    Search.this.timeHasPassed = true;
                }

            }
        }
    }
}
