/*
 * Keeps one quadtree per floor, creating each root over the shared bounds on the first add, plus a
 * list of nodes whose shapes the root could not contain. Every public method except getBounds is
 * synchronized on the dictionary, so the map, the trees and the overflow list change under one
 * lock.
 */
package com.dalrovex.geojson;

import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class GeoSpatialDictionary<T> {
  private static Logger logger = LoggerFactory.getLogger(GeoSpatialDictionary.class);

  private GeoAABB bounds;
  /**
   * Floors are keyed by Double equality, so 0.0 and -0.0 name different trees.
   */
  private HashMap<Double, GeoSpatialCell<T>> cells;
  private ArrayList<GeoSpatialNode<T>> overflowNodes;

  private int maxNodes;
  private int maxDepth;

  public GeoSpatialDictionary(GeoAABB bounds) {
    this(bounds, 12, 7);
  }

  public GeoSpatialDictionary(GeoAABB bounds, int maxNodes, int maxDepth) {
    this.bounds = bounds;
    this.cells = new HashMap<Double, GeoSpatialCell<T>>();
    this.overflowNodes = new ArrayList<GeoSpatialNode<T>>();
    this.maxNodes = maxNodes;
    this.maxDepth = maxDepth;
  }

  public synchronized void add(T value, GeoShape shape, double floor) {
    if (shape == null) {
      return;
    }
    GeoSpatialCell<T> cell = this.cells.get(floor);
    if (cell == null) {
      cell = new GeoSpatialCell<T>(this.bounds, 0, this.maxNodes, this.maxDepth);
      this.cells.put(floor, cell);
    }
    GeoSpatialNode<T> node = new GeoSpatialNode<T>(value, shape, floor);
    // A shape outside the bounds goes to the overflow list instead of being lost.
    if (cell.addNode(node) == false) {
      this.overflowNodes.add(node);
    }
  }

  public synchronized void remove(T value, GeoShape shape, double floor) {
    GeoSpatialCell<T> cell = this.cells.get(floor);
    if (cell != null) {
      cell.remove(value, shape);
    }
    // Overflow entries are matched on value alone, so equal values are dropped from the list
    // whatever their floor.
    for (int i = this.overflowNodes.size() - 1; i >= 0; i--) {
      if (this.overflowNodes.get(i).getValue().equals(value)) {
        this.overflowNodes.remove(i);
      }
    }
  }

  public synchronized ArrayList<T> query(GeoShape shape, double floor) {
    ArrayList<T> result = new ArrayList<T>();
    GeoSpatialCell<T> root = this.cells.get(floor);
    if (root == null) {
      logger.verbose("Query failed, floor not found, roots count: {}", this.cells.size());
      return result;
    }
    root.query(shape, result);
    // Overflow nodes sit outside every tree, so they are filtered here by floor and by
    // intersection.
    for (GeoSpatialNode<T> node : this.overflowNodes) {
      if (node.getFloor() == floor && shape.intersects(node.getShape())) {
        result.add(node.getValue());
      }
    }
    return result;
  }

  public synchronized T getNearest(GeoLatLng point, double floor) {
    GeoSpatialCell<T> root = this.cells.get(floor);
    if (root == null) {
      return null;
    }
    // A starting bound of twice EARTH_R lets the first node distance be recorded. Only this
    // floor's tree is searched.
    return root.getNearest(point, new MutablePair<Double, Object>(2 * GeoUtility.EARTH_R, null));
  }

  public synchronized ArrayList<T> getAll() {
    ArrayList<T> all = new ArrayList<T>();
    for (GeoSpatialCell<T> root : this.cells.values()) {
      root.getAll(all);
    }
    for (GeoSpatialNode<T> node : this.overflowNodes) {
      all.add(node.getValue());
    }
    return all;
  }

  public GeoAABB getBounds() {
    return bounds;
  }
}
