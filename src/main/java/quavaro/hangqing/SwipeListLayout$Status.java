package quavaro.hangqing;

public enum SwipeListLayout$Status {
    Open,
    Close
  }
