package com.vallazo.chessbuddy.ai.openingbook;

import java.util.Enumeration;

/**
 * A Node in an {@link OpeningBook}. Contains a move and an array of child-nodes.
 */
public class Node {

    /**
     * Field from.
     */
    private final byte from;

    /**
     * Field to.
     */
    private final byte to;

    /**
     * The children of this node.
     */
    private Node[] children;


    /**
     * Constructor. Set field from and to, and create an empty array
     * for the children of this node.
     *
     * @param initFrom From-field
     * @param initTo   To-field
     */
    public Node(int initFrom, int initTo) {
        // Squares are kept as bytes. The getters sign-extend, so the root's -1 comes back as -1,
        // and values above 127 would come back negative.
        this.from = (byte) initFrom;
        this.to = (byte) initTo;

        // Children are never null: leaves hold an empty array, and setChildren rejects null.
        children = new Node[0];
    }

    /**
     * Returns an Enumeration with all the children of this Node.
     *
     * @return The children
     */
    public Enumeration getChildren() {
        return new Enumeration() {
            // The enumeration reads the children field on each call, so a setChildren made in the
            // meantime is seen.
            int elementAt = 0;

            public boolean hasMoreElements() {
                return elementAt < children.length;
            }

            public Object nextElement() {
                return children[elementAt++];
            }

        };
    }

    /**
     * Returns the amount of children this Node has.
     *
     * @return Number of children
     */
    public int amountChildren() {
        return children.length;
    }

    /**
     * Set the children of this node.
     *
     * @param newChildren the children
     */
    void setChildren(Node[] newChildren) {
        if (newChildren == null) {
            throw new NullPointerException();
        }
        children = newChildren;
    }


    /**
     * Getter for from.
     *
     * @return value of from
     */
    public int getFrom() {
        return from;
    }

    /**
     * Getter for to.
     *
     * @return value of to
     */
    public int getTo() {
        return to;
    }
}
