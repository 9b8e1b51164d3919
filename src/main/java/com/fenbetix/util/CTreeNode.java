/*
 * Links tree nodes through parent, first child and next sibling, so children are walked with
 * getFirstChild and then getNextSibling.
 */
package com.fenbetix.util;

/**
 * A node of a tree: its parent, its children in the order they were added, and its next sibling.
 */
public class CTreeNode {

    CTreeNode parent;
    CTreeNode firstChild;
    CTreeNode lastChild;
    CTreeNode nextSibling;
    int childCount;

    public CTreeNode getParent() {
        return parent;
    }

    public CTreeNode getFirstChild() {
        return firstChild;
    }

    public CTreeNode getNextSibling() {
        return nextSibling;
    }

    public int getChildNodeCount() {
        return childCount;
    }

    /** Adds the child after the others. */
    public void add(CTreeNode child) {
        child.parent = this;
        if (lastChild == null) {
            firstChild = child;
        } else {
            lastChild.nextSibling = child;
        }
        // lastChild lets add append without walking the sibling chain; childCount is kept here
        // rather than counted.
        lastChild = child;
        childCount++;
    }
}
