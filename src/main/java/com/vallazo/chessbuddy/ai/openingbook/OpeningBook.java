package com.vallazo.chessbuddy.ai.openingbook;

import android.content.Context;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ai.Move;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * <p>An OpeningBook represents a (very simple) book of openings. It's
 * a tree containing moves. The tree is navigated down when moves are
 * registered in the book, and the engine can ask the book to create
 * a brand new computer-move to make.</p>
 * <p>
 * When the engine asks for a new move, a child is chosen at random,
 * weighted by its number of children (leaves count as one). The tree
 * is created at startup by reading a raw data file level by level:
 * for each node, its children follow as (from, to) byte pairs,
 * terminated by a -1 byte.</p>
 */
public class OpeningBook {

    /**
     * The root-node of the tree.
     */
    private final Node rootNode;
    private Context context;

    /**
     * Pointer to the current node of the tree.
     */
    private Node currentNode;


    /**
     * Constructor. Read the book-tree from the raw resource,
     * set current node-pointer to root node.
     *
     * @throws IOException if the book could not be read
     */
    public OpeningBook(Context context) throws IOException {
        this.context = context;
        rootNode = readTree();
        currentNode = rootNode;
    }

    /**
     * Resets the book to root node (start over).
     */
    public synchronized void reset() {
        currentNode = rootNode;
    }

    /**
     * Chooses a move from the book and moves the current
     * node pointer to it.
     *
     * @return A book move, or null if the book has no further moves
     */
    public synchronized Move doMove() {

        /*
        Go through the children of the current node, and sum
        their weights (number of children, at least 1).
        Then a random number is chosen between zero and
        the sum of the weights, exclusive.
        The search then goes through the same nodes once
        more to find the move that matches the random value
        in between the weight of previous siblings, and the
        weight of the current. When the node is found then
        this node becomes the currentNode pointer, and the
        move is returned.
         */

        if (currentNode.amountChildren() == 0) {
            // A leaf has no continuation; null means the book has no move on this line.
            return null;
        } else {
            int totalKids = 0;

            Enumeration e = currentNode.getChildren();
            while (e.hasMoreElements()) {
                Node n = (Node) e.nextElement();
                // A child's weight is its own child count, with leaves counting 1. Children having
                // 3, 0 and 2 children weigh 3, 1 and 2, for a total of 6.
                int children = n.amountChildren();
                if (children == 0) {
                    // Range must be counted in at least 1 to include leaves
                    children = 1;
                }

                totalKids += children;
            }

            Random r = new Random();
            int rnd = r.nextInt();
            // Math.abs(Integer.MIN_VALUE) stays negative, so that one value is replaced before the
            // remainder. This keeps rnd within 0..totalKids-1.
            if (rnd == Integer.MIN_VALUE) rnd = 37;
            rnd = Math.abs(rnd) % totalKids;

            int kidsSoFar = 0;

            e = currentNode.getChildren();
            while (e.hasMoreElements()) {
                Node n = (Node) e.nextElement();

                int children = n.amountChildren();
                if (children == 0) {
                    // Range must be counted in at least 1 to include leaves
                    children = 1;
                }
                kidsSoFar += children;
                // With weights 3, 1, 2: rnd 0-2 picks the first child, 3 the second, and 4-5 the
                // third. Because rnd < totalKids, the loop always breaks.
                if (kidsSoFar > rnd) {
                    currentNode = n;
                    break;
                }
            }


            return new Move(currentNode.getFrom(), currentNode.getTo());
        }
    }

    /**
     * Finds the node that has a move of from and to field as specified.
     * Returns true if this node was found in the book, false otherwise.
     *
     * @param move The move to to register
     * @return True if and only if the move was found
     */
    public synchronized boolean registerMove(Move move) {
        int moveFrom = move.getFromSquare();
        int moveTo = move.getToSquare();

        // Linear search over the children of the current node.
        Enumeration e = currentNode.getChildren();
        while (e.hasMoreElements()) {
            Node n = (Node) e.nextElement();
            // The first matching child wins. On a miss, currentNode is left unchanged.
            if (n.getFrom() == moveFrom && n.getTo() == moveTo) {
                // This is the one.
                currentNode = n;
                // Successful.
                return true;
            }
        }

        // Unsuccessful
        return false;
    }

    /**
     * Reads the opening tree from file.
     *
     * @return The root of the read tree
     * @throws IOException denotes an internal error occured while reading
     */
    private Node readTree() throws IOException {

        System.gc();

        int from;
        int to;

        // The root's (-1, -1) is never returned, because doMove only returns children.
        Node root = new Node(-1, -1);
        Vector list = new Vector(); // List of working nodes.
        list.addElement(root);

        DataInputStream dis = null;
        // Reused for every node and cleared first. Its contents are copied into a new array, so
        // nodes never share storage.
        Vector children = new Vector();
        try {

            dis = new DataInputStream(context.getResources().openRawResource(R.raw.cb_book));

            // Read through file, and add all the moves to the tree.
            while (!list.isEmpty()) {
                // Nodes of the next level are collected in file order, so their child lists must
                // follow in that same order.
                Vector nextList = new Vector();

                Enumeration e = list.elements();
                while (e.hasMoreElements()) {
                    Node n = (Node) e.nextElement();

                    // We have a list of children to add. Let's find them.
                    children.removeAllElements();
                    // readByte is signed, so a 0xFF byte reads as -1 and ends the list. Every
                    // node, leaves included, consumes one terminator. A file that ends early
                    // throws EOFException out of the constructor.
                    do {
                        from = dis.readByte();
                        if (from == -1) {
                            // No more children
                            break;
                        }
                        to = dis.readByte();

                        // This is a child node.
                        Node c = new Node(from, to);
                        children.addElement(c);

                        // The child's own children are read in the next level.
                        nextList.addElement(c);
                    } while (true);

                    // We've found all children of this node - now copy them in.
                    Node newChildren[] = new Node[children.size()];
                    for (int i = 0; i < children.size(); i++) {
                        newChildren[i] = (Node) children.elementAt(i);
                    }

                    n.setChildren(newChildren);
                }

                // Reading ends after a level in which no node has any children.
                list = nextList;
            }

        } finally {
            // The stream is closed on success and on failure; an error while closing is ignored.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
        }

        System.gc();

        return root;
    }

}
