/*
 * Holds a tree of Node objects keyed by Component; paths of components with their criteria are
 * inserted, and the tree is queried one level at a time. addEntries starts a new generation,
 * inserts each VariableSet path, then prunes the nodes that Node.retainMatching rejects for that
 * generation. lookup gathers the children of every current node. It keeps those whose component
 * gives a non-negative match score against a given component, ordered by NodeComparator on the
 * accumulated scores.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DecisionTree {
   /**
    * Null for trees built by create. When it is set, it must hold every node in nodes, because
    * narrowTo unboxes the lookup without a null check.
    */
   private Map<Node, Integer> scores;
   private List<Node> nodes;
   /**
    * Incremented once per addEntries call; the new value is stamped on the inserted paths and used
    * for pruning.
    */
   private int generation;

   private DecisionTree(List<Node> nodes, Map<Node, Integer> scores) {
      this.nodes = nodes;
      this.scores = scores;
      this.generation = 0;
   }

   private DecisionTree(List<Node> nodes) {
      this(nodes, null);
   }

   public static DecisionTree create() {
      return new DecisionTree(new ArrayList());
   }

   public boolean isEmpty() {
      return this.nodes.isEmpty();
   }

   public Integer getFirstKey() {
      // Returns Node.getGeneration of the first listed node only, which after narrowTo is the
      // first in NodeComparator order. Returns null for an empty tree.
      return this.isEmpty()?null:Node.getGeneration(this.nodes.get(0));
   }

   public List<Criterion> getAllItems() {
      boolean guard = loopGuard;
      ArrayList items = new ArrayList();

      Iterator iterator = this.nodes.iterator();

      while(iterator.hasNext()) {
         Node node = (Node)iterator.next();
         items.addAll(Node.getCriteria(node));
         if(guard) {
            break;
         }
      }

      return items;
   }

   /**
    * Keeps the criteria from getAllItems that are instances of type, cast and in the same order.
    */
   private <T extends Criterion> List<T> filterByType(Class<T> type) {
      boolean guard = loopGuard;
      ArrayList matches = new ArrayList();

      Iterator iterator = this.getAllItems().iterator();

      while(iterator.hasNext()) {
         Criterion item = (Criterion)iterator.next();
         if(type.isInstance(item)) {
            matches.add(type.cast(item));
         }

         if(guard) {
            break;
         }
      }

      return matches;
   }

   public List<PropertyChange> getFilters() {
      return this.filterByType(PropertyChange.class);
   }

   public List<Modifier> getActions() {
      return this.filterByType(Modifier.class);
   }

   /**
    * If a node already has a component equal to components[index], the rest of the path is
    * delegated to that node at index + 1. Otherwise a new node is created for that component with
    * the components after it. Example: inserting [A, B, C] recurses into an existing A node with
    * index 1, or else creates an A node holding [B, C]. index must be a valid position, or get
    * throws IndexOutOfBoundsException.
    */
   final void insertPath(List<Component> components, List<Criterion> criteria, int index, int generation) {
      boolean guard = loopGuard;
      Component component = components.get(index);
      Iterator iterator = this.nodes.iterator();

      while(iterator.hasNext()) {
         Node node = (Node)iterator.next();
         if(Node.getComponent(node).equals(component)) {
            node.insertPath(components, criteria, index + 1, generation);
            return;
         }

         if(guard) {
            break;
         }
      }

      List remaining = components.subList(index + 1, components.size());
      this.nodes.add(Node.create(remaining, criteria, component, generation));
   }

   private void insertPathFrom(List<Component> components, List<Criterion> criteria, int generation) {
      this.insertPath(components, criteria, 0, generation);
   }

   /**
    * Replaces nodes with the nodes that report a match for generation, in order, and returns
    * whether any survived.
    */
   private boolean retainMatching(int generation) {
      boolean guard = loopGuard;
      ArrayList kept = new ArrayList();
      boolean anyKept = false;

      Iterator iterator = this.nodes.iterator();

      while(iterator.hasNext()) {
         Node node = (Node)iterator.next();
         if(node.retainMatching(generation)) {
            kept.add(node);
            anyKept = true;
         }

         if(guard) {
            break;
         }
      }

      this.nodes = kept;
      return anyKept;
   }

   /**
    * The generation is raised before inserting so that the pruning afterwards sees this call's
    * paths; the boolean from retainMatching is ignored.
    */
   public void addEntries(List<VariableSet> entries) {
      boolean guard = loopGuard;

      ++this.generation;

      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         VariableSet entry = (VariableSet)iterator.next();
         this.insertPathFrom(entry.path, entry.criteria, this.generation);
         if(guard) {
            break;
         }
      }

      this.retainMatching(this.generation);
      if(Logger.count != 0) {
         loopGuard = !guard;
      }

   }

   /**
    * Returns a new tree and leaves this one unchanged. A node is kept when matchScore >= 0; its
    * score is its previous score (0 without a scores map) plus the match score. Example: a base
    * score of 2 and a match of 3 give 5, while a match of -1 drops the node.
    */
   public DecisionTree narrowTo(Component component, MatchContext ctx) {
      boolean guard = loopGuard;
      ArrayList matched = new ArrayList();
      HashMap matchedScores = new HashMap();
      if(!this.nodes.isEmpty()) {
         Iterator iterator = this.nodes.iterator();

         while(iterator.hasNext()) {
            Node node = (Node)iterator.next();
            int baseScore = 0;
            if(this.scores != null) {
               baseScore = this.scores.get(node).intValue();
            }

            int score = Node.getComponent(node).matchScore(component, ctx);
            if(score >= 0) {
               matched.add(node);
               matchedScores.put(node, Integer.valueOf(baseScore + score));
            }

            if(guard) {
               break;
            }
         }

         Collections.sort(matched, new NodeComparator(this, matchedScores));
      }

      return new DecisionTree(matched, matchedScores);
   }

   /**
    * Each child starts with its parent's score, or 0 when there is no scores map. A child reached
    * through two parents is listed twice and keeps the last parent's score.
    */
   private DecisionTree flatten() {
      boolean guard = loopGuard;
      ArrayList children = new ArrayList();
      HashMap childScores = new HashMap();
      if(!this.nodes.isEmpty()) {
         Iterator iterator = this.nodes.iterator();

         while(iterator.hasNext()) {
            Node node = (Node)iterator.next();
            Iterator childIterator = Node.getChildren(node).nodes.iterator();

            while(childIterator.hasNext()) {
               Node child = (Node)childIterator.next();
               children.add(child);
               childScores.put(child, this.scores == null ? Integer.valueOf(0) : this.scores.get(node));
               if(guard) {
                  break;
               }
            }

            if(guard) {
               break;
            }
         }
      }

      return new DecisionTree(children, childScores);
   }

   /**
    * Steps one level down, so repeated calls walk a component path and the scores add up along the
    * way.
    */
   public DecisionTree lookup(Component component, MatchContext ctx) {
      return this.flatten().narrowTo(component, ctx);
   }

   static boolean retainMatching(DecisionTree tree, int generation) {
      return tree.retainMatching(generation);
   }

   public static boolean loopGuard;
}
