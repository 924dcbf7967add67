package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of the paths in a {@link DecisionTree}, with the criteria of the paths
 * that end here and the tree of the paths that go on.
 */
class Node {
    private final Component component;
    private final DecisionTree children = DecisionTree.create();
    private List<Criterion> criteria = new ArrayList<Criterion>();
    private int generation;

    private Node(Component component, int generation) {
        this.component = component;
        this.generation = generation;
    }

    static Node create(List<Component> remaining, List<Criterion> criteria, Component component, int generation) {
        Node node = new Node(component, generation);
        node.insertPath(remaining, criteria, 0, generation);
        return node;
    }

    /**
     * Adds the criteria of the path whose components from index on lie below this node;
     * what an earlier generation left here is dropped first.
     */
    final void insertPath(List<Component> components, List<Criterion> newCriteria, int index, int generation) {
        if (this.generation != generation) {
            this.criteria = new ArrayList<Criterion>();
            this.generation = generation;
        }
        if (index < components.size()) {
            children.insertPath(components, newCriteria, index, generation);
        } else {
            criteria.addAll(newCriteria);
        }
    }

    /**
     * @return whether a path of the given generation still reaches this node
     */
    final boolean retainMatching(int generation) {
        DecisionTree.retainMatching(children, generation);
        return this.generation == generation;
    }

    static Integer getGeneration(Node node) {
        return node.generation;
    }

    static List<Criterion> getCriteria(Node node) {
        return node.criteria;
    }

    static Component getComponent(Node node) {
        return node.component;
    }

    static DecisionTree getChildren(Node node) {
        return node.children;
    }
}
