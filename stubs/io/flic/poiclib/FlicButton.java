// Stand-in for Flic's poiclib FlicButton (not served by any registry here): the type the listener
// methods take.
package io.flic.poiclib;

public class FlicButton {
}
