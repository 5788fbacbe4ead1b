/*
 * Stores values in a quadtree of geographic boxes: each cell keeps the nodes whose shapes it
 * wholly contains and, once full, passes a new node down to the one quadrant that alone contains
 * it. Every operation recurses into the children, appending to a list or updating a distance that
 * the caller passes in.
 */
package com.dalrovex.geojson;

import com.dalrovex.utils.MutablePair;

import java.util.ArrayList;
import java.util.List;

public class GeoSpatialCell<T> {
  private GeoAABB bounds;
  private List<GeoSpatialNode<T>> nodes;
  private List<GeoSpatialCell<T>> children;
  private List<GeoAABB> childBounds;
  private int depth;
  private int maxNodes;
  private int maxDepth;

  public GeoSpatialCell(GeoAABB bounds, int depth, int maxNodes, int maxDepth) {
    this.bounds = bounds;
    this.depth = depth;
    this.maxNodes = maxNodes;
    this.maxDepth = maxDepth;
    this.nodes = new ArrayList<GeoSpatialNode<T>>();
    this.children = null;
    // The quadrant boxes are precomputed so addNode can test them before any child exists. For
    // width 8 and height 4, each quadrant is 4 by 2 and its origin moves lat ±1 and lng ±2 from
    // this cell's origin.
    double w2 = bounds.getWidth() / 2.0;
    double h2 = bounds.getHeight() / 2.0;
    double h4 = h2 / 2.0;
    double w4 = w2 / 2.0;
    GeoLatLng a = new GeoLatLng(this.bounds.getOrigin().lat - h4, this.bounds.getOrigin().lng - w4);
    GeoLatLng b = new GeoLatLng(this.bounds.getOrigin().lat - h4, this.bounds.getOrigin().lng + w4);
    GeoLatLng c = new GeoLatLng(this.bounds.getOrigin().lat + h4, this.bounds.getOrigin().lng - w4);
    GeoLatLng d = new GeoLatLng(this.bounds.getOrigin().lat + h4, this.bounds.getOrigin().lng + w4);
    this.childBounds = new ArrayList<GeoAABB>();
    this.childBounds.add(new GeoAABB(a, w2, h2));
    this.childBounds.add(new GeoAABB(b, w2, h2));
    this.childBounds.add(new GeoAABB(c, w2, h2));
    this.childBounds.add(new GeoAABB(d, w2, h2));
  }

  public GeoAABB getBounds() {
    return this.bounds;
  }

  public boolean addNode(GeoSpatialNode<T> node) {
    if (!this.bounds.containsShape(node.getShape())) {
      return false;
    }
    // Nodes stay here while there is room, and always at the depth limit, so cells at maxDepth can
    // exceed maxNodes.
    if (this.nodes.size() < this.maxNodes || this.depth >= this.maxDepth) {
      this.nodes.add(node);
      return true;
    }
    GeoShape shape = node.getShape();
    int index = -1;
    // Finds the one quadrant that holds the whole shape. If none or several do, index is -1 and
    // the node stays at this level.
    for (int i = 0; i < 4; i++) {
      GeoAABB aabb = this.childBounds.get(i);
      if (aabb.containsShape(shape)) {
        if (index != -1) {
          index = -1;
          break;
        } else {
          index = i;
        }
      }
    }
    if (index == -1) {
      this.nodes.add(node);
      return true;
    }
    // All four children are made together, so children is either null or holds four cells in
    // childBounds order.
    if (this.children == null) {
      this.children = new ArrayList<GeoSpatialCell<T>>();
      for (GeoAABB aabb : this.childBounds) {
        this.children.add(new GeoSpatialCell<T>(aabb, this.depth + 1, this.maxNodes, this.maxDepth));
      }
    }
    return this.children.get(index).addNode(node);
  }

  public boolean remove(T value, GeoShape shape) {
    // Within cells that meet the shape's bounding box, every node with an equal value is removed,
    // whatever its shape. Looping backwards keeps the indices valid while removing.
    if (this.bounds.intersects(shape.getBoundingBox())) {
      for (int i = this.nodes.size() - 1; i >= 0; i--) {
        if (this.nodes.get(i).getValue().equals(value)) {
          this.nodes.remove(i);
        }
      }
      if (this.children != null) {
        boolean removeChildren = true;
        for (GeoSpatialCell<T> child : this.children) {
          if (child.remove(value, shape) == false) {
            removeChildren = false;
          }
        }
        if (removeChildren) {
          this.children = null;
        }
      }
    }
    // True means no nodes and no children remain, which the parent needs from every child before
    // it drops its whole child list.
    return this.children == null && this.nodes.size() == 0;
  }

  public void query(GeoShape shape, List<T> results) {
    if (this.nodes.size() == 0 && (this.children == null || this.children.size() == 0)) {
      return;
    }
    if (this.bounds.intersects(shape)) {
      for (GeoSpatialNode<T> node : this.nodes) {
        if (node.getShape().intersects(shape)) {
          results.add(node.getValue());
        }
      }
      if (this.children != null) {
        for (GeoSpatialCell<T> child : this.children) {
          child.query(shape, results);
        }
      }
    }
  }

  /**
   * out.first holds the smallest distance found anywhere so far and is lowered in place, so a cell
   * no closer than it is skipped. The result is the value that lowered it within this subtree, or
   * null.
   */
  public T getNearest(GeoLatLng point, MutablePair<Double, Object> out) {
    double distance = this.bounds.distanceToPoint(point);
    if (distance >= out.first) {
      return null;
    }
    T best = null;
    for (GeoSpatialNode<T> node : this.nodes) {
      distance = node.getShape().distanceToPoint(point);
      if (distance < out.first) {
        best = node.getValue();
        out.first = distance;
      }
    }
    GeoSpatialCell<T> closest = null;
    if (this.children == null) {
      return best;
    }
    // Searching the child that holds the point first shrinks out.first early, so more siblings are
    // cut off in the loop below.
    for (GeoSpatialCell<T> child : this.children) {
      if (child.bounds.contains(point)) {
        T result = child.getNearest(point, out);
        if (result != null) {
          // Closest is inside selected child, cache best results and move on
          best = result;
        }
        closest = child;
        break;
      }
    }
    for (GeoSpatialCell<T> child : this.children) {
      if (closest == child) {
        continue;
      }
      T result = child.getNearest(point, out);
      if (result != null) {
        best = result;
      }
    }
    return best;
  }

  public void getAll(List<T> results) {
    for (GeoSpatialNode<T> node : this.nodes) {
      results.add(node.getValue());
    }
    if (this.children != null) {
      for (GeoSpatialCell<T> child : this.children) {
        child.getAll(results);
      }
    }
  }
}
