package io.zennenex.guardian.plugins.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * A tree node keyed by rdns, holding an element per dn.
 *
 */
public class TreeNode<N> {
    /**
     * Joins rdns into a dn, and getParent cuts a dn at its last occurrence.
     */
    private String delimiter;
    /**
     * The element associated with this node
     */
    private N nodeElement;
    /**
     * The rdn associated with this node
     */
    private String nodeRdn;
    /**
     * The dn
     */
    private String nodeDn;
    /**
     * The parent node
     */
    private TreeNode<N> parent;

    /**
     * The children node, with the rdn as the key
     */
    private Map<String, TreeNode<N>> children;

    /**
     * The depth of the node
     */
    private int depth;

    /**
     * The constructor. Since it contains nothing, its depth is 0.
     */
    public TreeNode() {
        // Defaults the delimiter to ".".
        this(".");
    }

    /**
     * The constructor. Since it contains nothing, its depth is 0.
     */
    public TreeNode(String delimiter) {
        this.delimiter = delimiter;
        // The constructors always create the children map, so it is never null for nodes built
        // here.
        children = new HashMap<String, TreeNode<N>>();
        parent = null;
        nodeRdn = "";
        nodeDn = "";
        depth = 0;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * @return The children map
     */
    public Map<String, TreeNode<N>> getChildren() {
        return children;
    }

    /**
     * @return The node depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @return The Dn
     */
    public String getNodeDn() {
        return nodeDn;
    }

    /**
     * @return The stored element
     */
    public N getNodeElement() {
        return nodeElement;
    }

    /**
     * Store an element into the tree
     */
    public void setNodeElement(N nodeElement) {
        this.nodeElement = nodeElement;
    }

    /**
     * @return The Rdn associated with this node
     */
    public String getNodeRdn() {
        return nodeRdn;
    }

    /**
     * @return The parent node
     */
    public TreeNode<N> getParent() {
        return parent;
    }

    /**
     * Tells if the node has some children
     *
     * @return <tt>true</tt> if it has children, <tt>false</tt> otherwise
     */
    public synchronized boolean hasChildren() {
        return !(children == null || children.size() == 0);
    }

    /**
     * Get the deepest node matching a prefix of the list of rdns
     *
     * @param rdns
     *            The list of rdns, ordered from the top rdn at position 0 down to the leaf
     * @return The deepest matching node, null if none matches
     */
    public synchronized TreeNode<N> getNode(List<String> rdns) {
        // Starts from this node, but this node itself is never returned, so null or empty rdns
        // give null. Example: with a→b stored, [a, b, c] returns b, and [x] returns null.
        TreeNode<N> currentNode = this;
        TreeNode<N> parentNode = null;

        if (rdns != null) {
            for (String rdn : rdns) {
                if (!currentNode.hasChildren()) {
                    // We got to the leaf.
                    return parentNode;
                } else {
                    // Search for the rdn in the children
                    currentNode = currentNode.children.get(rdn);

                    if (currentNode == null) {
                        // No : the rdn is not found
                        return parentNode;
                    } else {
                        parentNode = currentNode;
                    }
                }
            }
        }

        return parentNode;
    }

    /**
     * Build the chain of nodes for the last nbRdns rdns of the list, holding the element
     * in the deepest one.
     *
     * @param rdns
     *            The rdns to add
     * @param nbRdns
     *            The number of Rdns to use
     * @return The topmost created node
     */
    private TreeNode<N> createNode(List<String> rdns, N element, int nbRdns) {
        TreeNode<N> rootNode = null;

        // Iterate on the rdns
        for (int i = rdns.size() - 1; i >= rdns.size() - nbRdns; i--) {
            if (rootNode == null) {
                // This is the first node
                rootNode = new TreeNode<N>(delimiter);
                rootNode.nodeElement = element;
                rootNode.nodeRdn = rdns.get(i);
                rootNode.nodeDn = getDn(rdns);
                // Depth counts from the tree root. Example: on a depth-0 node, [a, b, c] gives c
                // depth 3 and dn "a.b.c", then b depth 2 "a.b", then a depth 1 "a".
                rootNode.depth = rdns.size() + depth;
            } else {
                TreeNode<N> node = new TreeNode<N>(delimiter);
                node.nodeRdn = rdns.get(i);
                // Derives the parent's dn by cutting the child's dn at its last delimiter.
                node.nodeDn = getParent(rootNode.nodeDn);
                node.depth = rootNode.depth - 1;

                rootNode.parent = node;
                node.children.put(rootNode.nodeRdn, rootNode);
                rootNode = node;
            }
        }
        return rootNode;
    }

    /**
     * Add a Dn to the tree. The rdns to add are stored into a list, where the rdn of the
     * current node is located at position 'depth' in the list.
     *
     * @param rdns
     *            The rdns to add
     * @return The new added node
     */
    public synchronized TreeNode<N> add(List<String> rdns, N element) {
        // First, try to see if it already exists.
        TreeNode<N> parentNode = getNode(rdns);
        TreeNode<N> childNode = null;

        // rdns must be non-empty. Null rdns throw in createNode's size call; empty rdns make
        // createNode return null, and the next line throws NullPointerException.
        if (parentNode == null) {
            // No such sub-tree : create the two for this rdns
            childNode = createNode(rdns, element, rdns.size());
            childNode.parent = this;
            children.put(childNode.nodeRdn, childNode);

            return childNode;
        } else {
            // Compute the number of non stored rdns
            int nbRdns = rdns.size() - parentNode.depth;

            if (nbRdns == 0) {
                // The entry already exists, simply replace the node's element
                if (element != null) {
                    parentNode.nodeElement = element;
                }

                return parentNode;
            } else {
                // We have found a part of the rdns matching a part of the tree.
                // We will only add a sub-tree
                childNode = createNode(rdns, element, nbRdns);

                childNode.parent = parentNode;
                parentNode.children.put(childNode.nodeRdn, childNode);
                return childNode;
            }
        }
    }

    private String getParent(String dn) {
        int index = dn.lastIndexOf(delimiter);
        // A dn with no delimiter has no parent, so null is returned.
        if (index == -1) {
            return null;
        }
        return dn.substring(0, index);
    }

    private String getDn(List<String> rdns) {
        // Null or empty rdns give a null dn. Example: [a, b] with "." gives "a.b".
        if (rdns == null || rdns.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rdns.get(0));
        for (int i = 1; i < rdns.size(); i++) {
            sb.append(delimiter);
            sb.append(rdns.get(i));
        }
        return sb.toString();
    }
}
