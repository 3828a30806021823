/*
 * Builds and walks a tree of quotas keyed by their data-source path. `fetchTree` places each quota
 * under its path minus the first element. `getAllQuotas` flattens the tree into resource entries.
 * `findNode` searches the tree for a node by name.
 */
package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.plugins.common.utils.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaTreeUtils {

  public static TreeNode<QuotaVo> fetchTree(List<QuotaVo> quotas) {

    TreeNode<QuotaVo> tree = new TreeNode<QuotaVo>();

    if(quotas != null) {
      for (QuotaVo quota : quotas) {
        // The first path element is dropped before insertion. For ["hdfs","a","b"], the quota
        // lands under a/b.
        List<String> rdns = quota.getDataSource();

        // Quotas whose path has one element or fewer have nothing left after the drop, so they are
        // left out of the tree.
        if(rdns.size() > 1) {
          tree.add(rdns.subList(1, rdns.size()), quota);
        }
      }
    }

    return tree;
  }

  /**
   * Pre-order walk that appends one entry per node, the root included, all with the same type.
   * Results only reach the caller through the list it passed in; a null list is swapped for a
   * local one that is lost on return.
   */
  public static void getAllQuotas(TreeNode<QuotaVo> quotaTree, List<ResourceEntry> existingDns, ResourceEntry.Type type) {
    if (existingDns == null) {
      existingDns = new ArrayList<ResourceEntry>();
    }
    if (quotaTree != null) {
      ResourceEntry node = new ResourceEntry(quotaTree.getNodeDn(),quotaTree.getNodeRdn(), type);
      existingDns.add(node);
      if (quotaTree.hasChildren()) {
        Map<String, TreeNode<QuotaVo>> children = quotaTree.getChildren();
        Set<Map.Entry<String, TreeNode<QuotaVo>>> entries = children.entrySet();
        for (Map.Entry<String, TreeNode<QuotaVo>> entry :
                entries) {
          getAllQuotas(entry.getValue(), existingDns, type);
        }
      }
    }
  }

  public static TreeNode<QuotaVo> findNode(TreeNode<QuotaVo> tree, String rdn) {
    if (tree != null) {
      // Compares without case, and returns the first match found depth-first in the order the
      // children map iterates.
      if (tree.getNodeRdn().equalsIgnoreCase(rdn)) {
        return tree;
      }else if (tree.hasChildren()) {
        Map<String, TreeNode<QuotaVo>> children = tree.getChildren();
        Set<Map.Entry<String, TreeNode<QuotaVo>>> entries = children.entrySet();
        for (Map.Entry<String, TreeNode<QuotaVo>> entry :
                entries) {
          TreeNode<QuotaVo> t = findNode(entry.getValue(), rdn);
          if (t != null) {
            return t;
          }
        }
      }else {
        return null;
      }
    }
    return null;
  }
}
