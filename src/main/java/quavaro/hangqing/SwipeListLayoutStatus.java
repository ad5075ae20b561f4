/*
 * The two states, open and closed, of a swipe list layout.
 */
package quavaro.hangqing;

public enum SwipeListLayoutStatus {
    Open,
    Close
  }
