package com.dalrovex.maps.dataproviders;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinNavigationNode;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Downloads the navigation nodes of a map and links each node to its neighbours.
 */
public class NavigationNodesDataProvider extends PositionedObjectsDataProvider<MovinNavigationNode> {

    public NavigationNodesDataProvider(MovinMap map, int requestType, int checkId, String url, String cachePath) {
        super(map, MovinNavigationNode.class, requestType, checkId, url, cachePath);
    }

    @Override
    protected void handleData(Object data) throws JSONException {
        super.handleData(data);

        HashMap<String, MovinNavigationNode> nodesById = new HashMap<>();
        for (MovinNavigationNode node : getObjects()) {
            nodesById.put(node.getId(), node);
        }
        for (MovinNavigationNode node : getObjects()) {
            node.linkNodes(nodesById);
        }
    }
}
