package com.dalrovex.positioning.spacedetector;

import android.util.Pair;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoLineString;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.positioning.MovinSpaceDetectorListener;
import com.dalrovex.routing.NavigationEdge;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Best-first search over the map's navigation nodes. Each floor change adds a fixed cost of 25 per
 * floor.
 */
public class CustomRouter {
    private static final Logger logger = LoggerFactory.getLogger(CustomRouter.class);
    private MovinMap map;
    /**
     * Lower heuristic sorts first, so the head of the queue is always the most promising partial
     * path.
     */
    private Comparator<NavigationEdge> comparator = new Comparator<NavigationEdge>() {
        @Override
        public int compare(NavigationEdge lhs, NavigationEdge rhs) {
            if(lhs.getHeuristic() == rhs.getHeuristic()) {
                return 0;
            } else if(lhs.getHeuristic() > rhs.getHeuristic()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    public CustomRouter(MovinMap map) {
        this.map = map;
    }

    public MovinMap getMap() {
        return map;
    }

    /**
     * Collects arrivals at toNode, up to as many as toNode has neighbours. As soon as one crosses
     * no more than 2 valid spaces, it is returned with distance 0 and adjacent true. Otherwise the
     * shortest measured path is returned, or null when nothing lies within maxDistance.
     */
    public CustomRoute tryGetShortestRoute(FloorPosition from, FloorPosition to, double maxDistance, MovinSpaceDetectorListener validSpaceListener) {
        long startTime = System.currentTimeMillis();

        // Unlike tryGetRoute, this method checks for an adjacent route,
        // and otherwise returns the shortest of all found paths.
        // For this we need to fetch the entities
        MovinEntity fromEntity = findSpace(from, validSpaceListener);
        MovinEntity toEntity = findSpace(to, validSpaceListener);

        // Each search starts at the node nearest the position within its space, or at the nearest
        // node on the map if no space or node is found.
        MovinNavigationNode fromNode = findNavigationNode(from, fromEntity);
        MovinNavigationNode toNode = findNavigationNode(to, toEntity);

        logger.debug("ToNode has {} edges", toNode.getNeighbors().size());

        List<List<FloorPosition>> paths = new ArrayList<>();


        // A heuristic shortest path search with no dependencies
        // Use the comparator above to compare the priority
        PriorityQueue<NavigationEdge> priorityQueue = new PriorityQueue<>(1, comparator);
        Set<String> checkedNodes = new HashSet<>();

        // Add the from node immediately
        priorityQueue.add(new NavigationEdge(fromNode, null, 0, 0.0, 0.0));

        while(!priorityQueue.isEmpty()) {
            NavigationEdge curEdge = priorityQueue.remove();
            // toNode is never added to checkedNodes, so it can be popped again by other routes,
            // which yields several candidate paths.
            if(curEdge.getNode() == toNode) {

                // We found a path.. Then add it to the list
                List<FloorPosition> path = new ArrayList<>();

                // Reverse iterate
                while(curEdge != null) {
                    path.add(0, curEdge.getNode().getPosition());
                    curEdge = curEdge.getPrevious();
                }
                if(passesFewSpaces(path, validSpaceListener)) {
                    // We found one that passes the minimum number of spaces!! Return that instead
                    return new CustomRoute(withEndpoints(path, from, to), 0.0, true);
                }

                paths.add(path);

                // The neighbour count of toNode caps how many arrivals are collected.
                if(paths.size() >= toNode.getNeighbors().size())
                    break;

                continue;
            } else {
                // Nodes are marked when popped, not when queued, so one node may sit in the queue
                // several times with different costs.
                checkedNodes.add(curEdge.getNode().getId());
            }

            // In this inner loop we should find all the edge paths we can take, and add them to the queue if they are good enough
            for(MovinNavigationNode node : curEdge.getNode().getNeighbors()) {
                if(checkedNodes.contains(node.getId()))
                    continue;

                NavigationEdge newEdge = extendEdge(curEdge, node, toNode);

                // The new edge is only processed if its heuristic is within the maximum distance
                if(newEdge.getHeuristic() <= maxDistance) {
                    priorityQueue.add(newEdge);
                }
            }
        }

        // This should mean that no path was found
        if(paths.isEmpty())
            return null;

        logger.debug("Calculated {} paths in {} time", paths.size(), System.currentTimeMillis() - startTime);

        // Select the shortest path here by doing additional calculations.
        // NOTE: We consider the shortest path to be determined here by both the linear distance,
        // and the distance generated by the floor plan.
        double shortestDistance = 0.0;
        List<FloorPosition> shortestPath = null;
        for(List<FloorPosition> path : paths) {

            List<FloorPosition> smallPath = withEndpoints(path, from, to);

            double distance = measureRoute(smallPath);

            if(passesFewSpaces(path, validSpaceListener)) {
                // We found one that passes the minimum number of spaces!! Return that instead
                return new CustomRoute(smallPath, 0.0, true);
            }

            // The first path always sets the baseline, because shortestDistance starts at 0.
            if(shortestPath == null || distance < shortestDistance) {
                shortestPath = smallPath;
                shortestDistance = distance;
            }
        }

        return new CustomRoute(shortestPath, shortestDistance);
    }

    /**
     * Splits the path into one line string per run of consecutive same-floor points and counts the
     * valid spaces those lines touch. Example: points on floors 0, 0, 1 give two lines. An entity
     * touched by several lines is counted once per line.
     */
    private boolean passesFewSpaces(List<FloorPosition> path, MovinSpaceDetectorListener validSpaceListener) {
        // This method checks if the route contains few enough spaces.
        // We define that there should be no more than 2 spaces for a valid route.
        List<Pair<GeoShape, Float>> shapes = new ArrayList<>();
        Pair<List<GeoLatLng>, Float> curFloor = null;
        for(FloorPosition point : path) {
            if(curFloor == null || curFloor.second != point.floor) {
                if(curFloor != null) {
                    shapes.add(new Pair<GeoShape, Float>(new GeoLineString(curFloor.first), curFloor.second));
                }
                curFloor = new Pair<>(new ArrayList<GeoLatLng>(), Float.valueOf(point.floor));
            }
            curFloor.first.add(point.position);
        }

        if(curFloor != null)
            shapes.add(new Pair<GeoShape, Float>(new GeoLineString(curFloor.first), curFloor.second));

        List<MovinEntity> fromEntities = new ArrayList<>();
        for(Pair<GeoShape, Float> item : shapes) {
            fromEntities.addAll(this.map.getEntitiesInShape(item.first, item.second));
        }

        int selectedCount = 0;
        for(MovinEntity item : fromEntities) {
            if(validSpaceListener.isValidSpace(item)) {
                selectedCount++;
            }
        }

        return selectedCount <= 2;
    }

    /**
     * Returns the first entity at pos that the listener accepts, or null.
     */
    private MovinEntity findSpace(FloorPosition pos, MovinSpaceDetectorListener validSpaceListener) {
        List<MovinEntity> fromEntities = this.map.getEntitiesInShape(pos.position, pos.floor);

        for(MovinEntity item : fromEntities) {
            if(validSpaceListener.isValidSpace(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Single-path variant. It stops at the first arrival at toNode and returns the measured
     * distance with adjacent false, or null if no path lies within maxDistance.
     */
    public CustomRoute tryGetRoute(FloorPosition from, MovinEntity fromEntity, FloorPosition to, MovinEntity toEntity, double maxDistance) {
        MovinNavigationNode fromNode = findNavigationNode(from, fromEntity);
        MovinNavigationNode toNode = findNavigationNode(to, toEntity);

        // A heuristic shortest path search with no dependencies
        // Use the comparator above to compare the priority
        PriorityQueue<NavigationEdge> priorityQueue = new PriorityQueue<>(1, comparator);
        Set<String> checkedNodes = new HashSet<>();

        priorityQueue.add(new NavigationEdge(fromNode, null, 0, 0.0, 0.0));

        List<FloorPosition> path = new ArrayList<>();

        while(!priorityQueue.isEmpty()) {
            NavigationEdge curEdge = priorityQueue.remove();
            if(curEdge.getNode() == toNode) {
                // We found a path.. Then break
                while(curEdge != null) {
                    path.add(0, curEdge.getNode().getPosition());
                    curEdge = curEdge.getPrevious();
                }
                break;
            } else {
                checkedNodes.add(curEdge.getNode().getId());
            }

            // In this inner loop we should find all the edge paths we can take, and add them to the queue if they are good enough
            for(MovinNavigationNode node : curEdge.getNode().getNeighbors()) {
                if(checkedNodes.contains(node.getId()))
                    continue;

                NavigationEdge newEdge = extendEdge(curEdge, node, toNode);

                // The new edge is only processed if its heuristic is within the maximum distance
                if(newEdge.getHeuristic() <= maxDistance) {
                    priorityQueue.add(newEdge);
                }
            }
        }

        if(path.isEmpty())
            return null;

        // Now measure the distance between all the waypoints
        List<FloorPosition> smallPath = withEndpoints(path, from, to);
        double distance = measureRoute(smallPath);
        return new CustomRoute(smallPath, distance);
    }


    /**
     * Picks the node inside the entity's geometry that is closest to origin in a straight line. It
     * falls back to the nearest node on the whole map when entity is null or contains no nodes.
     */
    private MovinNavigationNode findNavigationNode(FloorPosition origin, MovinEntity entity) {
        List<MovinNavigationNode> nodes = null;
        if(entity != null) {
            nodes = this.map.getNavigationNodesInShape(entity.getGeometry(), entity.getFloor());
        }

        if(nodes == null || nodes.isEmpty()) {
            return this.map.getNearestNavigationNode(origin);
        }

        // Find the nearest node that is within these candidates
        MovinNavigationNode startNode = null;
        double startDistance = 0;
        for(MovinNavigationNode node : nodes) {
            double newDistance = origin.position.distanceToPoint(node.getPosition().position);
            if(startNode == null || newDistance < startDistance) {
                startNode = node;
                startDistance = newDistance;
            }
        }
        return startNode;
    }

    /**
     * Cost is the distance travelled so far. The heuristic adds the straight-line distance to the
     * target node, ignoring floors. Example: 10 travelled, a 4 step across one floor, and 6
     * remaining give cost 10+4+25 = 39 and heuristic 45. Edges are pruned against maxDistance
     * using this heuristic.
     */
    private static NavigationEdge extendEdge(NavigationEdge curEdge, MovinNavigationNode node, MovinNavigationNode priorityNode) {
        // Floor changes add a fixed cost of 25 per floor to the travel distance
        double newDistance = curEdge.getNode().getPosition().position.distanceToPoint(node.getPosition().position);

        if(curEdge.getNode().getPosition().floor != node.getPosition().floor) {
            // We travelled from one floor to another. This is most likely a stairway
            // or an escalator, and we should consider that a distance longer than 25 meters do this
            newDistance += Math.abs(curEdge.getNode().getPosition().floor - node.getPosition().floor) * 25.0;
        }

        double extDistance = curEdge.getDistance() + newDistance;
        double newHeuristic = extDistance + node.getPosition().position.distanceToPoint(priorityNode.getPosition().position);
        return new NavigationEdge(node, curEdge, extDistance, newHeuristic, extDistance);
    }

    /**
     * Sums the segment lengths plus 25 per floor changed. Example: points 3 apart on floors 1 and
     * 3 give 3 + 50 = 53. An empty or one-point path gives 0.
     */
    private static double measureRoute(List<FloorPosition> path) {
        double retVal = 0;
        for(int i = 1; i < path.size(); i++) {
            retVal += path.get(i-1).position.distanceToPoint(path.get(i).position);
            if(path.get(i-1).floor != path.get(i).floor) {
                retVal += Math.abs(path.get(i-1).floor - path.get(i).floor) * 25.0;
            }
        }
        return retVal;
    }

    /**
     * path must hold at least one point. The result is from, the projected first node, the
     * interior nodes, the projected last node, then to. A node is projected only when the first
     * two or last two nodes share a floor. A one-point path yields four entries.
     */
    private static List<FloorPosition> withEndpoints(List<FloorPosition> path, FloorPosition from, FloorPosition to) {
        FloorPosition firstNode = path.get(0);
        FloorPosition lastNode = path.get(path.size()-1);
        // Project the path endpoints onto the first and last segments of the path.

        FloorPosition firstChild = path.get(0);
        FloorPosition secondChild = path.size() >= 2 ? path.get(1) : null;
        if(secondChild != null && firstChild.floor == secondChild.floor) {
            firstNode = new FloorPosition(firstChild.floor, closestPointOnSegment(from.position, firstChild.position, secondChild.position));
        }
        FloorPosition lastChild = path.get(path.size()-1);
        FloorPosition prevLastChild = path.size() >= 2 ? path.get(path.size()-2) : null;
        if(prevLastChild != null && lastChild.floor == prevLastChild.floor) {
            lastNode = new FloorPosition(lastChild.floor, closestPointOnSegment(to.position, prevLastChild.position, lastChild.position));
        }

        List<FloorPosition> smallPath = new ArrayList<>();
        smallPath.add(from);
        smallPath.add(firstNode);
        for(int i = 1; i < path.size() - 1; i++) {
            smallPath.add(path.get(i));
        }
        smallPath.add(lastNode);
        smallPath.add(to);

        return smallPath;
    }

    /**
     * Treats lng and lat as planar x and y. Clamping t to 0..1 keeps the result on the segment.
     * Example: A=(0,0), B=(10,0), P=(4,3) give t=0.4 and Q=(4,0).
     */
    private static GeoLatLng closestPointOnSegment(GeoLatLng P, GeoLatLng segPointA, GeoLatLng segPointB) {
        double xA = segPointA.lng;
        double yA = segPointA.lat;
        double xB = segPointB.lng;
        double yB = segPointB.lat;

        double xP = P.lng;
        double yP = P.lat;

        double APx = xP - xA;
        double APy = yP - yA;
        double ABx = xB - xA;
        double ABy = yB - yA;
        double APAB = APx * ABx + APy * ABy;
        double ABAB = ABx * ABx + ABy * ABy;
        double t = APAB / ABAB;
        if (t < 0)
            t = 0;
        if (t > 1)
            t = 1;
        double xQ = xA + t * ABx;
        double yQ = yA + t * ABy;

        return new GeoLatLng(yQ, xQ);
    }

}
