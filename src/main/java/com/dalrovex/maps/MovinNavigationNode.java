/*
 * A navigation graph node with a floor position, the map it belongs to and a list of neighbor
 * nodes. Nodes are first built from JSON, then linkNodes resolves each entry of the links array to
 * a node through an id index, so it must run after every node is in that index.
 */
package com.dalrovex.maps;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinNavigationNode extends MovinPositionedDataObject {

    private static final Logger logger = LoggerFactory.getLogger(MovinNavigationNode.class);

    private MovinMap map;

    public MovinMap getMap() {return map; }

    private List<MovinNavigationNode> neighbors;

    public List<MovinNavigationNode> getNeighbors() {
        return neighbors;
    }

    public MovinNavigationNode(JSONObject json, MovinMap map) {
        super(json);
        this.map = map;
    }

    /**
     * Each call replaces the neighbor list; a missing links array throws JSONException, an unknown
     * or absent toId is logged and skipped, and repeated links add the same neighbor twice.
     */
    public void linkNodes(HashMap<String, MovinNavigationNode> nodesById) throws JSONException {
        neighbors = new ArrayList<>();

        JSONArray linksArray = getProperties().getJSONArray("links");
        for(int i = 0; i < linksArray.length(); i++) {
            JSONObject link = linksArray.getJSONObject(i);

            MovinNavigationNode targetNode = nodesById.get(link.optString("toId", "empty id"));

            if(targetNode == null) {
                logger.warn("Target missing link from {} to {}", getId(), link.optString("toId", "empty id"));
                continue;
            }

            neighbors.add(targetNode);
        }
    }

    @Override
    public String toString() {
        // Neighbors stay null until linkNodes runs, and are counted as 0 here.
        Integer numNeighbors = (neighbors != null) ? neighbors.size() : 0;

        return "MovinNavigationNode: " + getPosition().toString() + " (" + numNeighbors + " neighbors)";
    }

}
