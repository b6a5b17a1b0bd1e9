package overlay.view;

/** Which overlay handle a touch belongs to. */
public enum DragPhase { START, AIM }
