package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the nodes of a tree by their match score, best first.
 */
class NodeComparator implements Comparator<Node> {
    final DecisionTree tree;
    final Map<Node, Integer> scores;

    NodeComparator(DecisionTree tree, Map<Node, Integer> scores) {
        this.tree = tree;
        this.scores = scores;
    }

    @Override
    public int compare(Node first, Node second) {
        return scores.get(second).compareTo(scores.get(first));
    }
}
