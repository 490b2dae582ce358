package org.renvivel.oca.backend;

/**
 * An operation on association blocks, such as writing them to a file.
 */
public interface ABVisitor {

    /**
     * Throws ABVisitorException when the operation fails on this block.
     */
    public void visit(AssociationBlock ab) throws ABVisitorException;
}
