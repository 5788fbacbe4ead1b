/*
 * Computes routes on the device over the map's navigation nodes. initialize must succeed first; it
 * downloads map data, then navigation nodes. route then runs on a thread pool, snaps each waypoint
 * to its nearest node, runs findRoute for each consecutive pair, joins the segments and passes the
 * result to the instruction builder. findRoute is an A* search ordered by cost plus straight-line
 * distance. Each edge's cost comes from edgeCost, which weighs stairs, elevators and entity weight
 * overrides found at the two nodes through encapsulators.
 */
package com.dalrovex.routing;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.routing.encapsulators.NavigationDefaultEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationElevatorEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationOverrideEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationStairsEncapsulator;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONObject;

public class OfflineRouter extends BaseRouter {
    private static final Logger logger = LoggerFactory.getLogger(OfflineRouter.class);

    private MovinMap map;
    private RouteInstructionBuilder routeProcessor;

    public MovinMap getMap() { return map; }

    public OfflineRouter(MovinMap map) {
        this.map = map;
        this.routeProcessor = new RouteInstructionBuilder(map);
    }

    /**
     * Chains the two downloads, so nodes are fetched only after map data succeeds. The listener is
     * called once, with either the first failure or the outcome of the node download.
     */
    public void initialize(SuccessListener listener) {
        map.downloadMapData(new SuccessListener() {
            public final void onResult(boolean success, Exception e) {
                if (!success) {
                    listener.onResult(false, e);
                    return;
                }

                map.downloadNavigationNodes(new SuccessListener() {
                    public void onResult(boolean success, Exception e) {
                        listener.onResult(success, e);
                    }
                });
            }
        });
    }

    /*****************
     * route
     * @param waypoints: list of waypoints, containing at least two waypoints.
     * @param accessible: is wheel chair accessible.
     * @param listener: callback function.
     */

    @Override
    final void route(final List<FloorPosition> waypoints, final List<String> features, final boolean accessible, final Object tag, final GetDataListener<MovinRoute> listener) {
        // The search runs off the calling thread, and the listener is called on a pool thread.
        ThreadPoolHelper.threadPool.execute(new Runnable() {
            public final void run() {
                MovinRoute route;
                try {
                    // find nearest nodes for waypoints
                    List<FloorPosition> path = new ArrayList<FloorPosition>();
                    double distance = 0;

                    // Runs one segment per consecutive pair, so n waypoints give n - 1 searches.
                    // With fewer than two waypoints, the path stays empty and the distance is 0.
                    for (int i = 1; i < waypoints.size(); i++) {
                        FloorPosition from = waypoints.get(i - 1);
                        MovinNavigationNode fromNode = map.getNearestNavigationNode(from);
                        FloorPosition to = waypoints.get(i);
                        MovinNavigationNode toNode = map.getNearestNavigationNode(to);


                        // Thrown here and caught below, so the listener gets the error instead of
                        // a route.
                        if (fromNode == null || toNode == null)
                            throw new Exception("Cannot find node for waypoint.");

                        MovinRoute segment = findRoute(fromNode, toNode, accessible);

                        // Each segment starts where the previous one ended. For A→B then B→C,
                        // dropping B from the second segment avoids listing it twice.
                        if (i != 1)
                            segment.getPath().remove(0);

                        path.addAll(segment.getPath());
                        distance += segment.getDistance();
                    }

                    // Instructions start empty. The route goes with the features to
                    // buildInstructions, and that result reaches the listener.
                    route = new MovinRoute(path, distance, new ArrayList<MovinRouteInstruction>());
                    route.tag = tag;

                } catch (Exception e) {
                    listener.onGetData(null, e);
                    return;
                }

                listener.onGetData(routeProcessor.buildInstructions(route, features), null);
            }
        });
    }

    /*****************
     * findRoute
     * @param from: start point.
     * @param to: end point.
     * @param accessible: is wheel chair accessible.
     * @return MovinRoute
     */
    public MovinRoute findRoute(MovinNavigationNode from, MovinNavigationNode to, boolean accessible) {
        // If the queue empties before the target is reached, the path stays empty and the distance
        // is 0.
        List<FloorPosition> path = new ArrayList<>();
        double routeDistance = 0;

        // The priority queue orders the edges by their heuristic.
        Comparator<NavigationEdge> itemComp = new Comparator<NavigationEdge>() {
            // Equal heuristics compare as 0, so the queue order between such edges is unspecified.
            public final int compare(NavigationEdge obj1, NavigationEdge obj2) {
                // priority by heuristic
                if (obj1.getHeuristic() == obj2.getHeuristic()) {
                    return 0;
                } else if (obj1.getHeuristic() > obj2.getHeuristic()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        PriorityQueue<NavigationEdge> head = new PriorityQueue<NavigationEdge>(1, itemComp);

        // The start state has zero distance, cost and heuristic. Its null previous link ends path
        // rebuilding.
        NavigationEdge nextItem = new NavigationEdge(from, null, 0, 0, 0);
        head.add(nextItem);
        HashSet<Object> visitedNodes = new HashSet<>();

        while(!head.isEmpty()) {
            nextItem = head.remove();
            MovinNavigationNode node = nextItem.getNode();

            // Success and build route.
            if (node == to) {
                // The goal is tested when a state leaves the queue, and by reference, so the
                // target must be the same node object as in the graph. The distance is the sum of
                // physical edge lengths, not the modified cost.
                routeDistance = nextItem.getDistance();
                logger.info("Route heuristic cost: {}", nextItem.getHeuristic());

                // build route from nextItem
                NavigationEdge curEdge = nextItem;
                // Prepends while walking back through the links, so the path runs from start to
                // goal.
                while (curEdge != null) {
                    path.add(0, curEdge.getNode().getPosition());
                    curEdge = curEdge.getPrevious();
                }
                break;
            }

            // Nodes are closed by id when expanded. A node may still sit in the queue several
            // times through different parents; the copy with the lowest heuristic comes out first.
            visitedNodes.add(node.getId());

            for (MovinNavigationNode neighbor : node.getNeighbors()) {
                if (visitedNodes.contains(neighbor.getId())) {
                    continue;
                }

                // Example: cost so far is 10, the edge length of 4 is raised by edgeCost to 6, and
                // the neighbour is 5 from the goal. That gives cost 16, heuristic 21, and walked
                // distance of the previous distance plus 4.
                double distance = nextItem.getNode().getPosition().position.distanceToPoint(neighbor.getPosition().position);
                double cost = nextItem.getCost() + edgeCost(distance, nextItem.getNode(), neighbor, accessible);
                double heuristic = cost + neighbor.getPosition().position.distanceToPoint(to.getPosition().position);

                head.add(
                        new NavigationEdge(
                                neighbor,
                                nextItem,
                                nextItem.getDistance() + distance,
                                heuristic,
                                cost
                        )
                );
            }
        }

        return new MovinRoute(path, routeDistance, new ArrayList<MovinRouteInstruction>());
    }

    /*********
     * Applies the cost modifier of the encapsulator. The modifier is told whether no encapsulator
     * of the same class is present at the from node.
     */
    private static double applyCostModifier(double cost, NavigationEncapsulator encapsulator, List<Class> originalEncapsulators, MovinNavigationNode from, MovinNavigationNode to) {
        // shouldApply becomes false when the from node already has an encapsulator of this class
        // or one of its superclasses (isInstance), for example when walking from one stairs node
        // to another. modifyCost receives this flag.
        boolean shouldApply = true;
        for (Class originCls : originalEncapsulators) {
            if (originCls.isInstance(encapsulator)) {
                shouldApply = false;
                break;
            }
        }
        return encapsulator.getCostModifier(from, to).modifyCost(
                cost,
                shouldApply
        );
    }

    /**
     * Starts from the default encapsulator's cost. The first encapsulator at the to node replaces
     * that cost, computed from the raw distance. Each later one is applied to the current cost and
     * kept only if it raises it. Example: with distance 4, if the first stairs gives 10, a second
     * candidate computed from 10 that gives 12 is kept, while one that gives 9 is dropped.
     */
    private double edgeCost(double distance, MovinNavigationNode from, MovinNavigationNode to, boolean accessible) {
        List<NavigationEncapsulator> fromEncapsulators = getEncapsulators(from, accessible);
        List<NavigationEncapsulator> toEncapsulators = getEncapsulators(to, accessible);

        // Classes of the encapsulators at the from node
        List<Class> originalEncapsulators = new ArrayList<>();
        for (NavigationEncapsulator encapsulator: fromEncapsulators) {
            originalEncapsulators.add(encapsulator.getClass());
        }

        NavigationEncapsulator lastEncapsulator;
        // Created on every call, so edges between nodes without entities still get the default
        // modifier.
        NavigationEncapsulator defaultEncapsulator = new NavigationDefaultEncapsulator(accessible);
        double modifiedCost = applyCostModifier(distance, defaultEncapsulator, originalEncapsulators, from, to);
        lastEncapsulator = defaultEncapsulator;

        for (NavigationEncapsulator encapsulator : toEncapsulators) {
            if (lastEncapsulator instanceof NavigationDefaultEncapsulator) { // No encapsulator of the to node chosen yet
                modifiedCost = applyCostModifier(distance, encapsulator, originalEncapsulators, from, to);
                lastEncapsulator = encapsulator;
            } else {
                double candidateModifiedCost = applyCostModifier(modifiedCost, encapsulator, originalEncapsulators, from, to);
                if (candidateModifiedCost > modifiedCost) { // This encapsulator had an effect on the edge
                    modifiedCost = candidateModifiedCost;
                    lastEncapsulator = encapsulator;
                }
            }
        }

        return modifiedCost;
    }

    /******************
     * getEncapsulators - returns the encapsulators of the entities at the node, based on their entity information.
     * @param node
     * @return List of NavigationEncapsulator
     */
    private List<NavigationEncapsulator> getEncapsulators(MovinNavigationNode node, boolean accessible) {
        // Entities whose shape contains the node position on the node's floor.
        List<MovinEntity> entities = map.getEntitiesInShape(node.getPosition().position, node.getPosition().floor);

        List<NavigationEncapsulator> encapsulators = new ArrayList<NavigationEncapsulator>();

        for (MovinEntity entity : entities) {
            NavigationEncapsulator entityEncapsulator = null;
            // The base type is matched case-insensitively. Other types leave the encapsulator null
            // unless weights follow.
            if (entity.getSubType().getBaseType().equalsIgnoreCase("Stairs")) {
                entityEncapsulator = new NavigationStairsEncapsulator(accessible);
            }
            if (entity.getSubType().getBaseType().equalsIgnoreCase("Elevator")) {
                entityEncapsulator = new NavigationElevatorEncapsulator(accessible);
            }
            JSONObject properties = entity.getSubType().getProperties();
            // has() guards each key, so a missing weight is null. A present but non-numeric weight
            // becomes NaN from optDouble.
            Double startWeight = properties.has("startNavigationWeight") ? properties.optDouble("startNavigationWeight") : null;
            Double baseWeight = properties.has("baseNavigationWeight") ? properties.optDouble("baseNavigationWeight") : null;
            Double navigationWeightFactor = properties.has("navigationWeightFactor") ? properties.optDouble("navigationWeightFactor") : null;

            // Any weight wraps the encapsulator in an override, even a null one. Stairs on an
            // accessible route are never wrapped and keep the plain stairs encapsulator.
            if (
                    (startWeight != null || baseWeight != null || navigationWeightFactor != null) &&
                            !(accessible && entityEncapsulator instanceof NavigationStairsEncapsulator)
            ) {
                entityEncapsulator = new NavigationOverrideEncapsulator(
                        entityEncapsulator,
                        startWeight,
                        baseWeight,
                        navigationWeightFactor
                );
            }

            // Entities with no matching type and no weights add nothing.
            if (entityEncapsulator != null) {
                encapsulators.add(entityEncapsulator);
            }
        }

        return encapsulators;
    }
}
