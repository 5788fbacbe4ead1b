/*
 * One search state in OfflineRouter's A* search. It holds a node, the state it was reached from,
 * the physical distance walked, the encapsulator-modified cost, and the heuristic that orders the
 * priority queue. Following previous links back to null rebuilds the path.
 */
package com.dalrovex.routing;

import com.dalrovex.maps.MovinNavigationNode;

public class NavigationEdge {
    private MovinNavigationNode node;
    private NavigationEdge previous;
    private double distance;

    /**
     * Cost plus the straight-line distance from this node to the target.
     */
    private double heuristic;
    private double cost;

    public MovinNavigationNode getNode() {
        return node;
    }

    public NavigationEdge getPrevious() {
        return previous;
    }

    public double getDistance() {
        return distance;
    }

    public double getHeuristic() {
        return heuristic;
    }
    public double getCost() { return cost; }

    public NavigationEdge(MovinNavigationNode node, NavigationEdge previous, double distance, double heuristic, double cost) {
        this.node = node;
        this.previous = previous;
        this.distance = distance;
        this.heuristic = heuristic;
        this.cost = cost;
    }

    public String toString() {
        return "Node: " + node.toString() +
               " distance: " + distance +
               " heuristic: " + heuristic +
               " cost: " + cost;
    }
}
