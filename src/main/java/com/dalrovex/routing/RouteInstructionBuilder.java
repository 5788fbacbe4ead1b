/*
 * Builds spoken-style instructions for a route path by visiting each path index in order. At each
 * index it tries three instruction kinds, each only when its tag is in the requested tags. Each
 * kind classifies nearby path points with findVerticalTransport, which looks up map entities at a
 * position. The result is a new MovinRoute with the same path and distance, the collected
 * instructions, and the original route's tag.
 */
package com.dalrovex.routing;

import com.dalrovex.i18n.MovinTranslatableString;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinFloor;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.MutablePair;

import java.util.ArrayList;
import java.util.List;

final class RouteInstructionBuilder {

  private MovinMap map;

  public RouteInstructionBuilder(final MovinMap map) {
    this.map = map;
  }

  public final MovinRoute buildInstructions(MovinRoute movinRoute, List<String> tags) {

    final List<MovinRouteInstruction> instructions = new ArrayList<MovinRouteInstruction>();

    // Instructions end up sorted by path index. At one index, the floor-changer instruction comes
    // before the floors instruction, which comes before the destination instruction.
    for (int position = 0; position < movinRoute.getPath().size(); position++) {

      addFloorChangeInstruction(movinRoute, position, tags, instructions);

      addFloorsInstruction(movinRoute, position, tags, instructions);

      addDestinationInstruction(movinRoute, position, tags, instructions);
    }

    // A new route is returned and the input route is left unchanged.
    MovinRoute finalRoute = new MovinRoute(movinRoute.getPath(), movinRoute.getDistance(), instructions);
    finalRoute.tag = movinRoute.getTag();

    return finalRoute;
  }

  private void addFloorChangeInstruction(MovinRoute movinRoute, int position, List<String> tags, List<MovinRouteInstruction> instructions) {

    if (!tags.contains("toFloorChanger")) {
      return;
    }

    final FloorPosition currentFloorPosition = movinRoute.getPath().get(position);
    // At index 0 the previous position is null, which gives type -1. So a path that starts inside
    // a floor changer never gets a go-to instruction.
    final FloorPosition previousFloorPosition = (position == 0 ? null : movinRoute.getPath().get(position - 1));

    MutablePair<Integer, MovinEntity> verticalTransport = findVerticalTransport(currentFloorPosition);
    MovinEntity floorChanger = verticalTransport.second;
    int floorType = verticalTransport.first.intValue();
    int previousFloorType = findVerticalTransport(previousFloorPosition).first.intValue();

    // only where a floor changer is entered from a walking segment
    if ((previousFloorType == 0 && floorType > 0) == false) {
      return;
    }

    boolean found = false;

    // Scans forward through the run of positions with the same transport type. The instruction is
    // kept only if that run reaches a floor other than the entry floor. Example: stairs points on
    // floors 0, 0, 1 count as found. A stairs run that stays on floor 0 and then returns to
    // walking does not.
    for (int index = position; index < movinRoute.getPath().size(); index++) {
      FloorPosition floorPosition = movinRoute.getPath().get(index);
      int verticalTransportType = findVerticalTransport(floorPosition).first;
      if (verticalTransportType == floorType) {
        if (currentFloorPosition.floor != floorPosition.floor) {
          found = true;
          break;
        }
      } else {
        break;
      }
    }

    if (!found) {
      return;
    }

    // The translatableName property is preferred, with the entity name as a fallback.
    String displayName = floorChanger.getProperties().optString("translatableName", null);
    if (displayName == null) {
      displayName = floorChanger.getName();
    }

    List<Object> params = new ArrayList<Object>();
    params.add(new MovinTranslatableString(displayName, null));
    MovinTranslatableString phrase = MovinTranslatableString.getString("ROUTING_GO_TO_%1", params);

    instructions.add(new MovinRouteInstruction("toFloorChanger", MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo, position, phrase));
  }

  private void addFloorsInstruction(final MovinRoute movinRoute, final int position, final List<String> tags, final List<MovinRouteInstruction> instructions) {

    if (!tags.contains("floors")) {
      return;
    }

    FloorPosition currentFloorPosition = movinRoute.getPath().get(position);
    // At the last index the next position is null, which gives type -1 and passes the "<= 0"
    // check. So a path ending inside a floor changer still gets this instruction.
    final FloorPosition nextFloorPosition = position == (movinRoute.getPath().size() - 1) ? null : movinRoute.getPath().get(position + 1);
    final FloorPosition previousFloorPosition = (position == 0 ? null : movinRoute.getPath().get(position - 1));

    final int currentFloorType = findVerticalTransport(currentFloorPosition).first.intValue();
    final int nextFloorType = findVerticalTransport(nextFloorPosition).first.intValue();
    final int previousFloorType = findVerticalTransport(previousFloorPosition).first.intValue();

    // only at the last point of a floor changer before walking again
    if ((currentFloorType > 0 && previousFloorType > 0 && nextFloorType <= 0) == false) {
      return;
    }

    double floorStart = currentFloorPosition.floor;

    // Walks backward to the walking point just before the run. floorStart is set on every step, so
    // if no walking point exists it ends as the floor of index 0. Example: floors 0 (walk), 0, 1,
    // 2 (stairs, current) gives floorStart 0 and floorEnd 2, which means stairs up.
    for (int index = position - 1; index >= 0; index--) {

      int verticalTransportType = findVerticalTransport(movinRoute.getPath().get(index)).first.intValue();
      floorStart = movinRoute.getPath().get(index).floor;

      if (verticalTransportType == 0) {
        floorStart = movinRoute.getPath().get(index).floor;
        break;
      }
    }

    double floorEnd = currentFloorPosition.floor;

    // No instruction is added when the run begins and ends on the same floor.
    if (floorStart == floorEnd) {
      return;
    }

    final MovinFloor floor = map.getFloor((float) floorEnd);
    // Uses the floor's articled name when there is one, otherwise the plain floor number as text,
    // such as "2.0".
    Object floorDesignation = (floor.getArticledName() == null ? Float.toString(currentFloorPosition.floor) : new MovinTranslatableString(floor.getArticledName(), null));

    List<Object> params = new ArrayList<Object>();
    params.add(floorDesignation);

    MovinTranslatableString translatedTxt = new MovinTranslatableString((currentFloorType == 1 ? "ROUTING_STAIRS_TO_%1" : "ROUTING_ELEVATOR_TO_%1"), params);

    // "Up" means the start floor is lower than the current floor. This applies to elevators as
    // well as stairs.
    boolean isUpStairs = floorStart < currentFloorPosition.floor;
    MovinRouteInstructionIndicator indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;
    if (currentFloorType == 1) {
      indicator = isUpStairs ? MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsUp : MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsDown;
    } else if (currentFloorType == 2) {
      indicator = isUpStairs ? MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorUp : MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorDown;
    }

    instructions.add(new MovinRouteInstruction("floors", indicator, position, translatedTxt));
  }

  private void addDestinationInstruction(final MovinRoute movinRoute, final int position, final List<String> tags, final List<MovinRouteInstruction> instructions) {

    if (!tags.contains("toDestinationRoom")) {
      return;
    }

    FloorPosition currentFloorPosition = movinRoute.getPath().get(position);
    FloorPosition nextFloorPosition = position == (movinRoute.getPath().size() - 1) ? null : movinRoute.getPath().get(position + 1);

    // Only the final path position can get a destination instruction.
    if (nextFloorPosition != null) {
      return;
    }

    List<MovinEntity> entities = map.getEntitiesInShape(currentFloorPosition.position, currentFloorPosition.floor);
    MovinEntity destinationRoom = null;

    // The first pass wants a Room or Hall with a translatableName. The second pass accepts any
    // Room or Hall with a name. If both fail, the instruction is still added with a null display
    // name.
    for (MovinEntity entity : entities) {
      if (entity.getProperties().optString("translatableName", null) != null) {
        if (entity.getSubType().getBaseType().equalsIgnoreCase("Room")
            || entity.getSubType().getBaseType().equalsIgnoreCase("Hall")) {
          destinationRoom = entity;
          break;
        }
      }
    }

    if (destinationRoom == null) {
      for (MovinEntity entity : entities) {
        if (entity.getName() != null) {
          if (entity.getSubType().getBaseType().equalsIgnoreCase("Room")
              || entity.getSubType().getBaseType().equalsIgnoreCase("Hall")) {
            destinationRoom = entity;
            break;
          }
        }
      }
    }
    String displayName = null;

    if (destinationRoom != null) {
      displayName = destinationRoom.getProperties().optString("translatableName", null);
      if (displayName == null) {
        displayName = destinationRoom.getName();
      }
    }

    List<Object> params = new ArrayList<Object>();
    params.add(new MovinTranslatableString(displayName, null));

    MovinTranslatableString translatedTxt = new MovinTranslatableString("ROUTING_GO_TO_DESTINATION_%1", params);

    instructions.add(new MovinRouteInstruction("toDestinationRoom", MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo, position, translatedTxt));
  }

  // -1: no position, 0: walking, 1: stairs, 2: elevator
  private MutablePair<Integer, MovinEntity> findVerticalTransport(FloorPosition floorPosition) {

    if (floorPosition == null) {
      return new MutablePair<Integer, MovinEntity>(-1, null);
    }

    // Classifies by the entities whose shape contains the position on that floor.
    List<MovinEntity> entities = map.getEntitiesInShape(floorPosition.position, floorPosition.floor);

    // The first stairs or elevator entity in list order decides the result. With no such entity,
    // including an empty list, the position counts as walking (0).
    for (MovinEntity entity : entities) {
      if (entity.getSubType().getBaseType().equalsIgnoreCase("Stairs")) {
        return new MutablePair<Integer, MovinEntity>(1, entity);
      }
      if (entity.getSubType().getBaseType().equalsIgnoreCase("Elevator")) {
        return new MutablePair<Integer, MovinEntity>(2, entity);
      }
    }

    return new MutablePair<Integer, MovinEntity>(0, null);
  }
}
